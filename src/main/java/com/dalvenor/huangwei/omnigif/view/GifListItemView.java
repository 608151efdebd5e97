/*
 * Binds a File to a list row: folders get a folder icon with folder padding, and files get an
 * image or generic icon with file padding, an edit indicator and a video marker. Padding values
 * come from setIconPadding and are 0 until it is called. The child views are looked up in
 * onFinishInflate, which must run before setItemFile or the listener setter.
 */
package com.dalvenor.huangwei.omnigif.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.a.a.t;
import com.dalvenor.huangwei.util.FileTypes;
import com.dalvenor.huangwei.omnigif.ResourceIds;

import java.io.File;

public class GifListItemView extends RelativeLayout {

    private ImageView icon;
    private TextView nameText;
    private ImageView editIndicator;
    private ImageView videoIndicator;

    /**
     * Package-private, and 0 unless setIconPadding is called before binding.
     */
    int folderPadding;
    int filePadding;

    public GifListItemView(Context context) {
        super(context);
    }

    public GifListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIconPadding(int folderP, int fileP) {
        folderPadding = folderP;
        filePadding = fileP;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        icon = (ImageView) this.findViewById(ResourceIds.id.item_icon);
        nameText = (TextView) this.findViewById(ResourceIds.id.item_name);
        editIndicator = (ImageView) this.findViewById(ResourceIds.id.item_edit_indicator);
        videoIndicator = (ImageView) this.findViewById(ResourceIds.id.item_video_indicator);
    }

    @SuppressLint("DefaultLocale")
    public void setItemFile(File file) {
        if (file.isDirectory()) {
            // INVISIBLE keeps the edit indicator's space so names line up between folders and
            // files.
            editIndicator.setVisibility(View.INVISIBLE);
            videoIndicator.setVisibility(View.GONE);

            t.a(getContext()).a(icon);
            icon.setImageResource(ResourceIds.drawable.vic_folder_red_ring);
            icon.setPadding(folderPadding, folderPadding, folderPadding, folderPadding);

        } else {
            editIndicator.setVisibility(View.VISIBLE);

            // Lowercasing makes the extension checks ignore case, so "CLIP.GIF" counts as a GIF.
            String nameLowerCase = file.getName().toLowerCase();

            boolean isVideo = FileTypes.isVideo(nameLowerCase);

            // Videos and .gif, .jpg, .jpeg and .png files go through the picture path, and every
            // other file gets the generic file icon.
            if (isVideo || nameLowerCase.endsWith(".gif") || nameLowerCase.endsWith(".jpg")
                    || nameLowerCase.endsWith(".jpeg") || nameLowerCase.endsWith(".png")) {

                t.a(getContext()).a(file.getAbsolutePath())
                        .a(ResourceIds.drawable.ic_filetype_picture)
                        .c()
                        .a(icon);

                // The video marker is shown only for files that FileTypes.isVideo accepts.
                videoIndicator.setVisibility(isVideo ? View.VISIBLE : View.GONE);

            } else {
                t.a(getContext()).a(icon);
                icon.setImageResource(ResourceIds.drawable.vic_file);
                videoIndicator.setVisibility(View.GONE);
            }

            // File padding applies to both file branches, replacing any folder padding set when
            // this row was recycled.
            icon.setPadding(filePadding, filePadding, filePadding, filePadding);
        }

        // The name shown keeps its original case.
        nameText.setText(file.getName());
    }

    public void setOnEditIndicatorClickedListener(OnClickListener onClickListener) {
        editIndicator.setOnClickListener(onClickListener);
    }
}
