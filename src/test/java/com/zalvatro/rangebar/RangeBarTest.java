/*
 * Robolectric tests drive a RangeBar laid out at 1032 by 100 pixels with synthetic touches and
 * check its pin indices against the events its listener logs. layoutBar installs a listener that
 * appends every range change, as "left-right leftValue-rightValue", plus "start" and "end" around
 * a touch, to the shared events list. Each test clears that list before the step it inspects.
 * touch sends a single MotionEvent at y = 84, so the touches differ only in x.
 */
package com.zalvatro.rangebar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** The pin index rules the editor's clip, crop and scale bars rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RangeBarTest {
    /**
     * JUnit makes a new instance for each test method, so this log starts empty in each test;
     * within a test it must still be cleared before a checked step.
     */
    private final ArrayList<String> events = new ArrayList<>();

    private RangeBar layoutBar() {
        RangeBar bar = new RangeBar(RuntimeEnvironment.getApplication());
        bar.setOnRangeBarChangeListener(new RangeBar.RangeBarListener() {
            @Override
            public void onRangeChanged(RangeBar rangeBar, int leftIndex, int rightIndex, String leftValue, String rightValue) {
                events.add(leftIndex + "-" + rightIndex + " " + leftValue + "-" + rightValue);
            }

            @Override
            public void onTouchStarted(RangeBar rangeBar) {
                events.add("start");
            }

            @Override
            public void onTouchEnded(RangeBar rangeBar) {
                events.add("end");
            }
        });
        // Measuring and laying out exactly gives getWidth() 1032, and the touch positions below
        // are computed from that width; a view that is not laid out has width 0.
        bar.measure(View.MeasureSpec.makeMeasureSpec(1032, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 1032, 100);
        return bar;
    }

    private static void touch(RangeBar bar, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant and metaState is 0, so each call is an
        // independent one-pointer event.
        bar.onTouchEvent(MotionEvent.obtain(now, now, action, x, 84, 0));
    }

    @Test
    public void pinsKeepTheirOrderAndReportTheRange() {
        RangeBar bar = layoutBar();
        assertEquals(100, bar.getTickCount());
        // Indices given out of order are expected to leave both pins on the lower one, 10, not to
        // swap them.
        bar.setRangePinsByIndices(30, 10);
        assertEquals(10, bar.getLeftIndex());
        assertEquals(10, bar.getRightIndex());

        // Dragging the left pin past the right one stops it there; the change is reported as
        // the range of tick indices and as percentages of the bar.
        events.clear();
        bar.setRangePinsByIndices(20, 60);
        // x = 1032 / 2 - 300 = 216; the assertions below show that this press takes the left pin,
        // at index 20, and not the right one, at 60.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f - 300);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() - 10);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() - 10);
        assertEquals(60, bar.getLeftIndex());
        assertEquals(60, bar.getRightIndex());
        // The first event comes from setRangePinsByIndices itself, before any touch. The strings
        // show the left value equal to the left index but the right value as right index + 1, so
        // index 60 gives 61.
        assertEquals("20-60 20-61", events.get(0));
        assertEquals("start", events.get(1));
        // A drag may report any number of intermediate changes between "start" and "end", so only
        // the last change before "end" is checked.
        assertEquals("60-60 60-61", events.get(events.size() - 2));
        assertEquals("end", events.get(events.size() - 1));
        // Pressed pins show their labels.
        bar.setCurrentTickPosition(0.5f);
        // No assertion follows; the step passes as long as drawing onto a 1032 by 100 bitmap does
        // not throw.
        bar.draw(new Canvas(Bitmap.createBitmap(1032, 100, Bitmap.Config.ARGB_8888)));

        // A disabled bar ignores touches.
        bar.setEnabled(false);
        touch(bar, MotionEvent.ACTION_DOWN, 20);
        assertEquals(60, bar.getLeftIndex());

        // Pins on one tick part again: a touch to their left takes the left pin.
        bar.setEnabled(true);
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f - 300);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f - 300);
        // Only "< 60" is checked, so the test does not depend on which tick x = 216 maps to.
        assertTrue(bar.getLeftIndex() < 60);
        assertEquals(60, bar.getRightIndex());
    }

    @Test
    public void seekPinByValueMovesOnlyTheRightPin() {
        RangeBar bar = layoutBar();
        bar.setSeekPinByValue(50f);
        assertEquals(0, bar.getLeftIndex());
        // Value 50 lands on index 49, which matches the value = index + 1 mapping seen in the
        // events above, while the left pin stays at 0.
        assertEquals(49, bar.getRightIndex());
        // A touch at the left end moves the seek pin, not a left pin.
        touch(bar, MotionEvent.ACTION_DOWN, 0);
        touch(bar, MotionEvent.ACTION_UP, 0);
        assertEquals(0, bar.getLeftIndex());
        assertEquals(0, bar.getRightIndex());
    }
}
