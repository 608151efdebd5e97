/*
 * Declares the read side of a local browsing source: listing a parent item's children with a
 * count, item and byte totals, looking up folders by key or index, and sorting the held items.
 */
package com.zalvatro.omnigif.localbrowse;

import com.zalvatro.omnigif.data.GifContentFolder;
import com.zalvatro.omnigif.data.GifContentItem;

import java.util.ArrayList;

public interface LocalBrowseSource {
	public static class ItemsResult {

		public int count;
		public ArrayList<GifContentItem> items;
		
	}
	public ItemsResult getAllItems(GifContentItem parent);
	public int getTotalItemCount();
	public long getTotalItemSize();
	public int getFoldersCount();
	public GifContentFolder getGifFolder(String key);
	public GifContentFolder getGifFolder(int index);
	void sortLocalItems();
}
