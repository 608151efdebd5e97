package com.zalvatro.omnigif.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalvatro.omnigif.GifAboutActivity;
import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.StringResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** J2: the app starts (OmniAppPro) with the licence check refused, and every screen shows its alert. */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {

    @Test
    public void refusedLicenceAlertComesBackAfterCheckAgain() {
        assertFalse(OmniApp.isAdsEnabled());
        GifAboutActivity activity = Robolectric.buildActivity(GifAboutActivity.class).setup().get();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        TextView message = alert.findViewById(android.R.id.message);
        assertEquals(activity.getString(StringResourceIds.apk_tampered_msg), message.getText().toString());
        // Close stays locked for three seconds.
        assertFalse(alert.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertFalse(alert.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(alert, again);
        assertTrue(again.isShowing());
        assertFalse(OmniApp.isAdsEnabled());
    }
}
