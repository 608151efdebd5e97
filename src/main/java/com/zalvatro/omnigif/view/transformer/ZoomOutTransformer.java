package com.zalvatro.omnigif.view.transformer;

import android.view.View;

/**
 * The left page slides away normally while the page on the right stays pinned
 * in place, fading and scaling in.
 */
public class ZoomOutTransformer extends BasePageTransformer {
    /**
     * Smallest scale of the entering page: at position 1 it is 0.75, at 0.5 it is 0.875.
     */
    private static final float THRESHOLD = 0.75f;

    @Override
    protected boolean isTranslationFixed() {
        return true;
    }

    @Override
    protected void transformSpecific(View page, float position) {
        if (position <= 0) {
            // Left page (current page when scroll left)
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);

        } else if (position <= 1) {
            // Right page, the one entering
            float scale = (THRESHOLD + (1 - THRESHOLD) * (1 - Math.abs(position)));
            page.setAlpha(1 - position);
            page.setPivotY(0.5f * page.getHeight());
            // Pins the entering page in place, so only its scale and alpha change.
            page.setTranslationX(page.getWidth() * -position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
