/*
 * Fills the inherited folder list from MediaStore: images first, then MP4 and WebM videos when
 * m.B() holds. It skips rows with no path, files under the camera folder and files in blocked
 * folders. A final sort orders items and folders and sets each folder's date and average size.
 */
package com.dalvenor.huangwei.omnigif.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.dalvenor.huangwei.omnigif.a.k;
import com.dalvenor.huangwei.omnigif.m;

public class GifLocalContents extends GifContents implements k {

    private static final String TAG = "GifLocalContents";
    GifLocalSavedInfo mSavedInfo;

    GifLocalContents(GifLocalSavedInfo savedInfo) {
        mSavedInfo = savedInfo;
    }

    GifContentItem findItemById(long itemId) {
        for (GifContentFolder folder : mFolders) {
            for (GifContentItem item : folder.items) {
                if (item.ID == itemId) {
                    return item;
                }
            }
        }
        return null;
    }



    //checks whether the file lies in a blocked folder; sub-folders count only when m.Q() is set
    boolean isFileInBlockedFolder(String filePath) {
        // With no blocked-folder list, nothing is blocked.
        if (mSavedInfo.blockedFolders != null) {
            for (String blcokedPath : mSavedInfo.blockedFolders) {
                if (filePath.startsWith(blcokedPath)) {

                    if (m.Q()) {
                        return true;
                    } else {
                        //the file must sit directly inside the blocked folder
                        int lastDirPosition = blcokedPath.length();
                        // The blocked path must have no trailing slash. For '/sdcard/Pics' (length
                        // 12), '/sdcard/Pics/a.gif' has its last slash at 12 and is blocked.
                        // '/sdcard/Pics/sub/a.gif' has its last slash at 16 and is not.
                        if (lastDirPosition == filePath.lastIndexOf("/")) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    void loadFromMediaStore(ContentResolver resolver) {
        // Starts from an empty list, so each load replaces the earlier contents rather than adding
        // to them.
        clearLoadedContents();

        Cursor cursor;
        //load gif files
        cursor = resolver.query(MediaStoreAnimationQueryUri,
                MediaStoreQueryProjection,
                getImageQuerySelection(),
                getImageQueryArgs(),
                MediaStore.Images.Media.BUCKET_ID);//sorted by bucketId, so items of a folder come together

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                GifContentFolder folder = null;
                do {
                    GifContentItem content = GifContentItem.fromCursor(cursor);
                    if (content.filePath != null && !isInDcimFolder(content.filePath)
                            && !isFileInBlockedFolder(content.filePath)) {
                        //remember which folder this file is in
                        if (folder == null || !folder.getFolderBuketID().equals(content.getBuketID())) {
                            folder = new GifContentFolder(content.getBuketID());
                            Log.i(TAG, "loadFromMediaStore: create folder for buketID "
                                    + content.getBuketID() + ", path = " + content.getFolderPath());
                            mFolders.add(folder);
                        }

                        folder.addGifItem(content);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        //load video files if allowed
        if (m.B()) {
            cursor = resolver.query(MediaStoreVideoQueryUri,
                    MediaStoreQueryProjection,
                    VideoMp4WebmQuerySelection,
                    VideoMp4WebmSeletectionArgs,
                    MediaStore.Video.Media.BUCKET_ID);//sorted by bucketId

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    GifContentFolder folder = null;
                    do {
                        GifContentItem content = GifContentItem.fromCursor(cursor);

                        if (content.filePath != null && !isInDcimFolder(content.filePath)
                                && !isFileInBlockedFolder(content.filePath)) {
                            //remember which folder this file is in

                            if (folder == null || !folder.getFolderBuketID().equals(content.getBuketID())) {
                                //the bucketId based folder may already exist from image files
                                folder = getGifFolder(content.bucketID);
                                if (folder == null) {
                                    folder = new GifContentFolder(content.getBuketID());
                                    Log.i(TAG, "loadFromMediaStore: create folder for buketID "
                                            + content.getBuketID() + ", path = " + content.getFolderPath());
                                    mFolders.add(folder);
                                }
                            }

                            folder.addGifItem(content);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        // Must run after both passes. Folder dates and average sizes are not set while loading,
        // and this sort fills them in.
        sortLocalItems();//sort all items in all folders
    }
}
