/*
 * Shows content in a TextureView scaled to fit, and supports pinch zoom, panning while zoomed in,
 * and animated zooms, all through one Matrix handed to setTransform. setContentSize stores the
 * source size, then updateFitScale picks per-axis fit factors and initialScale, and updateMatrix
 * rebuilds the matrix centred in the view. Gestures and animations then post-multiply that same
 * matrix through scaleAt and clampTranslate. They keep centerX/centerY, displayWidth/displayHeight
 * and screenScale in step with it. invalidate and getBitmap stamp times that waitForNewFrame
 * compares, so a capturing thread can wait for a newer frame.
 */
package com.zalvatro.omnigif.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.zalvatro.omnigif.MultiTouchGestureDetector;

public class ExTextureView extends TextureView {
    private static final String TAG = "ExTextureView";

    public interface ContentSizeListener {
        void onContentSizeInitialized(float w, float h);
    }

    public interface ScaleBoundsListener {
        void onScaleBoundsExceeded(boolean exceeded);
    }

    public interface TransformListener {
        void onTransformEnd();

        void onScaleChanged(float scale);
    }

    /**
     * Animates screenScale from startScale to endScale around a fixed pivot over 240 ms. When it
     * starts it sets the view's animating flag, which makes dispatchTouchEvent swallow input. When
     * it ends it clears animating, sets animationEnded and reports onTransformEnd.
     */
    protected static class ZoomAnimation extends Animation implements Animation.AnimationListener {
        private ExTextureView view;
        private float startScale;
        private float endScale;
        private float pivotX;
        private float pivotY;

        ZoomAnimation(ExTextureView v, float sc, float ec, float px, float py) {
            view = v;
            startScale = sc;
            endScale = ec;
            pivotX = px;
            pivotY = py;

            setDuration(240);
            setAnimationListener(this);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float s = startScale + (endScale - startScale) * interpolatedTime;
            // scaleAt multiplies onto the current zoom, so the target absolute scale is divided by
            // the present one. For example, at screenScale 1.5 with s = 2 this applies about 1.33.
            view.scaleAt(s / view.screenScale, pivotX, pivotY);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            view.animating = false;
            view.animationEnded = true;
            if (view.transformListener != null)
                view.transformListener.onTransformEnd();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            view.animating = true;
        }
    }

    private TransformListener transformListener;

    private ContentSizeListener contentSizeListener;
    protected ScaleBoundsListener scaleBoundsListener;

    private boolean transformLocked;

    /**
     * The source width is already multiplied by sizeRatio, and the height is stored as given. Both
     * stay 0 until setContentSize runs, and other methods test them for that.
     */
    private float sourceWidth;
    private float sourceHeight;

    /**
     * These are the sizes the fit factors multiply to give the displayed size. They hold the view
     * size in fillWidth mode and the raw content size otherwise.
     */
    private float baseWidth;
    private float baseHeight;
    private boolean fillWidth;

    /**
     * fitScaleX/Y come from updateFitScale. screenScale is the user zoom on top of them, where 1
     * means fitted.
     */
    private float fitScaleX = 1.0f;
    private float fitScaleY = 1.0f;
    private float screenScale = 1.0f;

    /**
     * These track the displayed content rectangle in view pixels. They must stay consistent with
     * the matrix, because the clamping and recentring code reads them rather than the matrix.
     */
    private float displayWidth;
    private float displayHeight;
    private float centerX;
    private float centerY;

    private float rotation = 0.0f;

    private boolean contentReady;
    private float initialScale = 1.0f;

    private float sizeRatio = 1.0f;

    /**
     * invalidate notifies on this lock, and waitForNewFrame waits on it.
     */
    private final Object frameLock = new Object();
    private long invalidateTime;
    private long bitmapTime;

    protected boolean dragging;
    protected boolean scaling;
    protected boolean animating;
    protected boolean animationEnded;
    protected float touchDownX;
    protected float touchDownY;

    /**
     * Each onScale applies the detector's incremental factor, because scaleAt multiplies onto the
     * current zoom. Setting scaling blocks single-finger drag until ACTION_UP.
     */
    protected ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaling = true;
            float sf = detector.getScaleFactor();
            scaleAt(sf, detector.getFocusX(), detector.getFocusY());
            return true;
        }
    };

    protected MultiTouchGestureDetector gestureHelper;

    private Matrix matrix = new Matrix();
    protected ScaleGestureDetector scaleDetector;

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
     * Applies a drag offset only on axes where the content overflows the view, and limits it so no
     * edge is pulled inside the view. For example, in a 1000-wide view with content spanning -200
     * to 1200, a drag of +300 is cut to +200 so the left edge lands at 0. Axes where the content
     * fits get 0.
     */
    private void clampTranslate(float translateX, float translateY) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();

        float left = centerX - displayWidth / 2;
        float top = centerY - displayHeight / 2;
        float right = left + displayWidth;
        float bottom = top + displayHeight;

        if (left < 0 || right > viewWidth) {
            if (left + translateX > 0) {
                translateX = -left;
            } else if (right + translateX < viewWidth) {
                translateX = viewWidth - right;
            }
        } else {
            translateX = 0;
        }

        if (top < 0 || bottom > viewHeight) {
            if (top + translateY > 0) {
                translateY = -top;
            } else if (bottom + translateY < viewHeight) {
                translateY = viewHeight - bottom;
            }
        } else {
            translateY = 0;
        }

        if (translateX != 0 || translateY != 0) {
            matrix.postTranslate(translateX, translateY);
            setTransform(matrix);
            centerX += translateX;
            centerY += translateY;

            if (transformListener != null) {
                transformListener.onScaleChanged(screenScale);
            }
        }
    }

    /**
     * Resets screenScale to 1 and chooses fit factors by comparing aspect ratios, swapping view
     * width and height when rotated. Without fillWidth it keeps the aspect and fits the limiting
     * side. For example, a 400x300 source in an 800x800 view has ratio 1.33 ≥ 1, so both factors
     * are 800/400 = 2 and the content shows at 800x600.
     */
    private void updateFitScale() {
        float viewWidth = getWidth();
        float viewHeight = getHeight();

        if (rotation != 0) {
            float tmpWidth = viewWidth;
            viewWidth = viewHeight;
            viewHeight = tmpWidth;
        }

        screenScale = 1;
        float imgWidth = sourceWidth;
        float imgHeight = sourceHeight;
        float imgRatio = imgWidth / imgHeight;
        float viewRatio = viewWidth / viewHeight;
        if (imgRatio >= viewRatio) {
            // In fillWidth mode, baseWidth/baseHeight are the view size. The factors therefore
            // stretch that view-sized surface back to the source aspect, and initialScale is the
            // source-to-screen pixel ratio.
            if (fillWidth) {
                if (rotation == 0) {
                    fitScaleX = 1;
                    fitScaleY = viewWidth / viewHeight * imgHeight / imgWidth;

                    initialScale = viewWidth / imgWidth;
                } else {
                    fitScaleX = viewRatio;
                    fitScaleY = imgHeight / imgWidth;
                    initialScale = viewWidth / imgWidth;
                }
            } else {
                fitScaleX = fitScaleY = viewWidth / imgWidth;
                initialScale = fitScaleX;
            }
        } else {
            if (fillWidth) {
                if (rotation == 0) {
                    fitScaleY = 1;
                    fitScaleX = viewHeight / viewWidth * imgWidth / imgHeight;

                    initialScale = viewHeight / imgHeight;
                } else {
                    fitScaleY = viewHeight / viewWidth;
                    fitScaleX = imgWidth / imgHeight;
                    initialScale = viewHeight / imgHeight;
                }
            } else {
                fitScaleX = fitScaleY = viewHeight / imgHeight;
                initialScale = fitScaleY;
            }
        }
    }

    /**
     * Rebuilds the matrix from scratch. It scales by the fit factors times screenScale, rotates
     * about the origin, then translates so the content centre lands on the view centre. When
     * rotated, the displayed width and height swap.
     */
    private void updateMatrix() {
        matrix.reset();

        float viewWidth = getWidth();
        float viewHeight = getHeight();

        matrix.postScale(fitScaleX * screenScale, fitScaleY * screenScale);
        matrix.postRotate(rotation);

        // These locals shadow the fields and hold the content centre before the final translate.
        // For a 90-degree turn, rotating about the origin maps the content to x in [-displayWidth,
        // 0], so the centre is (-displayWidth/2, displayHeight/2).
        float centerX, centerY;
        if (rotation == 0) {
            displayWidth = baseWidth * fitScaleX * screenScale;
            displayHeight = baseHeight * fitScaleY * screenScale;
            centerX = displayWidth / 2;
            centerY = displayHeight / 2;
        } else {
            displayWidth = baseHeight * fitScaleY * screenScale;
            displayHeight = baseWidth * fitScaleX * screenScale;
            centerX = -displayWidth + displayWidth / 2;
            centerY = 0 + displayHeight / 2;
        }

        this.centerX = viewWidth / 2;
        this.centerY = viewHeight / 2;

        matrix.postTranslate(this.centerX - centerX, this.centerY - centerY);

        setTransform(matrix);
    }

    /**
     * Scales by the relative factor s about the focus point and moves the tracked centre the same
     * way. For example, centre 500 and focus 300 with s = 2 give 700. screenScale and the
     * displayed size are multiplied by s as well.
     */
    private void scaleAt(float s, float targetX, float targetY) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();

        // Scale around the focus point.
        matrix.postScale(s, s, targetX, targetY);

        // Calculate new image center.
        float ic2x = (centerX - targetX) * s + targetX;
        float ic2y = (centerY - targetY) * s + targetY;

        screenScale *= s;
        displayWidth *= s;
        displayHeight *= s;

        float l2 = ic2x - displayWidth / 2;
        float t2 = ic2y - displayHeight / 2;
        float r2 = l2 + displayWidth;
        float b2 = t2 + displayHeight;

        // Check if pan is necessary.
        float dx = 0, dy = 0;
        // An axis no larger than the view is recentred. On a larger axis, any edge that moved
        // inside the view is pushed back, so zoomed content always covers the view on that axis.
        if (displayWidth <= viewWidth) {
            dx = viewWidth / 2 - ic2x;
        } else if (l2 > 0) {
            dx = -l2;
        } else if (r2 < viewWidth) {
            dx = viewWidth - r2;
        }

        if (displayHeight <= viewHeight) {
            dy = viewHeight / 2 - ic2y;
        } else if (t2 > 0) {
            dy = -t2;
        } else if (b2 < viewHeight) {
            dy = viewHeight - b2;
        }

        if (dx != 0 || dy != 0) {
            matrix.postTranslate(dx, dy);

            ic2x += dx;
            ic2y += dy;
        }

        this.centerX = ic2x;
        this.centerY = ic2y;

        setTransform(matrix);

        // The listener gets true whenever the zoom is above the fitted size.
        if (scaleBoundsListener != null) {
            if (screenScale > 1) {
                scaleBoundsListener.onScaleBoundsExceeded(true);
            } else {
                scaleBoundsListener.onScaleBoundsExceeded(false);
            }
        }

        if (transformListener != null) {
            transformListener.onScaleChanged(screenScale);
        }
    }

    /**
     * Clamps the relative factor to [1/8, 8], except when it equals 1/initialScale exactly. After
     * a reset to fit, that factor gives one source pixel per screen pixel. For example, with
     * initialScale 0.05 the factor 20 passes even though it exceeds 8.
     */
    private void setScaleFactor(float scale) {
        if (scale != (1.0f / initialScale)) {
            scale = Math.max(1 / 8f, Math.min(scale, 8));
        }
        scaleAt(scale, getWidth() / 2, getHeight() / 2);
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();

        // While a zoom animation runs, every touch event is consumed without reaching the
        // detectors.
        if (animating) {
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && animationEnded) {

                // Refresh ScaleGestureDetector.
                animationEnded = false;
                scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
            }

            return true;
        }

        if (gestureHelper != null) {
            gestureHelper.onTouchEvent(event);
        }

        scaleDetector.onTouchEvent(event);

        // Drag image.
        if (screenScale > 1 && event.getPointerCount() == 1) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                scaling = false;
            } else if (action == MotionEvent.ACTION_DOWN) {
                dragging = true;

                touchDownX = event.getX();
                touchDownY = event.getY();
            } else if (action == MotionEvent.ACTION_MOVE) {
                // A MOVE is ignored if no DOWN was seen while zoomed, or if a pinch is in
                // progress.
                if (!dragging || scaling) {
                    return true;
                }

                float x = event.getX();
                float y = event.getY();
                if (x != touchDownX || y != touchDownY) {
                    // Applies only the delta since the last event and moves the anchor to the
                    // current point, so clampTranslate always receives small increments.
                    clampTranslate(x - touchDownX, y - touchDownY);

                    touchDownX = x;
                    touchDownY = y;
                }
            }
        }

        // On the UP that ends a pinch, onTransformEnd is reported once and scaling is cleared.
        if (action == MotionEvent.ACTION_UP) {
            if (scaling) {
                if (transformListener != null) {
                    transformListener.onTransformEnd();
                }
                scaling = false;
            }
        }

        return true;
    }

    /**
     * Calls super directly because the overridden setTransform ignores calls while locked. The
     * matrix keeps changing with gestures, so unlockTransform can reapply it.
     */
    public void lockTransform() {
        transformLocked = true;
        post(() -> ExTextureView.super.setTransform(new Matrix()));
    }

    public boolean isContentReady() {
        return contentReady;
    }

    /**
     * Stamps the capture time so that waitForNewFrame waits for an invalidate that comes after
     * this capture.
     */
    @Override
    public Bitmap getBitmap(Bitmap bitmap) {
        Bitmap bmp = super.getBitmap(bitmap);
        bitmapTime = android.os.SystemClock.uptimeMillis();
        return bmp;
    }

    public PointF getContentCenter() {
        return new PointF(centerX, centerY);
    }

    /**
     * Built from the tracked centre and size and truncated to ints, not read back from the matrix.
     */
    public Rect getContentDisplayBonds() {
        int l = (int) (centerX - displayWidth / 2);
        int t = (int) (centerY - displayHeight / 2);
        int r = (int) (l + displayWidth);
        int b = (int) (t + displayHeight);

        return new Rect(l, t, r, b);
    }

    public float getContentInitialScale() {
        return initialScale;
    }

    public float getContentRotation() {
        return rotation;
    }

    /**
     * The source-to-screen pixel scale: the fit scale times the user zoom.
     */
    public float getContentScale() {
        return initialScale * screenScale;
    }

    /**
     * Overrides View's scale property getters to return the fit factors, so any caller of
     * getScaleX/getScaleY gets these values.
     */
    @Override
    public float getScaleX() {
        return fitScaleX;
    }

    @Override
    public float getScaleY() {
        return fitScaleY;
    }

    public float getScreenScaleFactor() {
        return screenScale;
    }

    /**
     * Records when the last frame was invalidated and wakes any thread blocked in waitForNewFrame.
     */
    @Override
    public void invalidate() {
        super.invalidate();

        synchronized (frameLock) {
            invalidateTime = android.os.SystemClock.uptimeMillis();
            frameLock.notifyAll();
        }
    }

    /**
     * The width is multiplied by ratio before fitting, so 100x100 with ratio 1.5 fits as 150x100.
     * The size listener fires only when the stored sizes are still at most 0, which in practice
     * means the first call. Each call resets the zoom to fit. In fillWidth mode it reads the
     * current view size, so the view must already be laid out.
     */
    public void setContentSize(float width, float height, float ratio, boolean fillWidth) {
        if (contentSizeListener != null && sourceWidth <= 0 && sourceHeight <= 0) {
            contentSizeListener.onContentSizeInitialized(width, height);
        }

        sizeRatio = ratio;

        sourceWidth = width * ratio;
        sourceHeight = height;

        fitScaleX = 1;
        fitScaleY = 1;

        this.fillWidth = fillWidth;

        if (fillWidth) {
            baseWidth = getWidth();
            baseHeight = getHeight();
        } else {
            baseWidth = width;
            baseHeight = height;
        }

        updateFitScale();
        updateMatrix();

        contentReady = true;
    }

    public void unlockTransform() {
        transformLocked = false;
        post(() -> ExTextureView.super.setTransform(matrix));
    }

    public void setGestureListener(GestureDetector.SimpleOnGestureListener listener, MultiTouchGestureDetector.MultiTouchListener multiTouchListener) {
        if (listener != null) {
            gestureHelper = new MultiTouchGestureDetector(getContext(), listener, multiTouchListener);
        }
    }

    /**
     * scale is the target absolute screenScale, not a relative factor. The call is ignored until
     * both the view and the content have a size.
     */
    public void animateScale(float scale, float targetX, float targetY) {
        if (getWidth() <= 0 || getHeight() <= 0 || sourceWidth <= 0 || sourceHeight <= 0) {
            return;
        }

        ZoomAnimation anim = new ZoomAnimation(this, screenScale, scale, targetX, targetY);

        startAnimation(anim);
    }

    public void markBitmapTaken() {
        bitmapTime = SystemClock.uptimeMillis();
    }

    public void waitForNewFrame() throws InterruptedException {
        // Waits up to 200 ms for a frame newer than the last bitmap taken.
        if(invalidateTime> bitmapTime) {
            Log.d(TAG, "waitForNewFrame: new frame is already there.");
            return;
        }

        synchronized (frameLock) {
            if(invalidateTime> bitmapTime) {
                Log.d(TAG, "waitForNewFrame: new frame becomes ready when we get into synchronized block");
                return;
            }

            Log.d(TAG, String.format("Wait for new frame, last invalidateTime=%d, last getBmpTime=%d", invalidateTime, bitmapTime));
            frameLock.wait(200);
        }
    }

    /**
     * Resets to fit first, so the relative factor passed to setScaleFactor becomes the absolute
     * screenScale, subject to its clamp.
     */
    public void setAbsoluteScaleFactor(float scale) {
        // Fit full image.
        updateFitScale();
        updateMatrix();

        // Restore scale factor
        setScaleFactor(scale);
    }

    public void setContentRotation(float rotation) {
        // Setting the same rotation again does nothing. A change also discards any zoom, because
        // setContentSize refits the content.
        if (rotation != this.rotation) {
            this.rotation = rotation;
            // Re-fits with the new rotation; the stored width already holds the ratio, so it is
            // divided out before being passed back.
            setContentSize(sizeRatio > 0 ? sourceWidth / sizeRatio : sourceWidth, sourceHeight, sizeRatio, fillWidth);

            if (transformListener != null) {
                transformListener.onScaleChanged(screenScale);
            }
        }
    }

    public void setOnContentSizeInitializedListener(ContentSizeListener listener) {
        contentSizeListener = listener;
    }

    public void setOnScaleExceedDisplayBoundsListener(ScaleBoundsListener listener) {
        scaleBoundsListener = listener;
    }

    public void setOnTransformListener(TransformListener listener) {
        transformListener = listener;
    }

    /**
     * Every matrix change in this class passes through here, so while the transform is locked the
     * surface keeps showing the identity transform.
     */
    @Override
    public void setTransform(Matrix transform) {
        if (!transformLocked) {
            super.setTransform(transform);
        }
    }
}
