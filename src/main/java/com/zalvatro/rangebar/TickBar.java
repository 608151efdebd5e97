/*
 * Draws a straight track and evenly spaced tick circles from startX to startX plus barLength at a
 * fixed y, and snaps thumbs to the nearest tick. numSegments counts ticks, so the bar has
 * numSegments minus one gaps. getIndexForThumb rounds a thumb's center x to a tick index, and
 * getXForThumb maps that index back to an x.
 */
package com.zalvatro.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

public class TickBar {

    private final Paint trackPaint;
    private final Paint tickPaint;
    private final float barY;
    private final float startX;
    private final float endX;
    private float segmentWidth;
    private int segments;
    private final float tickRadius;

    public TickBar(Context context, float startX, float barY, float barLength, int numSegments, float tickRadius, int tickColor, float tickStrokeWidth, int barStrokeColor) {
        this.startX = startX;
        this.endX = startX + barLength;
        this.barY = barY;
        // Example: numSegments 5 and barLength 400 give 4 gaps of width 100; numSegments 1 gives 0
        // gaps and an infinite float segmentWidth.
        this.segments = numSegments - 1;
        this.segmentWidth = barLength / this.segments;
        this.tickRadius = tickRadius;

        trackPaint = new Paint();
        trackPaint.setColor(barStrokeColor);
        trackPaint.setStrokeWidth(tickStrokeWidth);
        trackPaint.setAntiAlias(true);

        tickPaint = new Paint();
        tickPaint.setColor(tickColor);
        tickPaint.setStrokeWidth(tickStrokeWidth);
        tickPaint.setAntiAlias(true);
    }

    public void drawTrack(Canvas canvas) {
        canvas.drawLine(startX, barY, endX, barY, trackPaint);
    }

    public void drawTicks(Canvas canvas) {
        // The loop draws ticks at indexes 0 to segments minus 1, and the last tick is drawn
        // separately at endX.
        for (int i = 0; i < this.segments; i++) {
            float x = startX + (i * segmentWidth);
            canvas.drawCircle(x, barY, tickRadius, tickPaint);
        }
        canvas.drawCircle(endX, barY, tickRadius, tickPaint);
    }

    public float getStartX() {
        return startX;
    }

    public float getEndX() {
        return endX;
    }

    public float getXForThumb(ThumbView thumb) {
        int index = getIndexForThumb(thumb);
        return startX + (index * segmentWidth);
    }

    public int getIndexForThumb(ThumbView thumb) {
        // Adding half a segment before truncating rounds to the nearest tick: with startX 0 and
        // width 100, x 149 gives 199/100 = 1 and x 151 gives 201/100 = 2. There is no clamping, so
        // an x past endX can give an index beyond the last tick.
        float offset = thumb.getX() - startX + (segmentWidth / 2f);
        return (int)(offset / segmentWidth);
    }
}
