/*
 * Decodes an animated or static image on a dedicated HandlerThread and draws its frames onto the
 * Surface of an ExTextureView, timing each frame from the decoder's timestamps. prepare() starts
 * PlayerThread, whose RenderHandler runs the start-up chain in order: onThreadStart peeks the
 * image bounds and picks a decode path, decodeImage builds the GifDecoder, onTextureReady waits
 * for the view to have a size and loads the frame table, and MSG_RENDER_FRAME messages then draw
 * one frame each and schedule the next. ControlHandler on the main looper delivers listener
 * events, resizes the texture, counts static-image loops and restarts play after a reload. The two
 * threads share fields such as paused, destroyed, currentFrameIndex, frameTimestamps and
 * gifDecoder.
 */
package com.zalvatro.omnigif.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import app.download.FileUtils;
import app.download.ViewUtils;

import com.zalvatro.omnigif.DimenResources;
import com.zalvatro.omnigif.MediaConstants;
import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.graphics.GifDecoder;
import com.zalvatro.omnigif.graphics.GifDecoderFactory;
import com.zalvatro.omnigif.view.ExTextureView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Player for animated images that renders frames onto the Surface of an
 * {@link ExTextureView} from a dedicated render thread.
 */
@SuppressWarnings("WeakerAccess")
public class GifPlayer extends BasePlayer implements GifPlayer2 {
    /**
     * Incremented by each constructor call and decremented in finalize, so it counts instances not
     * yet finalized.
     */
    public static int instanceCount = 0;

    /**
     *  Message what used in {@link ControlHandler}, MSG_NORMAL and
     *  MSG_TEXTURE_VIEW_READY are also used in {@link RenderHandler}
     */
    private static final int MSG_NORMAL = 10;
    private static final int MSG_TEXTURE_VIEW_READY = 20;
    /**
     * Posted to controlHandler by computeStaticDelay so that static images count loops on the main
     * thread.
     */
    private static final int MSG_COMPLETE_ONE_LOOP = 30;
    /**
     * Posted 100 ms after a static image is reloaded in onOrientationChanged; the main thread then
     * calls play().
     */
    private static final int MSG_START_PLAY = 40;

    /**
     *  Message what used only in {@link RenderHandler}
     */
    private static final int MSG_RENDER_FRAME = 100;
    /**
     * Both decode messages are handled on the render thread; the large variant goes through
     * decodeWhenForeground before reaching decodeImage.
     */
    private static final int MSG_DECODE_IMAGE = 12;
    private static final int MSG_DECODE_LARGE_IMAGE = 11;

    /**
     * Polled by extractFrameSequence, which waits until it is false before drawing into its own
     * bitmap.
     */
    private boolean                  drawing;     // whether in the middle of draw procedure
    private Surface                  surface;     // Surface for render frames.
    @SuppressWarnings("CanBeFinal")
    private int[]                    frameTimestamps = {0}; // Timestamp in ms unit for each frame.
    /**
     * Volatile because the seek and step methods write it on the caller's thread while the render
     * thread reads and advances it.
     */
    private volatile int             currentFrameIndex = 0;  // Current frame index to render
    /**
     * Set only by release(); render scheduling and the texture callbacks check it and stop.
     */
    private boolean                  destroyed;   // force destroy the Player thread
    private boolean                  useFilteredPaint; // Whether we should enable filter for Paint when draw Bitmap
    private boolean                  paused;      // Is playback paused
    private boolean                  prepared;    // All things are ready, render frames now.
    /**
     * Both false plays forward, only pingPongBackward plays in reverse, and pingPongForward set
     * means bouncing, with pingPongBackward then giving the current leg.
     */
    private boolean                  pingPongForward;       // Ping-pong between forward and backward
    private boolean                  pingPongBackward;       // Currently playing backward
    private ControlHandler           controlHandler;
    private RenderHandler            renderHandler; // Handler on rendering thread
    private PlayerThread             playerThread;
    /**
     * Set to -1 by pause() and reset(); getFrameRate measures from this point.
     */
    private long                     startTime = -1;    // when FPS measurement started
    /**
     * Also used as the loop length of a static image: computeStaticDelay counts one loop per
     * interval of this many milliseconds.
     */
    private long                     staticFrameDelay;   // Wait for that much milliseconds for static image to render next frame
    private Paint                    plainPaint;    // Plain paint for memory efficient
    private Paint                    filteredPaint;      // Filtered paint for better visual effect
    private GifDecoder               gifDecoder;
    /**
     * Set to -1 while paused so getFrameRate returns lastFps instead of measuring.
     */
    private int                      frameDrawCount;     // Frames drawn since last startTime
    private boolean                  autoPlay;
    private long                     currentFrameTime;   // Timestamp in milliseconds of current frame index rendered
    private long                     fileSize;   // GIF file length in the disk, in bytes
    private int                      duration;       // total duration of GIF in milliseconds
    /**
     * Stays -1 until getFrameRate has measured once.
     */
    private float                    lastFps = -1;       // current FPS
    /**
     * Recorded in onTextureReady and compared with the new ratio in onOrientationChanged to decide
     * whether a static image needs reloading.
     */
    private float                    aspectRatio = 1.0f;       // Aspect ratio of TextureView when first TextureView available
    private boolean                  dropFrames;      // When false, late frames are skipped at speeds above 1
    /**
     * Result of FileUtils.detectImageType, passed to the decoder factory; -1 makes onThreadStart
     * estimate memory with a simple sample size.
     */
    private int                      sampleHint;
    /**
     * Set by reset() before quitting the thread so that onThreadEnd clears the surface;
     * clearSurface sets it back to false.
     */
    private boolean                  resetting;
    /**
     * True while a large-image decode is waiting in decodeWhenForeground; setForeground(false)
     * resumes it.
     */
    private boolean                  decodePending;
    /**
     * While true, decodeWhenForeground keeps deferring a large decode every 500 ms; a false value
     * lets it proceed.
     */
    private boolean                  inForeground;
    /**
     * Pending sharp redraw of the visible region, kept between renders so the next render with the
     * same region can run it.
     */
    private RegionRedrawTask         regionTask;
    /**
     * DownsampleOnly turns off region drawing and transform locking; any other value draws large
     * images region by region.
     */
    private MediaConstants.DownsampleMode decodePolicy;
    /**
     * Screen size in pixels, with the texture view's top margin taken from the height; computed in
     * onThreadStart and passed to the decoder factory.
     */
    private int                      displayWidth;
    private int                      displayHeight;

    /**
     * Uses the app-wide decode policy.
     */
    public GifPlayer(Context context, ExTextureView view) {
        this(context, view, OmniApp.getImageDecodePolicy());
    }

    /**
     * Only the main-thread handler and paints are built here; no thread or decoder exists until
     * prepare() runs.
     */
    public GifPlayer(Context context, ExTextureView view, MediaConstants.DownsampleMode decodePolicy) {
        super(context, view);

        ++instanceCount;

        controlHandler = new ControlHandler(context.getMainLooper());
        this.decodePolicy = decodePolicy;
        useFilteredPaint = OmniApp.isGifAntiAlias();
        plainPaint = new Paint();

        filteredPaint = new Paint();
        filteredPaint.setAntiAlias(true);
        filteredPaint.setFilterBitmap(true);
        filteredPaint.setDither(true);

        this.dropFrames = OmniApp.isFrameByFrame();
        staticFrameDelay = OmniApp.getStaticImageDurationMs();
    }

    /**
     * Removes only queued frame draws. renderHandler is null until the player thread's looper is
     * prepared, so the check lets this run before then.
     */
    private void cancelRenderMessages() {
        if (renderHandler != null) {
            renderHandler.removeMessages(MSG_RENDER_FRAME);
        }
    }

    /**
     * resetting is cleared first so the flag resets even when the surface is invalid and nothing
     * is drawn.
     */
    private void clearSurface() {
        resetting = false;

        if (surface == null || !surface.isValid()) {
            Log.w(logTag, "clearSurface: surface is not valid, ignore...");
            return;
        }

        Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(Color.BLACK);

        // The surface is checked again because it may be released between locking and posting the
        // canvas.
        if (surface != null && surface.isValid()) {
            surface.unlockCanvasAndPost(canvas);
        } else {
            Log.w(logTag, "clearSurface: surface is not valid after draw black, ignore unlock and post...");
        }
    }

    private long computeStaticDelay() {
        // 86,400,000 ms: with no loop limit to count, a static image is redrawn once a day.
        long delay = 60 * 60 * 24 * 1000; // one day

        // A limit of Integer.MAX_VALUE counts no loops. Otherwise each call posts one loop
        // completion after staticFrameDelay; for example, with loopLimit 3 and loopCount 0 the
        // next draw follows in staticFrameDelay, while at loopCount 2 the long delay is kept
        // because the posted message ends playback.
        if (loopLimit < Integer.MAX_VALUE) {

            // We use a delay message to trigger onemore loop
            controlHandler.sendEmptyMessageDelayed(MSG_COMPLETE_ONE_LOOP, staticFrameDelay);

            // On the last loop, sleep long instead of redrawing
            if (loopCount + 1 >= loopLimit) {
                Log.d(logTag, "Static image drawing completed for all loops, use long sleep time");
            } else {
                delay = staticFrameDelay;
            }
        }

        return delay;
    }

    /**
     * Creates a decoder for the current uri.
     *
     * This method should be called in non-main thread
     */
    private GifDecoder decodeGif() {
        // A FileNotFoundException yields null, which decodeImage reports as a decode failure.
        try {
            // URIs whose string starts with "content" are read through the ContentResolver; any
            // other URI is opened by its path.
            if (uri.toString().startsWith("content")) {
                return GifDecoderFactory.createFromStream(openInputStream(), sampleHint, displayWidth, displayHeight, decodePolicy);
            }
            return GifDecoderFactory.createFromPath(uri.getPath(), sampleHint, displayWidth, displayHeight, decodePolicy);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Runs on the render thread. On success it copies size and timing from the decoder and posts
     * MSG_TEXTURE_VIEW_READY to its own handler, continuing the start-up chain; on failure it
     * calls notifyError and the chain stops.
     */
    private void decodeImage() {
        try {
            Log.d(logTag, "decodeImage: " + uri.toString());
            gifDecoder = decodeGif();

        } catch (OutOfMemoryError oom) {
            // Huge memory large resolution images (like 4K GIF) will get OOM here,
            Log.e(logTag, "OOM when decode : " + uri);

            // Offload some work helps GC
            try {
                // Requests a collection and waits 500 ms before the single retry below.
                System.gc();
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }

            try {
                // Second try to decode
                gifDecoder = decodeGif();
                // A null result from the retry still reaches the null check below, and any
                // exception other than OutOfMemoryError leaves this method and is logged by
                // RenderHandler.handleMessage.
                Log.i(logTag, "Retry decode file after calling GC, succeed");

            } catch (OutOfMemoryError e) {
                Log.e(logTag,"OOM when decode file again, give up");
                gifDecoder = null;
            }

        } catch (Exception e) {
            Log.e(logTag, "Cannot decode gif out of file " + e.getMessage());
            gifDecoder = null;
        }

        if (gifDecoder == null) {
            Log.e(logTag, "Cannot decode gif, result is null.");
            notifyError();
            return;
        }

        // Content URIs have no file path, so fileSize is left unchanged for them.
        if (!uri.toString().startsWith("content")) {
            fileSize = new File(uri.getPath()).length();
        }
        duration = gifDecoder.duration();
        adjustLoopLimit();
        width = gifDecoder.width();
        height = gifDecoder.height();
        hasLocalColorMap = gifDecoder.hasLocalColorMap();

        // Zero or negative dimensions from the decoder count as a failure, like a null decoder.
        if (width <= 0 || height <= 0) {
            Log.e(logTag, "Decode failed dimension is ZERO");
            notifyError();
            return;
        }

        // Hands off to onTextureReady on this same thread, which waits until the view is laid out.
        renderHandler.sendEmptyMessage(MSG_TEXTURE_VIEW_READY);
    }

    /**
     * Draws currentFrameIndex without advancing it; the caller computes the next frame. Each
     * successful post adds to frameDrawCount for getFrameRate, and the first one sends event 4 to
     * the listener after 16 ms.
     */
    private void drawCurrentFrame() {
        if (playerThread.abortRequested) {
            Log.w(logTag, "drawCurrentFrame: abort requested, do not draw any more.");
            return;
        }

        if (surface == null || !surface.isValid()) {
            Log.w(logTag, "drawCurrentFrame: (pre-lockcanvas) surface is not ready, wait...");
            return ;
        }

        // While true, extractFrameSequence keeps waiting before it draws with the decoder.
        drawing = true;

        Canvas canvas = surface.lockCanvas(null);

        // Content larger than the view is drawn region by region unless the policy is
        // DownsampleOnly, which scales the full frame down instead.
        if (isDownsampleNeeded() && decodePolicy != MediaConstants.DownsampleMode.DownsampleOnly) {
            drawDisplayRegion(canvas);

        } else {
            drawFullFrame(canvas);
        }

        // The surface may become invalid while drawing.
        if (surface == null || !surface.isValid()) {
            Log.w(logTag, "drawCurrentFrame: (post-lockcanvas) surface is not ready, wait...");
            drawing = false;
            return ;
        }

        surface.unlockCanvasAndPost(canvas);

        ++frameDrawCount;
        drawing = false;

        // Cleared by reset(), so the first-frame event is sent again after a reload.
        if (!firstFrameDrawn) {
            firstFrameDrawn = true;
            Log.d(logTag, "drawCurrentFrame() first frame drawn just now.");
            sendPlayerMessage(4, 16);
        }
    }

    /**
     * Shrinks oversized content to the canvas per axis, so aspect ratio is not kept: 2000x1000
     * content on a 1000x800 canvas gives scaleX 0.5 and scaleY 0.8.
     */
    private void drawFullFrame(Canvas canvas) {
        if (width > view.getWidth() || height > view.getHeight()) {
            float scaleX = (float) canvas.getWidth() / width;
            float scaleY = (float) canvas.getHeight() / height;
            canvas.scale(scaleX, scaleY);
        }
        // currentFrameTime records the timestamp actually drawn; computeNextFrameDelay and the
        // step methods measure from it.
        currentFrameTime = frameTimestamps[currentFrameIndex];
        gifDecoder.setTime((int) currentFrameTime);
        canvas.drawColor(backgroundColor);
        gifDecoder.drawCurrentFrame(canvas, 0, 0, useFilteredPaint ? filteredPaint : plainPaint);
    }

    // Draws only the region of a large image that is visible in the view.
    private void drawDisplayRegion(Canvas canvas) {
        // Works out which part of the content is visible from the view's scale, center and
        // rotation, then draws only that part, or runs a pending sharp redraw when the visible
        // part has not changed.
        float displayW = view.getWidth();
        float displayH = view.getHeight();
        float rotation = view.getContentRotation();
        float screenScale = view.getScreenScaleFactor();
        float scale;
        PointF c; // content center

        // Before the view has a content transform, the image is assumed fitted and centered in the
        // view.
        if (view.isContentReady()) {
            scale = view.getContentScale();
            c = view.getContentCenter();

        } else {
            scale = ViewUtils.computeFitScale(this.width, this.height, view.getWidth(), view.getHeight());
            c = new PointF((float) view.getWidth() / 2, (float) view.getHeight() / 2);
        }

        float cw = width;
        float ch = height;
        float displayCX = c.x;
        float displayCY = c.y;

        // c is the center of content in view coordinates.
        if (rotation == 90) {
            float tmp = displayW;
            displayW = displayH;
            displayH = tmp;
            tmp = displayCX;
            displayCX = displayCY;
            displayCY = view.getWidth() - tmp;
        }

        // (dx, dy) is the start point of visible content's top-left corner.
        float dx = Math.round(cw * scale / 2 - displayCX);
        float dy = Math.round(ch * scale / 2 - displayCY);
        // Region to redraw in content coordinates.
        RectF region = new RectF();
        region.left = dx >= 0 ? dx / scale : 0;
        region.top = dy >= 0 ? dy / scale : 0;
        region.right = region.left + (dx >= 0 ? displayW / scale : cw);
        region.bottom = region.top + (dy >= 0 ? displayH / scale : ch);

        float decodeScale = getDecodeSampleFactor();

        // The region is converted to decoder pixels and compared with the pending task; an
        // unchanged region and rotation mean the view has settled and the else branch runs the
        // sharp redraw.
        if (regionTask == null || !regionTask.matches(ViewUtils.scaleRect(region, 1/decodeScale), rotation)) {
            // Find the largest sample size that keeps the region at least as large as the display.
            int sampleSize = 1;
            // Ends at the largest step that keeps the region at least display-sized on both axes:
            // a 4000x3000 region on a 1000x800 display passes at 2 and 3, while at 4 the height
            // 750 is below 800, so sampleSize is 3.
            while(region.width() / (sampleSize + 1) >= displayW && region.height() / (sampleSize + 1) >= displayH) {
                sampleSize++;
            }

            scale = ViewUtils.computeFitScale(region.width() / sampleSize,
                    region.height() / sampleSize, displayW, displayH);

            // A screen scale below 1 shrinks the drawing further, and one above 1 is ignored.
            if (screenScale < 1) {
                scale *= screenScale;
            }

            Rect rect = new Rect((int)region.left, (int)region.top, (int)region.right, (int)region.bottom);
            RectF fitRect = new RectF(0, 0, region.width() / sampleSize, region.height() / sampleSize);

            float scaledW = fitRect.width() * scale;
            float scaledH = fitRect.height() * scale;
            // Centers the scaled region on the canvas, then rotates around its middle before
            // scaling, so rotation does not move it off center.
            float px = (canvas.getWidth() - scaledW) / 2;
            float py = (canvas.getHeight() - scaledH) / 2;

            currentFrameTime = frameTimestamps[currentFrameIndex];
            gifDecoder.setTime((int) currentFrameTime);
            canvas.drawColor(backgroundColor);
            canvas.translate(px, py);
            canvas.rotate(rotation, scaledW/2, scaledH/2);
            canvas.scale(scale, scale);
            gifDecoder.drawCurrentFrame(canvas, rect, fitRect, useFilteredPaint ? filteredPaint : plainPaint);

            // When the decoder works at reduced resolution and the user has zoomed in, a task is
            // stored; the next render with the same region decodes that region at full resolution
            // instead.
            if (gifDecoder.decodeSampleFactor() < 1 && view.getContentScale() > 1) {
                // Schedule for a clean draw when scale down ends.
                RegionRedrawTask task = new RegionRedrawTask(ViewUtils.scaleRect(region, 1/decodeScale), rotation, this);
                if (!task.equals(regionTask)) {
                    Log.d(logTag, "drawDisplayRegionL: create new RegionDecoderRedrawTask and schedule drawing later");
                    regionTask = task;

                } else {
                    Log.w(logTag, "drawDisplayRegionL: identical RegionDecoderRedrawTask, check your code!!!!!");
                }
            } else if (regionTask != null) {
                regionTask = null;
            }

        } else {
            // Execute the pending region redraw task.
            Log.d("XXX", "drawDisplayRegionL: execute pending region decoder redraw task");
            // Playback state is 1 while the region is decoded and 3 afterwards, and isRendering
            // reports true during the 300 ms sleep and the decode.
            setState(1);
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            regionTask.draw(canvas);
            regionTask = null;
            setState(3);
        }
    }

    /**
     * Retries every 100 ms on the render thread until the view has a nonzero size, then loads the
     * frame table, marks the player prepared and starts rendering. If paused, for example with
     * auto-play off, scheduleRender does nothing and no frame is drawn until play() or redraw().
     */
    private void onTextureReady() {
        if (!isSurfaceSized()) {
            Log.d(logTag, "TextureView not initialized yet, wait a moment...");
            // Retry until the view has been laid out.
            renderHandler.sendEmptyMessageDelayed(MSG_TEXTURE_VIEW_READY, 100);
            return;
        }

        if (playerThread.abortRequested || destroyed) {
            Log.w(logTag, "TextureView not initialized but player already aborted...");
            return;
        }

        // Lock scale if necessary
        if (isDownsampleNeeded() && decodePolicy != MediaConstants.DownsampleMode.DownsampleOnly) {
            view.lockTransform();

        } else {
            view.unlockTransform();
        }

        // The texture resize and zoom run on the main thread via ControlHandler.
        controlHandler.sendEmptyMessage(MSG_TEXTURE_VIEW_READY);

        frameDrawCount = 0;
        startTime = System.currentTimeMillis();
        frameCount = gifDecoder.getNumOfFrames();

        // A single frame or a duration of 0 or 1 ms is treated as a still image: duration and
        // frameCount become 1, which is what isStaticImage tests.
        if (duration <= 1 || frameCount <= 1) {
            Log.d(logTag, "Decoded static image: duration = " + duration +" num of frames = " + frameCount);
            // Treat it as a static image with duration 1
            duration = 1;
            frameCount = 1;
            frameTimestamps = new int[]{0};

        } else {
            frameTimestamps = gifDecoder.getFrameTimeStampsArray();
        }
        prepared = true;

        setState(3);

        float pendingSpeed = this.userSpeed;
        // A speed set before preparation is applied now, once timing data exists.
        if (pendingSpeed != 1.0f) {
            setSpeed(pendingSpeed);
        }

        aspectRatio = (float) view.getWidth() / view.getHeight();
        scheduleRender();
    }

    /**
     * Unlike scheduleRender, this ignores paused, so it draws one frame even while paused; the
     * render handler does not schedule another while paused.
     */
    private void renderNow() {
        postRenderFrame(0);
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    private InputStream openInputStream() throws FileNotFoundException {
        return context.getContentResolver().openInputStream(uri);
    }

    private boolean hasContentSize() {
        return !(height == 0 || width == 0);
    }

    /**
     * Compares the decoded size with the view's current size in pixels.
     */
    private boolean isDownsampleNeeded() {
        return width > view.getWidth() || height > view.getHeight();
    }

    /**
     * prepared is forced true so isUnprepared stops reporting a pending prepare; the listener
     * receives event -1.
     */
    private void notifyError() {
        hasError = true;
        prepared = true; // force 'prepared' to true when exception thrown during prepare
        sendPlayerMessage(-1, 0);
    }

    /**
     * Delivered on the main thread through ControlHandler. arg2 holds the playback state at send
     * time, not at delivery, and nothing is sent while there is no listener.
     */
    private void sendPlayerMessage(int event, long delay) {
        if (listener != null) {
            Message message = controlHandler.obtainMessage(MSG_NORMAL);
            message.arg1 = event;
            message.arg2 = playbackState;
            controlHandler.sendMessageDelayed(message, delay);
        }
    }

    /**
     * Repeated states are dropped, so the listener gets event 1 only on an actual change.
     */
    private void setState(int state) {
        if (playbackState == state) {
            Log.e(logTag, "notifyStateChanged: current state is already " + playbackState + ", do not notify duplicated state event.");
            return;
        }

        playbackState = state;
        sendPlayerMessage(1, 0);
    }

    /**
     * Called from the render thread for animations and from the main thread for static images. At
     * the limit it reports state 9 and quits the player thread; the thread's end then runs
     * onThreadEnd, which sets state 0 and frees the decoder.
     */
    private void onCompleteOneLoop() {
        ++loopCount;
        Log.d(logTag, "onCompleteOneLoop: current loop count = " + loopCount + ", limit = " + loopLimit);
        if (loopCount >= loopLimit) {
            playerThread.quit();
            setState(9);
        }
    }

    /**
     *
     * @param elapsed   In milliseconds
     * @return delay in milliseconds before the next frame is rendered
     */
    private long computeNextFrameDelay(long elapsed) {
        // The wait is the timestamp gap between the frame just drawn and the next one, divided by
        // speed, minus the time spent drawing: timestamps 200 and 300 at speed 1 with 15 ms
        // elapsed give 85 ms. When frames are skipped, currentFrameTime stays put, so the gap
        // grows: at speed 4 with elapsed 8 and timestamps 0, 10, 20, 30 the results are -5, -3 and
        // then (long) -0.5 = 0, which is not negative, so the frame at 30 is drawn. Negative
        // delays are treated as zero by Handler.
        long delay = 0;

        if (pingPongBackward) { // direction : left

            do {
                currentFrameIndex--;
                if (currentFrameIndex < 0) { // end of loop
                    if (pingPongForward) { // ping-pong : turn around
                        // On a turn-around the index stays at the frame just drawn, so it is shown
                        // again before the direction flips; each turn-around also counts as a
                        // loop.
                        currentFrameIndex = 0;
                        pingPongBackward = !pingPongBackward;

                    } else { // not forward again, end of loop
                        currentFrameIndex = frameCount - 1;
                    }

                    // Past the first frame the wait is the tail of the last frame, duration minus
                    // the last timestamp counted from the first, scaled by speed. For example,
                    // duration 1000, last timestamp 900, speed 2 and elapsed 10 give
                    // (100 / 2) - 10 = 40 ms.
                    delay = (long) ((duration - (frameTimestamps[frameCount - 1] - frameTimestamps[0])) / speed - elapsed);
                    onCompleteOneLoop();
                    break;
                }

                delay = (long) ((currentFrameTime - frameTimestamps[currentFrameIndex]) / speed - elapsed);
                if (speed > 1 && !dropFrames && delay < 0 && !destroyed && !playerThread.abortRequested) { // late frame : skip it
                    continue;
                }

                break;

            } while (true);

        } else {    // direction : right
            do {
                currentFrameIndex++;
                if (currentFrameIndex >= frameCount) { // end of loop
                    if (pingPongForward) { // ping-pong : turn around
                        currentFrameIndex = frameCount - 1;
                        pingPongBackward = !pingPongBackward;

                    } else { // not forward again, end of loop
                        // A turn-around at this end sets the index to the frame just drawn, and
                        // every end of a leg calls onCompleteOneLoop, so a full ping-pong cycle
                        // counts two loops.
                        currentFrameIndex = 0;
                    }

                    delay = (long) ((duration - (frameTimestamps[frameCount - 1] - frameTimestamps[0])) / speed  - elapsed);
                    onCompleteOneLoop();
                    break;
                }

                delay = (long) ((frameTimestamps[currentFrameIndex] - currentFrameTime) / speed  - elapsed);
                if (speed > 1 && !dropFrames && delay < 0 && !destroyed && !playerThread.abortRequested) { // late frame : skip it
                    continue;
                }

                break;

            } while (true);
        }

        return delay;
    }

    /**
     * Runs on the player thread after its looper quits. The surface is cleared only when reset()
     * stopped the thread, not after release().
     */
    private void onThreadEnd() {
        setState(0);
        if (gifDecoder != null) {
            gifDecoder.free();
            gifDecoder = null;
        }

        // Clear the surface if the thread is stopped because of 'reset()' called.
        if (!destroyed && resetting) {
            Log.i(logTag, "Gif player thread stop by reset, clear the surface if possible.");
            try {
                clearSurface();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.gc();
        Log.i(logTag, "Gif player thread end.");
        OmniApp.crashlyticsLog(String.format("PT_GIF_%s end", name));
    }

    /**
     * Player thread starts with initializing.
     */
    @SuppressLint("DefaultLocale")
    private void onThreadStart() {
        Log.d(logTag, "Start GifPlayer rendering thread for " + name);

        setState(1);

        // Release the previous decoder.
        if (gifDecoder != null) {
            gifDecoder.free();
            System.gc();
        }

        // Reset width and height for re-use of Player.
        width = height = 0;

        // Estimate the memory needed to avoid decoding very large images directly
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        displayWidth = dm.widthPixels;
        displayHeight = dm.heightPixels - context.getResources().getDimensionPixelSize(DimenResources.texture_view_margin_top);

        sampleHint = FileUtils.detectImageType(context, uri);
        BitmapFactory.Options ops = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels. If the
        // bounds cannot be read they stay -1, the estimate is 4 bytes, and the normal decode path
        // is taken.
        ops.inJustDecodeBounds = true;

        try (InputStream boundsStream = openInputStream()) {
            BitmapFactory.decodeStream(boundsStream, null, ops);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d(logTag, String.format("Peek content size : %d x %d, display size : %d x %d",
                ops.outWidth, ops.outHeight, displayWidth, displayHeight));
        OmniApp.crashlyticsLog(String.format("PT_GIF_%s play %dx%d", name, ops.outWidth, ops.outHeight));

        long limit = OmniApp.getAvailableMemory() / 3;
        long requiredMemory = ops.outWidth * ops.outHeight * 4;
        // for unknown file type, consider it sample down by simplest rule.
        if (sampleHint == -1) {
            int sampleSize = ViewUtils.computeSampleSize(ops, displayWidth, displayHeight);
            if (sampleSize > 1) {
                requiredMemory /= sampleSize * sampleSize;
            }
        }

        if (requiredMemory > limit) {
            renderHandler.sendEmptyMessage(MSG_DECODE_LARGE_IMAGE);

        } else {
            renderHandler.sendEmptyMessage(MSG_DECODE_IMAGE);
        }
    }

    /**
     * While inForeground is true and the thread is not aborting, the large decode is re-posted
     * every 500 ms with decodePending set; once it is false, the normal decode message is sent and
     * the pending flag is cleared.
     */
    private void decodeWhenForeground() {
        Log.d(logTag, "Large resolution image (huge memory) detected on " + name);
        if (inForeground) {
            if (playerThread.abortRequested) {
                return;
            }
            Log.d(logTag, "Delay decoding until we are brought to front...");
            decodePending = true;
            renderHandler.sendEmptyMessageDelayed(MSG_DECODE_LARGE_IMAGE, 500);
        } else {
            Log.d(logTag, "We are brought to front now, continue decoding");
            decodePending = false;
            renderHandler.sendEmptyMessage(MSG_DECODE_IMAGE);
        }
    }

    /**
     * Passes the content size, a scale of 1 and whether the content exceeds the view to the base
     * class.
     */
    private void resetTextureSize() {
        if (destroyed) {
            Log.w(logTag, "Try to reset texture with content size while player is already destroyed, abort.");
            return;
        }

        applyScale(width, height, 1.0f, width > view.getWidth() || height > view.getHeight());
    }

    private void scheduleRender() {
        scheduleRenderIfReady(0);
    }

    /**
     * Unlike renderNow, posts nothing while paused, aborting or destroyed; this is what stops the
     * frame loop.
     */
    private void scheduleRenderIfReady(long delay) {
        if (paused || playerThread.abortRequested || destroyed) {
            return;
        }
        postRenderFrame(delay);
    }

    private boolean isSurfaceSized() {
        return view.getWidth() > 0 && view.getHeight() > 0;
    }

    /**
     * Any queued frame is removed first, so at most one render message is pending. Calls made
     * before the thread or decoder exists are dropped.
     */
    private void postRenderFrame(long delay) {
        if (renderHandler == null || gifDecoder == null) {
            Log.w(logTag, "Warning: calling scheduleRenderFrame() before initialization");
            return;
        }

        renderHandler.removeMessages(MSG_RENDER_FRAME);
        renderHandler.sendEmptyMessageDelayed(MSG_RENDER_FRAME, delay);
    }

    /**
     *
     * @param percent   SHOULD pass a value in [0, 100]
     */
    private void seekToPercent(float percent) {
        // A still image has nothing to seek.
        if (frameTimestamps == null || frameTimestamps.length <= 1) {
            return;
        }

        // For example, a 2000 ms duration at 25 percent targets 500 ms. Only the index moves; the
        // next render draws it, and seekTo redraws at once when paused.
        int destFrameTime = (int) (duration * percent / 100);
        // If the target frame index is AFTER the current, increase frame count by 1 to render a new frame
        if (destFrameTime > frameTimestamps[currentFrameIndex]) {
            // Takes the first frame strictly after the target: with timestamps every 100 ms from
            // index 0, a 500 ms target lands on the frame at 600 ms.
            for (int i = currentFrameIndex + 1; i < frameCount; i++) {
                if (frameTimestamps[i] > destFrameTime) {
                    currentFrameIndex = i;
                    return;
                }
            }
            currentFrameIndex = frameCount - 1;

        } else if (destFrameTime < frameTimestamps[currentFrameIndex]) {
            // Traversal and find frame index prior to the target frame
            // Seek to that frame.
            for (int i = currentFrameIndex; i >= 0; i--) {
                if (frameTimestamps[i] < destFrameTime) {
                    currentFrameIndex = i;
                    return;
                }
            }
            currentFrameIndex = 0;
        }
    }

    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    public int[] getFrameTimestamps() {
        // Returns the decoder's full table, not the clipped frameTimestamps.
        return gifDecoder.getFrameTimeStampsArray();
    }

    @Override
    public float getDecodeSampleFactor() {
        // Before a decoder exists, the base class value is used.
        return gifDecoder != null ? gifDecoder.decodeSampleFactor() : super.getDecodeSampleFactor();
    }

    @Override
    public boolean isDropFrames() {
        return dropFrames;
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }

    @Override
    public void release() {
        OmniApp.crashlyticsLog("Destroy GifPlayer " + name);

        // The thread is asked to quit but not joined; onThreadEnd then frees the decoder and
        // leaves the surface as it is because destroyed is set.
        destroyed = true;
        controlHandler.clearMessages();

        if (playerThread != null && playerThread.isAlive()) {
            playerThread.quit();
            playerThread = null;
        }
    }

    @Override
    public void setPlayDirection(PlayDirection direction) {
        // FORWARD_AND_BACKWARD starts bouncing on the forward leg.
        if (direction == PlayDirection.FORWARD_AND_BACKWARD) {
            pingPongForward = true;
            pingPongBackward = false;
        } else if (direction == PlayDirection.BACKWARD) {
            pingPongForward = false;
            pingPongBackward = true;
        } else {
            pingPongForward = false;
            pingPongBackward = false;
        }
    }

    @Override
    public PlayDirection getPlayDirection() {
        if (pingPongForward) {
            return PlayDirection.FORWARD_AND_BACKWARD;
        }
        if (pingPongBackward) {
            return PlayDirection.BACKWARD;
        }
        return PlayDirection.FORWARD;
    }

    @Override
    public void setClipRange(long startMs, long endMs) {
        // Restores the decoder's full frame table, then, when the range is narrower, keeps the
        // frames from the first one at or after startMs to the last one at or before endMs. With
        // 10 frames over 1000 ms at 0, 100, ... 900, a range of 250 to 720 keeps 300..700, five
        // frames, and duration becomes 700 - 300 + 100 = 500. Playback restarts from index 0 even
        // if it was paused before the call.
        pause();

        // Reset to the decoder's full frame range; a range of 0 to 0 keeps it, any other is cut
        // from it.
        frameTimestamps = gifDecoder.getFrameTimeStampsArray();
        frameCount = gifDecoder.getNumOfFrames();
        duration = gifDecoder.duration();

        if (startMs != 0 || endMs != 0) {
            if (startMs > frameTimestamps[0] || endMs < frameTimestamps[frameCount-1]) {
                int startFrame = 0;
                int endFrame = frameCount - 1;

                while (startFrame < frameCount - 1 && frameTimestamps[startFrame] < startMs) {
                    startFrame++;
                }

                while (frameTimestamps[endFrame] > endMs) {
                    endFrame--;
                }

                int[] newFrameTimeStamps;

                // A range that holds at most one frame keeps just the end frame.
                if (startFrame >= endFrame) {
                    newFrameTimeStamps = new int[1];
                    newFrameTimeStamps[0] = frameTimestamps[endFrame];

                } else {
                    // Note : inclusive 'endFrame'
                    newFrameTimeStamps = new int[endFrame-startFrame+1];
                    int index = 0;
                    while (startFrame <= endFrame) {
                        newFrameTimeStamps[index++] = frameTimestamps[startFrame++];
                    }
                }

                frameTimestamps = newFrameTimeStamps;
                frameCount = frameTimestamps.length;

                // "duration" now holds the duration of the sub range
                duration = frameTimestamps[frameCount-1] - frameTimestamps[0] + gifDecoder.duration() / gifDecoder.getNumOfFrames();
            }
        }

        currentFrameIndex = 0;
        play();
    }

    @Override
    public void setUseFilter(boolean useFilter) {
        // Takes effect at the next draw.
        useFilteredPaint = useFilter;
    }

    @Override
    public void redraw() {
        // Operator precedence groups this as (thread exists and not playing) or static, so a
        // playing animation is not redrawn here and waits for its next scheduled frame.
        if (playerThread != null && !isPlaying() || isStaticImage()) {
            renderNow();
        }
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;

        if (surface == null) {
            return;
        }

        // When surface is ready after rendering started, make sure that the
        // content is scaled properly.
        if (playbackState == 3) {
            Log.w(logTag, "Surface is ready too late, make sure the scale is correct");
            view.setAbsoluteScaleFactor(view.getScreenScaleFactor());
        }
    }

    /**
     * Same value as getFileSize.
     */
    public long getFileLength() {
        return fileSize;
    }

    @Override
    public void seekTo(float percent) {
        seekToPercent(percent);
        if (paused) {
            redraw();
        }
    }

    @Override
    public void toggleReverse() {
        // Cycles forward, then reverse, then ping-pong, then forward again; any state with
        // pingPongForward set returns to forward.
        if (!pingPongBackward && !pingPongForward) {
            // Current : NONE, new state : LEFT
            pingPongBackward = true;

        } else if (pingPongBackward && !pingPongForward) {
            // Current : LEFT, new state : LEFT_RIGHT
            pingPongForward = true;

        } else {
            // Current : LEFT_RIGHT, new state : NONE
            pingPongForward = false;
            pingPongBackward = false;
        }
    }

    @Override
    public void setForeground(boolean inForeground) {
        this.inForeground = inForeground;

        // Moving to false while a large decode waits resumes it at once instead of waiting for the
        // next 500 ms retry.
        if (!inForeground && decodePending) {
            decodeWhenForeground();
        }
    }

    /**
     * Extract images only at interval basis and encode for GIF.
     *
     * This method is heavy, so do NOT call it on UI Thread.
     */
    @Override
    public void extractFrameSequence(int interval, boolean includeDecorView,
                                       Bitmap resultBitmap, FrameCallback callback, boolean stopAfterExtract)
            throws FileNotFoundException, InterruptedException, AbortException {

        // Pausing stops new render messages, and the wait lets a frame already being drawn finish
        // before the decoder is used here. Playback resumes in the finally block even when an
        // exception is thrown.
        pause();

        try {
            // Wait for current drawing completed, do not scheduler new rendering messages.
            do {
                Thread.sleep(10);
            } while (drawing);

            long duration = getDuration();
            // Integer division of the duration by the interval; this is the total passed to the
            // callback with each frame.
            int captureCount = (int)(duration / interval);
            int startMs = frameTimestamps[0];    // Timestamp of the first frame
            int capturedFrameId = 0;

            // skip starts at -interval so the first frame is always taken, and each taken frame
            // moves skip forward by one interval rather than to that frame's time. With interval
            // 100 and timestamps 0, 40, 120, 150, 260, the frames at 0, 120 and 260 are taken.
            for (int i = 0, skip = -interval; i < frameTimestamps.length; i++) {

                if (frameTimestamps[i] - startMs - skip >= interval) {
                    Log.d(logTag, "extractAndEncodeFrames: encode frame " + frameTimestamps[i]);

                    skip += interval;
                    gifDecoder.setTime(frameTimestamps[i]);

                    // The same resultBitmap is drawn into and passed for every frame, so each
                    // call's content is overwritten by the next.
                    Canvas canvas = new Canvas(resultBitmap);
                    canvas.drawColor(backgroundColor);
                    gifDecoder.drawCurrentFrame(canvas, 0, 0, useFilteredPaint ? filteredPaint : plainPaint);
                    callback.onFrameExtracted(resultBitmap, ++capturedFrameId, captureCount);

                } else {
                    Log.d(logTag, "extractAndEncodeFrames: skip frame " + frameTimestamps[i]);
                }
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
            throw e;
        } catch (AbortException ae) {
            ae.printStackTrace();
            throw ae;
        } finally {
            play();
        }
    }

    /**
     * Blocks the caller until the old thread has ended, so onThreadEnd has freed the decoder and
     * cleared the surface before the state is reset. It then restarts decoding with auto-play
     * forced on.
     */
    public void reset() {
        if (playerThread != null && playerThread.isAlive()) {
            resetting = true;
            playerThread.quit();

            try {
                Log.d(logTag, "reset: calling current player thread to abort.");
                playerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Log.d(logTag, "reset: current player thread ended.");
        }

        // Reset necessary status
        width = height = 0;
        duration = 0;
        frameCount = 0;
        currentFrameTime = 0;
        frameTimestamps = new int[]{0};
        currentFrameIndex = 0;
        prepared = false;
        paused = false;
        firstFrameDrawn = false; // User may see the content blinks while reset completed. (plays from first frame again)
        playbackState = 0;
        loopCount = 0;

        frameDrawCount = 0;
        startTime = -1;

        // Force autoPlay status
        autoPlay = true;

        prepare();
        play();
    }

    @Override
    public void stepForward() {
        // Finds the drawn frame by its timestamp and moves one on, wrapping past the last: with
        // timestamps 0, 100, 200 and 200 drawn, the index becomes 0. redraw draws it only when
        // paused or static.
        currentFrameIndex = Arrays.binarySearch(frameTimestamps, (int) currentFrameTime) + 1;
        if (currentFrameIndex >= frameCount) {
            currentFrameIndex = 0;
        }
        redraw();
    }

    @Override
    public boolean isStaticImage() {
        // onTextureReady sets both values to 1 for still images; either alone is enough here.
        return frameCount == 1 || duration == 1;
    }

    @Override
    public float getFrameRate() {
        if (isStaticImage()) {
            return -1;
        }

        // A count of 0 just after a restart also returns the previous value.
        if (frameDrawCount <= 0) {
            return lastFps;
        }

        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed > 0) {
            // For example, 45 frames drawn in 1500 ms give 30 fps.
            lastFps = 1000f * frameDrawCount / elapsed;
        } else {
            return -1;
        }

        return lastFps;
    }

    @Override
    public boolean isUnprepared() {
        return !prepared;
    }

    @Override
    public long getCachedBytes() {
        // Both byte counts report fileSize, which is read only for file paths.
        return fileSize;
    }

    @Override
    public long getTotalBytes() {
        return fileSize;
    }

    @Override
    public void resetFrameRateMeasurement() {
        frameDrawCount = 0;
        startTime = System.currentTimeMillis();
    }

    @Override
    public boolean isRendering() {
        // State 1 is set while the thread starts up and during a region redraw.
        return playbackState == 1;
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        --instanceCount;
    }

    @Override
    public long getCurrentPosition() {
        // Measured from the first timestamp, so a clipped range starts at 0.
        return currentFrameTime - frameTimestamps[0];
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public int getFileType() {
       return gifDecoder.getFileType();
    }

    @Override
    public void setDropFrames(boolean dropFrames) {
        this.dropFrames = dropFrames;
    }

    @Override
    public boolean isPlaying() {
        // prepared is also set after an error, so this can be true for a player that cannot draw.
        return prepared && !paused;
    }

    @Override
    public boolean isFilterEnabled() {
        return useFilteredPaint;
    }

    @Override
    public void pause() { // pause should NOT change 'prepared' status
        if (!paused) {
            paused = true;
            // -1 makes getFrameRate return the last measured value while paused.
            frameDrawCount = -1;
            startTime = -1;
            // Drops the queued frame; a frame already being drawn on the render thread still
            // finishes.
            cancelRenderMessages();
        }
    }

    @Override
    public void play() {
        // After an error, each play() call sends the error event again instead of playing.
        if (hasError) {
            Log.d(logTag, "play called by we cannot play due to error, notify error state again.");
            notifyError();
            return;
        }

        // Only resumes from a pause; calling it while already playing does nothing, and a player
        // that is not yet prepared starts rendering from onTextureReady instead.
        if (!paused || destroyed) {
            return;
        }

        paused = false; // resume loop

        frameDrawCount = 0;
        startTime = System.currentTimeMillis();

        scheduleRender();
    }

    /**
     *
     * GifPlayers work in the way of PREPARE-PLAY
     *
     */
    @Override
    public void prepare() {
        // The paused flag set here decides whether onTextureReady starts the frame loop. Each call
        // starts a new thread; reset() ends the old one first.
        if (!autoPlay) {
            Log.d(logTag, "Auto play is not enabled, set paused = true");
            paused = true;

        } else {
            Log.d(logTag, "Auto play is enabled, set paused = false");
            paused = false;
        }

        playerThread = new PlayerThread();
        playerThread.start();
    }

    @Override
    public void stepBackward() {
        // Moves one frame back from the drawn timestamp and wraps to the last frame below index 0.
        currentFrameIndex = Arrays.binarySearch(frameTimestamps, (int) currentFrameTime) - 1;
        if (currentFrameIndex < 0) {
            currentFrameIndex = frameCount - 1;
        }
        redraw();
    }

    @Override
    public void onOrientationChanged() {
        super.onOrientationChanged();

        if (!hasContentSize()) {
            return;
        }

        // The texture is rescaled before deciding whether to reload, so a redraw-only path also
        // gets the new size.
        resetTextureSize();

        final float displayW = view.getWidth();
        final float displayH = view.getHeight();

        if (isStaticImage()) {
            Log.d(logTag, String.format("resetWhenOrientationChanged: content size [%d, %d], new display size [%f, %f]",
                    width, height, displayW, displayH));

            if (decodePolicy == MediaConstants.DownsampleMode.DownsampleOnly) {
                // Reload only if the orientation of the display now matches the image's
                boolean isAspectRatioSwitched = (width - height) * (displayW - displayH) > 0;
                // aspect ratio of display changed between horizontal and vertical
                if (!isAspectRatioSwitched || aspectRatio == displayW / displayH) { // Nothing to do
                    Log.d(logTag, "Don't reload static image since since the new display aspect ratio does not fit.");
                    redraw();
                    return;
                }
            }

            Log.d(logTag, "Reload the static image since current display has better aspect ratio.");
            reset();
            controlHandler.sendEmptyMessageDelayed(MSG_START_PLAY, 100);

        } else {
            // Reload if we changed the playerView downsample policy
            if (decodePolicy != MediaConstants.DownsampleMode.DownsampleOnly) {
                // Any content side larger than either display side reloads, since a smaller decode
                // may now fit the rotated display.
                if (width > displayW || width > displayH || height > displayW || height > displayH) {
                    Log.d(logTag, "Reload animation since orientation changed and current decode policy is DownsampleAndReload");
                    reset();
                }
            }
        }
    }

    @Override
    public void setPlayWhenReady(boolean autoPlay) {
        // Must be called before the player is prepared; reset() forces the flag on anyway.
        if (prepared) {
            throw new IllegalStateException("Cannot change auto-play flag after prepared.");
        }

        this.autoPlay = autoPlay;
        Log.d(logTag, "setPlayWhenReady: " + autoPlay);
    }

    @Override
    public float getAverageFps() {
        if (isStaticImage()) {
            return -1;
        }

        if (duration > 0) {
            // Frames per second of the animation itself: 20 frames over 2000 ms give 10.
            return 1000f * frameCount / (float) duration;
        }

        return -1;
    }

    @Override
    public void setSpeed(float newSpeed) {
        // Speed changed during playback, take effect immediately
        if (newSpeed > 0 && newSpeed <= 8.0f) {
            speed = newSpeed;
            frameDrawCount = 0;
            startTime = System.currentTimeMillis();

            updateSpeedIndexFromElements(speed);
        }
    }

    /**
     * Holds a region in decoder pixels and a rotation; equality compares only these two, not the
     * owner.
     */
    private static class RegionRedrawTask {
        RectF region;
        float rotation;
        GifPlayer owner;

        RegionRedrawTask(RectF region, float rotation, GifPlayer owner) {
            // Copies the region so later changes to the caller's RectF do not alter the task.
            this.region = new RectF(region);
            this.rotation = rotation;
            this.owner = owner;
        }

        void draw(Canvas canvas) {
            // Repeats the sample-size search against the canvas size, swapped for a quarter turn,
            // then asks the decoder for the region at that sample size and fit-draws it centered
            // and rotated. The bitmap is recycled after drawing; on OutOfMemoryError only a
            // warning is logged.
            float displayW = canvas.getWidth();
            float displayH = canvas.getHeight();

            if (rotation == 90) {
                displayW = canvas.getHeight();
                displayH = canvas.getWidth();
            }

            int sampleSize = 1;
            while (region.width() / (sampleSize + 1) >= displayW && region.height() / (sampleSize + 1) >= displayH) {
                sampleSize++;
            }

            try {
                Rect rect = new Rect((int) region.left, (int) region.top, (int) region.right, (int) region.bottom);
                BitmapFactory.Options ops = new BitmapFactory.Options();
                ops.inSampleSize = sampleSize;
                Bitmap result = owner.gifDecoder.getRegionOfCurrentFrame(rect, ops);

                // Draw with fit strategy
                float scale = ViewUtils.computeFitScale(result.getWidth(), result.getHeight(), displayW, displayH);
                float scaledW = result.getWidth() * scale;
                float scaledH = result.getHeight() * scale;
                float px = (canvas.getWidth() - scaledW) / 2;
                float py = (canvas.getHeight() - scaledH) / 2;

                canvas.drawColor(owner.backgroundColor);
                canvas.translate(px, py);
                canvas.rotate(rotation, scaledW/2, scaledH/2);
                canvas.scale(scale, scale);
                canvas.drawBitmap(result, 0, 0, owner.useFilteredPaint ? owner.filteredPaint: owner.plainPaint);

                result.recycle();
            } catch(OutOfMemoryError e) {
                Log.w(owner.logTag, "Draw with region decoder met OOM: " + e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        boolean matches(RectF region, float rotation) {
            return this.region.equals(region) && this.rotation == rotation;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null || obj.getClass() != RegionRedrawTask.class) {
                return false;
            }

            RegionRedrawTask task = (RegionRedrawTask) obj;

            return region.equals(task.region) && rotation == task.rotation;
        }
    }

    /**
     * abortRequested is set before the looper quits, so code already running on this thread can
     * see it and stop drawing or decoding.
     */
    private class PlayerThread extends HandlerThread {
        private boolean abortRequested = false;

        PlayerThread() {
            super("PT_GIF_" + GifPlayer.this.name);
        }

        @Override
        protected void onLooperPrepared() {
            // The render handler only exists from here on, which is why the methods that post to
            // it first check for null.
            renderHandler = new RenderHandler(getLooper());
            // Initialize the thread
            renderHandler.sendEmptyMessage(MSG_NORMAL);
        }

        @Override
        public boolean quit() {
            abortRequested = true;
            return super.quit();
        }

        @Override
        public void run() {
            // super.run() returns once the looper has quit; onThreadEnd then runs on this same
            // thread.
            super.run();

            onThreadEnd();
        }
    }

    private class ControlHandler extends Handler {

        ControlHandler(Looper mainLooper) {
            super(mainLooper);
        }

        /**
         * Removes every message kind this handler handles, so no main-thread work from this player
         * runs after release().
         */
        void clearMessages() {
            removeMessages(MSG_NORMAL);
            removeMessages(MSG_TEXTURE_VIEW_READY);
            removeMessages(MSG_COMPLETE_ONE_LOOP);
            removeMessages(MSG_START_PLAY);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TEXTURE_VIEW_READY:
                    // Runs on the main thread once onTextureReady has confirmed the view size;
                    // zoom is applied after the texture has been resized.
                    resetTextureSize();
                    // Apply zoom before playback started
                    if (zoom != 1) {
                        setScale(zoom);
                    }
                    break;

                case MSG_COMPLETE_ONE_LOOP:
                    if (!destroyed) {
                        onCompleteOneLoop();
                    }
                    break;

                case MSG_NORMAL:
                    // The listener was checked when the message was sent; this call runs on the
                    // main thread.
                    listener.onPlayerEvent(GifPlayer.this, msg.arg1, msg.arg2);
                    break;

                case MSG_START_PLAY:
                    play();
                    break;

                default:
                    Log.e(logTag, "handleMessage: unknown message " + msg.what);
                    break;
            }
        }
    }

    private class RenderHandler extends Handler {

        private RenderHandler(Looper looper) {
            super(looper);
        }

        private void handleRenderMessage(Message msg) {
            switch (msg.what) {
                case MSG_TEXTURE_VIEW_READY: {
                    onTextureReady();
                    break;
                }

                case MSG_RENDER_FRAME: {
                    // Drawing time is measured so it can be taken from the next frame's delay.
                    // Still images wait 200 ms while a region task is pending, so the sharp redraw
                    // follows shortly; otherwise computeStaticDelay sets the wait.
                    long start = SystemClock.uptimeMillis();
                    drawCurrentFrame();
                    if (!paused) {
                        long delay = isStaticImage() ? (regionTask == null ? computeStaticDelay() : 200) :
                                computeNextFrameDelay(SystemClock.uptimeMillis() - start);
                        scheduleRenderIfReady(delay);
                    }
                    break;
                }

                case MSG_DECODE_LARGE_IMAGE: {
                    decodeWhenForeground();
                    break;
                }

                case MSG_DECODE_IMAGE: {
                    decodeImage();
                    break;
                }

                // On this thread MSG_NORMAL starts the player: it is posted once from
                // onLooperPrepared.
                case MSG_NORMAL: {
                    onThreadStart();
                    break;
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Catches exceptions so one failed message does not stop the render thread; errors are
            // not caught here.
            try {
                handleRenderMessage(msg);
            } catch (Exception e) {
                Log.e(logTag, "Caught render thread exception : " + e);
            }
        }
    }
}
