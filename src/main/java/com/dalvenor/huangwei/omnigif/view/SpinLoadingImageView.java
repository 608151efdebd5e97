/*
 * Draws the image rotated about its centre, ten degrees further on each draw, and schedules a
 * redraw 20 ms later so it keeps spinning; the rotation restarts when the window turns invisible.
 */
package com.dalvenor.huangwei.omnigif.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView which keeps spinning, turning a step further each time it draws itself.
 */
public class SpinLoadingImageView extends ImageView {

    /**
     * Number of draws so far; the rotation in degrees is ten times this.
     */
    private int angle;

    public SpinLoadingImageView(Context context) {
        super(context);
    }

    public SpinLoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinLoadingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Only INVISIBLE resets the rotation; GONE keeps it.
        if(visibility == INVISIBLE){
            angle = 0;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Save and restore keep the rotation away from later drawing on this canvas.
        canvas.save();
        canvas.rotate(angle * 10,getWidth() / 2,getHeight() / 2);
        angle++;
        super.onDraw(canvas);
        canvas.restore();
        postInvalidateDelayed(20);
    }
}
