/*
 * Keeps the in-memory list of content folders, one per bucket ID, and serves it through
 * LocalBrowseSource. addGifContentItem places each item in the folder with its bucket ID, creating
 * one if needed. It then re-sorts that folder's items, refreshes the folder's date and average
 * size, and re-sorts the folder list. The query projection lists MediaStore columns in the order
 * GifContentItem.fromCursor reads them by index.
 */
package com.zalvatro.omnigif.data;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.zalvatro.omnigif.localbrowse.LocalBrowseSource;

import java.util.ArrayList;

class GifContents implements LocalBrowseSource {
	
	ArrayList<GifContentFolder> mFolders = new ArrayList<GifContentFolder>();
	
	static final Uri MediaStoreImageQueryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	static final Uri MediaStoreVideoQueryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	
	
	private static final String TAG = "GifContents";
	/**
	 * Order matters: fromCursor reads these columns by position.
	 */
	static final String[] MediaStoreQueryProjection =
        {
        "_id",
        "bucket_id",
        "_data",
        "date_modified",
        "datetaken",
        "mime_type",
        "_size"
        }; 


	void clearLoadedContents()
	{
		for (GifContentFolder folder:mFolders)
		{
			// Empties each folder's own item list as well, so any other holder of these folder
			// objects also sees them empty.
			folder.items.clear();
		}
		mFolders.clear();
		mFolders = new ArrayList<GifContentFolder>();
	}
	
	void removeGifContentFolder(String bucketID)
	{
		for (int i=0;i<mFolders.size();i++)
		{
			// Removes only the first folder with this bucket ID.
			if (bucketID.equals(mFolders.get(i).bucketID))
			{
				mFolders.remove(i);
				break;
			}
		}
	}
	
	void deleteFolder(GifContentFolder folder)
	{
		mFolders.remove(folder);
	}

	GifContentItem contentItemFromCursor(Cursor cursor)
	{
		return GifContentItem.fromCursor(cursor);
	}
	
	
	
	private void addFolder(GifContentFolder folder)
	{
		mFolders.add(folder);
	}
	
	void addGifContentItem(GifContentItem nitem)
	{
		// Returns null and logs a warning when the bucket is new; that case takes the else branch.
		GifContentFolder folder = getGifFolder(nitem.bucketID);
		if (folder != null)
		{
			folder.addGifItem(nitem);
			
			GifContentUtils.sortItemsInFolder(folder);
			
			// After the sort, item 0 is first in the current order, so the folder's date follows
			// the chosen sort.
			folder.date = folder.items.get(0).date;
			folder.size = folder.totalSize/folder.getItemCount();
		}
		else
		{
			// The new folder is appended at the end and moved into place by the sort below.
			folder = new GifContentFolder(nitem.bucketID);
			folder.addGifItem(nitem);
			addFolder(folder);
			
			folder.date = folder.items.get(0).date;
			folder.size = folder.totalSize/folder.getItemCount();
			
		}
		
		GifContentUtils.sortFolders(mFolders);
		
	}
	
	GifContentItem getGifContentItem(String bucketID,long ID)
	{
		GifContentFolder folder = getGifFolder(bucketID);
		if (folder != null)
		{
			for (GifContentItem item:folder.items)
			{
				if (item.ID == ID) return item;
			}
			return null;
		}
		else return null;
	}
	
	
	@Override
	public GifContentFolder getGifFolder(int folderIndex)
	{
		if (mFolders.size() == 0) return null;
		// A negative index is not checked and reaches ArrayList.get.
		if (folderIndex >= mFolders.size()) return null;  //Invalid index
		return mFolders.get(folderIndex);
	}
	
	@Override
	public GifContentFolder getGifFolder(String bucketID)
	{
		for (GifContentFolder folder: mFolders)
		{
			if (bucketID.equals(folder.bucketID)) return folder;
		}
		Log.w(TAG,"Cannot find content folder for bucketID " + bucketID);
		return null;
	}


	@Override
	public void sortLocalItems() {
		GifContentUtils.sortFoldersAndItemsInside(mFolders);
	}

	@Override
	public int getFoldersCount() {
		return mFolders.size();
	}

	@Override
	public int getTotalItemCount() {
		int count = 0;
		for (GifContentFolder folder : mFolders)
		{
			count += folder.getItemCount();
		}
		return count;
	}


	@Override
	public long getTotalItemSize() {
		long size = 0;
		for (GifContentFolder folder : mFolders)
		{
			size+= folder.getFolderSize();
		}
		return size;
	}


	@Override
	public ItemsResult getAllItems(GifContentItem itemToFind)
	{
		ItemsResult r = new ItemsResult();
		r.items = new ArrayList<GifContentItem>();
		int index = 0;
		for (GifContentFolder folder : mFolders)
		{
			ArrayList<GifContentItem> items = folder.items;
			for (GifContentItem item:items)
			{
				r.items.add(item);
				// Matches by reference. count becomes the item's position in the flat list across
				// all folders, in their current order, and stays as ItemsResult set it if no match
				// is found.
				if (item == itemToFind) r.count = index;
				index++;
			}
		}
		return r;
	}
}
