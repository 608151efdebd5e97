/*
 * A RelativeLayout list item that shows one GIF frame: a Glide-loaded thumbnail, a position and
 * duration label, optional delay and caption texts, and selection and delete markers. Instances
 * come from create(), which inflates the item layout; onFinishInflate() then finds the child
 * views, so the other methods only work on views built that way. bindFrame() updates the label on
 * every call but reloads the image only when the path changes. setSelected() insets the image by a
 * padding derived from its margin.
 */
package com.zalvatro.omnigif;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import app.download.StringUtils;

@SuppressLint("DefaultLocale")
public class GifFrameItemView extends RelativeLayout {
    private ImageView frameImage;
    private TextView frameInfo;
    private TextView frameDelay;
    private TextView frameCaption;
    private ImageView selectionIndicator;
    private ImageView deleteIndicator;

    /**
     * Path last requested into frameImage. It starts null, so the first bindFrame always loads.
     */
    private String framePath;

    /**
     * Image padding used while selected, set in onFinishInflate to four times the image's left
     * margin.
     */
    private int selectedPadding;

    public GifFrameItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifFrameItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("InflateParams")
    public static GifFrameItemView create(Context context) {
        // With a null parent the root's layout attributes are not turned into LayoutParams, which
        // resize() can supply later. The cast requires the layout root to be this class.
        return (GifFrameItemView) LayoutInflater.from(context).inflate(LayoutIds.gif_frame_item, null) ;
    }

    /**
     * The format picked from frameIndex pads the one-based row number to the same digit count as
     * frameIndex. For example, rowIndex 6 and frameIndex 120 choose "%03d" and give "007/120"
     * followed by two tabs and the formatted duration.
     */
    public void bindFrame( int rowIndex, int frameIndex, int totalDelay, String filePath) {
        String frameFormat = (frameIndex >= 10 && frameIndex <100)? "%02d" :
                (frameIndex >=100 && frameIndex <1000) ? "%03d" : "%d";

        this.frameInfo.setText(String.format( frameFormat + "/%d\t\t%s" ,rowIndex+ 1, frameIndex,
                StringUtils.formatDuration(totalDelay)));

        // The label is refreshed before this check so it stays current even when the image is
        // unchanged. filePath must not be null.
        if (filePath.equals(framePath)) return;

        framePath = filePath;

        Glide.with(this).load(framePath)
                .placeholder(DrawableIds.ic_filetype_picture)
                .centerCrop()
                .into(frameImage);


    }

    /**
     * Plain ViewGroup.LayoutParams carry no margins.
     */
    public void resize(int newWidth, int newHeight) {
        this.setLayoutParams(new ViewGroup.LayoutParams(newWidth, newHeight));
    }

    public void  showCaption(boolean show, String caption) {
        if (show) {
            frameCaption.setVisibility(VISIBLE);

            frameCaption.setText(String.format("%s", caption));
        } else {
            // INVISIBLE keeps the caption's space in the layout. The indicators use GONE instead.
            frameCaption.setVisibility(INVISIBLE);
        }

    }

    public void showDelay(boolean show, int delay) {
        if (show) {
            frameDelay.setVisibility(VISIBLE);
            frameDelay.setText(String.format("%d ms", delay));
        } else {
            frameDelay.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        this.frameImage = (ImageView) findViewById(ViewIds.frame_image);
        this.frameInfo = (TextView) findViewById(ViewIds.frame_info);
        this.frameDelay = (TextView)findViewById(ViewIds.frame_delay) ;
        this.frameCaption = (TextView)findViewById(ViewIds.frame_caption);
        this.selectionIndicator = (ImageView) findViewById(ViewIds.selection_indicator);
        this.deleteIndicator = (ImageView) findViewById(ViewIds.delete_indicator);

        // The cast assumes the image's parent is a RelativeLayout.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) frameImage.getLayoutParams();

        // For example, a 4 px margin gives 16 px of padding when selected.
        this.selectedPadding = lp.leftMargin *4;

    }

    public void setHasSelection(boolean b) {
        selectionIndicator.setVisibility(b ? VISIBLE : GONE);
    }

    public void setMarkForDelete(boolean b) {
        deleteIndicator.setVisibility(b ? VISIBLE: GONE);
    }

    @Override
    public void setSelected(boolean selected) {

        // Only the icon and padding change here; whether the indicator shows at all is set by
        // setHasSelection.
        selectionIndicator.setImageResource( selected? DrawableIds.vic_round_checked : DrawableIds.vic_round_uncheck);
        final int padding = ( selected)? selectedPadding : 0;
        frameImage.setPadding(padding,padding,padding, padding);

    }

}
