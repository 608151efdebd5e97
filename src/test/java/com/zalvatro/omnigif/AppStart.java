package com.zalvatro.omnigif;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Test helper: starts a screen as the launcher does, behind the licence alert, and acts as the user. */
public final class AppStart {

    /** Launches the activity, waits for the alert's close button (3 s) and closes it. */
    public static <T extends Activity> T launch(Class<T> activityClass) {
        return start(activityClass, Intent.makeMainActivity(new ComponentName(RuntimeEnvironment.getApplication(), activityClass)));
    }

    /** Launches the activity as the launcher does and leaves its licence alert up. */
    public static <T extends Activity> T launchBehindAlert(Class<T> activityClass) {
        return Robolectric.buildActivity(activityClass,
                Intent.makeMainActivity(new ComponentName(RuntimeEnvironment.getApplication(), activityClass))).setup().get();
    }

    /** Starts the screen an intent asks for (one the app started) and closes its licence alert. */
    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        closeLicenceAlert(activity);
        return activity;
    }

    public static void closeLicenceAlert(Activity activity) {
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(StringResourceIds.apk_tampered_msg), message(alert));
        drawFrames(activity, 3000);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** Answers the last permission request as a user tapping Allow or Deny. */
    public static void answerPermission(Activity activity, boolean allow) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle(0);
    }

    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Lets ms of frames pass, drawing the window as the screen does (drawer slides run in draw). */
    public static void drawFrames(Activity activity, long ms) {
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (long t = 0; t < ms; t += 16) {
            decor.draw(new Canvas(screen));
            idle(16);
        }
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
