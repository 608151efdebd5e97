/*
 * A folder variant whose addGifItem links each item through favouriteFolder instead of
 * containingFolder, so the item's regular folder link is left unchanged.
 */
package com.zalvatro.omnigif.data;

public class GifFavouriteFolder extends GifContentFolder {

	public GifFavouriteFolder(String bucketID) {
		super(bucketID);
	}
	
	@Override
	public void addGifItem(GifContentItem item)
	{
		
		items.add(item);

		if (items.size() == 1) {
            folderPath = item.folderPath;

            // set display name / path
            displayName = getFolderDisplayingPath();

        }
		
		item.favouriteFolder = this;
		totalSize += item.size;		
	}
	
	@Override
	public long getID()
	{
		return ID;
	}
}
