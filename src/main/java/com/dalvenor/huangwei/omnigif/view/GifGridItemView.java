/*
 * Binds a GifContentItem to a grid cell: a "N +" count for folders with more items, a badge for
 * the video or GIF type, a favourite star and an image URI. Each call sets every visibility
 * explicitly, so a recycled cell shows no state left over from its previous item. The children are
 * looked up in onFinishInflate, which must have run before setItemContent or the favourite
 * listener setter is called.
 */
package com.dalvenor.huangwei.omnigif.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.a.a.t;
import com.dalvenor.huangwei.omnigif.data.GifContentItem;
import com.dalvenor.huangwei.omnigif.ResourceIds;

public class GifGridItemView extends RelativeLayout {

    private ImageView itemImage;
    private TextView extraText;
    private ImageView favoriteFlag;
    private ImageView typeIcon;

    public GifGridItemView(Context context) {
        this(context, null, 0);
    }

    public GifGridItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifGridItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        itemImage = (ImageView) this.findViewById(ResourceIds.id.gif_grid_item_image);
        extraText = (TextView) this.findViewById(ResourceIds.id.gif_grid_item_extratext);
        favoriteFlag = (ImageView) this.findViewById(ResourceIds.id.gif_grid_item_favorite_flag);
        typeIcon = (ImageView) this.findViewById(ResourceIds.id.gif_grid_item_type);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setItemContent(GifContentItem item) {
        // For example, 5 more items shows "5 +". INVISIBLE rather than GONE keeps the label's
        // space in the layout.
        if (item.getMoreItemsInFolder() > 0) {
            extraText.setText(String.valueOf(item.getMoreItemsInFolder()) + " +");
            extraText.setVisibility(View.VISIBLE);
        } else {
            extraText.setVisibility(View.INVISIBLE);
        }

        // Video is checked first, so an item flagged as both video and GIF gets the video badge.
        if (item.isVideo()) {
            typeIcon.setVisibility(View.VISIBLE);
            typeIcon.setImageResource(ResourceIds.drawable.ic_video_small);
        } else if (item.isGif()) {
            typeIcon.setVisibility(View.VISIBLE);
            typeIcon.setImageResource(ResourceIds.drawable.ic_gif_small);
        } else {
            typeIcon.setVisibility(View.GONE);
        }

        Uri imageUri;
        // Private items use the omnigif scheme with "v/" for video or "i/" otherwise, followed by
        // the file path, and never show the star.
        if (item.isPrivate()) {
            imageUri = Uri.parse((item.isVideo() ? "omnigif://v/" : "omnigif://i/") + item.getFilePath());
            favoriteFlag.setVisibility(View.GONE);
        } else if (item.isPhoto()) {
            favoriteFlag.setVisibility(View.GONE);
            imageUri = item.contentUri();
        } else {
            // This branch shows the star, since a recycled cell may have hidden it before.
            favoriteFlag.setVisibility(View.VISIBLE);
            // A filled star marks favourites and an outlined star marks the rest.
            if (item.isFavorite()) {
                favoriteFlag.setImageResource(ResourceIds.drawable.vic_menu_star);
            } else {
                favoriteFlag.setImageResource(ResourceIds.drawable.vic_menu_star_border);
            }

            imageUri = item.contentUri();
        }

        t.a(getContext()).a(imageUri).a(360, 360).b().c().a(itemImage);
    }

    /**
     * The listener only gets clicks while the star is visible, which is the case for items that
     * are neither private nor photos.
     */
    public void setOnFavoriteFlagOnClickListenter(OnClickListener listener) {
        favoriteFlag.setOnClickListener(listener);
    }
}
