/*
 * Runs the app's activities with the licence check refused and checks the alert each one shows.
 * The helper licenceAlert takes the latest dialog and requires it to be showing with the
 * apk_tampered_msg text. One test presses the neutral button, waits through a loading dialog and
 * expects a new alert. The other first checks that every activity in the manifest shows the alert.
 * It then checks that the close button on the main screen turns on after three seconds and that a
 * new alert appears 30 seconds after closing.
 */
package com.zalvatro.omnigif.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.zalvatro.omnigif.AppStart;
import com.zalvatro.omnigif.GifMainActivity;
import com.zalvatro.omnigif.MediaConstants;
import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.StringResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** The app starts (OmniAppPro) with the licence check refused, and every screen shows its alert. */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {

    /**
     * Fails the test unless the most recent dialog is showing and its message matches
     * apk_tampered_msg; returns that dialog so the caller can press its buttons.
     */
    private static AlertDialog licenceAlert(Context context) {
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(context.getString(StringResourceIds.apk_tampered_msg), AppStart.message(alert));
        return alert;
    }

    @Test
    public void refusedLicenceAlertComesBackAfterCheckAgain() {
        assertFalse(OmniApp.isAdsEnabled());
        GifMainActivity activity = AppStart.launchBehindAlert(GifMainActivity.class);
        AlertDialog alert = licenceAlert(activity);

        // The neutral button hides the alert and opens a dialog with exactly one view showing the
        // loading text.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertFalse(alert.isShowing());
        AlertDialog loading = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        ArrayList<View> loadingText = new ArrayList<>();
        loading.getWindow().getDecorView().findViewsWithText(loadingText, activity.getString(StringResourceIds.loading), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, loadingText.size());
        // After 2000 ms of idling, the loading dialog is gone and a different alert instance has
        // replaced the first.
        AppStart.idle(2000);

        assertFalse(loading.isShowing());
        assertNotSame(alert, licenceAlert(activity));
        // Ads stay off both before launch and after the repeated check.
        assertFalse(OmniApp.isAdsEnabled());
    }

    @Test
    public void everyScreenShowsTheAlertWhoseCloseWaitsThreeSecondsAndItReturnsLater() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Every activity declared in the package is built and set up, and each must show the
        // alert.
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            // The editor is always started on a file.
            Intent intent = new Intent().putExtra("gif_path", MediaConstants.externalStorageDir + "/a.gif");
            // All activities receive the same intent; those that do not read gif_path are not
            // affected by the extra.
            licenceAlert(Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get());
        }

        GifMainActivity main = AppStart.launchBehindAlert(GifMainActivity.class);
        AlertDialog alert = licenceAlert(main);
        View close = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        // At 2900 ms the close button is still off; 100 ms later, at 3000 ms, it is on.
        AppStart.idle(2900);
        assertFalse(close.isEnabled());
        AppStart.idle(100);
        assertTrue(close.isEnabled());
        close.performClick();
        assertFalse(alert.isShowing());
        // After closing, 30 seconds of idling must bring back an alert that is a different object
        // from the one closed.
        AppStart.idle(30_000);
        assertNotSame(alert, licenceAlert(main));
    }
}
