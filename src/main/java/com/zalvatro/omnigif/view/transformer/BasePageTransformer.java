package com.zalvatro.omnigif.view.transformer;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Base class used across the transformers.
 */
public abstract class BasePageTransformer implements ViewPager.PageTransformer {
    /**
     * Base reset first, then the subclass, then extras, so each step overrides the one before.
     */
    @Override
    public void transformPage(View page, float position) {
        applyBaseTransform(page, position);
        transformSpecific(page, position);
        applyExtras(page, position);
    }

    /**
     * Function contains specific logic to be performed on page when it is scrolled
     * @param page The page that will be scrolled
     * @param position Position of page relative to the current front-and-center position of the Pager. 0 is front and center. 1 one full page position to the right, and -1 is one page position to the left.
     */
    protected abstract void transformSpecific(View page, float position);

    /**
     * Extra logic to be applied to the transformation, can be implemented in the child but is optional
     * @param page The page that will be scrolled
     * @param position Position of page relative to the current front-and-center position of the Pager. 0 is front and center. 1 one full page position to the right, and -1 is one page position to the left.
     */
    protected void applyExtras(View page, float position) {}

    /**
     * Function contains basic logic that is common across all transformers.
     * Resets rotation, scale, pivot and translation, and applies the alpha fade.
     * @param page The page that will be scrolled
     * @param position Position of page relative to the current front-and-center position of the Pager. 0 is front and center. 1 one full page position to the right, and -1 is one page position to the left.
     */
    protected void applyBaseTransform(View page, float position) {
        // Read before the reset; a page not yet laid out has width 0 and gets no translation.
        float width = page.getWidth();

        page.setRotationX(0);
        page.setRotationY(0);
        page.setRotation(0);
        page.setScaleX(1);
        page.setScaleY(1);
        // Pivot is reset to the top-left corner; subclasses that scale about the centre must set
        // their own pivot.
        page.setPivotX(0);
        page.setPivotY(0);
        page.setTranslationY(0);
        // -width * position cancels the pager's own offset, so the page stays pinned; at position
        // 0.5 on a 400 px page this is -200 px.
        page.setTranslationX(isTranslationFixed() ? 0f : -width * position);
        if (isAlphaFadeEnabled()) {
            // Pages a full position or more away are hidden; every page in between is fully
            // opaque.
            page.setAlpha(position <= -1.0f || position >= 1.0f ? 0 : 1);
        } else {
            page.setAlpha(1);
        }
    }

    /**
     * If an "alpha fade" should be applied to the item when scrolling
     * @return if the alpha fade should be applied on all implementations of transformer
     */
    protected boolean isAlphaFadeEnabled() {
        return true;
    }

    /**
     * If the base transform leaves the x translation at zero, so pages slide normally
     * instead of being pinned in place while swiping
     * @return true to leave the x translation at zero
     */
    protected boolean isTranslationFixed() {
        return false;
    }
}
