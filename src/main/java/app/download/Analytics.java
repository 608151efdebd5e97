/*
 * Turns analytics calls into Android log lines and sends nothing. init logs the package name,
 * logEvent packs its four fields into one line, and logMessage marks the text as fatal or not.
 */
package app.download;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the outside analytics service, which is not rebuilt here: each call only writes a
 * log line (tag "Analytics") and sends nothing anywhere.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void init(Context context) {
        Log.i(TAG, "init " + context.getPackageName());
    }

    /**
     * value may be null (no value), a long or an int.
     */
    public static void logEvent(String category, String action, String label, Number value) {
        // %s prints a null argument as "null", so an event without a value logs "value=null".
        Log.i(TAG, String.format("event %s/%s/%s value=%s", category, action, label, value));
    }

    public static void logMessage(String message, boolean fatal) {
        Log.i(TAG, (fatal ? "fatal: " : "message: ") + message);
    }
}
