/*
 * The library's log also keeps the line for the next crash report; here nothing is kept beyond
 * logcat.
 */
package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-reporting service, which is not served: log() writes the
 * line to the device log and sends nothing.
 */
public class Crashlytics {
    private Crashlytics() {
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
