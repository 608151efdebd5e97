/*
 * Keeps an in-memory SQLite table of media files under external storage, filled by a scan of the
 * whole tree on the first query and by scan_file calls, and answers queries, updates and deletes
 * on it through the image, video and file collection uris.
 */
package com.zalvatro.omnigif.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the phone's media store (the MediaStore content provider, authority "media", and its scanner), a
 * device service that Robolectric does not provide. It is the phone's part, not the app's: the start and the tests
 * register it (Robolectric.setupContentProvider(MediaStoreProvider.class, "media")).
 * One SQLite table holds a row for each media file in external storage, outside hidden folders and folders with a
 * .nomedia file: the first query finds the files put there (as a phone's scan after boot), later files come in
 * through scans. Uris: content://media/external/{images,video}/media
 * and content://media/external/file, each with an optional row id. Rows are queried, updated (bucket_id follows
 * _data) and deleted with the app's own selections. MediaStore.scanFile (the "scan_file" call that
 * MediaScannerConnection makes) adds, refreshes or drops the rows of a file or of a folder's files and answers the
 * file's uri.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String[] EXTENSIONS = {"gif", "png", "jpg", "jpeg", "webp", "bmp", "mp4", "webm", "3gp", "mkv"};
    private static final String[] MIME_TYPES = {"image/gif", "image/png", "image/jpeg", "image/jpeg", "image/webp",
            "image/bmp", "video/mp4", "video/webm", "video/3gpp", "video/x-matroska"};

    private SQLiteDatabase db;
    private boolean scanned;

    @Override
    public boolean onCreate() {
        // The database lives only in memory, so its rows last only as long as this provider
        // instance, whereas the device's media store keeps its index across restarts.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, kind TEXT, bucket_id TEXT, _data TEXT, _display_name TEXT,"
                + " date_modified INTEGER, datetaken INTEGER, mime_type TEXT, _size INTEGER)");
        return true;
    }

    private static String mimeType(File file) {
        String name = file.getName();
        int i = Arrays.asList(EXTENSIONS).indexOf(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        return i < 0 ? null : MIME_TYPES[i];
    }

    /** Whether the scanner indexes the file: a media file outside hidden folders and folders with .nomedia. */
    private static boolean isIndexed(File file) {
        if (!file.isFile() || mimeType(file) == null) {
            return false;
        }
        File root = Environment.getExternalStorageDirectory().getAbsoluteFile();
        for (File f = file; f != null && !f.equals(root); f = f.getParentFile()) {
            if (f.getName().startsWith(".") || (f != file && new File(f, ".nomedia").exists())) {
                return false;
            }
        }
        return true;
    }

    /** Adds or refreshes the row of an indexed file, drops the row of any other path; returns the row's uri. */
    private synchronized Uri scanFile(File file) {
        String path = file.getAbsolutePath();
        if (!isIndexed(file)) {
            db.delete("files", "_data = ?", new String[] {path});
            return null;
        }
        String mime = mimeType(file);
        ContentValues v = new ContentValues();
        v.put("kind", mime.startsWith("video") ? "video" : "images");
        v.put("bucket_id", String.valueOf(file.getParent().hashCode()));
        v.put("_data", path);
        v.put("_display_name", file.getName());
        v.put("date_modified", file.lastModified() / 1000);
        v.put("datetaken", file.lastModified());
        v.put("mime_type", mime);
        v.put("_size", file.length());
        if (db.update("files", v, "_data = ?", new String[] {path}) == 0) {
            db.insert("files", null, v);
        }
        try (Cursor c = db.query("files", new String[] {"_id"}, "_data = ?", new String[] {path}, null, null, null)) {
            c.moveToFirst();
            return ContentUris.withAppendedId(mime.startsWith("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
        }
    }

    /** Scans a folder's tree: rows of files that are gone or no longer indexed are dropped, new files are added. */
    private synchronized void scanFolder(File folder, boolean onlyNew) {
        String prefix = folder.getAbsolutePath() + "/";
        if (!onlyNew) {
            try (Cursor c = db.query("files", new String[] {"_data"}, "substr(_data, 1, ?) = ?",
                    new String[] {String.valueOf(prefix.length()), prefix}, null, null, null)) {
                while (c.moveToNext()) {
                    scanFile(new File(c.getString(0)));
                }
            }
        }
        File[] children = folder.listFiles();
        for (File child : children == null ? new File[0] : children) {
            if (child.isDirectory()) {
                scanFolder(child, true);
            } else if ((!onlyNew || !isKnown(child)) && isIndexed(child)) {
                scanFile(child);
            }
        }
    }

    private boolean isKnown(File file) {
        return DatabaseUtils.queryNumEntries(db, "files", "_data = ?", new String[] {file.getAbsolutePath()}) > 0;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return null;
        }
        File file = new File(arg);
        Bundle out = new Bundle();
        if (file.isDirectory()) {
            scanFolder(file, false);
        } else {
            out.putParcelable(Intent.EXTRA_STREAM, scanFile(file));
        }
        return out;
    }

    /** The where clause for a uri and the app's selection; fills args in the same order. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        List<String> segments = uri.getPathSegments();
        String where = "1";
        if (!"file".equals(segments.get(1))) {
            where += " AND kind = ?";
            args.add(segments.get(1));
        }
        if (uri.getLastPathSegment().matches("\\d+")) {
            where += " AND _id = ?";
            args.add(uri.getLastPathSegment());
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!scanned) {
            scanned = true;
            scanFolder(Environment.getExternalStorageDirectory(), true);
        }
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return db.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        return db.delete("files", where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String path = values.getAsString("_data");
        if (path != null) {
            values.put("bucket_id", String.valueOf(new File(path).getParent().hashCode()));
        }
        List<String> args = new ArrayList<>();
        return db.update("files", values, where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is ignored and the file always opens read-only, whereas the platform's
        // media store also grants write modes.
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every insert throws here, whereas the platform's media store accepts new rows for its
        // collections.
        throw new UnsupportedOperationException("The app inserts no media rows");
    }

    @Override
    public String getType(Uri uri) {
        // This stub always gives null, whereas the platform's media store answers a MIME type for
        // its collection and item uris.
        return null;
    }
}
