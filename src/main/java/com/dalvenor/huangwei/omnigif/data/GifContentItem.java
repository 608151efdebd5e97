/*
 * Represents one media file, built either from a MediaStore cursor row or from a bare file path,
 * and marks it as video or GIF. The constructor takes the file name and parent folder path from
 * the file path, and folders read these when the item is added. The MediaStore ID and the video
 * flag together give the content URI. When loading from a cursor, the favourite flag comes from
 * GifLocalData.
 */
package com.dalvenor.huangwei.omnigif.data;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.dalvenor.huangwei.a.b;

import java.io.File;
import java.io.IOException;

public class GifContentItem extends GifContent {

    boolean isFavorite = false;//if this is marked as favorite item
    boolean isPrivate = false;
    boolean isPhoto = false;
    String filePath = null;
    boolean isVideoContent = false;
    boolean isGifContent = false;
    String folderPath = null;
    String thumbnailUrl;
    /**
     * Set by GifContentFolder.addGifItem. GifFavouriteFolder sets favouriteFolder instead.
     */
    GifContentFolder containingFolder = null;
    GifFavouriteFolder favouriteFolder = null;
    private int moreItemsInFolder = 0;

    //mimeType decides the content type; when null or empty the file extension is used instead
    public GifContentItem(long _id, boolean favourite, String buketId, String _filePath, long _date_added, String mimeType, int _size) {
        ID = _id;
        this.isFavorite = favourite;
        bucketID = buketId;
        filePath = _filePath;
        date = _date_added;
        size = _size;
        if (mimeType != null && !mimeType.isEmpty()) {
            // Only mp4, mpeg and webm count as video, and only image/gif counts as GIF. Any other
            // MIME type, such as image/png, leaves both flags false.
            isVideoContent = "video/mp4".equals(mimeType)
                    | "video/mpeg".equals(mimeType)
                    | "video/webm".equals(mimeType);
            isGifContent = "image/gif".equals(mimeType);
        } else {
            //fall back to file extension check
            isVideoContent = b.b(filePath);
            isGifContent = b.c(filePath);
        }

        //extract folder path and image filename from image local file path
        if (filePath != null) {
            File file = new File(filePath).getAbsoluteFile();
            displayName = file.getName();

            File parent = file.getParentFile();
            // If the parent directory is absent or missing on disk, the folder path falls back to
            // '/'. For example, '/x/y/a.gif' gives displayName 'a.gif', and folderPath is '/x/y'
            // only when '/x/y' exists.
            if (parent == null || !parent.exists()) {
                folderPath = "/";
            } else {
                folderPath = parent.getAbsolutePath();
            }
        }
    }

    //use fake parameters to call the acutal constructor
    GifContentItem(String filePath) {
        // Passes ID -1, date -1, size 0, and a null bucket and MIME type, so the content type
        // comes from the extension checks.
        this(-1, false, null, filePath, -1, null, 0);
    }

    //creates an item from a file before its containing folder is known
    public static GifContentItem createPrematureItem(File f) {
        try {
            // Returns null when the canonical path cannot be resolved.
            return new GifContentItem(f.getCanonicalPath());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    static GifContentItem fromCursor(Cursor cursor) {
        // Column indexes follow GifContents.MediaStoreQueryProjection: ID, bucket ID, file path,
        // date added, MIME type, size. The date column holds seconds, so 1500000000 becomes
        // 1500000000000 ms.
        long id = cursor.getLong(0);
        return new GifContentItem(id,
                GifLocalData.instance.isGifMarkedAsFavorite(id),//whether this is marked as favorite
                cursor.getString(1),
                cursor.getString(2),
                (long) cursor.getLong(3) * 1000,
                cursor.getString(4),
                cursor.getInt(5));
    }

    public Uri contentUri() {
        Uri queryUri = isVideoContent ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        return Uri.withAppendedPath(queryUri, String.valueOf(ID));
    }

    void copyContent(GifContentItem item) {
        // Copies only the ID, favourite flag, bucket, path and date. Size, names, folder path and
        // type flags keep their old values.
        ID = item.ID;
        isFavorite = item.isFavorite;
        bucketID = item.bucketID;
        filePath = item.filePath;
        date = item.date;
    }

    public String getBuketID() {
        return bucketID;
    }

    public GifContentFolder getContainingFolder() {
        return containingFolder;
    }

    Uri getContentUri() {
        // Builds the same URI as contentUri, but joins strings instead of appending a path
        // segment.
        return Uri.parse((isVideoContent ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI) + "/"
                + ID);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFilePath() {
        return filePath;
    }

    String getFolderPath() {
        return folderPath;
    }

    public long getID() {
        return ID;
    }

    public String getMimeType() {
        String extension;
        // Private items take their extension from displayName rather than filePath.
        if (isPrivate) {
            extension = MimeTypeMap.getFileExtensionFromUrl(displayName);
        } else {
            extension = MimeTypeMap.getFileExtensionFromUrl(filePath);// like gif
        }
        if (extension != null) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        } else {
            return "*/*";
        }
    }

    public int getMoreItemsInFolder() {
        return moreItemsInFolder;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public boolean isGif() {
        return isGifContent;
    }

    public boolean isPhoto() {
        return isPhoto;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public boolean isVideo() {
        return isVideoContent;
    }

    public void setAsFavorite(boolean fav) {
        isFavorite = fav;
    }

    public void setMoreItemsInFolder(int moreItems) {
        moreItemsInFolder = moreItems;
    }
}
