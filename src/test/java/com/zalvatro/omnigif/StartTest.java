/*
 * Checks one launch from start to its first page. It asserts that the manifest's application is
 * OmniAppPro and that, right after setup, the licence alert is showing over an open drawer. It
 * then advances three seconds of looper time, clicks the alert's enabled Close button and checks
 * the shown page, the checked navigation item and the action bar title.
 */
package com.zalvatro.omnigif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.zalvatro.omnigif.pro.OmniAppPro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The start (section 0): OmniAppPro and the launcher activity come up behind the licence alert; after Close the drawer's first page shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsBehindLicenceAlertAndShowsFirstDrawerPageAfterClose() {
        // The application object comes from the manifest, so this assertion checks the manifest
        // entry before anything else runs.
        assertTrue(RuntimeEnvironment.getApplication() instanceof OmniAppPro);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        GifMainActivity activity = Robolectric.buildActivity(GifMainActivity.class, launch).setup().get();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        DrawerLayout drawer = activity.findViewById(ViewIds.drawer_layout);
        // Checked before any looper time passes, while the drawer is still open from the start.
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        // Three seconds of looper time; if Close became enabled any later, the assertion below
        // would fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View close = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(close.isEnabled());
        close.performClick();
        // idle() runs only tasks that are already due; it does not move the clock.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(alert.isShowing());
        // The page is found as the fragment inside the content_main container.
        Fragment page = activity.getSupportFragmentManager().findFragmentById(ViewIds.content_main);
        assertTrue(page instanceof GifWebsiteExploreFragment);
        assertTrue(page.getView().isShown());
        NavigationView navigation = activity.findViewById(ViewIds.nav_view);
        assertEquals(ViewIds.nav_internet_explore, navigation.getCheckedItem().getItemId());
        // The title must be the same string resource as the checked item.
        assertEquals(activity.getString(StringResourceIds.internet_explore), activity.getSupportActionBar().getTitle());
    }
}
