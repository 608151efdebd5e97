/*
 * A GestureDetector that also reports two things before normal gesture handling: when the pointer
 * count changes between one and more than one, and when the final finger lifts.
 */
package com.zalvatro.omnigif;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class MultiTouchGestureDetector extends GestureDetector {
    public interface MultiTouchListener {
        void onMultiTouchChanged(boolean isMultiTouchNow);
        void onTouchUp();
    }

    private boolean multiTouch;
    private MultiTouchListener listener;

    public MultiTouchGestureDetector(Context context, OnGestureListener onGestureListener, MultiTouchListener listener) {
        super(context, onGestureListener);
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean newMultiTouch = event.getPointerCount() > 1;
        // Fires only when the count crosses that line. Going from 1 to 2 pointers reports true,
        // from 2 to 3 reports nothing, and dropping back to 1 reports false.
        if (newMultiTouch != multiTouch) {
            multiTouch = newMultiTouch;
            if (listener != null)
                listener.onMultiTouchChanged(newMultiTouch);
        }

        // getAction is compared unmasked, so only the final ACTION_UP matches. ACTION_POINTER_UP,
        // with its pointer-index bits, does not.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (listener != null) {
                listener.onTouchUp();
            }
        }
        return super.onTouchEvent(event);
    }
}
