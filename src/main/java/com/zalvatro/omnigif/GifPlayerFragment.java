/*
 * Turns touch gestures on a single GIF or video page into player actions and reports them to a
 * PlaybackListener. A GestureDetector listener handles taps, double taps, flings and scrolls. A
 * drag held past 250 ms either adjusts brightness or volume, depending on which half of the view
 * it started in, or steps a pending seek position. The multi-touch listener ends the gesture when
 * the finger lifts, committing any seek and asking the host to resume after a delay. The
 * scrolling, seeking and scrollHorizontal fields carry gesture state between these callbacks and
 * are reset on touch up.
 */
package com.zalvatro.omnigif;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.download.StringUtils;

import com.zalvatro.omnigif.player.GifPlayer2;
import com.zalvatro.omnigif.view.ExTextureView;

import java.util.Locale;

/**
 * Base implementation of single page gif player
 *
 */
public class GifPlayerFragment extends StoragePermissionFragment implements ExTextureView.ScaleBoundsListener {

    /**
     * Each construction raises the static instanceCount, which finalize lowers again. The
     * gesture-area ratio and the extended-gesture switch are read only here, so a later settings
     * change reaches only new instances.
     */
    public GifPlayerFragment() {
        instanceCount++;
        swipeThresholdRatio = OmniApp.getGifPlayGestureArea();
        gesturesEnabled = OmniApp.isExtendedGestureEnabled();
    }

    /**
     * With performSeek false, moves the pending seek position by one step, clamped to 0..duration:
     * a non-negative delta steps back and a negative one steps forward. With performSeek true it
     * only ends the seek. Both paths report progress as a percent, so 2500 of 10000 ms gives 25.
     */
    private void seekBy(int delta, boolean performSeek) {
        if (player == null) return;

        duration = player.getDuration();
        // Static images and a zero duration stop here, which also keeps the percent division at
        // the end from dividing by zero.
        if (player.isStaticImage() || duration == 0) return;

        if (!performSeek/*keep seek*/) {
            if (!seeking/*start seek*/) {
                callbacks.beginSeek();
                seekPosition = player.getCurrentPosition();
                // The first call of a gesture fixes the step: 1000 ms for clips of at least 60 s,
                // otherwise duration / 100 with a floor of 25 ms. For example, 3000 ms gives 30,
                // and 1500 ms gives 15, which is raised to 25.
                seekStep = duration >= 60000 ? 1000 : duration / 100;
                if (seekStep < 25) seekStep = 25;
            }
            seeking = true;
            seekPosition = Math.max(0, Math.min(seekPosition + (delta >= 0 ? -seekStep : +seekStep), duration));
            callbacks.showSeekLabel(String.format(Locale.getDefault(), "%s / %s",
                    StringUtils.formatDuration(seekPosition), StringUtils.formatDuration(duration)), delta < 0);
        } else {
            seeking = false;
            callbacks.endSeek();
        }

        callbacks.setSeekProgress((int) (seekPosition * 100 / duration));
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        instanceCount--;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only flags the change; the player is told later by the layout listener, once the new
        // layout exists.
        configChanged = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Arguments "s" and "z" seed the two scale factors, each defaulting to 1.0 when
            // absent.
            scaleX = bundle.getFloat("s", 1.0f);
            scaleY = bundle.getFloat("z", 1.0f);
        }
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    @Override
    public void onScaleBoundsExceeded(boolean outsideOfScaleBorder) {
        // While the content is scaled past its bounds, pagerLocked makes onScroll ignore drags and
        // the pager's edge swipe is turned off. Panning a zoomed image then neither turns the page
        // nor seeks.
        pagerLocked = outsideOfScaleBorder;
        PagerPlayerActivity pagerActivity = (PagerPlayerActivity) getActivity();
        if (pagerActivity != null) pagerActivity.setSwipeEdgeEnabled(!outsideOfScaleBorder);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            // remember the play state and pause the player
            wasPlayingBeforePause = player.isPlaying();
            player.pause();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // userVisible lets onScaleChanged refresh the zoom display even when isVisible() reports
        // false.
        userVisible = isVisibleToUser;
    }

    /**
     * Query player instance, null if the player is not ready
     *
     * @return the player instance
     */
    public GifPlayer2 getPlayer() {
        return player;
    }

    public void onProgress(int progress) {
    }

    protected PagerPlayerActivity getPagerActivity() {
        return (PagerPlayerActivity) getActivity();
    }

    /**
     * Runs at most once per configuration change because the flag is cleared after the player is
     * told. The player must be set by the time the first layout change after a configuration
     * change fires.
     */
    protected void refreshIfConfigChanged() {
        if (configChanged) {
            player.onOrientationChanged();
            configChanged = false;
        }
    }

    /**
     * Empty hook called from onFling for horizontal flings of at least 8000 px per second.
     */
    protected void onFastFling() {
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    // video player instance
    protected GifPlayer2 player;

    protected ExTextureView textureView;

    protected PlaybackListener callbacks;

    protected boolean userVisible;

    protected boolean configChanged;

    /**
     * scrolling marks a brightness or volume drag in progress, touching holds the last multi-touch
     * state and blocks onScroll, and seeking marks an uncommitted seek.
     */
    protected boolean scrolling, touching, seeking;

    // null while the scroll direction is not decided yet
    protected Boolean scrollHorizontal;

    /**
     * Milliseconds: duration is refreshed on each seekBy call, seekPosition is the pending target,
     * and seekStep is the increment per scroll event.
     */
    protected long duration, seekPosition, seekStep;

    /**
     * A seek drag must start below height * ratio; with ratio 0.5 in a 1000 px view, it must start
     * below y = 500.
     */
    protected float swipeThresholdRatio;

    protected boolean pagerLocked;

    protected boolean gesturesEnabled;

    protected float scaleX = 1.0f, scaleY = 1.0f;

    // show buttons and overlays
    protected OsdController osd;

    protected int backgroundColor = 0xFF000000;

    protected boolean autoPlay = true;

    protected boolean controlsEnabled = true;

    protected boolean wasPlayingBeforePause;

    public static int instanceCount;

    protected MultiTouchGestureDetector.MultiTouchListener seekListener = new MultiTouchGestureDetector.MultiTouchListener() {
        // A committed seek resumes after 750 ms, or sooner if less remains: duration 5000 with
        // position 4500 gives 500. A brightness or volume drag also waits 750 ms, and a gesture
        // whose direction was never decided resumes at once. Clearing scrollHorizontal lets the
        // next drag decide its direction afresh.
        @Override
        public void onTouchUp() {
            scrolling = false;
            callbacks.onGestureEnd();

            long resumeDelay = 0;
            if (scrollHorizontal != null && !scrollHorizontal) {
                // end of seek
                if (seeking) {
                    seekBy(0, true);
                    resumeDelay = seekPosition + 750 >= duration ?
                            duration - seekPosition : 750;
                }
            } else if (scrollHorizontal != null){
                resumeDelay = 750;
            }

            scrollHorizontal = null;
            callbacks.resumeAfterSeek(resumeDelay);
        }

        @Override
        public void onMultiTouchChanged(boolean stillTouching) {
            touching = stillTouching;
            // When the multi-touch state turns on, any single-finger gesture is closed out.
            // Playback then resumes immediately, after the delayed resume onTouchUp has already
            // requested.
            if (stillTouching) {
                onTouchUp();
                callbacks.resumeAfterSeek(0);
            }
        }
    };

    protected GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (Math.abs(velocityX) >= 8000) {
                onFastFling();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // With the double-tap-plays setting on and a moving clip, double tap toggles play and
            // pause and updates the button; otherwise it zooms.
            if (OmniApp.isDoubleTapNotZoom() && !player.isStaticImage()) {
                if (player.isPlaying())
                    player.pause();
                else
                    player.play();

                osd.updatePlayPauseButton();
            } else {
                float subFactor = textureView.getScreenScaleFactor();
                float zoomFactor = 1;
                // At unit screen scale the target is 2x, raised so that content narrower than the
                // view at 2x fills its width (height is checked only if the width fits). A 200 px
                // wide display at initial scale 1.5 in a 1080 px view gives w = 600 and zoomFactor
                // = 1080 / 600 * 2 = 3.6. At any other scale zoomFactor stays 1.
                if (subFactor == 1) {
                    zoomFactor = 2;
                    float w = player.getDisplayWidth() * textureView.getContentInitialScale() * 2;
                    float h = player.getDisplayHeight() * textureView.getContentInitialScale() * 2;
                    if (w < textureView.getWidth()) {
                        zoomFactor = textureView.getWidth() / w * 2;
                    } else if (h < textureView.getHeight()) {
                        zoomFactor = textureView.getHeight() / h * 2;
                    }
                }
                textureView.animateScale(zoomFactor, e.getX(), e.getY());
            }

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (!osd.isShown())
                osd.show();
            else
                osd.hide();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // Drags are ignored while zoom locks the pager, while extended gestures are off, and
            // during multi-touch.
            if (pagerLocked || !gesturesEnabled || touching)
                return false;

            // Movement within the first 250 ms after touch down does nothing, yet is still
            // consumed by returning true.
            if (e2.getEventTime() - e2.getDownTime() > 250) {

                // if scrollHorizontal is unknown, set it
                if (scrollHorizontal == null)
                    scrollHorizontal = Math.abs(distanceY) > Math.abs(distanceX);

                // perform scroll by direction
                if (scrollHorizontal) {
                    if (!scrolling) {
                        callbacks.onGestureStart();
                        scrolling = true;
                    }

                    // delta is measured from the touch-down point, so it grows over the drag, and
                    // upward motion is positive. Brightness gets delta / 1024, so 256 px gives
                    // 0.25. Volume gets the int delta / 64, so 200 px gives 3.
                    float delta = e1.getY() - e2.getY();
                    if (delta != 0) {
                        if (e1.getX() < textureView.getWidth() / 2) // brightness
                            callbacks.adjustBrightness(delta / 1024);
                        else // volume
                            callbacks.adjustVolume((int) delta / 64);
                    }

                } else {
                    // The drag must also move more than 4 px horizontally in this event to step
                    // the seek.
                    if (e1.getY() > textureView.getHeight() * swipeThresholdRatio && Math.abs(distanceX) > 4) {
                        seekBy((int) distanceX, false);
                    }
                }
            }

            return true;
        }
    };

    protected ExTextureView.TransformListener textureListener = new ExTextureView.TransformListener() {
        @Override
        public void onTransformEnd() {
            // At the end of a pinch or pan, the pager activity syncs scale; this needs the
            // fragment to be attached.
            getPagerActivity().syncScale();
        }

        @Override
        public void onScaleChanged(float scaleFactor) {
            // The frame is redrawn on every scale change, but the zoom readout is refreshed only
            // while the page is visible.
            player.redraw();
            if (userVisible || isVisible())
                osd.refreshZoom();
        }
    };

    protected View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int l, int t, int r, int b, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            refreshIfConfigChanged();
        }
    };
}
