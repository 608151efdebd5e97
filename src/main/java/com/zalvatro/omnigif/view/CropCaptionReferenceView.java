/*
 * Draws a preview overlay on top of a content rectangle. Outside the crop area it paints a
 * translucent mask and a white crop frame. Inside the area it draws a centred caption near the
 * bottom with a dashed box around it, and an optional label at the bottom-right corner. The crop
 * edges are fractions of the rectangle given to setBounds, so 0 to 1 spans the full width or
 * height. Every setter stores its arguments and calls invalidate, and onDraw reads them all.
 * Nothing is drawn until setBounds has supplied a rectangle.
 */
package com.zalvatro.omnigif.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.zalvatro.omnigif.ColorRes;

import app.download.ViewUtils;

public class CropCaptionReferenceView extends View {
    /**
     * Crop edges are fractions of the bounds, and the defaults 0, 0, 1, 1 mean no crop, so no mask
     * is drawn.
     */
    private float cropTop = 0;
    private float cropLeft = 0;
    private float cropBottom = 1;
    private float cropRight = 1;
    private Paint maskPaint = new Paint();
    private Paint linePaint = new Paint();
    /**
     * Reused by scratchRect so the four mask rectangles in onDraw need no new objects. Each
     * returned rect is valid only until the next scratchRect call.
     */
    private RectF rectHolder;
    private Rect bounds;
    private String text;
    private TextPaint textPaint;
    private int textColor;
    private int strokeColor;
    private float strokeWidth;
    private int bottomMargin;
    private int horizontalPadding;
    private String label;
    private TextPaint labelPaint;
    private Paint borderPaint;

    public CropCaptionReferenceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropCaptionReferenceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        int maskColor = getContext().getResources().getColor(ColorRes.colorPrimaryDark);
        // ANDing with 0xaaffffff keeps the RGB of the dark primary colour and cuts its alpha. An
        // opaque colour ends up with alpha 0xaa, so the content stays partly visible under the
        // mask.
        maskPaint.setColor(maskColor & 0xaaffffff);
        linePaint.setColor(0xffffffff);

        rectHolder = new RectF();

        borderPaint = new Paint();
        borderPaint.setColor(context.getResources().getColor(ColorRes.colorPrimary));
        borderPaint.setStyle(Style.STROKE);
        borderPaint.setPathEffect(new DashPathEffect(new float[] {16, 16}, 0));
    }

    private RectF scratchRect(float left, float top, float right, float bottom) {
        rectHolder.set(left, top, right, bottom);
        return rectHolder;
    }

    public void setBounds(Rect bounds) {
        this.bounds = bounds;
        invalidate();
    }

    public void setCaption(String text, TextPaint textPaint, int textColor, int strokeColor, float strokeWidth, int bottomMargin, int horizontalPadding) {
        this.text = text;
        this.textPaint = textPaint;
        this.textColor = textColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.bottomMargin = bottomMargin;
        this.horizontalPadding = horizontalPadding;
        invalidate();
    }

    /**
     * An argument of exactly -1 leaves that edge unchanged. For example, setCrop(-1, 0.25f, -1,
     * -1) moves only the top edge to a quarter of the height. No range or ordering check is made
     * on the other values.
     */
    public void setCrop(float l, float t, float r, float b) {
        if (l != -1) {
            cropLeft = l;
        }

        if (t != -1) {
            cropTop = t;
        }

        if (r != -1) {
            cropRight = r;
        }

        if (b != -1) {
            cropBottom = b;
        }

        invalidate();
    }

    public void setLabel(String label, TextPaint textPaint) {
        this.label = label;
        labelPaint = textPaint;
        invalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0x00000000);

        if (bounds == null) {
            return;
        }

        int width = bounds.right - bounds.left;
        int height = bounds.bottom - bounds.top;
        // The mask and frame are skipped when the crop covers the whole bounds.
        if (cropTop != 0 || cropBottom != 1 ||
                cropLeft != 0 || cropRight != 1) {
            // mask left
            canvas.drawRect(scratchRect(bounds.left, bounds.top, bounds.left + width * cropLeft, bounds.bottom), maskPaint);

            // mask right
            canvas.drawRect(scratchRect(bounds.left + width * cropRight, bounds.top, bounds.right, bounds.bottom), maskPaint);

            // mask top
            canvas.drawRect(scratchRect(bounds.left, bounds.top, bounds.right, bounds.top + height * cropTop), maskPaint);

            // mask bottom
            canvas.drawRect(scratchRect(bounds.left, bounds.top + height * cropBottom, bounds.right, bounds.bottom + 1), maskPaint);

            // draw crop frame
            canvas.drawLine(bounds.left + width * cropLeft, bounds.top, bounds.left + width * cropLeft, bounds.bottom, linePaint);
            // The right and bottom lines are pulled in by one pixel so they fall on the last
            // column or row inside the crop, not on the first one outside it.
            canvas.drawLine(bounds.left + width * cropRight - 1, bounds.top, bounds.left + width * cropRight - 1, bounds.bottom, linePaint);
            canvas.drawLine(bounds.left, bounds.top + height * cropTop, bounds.right, bounds.top + height * cropTop, linePaint);
            canvas.drawLine(bounds.left, bounds.top + height * cropBottom - 1, bounds.right, bounds.top + height * cropBottom - 1, linePaint);
        }

        // Converts the crop fractions to pixels. For example, bounds 400 wide with cropLeft 0.25
        // and cropRight 0.75 give cakewidth 200 and cakeLeft bounds.left + 100.
        int cakewidth = (int) ((cropRight - cropLeft) * width);
        int cakeLeft = (int) (bounds.left + cropLeft * width);
        int cakeHeight = (int) ((cropBottom - cropTop) * height);
        int cakeTop = (int) (bounds.top + cropTop * height);

        if (textPaint != null && text != null && !text.isEmpty()) {
            // The style and colour are reset on every draw because the stroke pass below leaves
            // this shared paint in STROKE with the stroke colour.
            textPaint.setStyle(Style.FILL);
            textPaint.setColor(textColor);
            // The caption wraps to the crop width minus the horizontal padding on both sides.
            StaticLayout layout = ViewUtils.createStaticLayout(text, (cakewidth - horizontalPadding * 2), Alignment.ALIGN_CENTER, textPaint);
            float tx = cakeLeft + (cakewidth - layout.getWidth()) / 2f;
            // Places the bottom of the caption bottomMargin pixels above the bottom crop edge.
            float ty = cakeTop + cakeHeight - layout.getHeight() - bottomMargin;
            canvas.save();
            canvas.translate(tx, ty);

            // The dashed box is drawn in the translated coordinates, so it outlines the caption
            // layout exactly.
            canvas.drawRect(0, 0, layout.getWidth(), layout.getHeight(), borderPaint);
            layout.draw(canvas);

            // The outline pass runs only when a stroke colour is set and differs from the fill. A
            // new layout is built because the paint style changed, and it is drawn over the filled
            // text.
            if (strokeColor != 0 && strokeColor != textColor) {
                textPaint.setStyle(Style.STROKE);
                textPaint.setStrokeWidth(strokeWidth);
                textPaint.setColor(strokeColor);
                layout = ViewUtils.createStaticLayout(text, (cakewidth - horizontalPadding * 2), Alignment.ALIGN_CENTER, textPaint);
                layout.draw(canvas);
            }
            canvas.restore();
        }

        if (labelPaint != null && label != null && !label.isEmpty()) {
            Rect textBound = new Rect();

            labelPaint.getTextBounds(label, 0, label.length(), textBound);

            // Right-aligns the label inside the crop, inset by half its text size. Its baseline
            // sits half the text height above the crop bottom.
            float tx = cakeLeft + cakewidth - textBound.width() - labelPaint.getTextSize() / 2f;
            float ty = cakeTop + cakeHeight - textBound.height() / 2f;

            labelPaint.setStyle(Style.FILL);
            canvas.drawText(label, tx, ty, labelPaint);
        }
    }
}
