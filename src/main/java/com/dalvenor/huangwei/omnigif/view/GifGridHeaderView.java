/*
 * Header row holding an image and a text, whose views are looked up once inflation has finished
 * and then updated by setImage and setText. Both setters rely on onFinishInflate having run, since
 * that is the only place the child references are assigned.
 */
package com.dalvenor.huangwei.omnigif.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvenor.huangwei.omnigif.ResourceIds;

public class GifGridHeaderView extends LinearLayout {

    private ImageView headerImage;
    private TextView headerText;

    public GifGridHeaderView(Context context) {
        super(context);
    }

    public GifGridHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        headerImage = (ImageView) this.findViewById(ResourceIds.id.image_header);
        headerText = (TextView) this.findViewById(ResourceIds.id.text_header);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only delegates, so measuring is the same as in LinearLayout.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setImage(int drawableResId) {
        headerImage.setImageResource(drawableResId);
    }

    public void setText(String text) {
        headerText.setText(text);
    }
}
