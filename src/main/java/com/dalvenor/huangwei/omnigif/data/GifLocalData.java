/*
 * Keeps one shared, in-memory view of local GIF/video items, photos, favourites and private items
 * in step with MediaStore and the files on disk. init(Context) builds the four collections around
 * one GifLocalSavedInfo. Each collection loads lazily and is rebuilt only after its mark method
 * sets its NeedReload flag again. Delete, rename and move first update the MediaStore row, then
 * the file, then the in-memory folders, mostly under this object's lock. Favourite changes are
 * written through a delayed, coalesced message, blocked-folder changes straight away, and
 * registered listeners hear of finished work through notifyLocalDataListeners.
 */
package com.dalvenor.huangwei.omnigif.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.widget.Toast;

import com.dalvenor.huangwei.a.b;
import com.dalvenor.huangwei.a.d;
import com.dalvenor.huangwei.omnigif.b_2;
import com.dalvenor.huangwei.omnigif.r;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class GifLocalData {

	/**
	 * Set by the constructor when the holder class creates the single object; instance() reads the
	 * holder, not this field.
	 */
	static GifLocalData instance = null;
	public Context mAppContext;
	private static final String TAG = "GifLocalData";
	
	/**
	 * Each flag starts true, so the first load call for its collection builds it; a load clears
	 * the flag and the matching mark method sets it again.
	 */
	private boolean mContentsNeedReload = true;
	private boolean mPhotosNeedReload = true;
	private boolean mFavouritesNeedReload = true;
	private boolean mPrivatesNeedReload = true;
	
	private GifLocalContents mLocalContents;
	private GifLocalFavourites mLocalFavourites;
	private GifLocalPrivates mLocalPrivates;
	private GifLocalPhotos mLocalPhotos;

	
	public static final int MSG_DELETE_COMPLETE = 100;
	public static final int MSG_FAVORITE_FLAG_UPDATE_COMPLETE = 200;
	public static final int MSG_FILE_RENAME_COMPLETE = 300;
	public static final int MSG_FILE_MOVE_COMPLETE = 400;
	public static final int MSG_MOVE_PRIVATE_COMPLETE = 500;
	public static final int MSG_REVERT_PRIVATE_COMPLETE = 600;
	public static final int MSG_FOLDER_BLOCK_COMPLETE = 700;
	
	
	/**
	 * Milliseconds between the last save request and the write of mSavedInfo.
	 */
	private static final long LOCAL_INFO_SAVE_DELAY = 3000;
	private static final int MSG_SAVE_LOCAL_INFO = 1000;
	
	/**
	 * Shared by GifLocalContents and GifLocalFavourites, both built in init; holds favoriteGifIDs
	 * and blockedFolders, which writeIntoFile persists.
	 */
	private GifLocalSavedInfo mSavedInfo;
	
	public static interface GifLocalDataListener {
		void onLocalGifDeleteComplete();
		void onLocalGifFileRenameComplelte(boolean succeed, String newPath);
		void onLocalGifFavoriteFlagUpdateComplete();
		void onLocalGifFileMoveComplete();
		void onLocalGifFolderBlockedComplete(int folderNumber);
	}
	
	/**
	 * Registration skips a listener that is already present, so each one is called once per
	 * notification.
	 */
	private ArrayList<GifLocalDataListener> mListeners = new ArrayList<GifLocalDataListener>();
	
	private LocalDataHandler mHandler;
	
	public class LocalDataHandler extends Handler {

		public LocalDataHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Runs on the looper given in init; any code other than MSG_SAVE_LOCAL_INFO is
			// ignored.
			switch(msg.what) {
			case MSG_SAVE_LOCAL_INFO:
				saveLocalData();
				break;
			}
		}
	}
	
	/**
	 * Wraps a one-file media scan; each scan uses a new scanner, with its own filename and
	 * connection, so overlapping scans do not replace each other.
	 */
	private class GifScanner implements MediaScannerConnection.MediaScannerConnectionClient {

		private MediaScannerConnection mConn;
		private String mFilename;
		
		@Override
		public void onMediaScannerConnected() {
			// A null MIME type leaves the scanner to work out the type from the file itself.
			mConn.scanFile(mFilename, null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			// Disconnecting first releases the connection whether or not the query below finds the
			// row.
			mConn.disconnect();
			
			Log.i(TAG, String.format("New GIF saved in MediaStore, path=%s, uri=%s", path, uri));
			
			// A null uri means the scan produced no row, and it is handled like a failed query.
			Cursor c = uri == null ? null : mAppContext.getContentResolver().query(uri, GifLocalContents.MediaStoreQueryProjection, null, null, null);
			if(c != null && c.moveToFirst()) {
				GifContentItem item = GifContentItem.fromCursor(c);
				Log.i(TAG, String.format("New GIF saved in MediaStore, id=%d, bucketID=%s", item.getID(), item.getBuketID()));
				
				// The item is still in MediaStore; it is only kept out of the in-memory gallery.
				if(mLocalContents.isFileInBlockedFolder(item.filePath)) {
					Log.i(TAG, "onScanCompleted: newly downloaded item is in blocked folder, do not add to gallery.");
				} else {
					mLocalContents.addGifContentItem(item);
				}
				c.close();
			}
			else {
				if(c != null) {
					c.close();
				}
				Log.e(TAG, String.format("Error to query item from media store by URI %s", uri));
			}
		}

		/**
		 * Connecting is asynchronous: mFilename must be set before connect so
		 * onMediaScannerConnected scans the right path.
		 */
		public void scan(Context context, File file) {
			mFilename = file.getAbsolutePath();
			mConn = new MediaScannerConnection(context, this);
			mConn.connect();
		}
		
	}
	
	private GifLocalData () {
		instance = this;
	}
	

	
	/**
	 * Holder idiom: the object is created on the first instance() call and only once, but it
	 * cannot be used until init(Context) has set the context, handler and collections.
	 */
	private static class GifLocalDataHolder {
		private static final GifLocalData instanceHolder = new GifLocalData();
	}
	
	public static GifLocalData instance() {
		return GifLocalDataHolder.instanceHolder;
	}
	
	/**
	 * Returns the first row whose DATA column equals the path exactly, from the video or animation
	 * table, or null when no row matches or the cursor is null.
	 */
	private GifContentItem findContentItemFromMediaStore(String filePath, boolean isVideo) {
		Uri uri;
		
		if(isVideo) {
			uri = GifLocalContents.MediaStoreVideoQueryUri;
		} else {
			uri = GifLocalContents.MediaStoreAnimationQueryUri;
		}
		
		String[] selectionArgs = new String[1];
		selectionArgs[0] = filePath;
		
		Cursor c = mAppContext.getContentResolver().query(uri,
				GifLocalContents.MediaStoreQueryProjection,
				MediaStore.MediaColumns.DATA + " = ? ",
				selectionArgs,
				null);
		
		GifContentItem item = null;
		
		if(c != null) {
			if(c.moveToFirst()) {
				item = GifContentItem.fromCursor(c);
			}
			c.close();
		}
		
		return item;
	}
	
	/**
	 * Any exception is reported as false; the count of deleted rows is ignored, so matching no row
	 * still returns true.
	 */
	private boolean deleteGifItemFromMediaStore(Uri uri) {
		try {
			mAppContext.getContentResolver().delete(uri, null, null);
			return true;
		} catch (Exception e) {
			Log.w(TAG, "Failed to delete item from MediaStore: " + uri);
		}
		return false;
	}
	
	/**
	 * A missing file is not an error, and failures are only logged so the caller carries on.
	 */
	private void deleteGifItemFile(String filePath) {
		try {
			File file = new File(filePath);
			
			if(file.exists()) {
				if(!file.delete()) {
					Log.w(TAG, "Failed to delete item file: " + filePath);
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "Failed to delete item file: " + filePath + ", " + e.getMessage());
		}
	}
	
	private void deleteGifItemFromLocalContents(GifContentItem item) {
		// Private items leave only the private collection; others leave their photo or content
		// folder, which is dropped when empty, and the favourites if flagged.
		if(item.isPrivate()) {
			mLocalPrivates.remove(item);
		} else {
			GifContents gifContents;
			if(item.isPhoto()) {
				gifContents = mLocalPhotos;
			} else {
				gifContents = mLocalContents;
			}
			
			GifContentFolder folder = item.containingFolder;
			
			if(folder != null) {
				// A mismatch is only logged; removal still goes through the item's own
				// containingFolder.
				if(folder != gifContents.getGifFolder(folder.bucketID)) {
					Log.e(TAG, "deleteGifItemFromLocalContents: item's containing folder is not the instance in local contents!");
				}
				
				folder.removeItem(item.ID);
				
				// For example, removing the last item leaves a count of 0, so the folder goes too.
				if(folder.getItemCount() == 0) {
					gifContents.removeGifContentFolder(folder.bucketID);
					Log.w(TAG, "Folder " + folder.displayName + " is empty, remove now...");
				}
			} else {
				//TODO: find the item by path in local folders, if found, delete it.
				Log.w(TAG, "Item " + item.filePath + ", id=" + item.ID + ", is not loaded in local contents");
			}
			
			if(item.isFavorite) {
				removeGifFromLocalFavorite(item);
			}
		}
	}
	
	private void deleteLocalContentItem(GifContentItem item) {
			// The MediaStore row goes first; only when that reports success are the file and the
			// in-memory entry removed, otherwise all three stay as they were.
			boolean success = deleteGifItemFromMediaStore(item.getContentUri());
			
			Log.d(TAG, "deleteLocalContentItem: deleteGifItemFromMediaStore = " + success);
			
			if(success) {
				deleteGifItemFile(item.filePath);
				deleteGifItemFromLocalContents(item);
			}
		
	}
	
	public void deleteGifItem(GifContentItem item) {
		
		synchronized (this) {
			_deleteGifItem(item);
			mLocalContents.sortLocalItems();
		}
		
	}
	
	/**
	 * The whole batch runs under one lock and the items are sorted once at the end.
	 */
	public synchronized void deleteGifItems(ArrayList<GifContentItem> items) {
		for (GifContentItem item : items) {
			_deleteGifItem(item);
		}
		mLocalContents.sortLocalItems();
	}

	private void _deleteGifItem(GifContentItem item) {
			
			GifContentItem deleteMe;
			
			// A non-negative ID is a known MediaStore row; a negative one is resolved by path.
			if(item.ID >= 0) {
				deleteLocalContentItem(item);
			} else {
				deleteMe = findContentItemFromMediaStore(item.filePath, item.isVideo());
				
				if(deleteMe != null) {
					//get the instance of this item in local folders
					GifContentItem itemInFolder = mLocalContents.getGifContentItem(deleteMe.bucketID, deleteMe.ID);
					
					if(itemInFolder == null) {
						itemInFolder = deleteMe;
					}
					
					deleteLocalContentItem(itemInFolder);
				} else {
					// Without a row, the folder key is rebuilt as the decimal String of the parent
					// path's hashCode, so it matches only a folder whose bucketID is that same
					// string.
					int bucketID = new File(item.filePath).getParent().hashCode();
					GifContentFolder folder = mLocalContents.getGifFolder(String.valueOf(bucketID));
					
					// The file is deleted either way; the in-memory entry goes only if that folder
					// holds an item with this path.
					if(folder == null) {
						deleteGifItemFile(item.filePath);
						return;
					} else {
						deleteGifItemFile(item.filePath);
						deleteMe = folder.findItemByPath(item.filePath);
						
						if(deleteMe != null) {
							deleteGifItemFromLocalContents(deleteMe);
						}
					}
					
				}
				
			}
			Log.d(TAG, "deleteGifItem " + item.getFilePath());
	}
	
	/**
	 * Sets DATA and DISPLAY_NAME of the row with this _ID; returns false only on an exception, so
	 * updating zero rows still returns true.
	 */
	private boolean updateGifContentItemPathAndNameInMediaStore(long id, String newPath, String newName, boolean isVideo) {
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, newPath);
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, newName);
			
			Uri contentUri;
			if(isVideo) {
				contentUri = GifLocalContents.MediaStoreVideoQueryUri;
			} else {
				contentUri = GifLocalContents.MediaStoreAnimationQueryUri;
			}
			
			mAppContext.getContentResolver().update(contentUri, values, MediaStore.MediaColumns._ID + " = ? ", new String[] {
				Long.toString(id)
			});
		} catch(Exception e) {
			Log.w(TAG, "item ID=" + id + "'s path to " + newPath, e);
			return false;
		}
		
		return true;
	}
	
	//return null if changed failed
	public synchronized String changeGifItemFileName(GifContentItem item, String newName) {
	
		File fromFile = new File(item.filePath);
		// For example "/sdcard/a/x.gif" renamed to "y.gif" gives "/sdcard/a/y.gif"; newName is
		// used as given.
		String newPath = fromFile.getParent() + "/" + newName;
		String result = newPath;
		
		File toFile = new File(newPath);
		
		// An existing target returns null before anything on disk or in MediaStore changes.
		if(toFile.exists()) {
			result = null; //filename conflicts
		} else {
			if(fromFile.renameTo(toFile)) {
				if(item.ID >= 0) {
					//update MediaStore
					if(updateGifContentItemPathAndNameInMediaStore(item.ID, newPath, newName, item.isVideo())) {
						item.filePath = newPath;
					} else {
						// The file is renamed back, so disk and MediaStore keep the old path, and
						// the call returns null.
						toFile.renameTo(fromFile);
						return null;
					}
				} else {
					// find the corresponding item in MediaStore first and update it,
					// then update the instance of this item in local contents
					GifContentItem mediaStoreVersion = findContentItemFromMediaStore(item.filePath, item.isVideo());
					
					if(mediaStoreVersion != null) {
						if(updateGifContentItemPathAndNameInMediaStore(mediaStoreVersion.ID, newPath, newName, item.isVideo())) {
							GifContentItem localVersion = mLocalContents.getGifContentItem(mediaStoreVersion.bucketID,
									mediaStoreVersion.ID);
							
							// In this branch item.filePath is left unchanged; the loaded copy is
							// updated or added instead.
							mediaStoreVersion.filePath = newPath;
							
							if(localVersion != null) {
								localVersion.copyContent(mediaStoreVersion);
							} else {
								mLocalContents.addGifContentItem(mediaStoreVersion);
							}
						} else {
							toFile.renameTo(fromFile);
							return null;
						}
					} else {
						// With no row at all, a scan starts only when b.e accepts newName;
						// onScanCompleted may then add the item.
						if(b.e(newName)) {
							//try to scan this new gif
							new GifScanner().scan(mAppContext, toFile);
						}
					}
				}
				
				// Every successful rename reaches this line.
				item.displayName = newName;
			} else {
				result = null;
			}
		}
		
		return result;
		
	}
	
    public void registerGifDataListener(GifLocalDataListener listener) {
    	if(!mListeners.contains(listener)) {
    		mListeners.add(listener);
    	}
    }
    
    public void unregisterGifDataListener(GifLocalDataListener listener) {
    	mListeners.remove(listener);
    }
	
    public void notifyLocalDataListeners(Message msg) {
    	// Callers pick the code; obj and arg1/arg2 mean different things per code, and listeners
    	// run on the caller's thread.
    	switch(msg.what) {
    	case MSG_DELETE_COMPLETE:
    		for(GifLocalDataListener listener : mListeners) {
    			listener.onLocalGifDeleteComplete();
    		}
    		break;
    	case MSG_FILE_RENAME_COMPLETE:
    		for(GifLocalDataListener listener : mListeners) {
    			// A non-null obj is the new path and means success; null means the rename failed.
    			if(msg.obj != null) {
    				listener.onLocalGifFileRenameComplelte(true, (String)msg.obj);
    			} else {
    				listener.onLocalGifFileRenameComplelte(false, null);
    			}
    		}
    		break;
    	case MSG_FAVORITE_FLAG_UPDATE_COMPLETE:
    		for(GifLocalDataListener listener : mListeners) {
    			listener.onLocalGifFavoriteFlagUpdateComplete();
    		}
    		break;
    	case MSG_FILE_MOVE_COMPLETE:
    		for(GifLocalDataListener listener : mListeners) {
    			listener.onLocalGifFileMoveComplete();
    		}
    		break;
    	case MSG_MOVE_PRIVATE_COMPLETE:
    		// arg1 is the moved count and arg2 the total: arg1=3, arg2=5 shows "3 of 5 " plus the
    		// string resource; the delete callback is reused to refresh views.
    		Toast.makeText(mAppContext, String.format("%d of %d %s", msg.arg1, msg.arg2, 
    				mAppContext.getString(r.l.toast_items_moved_to_private)),
    				Toast.LENGTH_LONG).show();
    		
    		for(GifLocalDataListener listener : mListeners) {
    			listener.onLocalGifDeleteComplete();
    		}
    		break;
    	case MSG_REVERT_PRIVATE_COMPLETE:
    		Toast.makeText(mAppContext, String.format("%d of %d %s", msg.arg1, msg.arg2, 
    				mAppContext.getString(r.l.toast_items_moved_out_of_private)),
    				Toast.LENGTH_LONG).show();
    		
    		for(GifLocalDataListener listener : mListeners) {
    			listener.onLocalGifDeleteComplete();
    		}
    		break;
    	case MSG_FOLDER_BLOCK_COMPLETE:
    		for(GifLocalDataListener listener : mListeners) {
    			// arg1 is passed on as the folder number.
    			listener.onLocalGifFolderBlockedComplete(msg.arg1);
    		}
    		break;
    	}
    }
	
	//Load the local gif contents from media store 
	public synchronized void loadGifContentsIfNeeded() {
		if(mContentsNeedReload) {
			Log.i(TAG, "Reload the local GIF contents.");
			// The flag is cleared only after loadFromMediaStore returns.
			mLocalContents.loadFromMediaStore(mAppContext.getContentResolver());
			mContentsNeedReload = false;
		} else {
			Log.i(TAG, "Local GIF contents already loaded, not necessary to reload.");
		}
	}
	
	public synchronized void loadLocalFavouriteContents() {
		
		// Favourites are built from the loaded contents, so those load first; the monitor is
		// re-entrant, so this nested synchronized call does not block.
		loadGifContentsIfNeeded();
		
		if(mFavouritesNeedReload) {
			mLocalFavourites.loadWithLocalContents(mAppContext, mLocalContents);
			mFavouritesNeedReload = false;
		} else {
			Log.i(TAG, "Local favourite GIFs already loaded, not necessary to reload.");
		}
	}
	
	public void loadLocalPhotos() {
		synchronized (this) {
			if(mPhotosNeedReload) {
				mLocalPhotos.init(mAppContext);
				mPhotosNeedReload = false;
			}
		}
	}
	
	public void loadLocalPrivateContents() {
		synchronized (this) {
			if(mPrivatesNeedReload) {
				// The private collection is rooted at b_2.b.
				mLocalPrivates.initFromRootPath(b_2.b);
				mPrivatesNeedReload = false;
			}

		}
	}
	
	public void markAllNeedReload() {
		// Each mark method takes the lock on its own, so the four resets are separate steps.
		this.markContentNeedReload();
		this.markFavouritesNeedReload();
		this.markPhotosNeedReload();
		this.markPrivatesNeedReload();
	}
	
	public void markContentNeedReload() {
		synchronized (this) {
			// The loaded items are dropped at once; the rebuild waits for the next load call.
			mLocalContents.clearLoadedContents();
			mContentsNeedReload = true;
		}
	}
	
	public void markFavouritesNeedReload() {
		synchronized (this) {
			mLocalFavourites.clear();
			mFavouritesNeedReload = true;
		}
	}

	public void markPrivatesNeedReload() {
		synchronized (this) {
			mLocalPrivates.clear();
			mPrivatesNeedReload = true;
		}
	}

	public void markPhotosNeedReload() {
		synchronized (this) {
			mLocalPhotos.clearLoadedContents();
			mPhotosNeedReload = true;
		}
	}
	
	/**
	 * Must run before any other method; the handler is bound to the main looper, so delayed saves
	 * run on the main thread.
	 */
	public void init(Context context) {
		mAppContext = context;
		mSavedInfo = GifLocalSavedInfo.loadOrCreate(mAppContext);
		mHandler = new LocalDataHandler(mAppContext.getMainLooper());
		
		mLocalContents = new GifLocalContents(mSavedInfo);
		mLocalFavourites = new GifLocalFavourites(mSavedInfo);
		mLocalPrivates = new GifLocalPrivates();
		mLocalPhotos = new GifLocalPhotos();
	}
	
	public GifLocalContents getGifLocalContents() {
		return this.mLocalContents;
	}
	
	public GifLocalFavourites getLocalFavourites() {
		return mLocalFavourites;
	}
	
	public GifLocalPrivates getLocalPrivates() {
		return mLocalPrivates;
	}
	
	public GifLocalPhotos getLocalPhotos() {
		return mLocalPhotos;
	}
	
	public boolean isGifMarkedAsFavorite(long gifID) {
		// binarySearch needs favoriteGifIDs sorted ascending: in [3, 8, 15], 8 gives index 1
		// (true) and 9 a negative insertion point (false).
		return Collections.binarySearch(mSavedInfo.favoriteGifIDs, gifID) >= 0;
	}

	
	//todo: find better location
	public void addGifIntoLocalFavorite(GifContentItem item) {
		synchronized (this) {
			// Contents are loaded first so the favourite change applies to a loaded set; the save
			// is deferred, not written here.
			loadGifContentsIfNeeded();
			mLocalFavourites.add(item);
			delaySaveGifLocalInfo();
		}
	}
	
	//TODO: find better location
	public void removeGifFromLocalFavorite(GifContentItem item) {
		synchronized (this) {
			loadGifContentsIfNeeded();
			mLocalFavourites.remove(item);
			delaySaveGifLocalInfo();
		}
	}
	
	private void saveLocalData() {
		mSavedInfo.writeIntoFile(this.mAppContext);
	}

	public void delaySaveGifLocalInfo() {
		// Removing the pending message before posting coalesces requests: changes at 0 s, 1 s and
		// 2 s give one write at about 5 s.
		mHandler.removeMessages(MSG_SAVE_LOCAL_INFO);
		mHandler.sendEmptyMessageDelayed(MSG_SAVE_LOCAL_INFO, LOCAL_INFO_SAVE_DELAY);
	}

	public void moveFilesToFolder(ArrayList<File> fileList, File destinationDirectory, boolean showNoti) {

		GifContentItem fromItem;
		GifContentItem toItem;
		for (File fromFile : fileList) {
			fromItem = GifContentItem.createPrematureItem(fromFile);
			
			//TODO: what about records in the media store but file does not exists ? 
			toItem = findContentItemFromMediaStore(fromItem.filePath, fromItem.isVideo());

			String fileName = fromFile.getName();
			// For example "/sdcard/a/x.gif" moved to "/sdcard/b" becomes "/sdcard/b/x.gif".
			String newPath = destinationDirectory.getAbsolutePath() + "/" + fileName;

			if (fromFile.renameTo(new File(newPath))) {
				if (toItem != null) {
					if (showNoti) {
						if (!updateGifContentItemPathAndNameInMediaStore(toItem.ID, newPath, fileName,
								fromItem.isVideo())) {
							String alarm = "Cannot update file from " + fromFile.getAbsolutePath() + " to " + newPath
									+ " in media store with ID = " + toItem.ID;
							Log.w(TAG, alarm);
							d.a(alarm, false);
						}
					} else {
						deleteGifItemFromMediaStore(toItem.getContentUri());
					}
					
					toItem.filePath = newPath;
					
					//delete from its original folder
					GifContentItem originalItem = mLocalContents.getGifContentItem(toItem.bucketID, toItem.ID);
					
					if(originalItem != null) {
						deleteGifItemFromLocalContents(originalItem);
						
						Log.w(TAG, "Delete orginal content item: bucketID = " + originalItem.bucketID + ", ID = " + originalItem.ID);
						
						if (showNoti) {
							markContentNeedReload();
							
							if(originalItem.isFavorite()) {
								
								markFavouritesNeedReload();
							}	
						}
					}
				}
				
				
			} else {
				String alarm = "Cannot move file from " + fromFile.getAbsolutePath() + " to " + newPath;
				Log.e(TAG, alarm);
				d.a(alarm, false);
				// The first failed rename stops the loop: earlier moves stay done, later files are
				// not touched and the final sort is skipped.
				return;
			}
		}

		mLocalContents.sortLocalItems();
	}

	public String[] getBlockedFolders() {
		// Returns null, not an empty array, when no folders are blocked.
		if(mSavedInfo.blockedFolders != null && mSavedInfo.blockedFolders.size() > 0) {
			return mSavedInfo.blockedFolders.toArray(new String[mSavedInfo.blockedFolders.size()]);
		} else {
			return null;
		}
	}
	
	public void modifyBlockedFolderPath(int index, String newPath) {
		// An index at or beyond the list size is ignored; a change is written straight to file,
		// not delayed.
		if(mSavedInfo.blockedFolders != null && mSavedInfo.blockedFolders.size() > index) {
			mSavedInfo.blockedFolders.set(index, newPath);
			mSavedInfo.writeIntoFile(mAppContext);
		}
	}
	
	public void deleteBlockdedFolder(SparseBooleanArray deletePositions) {
		if(mSavedInfo.blockedFolders != null && mSavedInfo.blockedFolders.size() > 0) {
			// Walking downwards keeps unvisited indexes valid: deleting positions 1 and 3 of 5
			// removes 3 first, then 1.
			for(int i = mSavedInfo.blockedFolders.size() - 1; i >= 0; i--) {
				if(deletePositions.get(i)) {
					Log.i(TAG, "deleteBlockdedFolder: " + mSavedInfo.blockedFolders.remove(i));
				}
			}
		}
		
		// The file is written even when nothing was removed.
		mSavedInfo.writeIntoFile(mAppContext);
	}
	
	public int getNumOfBlockedFolders() {
		return mSavedInfo.blockedFolders != null ? mSavedInfo.blockedFolders.size() : 0;
	}
	
	public void blockGifContentFolder(Object[] folders) {
		if(folders != null && folders.length > 0) {
			for(Object obj : folders) {
				// Every element must be a GifContentFolder, or the cast throws partway through the
				// array.
				GifContentFolder folder = (GifContentFolder) obj;
				mLocalContents.deleteFolder(folder);
				
				Log.d(TAG, "blockGifContentFolder: " + folder.folderPath);
				
				mSavedInfo.addBlockedFolderPath(folder.folderPath);
			}
		}
		
		// Written even for a null or empty array.
		mSavedInfo.writeIntoFile(mAppContext);
	}
	
	/**
	 * Returns toFile's absolute path, or null when external storage is not mounted or any step
	 * throws; exceptions go to printStackTrace and d.a.
	 */
	public String saveGifToExternalStorage(String fromPath, String relativePath) {
		
		try {
			
			// Contents load before the scan starts, so its callback adds to the collection already
			// loaded.
			loadGifContentsIfNeeded();
			
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File fromFile = new File(fromPath);
				String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
						+ relativePath;
				// The parent directory of the target is created when it is missing.
				File saveFile = new File(savePath).getAbsoluteFile().getParentFile();
				if (!saveFile.exists()) {
					saveFile.mkdirs();
				}
				// The returned path is toFile's, taken from b.f(savePath), not savePath itself.
				File toFile = b.f(savePath);
				org.apache.a.a.b.a(fromFile, toFile);
				
				// Scanning runs asynchronously, so the method returns before the new item reaches
				// the collection.
				new GifScanner().scan(mAppContext, toFile);
				
				return toFile.getAbsolutePath();
			}
		} catch (Exception e) {
			e.printStackTrace();
			d.a("WebGif SaveFailed" + e.toString(), false);
		}

		return null;
	}
}
