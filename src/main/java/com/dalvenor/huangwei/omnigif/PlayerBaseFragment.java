/*
 * Shared gesture and display logic for a fragment that shows a player on an ExTextureView.
 * mGestureListener turns double taps into a zoom toggle and single taps into showing or hiding the
 * on-screen controls. It turns one-finger scrolls into brightness, volume or seek steps that go to
 * mExGestureHandler. The scroll direction is fixed once per gesture in
 * mGestureOrientationVertical, and onGestureFinished commits any pending seek and clears that
 * state. Subclasses must assign mPlayer, mTextureView, mOsdController and mExGestureHandler before
 * any gesture, layout or transform event arrives, because the listeners use them directly.
 */
package com.dalvenor.huangwei.omnigif;

import android.content.res.Configuration;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.dalvenor.huangwei.omnigif.a.d;
import com.dalvenor.huangwei.omnigif.view.ExTextureView;
import com.dalvenor.huangwei.util.StringUtils;

import java.util.Locale;

public class PlayerBaseFragment extends BaseFragment
        implements ExTextureView.a {

    protected d mPlayer;
    /**
     * Fraction of the view height read from OmniApp; a horizontal seek only counts when the
     * gesture starts below height times this value.
     */
    protected float mGestureDetectLine;
    protected OsdController mOsdController;
    protected ExTextureView mTextureView;

    /**
     * Set by onMultiTouchStateChanged; while true, onScroll makes no adjustment and returns false.
     */
    protected boolean mIsMultiTouch;
    /**
     * True from the first seek step of a gesture until onGestureFinished applies it; while true,
     * the start position and step are not recomputed.
     */
    protected boolean mPlaybackProgressSeekPending;
    /**
     * Set from onScaleExceedDisplayBounds; while true, onScroll makes no adjustment and returns
     * false.
     */
    protected boolean mUseScrollForPanning;
    protected int mCanvasColor = Color.BLACK;
    /**
     * Counts scroll callbacks of the current gesture so the first eight can be skipped; reset to 0
     * in onGestureFinished.
     */
    protected int mConsumedScrolls;
    protected boolean mExtenedGestureEnabled;
    protected boolean mLoadingProgressEnabled = true;
    protected IExGestureHandler mExGestureHandler;
    /**
     * Copy of the visibility hint, used by mOnTransformListener when deciding whether to refresh
     * the zoom display.
     */
    protected boolean mUserVisibleHint;
    protected boolean mShouldResetAfterLayoutChange;

    /*
     * Direction of the current scroll gesture: true for vertical (brightness / volume),
     * false for horizontal (playback progress), null while not decided yet.
     * Cleared when the gesture finishes.
     */
    protected Boolean mGestureOrientationVertical;

    /*
     * State for seeking the playback progress with horizontal scrolls
     */
    protected long mDuration;
    /**
     * Amount the target moves per scroll step, chosen once per seek gesture: 1000 when mDuration
     * is at least 60000; otherwise mDuration / 100 with a floor of 25, so 30000 gives 300 and 2000
     * gives 25.
     */
    protected long mStep;
    /**
     * Seek target accumulated during a horizontal gesture, clamped to the range 0 to mDuration.
     */
    protected long mPendingProgressToApply;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mUserVisibleHint = isVisibleToUser;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // reset the display once the layout is done, see onTextureViewLayoutChanged()
        mShouldResetAfterLayoutChange = true;
    }

    protected GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            float PIVOT_SCALE = 2.0f;
            // Only a scale of exactly 1.0 zooms to 2.0; any other zoom level, including partial
            // pinch zooms, returns to 1.0.
            float targetScale = mTextureView.getScaleFactor() == 1.0f ? PIVOT_SCALE : 1.0f;
            mTextureView.a(targetScale);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Each confirmed single tap flips the on-screen controls between shown and hidden.
            if (!mOsdController.isControlVisibile()) {
                mOsdController.showControls();
            } else {
                mOsdController.hideControls();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            boolean handled = false;
            // Extended gestures need that panning is off, the setting is on and one finger is
            // down; otherwise the scroll is reported unhandled.
            if (!mUseScrollForPanning && mExtenedGestureEnabled && !mIsMultiTouch) {
                // Require a few scroll actions before deciding
                // which intention the user wants
                mConsumedScrolls++;
                if (mConsumedScrolls > 8) {
                    // The direction is taken from the ninth event's deltas alone; a tie (dy equal
                    // to dx) counts as horizontal.
                    if (mGestureOrientationVertical == null) {
                        float dx = Math.abs(distanceX);
                        float dy = Math.abs(distanceY);
                        mGestureOrientationVertical = dy > dx;
                    }
                    if (mGestureOrientationVertical) {
                        // ignore scroll steps of 4 pixels or less
                        if (Math.abs(distanceY) > 4.f) {
                            // e1 is the gesture's first down event, so the side is chosen by where
                            // the finger landed: left half adjusts brightness, right half adjusts
                            // volume (with distanceY truncated to int).
                            if (e1.getX() < (mTextureView.getWidth() / 2)) {
                                adjustBrightness(distanceY);
                            } else {
                                adjustVolume((int) distanceY);
                            }
                        }
                    } else {
                        // For example, with a height of 1000 and a detect line of 0.5, a seek only
                        // starts when the first touch is below y = 500.
                        if (e1.getY() > (float) mTextureView.getHeight() * mGestureDetectLine) {
                            if (Math.abs(distanceX) > 4.f) {
                                adjustPlaybackProgress((int) distanceX, false);
                            }
                        }
                    }
                }
                // Reported handled even while the first eight events are skipped or a step is too
                // small, so the whole gesture stays consumed.
                handled = true;
            }
            return handled;
        }
    };

    protected ExTextureView.b mOnTransformListener = new ExTextureView.b() {
        @Override
        public void onTransformPerformed(float scaleFactor) {
            // Runs on every transform; the zoom display is refreshed only when the fragment is
            // visible or marked visible to the user.
            mPlayer.m();
            if (mUserVisibleHint || isVisible()) {
                mOsdController.refreshZoomDisplay();
            }
        }
    };

    protected View.OnLayoutChangeListener mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            onTextureViewLayoutChanged();
        }
    };

    protected GestureDetectorEx.ExGestureListener mExGestureListener = new GestureDetectorEx.ExGestureListener() {
        @Override
        public void onGestureFinished() {
            // Delay before hiding the indication. Vertical gestures keep 750. Horizontal gestures
            // with a pending seek apply it and keep 750 unless near the end: with duration 10000
            // and target 9500, 9500 + 750 >= 10000 gives 500. Undecided gestures, or horizontal
            // ones with no seek, hide at once.
            long LAST_DIFF = 750;
            long delayMills = LAST_DIFF;
            if (mGestureOrientationVertical != null) {
                if (!mGestureOrientationVertical) {
                    if (mPlaybackProgressSeekPending) {
                        adjustPlaybackProgress(0, true);
                        if (mPendingProgressToApply + LAST_DIFF >= mDuration) {
                            delayMills = mDuration - mPendingProgressToApply;
                        }
                    } else {
                        delayMills = 0;
                    }
                }
            } else {
                delayMills = 0;
            }
            // Clearing these lets the next gesture start undecided and skip its first eight
            // scrolls again.
            mGestureOrientationVertical = null;
            mExGestureHandler.hideIndication(delayMills);
            mConsumedScrolls = 0;
        }

        @Override
        public void onMultiTouchStateChanged(boolean multiTouch) {
            mIsMultiTouch = multiTouch;
            // Going multi-touch ends the one-finger gesture at once, committing any pending seek.
            // The second call then hides the indication with no delay, replacing the delay
            // onGestureFinished chose.
            if (multiTouch) {
                onGestureFinished();
                mExGestureHandler.hideIndication(0L);
            }
        }

    };

    /**
     * Settings are read once per instance, so changes made later are not seen by an existing
     * fragment.
     */
    public PlayerBaseFragment() {
        mGestureDetectLine = OmniApp.getExGestureDetectingArea();
        mExtenedGestureEnabled = OmniApp.isExtendedGestureEnabled();
    }

    private void adjustBrightness(float diff) {
        mExGestureHandler.adjustBrightness(diff);
    }

    private void adjustVolume(int diff) {
        mExGestureHandler.adjustVolume(diff);
    }

    /**
     * GestureDetector reports distanceX as previous minus current position, so a negative diff
     * (finger moving right) moves the target forward one step. A positive diff moves it back. The
     * size of diff does not matter, only its sign.
     */
    private void adjustPlaybackProgress(int diff, boolean apply) {

        if (mPlayer == null) {
            return;
        }
        mDuration = mPlayer.C();

        // The zero placeholder and early return also keep the final percentage from dividing by a
        // zero mDuration; the pending flag is left as it was.
        if (mPlayer.s() || mDuration == 0) {
            mExGestureHandler.showProgressIndication(
                    "00:00 / 00:00",
                    diff < 0);
            return;
        }

        if (!apply) {
            if (!mPlaybackProgressSeekPending) {
                mExGestureHandler.beforeAdjustProgress();
                // The seek starts from the value of B() at the first step of the gesture.
                mPendingProgressToApply = mPlayer.B();

                if (mDuration >= 60 * 1000) {
                    mStep = 1000;
                } else {
                    mStep = mDuration / 100;
                    if (mStep < 25) {
                        mStep = 25;
                    }
                }
            }
            mPlaybackProgressSeekPending = true;

            mPendingProgressToApply += (diff < 0) ? mStep : -mStep;
            mPendingProgressToApply = Math.max(0, Math.min(mPendingProgressToApply, mDuration));
            mExGestureHandler.showProgressIndication(
                    String.format(Locale.getDefault(), "%s / %s",
                            StringUtils.standardTimeString(mPendingProgressToApply),
                            StringUtils.standardTimeString(mDuration)),
                    diff < 0);
        } else {
            // Applying only clears the flag and notifies the handler; the adjustProgress call
            // below passes the last target.
            mPlaybackProgressSeekPending = false;
            mExGestureHandler.afterAdjustProgress();
        }

        // Percentage of the target; for example 4500 of 30000 gives 15. The product is computed in
        // long before the division.
        mExGestureHandler.adjustProgress((int) (100 * mPendingProgressToApply / mDuration));
    }

    /**
     * Runs after every layout change of the texture view but acts only once per configuration
     * change, after the new layout is in place.
     */
    protected void onTextureViewLayoutChanged() {
        if (mShouldResetAfterLayoutChange) {
            mPlayer.g();
            mShouldResetAfterLayoutChange = false;
        }
    }

    public d getPlayer() {
        return mPlayer;
    }

    @Override
    public void onScaleExceedDisplayBounds(boolean willExceed) {
        mUseScrollForPanning = willExceed;
    }

    /**
     * No-op here; subclasses override it to apply the color.
     */
    public void setPlayerCanvasColor(int canvasColor) {
        // sub classes need to do the actual implementation
    }

    public void setLoadingProgressEnabled(boolean enabled) {
        mLoadingProgressEnabled = enabled;
    }
}
