/*
 * Declares the operations shared by the players for animated images and for videos, so callers can
 * drive either through one type. Besides lifecycle, playback and display controls, it defines the
 * types that carry data out of a player. A listener receives state and cache events, a callback
 * receives extracted frames one at a time, and a checked exception lets that callback stop an
 * extraction. States and events travel as plain int codes in onPlayerEvent rather than as enums.
 */
package com.zalvatro.omnigif.player;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Surface;

/**
 * Common API of the media players: {@link GifPlayer} for animated images and
 * {@link VideoPlayer} for videos. Playback states: 0 idle, 1 preparing, 2 buffering, 3 ready,
 * 9 ended, -1 error. Player events: 1 state changed, 4 first frame shown, -1 error.
 */
public interface GifPlayer2 {

    enum PlayDirection {
        FORWARD,
        BACKWARD,
        FORWARD_AND_BACKWARD
    }

    /**
     * Receives the player's events on the main thread.
     */
    interface PlayerListener {
        void onPlayerEvent(GifPlayer2 player, int event, int state);

        /**
         * A web video has been fully cached into the file at path.
         */
        void onCacheFileReady(String path);
    }

    /**
     * The editor's name for {@link PlayerListener}.
     */
    interface EventListener extends PlayerListener {
    }

    /**
     * Receives extracted frames; the bitmap is reused for the next frame.
     */
    interface FrameCallback {
        /**
         * FrameExtractor passes the same bitmap on every call, with index the frame's position in
         * the planned list and total that list's size. An AbortException thrown here propagates
         * out of FrameExtractor.extract.
         */
        void onFrameExtracted(Bitmap frame, int index, int total) throws AbortException;
    }

    /**
     * Thrown to stop a frame extraction.
     */
    class AbortException extends Exception {
        /**
         * The message is fixed, so callers tell an abort from other failures by its type.
         */
        public AbortException() {
            super("Frame extraction aborted");
        }
    }

    // Source and lifecycle

    void setSource(Uri uri, String name);

    void setListener(PlayerListener listener);

    void setPlayWhenReady(boolean playWhenReady);

    void setSurface(Surface surface);

    void prepare();

    void play();

    void pause();

    void start();

    void reset();

    void release();

    boolean isPlaying();

    int getPlaybackState();

    boolean isError();

    boolean isUnprepared();

    boolean isRendering();

    void setForeground(boolean inForeground);

    void clearSavedState();

    void onPictureInPictureModeChanged(boolean enabled);

    // Content information

    String getDisplayName();

    int getWidth();

    int getHeight();

    int getDisplayWidth();

    int getDisplayHeight();

    int getFileType();

    boolean hasLocalColorMap();

    boolean isStaticImage();

    boolean hasAudio();

    boolean isStreaming();

    long getDuration();

    long getCurrentPosition();

    int getFrameCount();

    int[] getFrameTimestamps();

    int[] getFrameDelays();

    long getFileSize();

    long getCachedBytes();

    long getTotalBytes();

    /**
     * Measured frames per second of the playback.
     */
    float getFrameRate();

    /**
     * Frame rate of the content itself.
     */
    float getAverageFps();

    void resetFrameRateMeasurement();

    float getDecodeSampleFactor();

    // Playback control

    boolean isSeekable();

    /**
     * @param percent in [0, 100]
     */
    void seekTo(float percent);

    void stepForward();

    void stepBackward();

    /**
     * Clip bounds here are in milliseconds, while FrameExtractor takes microseconds, so a factor
     * of 1000 separates them.
     */
    void setClipRange(long startMs, long endMs);

    void setLoopLimit(int loopLimit);

    int getLoopCount();

    void setPlayDirection(PlayDirection direction);

    PlayDirection getPlayDirection();

    void toggleReverse();

    float getSpeed();

    void setSpeed(float speed);

    void setUserSpeed(float userSpeed);

    void cycleSpeed();

    void resetSpeedList();

    void setMuted(boolean muted);

    void setDropFrames(boolean dropFrames);

    boolean isDropFrames();

    /**
     * interval and timeBased have the same shape as the pair FrameExtractor.configure takes, and
     * frames reach the callback under the FrameCallback contract.
     */
    void extractFrameSequence(int interval, boolean timeBased, Bitmap bitmap, FrameCallback callback,
                              boolean sync) throws Exception;

    // Display

    void redraw();

    void onOrientationChanged();

    void setBackgroundColor(int color);

    void setBlurBackground(boolean blurBackground);

    void setUseFilter(boolean useFilter);

    boolean isFilterEnabled();

    float getScaleRatio();

    float getCurrentScale();

    float getScreenScaleFactor();

    void setScale(float scale);

    void cycleScale();

    void setZoom(float zoom);

    float getZoom();

    void startRotation();

    void setRotation(int rotation);

    void setMirrorX(boolean mirror);

    void setMirrorY(boolean mirror);

    boolean isMirrorX();

    boolean isMirrorY();
}
