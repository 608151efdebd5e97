/*
 * ViewPager whose swiping can be switched off, and whose "bottom guard", read from preferences
 * when constructed, refuses gestures that start below a fraction of its height.
 * onInterceptTouchEvent and onTouchEvent apply the same guard before passing events to ViewPager.
 * Exceptions thrown by ViewPager there are logged through Analytics and reported as not handled.
 */
package com.dalvenor.huangwei.omnigif.view;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dalvenor.huangwei.util.Analytics;
import com.dalvenor.huangwei.omnigif.AppPrefs;

public class GifViewSlidePager extends ViewPager {

    /**
     * Set false by disableSwipe and true again by enableSwipe only when there is more than one
     * page.
     */
    private boolean swipeEnabled = true;

    private boolean bottomGuardEnabled = true;
    /**
     * The 0.66 default is replaced from preferences only when the guard is enabled.
     */
    private float bottomThreshold = 0.66f;
    private boolean blockSwipe;

    public GifViewSlidePager(Context context) {
        this(context, null);
    }

    public GifViewSlidePager(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.bottomGuardEnabled = AppPrefs.isBottomGuardEnabled();
        if (this.bottomGuardEnabled) {
            this.bottomThreshold = AppPrefs.getBottomThreshold();
        }
    }

    public void enableSwipe() {
        // Needs an adapter to be set, and with a single page the call leaves swiping as it was.
        if (getAdapter().getCount() > 1) {
            this.swipeEnabled = true;
        }
    }

    public void disableSwipe() {
        this.swipeEnabled = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (this.bottomGuardEnabled) {
            final int action = ev.getAction();
            // For a height of 1000 and threshold 0.66, a touch below y = 660 is guarded.
            // blockSwipe is only set or cleared on ACTION_DOWN, so a gesture that starts low stays
            // refused while it remains in the guarded area, and one that starts high is not
            // blocked when it moves lower.
            if (this.bottomGuardEnabled && ev.getY() > this.getHeight() * bottomThreshold) {

                if (action == MotionEvent.ACTION_DOWN) {
                    this.blockSwipe = true;
                }

                if (this.blockSwipe) {
                    return false;
                }
            } else {
                if (action == MotionEvent.ACTION_DOWN) {
                    this.blockSwipe = false;
                }
            }
        }

        // With swiping disabled every event is refused.
        if (this.swipeEnabled) {
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (Exception ex) {
                Analytics.logError(String.format("Exception: %s when calling ViewPager.onInterceptTouchEvent()", ex.getMessage()), false);
                return false;
            }
        }

        return false;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Passes null instead of the saved state, so ViewPager's saved page state is not applied
        // here.
        super.onRestoreInstanceState(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (this.bottomGuardEnabled) {
            final int action = ev.getAction();
            // Same guard as in onInterceptTouchEvent, so events that reach this method directly
            // are filtered too.
            if (this.bottomGuardEnabled && ev.getY() > this.getHeight() * bottomThreshold) {

                if (action == MotionEvent.ACTION_DOWN) {
                    this.blockSwipe = true;
                }

                if (this.blockSwipe) {
                    return false;
                }
            } else {
                if (action == MotionEvent.ACTION_DOWN) {
                    this.blockSwipe = false;
                }
            }
        }

        if (this.swipeEnabled) {
            try {
                return super.onTouchEvent(ev);
            } catch (Exception ex) {
                Analytics.logError(String.format("Exception: %s when calling ViewPager.onTouchEvent()", ex.getMessage()), false);
                return false;
            }
        }

        return false;
    }
}
