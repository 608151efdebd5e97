/*
 * Builds AppCompat dialogs: plain and error alerts with one OK button, an OK/cancel confirmation
 * that runs the given listener on OK, and a spinner dialog that stays until code dismisses it.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * Alert, confirm and progress dialogs.
 */
public class DialogUtils {
    private DialogUtils() {
    }

    public static void showAlert(Context context, String title, String message) {
        // A null listener still closes the dialog when OK is pressed, because alert dialog buttons
        // dismiss it on their own.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showAlert(Context context, int title, int message) {
        // Both string resources are resolved before delegating, so both ids must exist.
        showAlert(context, context.getString(title), context.getString(message));
    }

    /**
     * As showAlert, from any thread: the dialog is shown on the main thread.
     */
    public static void showAlertMessage(Context context, String title, String message) {
        // The post queues the call even when already on the main thread, so the dialog appears
        // only after the current message finishes.
        new Handler(Looper.getMainLooper()).post(() -> showAlert(context, title, message));
    }

    public static void showError(Context context, int title, int message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showConfirm(Context context, String title, String message, DialogInterface.OnClickListener onConfirm) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, onConfirm)
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * A dialog with a spinner and the message that the user cannot close; not shown yet.
     */
    public static AlertDialog createProgressDialog(Context context, int message) {
        LinearLayout layout = new LinearLayout(context);
        // The same 24 dp, converted to pixels, pads the layout on every side and also separates
        // the text from the spinner.
        int padding = (int) ViewUtils.dpToPx(24, context);
        layout.setPadding(padding, padding, padding, padding);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);
        // Not cancelable: back presses and outside touches are ignored, so whoever created it must
        // call dismiss.
        return new AlertDialog.Builder(context).setView(layout).setCancelable(false).create();
    }

    public static AlertDialog showProgress(Activity activity, int message) {
        AlertDialog dialog = createProgressDialog(activity, message);
        // The dialog is shown before it is returned, so callers only keep the reference in order
        // to dismiss it later.
        dialog.show();
        return dialog;
    }
}
