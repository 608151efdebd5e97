package com.zalvatro.rangebar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * View used to draw thumbs of the RangeBar and keep track of their state.
 */
class ThumbView extends View {

	private boolean pressed = false;

	private Drawable icon;
	private float offsetY;
	private float radius;
	private ColorFilter colorFilter;
	private float hitRadius;

	private Resources resources;
	private Paint strokePaint;
	private Paint fillPaint;
	private Paint textPaint;
	private Rect bounds = new Rect();
	private float textPadding;
	private float centerX;
	private float centerY;
	private int iconSize;
	private String label;
	private LabelFormatter formatter;
	private float density;
	private float minTextSize = 8.0f;
	private float maxTextSize = 24.0f;
	private boolean showAlways;
	private boolean forceVisible = false;

	public ThumbView(Context context) {
		super(context);
	}

	/**
	 * Measures at size 10, then scales so the text takes about 8/10 of width. The size is clamped
	 * in dp and converted back to px. For example, width 60 measured at 40 gives 12 px, which is 6
	 * at density 2, then clamped to minTextSize.
	 */
	private void fitText(Paint paint, String text, float width) {
		paint.setTextSize(10);
		float textSize = (8 * width) / paint.measureText(text);
		textSize /= density;

		if (textSize < minTextSize) {
			textSize = minTextSize;
		} else if (textSize > maxTextSize) {
			textSize = maxTextSize;
		}
		paint.setTextSize(textSize * density);
	}

	/**
	 * Initializes thumb
	 *
	 * @param context: Context for resources
	 * @param centerY: Vertical position of the thumb
	 * @param iconSizeDp: Size of the label icon in dp, -1 for the default
	 * @param iconColor: Color filter applied to the icon
	 * @param textColor: Color of the label text
	 * @param radius: Radius of thumb circle
	 * @param color: Color of the circle
	 * @param stroke: Color of the circle outline
	 * @param strokeWeight: Thickness of the circle outline
	 */
	public void init(Context context,
					 float centerY,
					 float iconSizeDp,
					 int iconColor,
					 int textColor,
					 float radius,
					 int color,
					 int stroke,
					 float strokeWeight,
					 float minTextSize,
					 float maxTextSize,
					 boolean showAlways) {

		resources = context.getResources();
		icon = ContextCompat.getDrawable(context, R.drawable.rotate);
		density = getResources().getDisplayMetrics().density;
		// The limits are divided by density because fitText compares against them in dp.
		this.minTextSize = minTextSize / density;
		this.maxTextSize = maxTextSize / density;
		this.showAlways = showAlways;

		// Offsets and the icon size are truncated to whole pixels.
		offsetY = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
		this.radius = radius;
		textPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.5f, resources.getDisplayMetrics());
		// -1 selects the 18 dp default size.
		if (iconSizeDp == -1) {
			this.iconSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, resources.getDisplayMetrics());
		} else {
			this.iconSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iconSizeDp, resources.getDisplayMetrics());
		}
		int textSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, resources.getDisplayMetrics());
		textPaint = new Paint();
		textPaint.setColor(textColor);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);

		fillPaint = new Paint();
		fillPaint.setColor(color);
		fillPaint.setAntiAlias(true);
		// A zero weight leaves strokePaint null; draw checks for that before drawing the outline.
		if (strokeWeight != 0) {
			strokePaint = new Paint();
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setColor(stroke);
			strokePaint.setStrokeWidth(strokeWeight);
			strokePaint.setAntiAlias(true);
		}
		colorFilter = new LightingColorFilter(iconColor, iconColor);
		hitRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) Math.max(36, this.iconSize), resources.getDisplayMetrics());
		this.centerY = centerY;
	}

	public boolean isHit(float x, float y) {
		// The y test is shifted up by offsetY, so the hit square sits over the label above the
		// circle rather than on the circle.
		return Math.abs(x - centerX) <= hitRadius &&
				Math.abs(y - centerY + offsetY) <= hitRadius;
	}

	/**
	 * Marks the thumb as pressed and makes its label visible
	 */
	public void press() {
		pressed = true;
		// Only release clears pressed; forceVisible is never reset, so the label stays shown after
		// the first press.
		forceVisible = true;
	}

	/**
	 * Draw the thumb circles, icon and text
	 */
	@Override
	public void draw(Canvas canvas) {
		if (strokePaint != null) {
			canvas.drawCircle(centerX, centerY, radius, strokePaint);
		}
		canvas.drawCircle(centerX, centerY, radius, fillPaint);

		// The label is drawn only when iconSize is positive and either the thumb has been pressed
		// or showAlways is true.
		if (iconSize > 0 && (forceVisible || showAlways)) {
			// The icon box is 2*iconSize wide and tall, with its bottom edge offsetY above the
			// thumb centre.
			bounds.set((int)centerX - iconSize, (int) centerY - iconSize * 2 - (int) offsetY, (int) centerX + iconSize, (int) centerY - (int) offsetY);
			icon.setBounds(bounds);

			// With no formatter, label must be non-null before a draw that shows it, because
			// fitText measures it.
			String displayText = label;
			if (formatter != null) {
				displayText = formatter.format(displayText);
			}

			// This uses the icon's width; the next line overwrites bounds with the text bounds.
			fitText(textPaint, displayText, bounds.width());
			// The icon already copied its bounds, so reusing this Rect does not move the icon.
			textPaint.getTextBounds(displayText, 0, displayText.length(), bounds);

			textPaint.setTextAlign(Paint.Align.CENTER);
			icon.setColorFilter(colorFilter);
			icon.draw(canvas);

			// The baseline sits iconSize + offsetY above the centre, then drops by textPadding.
			canvas.drawText(displayText,
					centerX,
					centerY - iconSize - offsetY + textPadding,
					textPaint);
		}
		super.draw(canvas);
	}

	/**
	 * Marks the thumb as released
	 */
	public void release() {
		pressed = false;
	}

	public void setFormatter(LabelFormatter formatter) { this.formatter = formatter; }

	public void setIconMetrics(float size, float offset) {
		// Values are truncated to ints and a redraw is requested.
		offsetY = (int) offset;
		iconSize = (int) size;
		invalidate();
	}

	/**
	 * Returns the thumb's centre, not the View's position; TickBar and BarLine read thumb
	 * positions through this.
	 */
	@Override
	public float getX() {
		return centerX;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @return whether thumb has been pressed
	 */
	@Override
	public boolean isPressed() {
		return pressed;
	}

	@Override
	public void setX(float x) {
		// Only records the centre; it neither moves the View nor requests a redraw.
		centerX = x;
	}
}
