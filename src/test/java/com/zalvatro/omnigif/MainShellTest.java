/*
 * Starts the main activity through AppStart and checks the shell around the pages: each drawer
 * item shows its fragment or starts its activity, and the last page chosen comes back on the next
 * start. Back closes the drawer first and then needs a second press to exit. It also covers the
 * storage permission request and its denial dialog, the three feedback dialog paths, and the links
 * of the about screen. Settings are written to the shared preferences file named by the app's log
 * tag, so a value written in one step takes effect on the next launch.
 */
package com.zalvatro.omnigif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.Menu;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.zalvatro.omnigif.localbrowse.GifContentGalleryFragment;
import com.zalvatro.omnigif.localbrowse.GifFavouriteGalleryFragment;
import com.zalvatro.omnigif.localbrowse.GifFileExplorerFragment;
import com.zalvatro.omnigif.localbrowse.GifPhotoGalleryFragment;
import com.zalvatro.omnigif.localbrowse.GifPrivateGalleryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main shell (drawer, remembered page, back and exit), storage permission, feedback, about. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    /**
     * Returns the class of the fragment in the main content area, so assertions can compare page
     * types.
     */
    private static Class<?> page(GifMainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(ViewIds.content_main).getClass();
    }

    /**
     * Opens the drawer and draws frames until its animation ends, selects the item through the
     * menu, then draws again and requires the drawer to have closed.
     */
    private static void choose(GifMainActivity main, int itemId) {
        DrawerLayout drawer = main.findViewById(ViewIds.drawer_layout);
        drawer.openDrawer(Gravity.START);
        AppStart.drawFrames(main, 1000);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        Menu menu = ((NavigationView) main.findViewById(ViewIds.nav_view)).getMenu();
        // An item the menu does not handle fails the test at this point.
        assertTrue(menu.performIdentifierAction(itemId, 0));
        AppStart.drawFrames(main, 1000);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void drawerShowsEachPageAndTheChosenOneComesBackOnRestart() {
        GifMainActivity main = AppStart.launch(GifMainActivity.class);
        // A first start shows the web explore page.
        assertEquals(GifWebsiteExploreFragment.class, page(main));
        int[] items = {ViewIds.nav_files, ViewIds.nav_gallery, ViewIds.nav_favorites, ViewIds.nav_private,
                ViewIds.nav_merge, ViewIds.nav_edit_frames, ViewIds.nav_photo_gallery};
        Class<?>[] pages = {GifFileExplorerFragment.class, GifContentGalleryFragment.class, GifFavouriteGalleryFragment.class,
                GifPrivateGalleryFragment.class, GifMergeFragment.class, GifFrameEditFragment.class, GifPhotoGalleryFragment.class};
        // items and pages pair up by index, each drawer item with the fragment it must show.
        for (int i = 0; i < items.length; i++) {
            choose(main, items[i]);
            assertEquals(pages[i], page(main));
        }
        // Settings is started for a result and about as a plain activity, so each is read from its
        // own queue of started activities.
        choose(main, ViewIds.nav_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        choose(main, ViewIds.nav_about);
        assertEquals(GifAboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Source 3 is the photo gallery, the last page chosen, because the settings and about
        // activities leave it unchanged.
        assertEquals(3, OmniApp.getNavigationSource());
        main.finish();
        // A fresh launch restores the remembered page and checks its drawer item.
        GifMainActivity again = AppStart.launch(GifMainActivity.class);
        assertEquals(GifPhotoGalleryFragment.class, page(again));
        assertEquals(ViewIds.nav_photo_gallery, ((NavigationView) again.findViewById(ViewIds.nav_view)).getCheckedItem().getItemId());
    }

    @Test
    public void backClosesTheDrawerThenAsksForASecondBackAndExits() {
        GifMainActivity main = AppStart.launch(GifMainActivity.class);
        DrawerLayout drawer = main.findViewById(ViewIds.drawer_layout);
        drawer.openDrawer(Gravity.START);
        AppStart.drawFrames(main, 1000);
        // The first Back with the drawer open only closes it, so no exit snackbar exists yet.
        main.onBackPressed();
        AppStart.drawFrames(main, 1000);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertNull(main.exitSnackbar);

        // With the drawer closed, one Back shows the snackbar and a second Back finishes the
        // activity.
        main.onBackPressed();
        assertTrue(main.exitSnackbar.isShown());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // commit writes synchronously, so the setting is stored before the next launch reads it.
        prefs().edit().putBoolean("exit_double_confirm", false).commit();
        GifMainActivity again = AppStart.launch(GifMainActivity.class);
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void storagePageAsksForStorageShowsTheAppDialogWhenDeniedAndLoadsWhenAllowed() throws InterruptedException {
        GifMainActivity main = AppStart.launch(GifMainActivity.class);
        choose(main, ViewIds.nav_gallery);
        // Choosing the gallery page requests read access to external storage.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // A denial brings up the app's own dialog saying storage cannot be accessed.
        AppStart.answerPermission(main, false);
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(StringResourceIds.cannot_access_external_storage_dialog_message), AppStart.message(denied));
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main.finish();

        // The next start returns to the remembered gallery; until the permission is answered, the
        // empty message stays hidden, showing that no load has run.
        GifMainActivity again = AppStart.launch(GifMainActivity.class);
        View emptyMessage = again.findViewById(ViewIds.gridview_no_gif_msg);
        assertNotEquals(View.VISIBLE, emptyMessage.getVisibility());
        AppStart.answerPermission(again, true);
        // Polls up to 500 times, each sleeping 10 ms of real time and idling 10 ms of looper time,
        // giving the background load about five seconds to finish and show the empty message.
        for (int i = 0; i < 500 && emptyMessage.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            AppStart.idle(10);
        }
        assertEquals(View.VISIBLE, emptyMessage.getVisibility());
    }

    private static SharedPreferences prefs() {
        // Mode 0 is private mode, and the file is named by the app's log tag.
        return RuntimeEnvironment.getApplication().getSharedPreferences(OmniApp.getLogTag(), 0);
    }

    /** Starts the app with the feedback score at 10 (the start raises it past 10) and taps the drawer's feedback text. */
    private static AlertDialog openFeedback(GifMainActivity[] main) {
        // The array hands the started activity back to the caller alongside the returned dialog.
        prefs().edit().putInt("safety_score_feedback", 10).commit();
        main[0] = AppStart.launch(GifMainActivity.class);
        View feedback = main[0].findViewById(ViewIds.feedback_text);
        assertEquals(View.VISIBLE, feedback.getVisibility());
        feedback.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each feedback path starts from the question of whether the user enjoys the app.
        assertEquals(main[0].getString(StringResourceIds.feedback_dialog_confirm_enjoy), AppStart.message(dialog));
        return dialog;
    }

    @Test
    public void feedbackLeadsToTheStoreOrTheMailOrResetsTheScore() {
        GifMainActivity[] main = new GifMainActivity[1];
        AlertDialog dialog = openFeedback(main);
        // Every answer reuses the same dialog, which changes its message in place instead of
        // opening a new one.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(main[0].getString(StringResourceIds.feedback_dialog_ask_feedback), AppStart.message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent mail = shadowOf(main[0]).getNextStartedActivity();
        // The mail intent uses ACTION_SENDTO with a mailto URI addressed to the feedback address.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());

        dialog = openFeedback(main);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(main[0].getString(StringResourceIds.feedback_dialog_ask_rate), AppStart.message(dialog));
        // Declining to rate closes the dialog, resets the score to 0 and hides the feedback text.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, OmniApp.getFeedbackSafetyScore());
        assertEquals(View.INVISIBLE, main[0].findViewById(ViewIds.feedback_text).getVisibility());

        dialog = openFeedback(main);
        // Two positive answers start the store page, mark the rating as done and stop the feedback
        // action from showing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent rate = shadowOf(main[0]).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + main[0].getPackageName(), rate.getDataString());
        assertTrue(OmniApp.isAppRatingDone());
        assertFalse(OmniApp.shouldShowFeedbackAction());
    }

    @Test
    public void aboutShowsTheVersionAndItsLinksOpen() {
        GifMainActivity main = AppStart.launch(GifMainActivity.class);
        choose(main, ViewIds.nav_about);
        // The about activity is started with the very intent the main activity issued.
        GifAboutActivity about = AppStart.start(GifAboutActivity.class, shadowOf(main).getNextStartedActivity());
        TextView text = about.findViewById(ViewIds.about_text);
        assertTrue(text.getText().toString().startsWith("OmniGIF 4.04.002 (release)"));
        List<String> links = new ArrayList<>();
        // URL spans are collected in text order, so the expected list also fixes the order of the
        // links.
        for (URLSpan link : ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)) {
            links.add(link.getURL());
        }
        String store = "market://details?id=" + about.getPackageName();
        assertEquals(Arrays.asList("https://www.developer.example/privacy", "http://www.flaticon.com",
                "http://creativecommons.org/licenses/by/3.0/", store, "mailto:contact@mail.example"), links);
        ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)[3].onClick(text);
        // Span 3 is the store link, and clicking it starts a view intent on its market URL.
        assertEquals(store, shadowOf(about).getNextStartedActivity().getDataString());
    }
}
