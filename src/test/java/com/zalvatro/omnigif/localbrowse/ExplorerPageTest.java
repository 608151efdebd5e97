/*
 * Makes a folder in external storage holding one subfolder and two empty GIF files, and records it
 * as the explorer's last path before the main activity starts. The test checks that the listing
 * shows the folder's rows. Clicking a file must start PagerPlayerActivity with a playlist made of
 * the folder's files, starting at the clicked one.
 */
package com.zalvatro.omnigif.localbrowse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.zalvatro.omnigif.GifMainActivity;
import com.zalvatro.omnigif.MediaConstants;
import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.PagerPlayerActivity;
import com.zalvatro.omnigif.ViewIds;
import com.zalvatro.omnigif.data.GifPlayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The file explorer page lists the last folder and plays a chosen file among its siblings. */
@RunWith(RobolectricTestRunner.class)
public class ExplorerPageTest {

    @Test
    public void explorerListsTheLastFolderAndPlaysTheChosenFile() throws Exception {
        // Storage permissions are granted before launch, so the listing can read the folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(MediaConstants.externalStorageDir, "Explorer");
        // The folder is deleted first so files left by earlier runs cannot change the row count.
        org.apache.commons.io.FileUtils.deleteDirectory(dir);
        new File(dir, "sub").mkdirs();
        new File(dir, "a.gif").createNewFile();
        new File(dir, "b.gif").createNewFile();
        OmniApp.setLastExplorerPath(dir.getAbsolutePath());
        // With navigation source 1 the main screen must open the file explorer, since the list is
        // looked up by the explorer's view id below.
        OmniApp.setNavigationSource(1);

        GifMainActivity activity = Robolectric.buildActivity(GifMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(ViewIds.listview_files);
        // The four rows are the parent row, then "sub", then a.gif and b.gif, so position 3 is
        // b.gif.
        assertEquals(4, list.getAdapter().getCount());
        shadowOf(list).performItemClick(3);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PagerPlayerActivity.class.getName(), started.getComponent().getClassName());
        GifPlayList playlist = OmniApp.getInstance().getCurrentPlaylist();
        // The playlist holds only the two files, not the subfolder or the parent row. Its start
        // index points at the clicked b.gif.
        assertEquals(2, playlist.getListSize());
        assertEquals(new File(dir, "b.gif").getAbsolutePath(), playlist.getGifPath(playlist.getStartIndex()));
    }
}
