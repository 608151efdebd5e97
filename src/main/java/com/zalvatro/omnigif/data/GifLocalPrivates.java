/*
 * Builds browse folders by recursively walking a private directory tree. Every directory that
 * directly holds files becomes one `GifPrivateFolder` of `GifPrivateItem`s. Empty directories met
 * during the walk are deleted from disk. `initFromRootPath` is the entry point: it clears, scans
 * and then sorts, and the other methods read or trim the resulting folder list.
 */
package com.zalvatro.omnigif.data;

import android.util.Log;

import com.zalvatro.omnigif.localbrowse.LocalBrowseSource;

import java.io.File;
import java.util.ArrayList;

public class GifLocalPrivates implements LocalBrowseSource {
    private static final String TAG = "GifLocalPrivates";
    private ArrayList<GifContentFolder> mPrivateFolders = new ArrayList<>();

    /**
     * A folder is created lazily on the first file, so a directory that holds only subdirectories
     * gets no folder of its own. Subdirectories are recursed into and become separate folders. A
     * file whose item cannot be built is logged and skipped.
     */
    private void scanDirectory(File dir) {
        if (dir == null || !dir.exists()) return;
        GifContentFolder parentFolder = null;

        File files[] = dir.listFiles();
        String path = dir.getAbsolutePath();
        if (files.length == 0) {
            Log.d(TAG, "scanDirectory: remove empty folder " + path + " { " + GifPrivateFolder.calculateDisplayName(path) + "}");
            // Emptiness is checked before recursing, so a directory that becomes empty only after
            // its children are deleted survives until the next scan.
            dir.delete();
            return;
        }

        // The bucket ID is the decimal form of the path's hash code, so it is stable for the same
        // absolute path.
        String bucketID = String.format("%d", path.hashCode());
        for (File f : files) {
            if (f.isDirectory()) {
                scanDirectory(f);
            }
            else {
                try {
                    if (parentFolder == null) {
                        parentFolder = new GifPrivateFolder(bucketID);
                        mPrivateFolders.add(parentFolder);
                    }
                    GifPrivateItem item = new GifPrivateItem(f, bucketID);
                    parentFolder.addGifItem(item);
                }
                catch (Exception e) {
                    Log.e(TAG, "scanDirectory: cannot create private item for " + f.getPath());
                }
            }
        }
    }
    public void clear(){
        mPrivateFolders.clear();
    }

    @Override
    public ItemsResult getAllItems(GifContentItem withCurrentItem) {
        ItemsResult ret = new ItemsResult();
        ret.items = new ArrayList<>();
        int i = 0 ;
        for( GifContentFolder f: mPrivateFolders) {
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
        return mPrivateFolders.size();
    }

    @Override
    public GifContentFolder getGifFolder(int index) {
        return mPrivateFolders.get(index);
    }

    @Override
    public GifContentFolder getGifFolder(String folderID) {
        for (GifContentFolder f: mPrivateFolders) {
            if (f.getFolderBuketID().equals(folderID)) {
                return f;
            }
        }

        return null;
    }

    @Override
    public int getTotalItemCount() {
        int count = 0;
        for (GifContentFolder f: mPrivateFolders) {
            count += f.getItemCount();
        }

        return count;
    }

    @Override
    public long getTotalItemSize() {
        long size = 0;
        for (GifContentFolder f: mPrivateFolders) {
            size += f.getFolderSize();
        }

        return size;
    }
    /**
     * Sorting is required because recursion adds subfolders in the order `listFiles` returns them.
     */
    public void initFromRootPath(String rootPath) {
        clear();
        scanDirectory(new File(rootPath));
        sortLocalItems();
    }

    /**
     * Relies on `containingFolder`, which `GifPrivateFolder.addGifItem` sets. Only the in-memory
     * entry is removed, not the file on disk.
     */
    public void remove(GifContentItem gifItem) {
        GifContentFolder folder = gifItem.containingFolder;
        if (folder != null) {
            folder.removeItem(gifItem.ID);
            if (folder.getItemCount() == 0) {
                mPrivateFolders.remove(folder);
            }
        }
    }

    @Override
    public void sortLocalItems() {
        GifContentUtils.sortFoldersAndItemsInside(mPrivateFolders);
    }
}
