/*
 * Binds one GifContentItem to a grid cell. It shows a "+N" badge when the folder holds more items,
 * a small video or GIF type icon, a favorite star, and a thumbnail that Glide loads as a bitmap.
 * setItemContent chooses the thumbnail URI and the star's state by item kind. It relies on the
 * child views that onFinishInflate looks up, so it must be called after inflation.
 */
package com.zalvatro.omnigif.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalvatro.omnigif.data.GifContentItem;
import com.zalvatro.omnigif.DrawableIds;
import com.zalvatro.omnigif.ViewIds;

public class GifGridItemView extends RelativeLayout {
    private ImageView imageView;
    private TextView extraTextView;
    private ImageView favoriteFlag;
    private ImageView typeIcon;

    public GifGridItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifGridItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        imageView = findViewById(ViewIds.gif_grid_item_image);
        extraTextView = findViewById(ViewIds.gif_grid_item_extratext);
        favoriteFlag = findViewById(ViewIds.gif_grid_item_favorite_flag);
        typeIcon = findViewById(ViewIds.gif_grid_item_type);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // This is the section where URI resolve happens.
    public void setItemContent(GifContentItem contentItem) {
        // The count is shown with a trailing " +", so 3 becomes "3 +". INVISIBLE, not GONE, keeps
        // the badge's space in the layout so nearby views do not shift.
        if (contentItem.getMoreItemsInFolder() > 0) {
            extraTextView.setText(contentItem.getMoreItemsInFolder() + " +");
            extraTextView.setVisibility(View.VISIBLE);
        } else {
            extraTextView.setVisibility(View.INVISIBLE);
        }

        // Video is checked first, so an item that reports both video and GIF gets the video icon.
        // GONE removes the icon's space entirely.
        if (contentItem.isVideo()) {
            typeIcon.setVisibility(View.VISIBLE);
            typeIcon.setImageResource(DrawableIds.ic_video_small);
        } else if (contentItem.isGif()) {
            typeIcon.setVisibility(View.VISIBLE);
            typeIcon.setImageResource(DrawableIds.ic_gif_small);
        } else {
            typeIcon.setVisibility(View.GONE);
        }

        Uri uri;
        // Private items load from the file path directly. Private items and photos hide the
        // favorite flag. Other items show the favorite flag and set the star icon.
        if (contentItem.isPrivate()) {
            // The URI is built by prefixing the stored path with the file scheme.
            uri = Uri.parse("file://" + contentItem.getFilePath());
            favoriteFlag.setVisibility(View.GONE);
        } else if (contentItem.isPhoto()) {
            favoriteFlag.setVisibility(View.GONE);
            uri = contentItem.contentUri();
        } else {
            favoriteFlag.setVisibility(View.VISIBLE);
            if (contentItem.isFavorite())
                favoriteFlag.setImageResource(DrawableIds.vic_menu_star);
            else
                favoriteFlag.setImageResource(DrawableIds.vic_menu_star_border);
            uri = contentItem.contentUri();
        }

        // Glide.with(this) ties the load to this view's lifecycle. Loading into imageView replaces
        // any earlier request on it, which matters when cells are reused for other items.
        Glide.with(this).asBitmap()
                .load(uri)
                .into(imageView)
        ;
    }

    /**
     * The listener is attached even when the star is hidden, and it only fires while the star is
     * visible.
     */
    public void setOnFavoriteFlagOnClickListenter(OnClickListener onClickListener) {
        favoriteFlag.setOnClickListener(onClickListener);
    }
}
