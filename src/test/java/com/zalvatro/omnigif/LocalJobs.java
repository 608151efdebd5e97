/*
 * Helpers shared by the local browsing tests point external storage at a fixed directory backed by
 * a stub media provider, write dated files into it, and start the main activity as a launcher
 * does. A test calls registerMediaStore and file first, then launch, which clears the licence
 * alert and opens a drawer page through open. The run helper advances the main looper while giving
 * background threads real time. The controller of the last launch is kept in a static field for
 * lifecycle steps, and played reads back the playlist the player was started with.
 */
package com.zalvatro.omnigif;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.zalvatro.omnigif.data.GifPlayList;
import com.zalvatro.omnigif.stubs.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Runs the app as a user does for the local browsing job tests: the phone's media store, the start, a drawer page. */
public final class LocalJobs {
    /**
     * One File for the whole test process, built from MediaConstants.externalStorageDir, so the
     * helpers and the app share the same root.
     */
    public static final File SD = new File(MediaConstants.externalStorageDir);

    /** Registers the phone's media store over the app's external storage (kept for the process, as the app keeps it), emptied. */
    public static File registerMediaStore() throws IOException {
        ShadowEnvironment.setExternalStorageDirectory(SD.toPath());
        // Deleting and recreating the directory gives each test an empty storage, whatever earlier
        // tests wrote there.
        org.apache.commons.io.FileUtils.deleteDirectory(SD);
        SD.mkdirs();
        // The stub provider is registered under the authority "media", where media store queries
        // are sent.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        return SD;
    }

    /** A one-pixel GIF. */
    private static final byte[] GIF = java.util.Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==");

    /** A file in external storage with its time: a .gif is a real one-pixel GIF, anything else a few bytes. */
    public static File file(String relPath, long modified) throws IOException {
        File f = new File(SD, relPath);
        // Any other file gets four bytes, enough to exist with content but too short to be a GIF.
        org.apache.commons.io.FileUtils.writeByteArrayToFile(f, relPath.endsWith(".gif") ? GIF : new byte[] {0, 0, 0, 24});
        // The time is set after writing, because the write itself would leave the current time on
        // the file.
        f.setLastModified(modified);
        return f;
    }

    /** Lets the app run for the given time; background loads get real time to finish. */
    public static void run(long ms) {
        // Each step moves the looper 100 ms and sleeps 10 ms of real time, so run(3000) takes 30
        // steps; a value that is not a multiple of 100 rounds up, so run(150) makes two steps.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The last started main activity's lifecycle, for pausing and resuming it as the phone does. */
    public static ActivityController<GifMainActivity> controller;

    /** The start with storage allowed: the licence alert is closed with its button once enabled, then the drawer item opens. */
    public static GifMainActivity launch(int navItem) {
        // Permissions are granted before the activity is built, so storage is already allowed when
        // it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup takes the activity through create, start and resume; every launch replaces the
        // controller stored here.
        controller = Robolectric.buildActivity(GifMainActivity.class, intent).setup();
        GifMainActivity activity = controller.get();
        run(3000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        open(activity, navItem);
        return activity;
    }

    /** Taps the drawer's item, as a user does (the drawer checks it); one scrolled out of sight is chosen through the menu. */
    public static void open(GifMainActivity activity, int navItem) {
        NavigationView nav = activity.findViewById(ViewIds.nav_view);
        // tap returns false when no item view with this id is among the navigation view's
        // descendants, and then the menu performs the item instead.
        if (!tap(nav, navItem)) {
            nav.getMenu().performIdentifierAction(navItem, 0);
        }
        // The drawer's close animation does not reach its end here; it is closed at once, as it ends on a phone.
        ((DrawerLayout) activity.findViewById(ViewIds.drawer_layout)).closeDrawer(Gravity.START, false);
        run(2000);
        AppStart.drawFrames(activity, 500);   // the screen draws, so the drawer slides shut
    }

    private static boolean tap(View view, int navItem) {
        // Only a menu item view with the wanted id is clicked, and its click result becomes the
        // search result.
        if (view instanceof MenuView.ItemView && ((MenuView.ItemView) view).getItemData().getItemId() == navItem) {
            return view.performClick();
        }
        // The loop condition tests for a ViewGroup on every pass, so a leaf view ends its branch
        // at once; children are searched depth first and the first hit stops the search.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tap(((ViewGroup) view).getChildAt(i), navItem)) {
                return true;
            }
        }
        return false;
    }

    public static Fragment page(GifMainActivity activity) {
        // The fragment currently shown in the main content area, or null when there is none.
        return activity.getSupportFragmentManager().findFragmentById(ViewIds.content_main);
    }

    /** The names the player was started on, from the playlist it was handed, with the start's name. */
    public static List<String> played(GifMainActivity activity) {
        // getNextStartedActivity takes the intent off Robolectric's queue of started activities,
        // so a later call does not see it again.
        Intent player = shadowOf(activity).getNextStartedActivity();
        if (player == null || !player.getBooleanExtra("playlist_prepopulated", false)) {
            // Null tells the caller that no player was started, or that one was started without a
            // prepared playlist.
            return null;
        }
        GifPlayList list = OmniApp.getInstance().getCurrentPlaylist();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getListSize(); i++) {
            // The start entry gets a ">" prefix: a three-GIF list starting at index 1 gives a.gif,
            // >b.gif, c.gif.
            names.add((i == list.getStartIndex() ? ">" : "") + new File(list.getGifPath(i)).getName());
        }
        return names;
    }
}
