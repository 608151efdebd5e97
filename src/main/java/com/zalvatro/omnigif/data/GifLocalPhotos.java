/*
 * Builds browse folders of camera photos and videos grouped by calendar day. `init` queries the
 * image and then the video media store for paths containing `/DCIM/Camera/`, newest first. It
 * buckets each row into a folder keyed by its day as a `yyyyMMdd` integer, sorts, and then labels
 * each folder as today, yesterday or a dashed date. Folder storage and the media store query
 * constants come from `GifContents`.
 */
package com.zalvatro.omnigif.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.zalvatro.omnigif.StringResourceIds;
import com.zalvatro.omnigif.localbrowse.LocalBrowseSource;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Import photos as GIFs categorized according to Date
 */

public class GifLocalPhotos extends GifContents implements LocalBrowseSource {
    private static final String TAG = "GifLocalPhotos";
    private static SimpleDateFormat sDateFormater = new SimpleDateFormat("yyyyMMdd");
    private static SimpleDateFormat sDashDateFormater = new SimpleDateFormat("yyyy-MM-dd");
    GifLocalPhotos() {
    }



    /**
     * Linear scan; returns null when no folder carries that day value.
     */
    private GifContentFolder findFolderWithSameDate(int date) {
        for (GifContentFolder f : mFolders) {
            if (f.date == date) return f;
        }
        return null;
    }

    /**
     * Formats in the default time zone, so items from the same local calendar day share one
     * eight-digit integer.
     */
    private static int getDate(long date) {
        return Integer.parseInt(sDateFormater.format(new Date(date)));
    }

    /**
     * Compares days as `yyyyMMdd` integers; a value one less than today's counts as yesterday. Any
     * other day is shown as `yyyy-MM-dd`.
     */
    private String getFriendlyDateString(long date, Context ctx) {
        int date_ = Integer.parseInt(sDateFormater.format(new Date(date)));
        int today = Integer.parseInt(sDateFormater.format(new Date()));
        if (date_ == today) {
            return ctx.getString(StringResourceIds.today);
        }

        --today;
        if (date_ == today) {
            return ctx.getString(StringResourceIds.yesterday);
        }
        else {
            return sDashDateFormater.format(new java.sql.Date(date));
        }
    }

    @Override
    GifContentItem contentItemFromCursor(Cursor cursor) {
        // Reads by column index, so the order of `MediaStoreQueryProjection` must match these
        // positions.
        long id = cursor.getLong(0);
        long date_added = cursor.getLong(4);
        if (date_added <= 0) {
            // When the value at index 4 is missing or zero, the value at index 3 is multiplied by
            // 1000, treating it as seconds, to get milliseconds.
            date_added = cursor.getLong(3) * 1000;
        }
        return new GifContentItem(
                id,
                GifLocalData.instance.isGifMarkedAsFavorite(id),
                cursor.getString(1),
                cursor.getString(2),
                date_added,
                cursor.getString(5),
                cursor.getInt(6));

    }


    public void init(Context context) {
        clearLoadedContents();

        ContentResolver cr = context.getContentResolver();
        // Restricts rows to files whose path contains `/DCIM/Camera/`.
        final String whereClause = String.format("%s LIKE '%s'", MediaStore.MediaColumns.DATA, "%/DCIM/Camera/%");

        Uri[] mediaUri = {MediaStoreImageQueryUri, MediaStoreVideoQueryUri};
        for (Uri uri : mediaUri) {
            // Newest first, so rows from one day arrive consecutively and usually reuse
            // `currentFolder` without a search.
            Cursor cursor = cr.query(uri, MediaStoreQueryProjection, whereClause, null, "datetaken DESC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    GifContentFolder currentFolder = null;
                    do {
                        GifContentItem item = contentItemFromCursor(cursor);
                        int date_int = getDate(item.date);
                        item.isPhoto = true;
                        // The bucket ID becomes the day's decimal digits, so items from one day
                        // share a bucket ID across both queries.
                        item.bucketID = String.format("%d", date_int);
                        // Rows without a file path are skipped entirely.
                        if (item.filePath != null) {
                            if (currentFolder == null || currentFolder.date != date_int) {
                                // first find out if previous folder already have the same Date
                                currentFolder = findFolderWithSameDate(date_int);
                                if (currentFolder == null) {
                                    // create new folder for new date
                                    currentFolder = new GifContentFolder(item);
                                    currentFolder.date = date_int;  // replace the date in the folder object with converted date with format yyyyMMdd
                                    Log.i(TAG, "load photo from mediastore: create folder for item Date " + date_int + ", path = " + item.getParentDirPath());
                                    mFolders.add(currentFolder);
                                }
                            }
                            currentFolder.addGifItem(item);
                        }
                    } while (cursor.moveToNext()) ;

                    cursor.close();
                }
            }
        }

        sortLocalItems();

        // Display names are set after sorting, which sets f.date back from yyyyMMdd to the
        // newest item's date in milliseconds, as getFriendlyDateString takes it.
        for (GifContentFolder f: mFolders) {
            f.displayName = getFriendlyDateString(f.date, context);
        }

    }
    @Override
    public void sortLocalItems() {
        // Folders must be sorted before the display names below are computed from `f.date`.
        GifContentUtils.sortFoldersAndItemsInside(mFolders, 3);
    }
}
