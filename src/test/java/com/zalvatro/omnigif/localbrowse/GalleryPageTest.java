/*
 * Opens the main activity on the gallery page with two media files, one in Pictures and one in
 * Movies, and waits for the page's first load. The tests check the grid's item count. They also
 * check that a selection played from the primary button starts PagerPlayerActivity with a prepared
 * playlist in the order the items were chosen.
 */
package com.zalvatro.omnigif.localbrowse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.zalvatro.android.widget.SectionGridView;
import com.zalvatro.omnigif.AppStart;
import com.zalvatro.omnigif.GifMainActivity;
import com.zalvatro.omnigif.LocalJobs;
import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.PagerPlayerActivity;
import com.zalvatro.omnigif.ViewIds;
import com.zalvatro.omnigif.data.GifLocalData;
import com.zalvatro.omnigif.data.GifPlayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The gallery page as the main screen shows it: its first load and playing the chosen items. */
@RunWith(RobolectricTestRunner.class)
public class GalleryPageTest {
    private GifMainActivity activity;
    private SectionGridView grid;

    @Before
    public void openGallery() throws Exception {
        // The media store is registered and the permissions granted before any file is made or the
        // activity is built, so the gallery can query both.
        LocalJobs.registerMediaStore();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LocalJobs.file("Pictures/a.gif", 1_600_000_000_000L);
        LocalJobs.file("Movies/b.mp4", 1_500_000_000_000L);
        // Marks the shared local data as needing a reload, so the page loads these files instead
        // of earlier data.
        GifLocalData.instance().markAllNeedReload();
        // The gallery was the last page shown, so the main screen opens it again.
        OmniApp.setNavigationSource(2);

        activity = Robolectric.buildActivity(GifMainActivity.class).setup().get();
        GifContentGalleryFragment page = (GifContentGalleryFragment) activity.getSupportFragmentManager().findFragmentById(ViewIds.content_main);
        // Polls up to 500 times, sleeping 10 ms of real time and idling the main looper each time,
        // until the page reports contentLoaded. If it never loads, the loop ends after about five
        // seconds and the assertions fail.
        for (int i = 0; i < 500 && !page.contentLoaded; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        grid = activity.findViewById(ViewIds.gridview_gifs);
    }

    @Test
    public void galleryPageLoadsItsFoldersWhenItOpens() {
        // A header and one item for each of the two folders.
        assertEquals(4, grid.getAdapter().getItemCount());
    }

    @Test
    public void chosenItemsPlayFromThePrimaryButton() {
        // A long-press on position 3 starts the selection. drawFrames lets the screen show
        // selection mode, so the later click on position 1 adds to the selection instead of
        // playing. The playlist must list b.mp4 before a.gif, the order the items were chosen.
        grid.findViewHolderForAdapterPosition(3).itemView.performLongClick();
        AppStart.drawFrames(activity, 500);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        activity.findViewById(ViewIds.primary_fab).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PagerPlayerActivity.class.getName(), started.getComponent().getClassName());
        // playlist_prepopulated tells the player that the playlist was already stored in OmniApp
        // before it started.
        assertTrue(started.getBooleanExtra("playlist_prepopulated", false));
        GifPlayList playlist = OmniApp.getInstance().getCurrentPlaylist();
        assertEquals(2, playlist.getListSize());
        assertTrue(playlist.getGifPath(0).endsWith("/b.mp4"));
        assertTrue(playlist.getGifPath(1).endsWith("/a.gif"));
    }
}
