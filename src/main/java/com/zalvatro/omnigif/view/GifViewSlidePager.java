/*
 * A ViewPager whose swiping can be switched off. When the app's extended-gesture setting is on, it
 * also refuses gestures that start in a bottom band of its height, leaving them to other handlers.
 * Both touch handlers share one flag, set on ACTION_DOWN, that records whether the current gesture
 * began in that band. Exceptions from the ViewPager touch handlers are logged and treated as
 * unhandled.
 */
package com.zalvatro.omnigif.view;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import app.download.Analytics;

import com.zalvatro.omnigif.OmniApp;

public class GifViewSlidePager extends ViewPager {
    private boolean swipeEnabled = true;
    private boolean useBottomAreaGesture = true;
    /**
     * The band starts below this fraction of the height. It defaults to 0.8 and is replaced from
     * app settings when the extended gesture is on.
     */
    private float bottomAreaFraction = 0.8f;
    /**
     * Shared by both handlers and set only on ACTION_DOWN, so it holds for the whole gesture.
     */
    private boolean bottomAreaTouched;

    public GifViewSlidePager(Context context, AttributeSet attrs) {
        super(context, attrs);
        useBottomAreaGesture = OmniApp.isExtendedGestureEnabled();
        if (useBottomAreaGesture) {
            bottomAreaFraction = OmniApp.getGifPlayGestureArea();
        }
    }

    public void disableSwipe() {
        swipeEnabled = false;
    }

    public void enableSwipe() {
        // Swiping stays off when the adapter has zero or one page. The adapter must already be
        // set.
        if (getAdapter().getCount() <= 1) {
            return;
        }
        swipeEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (useBottomAreaGesture) {
            // Leave gestures that start in the bottom area to other handlers
            int action = ev.getAction();
            // For example, with height 1000 and fraction 0.8, a DOWN at y 850 marks the gesture,
            // and its later events below y 800 are refused. Events of that gesture that move above
            // the band go on to the pager.
            if (ev.getY() > getHeight() * bottomAreaFraction) {
                if (action == MotionEvent.ACTION_DOWN) {
                    bottomAreaTouched = true;
                }
                if (bottomAreaTouched) {
                    return false;
                }
            }
            else {
                if (action == MotionEvent.ACTION_DOWN) {
                    bottomAreaTouched = false;
                }
            }
        }

        // ViewPager.onInterceptTouchEvent may throw; log and ignore the event
        boolean handled = false;
        // With swiping off, the event is never intercepted, so child views keep receiving it.
        if (swipeEnabled) {
            try {
                handled = super.onInterceptTouchEvent(ev);
            } catch (Exception e) {
                Analytics.logMessage(String.format("Exception: %s when calling ViewPager.onInterceptTouchEvent()", e.getMessage()), false);
            }
        }
        return handled;
    }


    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Do not restore the saved view state
        super.onRestoreInstanceState(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (useBottomAreaGesture) {
            // Ignore gestures that start in the bottom area
            int action = ev.getAction();
            if (ev.getY() > getHeight() * bottomAreaFraction) {
                if (action == MotionEvent.ACTION_DOWN) {
                    bottomAreaTouched = true;
                }
                if (bottomAreaTouched) {
                    return false;
                }
            }
            else {
                if (action == MotionEvent.ACTION_DOWN) {
                    bottomAreaTouched = false;
                }
            }
        }

        // With swiping off, the pager reports the event as unhandled.
        boolean handled = false;
        if (swipeEnabled) {
            try {
                handled = super.onTouchEvent(ev);
            } catch (Exception e) {
                Analytics.logMessage(String.format("Exception: %s when calling ViewPager.onTouchEvent()", e.getMessage()), false);
            }
        }
        return handled;
    }

    /**
     * This overrides the value read from settings at construction. Turning it on here keeps the
     * default fraction of 0.8 if the setting was off.
     */
    public void setUseBottomAreaGesture(boolean useBottomAreaGesture) {
        this.useBottomAreaGesture = useBottomAreaGesture;
    }
}
