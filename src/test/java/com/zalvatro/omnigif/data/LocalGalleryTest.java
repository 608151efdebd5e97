/*
 * Tests gallery filtering, blocking, favourites, camera photos, renaming, moving and the private
 * folder on files that LocalJobs.file creates under the storage folder that registerMediaStore
 * returns. GifLocalData is a process-wide singleton, so setUp clears the cached saved info and
 * gallery() forces a reload before each read. Results are compared as sorted paths relative to
 * that folder, which makes load order irrelevant. Filters are switched by writing keys into the
 * shared preferences named after the log tag.
 */
package com.zalvatro.omnigif.data;

import static com.zalvatro.omnigif.LocalJobs.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.MediaStore;

import com.zalvatro.omnigif.MediaConstants;
import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.LocalJobs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/** The local galleries and file operations read and change MediaStore and the private folder through GifLocalData. */
@RunWith(RobolectricTestRunner.class)
public class LocalGalleryTest {
    /**
     * A fixed time in milliseconds used as every file's time; only the photos test computes days
     * from it.
     */
    private static final long T = 1_600_000_000_000L;
    private Context app;
    private GifLocalData data;
    private File sd;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The same instance serves every test, so any state a test leaves behind stays unless it
        // is reset or reloaded.
        data = GifLocalData.instance();
        sd = LocalJobs.registerMediaStore();
        // The saved info is cached for the whole process.
        GifLocalSavedInfo.loadOrCreate(app).blockedFolders = null;
        GifLocalSavedInfo.loadOrCreate(app).favoriteGifIDs = new ArrayList<>();
    }

    private SharedPreferences prefs() {
        // The tests write filter settings here and expect GifLocalData's next reload to follow
        // them.
        return app.getSharedPreferences(OmniApp.getLogTag(), Context.MODE_PRIVATE);
    }

    private List<String> paths(Collection<GifContentItem> items) {
        List<String> paths = new ArrayList<>();
        for (GifContentItem item : items) {
            // Strips the storage prefix: with sd at /s, the path /s/Pictures/a.gif becomes
            // /Pictures/a.gif. Every item is assumed to lie under sd.
            paths.add(item.getFilePath().substring(sd.getAbsolutePath().length()));
        }
        Collections.sort(paths);
        return paths;
    }

    private List<String> gallery() {
        // Marking first makes the "if needed" load really reload, instead of returning lists
        // cached by an earlier call.
        data.markAllNeedReload();
        data.loadGifContentsIfNeeded();
        return paths(data.getGifLocalContents().getAllItems(null).items);
    }

    @Test
    public void galleryShowsTheChosenTypesOutsideTheCameraFolder() throws IOException {
        // commit() writes synchronously, so the reload below already sees the chosen types.
        prefs().edit().putStringSet("browse_file_types", new HashSet<>(Arrays.asList("gif", "mp4"))).commit();
        file("Pictures/a.gif", T);
        file("Pictures/b.png", T);
        file("Movies/c.mp4", T);
        file("Movies/d.webm", T);
        file("DCIM/Camera/e.gif", T);

        // b.png and d.webm fall outside the chosen types, and e.gif is left out as a camera file
        // even though it is a gif. That leaves two folders, Movies and Pictures.
        assertEquals(Arrays.asList("/Movies/c.mp4", "/Pictures/a.gif"), gallery());
        assertEquals(2, data.getGifLocalContents().getFoldersCount());
    }

    @Test
    public void blockedFolderHidesItsFilesAndItsSubfoldersOnlyWhenChosen() throws IOException {
        file("Memes/a.gif", T);
        file("Memes/old/b.gif", T);
        file("Pictures/c.gif", T);
        gallery();
        GifLocalContents contents = data.getGifLocalContents();
        // The folder's key is the hash code of its absolute path, written as a decimal string.
        GifContentFolder memes = contents.getGifFolder(String.valueOf(new File(sd, "Memes").getAbsolutePath().hashCode()));

        data.blockGifContentFolder(new Object[] {memes});

        assertEquals(Arrays.asList(new File(sd, "Memes").getAbsolutePath()), Arrays.asList(data.getBlockedFolders()));
        // By default a block hides only the files directly in Memes, so old/b.gif stays until
        // filter_blocked_sub_dir is set.
        assertEquals(Arrays.asList("/Memes/old/b.gif", "/Pictures/c.gif"), gallery());
        prefs().edit().putBoolean("filter_blocked_sub_dir", true).commit();
        assertEquals(Arrays.asList("/Pictures/c.gif"), gallery());
    }

    @Test
    public void favouritesKeepMarkedItemsOutsideTheGalleryAndDropVanishedOnes() throws IOException {
        file("Pictures/a.gif", T);
        file("Pictures/b.gif", T);
        file("DCIM/Camera/c.mp4", T);
        gallery();
        data.loadLocalPhotos();
        // The camera file is listed only among local photos, so the marked list joins both lists:
        // a.gif, b.gif and c.mp4.
        ArrayList<GifContentItem> marked = new ArrayList<>(data.getGifLocalContents().getAllItems(null).items);
        marked.addAll(data.getLocalPhotos().getAllItems(null).items);

        data.updateGifItemsFavoriteFlag(marked, true);
        // c.mp4 is the only camera item, so index 0 is it.
        long camera = data.getLocalPhotos().getAllItems(null).items.get(0).getID();
        new File(sd, "Pictures/b.gif").delete();
        // The file and its MediaStore row are both removed, so the reload finds b.gif in neither
        // place.
        app.getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_data LIKE ?", new String[] {"%/b.gif"});
        data.markAllNeedReload();
        data.loadLocalFavouriteContents();

        // The vanished b.gif is dropped, while the camera file c.mp4 still counts as a favourite
        // next to a.gif.
        assertEquals(Arrays.asList("/DCIM/Camera/c.mp4", "/Pictures/a.gif"), paths(data.getLocalFavourites().getAllItems(null).items));
        assertTrue(data.isGifMarkedAsFavorite(camera));
    }

    @Test
    public void photosAreTheCameraShotsGroupedByDayNewestFirst() throws IOException {
        long day = 24 * 3600_000L;
        // Truncates T to the start of its day and adds half a day: T / day is 18518, so noon =
        // 18518 × 86,400,000 + 43,200,000. Keeping away from midnight puts a and b on one day and
        // c on the next.
        long noon = T / day * day + day / 2;
        file("DCIM/Camera/a.jpg", noon);
        file("DCIM/Camera/b.mp4", noon + 3600_000L);
        file("DCIM/Camera/c.jpg", noon + day);
        file("Pictures/d.jpg", noon);
        data.markAllNeedReload();

        data.loadLocalPhotos();

        GifLocalPhotos photos = data.getLocalPhotos();
        // d.jpg is not under DCIM/Camera, so only two day groups remain: c's day and the day of a
        // and b.
        assertEquals(2, photos.getFoldersCount());
        // Newest day first: group 0 is c's day, labelled yyyy-MM-dd in the default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(noon + day)), photos.getGifFolder(0).getDisplayPath());
        GifContentFolder older = photos.getGifFolder(1);
        // Items within a day are also newest first, so b (an hour after noon) comes before a.
        assertEquals("b.mp4", older.getItem(0).getDisplayName());
        assertEquals("a.jpg", older.getItem(1).getDisplayName());
    }

    @Test
    public void renameAndMoveChangeTheFileAndItsMediaStoreRow() throws IOException {
        file("Pictures/a.gif", T);
        file("Pictures/b.gif", T);
        file("Pictures/c.gif", T);
        new File(sd, "Memes").mkdirs();
        // The .nomedia file marks Hidden as a folder whose media the gallery leaves out.
        file("Hidden/.nomedia", T);
        gallery();
        GifContentItem a = data.getGifLocalContents().getGifFolder(0).findItemByPath(new File(sd, "Pictures/a.gif").getAbsolutePath());

        // b.gif is taken, so this rename is refused; the next call with the same item then renames
        // a to z.gif.
        data.changeGifItemFileName(a, "b.gif");
        data.changeGifItemFileName(a, "z.gif");
        data.moveFilesToFolder(new ArrayList<>(List.of(new File(sd, "Pictures/b.gif"))), new File(sd, "Memes"), true);
        data.moveFilesToFolder(new ArrayList<>(List.of(new File(sd, "Pictures/c.gif"))), new File(sd, "Hidden"), false);

        // A name that is taken is refused; a file moved into a .nomedia folder leaves the gallery.
        assertEquals(Arrays.asList("/Memes/b.gif", "/Pictures/z.gif"), gallery());
        // c.gif has left the gallery but still exists on disk in Hidden.
        assertTrue(new File(sd, "Hidden/c.gif").exists());
    }

    @Test
    public void privateItemIsStoredUnderItsEncodedPathAndListedByItsOwnName() throws IOException {
        // Spaces in both the folder and the file name check that the stored name is encoded and
        // decoded intact.
        File original = new File(sd, "Pictures/Funny Cats/cat 1.gif");
        file("Pictures/Funny Cats/cat 1.gif", T);
        gallery();

        data.moveContentItemToPrivate(new ArrayList<>(data.getGifLocalContents().getAllItems(null).items));

        assertFalse(original.exists());
        // A query with no selection counts every row of the external files table, and the moved
        // file was the only one.
        assertEquals(0, app.getContentResolver().query(MediaStore.Files.getContentUri("external"), null, null, null, null).getCount());
        // Lists all files under the private folder recursively, whatever their extension.
        Collection<File> stored = org.apache.commons.io.FileUtils.listFiles(new File(MediaConstants.privateDirPath), null, true);
        assertEquals(1, stored.size());
        // Only the stored file name is compared: it must differ from the original.
        assertNotEquals(original.getName(), stored.iterator().next().getName());

        data.loadLocalPrivateContents();
        GifContentFolder folder = data.getLocalPrivates().getGifFolder(0);
        // The display path is rebuilt relative to the storage folder, not to the private folder.
        assertEquals("Pictures/Funny Cats", folder.getDisplayPath());
        GifContentItem item = folder.getItem(0);
        assertEquals("cat 1.gif", item.getDisplayName());
        assertTrue(item.isPrivate() && item.isGif());
    }
}
