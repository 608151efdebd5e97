/*
 * Checks media detection and folder listings against real files written into a per-test temporary
 * folder. Each case writes bytes with a chosen name and modification time through write, then asks
 * the detectors, sorters and free-name helpers about them. The first two cases show that content
 * decides the type ahead of the name, and that the extension is used when the content matches
 * nothing. The third pins each sort mode to one order of three files, and the last covers numbered
 * free names in plain and encoded form.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** Media type detection by signature, and the order of sorted folder listings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileUtilsTest {
    /**
     * Twelve-byte file heads whose leading bytes are what the detector matches; the rest of each
     * file does not matter to these cases.
     */
    private static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0};
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 13};
    private static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'};

    /**
     * A fresh folder for each test, removed afterwards, so a listing never sees files left by
     * another test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String name, byte[] data, long modified) throws IOException {
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        // Set after the stream is closed so the write cannot move the time again; the listings
        // ordered by date rely on these times.
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void contentSignatureDecidesTheTypeOverTheName() throws IOException {
        File gif = write("real.gif", GIF, 1000);
        File pngNamedGif = write("fake.gif", PNG, 1000);
        File mp4NamedGif = write("clip.gif", MP4, 1000);

        assertTrue(FileUtils.isGifFile(gif));
        assertFalse(FileUtils.isGifFile(pngNamedGif));
        assertFalse(FileUtils.allAreGifs(new File[]{gif, pngNamedGif}));
        assertTrue(FileUtils.allAreGifs(new File[]{gif}));
        // The file is named .gif yet is reported as PNG, because the leading bytes win over the
        // extension.
        assertEquals("image/png", FileUtils.detectMimeType(pngNamedGif.getPath()));
        assertTrue(FileUtils.isVideoFile(mp4NamedGif.getPath()));
        assertFalse(FileUtils.isVideoFile(gif.getPath()));
    }

    @Test
    public void unrecognisedContentFallsBackToTheExtension() throws IOException {
        // Three bytes match no signature, so the type can only come from the extension.
        File webm = write("clip.webm", new byte[]{1, 2, 3}, 1000);
        File text = write("notes.txt", new byte[]{1, 2, 3}, 1000);

        assertEquals("video/webm", FileUtils.detectMimeType(webm.getPath()));
        assertTrue(FileUtils.isVideoFile(webm.getPath()));
        assertEquals("application/octet-stream", FileUtils.detectMimeType(text.getPath()));
        // A file that does not exist is not a GIF, and the check returns false rather than
        // throwing.
        assertFalse(FileUtils.isGifFile(new File(folder.getRoot(), "missing.gif")));
    }

    @Test
    public void listingsHoldOnlyMediaFilesInTheChosenOrder() throws IOException {
        // Sizes of 300, 100 and 200 bytes and times of 3000, 2000 and 1000 s give each mode its
        // own order: by name A, b, c; by time c, A, b; by size A, c, b.
        File b = write("b.gif", new byte[300], 3000_000);
        File a = write("A.png", new byte[100], 2000_000);
        File c = write("c.mp4", new byte[200], 1000_000);
        write("readme.txt", new byte[10], 4000_000);
        // A text file and a directory with a media extension must both stay out of every listing.
        new File(folder.getRoot(), "sub.gif").mkdir();

        // Passing a file lists its parent folder, just as passing the folder itself does in the
        // mode 1 case.
        assertArrayEquals(paths(a, b, c), FileUtils.listSortedPaths(b, 0));
        assertArrayEquals(paths(c, b, a), FileUtils.listSortedPaths(folder.getRoot(), 1));
        assertArrayEquals(paths(c, a, b), FileUtils.listSortedPaths(b, 2));
        assertArrayEquals(paths(b, a, c), FileUtils.listSortedPaths(b, 3));
        assertArrayEquals(paths(a, c, b), FileUtils.listSortedPaths(b, 4));
        assertArrayEquals(paths(b, c, a), FileUtils.listSortedPaths(b, 5));
        // A mode outside 0 to 5 gives the same newest-first order as mode 3.
        assertArrayEquals(paths(b, a, c), FileUtils.listSortedPaths(b, 42));
        // Siblings are the animated kinds only: the png stays out.
        assertEquals(Arrays.asList(paths(b, c)), FileUtils.listSiblingGifs(c, 0));
    }

    @Test
    public void nextFreeFileNumbersTakenNamesAlsoInEncodedForm() throws IOException {
        write("cat.gif", GIF, 1000);
        write("cat (1).gif", GIF, 1000);
        // cat.gif and cat (1).gif are both taken, so the count goes on to 2; a free name such as
        // dog.gif comes back unchanged.
        assertEquals("cat (2).gif", FileUtils.nextFreeFile(new File(folder.getRoot(), "cat.gif").getPath()).getName());
        assertEquals("dog.gif", FileUtils.nextFreeFile(new File(folder.getRoot(), "dog.gif").getPath()).getName());

        String encoded = FileUtils.encodePathSegments("cat.gif");
        // Here the taken name is the encoded form, so the numbered candidate must be encoded
        // before it is tested.
        write(encoded, GIF, 1000);
        File free = FileUtils.nextFreeFileEncoded(new File(folder.getRoot(), encoded).getPath());
        assertEquals("cat (1).gif", FileUtils.decodePathSegments(free.getName()));
    }

    private static String[] paths(File... files) {
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; ++i) paths[i] = files[i].getAbsolutePath();
        return paths;
    }
}
