/*
 * Holds the loaded folder list and answers queries over it: folder lookup by index or bucket ID,
 * item lookup, a flattened item list, and totals. A new item goes to the folder with its bucket
 * ID, or to a new folder. That folder's date and average size are then refreshed and the folder
 * list is re-sorted. It also builds the image query's selection and arguments, both driven by the
 * m.z() and m.A() flags.
 */
package com.dalvenor.huangwei.omnigif.data;

import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.dalvenor.huangwei.omnigif.a.k;
import com.dalvenor.huangwei.omnigif.m;

import java.util.ArrayList;

class GifContents implements k {
    private static final String TAG = "GifContents";

    //query params for MediaStore
    static final Uri MediaStoreAnimationQueryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    static final String ImageJpgQuerySelection = MediaStore.Images.Media.MIME_TYPE + " =?";
    static final String VideoMp4WebmQuerySelection = MediaStore.Video.Media.MIME_TYPE +
            " =? or " + MediaStore.Video.Media.MIME_TYPE + " =?";
    static final Uri MediaStoreVideoQueryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private static final String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static String EXTERNAL_STORAGE_CAMERA_DIR = EXTERNAL_STORAGE_PATH + "/DCIM/Camera";
    /**
     * GifContentItem.fromCursor reads this column order by index, so the two must change together.
     */
    static final String[] MediaStoreQueryProjection = {BaseColumns._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.SIZE};
    static final String[] ImageJpgSeletectionArgs = new String[]{"image/jpeg"};

    static final String[] VideoMp4WebmSeletectionArgs = new String[]{"video/mp4", "video/webm"};

    ArrayList<GifContentFolder> mFolders = new ArrayList<>();

    void addFolder(GifContentFolder folder) {
        mFolders.add(folder);
    }

    void addGifContentItem(GifContentItem item) {
        GifContentFolder folder = getGifFolder(item.bucketID);
        if (folder != null) {
            folder.addGifItem(item);

            // Sorting before reading items.get(0) gives the folder the date of the first item in
            // the current order.
            GifContentUtils.sortItemsInFolder(folder);
            folder.date = folder.items.get(0).date;
            // Integer division gives the average item size: 3 items totalling 1000 bytes give 333.
            folder.size = folder.totalSize / folder.getItemCount();//avarage
        } else {
            //create new folder
            folder = new GifContentFolder(item.bucketID);
            folder.addGifItem(item);
            addFolder(folder);
            folder.date = folder.items.get(0).date;
            folder.size = folder.totalSize / folder.getItemCount();//avarage
        }

        GifContentUtils.sortFolders(mFolders);//sort the folders with the current sort method
    }

    void clearLoadedContents() {
        //release all items, if any
        for (GifContentFolder folder : mFolders) {
            // Emptying each folder also empties it for anyone still holding those folder objects.
            // A list taken earlier from getFolders stays the old, emptied list, because a new list
            // replaces it.
            folder.items.clear();
        }
        mFolders.clear();
        mFolders = new ArrayList<>();
    }

    void deleteFolder(GifContentFolder folder) {
        mFolders.remove(folder);
    }

    @Override
    public GifContents.a getAllItems(GifContentItem disposing) {
        a result = new a();
        result.a = new ArrayList<>();

        // Starts at -1 so the first item gets index 0. result.b gets the position of disposing in
        // the folder-by-folder order, and is not set if disposing is absent.
        int i = -1;
        for (GifContentFolder folder : mFolders) {
            for (GifContentItem item : folder.items) {
                result.a.add(item);
                i++;
                if (item == disposing) {
                    result.b = i;
                }
            }
        }
        return result;
    }

    ArrayList<GifContentFolder> getFolders() {
        return mFolders;
    }

    @Override
    public int getFoldersCount() {
        return mFolders.size();
    }

    GifContentItem getGifContentItem(String buketId, long itemId) {
        GifContentFolder folder = getGifFolder(buketId);
        if (folder != null) {
            for (GifContentItem item : folder.items) {
                if (item.ID == itemId) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    public GifContentFolder getGifFolder(int index) {
        GifContentFolder gifFolder;
        if (mFolders.size() == 0 || index >= mFolders.size()) {
            gifFolder = null;
        } else {
            gifFolder = mFolders.get(index);
        }
        return gifFolder;
    }

    @Override
    public GifContentFolder getGifFolder(String bucketId) {
        for (GifContentFolder folder : mFolders) {
            // A null bucketId throws here. Folders whose bucketID is null never match.
            if (bucketId.equals(folder.bucketID)) {
                return folder;
            }
        }
        Log.w(TAG, "Cannot find content folder for bucketID " + bucketId);
        return null;
    }

    String[] getImageQueryArgs() {
        String[] ret;
        int resultAppend = 1;
        if (m.z()) {
            resultAppend++;
        }
        if (m.A()) {
            resultAppend++;
        }

        // Slot 0 is always GIF. PNG takes slot 1 when m.z() holds, and JPEG takes the last slot
        // when m.A() holds, so with only m.A() the args are [gif, jpeg]. The count matches the
        // placeholders from getImageQuerySelection.
        ret = new String[resultAppend];
        ret[0] = "image/gif";//always add GIF
        if (m.z()) {
            ret[1] = "image/png";
        }
        if (m.A()) {
            ret[resultAppend - 1] = "image/jpeg";
        }

        return ret;
    }

    String getImageQuerySelection() {
        StringBuilder s = new StringBuilder();
        s.append(MediaStore.Images.Media.MIME_TYPE).append(" =?");//always add GIF
        if (m.z()) {
            s.append(" or ").append(MediaStore.Images.Media.MIME_TYPE).append(" =?");
        }
        if (m.A()) {
            s.append(" or ").append(MediaStore.Images.Media.MIME_TYPE).append(" =?");
        }
        return s.toString();
    }

    //total items in all folders
    @Override
    public int getTotalItemCount() {
        int count = 0;
        for (GifContentFolder folder : mFolders) {
            count += folder.getItemCount();
        }
        return count;
    }

    @Override
    public long getTotalItemSize() {
        long size = 0;
        for (GifContentFolder folder : mFolders) {
            size += folder.getFolderSize();
        }
        return size;
    }

    boolean isInDcimFolder(String filePath) {
        return (filePath.startsWith(EXTERNAL_STORAGE_CAMERA_DIR)
                | filePath.startsWith("/sdcard/DCIM/Camera"));
    }

    void removeGifContentFolder(String bucketID) {
        // Removes only the first folder with that bucket ID.
        for (int i = 0; i < mFolders.size(); i++) {
            if (bucketID.equals(mFolders.get(i).bucketID)) {
                mFolders.remove(i);
                break;
            }
        }
    }

    //sort items and folders
    @Override
    public void sortLocalItems() {
        GifContentUtils.sortFoldersAndItemsInside(mFolders);
    }
}
