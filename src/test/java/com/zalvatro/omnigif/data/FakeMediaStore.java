package com.zalvatro.omnigif.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test stand-in for the system's MediaStore provider (authority "media"): one SQLite table with the columns the app
 * queries, so the app's own selections run as real SQL. Path segment 1 of a uri is images, video or file (any kind);
 * a numeric last segment picks one row.
 */
public class FakeMediaStore extends ContentProvider {
    static SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, kind TEXT, bucket_id TEXT, _data TEXT, _display_name TEXT, date_modified INTEGER,"
                + " datetaken INTEGER, mime_type TEXT, _size INTEGER)");
        return true;
    }

    /** Creates the file under root and its row; returns the row id. */
    public static long add(File root, String relPath, String mime, long dateMs) throws IOException {
        File f = new File(root, relPath);
        f.getParentFile().mkdirs();
        f.createNewFile();
        ContentValues v = new ContentValues();
        v.put("kind", mime.startsWith("video") ? "video" : "images");
        v.put("bucket_id", String.valueOf(f.getParent().hashCode()));
        v.put("_data", f.getAbsolutePath());
        v.put("date_modified", dateMs / 1000);
        v.put("datetaken", dateMs);
        v.put("mime_type", mime);
        v.put("_size", 100);
        return db.insert("files", null, v);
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
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return db.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        return db.delete("files", where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        return db.update("files", values, where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
