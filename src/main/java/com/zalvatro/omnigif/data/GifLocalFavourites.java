/*
 * Keeps the user's favourite items grouped into folders by bucket ID, backed by the sorted list of
 * favourite IDs held in the shared saved-info object. `loadWithLocalContents` rebuilds the folders
 * from those IDs, resolving each one from the already loaded local contents or, failing that, from
 * the media store. It drops IDs that no longer resolve and saves the pruned list. `add` and
 * `remove` update the ID list and the folders together but do not save. The remaining methods
 * serve the folders and flattened items to the browse UI.
 */
package com.zalvatro.omnigif.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.zalvatro.omnigif.localbrowse.LocalBrowseSource;

import java.util.ArrayList;
import java.util.Collections;

public class GifLocalFavourites implements LocalBrowseSource {
    private static final String TAG = "GifLocalFavourites";
    /**
     * Folder order is only re-established by `add` and `sortLocalItems`; `_add` on its own leaves
     * the list in insertion order.
     */
    private ArrayList<GifContentFolder> mLocalFavourites = new ArrayList<>();
    /**
     * Shared with other owners; its `favoriteGifIDs` must stay sorted ascending because `add` and
     * `remove` locate IDs by binary search.
     */
    private GifLocalSavedInfo mSavedInfo = null;

    public GifLocalFavourites(GifLocalSavedInfo saveInfo) {
        mSavedInfo = saveInfo;
    }

    /**
     * Touches only the folders, not the saved IDs. An existing folder is re-sorted after each
     * append, while a newly created folder holds a single item and needs no sort.
     */
    void _add(GifContentItem gifItem) {
        String folderID = gifItem.getBuketID();
        for (GifContentFolder f: mLocalFavourites) {
            if (f.getFolderBuketID().equals(folderID)) {
                f.addGifItem(gifItem);
                GifContentUtils.sortItemsInFolder(f);
                return;
            }
        }

        GifContentFolder folder = new GifFavouriteFolder(gifItem.bucketID);
        folder.addGifItem(gifItem);
        mLocalFavourites.add(folder);
    }

   public void add(GifContentItem gifItem) {
        long id = gifItem.getID();
        // A negative search result means the ID is absent, so adding an item that is already a
        // favourite does nothing.
        if (Collections.binarySearch(mSavedInfo.favoriteGifIDs, id) < 0) {
            mSavedInfo.favoriteGifIDs.add(id);
            // Re-sorting after the append keeps the binary-search precondition for the next `add`
            // or `remove`.
            Collections.sort(mSavedInfo.favoriteGifIDs);
            _add(gifItem);
            GifContentUtils.sortFolders(mLocalFavourites);
        }
    }

    ArrayList<GifContentItem> allItems() {
        ArrayList<GifContentItem> items = new ArrayList<>();
        for( GifContentFolder f: mLocalFavourites) {
            for (GifContentItem item: f.items ) {
                items.add(item);
            }
        }
        return items;
    }
    /**
     * Empties only the folder list; the saved favourite IDs are left untouched.
     */
    public void clear() {
        mLocalFavourites.clear();
    }

    @Override
    public ItemsResult getAllItems(GifContentItem withCurrentItem) {
        ItemsResult ret = new ItemsResult();
        ret.items = new ArrayList<>();
        int i = 0 ;
        for( GifContentFolder f: mLocalFavourites) {
            for (GifContentItem item: f.items ) {
                ret.items.add(item);
                if (item == withCurrentItem) {
                    ret.count = i;
                }
                i++;
            }
        }

        return ret;
    }

    @Override
    public int getFoldersCount() {
        return mLocalFavourites.size();
    }

    @Override
    public GifContentFolder getGifFolder(int index) {
        return mLocalFavourites.get(index);
    }

    @Override
    public GifContentFolder getGifFolder(String folderID) {
        for (GifContentFolder f: mLocalFavourites) {
            if (f.getFolderBuketID().equals(folderID)) {
                return f;
            }
        }

        return null;
    }

    @Override
    public int getTotalItemCount() {
        int count = 0;
        for (GifContentFolder f: mLocalFavourites) {
            count += f.getItemCount();
        }

        return count;
    }

    @Override
    public long getTotalItemSize() {
        long size = 0;
        for (GifContentFolder f: mLocalFavourites) {
            size += f.getFolderSize();
        }

        return size;
    }

    /**
     * Load all favourite GIFs with local loaded contents.
     */
    public void loadWithLocalContents(Context ctx, GifLocalContents localContents) {
        clear();

        try {
            ContentResolver cr = ctx.getContentResolver();
            ArrayList<Long> validFavoIDs = new ArrayList<>();
            for (long id : mSavedInfo.favoriteGifIDs) {
                GifContentItem item = localContents.findItemById(id);
                if (item == null) {
                    // load this content from media store
                    Uri thisItemContentUri = MediaStore.Files.getContentUri("external", id);
                    Cursor items = cr.query(thisItemContentUri, GifContents.MediaStoreQueryProjection, null, null, null);
                    if (items != null) {
                        if (items.moveToFirst()) {
                            item = GifContentItem.fromCursor(items);
                        }
                    }
                }

                if (item != null) {
                    // The saved list is iterated in its sorted order and entries are only dropped,
                    // so `validFavoIDs` stays sorted.
                    validFavoIDs.add(id);
                    _add(item);
                }
                else {
                    Log.w(TAG, "loadWithLocalContents: content with ID " + id + " does not exist any more...");
                }
            }

            mSavedInfo.favoriteGifIDs = validFavoIDs;
            // Replaces the persisted favourites, so IDs of deleted content are gone for good. If
            // an exception occurs earlier, the ID list is left unchanged and the folders may be
            // only partly rebuilt.
            mSavedInfo.writeIntoFile(ctx);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void remove(GifContentItem gifItem) {
        long id = gifItem.getID();
        // `ind` is an int, so the following `remove` uses the index overload of `ArrayList<Long>`
        // rather than removing by value.
        int ind = Collections.binarySearch(mSavedInfo.favoriteGifIDs, id);
        if (ind >= 0) {
            mSavedInfo.favoriteGifIDs.remove(ind);
            // The folder is taken from the item's own `favouriteFolder` link rather than looked up
            // by bucket ID. A folder emptied by the removal is dropped from the list.
            GifContentFolder folder = gifItem.favouriteFolder;
            if (folder != null) {
                folder.removeItem(id);
                if (folder.getItemCount() == 0) {
                    mLocalFavourites.remove(folder);
                }
            }
        }
    }

    @Override
    public void sortLocalItems() {
        GifContentUtils.sortFoldersAndItemsInside(mLocalFavourites);
    }
}
