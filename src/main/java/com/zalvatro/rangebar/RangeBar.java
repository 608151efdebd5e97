/*
 * Draws a horizontal range selector and turns touches into tick indices. leftIndex and rightIndex
 * hold the state, and updateIndices is the only place they change; it notifies the listener only
 * on a real change. The tick bar, line and thumbs are built from the view size in onSizeChanged.
 * Before the first layout, setters only store indices, and drawing and touches do nothing. During
 * a drag a thumb follows the finger freely and the index is read back from its x; on release,
 * placeThumbs puts both thumbs back on their ticks.
 */
package com.zalvatro.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar of ticks with two pins that select a range of tick indices, or with one seek pin once
 * setSeekPinByValue is used (the left end then stays at index 0). A marker between the pins shows
 * the current position. Pins snap to the nearest tick when released.
 */
public class RangeBar extends View {
    /**
     * With 100 ticks, leftValue equals the left index and rightValue is the right index plus one.
     */
    private static final int DEFAULT_TICK_COUNT = 100;
    private static final int BAR_COLOR = 0xFF9E9E9E;
    private static final int ACCENT_COLOR = 0xFF2196F3;

    public interface RangeBarListener {
        void onRangeChanged(RangeBar rangeBar, int leftIndex, int rightIndex, String leftValue, String rightValue);

        void onTouchStarted(RangeBar rangeBar);

        void onTouchEnded(RangeBar rangeBar);
    }

    /**
     * Adapter for listeners that only need some of the callbacks.
     */
    public static class SimpleRangeBarListener implements RangeBarListener {
        @Override
        public void onRangeChanged(RangeBar rangeBar, int leftIndex, int rightIndex, String leftValue, String rightValue) {
        }

        @Override
        public void onTouchStarted(RangeBar rangeBar) {
        }

        @Override
        public void onTouchEnded(RangeBar rangeBar) {
        }
    }

    /**
     * The index math divides by tickCount and by tickCount - 1, so this value must stay at least
     * 2.
     */
    private final int tickCount = DEFAULT_TICK_COUNT;
    private int leftIndex = 0;
    private int rightIndex = DEFAULT_TICK_COUNT - 1;
    private boolean seekPinOnly;
    /**
     * Negative means no marker. onDraw caps values above 1 at the bar end, and the setter stores
     * the value unclamped.
     */
    private float currentTickPosition = -1;
    private RangeBarListener listener;
    private LabelFormatter formatter;

    private TickBar tickBar;
    private BarLine connectingLine;
    private ThumbView leftThumb;
    private ThumbView rightThumb;
    /**
     * Non-null only between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; MOVE events with no
     * pressed thumb are ignored.
     */
    private ThumbView pressedThumb;
    /**
     * Scales the thumb sizes passed in createThumb.
     */
    private final float density;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
    }

    public int getTickCount() {
        return tickCount;
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    public void setOnRangeBarChangeListener(RangeBarListener listener) {
        this.listener = listener;
    }

    public void setFormatter(LabelFormatter formatter) {
        this.formatter = formatter;
        // Both thumbs are created together at the first layout. Until then the formatter is only
        // stored, and createThumb hands it to them.
        if (leftThumb != null) {
            leftThumb.setFormatter(formatter);
            rightThumb.setFormatter(formatter);
        }
        invalidate();
    }

    /**
     * Moves both pins to the given tick indices (clamped into the bar, left not past right).
     */
    public void setRangePinsByIndices(int left, int right) {
        // Right is clamped first so that left can be clamped against it. For example, (50, 30)
        // gives 30 and 30, and (-5, 200) gives 0 and 99.
        int newRight = clamp(right, 0, tickCount - 1);
        int newLeft = seekPinOnly ? 0 : clamp(left, 0, newRight);
        updateIndices(newLeft, newRight);
        placeThumbs();
    }

    /**
     * Turns the bar into a single seek pin and puts the pin on the tick whose value (a percentage of
     * the bar, the last tick being 100) is nearest to value.
     */
    public void setSeekPinByValue(float value) {
        seekPinOnly = true;
        // For example, value 50 gives round(50 * 100 / 100) - 1 = 49, whose right label reads 50.
        // Value 100 gives 99, and value 0 gives -1, which is clamped to 0.
        setRangePinsByIndices(0, Math.round(value * tickCount / 100f) - 1);
    }

    /**
     * Places the current-position marker at a fraction (0 to 1) of the bar; a negative value hides it.
     */
    public void setCurrentTickPosition(float fraction) {
        currentTickPosition = fraction;
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // onTouchEvent refuses touches while the bar is disabled.
        invalidate();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    // Tick labels are percentages of the bar: the left pin marks where the range starts and the right
    // pin where it ends, so a full range reads 0 to 100.
    private String leftValue() {
        // Integer division. Left index 25 reads 25 and right index 74 reads 75, so the pair reads
        // as the span from 25 to 75.
        return String.valueOf(leftIndex * 100 / tickCount);
    }

    private String rightValue() {
        return String.valueOf((rightIndex + 1) * 100 / tickCount);
    }

    private void updateIndices(int left, int right) {
        // Skipping an unchanged pair stops MOVE events on the same tick from repeating the
        // callback.
        if (left == leftIndex && right == rightIndex) {
            return;
        }
        leftIndex = left;
        rightIndex = right;
        if (listener != null) {
            listener.onRangeChanged(this, leftIndex, rightIndex, leftValue(), rightValue());
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The default height of 64 dp is used when the parent sets no limit and is capped under
        // AT_MOST. The width always takes the spec size.
        int height = (int) dp(64);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Context context = getContext();
        float margin = dp(16);
        // The track sits 16 dp above the bottom and 16 dp in from each side. The line and thumbs
        // share barY so they align with the track.
        float barY = h - dp(16);
        tickBar = new TickBar(context, margin, barY, w - 2 * margin, tickCount, dp(1), BAR_COLOR, dp(2), BAR_COLOR);
        connectingLine = new BarLine(context, barY, dp(3), ACCENT_COLOR);
        // Each size change replaces the thumbs; placeThumbs then restores their x from the stored
        // indices.
        leftThumb = createThumb(context, barY);
        rightThumb = createThumb(context, barY);
        placeThumbs();
    }

    private ThumbView createThumb(Context context, float centerY) {
        ThumbView thumb = new ThumbView(context);
        thumb.init(context, centerY, 12, ACCENT_COLOR, 0xFFFFFFFF, dp(7), ACCENT_COLOR, 0xFFFFFFFF, dp(1),
                8 * density, 14 * density, true);
        thumb.setFormatter(formatter);
        return thumb;
    }

    private float xForIndex(int index) {
        float start = tickBar.getStartX();
        // Linear map in which index 0 is the bar start and tickCount - 1 is the end. With start 48
        // and end 1032, index 50 lands at 48 + 50 * 984 / 99, about 545.0.
        return start + index * (tickBar.getEndX() - start) / (tickCount - 1);
    }

    private void placeThumbs() {
        // Before the first layout there is nothing to move; onSizeChanged calls this once the
        // thumbs exist.
        if (tickBar != null) {
            leftThumb.setX(xForIndex(leftIndex));
            rightThumb.setX(xForIndex(rightIndex));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tickBar == null) {
            return;
        }
        tickBar.drawTrack(canvas);
        tickBar.drawTicks(canvas);
        if (currentTickPosition >= 0) {
            float start = tickBar.getStartX();
            // The fraction is capped at 1 so the marker stays on the bar; 0.5 lands midway between
            // start and end.
            float tickX = start + Math.min(currentTickPosition, 1f) * (tickBar.getEndX() - start);
            connectingLine.drawLineWithTick(canvas, leftThumb, rightThumb, tickX);
        } else {
            connectingLine.drawLineBetween(canvas, leftThumb, rightThumb);
        }
        // Labels are refreshed from the indices on every draw.
        leftThumb.setLabel(leftValue());
        rightThumb.setLabel(rightValue());
        // In seek mode the left thumb keeps index 0 but is not drawn.
        if (!seekPinOnly) {
            leftThumb.draw(canvas);
        }
        rightThumb.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || tickBar == null) {
            return false;
        }
        // Clamping x to the bar keeps a dragged thumb between the ends, while pickThumb gets the
        // raw coordinates.
        float x = Math.max(tickBar.getStartX(), Math.min(tickBar.getEndX(), event.getX()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = pickThumb(event.getX(), event.getY());
                pressedThumb.press();
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the gesture once the drag has
                    // begun.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onTouchStarted(this);
                }
                // The picked thumb jumps to the touch at once, so a tap on the bar moves the
                // chosen pin there.
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    moveThumb(x);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != null) {
                    pressedThumb.release();
                    pressedThumb = null;
                    // Snaps both thumbs onto their ticks after the free drag.
                    placeThumbs();
                    if (listener != null) {
                        listener.onTouchEnded(this);
                    }
                }
                return true;
            default:
                return false;
        }
    }

    // A hit pin wins; otherwise the pin nearest to the touch moves there. A seek bar only has the right pin.
    private ThumbView pickThumb(float x, float y) {
        if (seekPinOnly) {
            return rightThumb;
        }
        boolean leftHit = leftThumb.isHit(x, y);
        boolean rightHit = rightThumb.isHit(x, y);
        if (leftHit != rightHit) {
            return leftHit ? leftThumb : rightThumb;
        }
        // Reached only when both pins or neither are hit. Stacked pins split by side: a touch left
        // of them takes the left pin and any other takes the right, so they can be pulled apart in
        // either direction.
        if (leftThumb.getX() == rightThumb.getX()) {
            return x < leftThumb.getX() ? leftThumb : rightThumb;
        }
        // The comparison is strict, so a tie goes to the right thumb.
        return Math.abs(x - leftThumb.getX()) < Math.abs(x - rightThumb.getX()) ? leftThumb : rightThumb;
    }

    private void moveThumb(float x) {
        // A pin cannot pass the other one.
        if (pressedThumb == leftThumb) {
            // In range mode each pin is capped at the other's x. In seek mode the right thumb can
            // go all the way down to the bar start.
            x = Math.min(x, rightThumb.getX());
        } else if (!seekPinOnly) {
            x = Math.max(x, leftThumb.getX());
        }
        pressedThumb.setX(x);
        // The index is read from the thumb's free x, so it can change on each move before release
        // snaps the thumb.
        int index = tickBar.getIndexForThumb(pressedThumb);
        if (pressedThumb == leftThumb) {
            updateIndices(index, rightIndex);
        } else {
            updateIndices(leftIndex, index);
        }
        invalidate();
    }
}
