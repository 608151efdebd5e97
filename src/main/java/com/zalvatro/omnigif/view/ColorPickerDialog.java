/*
 * Lets the user pick a packed ARGB color from four seek bars in an AlertDialog. The fluent setters
 * store the title, starting color, optional negative button and callback; they must be called
 * before show(), which reads them. Once the dialog is visible, the show listener splits color into
 * four 0–255 channels and uses them to set the bars, their number labels and a preview view.
 * Dragging a bar replaces that channel's byte in color and repaints the preview. OK hands the
 * current color to the callback.
 */
package com.zalvatro.omnigif.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalvatro.omnigif.LayoutIds;
import com.zalvatro.omnigif.StringResourceIds;
import com.zalvatro.omnigif.ViewIds;

@SuppressLint("DefaultLocale")
public class ColorPickerDialog implements SeekBar.OnSeekBarChangeListener {
    private Context context;
    private String title;
    private String negativeText;
    /**
     * These views are looked up only in the show listener, so they stay null until the dialog has
     * been shown; onProgressChanged depends on that.
     */
    private TextView alphaValueView;
    private TextView greenValueView;
    private TextView redValueView;
    private TextView blueValueView;
    private View previewView;
    /**
     * Packed ARGB value with alpha in the top byte; it is 0 unless setColor is called, and the
     * bars edit it in place.
     */
    private int color;
    private DialogInterface.OnClickListener negativeListener;
    private OnColorSelectedListener colorSelectedListener;

    public ColorPickerDialog(Context context) {
        this.context = context;
    }

    public ColorPickerDialog setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
        return this;
    }

    public ColorPickerDialog setOnColorSelectedListener(OnColorSelectedListener listener) {
        colorSelectedListener = listener;
        return this;
    }

    public ColorPickerDialog setColor(int color) {
        this.color = color;
        return this;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags change the color; progress set from code is ignored.
        if (!fromUser) return;

        int id = seekBar.getId();
        if (id == ViewIds.color_picker_bar_A) {
            alphaValueView.setText(String.format("%d", progress));
            // Clear the alpha byte, then OR in the new one; the mask keeps only the low 8 bits of
            // progress. For example, progress 128 gives 0x80000000, so 0x00FF0000 becomes
            // 0x80FF0000.
            color &= (0x00FFFFFF);
            color |= ((progress << 24) & 0xFF000000);
        } else if (id == ViewIds.color_picker_bar_R) {
            redValueView.setText(String.format("%d", progress));
            color &= (0xFF00FFFF);
            color |= ((progress << 16) & 0x00FF0000);
        } else if (id == ViewIds.color_picker_bar_G) {
            greenValueView.setText(String.format("%d", progress));
            color &= (0xFFFF00FF);
            color |= ((progress << 8) & 0x0000FF00);
        } else if (id == ViewIds.color_picker_bar_B) {
            blueValueView.setText(String.format("%d", progress));
            color &= (0xFFFFFF00);
            color |= (progress & 0x000000FF);
        }
        // The preview is repainted after any bar change, so it always matches color.
        previewView.setBackgroundColor(color);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public ColorPickerDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setView(LayoutIds.color_picker);
        builder.setTitle(title);
        // OK reports whatever color holds when it is tapped, including every bar edit made so far.
        builder.setPositiveButton(StringResourceIds.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (colorSelectedListener != null) {
                    colorSelectedListener.onColorSelected(color);
                }
            }
        });
        // The negative button is added only when both its text and its listener were set.
        if (negativeText != null && negativeListener != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        final AlertDialog dialog = builder.create();

        // The layout's views can be found only after the dialog is shown, so all lookups and
        // seeding run in this listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // For example, 0x80FF4020 splits into a=128, r=255, g=64, b=32.
                int a = (color >> 24) & 0xFF;
                int r = (color >> 16) & 0xFF;
                int g = (color >> 8) & 0xFF;
                int b = (color & 0xFF);

                // Each bar gets its progress before the listener is attached. This instance
                // listens to all four bars and tells them apart by view id.
                SeekBar seekBar = (SeekBar) dialog.findViewById(ViewIds.color_picker_bar_A);
                seekBar.setProgress(a);
                seekBar.setOnSeekBarChangeListener(ColorPickerDialog.this);
                seekBar = (SeekBar) dialog.findViewById(ViewIds.color_picker_bar_R);
                seekBar.setProgress(r);
                seekBar.setOnSeekBarChangeListener(ColorPickerDialog.this);
                seekBar = (SeekBar) dialog.findViewById(ViewIds.color_picker_bar_G);
                seekBar.setProgress(g);
                seekBar.setOnSeekBarChangeListener(ColorPickerDialog.this);
                seekBar = (SeekBar) dialog.findViewById(ViewIds.color_picker_bar_B);
                seekBar.setProgress(b);
                seekBar.setOnSeekBarChangeListener(ColorPickerDialog.this);

                alphaValueView = (TextView) dialog.findViewById(ViewIds.color_picker_val_A);
                alphaValueView.setText(String.format("%d", a));
                redValueView = (TextView) dialog.findViewById(ViewIds.color_picker_val_R);
                redValueView.setText(String.format("%d", r));
                greenValueView = (TextView) dialog.findViewById(ViewIds.color_picker_val_G);
                greenValueView.setText(String.format("%d", g));
                blueValueView = (TextView) dialog.findViewById(ViewIds.color_picker_val_B);
                blueValueView.setText(String.format("%d", b));
                previewView = dialog.findViewById(ViewIds.color_picker_preview);
                previewView.setBackgroundColor(color);
            }
        });

        dialog.show();
    }

    /**
     * Called from the OK button with the chosen packed ARGB int.
     */
    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
