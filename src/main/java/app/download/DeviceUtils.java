/*
 * Reads night mode from the resources' configuration and tells the two Oreo releases, API 26 and
 * 27, apart from every other level.
 */
package app.download;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

/**
 * Device checks: night mode and the Android 8.x (Oreo) special cases.
 */
public class DeviceUtils {
    private DeviceUtils() {
    }

    public static boolean isNightMode(Context context) {
        // uiMode also carries the device type bits, so the mask keeps only the night bits before
        // the compare.
        int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return uiMode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isOreo() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1;
    }

    public static boolean isNotOreo() {
        return !isOreo();
    }
}
