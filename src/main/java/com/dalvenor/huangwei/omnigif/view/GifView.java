/*
 * Plays an animated GIF or a still image inside an ImageView, with decoding done on a background
 * thread started by loadGif. Playback is driven from onDraw in one of two modes: a continuous mode
 * that derives the current time from elapsed clock time and redraws at once, or a frame-by-frame
 * mode that steps through precomputed frame timestamps and schedules each redraw through a
 * FrameTicker message. Touch input pans the image, pinch and tap gestures change zoom or are
 * forwarded to listeners, and rotation, a five-level zoom ladder and a speed cycle are applied to
 * the canvas before drawing. The worker waits until onLayout has run, so it can size the zoom from
 * the real view dimensions, then reports start, success or error through caller-supplied Handlers.
 */
package com.dalvenor.huangwei.omnigif.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.dalvenor.huangwei.graphics.GifDecoder;
import com.dalvenor.huangwei.graphics.GifImage;
import com.dalvenor.huangwei.omnigif.OmniApp;
import com.dalvenor.huangwei.omnigif.R;
import com.dalvenor.huangwei.omnigif.player.GifPlayer;
import com.dalvenor.huangwei.omnigif.player.OnGifPlayCompletedListener;
import com.dalvenor.huangwei.omnigif.player.OnGifScaleChangedListener;
import com.dalvenor.huangwei.omnigif.player.OnGifViewGestureListener;
import com.dalvenor.huangwei.util.GoogleAnalyticsHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * ImageView whose onDraw renders frames of a GifImage through the GifPlayer interface; state
 * shared with the decode worker thread is kept in plain fields.
 */
public class GifView extends ImageView implements GifPlayer {

    private String fileName;
    /**
     * Set by onLayout; the decode worker polls it in 10 ms steps before reading the view size.
     */
    private boolean laidOut;
    private String filePath;
    private boolean decoding;
    /**
     * Written and read only inside destroyLock blocks, so the worker sees a detach that happens
     * while it is still computing timestamps.
     */
    private Boolean destroyed = false;
    private final Object destroyLock = new Object();
    private boolean decodeDone;
    private boolean pendingInit;
    private boolean decodedReady;
    /**
     * Chosen per load from loadGif's playImmdiately argument; when true, onDraw walks
     * frameTimestamps with FrameTicker delays instead of using elapsed time.
     */
    private boolean frameByFrame;
    /**
     * Start time in milliseconds of each distinct frame, filled by initFrameTimestamps; onDraw
     * uses neighbouring entries to compute how long a frame stays on screen.
     */
    private int[] frameTimestamps;
    private int frameCount;
    /**
     * Index of the frame last shown in frame-by-frame mode; -1 makes the first advance in onDraw
     * land on frame 0.
     */
    private int frameIndex = -1;
    private boolean timestampsReady;
    private FrameTicker frameHandler;
    /**
     * Initial zoom policy read by computeInitialZoom: 1 and 2 select special rules, and any other
     * value uses the fit level.
     */
    private int zoomMode = 0;
    private boolean autoStart;
    /**
     * Clock value at the moment of pausing; play() shifts startTime by the time since this value,
     * so the paused interval is not counted as playback.
     */
    private long pauseTime;
    /**
     * Clock value that counts as time zero of playback; 0 means onDraw should replace it with the
     * current time on its next pass.
     */
    private long startTime;

    private int duration;
    private boolean paused = false;
    /**
     * Playback position in milliseconds within one loop, passed to gifImage.setTime and reported
     * by getCurrentPosition.
     */
    private int currentTime;
    private float scale = 1f;
    private float speed = 1f;
    private boolean restarted;

    private GifImage gifImage;
    private int gifWidth;
    private int gifHeight;
    private int viewWidth;
    private int viewHeight;
    /**
     * Canvas rotation in degrees, cycled through 0, 90, 180 and 270 by toggleRotation.
     */
    private int rotation;
    /**
     * Offsets are in image coordinates, since the canvas is scaled before the frame is drawn at
     * them.
     */
    private float offsetX = 0;
    private float offsetY = 0;
    private int loopCount;
    private boolean antiAlias = true;

    /**
     * Speeds visited in order by toggleSpeedChange.
     */
    private static final float[] speedSteps = new float[] { 0.25f, 0.5f, 1, 2, 4 };
    /**
     * Starts at -1, so the first toggle selects index 0, the 0.25 speed, and later toggles wrap
     * back to it after 4.
     */
    private int speedIndex = -1;

    private Paint paint;
    private float lastTouchX;
    private float lastTouchY;
    private GestureDetectorCompat gestureDetector;
    /**
     * Static, so the error image is decoded once and shared by every GifView instance.
     */
    private static Bitmap errorBitmap;

    /**
     * A confirmed single tap is reported as gesture code 1 and a double tap as code 2; both return
     * true to consume the event.
     */
    private GestureDetector.SimpleOnGestureListener tapListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (gestureListener != null) {
                gestureListener.onPlayerGesture(GifView.this, 1);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (gestureListener != null) {
                gestureListener.onPlayerGesture(GifView.this, 2);
            }
            return true;
        }
    };

    /* multiple zoom support */
    private int zoomIndex = -1;
    /**
     * Five zoom levels built by computeInitialZoom, with index 4 taken as fitScreenScale and one
     * entry possibly snapped to exactly 1.
     */
    private float[] zoomLevels;
    /**
     * Scale at which the image just fits the view; panning is allowed only above it, and the
     * bounds listener is told when the scale crosses it.
     */
    private float fitScreenScale;
    private ScaleGestureDetector scaleDetector;
    private OnGifScaleChangedListener scaleChangedListener;
    private ScaleBoundsListener boundsListener;
    private OnGifViewGestureListener gestureListener;
    private OnGifPlayCompletedListener playCompletedListener;

    /** Content provider information */
    private String contentTitle;
    private Uri contentUri;

    /** Callback handlers */
    private Handler startHandler;
    private int startWhat;
    private Handler successHandler;
    private int successWhat;
    private Handler errorHandler;
    private int errorWhat;

    /**
     * Delays frame-by-frame redraws: a queued message with code 0 means a frame's display time has
     * not yet elapsed, and handling it invalidates the view so onDraw can advance.
     */
    private static class FrameTicker extends Handler {
        private GifView view;

        public FrameTicker(GifView view) {
            this.view = view;
        }

        public boolean hasPendingMessage() {
            return hasMessages(0);
        }

        public void cancelPending() {
            removeMessages(0);
        }

        /**
         * Keeps at most one tick queued; when one is already pending the new delay is ignored
         * rather than replacing it.
         */
        public void scheduleNext(long timeMS) {
            if (!hasPendingMessage()) {
                sendEmptyMessageDelayed(0, timeMS);
            }
        }

        /**
         * The redraw caused here finds no pending message, which is the signal onDraw uses to move
         * to the next frame.
         */
        @Override
        public void handleMessage(Message msg) {
            view.invalidate();
        }
    };

    /** Constructor */
    @SuppressLint("NewApi")
    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Falls back to a software layer on API 11 and later whenever the app-level hardware
        // acceleration flag returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && !OmniApp.getHardwareAccelerateEnabled()) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        setFocusable(true);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        gestureDetector = new GestureDetectorCompat(context, tapListener);
        // Only the first instance decodes the resource; later instances reuse the static bitmap.
        if (errorBitmap == null) {
            errorBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_error_image);
        }
        // Pinch gestures go through PinchScaleListener, which calls back into setScaleValue.
        scaleDetector = new ScaleGestureDetector(context,
                new PinchScaleListener(this));
    }

    public GifView(Context context) {
        this(context, null);
    }

    public void setAutoStartAfterDecode(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * A non-empty content title takes precedence over the file name taken from the path.
     */
    @Override
    public String getDisplayName() {
        if (contentTitle != null && !contentTitle.isEmpty()) {
            return contentTitle;
        } else {
            return fileName;
        }
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public boolean isPlayingVideo() {
        return false;
    }

    /**
     * Only updates the stored path and name; nothing is reloaded or decoded.
     */
    @Override
    public void changeFilePath(String path) {
        this.filePath = path;
        File file = new File(path);
        this.fileName = file.getName();
    }

    @Override
    protected void onDetachedFromWindow() {
        // In frame-by-frame mode the free is taken under destroyLock. This keeps
        // initFrameTimestamps, still running on the worker thread, from drawing into freed frames.
        if (gifImage != null) {
            if (frameByFrame) {
                // The lock is a dedicated object, so assigning destroyed does not change the
                // monitor used by other synchronized blocks.
                synchronized (destroyLock) {
                    gifImage.free();
                    destroyed = true;
                }
            } else {
                gifImage.free();
            }
        }
        super.onDetachedFromWindow();
    }

    /**
     * Each handler receives an empty message with the given what code; the start message is sent
     * from the decode worker thread as it begins.
     */
    public void setStartHandler(Handler handler, int what) {
        startHandler = handler;
        startWhat = what;
    }

    public void setSuccessHandler(Handler handler, int what) {
        successHandler = handler;
        successWhat = what;
    }

    public void setErrorHandler(Handler handler, int what) {
        errorHandler = handler;
        errorWhat = what;
    }

    private void sendStartMessage() {
        if (startHandler != null) {
            startHandler.sendEmptyMessage(startWhat);
        }
    }

    private void sendSuccessMessage() {
        if (successHandler != null) {
            successHandler.sendEmptyMessage(successWhat);
        }
    }

    private void sendErrorMessage() {
        if (errorHandler != null) {
            errorHandler.sendEmptyMessage(errorWhat);
        }
    }

    /**
     * Carries the exception message as the Message object so the receiver can display the failure
     * text.
     */
    private void sendErrorMessageText(String text) {
        if (errorHandler != null) {
            Message msg = errorHandler.obtainMessage(errorWhat, text);
            errorHandler.sendMessage(msg);
        }
    }

    /**
     * Resets loop and position state on the calling thread, then decodes on a new thread; the zoom
     * index is set back to -1 so the first toggleZoomChange after loading rebuilds the levels.
     */
    public void loadGif(final String path, boolean playImmdiately, int zoomMode) {
        loopCount = 0;
        currentTime = 0;
        zoomIndex = -1;
        this.zoomMode = zoomMode;
        frameByFrame = playImmdiately;
        filePath = path;
        if (frameByFrame) {
            // A fresh ticker per frame-by-frame load; reset() and onDraw rely on it being non-null
            // whenever frameByFrame is true.
            frameHandler = new FrameTicker(this);
        }
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                decoding = true;
                sendStartMessage();
                /** Clear previous instance */
                if (gifImage != null) {
                    gifImage.free();
                    gifImage = null;
                    System.gc();
                }
                // Zero dimensions keep computeInitialZoom from building zoom levels until the new
                // image reports its size.
                gifWidth = gifHeight = 0;
                long decodeStart = SystemClock.elapsedRealtime();
                try {
                    File file = new File(path);
                    fileName = file.getName();
                    gifImage = GifDecoder.decodeFile(path);
                } catch (Exception e) {
                    GoogleAnalyticsHelper.reportException("Cannot decode gif out of file " + e.getMessage(), false);
                    // An exception leaves gifImage null, so the null check after the size block
                    // also sends an empty error message, and the receiver gets two messages.
                    sendErrorMessageText(e.getMessage());
                }
                if (gifImage != null) {
                    /** Update size information */
                    duration = gifImage.duration();
                    gifWidth = gifImage.width();
                    gifHeight = gifImage.height();
                    if (gifWidth > 0 && gifHeight > 0) {
                        if (frameByFrame) {
                            // Runs on this worker thread and can take one step per 10 ms of
                            // duration; the destroyed check that follows stops the load if the
                            // view was detached meanwhile.
                            initFrameTimestamps();
                            synchronized (destroyLock) {
                                if (destroyed) {
                                    return;
                                }
                            }
                            GoogleAnalyticsHelper.reportEvent("GifView",
                                    "Decode", "FrameByFrame", null);
                        }
                        try {
                            // getWidth and getHeight are only meaningful once layout has happened,
                            // so the worker sleeps until onLayout sets the flag; an interrupt
                            // simply ends the wait.
                            while (!laidOut) {
                                Thread.sleep(10);
                            }
                        } catch (InterruptedException e1) {
                        }
                        updateViewSize();
                        // Builds the zoom ladder from the just captured view size and applies the
                        // chosen initial scale.
                        applyInitialZoom();
                        startTime = pauseTime = 0;
                        paused = true;
                        int numOfFrames = gifImage.getNumOfFrames();
                        // A zero duration or a single frame is treated as a still image; forcing
                        // duration to 1 keeps the modulo in onDraw from dividing by zero and lets
                        // play() pass its duration > 0 check.
                        if (duration == 0 || numOfFrames == 1) {
                            Log.d("GifView",
                                    "Decoded static GIF/PNG : duration = "
                                            + duration + " num of frames = "
                                            + numOfFrames);
                            duration = 1;
                        }
                        // From here onDraw stops drawing the ImageView background and error image
                        // for this load.
                        decodedReady = true;
                        /** Start playing */
                        if (autoStart) {
                            // Centers at the scale applied by applyInitialZoom and starts
                            // unpaused; startTime of 0 makes onDraw take the next draw time as
                            // time zero.
                            centerImage();
                            restarted = true;
                            startTime = pauseTime = 0;
                            speed = 1.0f;
                            frameIndex = -1;
                            paused = false;
                            postInvalidate();
                        }
                        sendSuccessMessage();
                    } else {
                        // A decoded image with a zero width or height keeps decodedReady false, so
                        // onDraw draws the error bitmap over it.
                        sendErrorMessage();
                        GoogleAnalyticsHelper.reportException(
                                "Decode failed dimension is ZERO", false);
                    }
                }
                // Both clocks are restamped at the end of decoding, overwriting the zeros set
                // above, so a later play() measures its pause from this moment.
                GifView.this.startTime = GifView.this.pauseTime = SystemClock.uptimeMillis();
                decodeDone = true;
                if (gifImage == null) {
                    sendErrorMessage();
                    postInvalidate();
                } else {
                    long timeUsed = SystemClock.elapsedRealtime() - decodeStart;
                    Log.i("GifView", "Decode thread end, " + timeUsed
                            + "ms used, Gif duration = " + duration);
                    GoogleAnalyticsHelper.reportEvent("GifView", "Decode",
                            "Succeed", timeUsed);
                }
            }
        });
        worker.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full size offered by the parent in both directions, whatever the measure mode
        // or drawable size.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(parentWidth, parentHeight);
    }

    public void setOnGifViewGestureListener(OnGifViewGestureListener listener) {
        gestureListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event before panning is handled, so pinches and taps are
        // recognised alongside drags.
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        }
        gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            lastTouchX = event.getX();
            lastTouchY = event.getY();
        } else if (action != MotionEvent.ACTION_UP) {
            // Panning applies only when zoomed in beyond the fit scale; dividing by scale turns
            // screen pixels into image units, e.g. a 40 px drag at scale 2 moves the offset 20.
            if (scale > fitScreenScale) {
                float dx = (event.getX() - lastTouchX) / scale;
                float dy = (event.getY() - lastTouchY) / scale;
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                // At 0 and 180 degrees the drag is clamped per axis, reversed at 180; at 90 and
                // 270 the axes are swapped and the offsets move without clamping.
                if (rotation == 0) {
                    offsetX = clampOffset(dx, offsetX, gifWidth, 0, viewWidth / scale);
                    offsetY = clampOffset(dy, offsetY, gifHeight, 0, viewHeight / scale);
                } else if (rotation == 90) {
                    offsetX += dy;
                    offsetY -= dx;
                } else if (rotation == 180) {
                    offsetX = clampOffset(-dx, offsetX, gifWidth, 0, viewWidth / scale);
                    offsetY = clampOffset(-dy, offsetY, gifHeight, 0, viewHeight / scale);
                } else {
                    offsetX -= dy;
                    offsetY += dx;
                }
                // While playing, the animation loop is already redrawing, so an explicit redraw is
                // needed only when paused or showing a still image.
                if (paused || isStatic()) {
                    invalidate();
                }
            }
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Moves offset by delta but stops the image edge at the view edge: a rightward move stops at
     * lower and a leftward move stops when the right edge reaches upper. Example: size 200, upper
     * 100, offset -50, delta -80 gives -130, whose edge 70 is below 100, so offset becomes 100 -
     * 200 = -100.
     */
    private float clampOffset(float delta, float offset, int size, float lower, float upper) {
        // Positive delta only applies while the left edge is off screen; e.g. offset -20 plus
        // delta 30 overshoots to 10 and is set to 0.
        if (delta > 0) {
            if (offset < lower) {
                offset += delta;
                if (offset > lower) {
                    offset = 0;
                }
            }
        } else {
            if (size + offset > upper) {
                offset += delta;
                if (size + offset < upper) {
                    offset = upper - size;
                }
            }
        }
        return offset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Until a load has finished with a usable image, the ImageView's own drawable is drawn
        // first underneath.
        if (!decodeDone || !decodedReady) {
            super.onDraw(canvas);
        }
        int saveCount = canvas.save();
        // Rotation happens about the canvas center and before scaling, so offsets and frame
        // drawing work in unrotated, unscaled image space.
        canvas.rotate(rotation, canvas.getWidth() / 2, canvas.getHeight() / 2);
        canvas.scale(scale, scale);
        long now = SystemClock.uptimeMillis();
        if (startTime == 0) {
            startTime = now;
        }
        if (gifImage != null) {
            // In frame-by-frame mode nothing is drawn until initFrameTimestamps has finished on
            // the worker thread.
            if (!frameByFrame || timestampsReady) {
                if (!paused) {
                    if (isStatic()) {
                        // A still image counts one loop every 3000 ms, which gives the
                        // play-completed listener a chance to stop rendering.
                        if (now - startTime > 3000) {
                            if (shouldStopRendering()) {
                                return;
                            }
                            startTime = now;
                        }
                    } else {
                        if (!frameByFrame) {
                            // Elapsed time scaled by speed, wrapped into one loop: duration 1000,
                            // 2300 ms elapsed at speed 1 gives 300; if the previous position was
                            // 900, the drop from 900 to 300 counts as a completed loop.
                            int dur = (int) ((now - startTime) * speed % duration);
                            if (dur < currentTime) {
                                if (shouldStopRendering()) {
                                    return;
                                }
                            }
                            currentTime = dur;
                        } else {
                            // Advancing only when no tick is queued means redraws caused by
                            // touches or scaling do not skip frames ahead of their display time.
                            if (timestampsReady
                                    && !frameHandler.hasPendingMessage()) {
                                frameIndex++;
                                // Wrapping past the last frame counts one completed loop before
                                // frame 0 is shown again.
                                if (frameIndex >= frameCount) {
                                    frameIndex = 0;
                                    if (shouldStopRendering()) {
                                        return;
                                    }
                                }
                                currentTime = frameTimestamps[frameIndex];
                            }
                        }
                    }
                    // Skipped while paused, so a paused view keeps drawing whatever time was last
                    // set, including positions set by the step methods.
                    gifImage.setTime(currentTime);
                }
                // With anti-aliasing off a null Paint is passed to drawCurrentFrame.
                Paint p = antiAlias ? paint : null;
                gifImage.drawCurrentFrame(canvas, offsetX, offsetY, p);
                if (!paused) {
                    if (isStatic()) {
                        // Schedules the next 3-second loop check for a still image, counting from
                        // the last loop stamp.
                        postInvalidateDelayed(3000 - (now - startTime));
                    } else {
                        if (!frameByFrame) {
                            // Continuous mode redraws at once, so the frame rate follows how fast
                            // the view can draw.
                            invalidate();
                        } else {
                            if (timestampsReady && frameIndex < frameCount) {
                                if (!frameHandler.hasPendingMessage()) {
                                    long timeStamp;
                                    /**
                                     * Special last frame, hold on the full duration
                                     */
                                    if (frameIndex == frameCount - 1) {
                                        // The last frame is held until the end of the loop.
                                        // Example: stamps {1, 100, 250}, duration 400, speed 2 and
                                        // 10 ms already spent drawing: frame 1 waits (150 - 10) /
                                        // 2 = 70 ms, and frame 2 waits (150 - 10) / 2 = 70 ms too.
                                        timeStamp = duration
                                                - frameTimestamps[frameIndex];
                                    } else {
                                        timeStamp = frameTimestamps[frameIndex + 1]
                                                - frameTimestamps[frameIndex];
                                    }
                                    // Time already spent in this draw is subtracted before
                                    // dividing by speed, and a negative result is raised to 0 so
                                    // the next frame is due at once.
                                    timeStamp = (long) ((timeStamp - (SystemClock
                                            .uptimeMillis() - now)) / speed);
                                    if (timeStamp <= 0) {
                                        timeStamp = 0;
                                    }
                                    frameHandler.scheduleNext(timeStamp);
                                }
                            } else {
                                // Otherwise polls again after 80 ms.
                                frameHandler.scheduleNext(80);
                            }
                        }
                    }
                }
            }
        }
        // While decoding is still running the view redraws once per second, which keeps the
        // placeholder current until the worker finishes.
        if (decodeDone) {
            if (gifImage == null || !decodedReady) {
                // Coordinates are divided by scale because the canvas is already scaled, so the
                // error image is centred on screen.
                canvas.drawBitmap(errorBitmap,
                        ((float) getWidth() / scale - errorBitmap.getWidth()) / 2f,
                        ((float) getHeight() / scale - errorBitmap.getHeight()) / 2f,
                        null);
            }
        } else {
            postInvalidateDelayed(1000);
        }
        canvas.restoreToCount(saveCount);
    }

    /**
     * Works only while paused, probing forward in 10 ms steps up to duration until setTime returns
     * true; pauseTime moves by the same amount, so the resume offset computed in play() includes
     * the step.
     */
    @Override
    public void stepForward() {
        if (paused) {
            for (int i = 1; (currentTime + i * 10) <= duration; i++) {
                if (gifImage.setTime(currentTime + i * 10)) {
                    invalidate();
                    currentTime = currentTime + i * 10;
                    pauseTime = pauseTime + (i * 10);
                    break;
                }
            }
        }
    }

    /**
     * Mirror of stepForward, probing backward in 10 ms steps while the target stays above 0.
     */
    @Override
    public void stepBackward() {
        if (paused) {
            for (int i = 1; (currentTime - i * 10) > 0; i++) {
                if (gifImage.setTime(currentTime - i * 10)) {
                    invalidate();
                    currentTime = currentTime - i * 10;
                    pauseTime = pauseTime - (i * 10);
                    break;
                }
            }
        }
    }

    /**
     * Moves startTime back so the elapsed-time formula in onDraw yields the target. Example:
     * duration 2000, 50 percent and speed 2 give 1000, startTime = now - 500, and (500 * 2) % 2000
     * = 1000; frame-by-frame playback uses frameIndex and ignores this.
     */
    @Override
    public void seekTo(int percentage) {
        int current = ((duration * percentage) / 100);
        startTime = (long) (SystemClock.uptimeMillis() - current / speed);
        invalidate();
    }

    /**
     * Zero and negative values are ignored, keeping the previous speed.
     */
    @Override
    public void setSpeed(float s) {
        if (s > 0.0F) {
            speed = s;
        }
    }

    /**
     * True before any load, because decoding is still false, and again once the worker sets
     * decodeDone.
     */
    @Override
    public boolean isReady() {
        return !isDecoding();
    }

    public boolean isDecoding() {
        return decoding && !decodeDone;
    }

    @Override
    public boolean isPlaying() {
        return !paused;
    }

    @Override
    public void pause() {
        if (!paused) {
            paused = true;
            pauseTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * Shifts startTime forward by the length of the pause. Example: started at 1000, paused at
     * 3000, resumed at 5000, startTime becomes 3000, so elapsed time continues from 2000.
     */
    @Override
    public void play() {
        if (duration > 0 && paused) {
            paused = false;
            startTime += (SystemClock.uptimeMillis() - pauseTime);
            invalidate();
        }
    }

    public boolean isNotRestarted() {
        return !restarted;
    }

    /**
     * Stops playback and clears sizes, timestamps and decode flags before freeing the image;
     * rotation, anti-aliasing, listeners and handlers keep their values.
     */
    @Override
    public void reset() {
        paused = true;
        if (frameByFrame) {
            frameHandler.cancelPending();
        }
        scale = 1f;
        speed = 1f;
        gifWidth = gifHeight = 0;
        viewWidth = viewHeight = 0;
        offsetX = offsetY = 0;
        timestampsReady = false;
        frameTimestamps = null;
        frameIndex = -1;
        frameCount = 0;
        restarted = false;
        decoding = false;
        decodeDone = false;
        decodedReady = false;
        if (gifImage != null) {
            gifImage.free();
            gifImage = null;
        }
    }

    /**
     * pause() records pauseTime, which is then set to 0 along with startTime, so play() adds the
     * full current time and startTime becomes now, restarting from position zero.
     */
    @Override
    public void restart() {
        restarted = true;
        pause();
        startTime = pauseTime = 0;
        speed = 1.0f;
        frameIndex = -1;
        centerImage();
        play();
    }

    @Override
    public float getCurrentPlaySpeed() {
        return speed;
    }

    /**
     * Cycles 0.25, 0.5, 1, 2, 4 and back to 0.25.
     */
    @Override
    public void toggleSpeedChange() {
        speedIndex = (speedIndex + 1) % speedSteps.length;
        speed = speedSteps[speedIndex];
    }

    @Override
    public float getCurrentScaleValue() {
        return scale;
    }

    public void setOnGifScaleChangedListener(OnGifScaleChangedListener listener) {
        scaleChangedListener = listener;
    }

    public void setOnGifScaleExceedDisplayBoundsListener(
            ScaleBoundsListener listener) {
        boundsListener = listener;
    }

    /**
     * Every scale change recenters the image, which discards any pan offset.
     */
    @Override
    public void setScaleValue(float scale) {
        float oldScale = this.scale;
        this.scale = scale;
        centerImage();
        if (decodeDone) {
            if (scaleChangedListener != null) {
                scaleChangedListener.onPlayerScaleChanged(scale);
            }
            if (boundsListener != null) {
                // Reports true when the scale rises above the fit scale and false when it comes
                // down to it or below; e.g. with fit 2.7, going from 2.7 to 3 reports true.
                if (oldScale <= fitScreenScale && scale > fitScreenScale) {
                    boundsListener.onGifScaleExceedDisplayBounds(true);
                } else if (oldScale >= fitScreenScale
                        && scale <= fitScreenScale) {
                    boundsListener.onGifScaleExceedDisplayBounds(false);
                }
            }
            invalidate();
        }
    }

    public void setContentTitle(String title) {
        contentTitle = title;
    }

    public void setContentUri(Uri uri) {
        contentUri = uri;
    }

    /**
     * Builds five zoom levels between a minimum and the fit scale, snaps the level nearest to 1 to
     * exactly 1 when it lies in range, and returns the scale for zoomMode. Example: view
     * 1080x1920, GIF 400x300: width limits, fit 2.7, minimum 1.0, levels 1.0, 1.425, 1.85, 2.275,
     * 2.7; snapping leaves 1.0 at index 0, and the default mode returns 2.7.
     */
    private float computeInitialZoom() {
        float targetScale = 1;
        if (gifWidth != 0 && gifHeight != 0) {
            int displayWidth = viewWidth;
            int displayHeight = viewHeight;
            // At 90 or 270 degrees the image is drawn sideways, so the view's width and height are
            // swapped before computing fit.
            if (rotation == 90 || rotation == 270) {
                displayWidth = viewHeight;
                displayHeight = viewWidth;
            }
            Log.d("GifView", String.format(
                    "initFirstZoomScale logic display size = %d X %d",
                    displayWidth, displayHeight));
            /** First calculate the screen size factor */
            float screenFactor = ((float) (displayWidth)) / gifWidth;
            float screenFactor2 = ((float) (displayHeight)) / gifHeight;
            float gifZoomFactorSize = gifWidth;
            float screenZoomFactorSize = displayWidth;
            // The axis with the smaller screen-to-image ratio limits the fit, so it decides both
            // bases.
            if (screenFactor2 < screenFactor) {
                gifZoomFactorSize = gifHeight;
                screenZoomFactorSize = displayHeight;
            }
            Log.d("GifView", String.format(
                    "initFirstZoomScale gifZoomFactorSize=%f, screenZoomFactorSize=%f",
                    gifZoomFactorSize, screenZoomFactorSize));
            float MAX_ZOOM_OUT_BASE = screenZoomFactorSize / gifZoomFactorSize;
            float MIN_ZOOM_IN_BASE = 1.0f;
            // The minimum is 1 for small images, and half the fit scale once the image is more
            // than half the view size along the limiting axis.
            if (gifZoomFactorSize > screenZoomFactorSize / 2.0f) {
                MIN_ZOOM_IN_BASE = (screenZoomFactorSize / 2.0f)
                        / gifZoomFactorSize;
            }
            // A zero base, as with a view not yet sized, falls back to the range 1 down to 0.25.
            if (MAX_ZOOM_OUT_BASE == 0 || MIN_ZOOM_IN_BASE == 0) {
                MAX_ZOOM_OUT_BASE = 1.0f;
                MIN_ZOOM_IN_BASE = 0.25f;
            }
            Log.d("GifView", String.format("MAX zoom = %f, MIN zoom = %f",
                    MAX_ZOOM_OUT_BASE, MIN_ZOOM_IN_BASE));
            float stepWidth = (MAX_ZOOM_OUT_BASE - MIN_ZOOM_IN_BASE)
                    / (5 - 1);
            zoomLevels = new float[5];
            zoomLevels[0] = MIN_ZOOM_IN_BASE;
            zoomLevels[4] = MAX_ZOOM_OUT_BASE;
            for (int i = 1; i <= 5 - 2; i++) {
                zoomLevels[i] = (float) (MIN_ZOOM_IN_BASE + i * stepWidth);
            }
            // Finds the first level above 1 and sets whichever of it and the level below lies
            // closer to 1 to exactly 1, recording that index.
            if (MIN_ZOOM_IN_BASE <= 1.0f) {
                for (int i = 1; i < 5; i++) {
                    if (zoomLevels[i] > 1.0f) {
                        if ((zoomLevels[i] - 1.0f) < (1.0f - zoomLevels[i - 1])) {
                            zoomLevels[i] = 1.0f;
                            zoomIndex = i;
                        } else {
                            zoomLevels[i - 1] = 1.0f;
                            zoomIndex = i - 1;
                        }
                        break;
                    }
                }
            }
            // With no snapped level, the ladder starts at its smallest entry.
            if (zoomIndex == -1) {
                zoomIndex = 0;
            }
            fitScreenScale = zoomLevels[4];
            // Mode 1 shows the image at natural size: when even fit is below 1 it selects index 4
            // but still returns 1; otherwise it returns the snapped level.
            if (zoomMode == 1) {
                if (fitScreenScale < 1.0f) {
                    zoomIndex = 4;
                } else {
                    targetScale = zoomLevels[zoomIndex];
                }
            } else {
                // Mode 2 picks the middle level when image and view share an orientation (both
                // wider or both taller) and the fit level when they differ.
                if (zoomMode == 2) {
                    if (gifWidth > gifHeight) {
                        if (viewWidth > viewHeight) {
                            zoomIndex = 2;
                        } else {
                            zoomIndex = 4;
                        }
                    } else {
                        if (viewWidth > viewHeight) {
                            zoomIndex = 4;
                        } else {
                            zoomIndex = 2;
                        }
                    }
                } else {
                    zoomIndex = 4;
                }
                targetScale = zoomLevels[zoomIndex];
            }
        }
        return targetScale;
    }

    /**
     * Runs computeInitialZoom and applies its result through setScaleValue, which also recenters
     * and notifies listeners.
     */
    private void applyInitialZoom() {
        float scaleTo = computeInitialZoom();
        setScaleValue(scaleTo);
    }

    @Override
    public float getFitScreenScaleValue() {
        return fitScreenScale;
    }

    /**
     * Animates over 160 ms through ScaleAnimation; a target equal to the current scale starts
     * nothing.
     */
    @Override
    public void smoothScaleTo(float scale) {
        if (scale != this.scale) {
            startAnimation(new ScaleAnimation(this, this.scale, scale));
        }
    }

    /**
     * Offsets are in scaled image units: view 1080, scale 2 and image 400 give (540 - 400) / 2 =
     * 70.
     */
    private void centerImage() {
        offsetX = (viewWidth / scale - gifWidth) / 2;
        offsetY = (viewHeight / scale - gifHeight) / 2;
    }

    /**
     * Cycles the five levels; before any initial zoom (index -1) it builds them first.
     */
    @Override
    public void toggleZoomChange() {
        if (zoomIndex == -1) {
            applyInitialZoom();
        } else {
            zoomIndex++;
            zoomIndex %= 5;
            setScaleValue(zoomLevels[zoomIndex]);
        }
    }

    private static class PinchScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {
        private GifView view;

        public PinchScaleListener(GifView view) {
            this.view = view;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float newScale = view.getCurrentScaleValue()
                    * detector.getScaleFactor();
            // The pinched scale is kept between 0.125 and 8 before being applied.
            newScale = Math.max(0.125f, Math.min(newScale, 8.0f));
            view.setScaleValue(newScale);
            return true;
        }
    }

    /**
     * Linear interpolation from start to end scale, applied through setScaleValue on each
     * animation frame, so listeners fire and the image recenters at every step.
     */
    private static class ScaleAnimation extends Animation {
        private GifView view;
        private float startScale;
        private float endScale;

        public ScaleAnimation(GifView view, float startScale, float endScale) {
            this.startScale = startScale;
            this.endScale = endScale;
            this.view = view;
            setDuration(160l);
        }

        @Override
        protected void applyTransformation(float interpolatedTime,
                Transformation t) {
            float scale = startScale + (endScale - startScale)
                    * interpolatedTime;
            view.setScaleValue(scale);
        }
    }

    @Override
    public boolean getIsAntiAliasEnabled() {
        return antiAlias;
    }

    @Override
    public void setAntiAliasEnabled(boolean enabled) {
        antiAlias = enabled;
    }

    /**
     * Receives true when the scale rises above the fit scale, enabling panning, and false when it
     * drops back.
     */
    public interface ScaleBoundsListener {
        public void onGifScaleExceedDisplayBounds(boolean exceed);
    }

    /** Captures the current view size */
    private void updateViewSize() {
        // Reads the current laid-out size; before layout these values are 0.
        viewWidth = getWidth();
        viewHeight = getHeight();
        Log.d("GifView",
                String.format("Init w = %d h= %d", viewWidth, viewHeight));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Releases the decode worker waiting for layout.
        laidOut = true;
        // A reinit asked for with requestReinit is run here, once the new size is known.
        if (pendingInit) {
            pendingInit = false;
            Log.d("GifView", String.format(
                    "On layout left=%d top=%d right=%d bottom=%d changed=%s",
                    left, top, right, bottom, changed));
            reinitialize();
        }
    }

    /**
     * Recaptures the size, rebuilds the zoom ladder for it and restarts playback from the start.
     */
    private void reinitialize() {
        updateViewSize();
        applyInitialZoom();
        restart();
    }

    public void requestReinit() {
        pendingInit = true;
    }

    /**
     * Uses the image's own timestamp array when it returns one; otherwise probes every 10 ms of
     * the duration, stamping each time at which setTime returns true and drawing that frame into a
     * Canvas without a bitmap, then rewinds to time 0.
     */
    private void initFrameTimestamps() {
        if (gifImage != null) {
            long start = SystemClock.uptimeMillis();
            frameTimestamps = gifImage.getFrameTimeStampsArray();
            if (frameTimestamps != null) {
                frameCount = frameTimestamps.length;
                Log.d("GifView", "Native init frame time stamps succeeded");
            } else {
                Canvas canvas = new Canvas();
                /**
                 * Manually calculate all time stamps
                 */
                gifImage.setTime(0);
                gifImage.drawCurrentFrame(canvas, 0, 0, null);
                frameCount++;
                ArrayList<Integer> stamps = new ArrayList<Integer>();
                stamps.add(1); // First frame should always be valid
                // The destroyed check runs at each 10 ms probe, so a detach stops the scan within
                // one step.
                for (int i = 10; i < duration; i += 10) {
                    // Checked under the same lock that onDetachedFromWindow holds while
                    // freeing. The image is therefore never touched after it has been
                    // freed.
                    synchronized (destroyLock) {
                        if (destroyed) {
                            Log.w("GifView",
                                    "View destroyed during decoding gif "
                                            + fileName);
                            /** Stop once the view has been detached */
                            return;
                        }
                        if (gifImage.setTime(i)) {
                            frameCount++;
                            gifImage.drawCurrentFrame(canvas, 0, 0, null);
                            stamps.add(i);
                        }
                    }
                }
                // Copies the collected stamps into the int array onDraw indexes into.
                frameTimestamps = new int[stamps.size()];
                for (int i = 0; i < frameTimestamps.length; ++i) {
                    frameTimestamps[i] = stamps.get(i);
                }
                // The final rewind to frame 0 is done under the lock too, since the view may have
                // been detached after the loop.
                synchronized (destroyLock) {
                    if (destroyed) {
                        return;
                    }
                    gifImage.setTime(0);
                    gifImage.drawCurrentFrame(canvas, 0, 0, null);
                }
            }
            // Reached only if the view was not detached; an early return leaves the flag false, so
            // onDraw never starts frame-by-frame stepping.
            timestampsReady = true;
            long end = SystemClock.uptimeMillis();
            Log.i("GifView", String.format("%s frames=%d, time used=%dms",
                    fileName, frameCount, end - start));
        }
    }

    /**
     * Advances the rotation a quarter turn, rebuilds the zoom levels and fit scale for the swapped
     * display size, then reapplies the current scale, which recenters and updates the bounds
     * listener.
     */
    @Override
    public void toggleRotation() {
        if (rotation == 0) {
            rotation = 90;
        } else if (rotation == 90) {
            rotation = 180;
        } else if (rotation == 180) {
            rotation = 270;
        } else {
            rotation = 0;
        }
        float scale = this.scale;
        computeInitialZoom();
        setScaleValue(scale);
    }

    /**
     * Counts one finished loop; without a listener playback never stops.
     */
    private boolean shouldStopRendering() {
        ++loopCount;
        if (playCompletedListener != null) {
            return playCompletedListener.onPlayCompletedShouldStopRendering(loopCount);
        }
        return false;
    }

    public void setOnGifPlayCompletedListener(OnGifPlayCompletedListener listener) {
        playCompletedListener = listener;
    }

    /************************************************************************/
    /* Getters for GifPlayer */
    /************************************************************************/
    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public long getCurrentPosition() {
        return currentTime;
    }

    @Override
    public long getCachedLength() {
        return 0;
    }

    /**
     * Returns a constant 100; seekTo likewise takes its argument on a 0 to 100 scale.
     */
    @Override
    public long getTotalLength() {
        return 100;
    }

    /**
     * A missing image also counts as static, so touch and draw paths take the still-image branch.
     */
    public boolean isStatic() {
        return gifImage == null || gifImage.getNumOfFrames() <= 1;
    }
}
