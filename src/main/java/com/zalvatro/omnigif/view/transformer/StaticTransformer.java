package com.zalvatro.omnigif.view.transformer;

import android.view.View;

/**
 * Adds no effect: with translation fixed at zero pages slide normally, and pages a full position
 * away are hidden.
 */
public class StaticTransformer extends BasePageTransformer {
    /**
     * Function contains specific logic to be performed on page when it is scrolled.
     * For this transformer, there's really none, it uses the base default options.
     *
     * @param page     The page that will be scrolled
     * @param position Position of page relative to the current front-and-center position of the Pager. 0 is front and center. 1 one full page position to the right, and -1 is one page position to the left.
     */
    @Override
    protected void transformSpecific(View page, float position) {
        // Do none
    }

    @Override
    public boolean isTranslationFixed() {
        return true;
    }
}
