/*
 * Groups media items that share a bucket ID into one folder with a generated ID, a display path
 * and a running byte total. Items join only through addGifItem. The first item added fixes the
 * folder path and display name, and each item gets a link back to this folder. Lookup, path
 * listing and removal scan the item list in order.
 */
package com.dalvenor.huangwei.omnigif.data;

import com.dalvenor.huangwei.a.b;

import java.util.ArrayList;

public class GifContentFolder extends GifContent {
    /**
     * Shared by every folder, subclasses included, so IDs keep rising across all folders. The
     * first folder created gets 70000000000000001.
     */
    private static long numOfInstanceCreated = 0;
    String folderPath;
    int totalSize;
    ArrayList<GifContentItem> items = new ArrayList<>();

    public GifContentFolder(GifContentItem firstItem) {
        numOfInstanceCreated++;
        bucketID = firstItem.bucketID;
        date = firstItem.date;
        ID = GIF_CONTENT_FOLDER_ID_BASE_NUMBER + numOfInstanceCreated;
    }

    public GifContentFolder(String bucketID) {
        numOfInstanceCreated++;
        this.bucketID = bucketID;
        ID = GIF_CONTENT_FOLDER_ID_BASE_NUMBER + numOfInstanceCreated;
    }

    public void addGifItem(GifContentItem item) {
        items.add(item);
        if (items.size() == 1) {
            folderPath = item.getFolderPath();
            displayName = getFolderDisplayingPath();//this should not be changed afterwards
        }
        item.containingFolder = this;
        totalSize += item.size;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GifContentFolder)) {
            return false;
        }
        GifContentFolder su = (GifContentFolder) o;
        // Equality rests only on folderPath, which stays null until the first item is added.
        return su.folderPath.equals(folderPath);
    }

    public GifContentItem findItemByPath(String path) {
        for (int i = 0; i < items.size(); i++) {
            if (path.equals(items.get(i).getFilePath())) {
                return items.get(i);
            }
        }
        return null;
    }

    public String getDisplayPath() {
        return displayName;
    }

    public String[] getFilePaths() {
        String[] images = new String[items.size()];
        for (int i = 0; i < images.length; i++) {
            images[i] = items.get(i).getFilePath();
        }
        return images;
    }

    public String getFolderBuketID() {
        return bucketID;
    }

    //completely strip out the part 'path/for/image/a.gif', leaving only 'path/for/image'
    protected String getFolderDisplayingPath() {
        // Needs item 0 to exist, because getItem returns null on an empty folder. Call this only
        // after an item is added, as addGifItem does.
        String filePath = getItem(0).getFilePath();
        filePath = b.d(filePath);
        // Keeps what comes before the last slash: if the transformed path is 'dir/sub/a.gif', the
        // result is 'dir/sub'. A path with no slash is returned whole.
        if (filePath.contains("/")) {
            filePath = filePath.substring(0, filePath.lastIndexOf("/"));
        }

        return filePath;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public long getFolderSize() {
        // Sums item sizes again on each call instead of reading totalSize.
        long size = 0;
        for (GifContentItem gifContentItem : items) {
            size += gifContentItem.size;
        }
        return size;
    }

    public long getID() {
        return ID;
    }

    public GifContentItem getItem(int index) {
        // A negative index passes this check and throws from ArrayList.get.
        if (items.size() != 0 && index < items.size()) {
            return items.get(index);
        } else {
            return null;
        }

    }

    public int getItemCount() {
        return items.size();
    }

    public ArrayList<GifContentItem> getItems() {
        return items;
    }

    public void removeItem(long id) {
        for (int i = 0; i < items.size(); i++) {
            // Only the first item with a matching ID is removed. An unknown ID leaves both the
            // list and totalSize unchanged.
            if (items.get(i).ID == id) {
                GifContentItem item = items.remove(i);
                totalSize -= item.size;
                break;
            }
        }
    }
}
