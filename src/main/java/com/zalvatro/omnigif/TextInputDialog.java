/*
 * Single-line text prompt in an AlertDialog. On confirm it passes the entered text to the listener
 * only when the text differs from the initial text. When the dialog appears, it focuses the field
 * and asks for the soft keyboard. Cancel, or confirming unchanged text, closes the dialog without
 * a callback.
 */
package com.zalvatro.omnigif;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

public class TextInputDialog {
    private AlertDialog dialog;
    private TextEntryListener listener;

    public interface TextEntryListener {
        public void onTextEntered(String newText);
    }

    public TextInputDialog(final Context ctx, String title, final String initialText, TextEntryListener listener) {
        this.listener = listener;

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(ctx);
        dlgBuilder.setTitle(title);

        final EditText editText = new EditText(ctx);
        LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        editText.setLayoutParams(lParam);
        editText.setSingleLine();
        editText.setText(initialText);
        // NO_EXTRACT_UI keeps the full-screen extract editor from replacing the dialog, and
        // ACTION_DONE puts a Done key on the keyboard.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        dlgBuilder.setView(editText);

        dlgBuilder.setPositiveButton(StringResourceIds.confirm, (dialog, which) -> {
            String text = editText.getText().toString();
            // If initialText is null, equals returns false, so any entry is reported.
            if (!text.equals(initialText)) {
                if (this.listener != null)
                    this.listener.onTextEntered(text);
            }
        });
        dlgBuilder.setNegativeButton(StringResourceIds.cancel, null);

        dialog = dlgBuilder.create();
        dialog.setOnShowListener(dialog -> {
            // The keyboard is requested only when the field actually takes focus. SHOW_IMPLICIT
            // marks it as an implicit request rather than an explicit one.
            if (editText.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    public void show() {
        dialog.show();
    }
}
