/*
 * A favourites folder that fills its items as its parent does, but links each item through
 * favouriteFolder and leaves containingFolder untouched.
 */
package com.dalvenor.huangwei.omnigif.data;

public class GifFavouriteFolder extends GifContentFolder {

    public GifFavouriteFolder(String bucketID) {
        super(bucketID);
    }

    @Override
    public void addGifItem(GifContentItem item) {
        items.add(item);
        if (items.size() == 1) {
            folderPath = item.getFolderPath();
            displayName = getFolderDisplayingPath();//this should not be changed afterwards
        }
        item.favouriteFolder = this;
        totalSize += item.size;
    }

    @Override
    public long getID() {
        return ID;
    }
}
