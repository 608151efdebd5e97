/*
 * Header row for the GIF grid that finds its image and text children by id once inflation
 * finishes. setImage and setText write straight to those children, so they work only after
 * onFinishInflate.
 */
package com.zalvatro.omnigif.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvatro.omnigif.ViewIds;

public class GifGridHeaderView extends LinearLayout {
    private ImageView imageView;
    private TextView textView;

    public GifGridHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The children exist only after inflation, and both fields are null before this runs.
        imageView = findViewById(ViewIds.image_header);
        textView = findViewById(ViewIds.text_header);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setImage(int resId) {
        imageView.setImageResource(resId);
    }

    public void setText(String s) {
        textView.setText(s);
    }
}
