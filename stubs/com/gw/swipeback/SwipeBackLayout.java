package com.gw.swipeback;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;

/**
 * Stand-in for the swipe-to-close layout (GongWen's SwipeBackLayout, served by no Maven registry),
 * with only the members the app calls. It wraps an activity's content; dragging the content in the
 * direction mode's way moves it with a fading dark mask behind, and a drag released past the swipe
 * back factor (a fraction of the size) slides it out and reports the swipe as finished.
 */
public class SwipeBackLayout extends FrameLayout {

    /** Direction modes: the edge the content is dragged away from. */
    public static final int FROM_LEFT = 1;
    public static final int FROM_RIGHT = 2;
    public static final int FROM_BOTTOM = 4;
    public static final int FROM_TOP = 8;

    public interface OnSwipeBackListener {
        /** @param swipeBackFraction how far the content has moved, 0 to 1 of the layout's size */
        void onViewPositionChanged(View view, float swipeBackFraction, float swipeBackFactor);

        /** @param isEnd true when the content was swiped out, false when it went back */
        void onViewSwipeFinished(View view, boolean isEnd);
    }

    private static final int EDGE_SIZE_DP = 24;

    private final ViewDragHelper dragHelper;
    private View content;
    private int directionMode = FROM_LEFT;
    private boolean swipeFromEdge;
    private int maskAlpha = 125;
    private float swipeBackFactor = 0.5f;
    private float swipeBackFraction;
    private boolean swipedOut;
    private boolean touchFromEdge;
    private OnSwipeBackListener listener;

    public SwipeBackLayout(Context context) {
        super(context);
        setWillNotDraw(false);
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
    }

    /** Moves the activity's content into this layout, which takes its place in the window. */
    public void attachToActivity(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        decor.removeView(decorChild);
        addView(decorChild);
        content = decorChild;
        decor.addView(this);
    }

    public void setDirectionMode(int directionMode) {
        this.directionMode = directionMode;
    }

    /** When true, only a drag that starts at the edge of the direction mode moves the content. */
    public void setSwipeFromEdge(boolean swipeFromEdge) {
        this.swipeFromEdge = swipeFromEdge;
    }

    /** Alpha (0-255) of the dark mask behind the content before it moves. */
    public void setMaskAlpha(int maskAlpha) {
        this.maskAlpha = Math.max(0, Math.min(255, maskAlpha));
    }

    public void setSwipeBackFactor(float swipeBackFactor) {
        this.swipeBackFactor = Math.max(0f, Math.min(1f, swipeBackFactor));
    }

    public void setSwipeBackListener(OnSwipeBackListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchFromEdge = isAtEdge(ev.getX(), ev.getY());
        }
        if (content == null || (swipeFromEdge && !touchFromEdge)) {
            return false;
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (content == null || (swipeFromEdge && !touchFromEdge)) {
            return super.onTouchEvent(ev);
        }
        dragHelper.processTouchEvent(ev);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawColor(Color.argb((int) (maskAlpha * (1 - swipeBackFraction)), 0, 0, 0));
        super.dispatchDraw(canvas);
    }

    private boolean isAtEdge(float x, float y) {
        float edge = EDGE_SIZE_DP * getResources().getDisplayMetrics().density;
        switch (directionMode) {
            case FROM_RIGHT:
                return x >= getWidth() - edge;
            case FROM_TOP:
                return y <= edge;
            case FROM_BOTTOM:
                return y >= getHeight() - edge;
            default:
                return x <= edge;
        }
    }

    private boolean isHorizontal() {
        return directionMode == FROM_LEFT || directionMode == FROM_RIGHT;
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == content;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return isHorizontal() ? getWidth() : 0;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return isHorizontal() ? 0 : getHeight();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            if (directionMode == FROM_LEFT) {
                return Math.max(0, Math.min(left, getWidth()));
            }
            if (directionMode == FROM_RIGHT) {
                return Math.min(0, Math.max(left, -getWidth()));
            }
            return 0;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            if (directionMode == FROM_TOP) {
                return Math.max(0, Math.min(top, getHeight()));
            }
            if (directionMode == FROM_BOTTOM) {
                return Math.min(0, Math.max(top, -getHeight()));
            }
            return 0;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            swipeBackFraction = isHorizontal()
                    ? Math.abs(left) / (float) Math.max(1, getWidth())
                    : Math.abs(top) / (float) Math.max(1, getHeight());
            if (listener != null) {
                listener.onViewPositionChanged(changedView, swipeBackFraction, swipeBackFactor);
            }
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            swipedOut = swipeBackFraction >= swipeBackFactor;
            int left = 0;
            int top = 0;
            if (swipedOut) {
                switch (directionMode) {
                    case FROM_LEFT: left = getWidth(); break;
                    case FROM_RIGHT: left = -getWidth(); break;
                    case FROM_TOP: top = getHeight(); break;
                    default: top = -getHeight(); break;
                }
            }
            dragHelper.settleCapturedViewAt(left, top);
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE && swipeBackFraction > 0 && listener != null) {
                listener.onViewSwipeFinished(content, swipedOut);
            }
        }
    }
}
