/*
 * Groups media items that share a bucket ID into one folder and keeps a running byte total of
 * them. Items enter through addGifItem, which links each item back to this folder and, for the
 * first item only, takes that item's folder path and builds the display name from its parent
 * directory. removeItem subtracts the item's size again. Both constructors draw the folder ID from
 * one static counter offset by the content folder base number. equals compares folder paths only.
 */
package com.zalvatro.omnigif.data;

import com.zalvatro.omnigif.MediaConstants;

import app.download.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class GifContentFolder extends GifContent {

	ArrayList<GifContentItem> items = new ArrayList<GifContentItem>();
	String folderPath;
	
	/*
	 * Total size of all content items inside
	 */
	int totalSize;
	
	/**
	 * Shared by both constructors and incremented once per folder, so the first folder gets ID
	 * base + 1, the second base + 2, and so on.
	 */
	private static long numOfInstanceCreated = 0;
	public GifContentFolder(String mediaBucketID)
	{
		numOfInstanceCreated++;
		bucketID = mediaBucketID;		
		ID = numOfInstanceCreated + GIF_CONTENT_FOLDER_ID_BASE_NUMBER;
	}
	
	public GifContentFolder(GifContentItem fromItem)
	{		
		numOfInstanceCreated ++;
		bucketID = fromItem.bucketID;
		// The item is not added here, so the caller still has to call addGifItem for it to appear
		// in items.
		date = fromItem.date;  // Assign date of folder to that of first item!
		ID = numOfInstanceCreated + GIF_CONTENT_FOLDER_ID_BASE_NUMBER;
	}
	
	public GifContentItem findItemByPath(String filePath)
	{
		for (int i = 0; i< items.size(); i++)
		{
			if (filePath.equals(items.get(i).filePath)) return items.get(i);
		}
		return null;
	}
	
	public void addGifItem(GifContentItem item)
	{
		
		items.add(item);

		// Only the first item sets folderPath and displayName; later items from other directories
		// leave them unchanged.
		if (items.size() == 1) {
            folderPath = item.folderPath;

            // set display name / path
            displayName = getFolderDisplayingPath();

        }
		
		item.containingFolder = this;
		// totalSize is an int running sum, while getFolderSize recomputes the same total as a
		// long.
		totalSize += item.size;		
	}	
	
	/**
	 * Removes only the first item with a matching ID and does nothing if none matches; the removed
	 * item's containingFolder link is left as it was.
	 */
	public void removeItem(long itemID)
	{
		for (int i=0;i<items.size();i++)
		{
			GifContentItem item = items.get(i);
			if (item.ID == itemID)
			{
				items.remove(i);
				totalSize -= item.size;
				break;
			}
		}
	}
	public String getDisplayPath()
	{
		return displayName;
	}
	
	public String getPath()
	{
		return folderPath;
	}
	
	public String[] getFilePaths(){
	    int m = items.size();
	    String paths[] = new String[m];
	    for(int i=0;i<m;++i){
	        paths[i] = items.get(i).getFilePath();
        }
	    return paths;
    }

	
	public String getFolderBuketID()
	{
		return bucketID;
	}
	
	/**
	 * Needs at least one item, because it reads item 0's path. It returns one of three forms: a
	 * fixed root label, the directory name with its path shown under /sdcard, or the directory
	 * name with its absolute path.
	 */
	protected String getFolderDisplayingPath()
	{
		String path = getItem(0).getFilePath();
		String fullPath, dirName;
		File ff = (new File(path)).getParentFile();
		if (ff == null) return "";
		dirName = ff.getName();
		fullPath = ff.getAbsolutePath();
		if (fullPath.equals(MediaConstants.externalStorageDir)) //Root of SD CARD
		{
			return " [SDCARD ROOT] ";
		}
		else if (fullPath.startsWith(MediaConstants.externalStorageDir))
		{
			return String.format("%s (/sdcard%s)", dirName,FileUtils.stripBasePath(ff.getAbsolutePath()));
		}
		else
		{
			return String.format("%s (%s)", dirName,ff.getAbsolutePath());
		}
	}
	
	public long getFolderSize()
	{
		long size = 0;
		for (GifContentItem item:items)
		{
			size+=item.size;
		}
		return size;
	}
	
	public GifContentItem getItem(int itemIndex){
	    // A too-high index gives null, but a negative index is not checked and reaches
	    // ArrayList.get.
	    if(items.size()==0||itemIndex>=items.size()) return null;
	    return items.get(itemIndex);
	}
	
	public int getItemCount()
	{
		return items.size();
	}
	
	public ArrayList<GifContentItem> getItems()
	{
		return items;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof GifContentFolder)) return false;
		GifContentFolder f= (GifContentFolder) o;		
		return f.folderPath.equals(this.folderPath);
	}

	public long getID() {
		return ID;
	}
}
