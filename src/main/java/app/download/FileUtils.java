/*
 * Classifies media files by extension and by their first twelve bytes, and builds paths for
 * listings, display and Base64-encoded private names. Signature detection runs from a File, stream
 * or content uri into detectType(byte[], int). Its codes index MediaConstants' extension and MIME
 * tables, and callers fall back to the extension when the bytes are not recognised. Encoded names
 * all pass through encodeName and decodeName, so path mapping and free-name searches agree on one
 * form.
 */
package app.download;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.zalvatro.omnigif.MediaConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * File helpers: media type checks by name and by signature, sorted listings, path helpers.
 * The signature checks find indexes into MediaConstants.mediaExtensions (0 gif, 1 png, 2 jpg,
 * 3 webp, 4 mp4, 5 webm), or TYPE_UNKNOWN when the content is not recognised.
 */
public class FileUtils {
    /**
     * Equal to what List.indexOf returns for a missing element, which detectMimeType relies on
     * when it falls back to the extension.
     */
    public static final int TYPE_UNKNOWN = -1;
    /** Image kinds returned by detectImageType, as GifDecoder's file types. */
    public static final int IMAGE_STILL = 0, IMAGE_GIF = 1;
    private static final String[] imageExtensions = {"gif", "png", "jpg", "jpeg", "webp", "bmp"};
    private static final String[] videoExtensions = {"mp4", "webm"};
    /**
     * URL-safe Base64 writes "-" and "_" where the standard alphabet has "+" and "/", so an
     * encoded name never holds a path separator; no wrapping and no "=" padding keep it a single
     * segment.
     */
    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    private static final String illegalNameChars = "/\\:*?\"<>|\n\r\t";

    private FileUtils() {
    }

    /**
     * Lower-case extension of a file name or path, without the dot; "" when there is none.
     */
    private static String extensionOf(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        int slash = name.lastIndexOf('/');
        // The dot must come at least two places after the last slash, so "dir.d/file" and
        // "/x/.hidden" give "" while "a/B.GIF" gives "gif"; "name." also gives "".
        return dot > slash + 1 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
    }

    public static boolean isGif(String name) {
        return "gif".equals(extensionOf(name));
    }

    public static boolean isVideoName(String name) {
        return Arrays.asList(videoExtensions).contains(extensionOf(name));
    }

    public static boolean isImageName(String name) {
        return Arrays.asList(imageExtensions).contains(extensionOf(name));
    }

    public static boolean hasMediaExtension(String name) {
        return Arrays.asList(MediaConstants.mediaExtensions).contains(extensionOf(name));
    }

    /**
     * True when the name ends in a dot and three characters, such as "cat.gif".
     */
    public static boolean hasDotExtension(String name) {
        // Exactly three characters must follow the dot: "a.gif" passes, ".gif" fails the length
        // test, and "cat.jpeg" fails because index 4 is not a dot.
        return name != null && name.length() > 4 && name.charAt(name.length() - 4) == '.';
    }

    /**
     * Type code of the content from its first bytes (see the class comment).
     */
    static int detectType(byte[] head, int length) {
        // Checks run in this order and the first match wins; each signature must lie wholly within
        // the bytes read, so a short file matches nothing.
        if (startsWith(head, length, 0, 'G', 'I', 'F', '8')) return 0;
        if (startsWith(head, length, 0, 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A)) return 1;
        if (startsWith(head, length, 0, 0xFF, 0xD8, 0xFF)) return 2;
        // Both tags must match, which needs all 12 bytes: the container tag at offset 0 and the
        // format tag at offset 8.
        if (startsWith(head, length, 0, 'R', 'I', 'F', 'F') && startsWith(head, length, 8, 'W', 'E', 'B', 'P')) return 3;
        // Only the box type at offset 4 is checked, so any file carrying that box there gets code
        // 4, whatever follows.
        if (startsWith(head, length, 4, 'f', 't', 'y', 'p')) return 4;
        if (startsWith(head, length, 0, 0x1A, 0x45, 0xDF, 0xA3)) return 5;
        return TYPE_UNKNOWN;
    }

    private static boolean startsWith(byte[] head, int length, int offset, int... signature) {
        if (length < offset + signature.length) return false;
        for (int i = 0; i < signature.length; ++i) {
            // The mask turns the signed byte into 0 to 255, so a byte such as 0x89 equals the int
            // in the signature; unmasked, it reads as -119.
            if ((head[offset + i] & 0xFF) != signature[i]) return false;
        }
        return true;
    }

    private static int detectType(InputStream in) throws IOException {
        try {
            byte[] head = new byte[12];
            int length = 0, count;
            // A single read may return fewer bytes than asked, so reading repeats until the buffer
            // is full or the stream ends.
            while (length < head.length && (count = in.read(head, length, head.length - length)) > 0) {
                length += count;
            }
            return detectType(head, length);
        } finally {
            // The stream is closed here even though the caller opened it, so callers must not use
            // it afterwards.
            in.close();
        }
    }

    private static int detectType(File file) {
        try {
            return detectType(new FileInputStream(file));
        } catch (IOException e) {
            return TYPE_UNKNOWN;
        }
    }

    public static boolean isGifFile(File file) {
        return detectType(file) == 0;
    }

    public static boolean allAreGifs(File[] files) {
        for (File file : files) {
            if (!isGifFile(file)) return false;
        }
        return true;
    }

    /**
     * By signature; a file whose content is not recognised is judged by its name.
     */
    public static boolean isVideoFile(String path) {
        int type = detectType(new File(path));
        // A recognised signature wins over the name: a PNG named "clip.mp4" gives false, while
        // unrecognised bytes in "clip.mp4" give true.
        return type == TYPE_UNKNOWN ? isVideoName(path) : type >= 4;
    }

    /**
     * MIME type from the file's signature, else from its extension, else "application/octet-stream".
     */
    public static String detectMimeType(String path) {
        int type = detectType(new File(path));
        if (type == TYPE_UNKNOWN) {
            // The extension's index uses the same numbering as the signature codes, since both
            // index mediaMimeTypes: "a.webp" with unrecognised bytes gives 3, and an unknown
            // extension gives -1, hence the octet-stream default.
            type = Arrays.asList(MediaConstants.mediaExtensions).indexOf(extensionOf(path));
        }
        return type == TYPE_UNKNOWN ? "application/octet-stream" : MediaConstants.mediaMimeTypes[type];
    }

    /**
     * The kind of image the uri holds, by signature: IMAGE_GIF, IMAGE_STILL (png, jpeg, webp), or
     * TYPE_UNKNOWN for anything else or unreadable content.
     */
    public static int detectImageType(Context context, Uri uri) {
        int type;
        try {
            type = detectType(context.getContentResolver().openInputStream(uri));
        } catch (Exception e) {
            type = TYPE_UNKNOWN;
        }
        // The result uses a second numbering: signature code 0 becomes IMAGE_GIF (1) and codes 1
        // to 3 become IMAGE_STILL (0), while videos, codes 4 and 5, come back unknown.
        return type == 0 ? IMAGE_GIF : type >= 1 && type <= 3 ? IMAGE_STILL : TYPE_UNKNOWN;
    }

    public static Point getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is parsed and no bitmap is allocated; when decoding fails, BitmapFactory
        // leaves the out sizes at -1 and the point carries them.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * Sort codes as in the sort menus: 0/1 name ascending/descending, 2/3 date, 4/5 size; any
     * other code sorts by date descending.
     */
    public static Comparator<File> getComparator(int sortMethod) {
        // Names compare without regard to case; lastModified and length both give 0 for a file
        // that no longer exists.
        Comparator<File> byName = (a, b) -> a.getName().compareToIgnoreCase(b.getName());
        Comparator<File> byDate = (a, b) -> Long.compare(a.lastModified(), b.lastModified());
        Comparator<File> bySize = (a, b) -> Long.compare(a.length(), b.length());
        switch (sortMethod) {
            case 0: return byName;
            case 1: return byName.reversed();
            case 2: return byDate;
            case 4: return bySize;
            case 5: return bySize.reversed();
            // Code 3, date descending, has no case of its own and reaches this default, as does
            // any unknown code.
            default: return byDate.reversed();
        }
    }

    private static ArrayList<String> listSorted(File file, int sortMethod, boolean animatedOnly) {
        // A file, or a path that does not exist, uses its parent; the absolute form gives a bare
        // name a parent, and a root path yields null.
        File dir = file.isDirectory() ? file : file.getAbsoluteFile().getParentFile();
        // listFiles returns null for a folder it cannot read; the filter keeps regular files whose
        // extension is in the animated set or the full media list.
        File[] files = dir == null ? null : dir.listFiles(f -> f.isFile() && (animatedOnly
                ? MediaConstants.animatedExtensions.contains(extensionOf(f.getName()))
                : hasMediaExtension(f.getName())));
        ArrayList<String> paths = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files, getComparator(sortMethod));
            for (File f : files) paths.add(f.getAbsolutePath());
        }
        return paths;
    }

    /**
     * The media files of the file's folder (or of the folder itself), sorted.
     */
    public static String[] listSortedPaths(File file, int sortMethod) {
        return listSorted(file, sortMethod, false).toArray(new String[0]);
    }

    /**
     * The animated media files (MediaConstants.animatedExtensions) beside the file, sorted.
     */
    public static ArrayList<String> listSiblingGifs(File file, int sortMethod) {
        return listSorted(file, sortMethod, true);
    }

    /**
     * The path below the external storage directory, starting with "/" ("" for the directory
     * itself); other paths unchanged.
     */
    public static String stripBasePath(String path) {
        String base = MediaConstants.externalStorageDir;
        // The "/" test keeps sibling names intact: with base "/b", "/b/x.gif" gives "/x.gif", "/b"
        // gives "" and "/bx" comes back unchanged; null passes through.
        return path != null && (path.equals(base) || path.startsWith(base + "/")) ? path.substring(base.length()) : path;
    }

    /**
     * The path as shown in the file browser: below the external storage it starts with "/sdcard".
     */
    public static String getDisplayPath(File file) {
        String path = file.getAbsolutePath();
        String stripped = stripBasePath(path);
        return stripped.equals(path) ? path : "/sdcard" + stripped;
    }

    /**
     * Each name of the path in the Base64 form that private files are stored under.
     */
    public static String encodePathSegments(String path) {
        return mapSegments(path, true);
    }

    public static String decodePathSegments(String path) {
        return mapSegments(path, false);
    }

    /**
     * The URL-safe Base64 form, without padding, that private file names are stored under.
     */
    static String encodeName(String name) {
        return Base64.encodeToString(name.getBytes(StandardCharsets.UTF_8), BASE64_FLAGS);
    }

    static String decodeName(String encoded) {
        // Text that is not valid Base64 makes Base64.decode throw IllegalArgumentException, which
        // reaches callers of decodePathSegments and nextFreeFileEncoded.
        return new String(Base64.decode(encoded, BASE64_FLAGS), StandardCharsets.UTF_8);
    }

    private static String mapSegments(String path, boolean encode) {
        StringBuilder sb = new StringBuilder();
        // The -1 limit keeps empty segments, so leading, trailing and doubled slashes survive:
        // "/a/b/" splits into "", "a", "b", "" and rejoins with slashes around the mapped a and b.
        String[] segments = path.split("/", -1);
        for (int i = 0; i < segments.length; ++i) {
            if (i > 0) sb.append('/');
            String segment = segments[i];
            sb.append(segment.isEmpty() ? "" : encode ? encodeName(segment) : decodeName(segment));
        }
        return sb.toString();
    }

    /**
     * The name trimmed, with each character that a file name cannot hold replaced by "_".
     */
    public static String sanitizeFileName(String name) {
        StringBuilder sb = new StringBuilder(name.trim());
        for (int i = 0; i < sb.length(); ++i) {
            if (illegalNameChars.indexOf(sb.charAt(i)) >= 0) sb.setCharAt(i, '_');
        }
        return sb.toString();
    }

    /**
     * The file at path if it does not exist, else the first free "name (n).ext" beside it.
     */
    public static File nextFreeFile(String path) {
        return nextFree(path, false);
    }

    /**
     * As nextFreeFile, for a file whose name is stored Base64-encoded: the number goes into the
     * decoded name, which is encoded again.
     */
    public static File nextFreeFileEncoded(String path) {
        return nextFree(path, true);
    }

    private static File nextFree(String path, boolean encoded) {
        File file = new File(path);
        String name = encoded ? decodeName(file.getName()) : file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        // Each candidate starts again from the original base: if "cat.gif" and "cat (1).gif"
        // exist, the result is "cat (2).gif", never "cat (1) (1).gif".
        for (int n = 1; file.exists(); ++n) {
            String next = String.format(Locale.US, "%s (%d)%s", base, n, ext);
            // In encoded mode the candidate is encoded before the exists test, because the names
            // on disk are the encoded ones.
            file = new File(file.getParentFile(), encoded ? encodeName(next) : next);
        }
        return file;
    }

    /**
     * A path in the app's cache folder for a download of the url: the title, a hash of the url
     * and the suffix.
     */
    public static String cacheFilePath(Context context, String url, String title, String suffix) {
        String name = sanitizeFileName(title == null || title.trim().isEmpty() ? "download" : title);
        // %08x prints the url hash as eight hex digits, and a negative hash as its two's
        // complement: a hash of -1 with title "Cat" and suffix "gif" gives "Cat_ffffffff.gif".
        return new File(context.getCacheDir(), String.format("%s_%08x.%s", name, url.hashCode(), suffix)).getAbsolutePath();
    }

    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        }
        return null;
    }

    public static byte[] readBytes(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            // The buffer is sized from the length when the file is opened; a file that shrinks
            // while being read is cut to the bytes actually read.
            byte[] data = new byte[(int) file.length()];
            int length = 0, count;
            while (length < data.length && (count = in.read(data, length, data.length - length)) > 0) {
                length += count;
            }
            return length == data.length ? data : Arrays.copyOf(data, length);
        }
    }

    /**
     * Deletes everything inside the directory; the directory itself stays.
     */
    public static void clearDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            // Subfolders are emptied first because a folder is deleted only when it is empty;
            // failed deletes are ignored.
            if (child.isDirectory()) clearDirectory(child);
            child.delete();
        }
    }
}
