package com.zalvatro.omnigif.localbrowse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.zalvatro.android.widget.SectionGridView;
import com.zalvatro.omnigif.GifMainActivity;
import com.zalvatro.omnigif.MediaConstants;
import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.ViewIds;
import com.zalvatro.omnigif.data.FakeMediaStore;
import com.zalvatro.omnigif.data.GifLocalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** J9: the gallery page, opened from the main screen, loads its MediaStore folders on its own. */
@RunWith(RobolectricTestRunner.class)
public class GalleryPageTest {

    @Test
    public void galleryPageLoadsItsFoldersWhenItOpens() throws Exception {
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File sd = new File(MediaConstants.externalStorageDir);
        FakeMediaStore.add(sd, "Pictures/a.gif", "image/gif", 1_600_000_000_000L);
        FakeMediaStore.add(sd, "Movies/b.mp4", "video/mp4", 1_600_000_000_000L);
        GifLocalData.instance().markAllNeedReload();
        // The gallery was the last page shown, so the main screen opens it again.
        OmniApp.setNavigationSource(2);

        GifMainActivity activity = Robolectric.buildActivity(GifMainActivity.class).setup().get();
        GifContentGalleryFragment page = (GifContentGalleryFragment) activity.getSupportFragmentManager().findFragmentById(ViewIds.content_main);
        for (int i = 0; i < 500 && !page.contentLoaded; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        SectionGridView grid = activity.findViewById(ViewIds.gridview_gifs);
        // A header and one item for each of the two folders.
        assertEquals(4, grid.getAdapter().getItemCount());
    }
}
