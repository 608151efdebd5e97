/*
 * Dialog with a seek bar that picks an integer in steps of ten. It shows the value with its unit
 * and passes it to the listener only when OK is pressed. The bar position is value / 10, and
 * dragging sets value to progress * 10, so a starting value that is not a multiple of ten is kept
 * until the user moves the bar.
 */
package com.zalvatro.omnigif;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

@SuppressLint("DefaultLocale")
public class SeekBarValueDialog implements SeekBar.OnSeekBarChangeListener {
    private AlertDialog dialog;
    private ValueSelectedListener listener;
    private String unit;
    /**
     * Holds initialValue until the user drags the bar, and is reported as it stands when OK is
     * pressed.
     */
    private int value;

    private TextView valueText;
    private SeekBar seekBar;

    public interface ValueSelectedListener {
        public void onValueSelected(int value);
    }

    public SeekBarValueDialog(final Context ctx, String title, int initialValue, String unit, ValueSelectedListener listener) {
        super();
        this.listener = listener;
        this.value = initialValue;
        this.unit = unit;

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(ctx);

        dlgBuilder.setView(LayoutIds.dialog_seekbar_val_setting);
        dlgBuilder.setTitle(title);

        dlgBuilder.setPositiveButton(StringResourceIds.ok, this::onOkClicked);
        dlgBuilder.setNegativeButton(StringResourceIds.cancel, null);

        dialog = dlgBuilder.create();
        // The layout's views exist only once the dialog is shown, so they are looked up in
        // onDialogShown.
        dialog.setOnShowListener(this::onDialogShown);
    }

    private void updateValueText() {
        // Formats the value and unit; for example, value 250 with unit "ms" gives "250 ms".
        valueText.setText(String.format("%d %s", value, unit));
    }

    public void onOkClicked(DialogInterface dlgInterface, int which) {
        if (listener != null) {
            listener.onValueSelected(value);
        }
    }

    public void onDialogShown(DialogInterface dialog) {
        valueText = this.dialog.findViewById(ViewIds.dialog_seekbar_val_txt);
        seekBar = this.dialog.findViewById(ViewIds.dialog_seekbar_bar);
        seekBar.setOnSeekBarChangeListener(this);
        // Integer division: 255 gives progress 25. The onProgressChanged call this triggers has
        // fromUser false, so value stays 255.
        seekBar.setProgress(value / 10);
        updateValueText();

    }

    public void show() {
        dialog.show();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic progress changes are ignored, so the starting value is not rounded.
        if (fromUser) {
            value = progress * 10;
            updateValueText();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
