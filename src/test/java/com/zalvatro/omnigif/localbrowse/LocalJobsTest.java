/*
 * Runs the main activity's local browsing screens under Robolectric as a user works them: the file
 * list, the gallery, favourites, camera photos, the private gallery and the blocked-folder list in
 * Settings. Each test writes files into external storage through the LocalJobs helpers, launches a
 * drawer page, then taps, long-presses, picks menu items and confirms dialogs. It checks the lists
 * shown, dialogs, snackbars and toasts, the media-store rows, and the playlists started; in those
 * playlist assertions, > marks the item playback starts at. The helpers split by screen: ListView
 * helpers drive the file list through its choice action mode, and grid helpers map folder and item
 * names to SectionGridView positions. State that outlives a test lives in the process (saved local
 * info, the snackbar queue, the activity controller), so setUp resets it and tearDown drains and
 * closes it.
 */
package com.zalvatro.omnigif.localbrowse;

import static com.zalvatro.omnigif.LocalJobs.SD;
import static com.zalvatro.omnigif.LocalJobs.file;
import static com.zalvatro.omnigif.LocalJobs.launch;
import static com.zalvatro.omnigif.LocalJobs.page;
import static com.zalvatro.omnigif.LocalJobs.played;
import static com.zalvatro.omnigif.LocalJobs.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceFragmentCompat;

import com.zalvatro.android.widget.SectionGridView;
import com.zalvatro.omnigif.AppStart;
import com.zalvatro.omnigif.GifEditActivity;
import com.zalvatro.omnigif.GifFrameEditFragment;
import com.zalvatro.omnigif.GifMainActivity;
import com.zalvatro.omnigif.GifMergeFragment;
import com.zalvatro.omnigif.LocalJobs;
import com.zalvatro.omnigif.MediaConstants;
import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.PagerPlayerActivity;
import com.zalvatro.omnigif.SettingsActivity;
import com.zalvatro.omnigif.StringResourceIds;
import com.zalvatro.omnigif.ViewIds;
import com.zalvatro.omnigif.data.GifContentFolder;
import com.zalvatro.omnigif.data.GifContentItem;
import com.zalvatro.omnigif.data.GifLocalData;
import com.zalvatro.omnigif.data.GifLocalSavedInfo;

import app.download.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The local browsing jobs, each run from the start as a user runs it, on files made in external storage. */
@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest {
    /**
     * A fixed base time in ms; each file gets T plus an offset, so date order is known in advance.
     */
    private static final long T = 1_600_000_000_000L;

    @Before
    public void setUp() throws IOException {
        // Registers the media store before any file is written.
        LocalJobs.registerMediaStore();
        // The app keeps its saved local info for the process: each job starts without favourites or blocked folders.
        GifLocalSavedInfo info = GifLocalSavedInfo.loadOrCreate(RuntimeEnvironment.getApplication());
        info.blockedFolders = null;
        info.favoriteGifIDs = new ArrayList<>();
        // Marks all local data for reload, so the next page reads files again with the cleared
        // info.
        GifLocalData.instance().markAllNeedReload();
    }

    @After
    public void letSnackbarsTimeOut() {
        // The snackbar queue is one for the process: the jobs' snackbars leave it before the next test.
        run(4000);
        // The app's data is one for the process too: a page left open would still get its changes and queue
        // snackbars ahead of the next test's, which the queue holds only weakly while they wait.
        LocalJobs.controller.close();
    }

    private static List<String> listed(ListView list) {
        List<String> names = new ArrayList<>();
        // Starts at 1 because row 0 is the parent-folder row, which is not a file of the folder.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            names.add(((File) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static int position(ListView list, String name) {
        // Row 0 is searched as well, so the parent row can be found by its name.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        // A missing name fails the test outright instead of acting on a wrong row.
        throw new AssertionError(name + " not listed");
    }

    private static void click(ListView list, String name) {
        int i = position(list, name);
        // Passes a null view; the position and the id are the same row index.
        list.performItemClick(null, i, i);
    }

    /** Long-press selection of the named rows. */
    private static void select(ListView list, String... names) {
        // Earlier checks are cleared first, so only the named rows end up selected.
        list.clearChoices();
        for (String name : names) {
            list.setItemChecked(position(list, name), true);
        }
    }

    /** The action mode's item on the named rows. */
    private static void act(ListView list, int itemId, String... names) {
        select(list, names);
        // The list's action mode is only reachable through its private mChoiceActionMode field; it
        // exists while any row is checked.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(itemId, 0);
        // Gives the chosen action and any dialog it opens 500 ms of looper time.
        run(500);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static <T extends View> T first(View view, Class<T> type) {
        // A depth-first search that returns the view itself if it matches, and null if no view in
        // the tree has the type.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A second of looper time lets the confirmed work finish and any next dialog show up.
        run(1000);
    }

    /** The media store's rows, as paths in external storage with their sizes. */
    private static List<String> mediaStore() {
        List<String> rows = new ArrayList<>();
        // Reads every external file row sorted by _data, so the list comes out in path order.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[] {"_data", "_size"}, null, null, "_data")) {
            while (c.moveToNext()) {
                // Strips the storage root and the separator: a row for SD/Ops/z.gif of 43 bytes
                // becomes "Ops/z.gif 43".
                rows.add(c.getString(0).substring(SD.getAbsolutePath().length() + 1) + " " + c.getLong(1));
            }
        }
        return rows;
    }

    private static void menu(GifMainActivity activity, int id) {
        // Sends the item from the shadow's options menu through onMenuItemSelected, as a tap in
        // the options panel would.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(activity).getOptionsMenu().findItem(id));
        run(500);
    }

    /** Whether a view on screen shows the text (snackbars, headers). */
    private static boolean shows(View view, String text) {
        // Only an exact text match counts, and only when that view is actually on screen.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void browseOpensFoldersGoesBackSortsAndPlaysAFileAmongItsSortedSiblings() throws IOException {
        // Modified times are x at T, b at T+1000, c at T+2000 and a at T+3000, so date order
        // differs from name order.
        file("Browse/sub/x.gif", T);
        file("Browse/a.gif", T + 3000);
        file("Browse/b.mp4", T + 1000);
        file("Browse/c.gif", T + 2000);
        GifMainActivity activity = launch(ViewIds.nav_files);
        ListView list = page(activity).getView().findViewById(ViewIds.listview_files);
        click(list, "Browse");
        click(list, "sub");
        assertEquals(Arrays.asList("x.gif"), listed(list));
        activity.onBackPressed();
        // Back returns to Browse, where folders come first and then files by name.
        assertEquals(Arrays.asList("sub", "a.gif", "b.mp4", "c.gif"), listed(list));

        menu(activity, ViewIds.menu_item_sort_date_a2z);
        // Oldest first: b (T+1000), c (T+2000), a (T+3000); the folder sub keeps its place at the
        // top.
        assertEquals(Arrays.asList("sub", "b.mp4", "c.gif", "a.gif"), listed(list));
        menu(activity, ViewIds.menu_item_sort_name_z2a);
        assertEquals(Arrays.asList("sub", "c.gif", "b.mp4", "a.gif"), listed(list));
        menu(activity, ViewIds.menu_item_info);
        // The folder statistics count one folder and three files.
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(StringResourceIds.gif_directory_statistics, 1, 3)));

        click(list, "b.mp4");
        // The playlist follows the list's current name z-to-a order and starts at b.mp4.
        assertEquals(Arrays.asList("c.gif", ">b.mp4", "a.gif"), played(activity));
    }

    @Test
    public void fileOperationsChangeTheFilesAndTheMediaStore() throws IOException {
        file("Ops/a.gif", T);
        file("Ops/b.gif", T);
        file("Ops/c.gif", T);
        file("Ops/d.gif", T);
        new File(SD, "Target").mkdirs();
        // Each of the four files has a media-store row before the page opens.
        assertEquals(4, mediaStore().size());
        GifMainActivity activity = launch(ViewIds.nav_files);
        ListView list = page(activity).getView().findViewById(ViewIds.listview_files);
        click(list, "Ops");

        // Renaming goes through an edit dialog whose first EditText holds the new name.
        act(list, ViewIds.menu_list_item_context_edit, "a.gif");
        first(dialog().getWindow().getDecorView(), EditText.class).setText("z.gif");
        confirm();
        // The first delete asks twice, and the second dialog needs its double-confirm box checked
        // before it goes ahead.
        act(list, ViewIds.menu_list_item_context_delete, "b.gif");
        confirm();
        ((CheckBox) dialog().findViewById(ViewIds.checkbox_delete_double_confirm)).setChecked(true);
        confirm();
        // Once the box has been checked for b.gif, deleting c.gif takes a single confirmation.
        act(list, ViewIds.menu_list_item_context_delete, "c.gif");
        confirm();
        assertEquals(Arrays.asList("d.gif", "z.gif"), listed(list));

        // Cut marks d.gif; the paste happens after moving to Target.
        act(list, ViewIds.menu_list_item_context_cut, "d.gif");
        activity.onBackPressed();
        click(list, "Target");
        Toolbar paste = page(activity).getView().findViewById(ViewIds.listview_paste_toolbar);
        // The paste toolbar can also make a folder; with the gallery-exclusion box checked the new
        // folder gets a .nomedia file.
        paste.getMenu().performIdentifierAction(ViewIds.menu_list_item_context_newfolder, 0);
        ((EditText) dialog().findViewById(ViewIds.edit_text_new_folder_path)).setText("Hidden");
        ((CheckBox) dialog().findViewById(ViewIds.checkbox_make_folder_exclude_from_gallery)).setChecked(true);
        confirm();
        paste.getMenu().performIdentifierAction(ViewIds.menu_list_item_context_paste, 0);
        run(1000);
        assertEquals(Arrays.asList("Hidden", "d.gif"), listed(list));
        // The rows follow the files: z.gif keeps its rename, d.gif moved to Target, the deleted
        // files are gone; every .gif the tests write here is 43 bytes.
        assertEquals(Arrays.asList("Ops/z.gif 43", "Target/d.gif 43"), mediaStore());
        assertTrue(new File(SD, "Target/Hidden/.nomedia").exists());

        // A file put there after the start comes into the media store when scanned.
        file("Target/e.mp4", T);
        menu(activity, ViewIds.menu_item_sync);
        // Scanning the new file adds its 4-byte row.
        act(list, ViewIds.menu_list_item_context_scan, "e.mp4");
        assertEquals(Arrays.asList("Ops/z.gif 43", "Target/d.gif 43", "Target/e.mp4 4"), mediaStore());
    }

    @Test
    public void fileSelectionPlaysEditsOrMerges() throws Exception {
        file("Sel/a.gif", T);
        file("Sel/b.gif", T);
        file("Sel/c.mp4", T);
        GifMainActivity activity = launch(ViewIds.nav_files);
        ListView list = page(activity).getView().findViewById(ViewIds.listview_files);
        click(list, "Sel");
        // With a selection, the primary button plays it and the secondary one edits it.
        View play = activity.findViewById(ViewIds.primary_fab);
        View edit = activity.findViewById(ViewIds.secondary_fab);

        select(list, "a.gif", "c.mp4");
        play.performClick();
        // Playing a selection starts at its first selected item and includes only the selected
        // items.
        assertEquals(Arrays.asList(">a.gif", "c.mp4"), played(activity));

        select(list, "a.gif");
        edit.performClick();
        // With one GIF selected, edit offers a choice dialog, and its encode option opens the GIF
        // editor on the file's path.
        run(100);
        dialog().findViewById(ViewIds.option_edit_encode).performClick();
        Intent encode = shadowOf(activity).getNextStartedActivity();
        assertEquals(GifEditActivity.class.getName(), encode.getComponent().getClassName());
        assertEquals(new File(SD, "Sel/a.gif").getAbsolutePath(), encode.getStringExtra("gif_path"));
        select(list, "a.gif", "b.gif");
        edit.performClick();
        // The merge is prepared off the main thread, so 1.5 s of real time pass before the looper
        // runs.
        Thread.sleep(1500);
        run(500);
        assertTrue(page(activity) instanceof GifMergeFragment);
        // The merge page lists the two selected GIFs.
        assertEquals(2, ((ListView) page(activity).getView().findViewById(ViewIds.merge_list)).getAdapter().getCount());

        // Reopening the files page replaces the merge page; the list view is looked up again
        // because the old one belonged to the previous page.
        LocalJobs.open(activity, ViewIds.nav_files);
        list = page(activity).getView().findViewById(ViewIds.listview_files);
        select(list, "a.gif");
        edit.performClick();
        run(100);
        // The frames option opens the frame editor as a page in the main activity.
        dialog().findViewById(ViewIds.option_edit_frames).performClick();
        run(500);
        assertTrue(page(activity) instanceof GifFrameEditFragment);
    }

    private static View cell(GifMainActivity activity, int position) {
        SectionGridView grid = activity.findViewById(ViewIds.gridview_gifs);
        // The item view at that adapter position in the gallery grid.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The gallery's folders in order, each with its item names. */
    private static List<String> folders(LocalBrowseSource contents) {
        List<String> folders = new ArrayList<>();
        for (int i = 0; i < contents.getFoldersCount(); i++) {
            // Each entry is the folder's own name, a colon, then its item names in the order
            // shown, such as "A: a3.gif a1.gif".
            StringBuilder folder = new StringBuilder(new File(contents.getGifFolder(i).getPath()).getName() + ":");
            for (GifContentItem item : contents.getGifFolder(i).getItems()) {
                folder.append(' ').append(item.getDisplayName());
            }
            folders.add(folder.toString());
        }
        return folders;
    }

    @Test
    public void galleryShowsAnimatedMediaFoldersAndPlaysFromTheChosenItem() throws IOException {
        for (int i = 1; i <= 8; i++) {
            // p1 to p8 are one second apart, so p8 is the newest.
            file("Pictures/p" + i + ".gif", T + i * 1000);
        }
        // The MP4 is newer than every picture; the still PNG and the camera GIF do not appear
        // among the gallery folders asserted below.
        file("Movies/m.mp4", T + 100_000);
        file("Movies/still.png", T);
        file("DCIM/Camera/c.gif", T);
        GifMainActivity activity = launch(ViewIds.nav_gallery);
        LocalBrowseSource gallery = GifLocalData.instance().getGifLocalContents();
        assertEquals(Arrays.asList("Movies: m.mp4", "Pictures: p8.gif p7.gif p6.gif p5.gif p4.gif p3.gif p2.gif p1.gif"), folders(gallery));
        // Two rows of three: the sixth cell of Pictures is "+3 more".
        assertEquals(2 + 1 + 6, ((SectionGridView) activity.findViewById(ViewIds.gridview_gifs)).getAdapter().getItemCount());
        menu(activity, ViewIds.menu_item_info);
        // Two folders and nine items, with a total size of 8 GIFs at 43 bytes plus the 4-byte MP4.
        String info = activity.getString(StringResourceIds.gif_content_statistics, 2L, 9L, StringUtils.formatFileSize(8 * 43 + 4));
        assertTrue(shows(activity.getWindow().getDecorView(), info));

        // Position 4 counts the Movies header, m.mp4, the Pictures header, p8 and then p7, so p7
        // starts a playlist of every gallery item.
        cell(activity, 4).performClick();
        assertEquals(Arrays.asList("m.mp4", "p8.gif", ">p7.gif", "p6.gif", "p5.gif", "p4.gif", "p3.gif", "p2.gif", "p1.gif"), played(activity));

        menu(activity, ViewIds.menu_item_sort_name_a2z);
        assertEquals("Pictures: p1.gif p2.gif p3.gif p4.gif p5.gif p6.gif p7.gif p8.gif", folders(gallery).get(1));
        // After the a-to-z sort, positions 3 to 7 hold p1 to p5 and position 8 is the sixth
        // Pictures cell, which opens the whole folder.
        cell(activity, 8).performClick();
        run(500);
        // The open folder shows its header and all eight items.
        assertEquals(1 + 8, ((SectionGridView) activity.findViewById(ViewIds.gridview_gifs)).getAdapter().getItemCount());
        // In the folder view position 0 is the header, so position 7 is p7, and the playlist holds
        // only this folder's items.
        cell(activity, 7).performClick();
        assertEquals(Arrays.asList("p1.gif", "p2.gif", "p3.gif", "p4.gif", "p5.gif", "p6.gif", ">p7.gif", "p8.gif"), played(activity));

        activity.onBackPressed();
        run(500);
        // Back returns to the folder list, where cell 0 is the Movies header; opening it shows its
        // header and one item.
        cell(activity, 0).performClick();
        run(500);
        assertEquals(1 + 1, ((SectionGridView) activity.findViewById(ViewIds.gridview_gifs)).getAdapter().getItemCount());
    }

    /** The grid cell of the named folder header or item, on the folder list or in the open folder. */
    private static View cell(GifMainActivity activity, String name) {
        GifSectionsGridFragment page = (GifSectionsGridFragment) page(activity);
        // Counts the grid cells: one header cell, then one cell per item of that folder.
        int position = 0;
        for (int i = 0; i < page.gifContents.getFoldersCount(); i++) {
            // In the folder view each pass walks the open folder, so the first pass already finds
            // the name or moves on through the same items.
            GifContentFolder folder = page.isInFolderView() ? page.currentFolder : page.gifContents.getGifFolder(i);
            if (new File(folder.getPath()).getName().equals(name)) {
                return cell(activity, position);
            }
            position++;
            for (GifContentItem item : folder.getItems()) {
                if (item.getDisplayName().equals(name)) {
                    return cell(activity, position);
                }
                position++;
            }
        }
        throw new AssertionError(name + " not shown");
    }

    /** A long-press on the named cell starts the selection; the screen draws before the user's next tap. */
    private static void longPress(GifMainActivity activity, String name) {
        cell(activity, name).performLongClick();
        AppStart.drawFrames(activity, 500);
    }

    /** Long-press on the first named cell, taps on the others, then the action mode's item. */
    private static void actOnGrid(GifMainActivity activity, int itemId, String... names) {
        longPress(activity, names[0]);
        // A shown primary button shows that the long-press started the selection.
        assertTrue(activity.findViewById(ViewIds.primary_fab).isShown());
        for (int i = 1; i < names.length; i++) {
            // Once the selection has started, a plain tap adds more cells to it.
            cell(activity, names[i]).performClick();
        }
        ((GifSectionsGridFragment) page(activity)).actionMode.getMenu().performIdentifierAction(itemId, 0);
        run(500);
    }

    @Test
    public void galleryItemsAreDeletedMarkedMadePrivateBlockedAndMoved() throws IOException {
        file("A/a1.gif", T + 1000);
        file("A/a2.gif", T + 2000);
        // scanFile returns the new row's uri, and parseId takes a3's media id out of it for the
        // favourite checks.
        long a3 = ContentUris.parseId(MediaStore.scanFile(RuntimeEnvironment.getApplication().getContentResolver(), file("A/a3.gif", T + 3000)));
        file("B/b1.gif", T + 4000);
        file("C/c1.gif", T + 5000);
        file("D/d1.gif", T);
        GifMainActivity activity = launch(ViewIds.nav_gallery);
        LocalBrowseSource gallery = GifLocalData.instance().getGifLocalContents();

        actOnGrid(activity, ViewIds.menu_list_item_context_star_on, "a3.gif");
        assertTrue(GifLocalData.instance().isGifMarkedAsFavorite(a3));
        actOnGrid(activity, ViewIds.menu_list_item_context_star_off, "a3.gif");
        assertFalse(GifLocalData.instance().isGifMarkedAsFavorite(a3));

        // A delete from the gallery asks for confirmation twice.
        actOnGrid(activity, ViewIds.menu_list_item_context_delete, "a2.gif");
        confirm();
        confirm();
        actOnGrid(activity, ViewIds.menu_list_item_context_set_private, "b1.gif");
        confirm();
        waitForPrivateMove(activity);
        // Blocking picks folder C by its header cell.
        actOnGrid(activity, ViewIds.menu_list_item_context_block, "C");
        confirm();
        // a2 is deleted, B's only item went private, and the blocked C is hidden.
        assertEquals(Arrays.asList("A: a3.gif a1.gif", "D: d1.gif"), folders(gallery));
        String blocked = activity.getString(StringResourceIds.folder_block_complete_notification, 1);
        // Its snackbar may wait behind the one for the items made private (that work runs in the background).
        for (int i = 0; i < 60 && !shows(activity.getWindow().getDecorView(), blocked); i++) {
            run(100);
        }
        assertTrue(shows(activity.getWindow().getDecorView(), blocked));

        // Cut a1, open D by its header, then paste with the grid's paste toolbar.
        actOnGrid(activity, ViewIds.menu_list_item_cut, "a1.gif");
        cell(activity, "D").performClick();
        run(500);
        ((Toolbar) page(activity).getView().findViewById(ViewIds.gridview_paste_toolbar)).getMenu()
                .performIdentifierAction(ViewIds.menu_list_item_context_paste, 0);
        run(1000);
        assertEquals(Arrays.asList("A: a3.gif", "D: a1.gif d1.gif"), folders(gallery));
        // C's row stays, because blocking only hides the folder from the gallery; B's row is gone
        // since b1 moved to the private folder.
        assertEquals(Arrays.asList("A/a3.gif 43", "C/c1.gif 43", "D/a1.gif 43", "D/d1.gif 43"), mediaStore());
        // The private folder holds b1.gif alone.
        assertEquals(1, org.apache.commons.io.FileUtils.listFiles(new File(MediaConstants.privateDirPath), null, true).size());
    }

    @Test
    public void gallerySelectionEditsMergesOrStartsASlideshow() throws Exception {
        file("G/g1.gif", T + 1000);
        file("G/g2.gif", T + 2000);
        file("G/v.mp4", T + 3000);
        file("H/h1.gif", T);
        GifMainActivity activity = launch(ViewIds.nav_gallery);
        View edit = activity.findViewById(ViewIds.secondary_fab);

        longPress(activity, "g1.gif");
        edit.performClick();
        run(100);
        dialog().findViewById(ViewIds.option_edit_encode).performClick();
        Intent encode = shadowOf(activity).getNextStartedActivity();
        assertEquals(GifEditActivity.class.getName(), encode.getComponent().getClassName());
        // An encode from the gallery carries the item's media-store uri as data as well as its
        // path.
        assertTrue(encode.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        assertEquals(new File(SD, "G/g1.gif").getAbsolutePath(), encode.getStringExtra("gif_path"));
        longPress(activity, "v.mp4");
        edit.performClick();
        // Editing a video starts an activity at once, without the choice dialog, with the file
        // name as gif_title.
        assertEquals("v.mp4", shadowOf(activity).getNextStartedActivity().getStringExtra("gif_title"));

        // Selecting two folder headers and pressing edit plays every item of both folders, newest
        // first within G, and marks the playlist to start as a slideshow.
        longPress(activity, "G");
        cell(activity, "H").performClick();
        edit.performClick();
        assertEquals(Arrays.asList(">v.mp4", "g2.gif", "g1.gif", "h1.gif"), played(activity));
        assertTrue(OmniApp.getInstance().getCurrentPlaylist().shouldStartSlideShow());

        longPress(activity, "g1.gif");
        cell(activity, "g2.gif").performClick();
        edit.performClick();
        // As on the file page, the merge is prepared in the background and needs real time.
        Thread.sleep(1500);
        run(500);
        assertEquals(2, ((ListView) page(activity).getView().findViewById(ViewIds.merge_list)).getAdapter().getCount());

        // Reopening the gallery clears the merge page before the frame editor is tried.
        LocalJobs.open(activity, ViewIds.nav_gallery);
        longPress(activity, "g2.gif");
        edit.performClick();
        run(100);
        dialog().findViewById(ViewIds.option_edit_frames).performClick();
        run(500);
        assertTrue(page(activity) instanceof GifFrameEditFragment);
    }

    @Test
    public void favouritesShowAndPlayOnlyTheMarkedItems() throws IOException {
        file("F/f1.gif", T + 1000);
        file("F/f2.gif", T + 2000);
        file("F/f3.gif", T + 3000);
        file("E/e1.gif", T);
        GifMainActivity activity = launch(ViewIds.nav_gallery);
        // Long-press f1, tap f3, then star both at once.
        actOnGrid(activity, ViewIds.menu_list_item_context_star_on, "f1.gif", "f3.gif");

        LocalJobs.open(activity, ViewIds.nav_favorites);
        // Favourites list only the starred items, newest first, in their folder.
        assertEquals(Arrays.asList("F: f3.gif f1.gif"), folders(GifLocalData.instance().getLocalFavourites()));
        cell(activity, "f1.gif").performClick();
        // A favourite plays among the other favourites only.
        assertEquals(Arrays.asList("f3.gif", ">f1.gif"), played(activity));
        actOnGrid(activity, ViewIds.menu_list_item_context_star_off, "f3.gif");
        assertEquals(Arrays.asList("F: f1.gif"), folders(GifLocalData.instance().getLocalFavourites()));
    }

    @Test
    public void cameraPhotosShowNewestFirstAndPlay() throws IOException {
        // One day in ms; the photos sit hours and days apart, so they sort newest first.
        long day = 24 * 3600_000L;
        file("DCIM/Camera/p1.jpg", T);
        file("DCIM/Camera/v2.mp4", T + 3600_000L);
        file("DCIM/Camera/p3.jpg", T + day);
        file("Pictures/x.gif", T + 2 * day);
        GifMainActivity activity = launch(ViewIds.nav_photo_gallery);

        cell(activity, "v2.mp4").performClick();
        // Only the camera folder's items play, newest first; x.gif in Pictures is left out.
        assertEquals(Arrays.asList("p3.jpg", ">v2.mp4", "p1.jpg"), played(activity));
    }

    private static List<String> names(LocalBrowseSource contents) {
        List<String> names = new ArrayList<>();
        // All items across every folder, with no filter.
        for (GifContentItem item : contents.getAllItems(null).items) {
            names.add(item.getDisplayName());
        }
        return names;
    }

    @Test
    public void privateGalleryHidesItemsBehindThePasswordAndGivesThemBack() throws IOException {
        file("Pictures/cat.gif", T + 1000);
        file("Pictures/dog.gif", T);
        GifMainActivity activity = launch(ViewIds.nav_gallery);
        // Both items are selected and moved to the private folder; afterwards neither has a
        // media-store row.
        actOnGrid(activity, ViewIds.menu_list_item_context_set_private, "cat.gif", "dog.gif");
        confirm();
        waitForPrivateMove(activity);
        assertEquals(Arrays.asList(), mediaStore());

        // Without a password the page reminds the user to set one.
        LocalJobs.open(activity, ViewIds.nav_private);
        LocalBrowseSource privates = GifLocalData.instance().getLocalPrivates();
        assertEquals(Arrays.asList("cat.gif", "dog.gif"), names(privates));
        // The first confirmation accepts the reminder and brings up the new-password dialog.
        confirm();
        EditText newPassword = (EditText) dialog().findViewById(ViewIds.password_input_new);
        EditText confirmPassword = (EditText) dialog().findViewById(ViewIds.password_confirm_new);
        newPassword.setText("1234");
        confirmPassword.setText("1234");
        confirm();
        // Renaming works inside the private gallery too.
        actOnGrid(activity, ViewIds.menu_list_item_context_edit, "cat.gif");
        first(dialog().getWindow().getDecorView(), EditText.class).setText("kitty.gif");
        confirm();
        assertEquals(Arrays.asList("kitty.gif", "dog.gif"), names(privates));

        // Protected playback hides save and share; back from it keeps the page open, a pause locks it.
        cell(activity, "dog.gif").performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        PagerPlayerActivity player = Robolectric.buildActivity(PagerPlayerActivity.class, play).setup().get();
        assertEquals(View.GONE, player.findViewById(ViewIds.btn_save).getVisibility());
        assertEquals(View.GONE, player.findViewById(ViewIds.btn_share).getVisibility());
        // The result arrives while the main activity is paused, as it would after returning from
        // the player.
        LocalJobs.controller.pause();
        shadowOf(activity).receiveResult(play, 2000, null);
        LocalJobs.controller.resume();
        View message = page(activity).getView().findViewById(ViewIds.gridview_no_gif_msg);
        // Coming back from the player with result 2000 leaves the page unlocked.
        assertEquals(View.INVISIBLE, message.getVisibility());
        // A pause and resume without that result locks the page and shows the password message.
        LocalJobs.controller.pause().resume();
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(StringResourceIds.need_password_message)));

        // Touching the message opens the password dialog.
        message.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        EditText password = first(dialog().getWindow().getDecorView(), EditText.class);
        // The password is typed back on the keyboard it was set with.
        assertEquals(password.getInputType(), newPassword.getInputType());
        assertEquals(password.getInputType(), confirmPassword.getInputType());
        password.setText("0000");
        confirm();
        // A wrong password leaves the dialog open with an error on the field.
        assertEquals(activity.getString(StringResourceIds.incorrect_password), password.getError().toString());
        password.setText("1234");
        confirm();
        assertEquals(View.INVISIBLE, message.getVisibility());

        actOnGrid(activity, ViewIds.menu_list_item_context_unset_private, "kitty.gif");
        confirm();
        // Unsetting private moves the file back, which needs 3 s of looper time.
        run(3000);
        assertEquals(Arrays.asList("dog.gif"), names(privates));
        // kitty.gif comes back to Pictures under its new name and gets a media-store row again.
        assertEquals(Arrays.asList("Pictures/kitty.gif 43"), mediaStore());
    }

    /** The move into the private folder takes the app's thread 2.5 s of real time at least; the user waits for its toast. */
    private static void waitForPrivateMove(GifMainActivity activity) {
        String moved = activity.getString(StringResourceIds.toast_items_moved_to_private);
        // Waits up to 200 rounds of 50 ms sleep plus 100 ms looper time; String.valueOf turns a
        // missing toast into "null", and endsWith lets the toast carry words before the message.
        for (int i = 0; i < 200 && !String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(moved); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException interrupted) {
                throw new RuntimeException(interrupted);
            }
            run(100);
        }
    }

    /** Opens Settings from the drawer, then its blocked folders list. */
    private static ListView blockedFolders(GifMainActivity activity) {
        LocalJobs.open(activity, ViewIds.nav_settings);
        // Settings is started for a result, so its intent comes from the for-result queue.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        run(100);
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(ViewIds.content_main))
                .findPreference("blocked_folders").performClick();
        run(100);
        // After the click, the blocked-folder list replaces the preference page in the same
        // container.
        return ((ListFragment) settings.getSupportFragmentManager().findFragmentById(ViewIds.content_main)).getListView();
    }

    /**
     * Set by blockedFolders and read by leaveSettings, so blockedFolders has to run first.
     */
    private static SettingsActivity settings;

    /** Leaves Settings with back, and the main screen gets its result. */
    private static void leaveSettings(GifMainActivity activity) {
        // The first back leaves the blocked-folder list and the second leaves Settings, which sets
        // its result code.
        settings.onBackPressed();
        settings.onBackPressed();
        // The main screen gets Settings' result code, then has a second to reload.
        shadowOf(activity).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), null);
        run(1000);
    }

    @Test
    public void blockedFoldersLeaveTheGalleryUntilUnblocked() throws IOException {
        file("Keep/k.gif", T + 2000);
        file("Memes/m.gif", T + 1000);
        file("Memes/old/o.gif", T);
        GifMainActivity activity = launch(ViewIds.nav_gallery);
        LocalBrowseSource gallery = GifLocalData.instance().getGifLocalContents();
        // Blocking the nested folder old hides only its own item; Memes still shows m.gif.
        actOnGrid(activity, ViewIds.menu_list_item_context_block, "old");
        confirm();
        assertEquals(Arrays.asList("Keep: k.gif", "Memes: m.gif"), folders(gallery));

        // The list's edit dialog walks up to the parent folder.
        ListView list = blockedFolders(activity);
        // Row 0 is the only blocked folder; clicking it opens the edit dialog.
        list.performItemClick(null, 0, 0);
        run(100);
        assertEquals("Parent folder", dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // The neutral button moves the entry up from old to Memes, so Memes is blocked and old
        // comes back.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        confirm();
        leaveSettings(activity);
        assertEquals(Arrays.asList("Keep: k.gif", "old: o.gif"), folders(gallery));

        list = blockedFolders(activity);
        // Checking the row starts the list's action mode; its delete removes the entry and
        // unblocks Memes.
        list.setItemChecked(0, true);
        ((ActionMode) ReflectionHelpers.getField(list, "mChoiceActionMode")).getMenu()
                .performIdentifierAction(ViewIds.menu_list_item_context_delete, 0);
        leaveSettings(activity);
        assertEquals(Arrays.asList("Keep: k.gif", "Memes: m.gif", "old: o.gif"), folders(gallery));
    }

    @Test
    public void fileRulesRefuseMixedSelectionsTakenNamesAndIllegalFolderNames() throws IOException {
        file("Rules/a.gif", T);
        file("Rules/b.gif", T);
        new File(SD, "Rules/Sub").mkdirs();
        GifMainActivity activity = launch(ViewIds.nav_files);
        ListView list = page(activity).getView().findViewById(ViewIds.listview_files);
        click(list, "Rules");

        // The parent row is never selected; a selection holds folders or files, not both.
        list.setItemChecked(0, true);
        assertEquals(0, list.getCheckedItemCount());
        select(list, "Sub", "a.gif");
        // Once Sub is checked, checking a.gif is refused, so only the folder stays checked.
        assertEquals(1, list.getCheckedItemCount());
        assertTrue(list.isItemChecked(position(list, "Sub")));

        // Renaming a.gif to the name b.gif already has shows an error in the dialog and leaves
        // both files as they were.
        act(list, ViewIds.menu_list_item_context_edit, "a.gif");
        first(dialog().getWindow().getDecorView(), EditText.class).setText("b.gif");
        confirm();
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(StringResourceIds.error_rename_file_already_exists, "b.gif")));
        assertEquals(Arrays.asList("Sub", "a.gif", "b.gif"), listed(list));

        act(list, ViewIds.menu_list_item_context_cut, "a.gif");
        Toolbar paste = page(activity).getView().findViewById(ViewIds.listview_paste_toolbar);
        paste.getMenu().performIdentifierAction(ViewIds.menu_list_item_context_newfolder, 0);
        AlertDialog newFolder = dialog();
        ((EditText) newFolder.findViewById(ViewIds.edit_text_new_folder_path)).setText("what?");
        newFolder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(StringResourceIds.dialog_save_path_illegal), ShadowToast.getTextOfLatestToast());
        assertTrue(newFolder.isShowing());
        ((EditText) newFolder.findViewById(ViewIds.edit_text_new_folder_path)).setText("Sub");
        // An existing name is refused with its own toast.
        newFolder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(StringResourceIds.alert_create_new_folder_failed_already_exist), ShadowToast.getTextOfLatestToast());
        // Pasting into the folder the files came from leaves them where they are.
        paste.getMenu().performIdentifierAction(ViewIds.menu_list_item_context_paste, 0);
        run(500);
        assertEquals(Arrays.asList("Sub", "a.gif", "b.gif"), listed(list));
        assertEquals(View.GONE, paste.getVisibility());
    }

    @Test
    public void galleryPastesOnlyInsideAnOpenFolder() throws IOException {
        file("A/a.gif", T + 1000);
        file("B/b.gif", T);
        GifMainActivity activity = launch(ViewIds.nav_gallery);
        // Cutting from the folder list leaves no single open folder to paste into.
        actOnGrid(activity, ViewIds.menu_list_item_cut, "a.gif");
        ((Toolbar) page(activity).getView().findViewById(ViewIds.gridview_paste_toolbar)).getMenu()
                .performIdentifierAction(ViewIds.menu_list_item_context_paste, 0);
        run(500);
        // The gallery only allows a paste inside one open folder, so a message is shown and a.gif
        // stays where it was.
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(StringResourceIds.gif_gridviwe_paste_only_inside_single_folder)));
        assertTrue(new File(SD, "A/a.gif").exists());
    }
}
