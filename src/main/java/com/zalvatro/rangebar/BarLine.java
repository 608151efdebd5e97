/*
 * Draws horizontal segments at a fixed y with one rounded, antialiased paint: from a given x to a
 * thumb, between two thumbs, or between two thumbs with a vertical tick. Each thumb's x comes from
 * ThumbView.getX, which returns its center.
 */
package com.zalvatro.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

public class BarLine {

    private final Paint paint;
    private final float lineY;

    public BarLine(Context context, float y, float lineWeight, int strokeColor) {
        context.getResources();
        this.paint = new Paint();
        paint.setColor(strokeColor);
        paint.setStrokeWidth(lineWeight);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        this.lineY = y;
    }

    public void drawLineToThumb(Canvas canvas, float startX, ThumbView thumb) {
        canvas.drawLine(startX, lineY, thumb.getX(), lineY, paint);
    }

    public void drawLineBetween(Canvas canvas, ThumbView startThumb, ThumbView endThumb) {
        canvas.drawLine(startThumb.getX(), lineY, endThumb.getX(), lineY, paint);
    }

    public void drawLineWithTick(Canvas canvas, ThumbView startThumb, ThumbView endThumb, float tickX) {
        canvas.drawLine(startThumb.getX(), lineY, endThumb.getX(), lineY, paint);
        // The tick spans 10 pixels above and below the line, 20 in all.
        canvas.drawLine(tickX, lineY - 10.f,
                tickX, lineY + 10.f, paint);

    }
}
