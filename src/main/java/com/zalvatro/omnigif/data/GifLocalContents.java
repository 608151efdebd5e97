package com.zalvatro.omnigif.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.MediaConstants;
import com.zalvatro.omnigif.localbrowse.LocalBrowseSource;

import java.util.ArrayList;
import java.util.Set;

public class GifLocalContents extends GifContents implements LocalBrowseSource {

    private static final String TAG = "GifLocalContents";
	private GifLocalSavedInfo mSavedInfo;
	
	GifLocalContents(GifLocalSavedInfo savedInfo)
	{
		mSavedInfo = savedInfo;
	}
	
	/*
	 * A file is blocked if it lies directly in a blocked folder,
	 * or in any sub folder of it when sub directories are filtered too.
	 */
	boolean isFileInBlockedFolder(String filePath)
	{
		if (mSavedInfo.blockedFolders != null)
		{
			for (String blockedFolder:mSavedInfo.blockedFolders)
			{
				// Plain prefix test: "/a/b" also matches "/a/bc/x.gif" when subfolders are
				// filtered.
				if (filePath.startsWith(blockedFolder))
				{
					if (OmniApp.isFilterBlockedSubDir()) return true;
					else
					{
						 // Without subfolder filtering a match needs the last '/' right after the
						 // prefix, e.g. "/a/b" + "/x.gif"; this assumes blocked paths have no
						 // trailing slash.
						 int slashIndex = blockedFolder.length();
						 if (slashIndex == filePath.lastIndexOf("/") )
						 {
							 return true;
						 }
					}
				}
			}
		}
		return false;
	}

	private String getLocalContentQuerySelection()
	{
		Set<String> browseFileTypes = OmniApp.getBrowseFileTypes();
		
		ArrayList<String> fileTypes = new ArrayList<String>();
		
		for (int i=0;i<MediaConstants.mediaExtensions.length;i++) {
			if (browseFileTypes.contains(MediaConstants.mediaExtensions[i]))
			{
				// mediaExtensions and mediaMimeTypes are read as parallel arrays with matching
				// indexes.
				fileTypes.add(String.format("'%s'", MediaConstants.mediaMimeTypes[i]) );
			}				
		}
		// With no types selected this yields "mime_type IN ()", which depends on the provider
		// accepting an empty list.
		String typesSelection = String.format("(%s IN (%s))", "mime_type", TextUtils.join(",", fileTypes));
		// Files in any DCIM/Camera folder are always excluded, whatever types are chosen.
		String excludeCameraShotFolderSelection = String.format("(%s NOT LIKE '%s')", "_data", "%/DCIM/Camera/%");
		String filterSelection = typesSelection + " AND " + excludeCameraShotFolderSelection;
		
		return filterSelection;
	}
	

	
	void loadFromMediaStore(ContentResolver contentResolver)
	{
		// Reloads from scratch, so every existing folder is emptied and dropped.
		this.clearLoadedContents();
		
			
		Uri[] queryUris = new Uri[] {MediaStoreImageQueryUri,MediaStoreVideoQueryUri};		
		String contentQuerySelection = getLocalContentQuerySelection(); 
		
		for (int queryIndex=0;queryIndex < queryUris.length;queryIndex++)
		{
			Uri queryUri = queryUris[queryIndex];
			Cursor cursor = contentResolver.query(queryUri,
					GifContents.MediaStoreQueryProjection,
					contentQuerySelection,
					null,
					"bucket_id");
			GifContentFolder folder = null;
			if (cursor != null && cursor.moveToFirst()) {
				do {
					GifContentItem nitem = GifContentItem.fromCursor(cursor);
					
					// continue in a do-while still evaluates moveToNext, so rows without a path
					// are skipped without ending the loop.
					if (nitem.filePath == null) continue;
						
					if (!this.isFileInBlockedFolder(nitem.filePath))
					{
						if ((folder == null) || !folder.getFolderBuketID().equals(nitem.getBuketID()))
						{
							// The lookup also finds a bucket already made by the image query when
							// reading videos.
							folder = this.getGifFolder(nitem.getBuketID());
							if (folder == null)
							{
								folder = new GifContentFolder(nitem.getBuketID());								
								Log.i(TAG, "loadFromMediaStore: create folder for buketID " + nitem.getBuketID() + ", path = " + nitem.getParentDirPath());
								mFolders.add(folder);
							}
							
						}
						
						folder.addGifItem(nitem);
					}
				} while (cursor.moveToNext());
				// Closed only when the cursor has rows; an empty cursor stays open.
				cursor.close();
		  }
		}
		// The final sort also sets each folder's date and average size.
		this.sortLocalItems();
	}

	GifContentItem findItemById(long id) {
		for (GifContentFolder folder : mFolders) {
			for (GifContentItem item: folder.items) {
				if (item.ID == id) {
					return item;
				}
			}
		}
		return null;
	}
	

}
