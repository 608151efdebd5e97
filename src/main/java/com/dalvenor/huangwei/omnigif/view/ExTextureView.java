/*
 * Shows content in a TextureView that the user can zoom and pan, by building a Matrix and passing
 * it to setTransform. fitContent stores the content size and works out a base scale for each axis
 * from the view and content aspect ratios, then resets the zoom to 1 through
 * setTargetScaleChecked. setTargetScaleChecked rebuilds the matrix from the base scale times the
 * zoom, centres it and adds the stored pan offset. Pinch gestures and ZoomAnimation both change
 * the zoom through setScaleFactor. Single-finger drags, handled only while zoomed past 1, add
 * clamped translations to the existing matrix. fitContent reads the view's current width and
 * height, so its result depends on the view having been laid out.
 */
package com.dalvenor.huangwei.omnigif.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.dalvenor.huangwei.omnigif.TouchGestureDetector;

public class ExTextureView extends TextureView {

    /**
     * The zoom status listener.
     */
    public interface OnTransformListener {
        /**
         * Receives the zoom factor relative to the fitted state (1 means fitted) after each matrix
         * rebuild and after each drag step.
         */
        void onTransform(float scale);
    }

    public interface OnScaleExceedDisplayBoundsListener {
        /**
         * Called on every rebuild, not only when the state changes: true when the zoom is above 1,
         * false otherwise.
         */
        void onScaleExceedBounds(boolean exceedDisplayBounds);
    }

    public interface OnContentSizeInitializedListener {
        /**
         * Fires only from a fitContent call made while both stored content dimensions are still
         * zero or less, and receives the new size.
         */
        void onContentSizeInitialized(float width, float height);
    }

    /**
     * The zooming animation.
     */
    protected static class ZoomAnimation extends Animation implements Animation.AnimationListener {

        /**
         * Each pair of start and end values is interpolated linearly by applyTransformation, for
         * the zoom and for both pan offsets.
         */
        private float startScale;
        private float endScale;
        private ExTextureView view;
        private float startOffsetX;
        private float endOffsetX;
        private float startOffsetY;
        private float endOffsetY;

        ZoomAnimation(ExTextureView view,
                      float startScale, float endScale, float startOffsetX, float endOffsetX, float startOffsetY, float endOffsetY) {
            this.startScale = startScale;
            this.endScale = endScale;
            this.view = view;

            this.startOffsetX = startOffsetX;
            this.endOffsetX = endOffsetX;
            this.startOffsetY = startOffsetY;
            this.endOffsetY = endOffsetY;

            // The animation lasts 160 ms, and it is its own listener so that the view's animating
            // flag stays set for as long as it runs.
            setDuration(160);
            setAnimationListener(this);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // For example, a start of 1 and an end of 3 at interpolatedTime 0.5 give a zoom of 2.
            float scale = startScale + (endScale - startScale) * interpolatedTime;

            // The offsets are written before setScaleFactor so the rebuild reads the interpolated
            // values. setScaleFactor skips the rebuild when the zoom is unchanged, and a zoom of 1
            // or less zeroes the offsets again.
            view.offsetX = (startOffsetX + (endOffsetX - startOffsetX) * interpolatedTime);
            view.offsetY = (startOffsetY + (endOffsetY - startOffsetY) * interpolatedTime);

            view.setScaleFactor(scale);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Clearing animating lets dispatchTouchEvent handle gestures again.
            view.animating = false;
            view.animationFinished = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            view.animating = true;
        }
    }

    /**
     * The absolute translation last put into the matrix, made of the centring base plus the pan
     * offset; drag clamping compares it with the view edges.
     */
    protected float translationX;
    protected float translationY;

    /**
     * The user's pan away from the centred position; it is reset to 0 whenever a rebuild targets a
     * zoom of 1 or less.
     */
    protected float offsetX;
    protected float offsetY;

    /**
     * Per-axis scale set by fitContent; each rebuild multiplies it by the zoom factor.
     */
    protected float baseScaleX = 1f;
    protected float baseScaleY = 1f;

    protected ScaleGestureDetector scaleDetector;
    /**
     * Multiplies the current zoom by the detector's per-event factor, so a zoom of 2 and a factor
     * of 1.1 request 2.2, subject to the clamp in setScaleFactor.
     */
    protected ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();

            setScaleFactor(scaleFactor * factor);

            return true;
        }
    };
    protected TouchGestureDetector gestureDetector;
    /**
     * Rebuilt from scratch by setTargetScaleChecked, while drag steps only add translations to it.
     */
    protected Matrix transformMatrix = new Matrix();
    protected float lastTouchX;
    protected float lastTouchY;
    /**
     * Set on ACTION_DOWN only while zoomed past 1, and cleared on up or cancel.
     */
    protected boolean dragging;
    protected boolean animating;
    protected boolean animationFinished;

    protected float contentWidth;
    protected float contentHeight;
    /**
     * When true, sizes are computed from the view size times the scale; otherwise from the
     * content's own pixel size times the scale.
     */
    protected boolean fitInside;
    protected OnScaleExceedDisplayBoundsListener scaleBoundsListener;

    private OnTransformListener transformListener;

    /**
     * scaleFactor is the zoom relative to the fitted state, and contentInitialScale is the
     * content-to-display ratio that fitContent computes.
     */
    protected float scaleFactor = 1f;
    protected float contentInitialScale = 1f;

    private OnContentSizeInitializedListener contentSizeListener;

    public ExTextureView(Context context) {
        this(context, null);
    }

    public ExTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        scaleDetector = new ScaleGestureDetector(context, scaleListener);
    }

    /**
     * Notifies the bounds listener, resets the matrix, scales it by base scale times target,
     * centres the scaled content and adds the pan offset. It then stores the target as the new
     * zoom and notifies the transform listener.
     */
    private void setTargetScaleChecked(float targetScale) {
        if (this.scaleBoundsListener != null) {
            if (targetScale > 1f) {
                this.scaleBoundsListener.onScaleExceedBounds(true);
            } else {
                this.scaleBoundsListener.onScaleExceedBounds(false);
            }
        }

        if (targetScale <= 1f) {
            offsetX = 0;
            offsetY = 0;
        }

        transformMatrix.reset();

        float absoluteSX = baseScaleX * targetScale;
        float absoluteSY = baseScaleY * targetScale;

        transformMatrix.postScale(absoluteSX, absoluteSY);

        float translationBaseX;
        float translationBaseY;

        if (fitInside) {
            // In this mode the texture covers the view, so the scaled size is the view size times
            // the scale. For example, a width of 1080 at scale 2 gives a half-width of 1080 and a
            // base X of 540 - 1080 = -540.
            float halfSizeWidth = (absoluteSX * getWidth()) / 2f;
            float halfSizeHeight = (absoluteSY * getHeight()) / 2f;

            translationBaseX = getWidth() / 2 - halfSizeWidth;
            translationBaseY = getHeight() / 2 - halfSizeHeight;
        } else {
            // Centres the content's scaled pixel size instead. For example, content 1000 wide at
            // scale 1.08 in a view 1080 wide gives a base X of 0.
            float actualWidth = absoluteSX * contentWidth;
            float actualHeight = absoluteSY * contentHeight;

            translationBaseX = (getWidth() - actualWidth) / 2f;
            translationBaseY = (getHeight() - actualHeight) / 2f;
        }

        // The stored offset is rescaled by target over current zoom. An offset of 100 stored at
        // zoom 2 and rebuilt at zoom 4 contributes 200.
        float translationOffsetX = offsetX * targetScale / scaleFactor;
        float translationOffsetY = offsetY * targetScale / scaleFactor;

        translationX = translationBaseX + translationOffsetX;
        translationY = translationBaseY + translationOffsetY;

        transformMatrix.postTranslate(translationX, translationY);

        setTransform(transformMatrix);

        // This is assigned only after the translation is built, because the offset ratio above
        // needs the previous zoom.
        scaleFactor = targetScale;
        if (transformListener != null) {
            transformListener.onTransform(scaleFactor);
        }
    }

    /**
     * Zooming in animates the pan offsets from 0 to 0, which recentres the content at once.
     * Zooming out, or keeping the same zoom, slides the current pan back to centre.
     */
    public void animateScaleTo(float targetScale) {
        if (targetScale > scaleFactor) {
            this.startAnimation(new ZoomAnimation(this, scaleFactor, targetScale, 0f, 0f, 0f, 0f));
        } else {
            this.startAnimation(new ZoomAnimation(this, scaleFactor, targetScale, offsetX, 0f, offsetY, 0f));
        }
    }

    public void fitContent(float contentWidth, float contentHeight, float initialScale, boolean fitInside) {
        // The fields start at 0, so the listener fires on the first fit and not on later refits.
        if (contentSizeListener != null && this.contentWidth <= 0 && this.contentHeight <= 0) {
            contentSizeListener.onContentSizeInitialized(contentWidth, contentHeight);
        }

        this.contentWidth = contentWidth;
        this.contentHeight = contentHeight;

        // Both axes start at 1, and the fitInside branches below change only one of them, so the
        // other stays 1.
        baseScaleX = 1;
        baseScaleY = 1;

        this.fitInside = fitInside;

        float displayWidth = getWidth();
        float displayHeight = getHeight();

        // The content counts as relatively wider when its height-to-width ratio is below the
        // view's. For a 1080×1920 view and 1000×1000 content, 1.78 > 1, so the width-bound branch
        // runs.
        boolean portrait = displayWidth < displayHeight;
        boolean contentPortrait = displayHeight / displayWidth > contentHeight / contentWidth;

        if ((portrait && contentPortrait) || (!portrait && contentWidth / contentHeight >= (displayWidth / displayHeight))) {
            if (fitInside) {
                // Width-bound fitInside: X stays 1 because the texture already spans the width,
                // and Y is squeezed to the content aspect. For 1080×1920 and 1000×1000 with
                // initialScale 1, baseScaleY = 1.08 × 1000/1920 = 0.5625, which is 1080 px tall,
                // and contentInitialScale = 1.08.
                float scaleRatio = (displayWidth * initialScale) / contentWidth;
                float zoomRatio = contentHeight / displayHeight;

                baseScaleY = scaleRatio * zoomRatio;
                contentInitialScale = baseScaleY * displayHeight / contentHeight;
            } else {
                // Uniform scale so the content width matches the view width, e.g. 1080/1000 = 1.08
                // for both axes.
                baseScaleX = displayWidth / contentWidth;
                baseScaleY = baseScaleX;
                contentInitialScale = baseScaleX;
            }
        } else {
            if (fitInside) {
                // Height-bound fitInside: Y stays 1 and X becomes (displayHeight/contentHeight) ×
                // contentWidth/(displayWidth × initialScale).
                float scaleRatio = displayHeight / contentHeight;
                float zoomRatio = contentWidth / (displayWidth * initialScale);

                baseScaleX = scaleRatio * zoomRatio;
                contentInitialScale = displayWidth * baseScaleX / contentWidth;
            } else {
                baseScaleY = displayHeight / contentHeight;
                baseScaleX = baseScaleY;
                contentInitialScale = baseScaleY;
            }
        }

        // Resets the zoom to 1, which also zeroes the pan offsets and recentres the content.
        setTargetScaleChecked(1f);
    }

    public void setGestureListener(GestureDetector.SimpleOnGestureListener gestureListener, TouchGestureDetector.GestureCallback gestureCallback) {
        // A null listener leaves any earlier detector in place.
        if (gestureListener != null) {
            gestureDetector = new TouchGestureDetector(getContext(), gestureListener, gestureCallback);
        }
    }

    /**
     * Never calls super, so the view's own onTouchEvent and touch listeners are not invoked, and
     * it consumes every event by returning true.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();

        // All input is ignored while a zoom animation runs.
        if (!animating) {
            if (gestureDetector != null) {
                gestureDetector.onTouchEvent(event);
            }

            scaleDetector.onTouchEvent(event);

            float width = getWidth();
            float height = getHeight();

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragging = false;
            } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                // When one of two fingers lifts, the remaining finger becomes the reference so the
                // next drag step doesn't jump. If index 0 lifts, index 1 is used.
                int remainingIndex = event.getActionIndex() == 0 ? 1 : 0;
                lastTouchX = event.getX(remainingIndex);
                lastTouchY = event.getY(remainingIndex);
            }

            // Panning is possible only when zoomed past 1.
            if (scaleFactor > 1f) {
                if (action == MotionEvent.ACTION_MOVE && dragging && event.getPointerCount() == 1) {
                    float contentDisplayWidth;
                    float contentDisplayHeight;

                    // Uses the same size formulas as setTargetScaleChecked, so the clamp matches
                    // what is drawn.
                    if (fitInside) {
                        contentDisplayWidth = width * baseScaleX * scaleFactor;
                        contentDisplayHeight = height * baseScaleY * scaleFactor;
                    } else {
                        contentDisplayWidth = contentWidth * baseScaleX * scaleFactor;
                        contentDisplayHeight = contentHeight * baseScaleY * scaleFactor;
                    }

                    float x = event.getX();
                    float y = event.getY();

                    float offsetX = x - lastTouchX;
                    float offsetY = y - lastTouchY;

                    lastTouchX = x;
                    lastTouchY = y;

                    float finalOffsetX;
                    float finalOffsetY;
                    // An axis moves only when the content overflows the view on it, and the move
                    // is clamped so no gap opens at either edge. For width 1080, content 2160 and
                    // translationX -500, a drag of +600 would reach 100, so it is cut to +500,
                    // leaving translationX at 0.
                    if (translationX < 0 || (translationX + contentDisplayWidth > width)) {
                        if (translationX + offsetX > 0) {
                            finalOffsetX = -translationX;
                        } else if (translationX + offsetX + contentDisplayWidth < width) {
                            finalOffsetX = width - contentDisplayWidth - translationX;
                        } else {
                            finalOffsetX = offsetX;
                        }
                    } else {
                        finalOffsetX = 0f;
                    }

                    if (translationY < 0 || translationY + contentDisplayHeight > height) {
                        if (translationY + offsetY > 0) {
                            finalOffsetY = -translationY;
                        } else if (translationY + offsetY + contentDisplayHeight < height) {
                            finalOffsetY = (height - contentDisplayHeight - translationY);
                        } else {
                            finalOffsetY = offsetY;
                        }
                    } else {
                        finalOffsetY = 0f;
                    }

                    // The translation and the pan offset get the same clamped delta, which keeps
                    // later rebuilds in line with the dragged position.
                    translationX += finalOffsetX;
                    translationY += finalOffsetY;

                    this.offsetX += finalOffsetX;
                    this.offsetY += finalOffsetY;

                    transformMatrix.postTranslate(finalOffsetX, finalOffsetY);
                    setTransform(transformMatrix);

                    if (transformListener != null) {
                        transformListener.onTransform(scaleFactor);
                    }
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    dragging = false;
                } else if (action == MotionEvent.ACTION_DOWN) {
                    dragging = true;
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                }
            }
        } else {
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && animationFinished) {
                animationFinished = false;
                scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
            }
        }

        return true;
    }

    public float getContentInitialScale() {
        return contentInitialScale;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    /**
     * Returns the fitted base scale, not View's scale property.
     */
    @Override
    public float getScaleX() {
        return baseScaleX;
    }

    @Override
    public float getScaleY() {
        return baseScaleY;
    }

    public void setOnContentSizeInitializedListener(OnContentSizeInitializedListener listener) {
        this.contentSizeListener = listener;
    }

    public void setOnScaleExceedDisplayBoundsListener(OnScaleExceedDisplayBoundsListener listener) {
        this.scaleBoundsListener = listener;
    }

    public void setOnTransformListener(OnTransformListener listener) {
        this.transformListener = listener;
    }

    public void setScaleFactor(float newFactor) {
        // Does nothing when the value is unchanged, so no listener is called.
        if (newFactor != scaleFactor) {
            // Clamps to the range 0.125 to 8, except that exactly 1/contentInitialScale passes
            // through. With contentInitialScale 0.1 the value 10 is kept, while 9 becomes 8.
            if (newFactor != 1f / contentInitialScale) {
                newFactor = Math.max(0.125f, Math.min(newFactor, 8.0f));
            }

            setTargetScaleChecked(newFactor);
        }
    }
}
