/*
 * Checks FileBrowser's listing of a test folder in external storage. The parent row comes first,
 * then folders, then files. The hidden-files preference and the sort modes change the listing, and
 * navigateUp may leave external storage only when allowed. setUp rebuilds the same folders and
 * files before each test, with sizes and modified times chosen per file, and gives each browser a
 * new ListView. Each browser fills that ListView's adapter, which names() reads back as file
 * names. Preferences are written to the shared preferences named by OmniApp.getLogTag() and take
 * effect on the next refresh or navigation.
 */
package com.zalvatro.omnigif.localbrowse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalvatro.omnigif.MediaConstants;
import com.zalvatro.omnigif.OmniApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The file explorer's listing: parent row, folders before files, hidden-file setting, sort orders, going up. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    /**
     * sd is the external storage folder and root is the "Browse" folder inside it, so the parent
     * row at root is sd itself.
     */
    private Context app;
    private File sd;
    private File root;
    private ListView list;

    /**
     * Writes size zero bytes to the file and then sets its modified time. The fixture's sizes run
     * opposite to its dates: z is 3 bytes and oldest, k is 2 bytes and middle, m is 1 byte and
     * newest.
     */
    private void file(String name, int size, long modified) throws IOException {
        File f = new File(root, name);
        org.apache.commons.io.FileUtils.writeByteArrayToFile(f, new byte[size]);
        f.setLastModified(modified);
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        sd = new File(MediaConstants.externalStorageDir);
        root = new File(sd, "Browse");
        // Clearing the folder first keeps files from an earlier test out of the listing.
        org.apache.commons.io.FileUtils.deleteDirectory(root);
        new File(root, "b_dir").mkdirs();
        new File(root, "A_dir").mkdirs();
        new File(root, ".hidden_dir").mkdirs();
        file("z.gif", 3, 1_000_000L);
        file("m.gif", 1, 3_000_000L);
        file("k.mp4", 2, 2_000_000L);
        file(".hidden.gif", 1, 1_000_000L);
        file(".cGFzc3dvcmQ", 1, 1_000_000L);
        list = new ListView(app);
    }

    private List<String> names() {
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((File) adapter.getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void listsParentThenFoldersThenFilesAndHidesHiddenOnesUnlessChosen() {
        FileBrowser browser = new FileBrowser(list, root.getAbsolutePath(), null);
        // Mode 0 gives ascending names: A_dir before b_dir, then k, m and z.
        browser.setSortMode(0);
        browser.openRoot();

        // The two hidden folders and files are missing. getDirCount and getFileCount count 2 and
        // 3, so the parent row and the hidden entries are not counted.
        assertEquals(Arrays.asList(sd.getName(), "A_dir", "b_dir", "k.mp4", "m.gif", "z.gif"), names());
        assertEquals(2, browser.getDirCount());
        assertEquals(3, browser.getFileCount());

        // commit() writes the preference at once, so the refresh that follows already sees it.
        app.getSharedPreferences(OmniApp.getLogTag(), Context.MODE_PRIVATE).edit().putBoolean("display_hidden_files", true).commit();
        // refresh() re-reads the folder. With hidden files shown, the dot-prefixed names sort
        // ahead of the others in each group.
        browser.refresh();
        // The password file stays hidden even then.
        assertEquals(Arrays.asList(sd.getName(), ".hidden_dir", "A_dir", "b_dir", ".hidden.gif", "k.mp4", "m.gif", "z.gif"), names());
    }

    @Test
    public void sortsByNameDateAndSizeBothWays() {
        FileBrowser browser = new FileBrowser(list, root.getAbsolutePath(), null);
        // Mode 1 reverses the name order while keeping folders ahead of files. subList(1, 6) skips
        // the parent row.
        browser.setSortMode(1);
        browser.openRoot();
        assertEquals(Arrays.asList("b_dir", "A_dir", "z.gif", "m.gif", "k.mp4"), names().subList(1, 6));

        // subList(3, 6) skips the parent row and the two folders. Because sizes run opposite to
        // dates, z, k, m is both oldest-first and largest-first. These assertions pin the
        // resulting order, not which key produced it.
        browser.setSortMode(2);
        browser.refresh();
        assertEquals(Arrays.asList("z.gif", "k.mp4", "m.gif"), names().subList(3, 6));

        // Mode 5 must give the same z, k, m order as mode 2 for this fixture.
        browser.setSortMode(5);
        browser.refresh();
        assertEquals(Arrays.asList("z.gif", "k.mp4", "m.gif"), names().subList(3, 6));

        // Without a sort mode of its own the browser follows the app's setting.
        OmniApp.setLocalFileSortMethod(4);
        // This browser never had setSortMode called, so it uses the app-wide mode 4, which must
        // give m, k, z.
        browser = new FileBrowser(list, root.getAbsolutePath(), null);
        browser.openRoot();
        assertEquals(Arrays.asList("m.gif", "k.mp4", "z.gif"), names().subList(3, 6));
    }

    @Test
    public void goesUpToExternalStorageAndBeyondOnlyWhenAllowed() {
        // Starting in A_dir, the first navigateUp goes to Browse and the second goes to external
        // storage.
        FileBrowser browser = new FileBrowser(list, new File(root, "A_dir").getAbsolutePath(), null);
        browser.openRoot();
        assertTrue(browser.navigateUp());
        assertEquals(root, browser.getCurrentDir());
        assertTrue(browser.navigateUp());
        assertEquals(sd.getAbsoluteFile(), browser.getCurrentDir());

        // Once going outside external storage is switched off, navigateUp must return false and
        // stay where it is.
        app.getSharedPreferences(OmniApp.getLogTag(), Context.MODE_PRIVATE).edit().putBoolean("gif_file_explore_outside_sdcard", false).commit();
        assertFalse(browser.navigateUp());
        // Nor does the listing offer the parent row there.
        browser.refresh();
        // The first row must not be the folder above external storage.
        assertFalse(sd.getParentFile().equals(list.getAdapter().getItem(0)));
        app.getSharedPreferences(OmniApp.getLogTag(), Context.MODE_PRIVATE).edit().putBoolean("gif_file_explore_outside_sdcard", true).commit();
        // Switching the preference back on lets navigateUp move above external storage again, with
        // no refresh needed.
        assertTrue(browser.navigateUp());
        assertEquals(sd.getParentFile(), browser.getCurrentDir());

        // A root that is gone opens external storage instead.
        browser = new FileBrowser(list, new File(root, "gone").getAbsolutePath(), null);
        // The root folder "gone" was never created. openRoot must fall back to external storage
        // rather than fail.
        browser.openRoot();
        assertEquals(sd.getAbsoluteFile(), browser.getCurrentDir());
    }
}
