/*
 * Opens settings the way a user does, from GifMainActivity's navigation drawer, catches the
 * for-result request (code 1000), and starts SettingsActivity with that intent. returnToMain then
 * hands the settings' result code back to main. Within a test main is kept, so every round of
 * opening and returning goes to the same activity. Preferences are found in the fragment in
 * content_main, and the dialogs they open are read with ShadowDialog.getLatestDialog. The tests
 * expect these result codes: RESULT_CANCELED when nothing changed, 1001 for a theme change, and
 * 1002 when the gallery must reload.
 */
package com.zalvatro.omnigif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;
import com.google.android.material.navigation.NavigationView;
import com.zalvatro.omnigif.data.GifLocalData;
import com.zalvatro.omnigif.data.GifLocalSavedInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** The settings screen, the private password from settings, shortcut speeds; settings opened from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Created on the first openSettings of a test, or launched directly by the test, and reused
     * after that.
     */
    private GifMainActivity main;
    /**
     * The latest for-result request from main, whose intent is returned with the result.
     */
    private IntentForResult request;
    /**
     * Replaced on every openSettings call.
     */
    private SettingsActivity settings;

    private void openSettings() {
        // Launched only once per test, so results always come back to the same main screen.
        if (main == null) {
            main = AppStart.launch(GifMainActivity.class);
        }
        Menu menu = ((NavigationView) main.findViewById(ViewIds.nav_view)).getMenu();
        menu.performIdentifierAction(ViewIds.nav_settings, 0);
        request = shadowOf(main).getNextStartedActivityForResult();
        // Settings are opened with request code 1000.
        assertEquals(1000, request.requestCode);
        settings = AppStart.start(SettingsActivity.class, request.intent);
    }

    private Preference pref(String key) {
        // Gives null for a key the settings screen does not have.
        return ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(ViewIds.content_main)).findPreference(key);
    }

    /** Clicks the preference and returns the dialog it opens. */
    private AlertDialog open(String key) {
        pref(key).performClick();
        // After AppStart.idle(0), the latest dialog is taken as the one that the click opened.
        AppStart.idle(0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void pick(String key, int item) {
        AlertDialog list = open(key);
        // Clicks the item at that position in the list dialog.
        shadowOf(list.getListView()).performItemClick(item);
        AppStart.idle(0);
    }

    /** Hands the settings screen's result back to the main screen, as the system does when it closes. */
    private int returnToMain() {
        // The result code the settings activity set is delivered to main together with the
        // original request intent.
        int result = shadowOf(settings).getResultCode();
        shadowOf(main).receiveResult(request.intent, result, null);
        return result;
    }

    @Test
    public void settingsListEveryKeyAndAThemeChangeRestartsTheMainScreenInTheOtherNightMode() {
        openSettings();
        // Every one of these keys must appear on the settings screen.
        for (String key : ("gif_main_app_theme browse_file_types display_hidden_files gif_file_explore_outside_sdcard "
                + "filter_blocked_sub_dir gif_folder_header_rows gif_page_view gif_pager_transform swipe_to_close_mode "
                + "double_tap_gesture_op enable_extended_gesture gif_play_gesture_area unified_speed_scale gif_play_always_mute "
                + "auto_play_video_always auto_rotate_screen rotate_gif_not_screen rotate_decode_img_on_exif image_decode_policy "
                + "image_initial_scale gif_anti_alias frame_by_frame hardware_accelerate keep_screen_on_when_playing "
                + "larger_play_control_btns show_delete_in_playback show_gesture_tutorial gif_slideshow_loops shuffle_slideshow "
                + "gif_static_image_duration gif_save_confirm_path exit_double_confirm gif_delete_double_confirm "
                + "private_password_remind reddit_video_link_enabled blocked_folders private_password_enable shortcut_speeds").split(" ")) {
            assertNotNull(key, pref(key));
        }

        pick("gif_main_app_theme", 0);
        // Picking theme 0 closes settings at once.
        assertTrue(settings.isFinishing());
        assertEquals(1001, returnToMain());
        assertTrue(main.isFinishing());
        // Main finishes and starts itself again with an intent that filterEquals its own; that
        // compares action, data, type, class and categories, not extras.
        assertTrue(main.getIntent().filterEquals(shadowOf(main).getNextStartedActivity()));
        // Theme 0 is the night one that the restarted screen applies. It is not started here: AppCompat's night
        // mode is process-wide and recreates every live activity, those of earlier tests in this sandbox too.
        assertEquals(0, OmniApp.getAppTheme());
    }

    /** Returns from settings by back, and checks that the gallery page reloaded (its grid hides, then shows the new load). */
    private void backToTheReloadingGallery() throws InterruptedException {
        // Back after a change that needs a reload gives 1002.
        settings.onBackPressed();
        assertEquals(1002, returnToMain());
        View grid = main.findViewById(ViewIds.gridview_gifs);
        // The grid is hidden while the gallery reloads and is shown again once the load finishes.
        assertEquals(View.INVISIBLE, grid.getVisibility());
        waitUntilShown(grid);
    }

    private static void waitUntilShown(View view) throws InterruptedException {
        // The load runs off the main looper, so each round sleeps 10 ms of real time and idles 10
        // ms, for at most 500 rounds.
        for (int i = 0; i < 500 && view.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            AppStart.idle(10);
        }
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void browseTypesHeaderRowsAndTheBlockedFilterReloadTheGalleryAndBlockedFoldersAreEdited() throws Exception {
        String sd = MediaConstants.externalStorageDir;
        GifLocalSavedInfo saved = GifLocalSavedInfo.loadOrCreate(RuntimeEnvironment.getApplication());
        // Two blocked folders are saved to the file and reloaded into GifLocalData before main
        // starts, so the blocked-folder list opens with two entries.
        saved.addBlockedFolderPath(sd + "/a/b");
        saved.addBlockedFolderPath(sd + "/c");
        saved.writeIntoFile(RuntimeEnvironment.getApplication());
        GifLocalData.instance().init(RuntimeEnvironment.getApplication());
        OmniApp.setNavigationSource(2);
        main = AppStart.launch(GifMainActivity.class);
        // Once storage permission is granted, the gallery loads and its grid is shown.
        AppStart.answerPermission(main, true);
        waitUntilShown(main.findViewById(ViewIds.gridview_gifs));

        openSettings();
        settings.onBackPressed();
        // Back without any change gives RESULT_CANCELED, and the gallery does not reload.
        assertEquals(Activity.RESULT_CANCELED, returnToMain());

        openSettings();
        pick("gif_folder_header_rows", 2);
        backToTheReloadingGallery();
        // Picking item 2 sets three header rows.
        assertEquals(3, OmniApp.getFolderHeaderRows());

        openSettings();
        AlertDialog types = open("browse_file_types");
        shadowOf(types.getListView()).performItemClick(0);   // the first type stays chosen
        shadowOf(types.getListView()).performItemClick(1);
        types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle(0);
        backToTheReloadingGallery();
        // After the two clicks and OK, the browsed types are exactly gif, webm and webp.
        assertEquals(new HashSet<>(Arrays.asList("gif", "webm", "webp")), OmniApp.getBrowseFileTypes());

        openSettings();
        // The subfolder filter is enabled and can be clicked here.
        assertTrue(pref("filter_blocked_sub_dir").isEnabled());
        pref("filter_blocked_sub_dir").performClick();
        pref("blocked_folders").performClick();
        AppStart.idle(0);
        ListView folders = ((BlockedFoldersFragment) settings.getSupportFragmentManager().findFragmentById(ViewIds.content_main)).getListView();
        assertEquals(2, folders.getCount());
        shadowOf(folders).performItemClick(0);
        AppStart.idle(0);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The edit dialog shows the path of the folder clicked, the first entry.
        assertEquals(sd + "/a/b", AppStart.message(edit));
        edit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Neutral then positive leaves sd/a in the place of sd/a/b, and sd/c stays as it was.
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList(sd + "/a", sd + "/c"), Arrays.asList(GifLocalData.instance().getBlockedFolders()));
        folders.setItemChecked(1, true);
        AppStart.idle(0);
        // With row 1 checked, the context delete removes sd/c from both the saved list and the
        // visible list.
        settings.findViewById(ViewIds.menu_list_item_context_delete).performClick();
        assertEquals(Arrays.asList(sd + "/a"), Arrays.asList(GifLocalData.instance().getBlockedFolders()));
        assertEquals(1, folders.getCount());
        settings.onBackPressed();
        AppStart.idle(0);
        backToTheReloadingGallery();
        // The filter click made earlier in this round is kept, and the gallery reloads once more.
        assertTrue(OmniApp.isFilterBlockedSubDir());
    }

    @Test
    public void privatePasswordIsSetAfterTwoEqualEntriesAndDisablingAsksForItFirst() {
        new File(MediaConstants.passwordFilePath).delete();   // the storage folder is shared by the tests of a run
        openSettings();
        SwitchPreferenceCompat enable = (SwitchPreferenceCompat) pref("private_password_enable");
        AlertDialog setup = open("private_password_enable");
        EditText input = setup.findViewById(ViewIds.password_input_new);
        EditText again = setup.findViewById(ViewIds.password_confirm_new);
        input.setText("123");
        // "123" is too short, so the error appears on the first field.
        again.setText("123");
        setup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(settings.getString(StringResourceIds.password_must_longer_than_four), input.getError().toString());
        input.setText("1234");
        again.setText("4321");
        setup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Entries that do not match put the error on the confirm field and save no password.
        assertEquals(settings.getString(StringResourceIds.password_inputs_not_match), again.getError().toString());
        assertFalse(OmniApp.hasPrivatePassword());
        again.setText("1234");
        setup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(setup.isShowing());
        // Two equal entries of four characters close the dialog, save the password and check the
        // switch.
        assertTrue(OmniApp.hasPrivatePassword());
        assertTrue(enable.isChecked());

        AlertDialog verify = open("private_password_enable");
        // With a password set, the same preference opens a verify dialog instead, with one field
        // in its custom panel.
        EditText entered = (EditText) ((ViewGroup) verify.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        entered.setText("4321");
        verify.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong entry shows an error and keeps the password.
        assertEquals(settings.getString(StringResourceIds.incorrect_password), entered.getError().toString());
        assertTrue(OmniApp.hasPrivatePassword());
        entered.setText("1234");
        verify.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The right entry removes the password and unchecks the switch.
        assertFalse(OmniApp.hasPrivatePassword());
        assertFalse(enable.isChecked());
    }

    @Test
    public void shortcutSpeedsStayBetweenAnEighthAndEightAndThePlayersSpeedButtonCyclesThem() throws Exception {
        GifLocalData.instance().modifyShortcutSpeedValues(new ArrayList<>());   // none saved: the four defaults
        openSettings();
        AlertDialog dialog = open("shortcut_speeds");
        // The custom panel's first child holds the four speed fields in order.
        ViewGroup fields = (ViewGroup) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        String[] speeds = {"0.125", "1.5", "3", "9"};
        for (int i = 0; i < speeds.length; i++) {
            ((EditText) fields.getChildAt(i)).setText(speeds[i]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditText last = (EditText) fields.getChildAt(3);
        // 9 is out of range, so the error appears on the last field and the dialog stays open;
        // 0.125 is accepted as the lower bound.
        assertEquals(settings.getString(StringResourceIds.valid_speed_value_range), last.getError().toString());
        assertTrue(dialog.isShowing());
        last.setText("8");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList(0.125f, 1.5f, 3f, 8f), GifLocalData.instance().getShortcutSpeedValues());
        // The summary shows each speed with three decimals and "x", separated by two spaces.
        assertEquals("0.125x  1.500x  3.000x  8.000x", pref("shortcut_speeds").getSummary().toString());

        // A GIF opened from the files page plays; its speed button steps through the new list (1 added).
        File dir = new File(MediaConstants.externalStorageDir, "speeds");
        dir.mkdirs();
        // A two-frame 8x8 GIF is written in a folder of its own, so the file list has a single GIF
        // in it.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "s.gif"))) {
            AnimatedGifEncoder encoder = new AnimatedGifEncoder();
            encoder.start(out);
            encoder.addFrame(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
            encoder.addFrame(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
            encoder.finish();
        }
        // The files page opens at this folder once it is shown and permission is granted.
        OmniApp.setLastExplorerPath(dir.getAbsolutePath());
        Menu menu = ((NavigationView) main.findViewById(ViewIds.nav_view)).getMenu();
        menu.performIdentifierAction(ViewIds.nav_files, 0);
        AppStart.idle(0);
        AppStart.answerPermission(main, true);
        // Clicking list item 1 starts the player, whose intent is taken from main's next start.
        shadowOf((ListView) main.findViewById(ViewIds.listview_files)).performItemClick(1);
        PagerPlayerActivity player = AppStart.start(PagerPlayerActivity.class, shadowOf(main).getNextStartedActivity());
        // The player starts on its own threads, so each round sleeps and idles 20 ms until
        // getPlayer() plays, for at most 1500 rounds.
        for (int i = 0; i < 1500 && (player.getPlayer() == null || !player.getPlayer().isPlaying()); i++) {
            Thread.sleep(20);
            AppStart.idle(20);
        }
        float[] cycle = new float[5];
        // Five presses from 1: each moves to the next larger speed, wraps from 8 to the smallest
        // (0.125), then goes back to 1.
        for (int i = 0; i < cycle.length; i++) {
            player.findViewById(ViewIds.speed_control).performClick();
            cycle[i] = player.getPlayer().getSpeed();
        }
        assertEquals("[1.5, 3.0, 8.0, 0.125, 1.0]", Arrays.toString(cycle));
        // The player is released explicitly at the end of the test.
        player.getPlayer().release();
    }
}
