/*
 * Plays a local or web video through ExoPlayer on top of BasePlayer and reports playback states
 * and events to a listener as integer codes. prepare builds the source chain: the shared
 * CachedHttpDataSource, which is given a local cache path and reports cache progress, is wrapped
 * by DefaultDataSource, then clipped to the current clip range and looped. ExoPlayer callbacks
 * drive the state codes, error retries, pending seeks and loop counting. The renderer's per-frame
 * callback measures frame rate and, during a synchronous extraction, copies frames from the view
 * to a FrameCallback while the extracting thread waits on extractionLock for signalExtractionDone.
 * The other extraction path decodes the file directly with FrameExtractor.
 */
package com.zalvatro.omnigif.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import app.download.FileUtils;
import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.view.ExTextureView;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.File;

/**
 * Wrapper for ExoPlayer with listener API for monitoring
 */
public class VideoPlayer extends BasePlayer
        implements GifPlayer2,
                   VideoListener,
                   Player.EventListener,
                   CachedHttpDataSource.CacheListener,
                   VideoRenderer.RenderCallback {

    /**
     * Counts live instances: incremented in the constructor and decremented only in finalize, so
     * it drops when the garbage collector finalizes an instance, not on release.
     */
    public static int ins_count;
    private SimpleExoPlayer player;

    // Information about cache file
    private long cachedBytes, totalBytes;
    /**
     * Local file the web stream is cached into; computed in prepare and also the path
     * FrameExtractor and the frame interval retriever read for http URIs.
     */
    private String localCopyPath;
    /**
     * One data source reused by every prepare; its cache callbacks arrive on this object.
     */
    private CachedHttpDataSource mDataSource;

    // If not ready yet, apply this seek once the player is ready
    private float pendingSeekPercent;

    // Statistics about frame rate
    private long measureStartTime = -1;
    /**
     * Frames rendered since measureStartTime; -1 after resetFrameCounter, restarted at 0 on a
     * detected rewind, then incremented once per frame.
     */
    private int framesSinceStart;
    /**
     * Last computed rate, returned while no frames have been counted since a reset.
     */
    private float measuredFrameRate = -1;

    // Frame rate taken before applying a clip range
    private float cachedFrameRate;

    // Seek behavior for frame by frame review
    private SeekParameters seekParams;

    // Clip range in microseconds, and video duration in milliseconds
    private long clipStartMs, clipEndMs, durationMs;

    // Frame interval, microsecond, up to 1e-6 second
    private long frameIntervalMs = 0L;

    // Presentation time of last decoded frame in microsecond
    private long lastFramePts = -1L;
    /**
     * Pixel aspect ratio from onVideoSizeChanged, passed with width and height to applyScale.
     */
    private float pixelRatio;
    /**
     * False from prepare until the player reports STATE_READY; read by isUnprepared.
     */
    private boolean prepared;
    /**
     * Error retries since the last READY; above 5, onPlayerError stops scheduling retries and play
     * reports state -1 instead of playing.
     */
    private int retryCount;

    // Frame-by-frame mode: no frame is dropped when late
    private boolean dropFrames = OmniApp.isFrameByFrame();
    /**
     * Layer paint for the view; its bitmap filter flag is toggled by setUseFilter and reported by
     * isFilterEnabled.
     */
    private final Paint filterPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    // Used for GIF extraction
    private Bitmap targetBitmap;
    /**
     * Receives each extracted bitmap with its index and expectedFrames during synchronous
     * extraction.
     */
    private FrameCallback frameCallback;
    /**
     * Spacing between encoded frames in milliseconds when timeBasedEncoding is set; also the
     * divisor for expectedFrames.
     */
    private long encodeInterval;
    private boolean timeBasedEncoding;
    private int encodedCount;
    /**
     * In time-based mode, the clip-relative millisecond slot of the last encoded frame; otherwise
     * the presentation time in microseconds of the last encoded frame.
     */
    private long lastEncodedFrame;
    private int expectedFrames;

    // Used to wait in extractFramesSync until the render callback finishes the extraction
    private final Object extractionLock = new Object();
    /**
     * Guarded by extractionLock and set once per extraction, so a notify sent before the wait
     * begins is not lost.
     */
    private boolean extractionDone;

    // Used when thrown exception inside onPresentationTimeChanged
    private Exception extractionError = null;

    ///////////////////////////////////////////  Constructor  /////////////////////////////////////////////////////


    public VideoPlayer(Context ctx, ExTextureView view) {
        super(ctx, view);

        VideoPlayer.ins_count++;
        String userAgent = Util.getUserAgent(ctx, "ExoPlayer@OmniGif");
        // Default seek tolerance is 100 ms before and after the target (values are microseconds),
        // letting the player land on a nearby sync frame; the step methods switch to EXACT for one
        // seek.
        seekParams = new SeekParameters(1000L * 100, 1000L * 100);

        // The factory gets this object as its RenderCallback, which is how
        // onPresentationTimeChanged and onRendererStopped are reached.
        VideoRenderersFactory renderersFactory = new VideoRenderersFactory(ctx, this);

        mDataSource = (CachedHttpDataSource) new CachedHttpDataSourceFactory(userAgent, null).createDataSource();
        mDataSource.setListener(this);
        player = new SimpleExoPlayer.Builder(context, renderersFactory).build();
        player.addVideoListener(this);
        player.addListener(this);
        // Starts paused; frames flow only after play sets playWhenReady.
        player.setPlayWhenReady(false);
        player.setSeekParameters(seekParams);
        player.getVolume();
    }

    /**
     * Runs only when the instance is garbage-collected, so ins_count lags behind release.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        VideoPlayer.ins_count--;
    }

    //////////////////////////////////////////  Query state methods for BasePlayer  /////////////////////////////////////////


    @Override
    public long getCurrentPosition() {
        // With a clip range the position comes from the last rendered frame relative to the clip
        // start, converted from microseconds: lastFramePts 2,500,000 with clipStartMs 1,000,000
        // gives 1500 ms. Without one the player's position is used.
        if (clipStartMs == 0 && clipEndMs == 0) {
            return player.getCurrentPosition();
        } else {
            return (lastFramePts - clipStartMs) / 1000L;
        }
    }

    @Override
    public long getDuration() {
        return player.getDuration();
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    /**
     * Requires both requested playback and READY; a buffering player with playWhenReady set
     * reports false.
     */
    @Override
    public boolean isPlaying() {
        boolean playWhenReady = player.getPlayWhenReady();
        boolean playing = player.getPlaybackState() == Player.STATE_READY;
        return playWhenReady && playing;
    }

    /**
     * Returns true only when no extraction runs and dropFrames is false.
     */
    @Override
    public boolean isDropAllowed() {
        // Do not drop frames during extraction
        return !extracting && !dropFrames;
    }

    @Override
    public void setDropFrames(boolean dropFrames) {
        this.dropFrames = dropFrames;
    }

    @Override
    public boolean isDropFrames() {
        return dropFrames;
    }

    /**
     * The same Paint instance is reapplied to the view after the flag changes.
     */
    @Override
    public void setUseFilter(boolean useFilter) {
        filterPaint.setFilterBitmap(useFilter);
        view.setLayerPaint(filterPaint);
    }

    @Override
    public boolean isFilterEnabled() {
        return filterPaint.isFilterBitmap();
    }

    /**
     * totalBytes is the file length for local URIs, set in prepare, and the total from cache
     * progress for web URIs.
     */
    @Override
    public long getFileSize() {
        return totalBytes;
    }

    @Override
    public int getFrameCount() {
        float fps = getAverageFps();
        // Duration in ms times fps: 5000 ms at 30 fps gives 150 frames; 0 when no rate is known.
        return fps > 0 ? (int) (getDuration() * fps / 1000) : 0;
    }

    /**
     * While a clip range is set, the positive rate captured just before the clip was applied is
     * preferred; otherwise the rate is measured from rendered frames.
     */
    @Override
    public float getFrameRate() {
        if (clipStartMs != 0 || clipEndMs != 0) {
            if (cachedFrameRate > 0) {
                return cachedFrameRate;
            }
        }
        return measureFrameRate();
    }

    ///////////////////////////////////////////  Web player  /////////////////////////////////////////////////////


    @Override
    public void onCacheFileChanged(String path) {
        // Once the cache file exists the interval retriever can read it for web URIs; the listener
        // is then notified on the main thread through a Handler on the main looper.
        retrieveFrameInterval();

        new Handler(context.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onCacheFileReady(path);
            }
        });
    }

    @Override
    public long getCachedBytes() {
        return cachedBytes;
    }

    @Override
    public long getTotalBytes() {
        return totalBytes;
    }

    /**
     * Only stores the values; seekTo compares them to allow seeking web videos once cachedBytes
     * reaches totalBytes.
     */
    @Override
    public void onCacheProgress(long cachedByte, long totalBytes) {
        this.cachedBytes = cachedByte;
        this.totalBytes = totalBytes;
    }


    //////////////////////////////////////////  VideoPlayer specific methods  /////////////////////////////////////////


    /**
     * Synchronously extract frame sequence from video
     *
     * @throws AbortException if aborted
     */
    @Override
    public void extractFrameSequence(int interval, boolean timeBased, Bitmap bitmap, FrameCallback callback, boolean sync) throws Exception {
        // sync plays the video in the view and copies rendered frames; otherwise FrameExtractor
        // decodes the file directly.
        if (sync) {
            extractFramesSync(interval, timeBased, bitmap, callback);
        } else {
            extractFrames(interval, timeBased, bitmap, callback);
        }
    }

    /**
     * Set while either extraction path runs and read by the render callback and isDropAllowed;
     * signalExtractionDone also clears it from the render side.
     */
    private boolean extracting = false;

    /**
     * Synchronously extract frame sequence from video inside the player
     *
     * @throws AbortException if aborted
     */
    private void extractFramesSync(int interval, boolean timeBased, Bitmap bitmap, FrameCallback callback) throws Exception {
        // Encoding state is reset here, before extracting becomes true, so the render callback
        // never reads values left from a previous run.
        lastEncodedFrame = 0;
        encodeInterval = interval;
        timeBasedEncoding = timeBased;
        // Example: durationMs 5000 and interval 100 give 50 expected frames. durationMs is only
        // set on READY, so it comes from an earlier prepare.
        expectedFrames = (int) (durationMs / encodeInterval);
        encodedCount = 0;
        targetBitmap = bitmap;
        frameCallback = callback;
        // Pause the player first and then seek to the beginning.

        pause();
        // Rewinds before playing so encoding starts from the beginning of the video.
        seekTo(0);
        // Paired with unlockTransform in finally, so the lock is released on every exit path.
        view.lockTransform();
        extracting = true;
        extractionError = null;
        extractionDone = false;
        try {
            // Wait for seeking process to complete. then enable play
            // so the player will begin generating frame which causes
            // onPresentationTimeChanged to be called
            do {
                // Polls every 10 ms until the code setState receives on READY, 3, is reported;
                // without the abort below the loop would never end for a player that will not
                // retry.
                Thread.sleep(10);
                // State 0 comes from STATE_IDLE; onPlayerError posts no retry in this case.
                if (getPlaybackState() == 0 && hasError && (durationMs <= 0 || retryCount > 5)) {
                    throw new AbortException();
                }
            } while (getPlaybackState() != 3);
            // Starting playback makes the renderer deliver frames to onPresentationTimeChanged,
            // where the copying happens.
            play();
            Log.d(TAG, "extractAndEncodeFrames: now wait for the extraction process");
            // Wait for notify() in the extraction process
            synchronized (extractionLock) {
                // This blocks until signalExtractionDone sets the done flag and calls notifyAll from
                // the render callback. If that call happens before this wait starts, no wait happens.
                while (!extractionDone) {
                    // Loops rather than waiting once, so a wakeup without the flag set waits
                    // again.
                    extractionLock.wait();
                }
            }
            Log.d(TAG, "extractAndEncodeFrames: back from extraction process");
            // Errors caught in the render callback are stored there and rethrown here on the
            // extracting thread.
            if (extractionError != null) {
                throw extractionError;
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "extractAndEncodeFrames: extracting/encoding process was interrupted.");
            throw new AbortException();
        } finally {
            // Runs on every exit, including abort and errors, so the view and frame counter return
            // to normal playback.
            extracting = false;
            view.unlockTransform();
            resetFrameCounter();
        }
    }

    private void extractFrames(int interval, boolean timeBased, Bitmap bitmap, FrameCallback callback) throws Exception {
        try {
            extracting = true;
            // For web URIs the decoder reads the local cache copy, since it works on a file path.
            FrameExtractor extractor = new FrameExtractor(uri.toString().startsWith("http") ? localCopyPath : uri.getPath(), bitmap, callback);
            // Both ends are in microseconds: without a clip end, a 5000 ms duration gives
            // 5,000,000.
            long endTime = clipEndMs > 0 ? clipEndMs : durationMs * 1000L;
            extractor.configure(clipStartMs, endTime, interval, timeBased);
            extractor.extract();
        } catch (InterruptedException e) {
            Log.w(TAG, "extractAndEncodeFrames: extracting/encoding process was interrupted.");
            throw new AbortException();
        } catch (AbortException e) {
            Log.w(TAG, "extractAndEncodeFrames: extracting/encoding process was requested to abort.");
            throw e;
        } catch (Exception e) {
            throw e;
        } finally {
            // Need to resume in the finally section incase of failed extraction
            play();
            extracting = false;
        }
    }

    //////////////////////////////////////////  Player controls  /////////////////////////////////////////

    @Override
    public void seekTo(float percent) {

        // Web seeking requires the whole file cached; the request is dropped, not deferred, until
        // cachedBytes equals totalBytes.
        if (uri.toString().startsWith("http")) {
            // Web video can be seeked only when fully cached
            if (cachedBytes == 0 || cachedBytes < totalBytes) {
                Log.w(TAG, "Seek operation not supported on web video before cache complete");
                return;
            }
        }

        // check player is prepared or not
        int state = player.getPlaybackState();
        // Before READY the percent is kept and applied by onPlayerStateChanged; once READY any
        // pending value is cleared with -1.
        if (state != Player.STATE_READY) {
            pendingSeekPercent = percent;
            return;
        } else {
            pendingSeekPercent = -1;
        }

        long pendingMs = (long) (getCurrentPosition());
        // percent runs 0 to 100: 25 on a 10000 ms video targets 2500 ms; a target within 50 ms of
        // the current position is skipped.
        long targetMs = (long) (getDuration() * percent / 100.0f);
        if (Math.abs(targetMs - pendingMs) < 50) {
            return;
        }
        player.seekTo(targetMs);
    }

    @Override
    public void redraw() {
        // Seeking a paused player to its own position makes it render the frame at that position
        // again.
        if (!player.getPlayWhenReady()) {
            // Player currently is paused
            player.seekTo(player.getCurrentPosition());
        }
    }

    @Override
    public void onOrientationChanged() {
        super.onOrientationChanged();
        // Rescales with the last known video size and pixel ratio after the base class handles the
        // rotation.
        applyScale(width, height, pixelRatio, true);
    }

    @Override
    public void setClipRange(long startMs, long endMs) {
        // Captured before the clip is applied because the restart below resets frame counting on
        // READY; getFrameRate returns it while clipped.
        cachedFrameRate = getFrameRate();

        // Align start/end time to frame boundaries
        if (frameIntervalMs > 0) {
            // Inputs are ms, results microseconds floored to a frame boundary: with
            // frameIntervalMs 33333 and startMs 1000, 1,000,000 / 33333 = 30, giving 999,990.
            clipStartMs = (startMs * 1000 / frameIntervalMs) * frameIntervalMs;
            // The end gets one extra interval when it lies inside the video: endMs 2000 on a 5000
            // ms video gives (60 + 1) * 33333 = 2,033,313. An endMs of 0 stays 0, meaning no end
            // clip.
            clipEndMs = (endMs * 1000 / frameIntervalMs + (endMs > 0 && endMs < getDuration() ? 1 : 0)) * frameIntervalMs;
        } else {
            clipStartMs = startMs * 1000;
            clipEndMs = endMs * 1000;
        }

        // The range is read by prepare into the media source, so the player is stopped and
        // prepared again with it.
        player.stop();
        prepare();
        play();
    }

    @Override
    public void setSurface(Surface surface) {
        if (player != null) player.setVideoSurface(surface);
    }

    @Override
    public void setPlayWhenReady(boolean b) {
        player.setPlayWhenReady(b);
    }

    @Override
    public void stepForward() {
        if (player.getPlaybackState() != Player.STATE_READY) {
            // In this state jumping has no effect
            return;
        }
        long from = getCurrentPosition();
        long max = getDuration();
        // frameIntervalMs is microseconds, so 33333 moves 33.333 ms, truncated: from 1000 to 1033.
        // The target is capped at the duration; with no interval known yet it equals the current
        // position.
        long to = (long) (from + frameIntervalMs / 1000.0f);
        if (to > max) to = max;
        // EXACT keeps the 100 ms tolerance from landing on another frame for this one seek; the
        // default parameters are restored right after.
        player.setSeekParameters(SeekParameters.EXACT);
        player.seekTo(to);
        player.setSeekParameters(seekParams);
    }

    @Override
    public void stepBackward() {
        if (player.getPlaybackState() != Player.STATE_READY) {
            // In this state jumping has no effect
            return;
        }
        long from = getCurrentPosition();
        // Same step backward, clamped at 0.
        long to = (long) (from - frameIntervalMs / 1000.0f);
        if (to < 0) to = 0;
        player.setSeekParameters(SeekParameters.EXACT);
        player.seekTo(to);
        player.setSeekParameters(seekParams);
    }

    @Override
    public void setSpeed(float speed) {
        this.speed = speed;
        // Pitch is given the same factor as speed, so audio pitch shifts with speed.
        PlaybackParameters params = new PlaybackParameters(speed, speed);
        player.setPlaybackParameters(params);
        updateSpeedIndexFromElements(this.speed);
    }

    @Override
    public void setMuted(boolean muted) {
        player.setVolume(muted ? 0f : 1f);
    }

    @Override
    public void pause() {
        player.setPlayWhenReady(false);
    }

    @Override
    public void resetFrameRateMeasurement() {
        resetFrameCounter();
    }

    /**
     * Posted on the view 200 ms after a retryable error; prepares and plays again with a pending
     * seek of 0, which onPlayerStateChanged leaves alone because it only applies positive values.
     */
    private Runnable retry = new Runnable() {
        @Override
        public void run() {
            retryCount++;
            Log.w(TAG, "Retry play video on error, count " + retryCount);
            pendingSeekPercent = 0;
            prepare();
            play();
        }
    };

    @Override
    public void release() {
        OmniApp.crashlyticsLog("Destroy video player " + name);
        // Pending retries are removed first so none can prepare the player after it is released.
        view.removeCallbacks(retry);
        mDataSource.closeCacheFile();
        player.setVideoSurface(null);
        player.release();
    }

    @Override
    public void play() {
        // After more than 5 failed retries play does nothing but report state -1 to the listener
        // again.
        if (hasError && retryCount > 5) {
            Log.d(TAG, "play called by we cannot play due to error, notify error state again.");
            setState(-1);
        } else {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void prepare() {
        // Cleared until the next READY, so isUnprepared reports true meanwhile.
        prepared = false;

        if (!uri.toString().startsWith("http")) {
            try {
                String path = uri.getPath();
                if (path != null) {
                    File file = new File(path);
                    // For local files the size comes from the file; File.length gives 0 for a
                    // missing file.
                    totalBytes = file.length();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            OmniApp.crashlyticsLog("PrepareLocalVideo " + name);
        } else {
            OmniApp.crashlyticsLog("PrepareWebVideo " + name);
        }

        // Recomputed on each prepare from the URI, name and mp4 extension, and handed to the
        // shared data source before any reading starts.
        localCopyPath = FileUtils.cacheFilePath(context, uri.toString(), name, "mp4");

        // set cached path
        mDataSource.setCachePath(localCopyPath);

        // use cached data source to save playing data on the fly
        DataSource.Factory dataFactory = new DefaultDataSourceFactory(context, null,
                new CachingDataSourceFactory(context, mDataSource));
        // DefaultDataSource handles local schemes itself and passes others, such as http, to the
        // cached data source.
        ProgressiveMediaSource.Factory mediaSourceFactory =
                new ProgressiveMediaSource.Factory(dataFactory);
        ProgressiveMediaSource videoSource = mediaSourceFactory.createMediaSource(uri);
        // Clip bounds are microseconds; Long.MIN_VALUE is ExoPlayer's end-of-source marker, used
        // when no clip end is set.
        ClippingMediaSource clippingMediaSource = new ClippingMediaSource(videoSource,
                clipStartMs,
                clipEndMs > 0 ? clipEndMs : Long.MIN_VALUE);
        // Integer.MAX_VALUE repetitions make playback loop; each automatic transition between
        // repetitions reaches onPositionDiscontinuity, where the loop limit is enforced.
        LoopingMediaSource loopingMediaSource = new LoopingMediaSource(clippingMediaSource, Integer.MAX_VALUE);
        player.prepare(loopingMediaSource);

        // State 1 is reported as soon as preparing starts; the player's own callbacks report 2, 3,
        // 0 and 9 later.
        setState(1);
    }

    private static final String TAG = "VideoPlayer";

    ///////////////////////////////////////////  Listeners  /////////////////////////////////////////////////////

    @Override
    public void onRenderedFirstFrame() {
        Log.d(TAG, "on Rendered First Frame ");
        // The flag is set before event 4 is sent, so the event goes out only while firstFrameDrawn
        // is false.
        if (!firstFrameDrawn) {
            firstFrameDrawn = true;
            notifyListener(4);
        }
    }

    //
    // VideoRenderer.RenderCallback
    //

    @Override
    public void onRendererStopped() {
        // No more frames come, so a frame extraction waiting for them ends here.
        if (extracting) {
            Log.w(TAG, "onRendererStopped: renderer stopped during extraction, finish extraction.");
            signalExtractionDone();
        }
    }

    @Override
    public void onPresentationTimeChanged(VideoRenderer renderer, long presentationTimeUs) {
        // A lower presentation time than the previous one means playback looped or went back, so
        // counting restarts at this frame; previousPts of -1 covers the first frame after
        // construction.
        long previousPts = lastFramePts;
        if (presentationTimeUs < previousPts || previousPts <= 0L) {
            Log.d(TAG, "handleFrameRendered: playback rewind");
            framesSinceStart = 0;
            measureStartTime = System.currentTimeMillis();
        }
        framesSinceStart++;
        // Also drives getCurrentPosition while a clip range is set.
        lastFramePts = presentationTimeUs;
        if (extracting) {
            try {
                // Clip-relative ms, rounded: pts 1,533,333 with clipStartMs 1,000,000 gives 533.
                long frameTimeMs = Math.round((presentationTimeUs - clipStartMs) / 1000.0f);
                if (timeBasedEncoding) {
                    // A frame is encoded once encodeInterval ms have passed since the last slot.
                    // With interval 100 and frames 33 ms apart, 0, 33 and 67 are skipped and 100
                    // is encoded; the slot then advances by the interval, not to the frame time,
                    // so 133 is skipped and 200 is next.
                    if (frameTimeMs - lastEncodedFrame >= encodeInterval) {
                        Log.d(TAG, "Encoding frame " + frameTimeMs + ", mLastEncodedFrame=" + lastEncodedFrame);
                        view.waitForNewFrame();
                        view.getBitmap(targetBitmap);
                        frameCallback.onFrameExtracted(targetBitmap, encodedCount, expectedFrames);
                        lastEncodedFrame += encodeInterval;
                        encodedCount++;
                    } else {
                        // Skipped frames still wait for the view and are marked taken, mirroring
                        // the getBitmap path of encoded frames.
                        view.waitForNewFrame();
                        view.markBitmapTaken();
                        Log.d(TAG, "handleFrameRendered: skip frame " + frameTimeMs);
                    }
                    // Extraction ends when enough frames are encoded, or when the clip-relative
                    // time falls below the last slot because the looping source started over
                    // first.
                    if (encodedCount >= expectedFrames) {
                        Log.d(TAG, "handleFrameRendered: encoded enough frames, finish extraction.");
                        signalExtractionDone();
                    } else if (frameTimeMs < lastEncodedFrame) {
                        Log.w(TAG, "handleFrameRendered: encoded " + encodedCount + ", expected " + expectedFrames + ", but frame rewind");
                        signalExtractionDone();
                    }
                } else if (presentationTimeUs < lastEncodedFrame) {
                    Log.w(TAG, "handleFrameRendered: encoded " + encodedCount + ", expected " + expectedFrames + ", but frame rewind");
                    signalExtractionDone();
                } else {
                    Log.d(TAG, "Encoding frame at presentation time" + presentationTimeUs);
                    view.waitForNewFrame();
                    view.getBitmap(targetBitmap);
                    frameCallback.onFrameExtracted(targetBitmap, encodedCount, expectedFrames);
                    // In this mode lastEncodedFrame holds microseconds, not a millisecond slot.
                    lastEncodedFrame = presentationTimeUs;
                    encodedCount++;
                }
            } catch (AbortException e) {
                // Any failure, including an abort from the callback, is stored for
                // extractFramesSync to rethrow and the waiting thread is woken; catching here
                // keeps exceptions out of the renderer.
                extractionError = e;
                Log.d(TAG, "handleFrameRendered: frame extraction process aborted.");
                signalExtractionDone();
            } catch (Exception e) {
                extractionError = e;
                e.printStackTrace();
                signalExtractionDone();
            }
        }
    }

    //
    // VideoListener
    //

    @Override
    public void onVideoSizeChanged(int w, int h, int i, float v1) {
        Log.d(TAG, String.format("onVideoSizeChanged: w=%d, h=%d, ratio=%f", w, h, v1));
        // Rescales only when size or pixel ratio actually change; zoom is reapplied afterwards
        // because the scale under it changed.
        if (w != width || h != height || pixelRatio != v1) {
            width = w;
            height = h;
            pixelRatio = v1;
            applyScale(width, height, pixelRatio, true);

            // If scale changed, we need to re-apply zoom
            if (zoom != 1) setZoom(zoom);
        }
    }

    //
    // Player.EventListener
    //

    @Override
    public void onTimelineChanged(Timeline timeline, Object o, int i) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean b) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int currentPlaybackState) {
        Log.d(TAG, "onPlayerEvent() called with: playWhenReady = [" + playWhenReady + "], playbackState = [" + currentPlaybackState + "]");
        switch (currentPlaybackState) {
            case Player.STATE_BUFFERING:
                setState(2);
                break;
            case Player.STATE_ENDED:
                // ENDED is reported as 9 only while playback is requested.
                if (playWhenReady) {
                    setState(9);
                }
                break;
            case Player.STATE_IDLE:
                setState(0);
                break;
            case Player.STATE_READY:
                // READY clears the retry count, so later errors get up to five retries again.
                prepared = true;
                retryCount = 0;
                // Apply the seek requested before the player was ready
                if (pendingSeekPercent > 0) {
                    // If the pending seek moves the position, the rest of this setup is skipped;
                    // seekTo has already cleared the pending percent, so a later READY callback
                    // runs it.
                    long positionBeforeSeek = player.getCurrentPosition();
                    seekTo(pendingSeekPercent);
                    if (player.getCurrentPosition() != positionBeforeSeek) {
                        return;
                    }
                }
                // Loop limit first, then state 3 for listeners and extractFramesSync, then a fresh
                // frame count and interval lookup. durationMs is set here, so extraction and
                // retries see 0 until the first READY.
                adjustLoopLimit();
                setState(3);
                resetFrameCounter();
                retrieveFrameInterval();

                durationMs = player.getDuration();
                // A user speed other than 1 is applied again after each READY.
                if(userSpeed != 1) {
                    setSpeed(userSpeed);
                }
                break;
        }
    }

    @Override
    public void onRepeatModeChanged(int i) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean b) {

    }

    @Override
    public void onPlayerError(final ExoPlaybackException error) {
        Log.e(TAG, "onPlayerError() called with: error = [" + error + "]");
        hasError = true;
        notifyListener(-1);
        // A retry is only scheduled when durationMs is positive, meaning the video reached READY
        // before, and retryCount is at most 5; the same conditions decide the abort in
        // extractFramesSync.
        if (durationMs > 0 && retryCount <= 5) {
            view.postDelayed(retry, 200);
        } else {
            Log.w(TAG, "onPlayerError, not retry because mDurationMs = " + durationMs + ", retry count = " + retryCount);
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
            loopCount++;
            Log.d(TAG, String.format("onPositionDiscontinuity: completed loop %d, limit %d", loopCount, loopLimit));
            // Each automatic transition is one finished loop; state 9 is reported once loopCount
            // reaches loopLimit while playing.
            if (loopCount >= loopLimit && player.getPlayWhenReady()) {
                setState(9);
            }
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onSurfaceSizeChanged(int i, int i1) {

    }

    @Override
    public float getAverageFps() {
        if (player != null) {
            Format format = player.getVideoFormat();
            if (format != null) {
                float reportedFramerate = format.frameRate;
                // The format's rate is used when present, -1 being ExoPlayer's no-value marker;
                // otherwise the rate comes from the retrieved frame interval, or -1.
                if (reportedFramerate != -1) return reportedFramerate;
            }
            return frameRateFromInterval();
        }
        return -1;
    }


    ///////////////////////////////////////////  Private methods  /////////////////////////////////////////////////////

    @Override
    public boolean isUnprepared() {
        return !prepared;
    }

    /**
     * @return frame rate derived from the frame interval or -1 if not retrieved
     */
    private float frameRateFromInterval() {
        if (frameIntervalMs > 0L) {
            // Microseconds per frame to frames per second, rounded: 33333 gives 30.0003, so 30;
            // 41708 gives 23.98, so 24.
            return Math.round(1000000f / (float) (frameIntervalMs));
        }
        // Never retrieved
        return -1;
    }

    /**
     * Measure frame rate using time stamp of rendered frames.
     */
    private float measureFrameRate() {
        // With no frames counted since a reset, the last positive measurement is returned, or -1.
        if (framesSinceStart <= 0) {
            return measuredFrameRate > 0 ? measuredFrameRate : -1;
        }
        long elapsed = System.currentTimeMillis() - measureStartTime;
        if (elapsed > 0) {
            // Example: 60 frames in 2000 ms give 30 fps. An elapsed time of 0 ms gives -1 without
            // updating the stored rate.
            measuredFrameRate = framesSinceStart * 1000.0f / elapsed;
            return measuredFrameRate;
        }
        return -1;
    }

    /**
     * Wakes up the thread waiting in extractFramesSync.
     */
    private void signalExtractionDone() {
        // Clearing extracting first stops the render callback from handling more frames for this
        // run; the done flag and notifyAll happen under the lock the waiter holds.
        extracting = false;
        synchronized (extractionLock) {
            extractionDone = true;
            extractionLock.notifyAll();
        }
    }

    /**
     * Callback entry to notify player's monitor.
     */
    private void notifyListener(int event) {
        if (listener != null) {
            // Sends an event code with the current state; setState uses event 1 for state changes.
            listener.onPlayerEvent(this, event, playbackState);
        }
    }

    private void setState(int state) {
        // Repeated states are not sent again, so each state notification marks a real change.
        if (playbackState == state) {
            Log.w(TAG, "notifyStateChanged: current state is already " + state + " do not send duplicated event.");
            return;
        }
        playbackState = state;
        if (listener != null) {
            Log.d(TAG, "notifyStateChanged: newState = " + state);
            listener.onPlayerEvent(this, 1, playbackState);
        }
    }

    private void resetFrameCounter() {
        // Starts a new window from now; framesSinceStart at -1 makes measureFrameRate return the
        // previous rate until frames are counted.
        framesSinceStart = -1;
        measureStartTime = System.currentTimeMillis();
    }

    //
    // Content specific data not provided by Player Interface
    //

    private void retrieveFrameInterval() {
        // Web videos are read from the local cache copy, so this also runs from onCacheFileChanged
        // once that copy exists.
        String path = uri.toString().startsWith("http") ? localCopyPath : uri.getPath();
        // Only looked up while unknown; once set, later READY callbacks skip it.
        if (frameIntervalMs <= 0 && path != null) {
            // Frame interval is not known yet, retrieve it from the file
            FrameIntervalRetriever retriever = new FrameIntervalRetriever(path, (s, msg, interval) -> {
                Log.d(TAG, "onFrameIntervalRetreived: success = " + s + ", interval = " + interval);
                // Written from the retriever's callback whatever the success flag; a value of 0 or
                // less leaves the lookup enabled for the next call.
                frameIntervalMs = interval;
            });
            retriever.start();
        }
    }

    /**
     * Builds a DefaultDataSource around the given upstream for each request; every created source
     * shares that one upstream instance, so reads for web URIs go through mDataSource.
     */
    private static class CachingDataSourceFactory implements DataSource.Factory {

        private final Context appContext;
        private final DataSource upstreamSource;

        CachingDataSourceFactory(Context appContext, DataSource upstreamSource) {
            // The application context is kept so the factory does not hold the caller's context.
            this.appContext = appContext.getApplicationContext();
            this.upstreamSource = upstreamSource;
        }

        @Override
        public DefaultDataSource createDataSource() {
            return new DefaultDataSource(appContext, upstreamSource);
        }
    }

}
