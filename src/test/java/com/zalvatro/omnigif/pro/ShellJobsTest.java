package com.zalvatro.omnigif.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.zalvatro.omnigif.GifAboutActivity;
import com.zalvatro.omnigif.GifMainActivity;
import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.SettingsActivity;
import com.zalvatro.omnigif.StringResourceIds;
import com.zalvatro.omnigif.ViewIds;
import com.zalvatro.omnigif.localbrowse.GifFileExplorerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** J1 main shell, J3 storage permission, J4 feedback prompt and J5 about screen, started (behind the licence alert) as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    @Test
    public void drawerShowsTheChosenPageRemembersItAndOpensOtherScreens() {
        GifMainActivity activity = Robolectric.buildActivity(GifMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        NavigationView nav = activity.findViewById(ViewIds.nav_view);

        activity.onNavigationItemSelected(nav.getMenu().findItem(ViewIds.nav_files));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = activity.getSupportFragmentManager().findFragmentById(ViewIds.content_main);
        assertTrue(page instanceof GifFileExplorerFragment);
        assertEquals(1, OmniApp.getNavigationSource());

        activity.onNavigationItemSelected(nav.getMenu().findItem(ViewIds.nav_settings));
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        activity.onNavigationItemSelected(nav.getMenu().findItem(ViewIds.nav_about));
        assertEquals(GifAboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksOnceThenExits() {
        GifMainActivity activity = Robolectric.buildActivity(GifMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedStoragePermissionIsExplained() {
        GifMainActivity activity = Robolectric.buildActivity(GifMainActivity.class).setup().get();
        NavigationView nav = activity.findViewById(ViewIds.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(ViewIds.nav_files));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = activity.getSupportFragmentManager().findFragmentById(ViewIds.content_main);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);

        page.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(StringResourceIds.cannot_access_external_storage_dialog_message), message.getText().toString());
    }

    @Test
    public void feedbackPromptLeadsAHappyUserToTheStore() {
        for (int i = 0; i < 10; ++i) OmniApp.increaseFeedbackSafetyScore();
        GifMainActivity activity = Robolectric.buildActivity(GifMainActivity.class).setup().get();
        NavigationView nav = activity.findViewById(ViewIds.nav_view);
        TextView feedback = nav.getHeaderView(0).findViewById(ViewIds.feedback_text);
        assertEquals(View.VISIBLE, feedback.getVisibility());

        feedback.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(StringResourceIds.feedback_dialog_ask_rate), message.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertTrue(OmniApp.isAppRatingDone());
        assertEquals(View.INVISIBLE, feedback.getVisibility());
    }

    @Test
    public void aboutShowsTheVersion() {
        GifAboutActivity activity = Robolectric.buildActivity(GifAboutActivity.class).setup().get();
        TextView text = activity.findViewById(ViewIds.about_text);
        assertTrue(text.getText().toString().contains("OmniGIF " + OmniApp.getInstance().getVersionName()));
    }
}
