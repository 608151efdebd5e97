package com.zalvatro.omnigif.view.transformer;

import android.view.View;

public class ScrollTransformer extends BasePageTransformer {
    @Override
    protected void transformSpecific(View page, float position) {
        // Pages on the left slide away; the others stay pinned in place
        page.setTranslationX(position < 0f ? 0f : -page.getWidth() * position);
    }
}
