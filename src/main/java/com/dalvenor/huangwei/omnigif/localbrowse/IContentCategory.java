/*
 * Defines access to a folder-grouped category of local GIFs: folder lookup, totals, sorting, and
 * fetching all items related to one item.
 */
package com.dalvenor.huangwei.omnigif.localbrowse;

import com.dalvenor.huangwei.omnigif.data.GifContentFolder;
import com.dalvenor.huangwei.omnigif.data.GifContentItem;

import java.util.ArrayList;

public interface IContentCategory {

    GifContentFolder getGifFolder(String folderName);

    GifContentFolder getGifFolder(int folderIndex);

    int getTotalItemCount();

    int getFoldersCount();

    void sortLocalItems();

    long getTotalItemSize();

    /**
     * Pairs an item list with an index into that list.
     */
    class ItemsWithIndexCombo {
        public ArrayList<GifContentItem> items;
        public int index;
    }

    ItemsWithIndexCombo getAllItems(GifContentItem item);
}
