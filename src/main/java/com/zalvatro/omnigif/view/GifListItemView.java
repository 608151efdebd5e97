/*
 * A file-list row inflated from a layout whose root is this class. onFinishInflate caches the
 * child views and computes the icon paddings, and every setter relies on those cached views.
 * setItemFile chooses among three looks: a folder, a media file with a Glide thumbnail, or a
 * generic file. Glide is cleared on the icon before a static icon is set, so an earlier load for a
 * reused row cannot overwrite it.
 */
package com.zalvatro.omnigif.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.zalvatro.omnigif.DrawableIds;
import com.zalvatro.omnigif.LayoutIds;
import com.zalvatro.omnigif.ViewIds;

import app.download.FileUtils;
import app.download.StringUtils;

import java.io.File;

public class GifListItemView extends RelativeLayout {
    private ImageView fileIconView;
    private ImageView opIndicatorView;
    private ImageView videoIndicatorView;
    private TextView nameView;
    private TextView attrView;

    /**
     * Icon padding in pixels, set in onFinishInflate: 8 dp for folders and 4 dp for files. At
     * density 2.0 that gives 16 and 8.
     */
    int folderPadding;
    int filePadding;

    public GifListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint({"DefaultLocale", "InflateParams"})
    public static GifListItemView inflate(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return (GifListItemView) inflater.inflate(LayoutIds.gif_list_item_activable, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        // The child views are found here, so calling any setter before inflation finishes would
        // hit null fields.
        fileIconView = (ImageView) findViewById(ViewIds.item_icon);
        nameView = (TextView) findViewById(ViewIds.item_name);
        attrView = (TextView) findViewById(ViewIds.item_attr);
        opIndicatorView = (ImageView) findViewById(ViewIds.item_operation_indicator);
        videoIndicatorView = (ImageView) findViewById(ViewIds.item_video_indicator);
        folderPadding = (int)(getResources().getDisplayMetrics().density * 8);
        filePadding = (int)(getResources().getDisplayMetrics().density * 4);
    }

    public void setFileIcon(int resId) {
        fileIconView.setImageResource(resId);
    }

    public void setFileName(String name) {
        nameView.setText(name);
    }

    public void setFileOpIndicatorVisible(boolean visible) {
        opIndicatorView.setVisibility(visible ? VISIBLE : GONE);
    }

    @SuppressLint("DefaultLocale")
    public void setItemFile(File file) {
        boolean isVideo;

        // Folders hide the size text and the video badge. The operation indicator uses INVISIBLE,
        // so it keeps its space and the row layout stays aligned.
        if (file.isDirectory()) {
            this.attrView.setVisibility(View.GONE);
            this.opIndicatorView.setVisibility(View.INVISIBLE);
            this.videoIndicatorView.setVisibility(View.GONE);
            // Cancel any pending thumbnail load for a reused row before showing the folder icon.
            Glide.with(this).clear(this.fileIconView);
            this.fileIconView.setImageResource(DrawableIds.vic_folder_ring);
            this.fileIconView.setPadding(folderPadding, folderPadding, folderPadding, folderPadding);
        } else {
            this.attrView.setVisibility(View.VISIBLE);
            this.attrView.setText(StringUtils.formatFileSize(file.length()));
            this.opIndicatorView.setVisibility(View.VISIBLE);

            // The name is lowercased only for the type checks; the label below uses the original
            // case.
            String name = file.getName().toLowerCase();
            isVideo = FileUtils.isVideoName(name);
            boolean isImage = FileUtils.isImageName(name);
            if (isVideo || isImage) {
                // Images and videos both load as one bitmap, center-cropped into the icon, with a
                // picture placeholder until the load finishes.
                RequestBuilder<?> builder = Glide.with(this)
                        .asBitmap();
                builder.load(file.getAbsolutePath());
                builder
                        .placeholder(DrawableIds.ic_filetype_picture)
                        .centerCrop()
                        .into(this.fileIconView);
                this.videoIndicatorView.setVisibility(isVideo ? View.VISIBLE : View.GONE);

                if (!isVideo) {
                    // Images only: four spaces and "width x height" are appended after the size
                    // text, for example "…    640 x 480".
                    Point size = FileUtils.getImageSize(file.getAbsolutePath());
                    this.attrView.setText(String.format("%s    %d x %d", attrView.getText(), size.x, size.y));
                }
            }
            else {
                // Cancel any pending image load and show the generic file icon
                Glide.with(this).clear(this.fileIconView);
                this.fileIconView.setImageResource(DrawableIds.vic_file);
                this.videoIndicatorView.setVisibility(View.GONE);
            }
            // Thumbnails and the generic icon share the smaller file padding, which replaces any
            // folder padding left from a reused row.
            this.fileIconView.setPadding(filePadding, filePadding, filePadding, filePadding);
        }
        this.nameView.setText(file.getName());
    }

    public void setOnFileOpIndicatorClickedListener(OnClickListener listener) {
        opIndicatorView.setOnClickListener(listener);
    }

    public void setOpIndicatorIcon(int resId) {
        opIndicatorView.setImageResource(resId);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setOpIndicatorOnTouchListener(View.OnTouchListener listener) {
        opIndicatorView.setOnTouchListener(listener);
    }
}
