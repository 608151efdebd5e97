/*
 * Keeps the device's local GIF, video and photo library in step across three places: files on
 * disk, MediaStore rows reached through the ContentResolver, and in-memory collections of
 * contents, favourites, photos and private items. It also holds persisted saved info covering
 * blocked folders, favourite IDs and shortcut speeds. Each rename, move, delete, block or
 * private-folder operation changes the files, updates or removes MediaStore rows, and then edits
 * the in-memory collections. It then posts a message to a handler on the main looper, which shows
 * toasts and calls every registered listener. init must run before any other method, since it
 * creates the handler, the saved info and the collections; loading is lazy and guarded by
 * per-collection reload flags.
 */
package com.zalvatro.omnigif.data;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.widget.Toast;

import com.zalvatro.omnigif.MediaConstants;
import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.StringResourceIds;

import app.download.Analytics;
import app.download.FileUtils;
import app.download.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;


/**
 * One shared object, reached through instance(), that owns all local media state and funnels its
 * change notifications to listeners on the main thread.
 */
@SuppressLint("DefaultLocale")
public class GifLocalData {

	private static final String TAG = "GifLocalData";
	private Context mAppContext;
	/**
	 * In-memory MediaStore contents; filled lazily by loadGifContentsIfNeeded and emptied by
	 * markContentNeedReload.
	 */
	private GifLocalContents mLocalContents;
	private GifLocalFavourites mLocalFavourites;
	private GifLocalPrivates mLocalPrivates;
	private GifLocalPhotos mLocalPhotos;
	/**
	 * Persisted settings object shared with the contents and favourites collections; writeIntoFile
	 * stores it with the app context.
	 */
	private GifLocalSavedInfo mSavedInfo;
	
	/**
	 * Reload flags start true in the constructor, so the first load call of each kind really reads
	 * its source; each mark...NeedReload method sets its flag again.
	 */
	private boolean mContentsNeedReload;
	private boolean mPhotosNeedReload;
	private boolean mFavouritesNeedReload;
	private boolean mPrivatesNeedReload;
	
	/**
	 * Message codes handled by LocalDataHandler; arg1 and arg2 carry counts for the private-move,
	 * revert and folder-block messages.
	 */
	private static final int MSG_ADDED_OR_DELETED = 100;
	private static final int MSG_FAVORITE_FLAG_UPDATE_COMPLETE = 200;
	private static final int MSG_FILE_RENAME_COMPLETE = 300;
	private static final int MSG_MOVE_PRIVATE_COMPLETE = 500;
	private static final int MSG_REVERT_PRIVATE_COMPLETE = 600;
	private static final int MSG_FILE_MOVE_COMPLETE = 400;
	private static final int MSG_FOLDER_BLOCK_COMPLETE = 700;
	private static final int MSG_SAVE_LOCAL_INFO = 1000;
	
	/**
	 * Debounce window for saving local info: each new request within 3000 ms restarts the wait.
	 */
	private static final long LOCAL_INFO_SAVE_DELAY = 3000L;
	private ArrayList<GifLocalDataListener> mListeners;
	private LocalDataHandler mHandler;
	/**
	 * Also set by the constructor, so it refers to the same object that instance() returns.
	 */
	static GifLocalData instance;

	/**
	 * Holder idiom: the object is built the first time instance() reads this field, and the class
	 * loader runs that initialisation only once.
	 */
	private static class GifLocalDataHolder {
		private static final GifLocalData instanceHolder = new GifLocalData();
	}
	
	/**
	 * Counts MediaStore scan results while private items are moved back to normal storage, and
	 * signals the waiting caller when every result is in or a timeout fires.
	 */
	protected class RevertPrivateContentsListener implements OnScanCompletedListener {
		protected int total = 0;
		protected int numOfScanCompleted = 0;
		protected int numOfScanSucceeded = 0;
		private ArrayList<String> mFilesToBeScanned;
		private Runnable mTimeoutRunnable;
		private long mStartTime;
		private boolean mCompleted;

		/**
		 * total is the number of paths passed to the scanner, including any blank entries for
		 * skipped items; startTime anchors the 2.5 second minimum duration.
		 */
		public RevertPrivateContentsListener(int total, long startTime) {
			mFilesToBeScanned = new ArrayList<String>();
			mTimeoutRunnable = new Runnable() {
				@Override
				public void run() {
					onAllFilesScanComplete();
					Log.w("OmniGIF", "MediaScanner seems to be blocked, we must finish the loading progress now.");
					Analytics.logMessage("MediaScanner seems to be blocked, we must finish the loading progress now.", false);
				}
			};
			
			this.total = total;
			mStartTime = startTime;
			// Gives the scanner 3000 ms per item before giving up, so 4 items allow 12 seconds;
			// onScanCompleted cancels this once all results arrive.
			mHandler.postDelayed(mTimeoutRunnable, total * 3000);
		}
		
		void addFilePath(String filePath) {
			mFilesToBeScanned.add(filePath);
		}
		
		boolean isCompleted() {
			return mCompleted;
		}
		
		/**
		 * Holds the completion back until 2.5 seconds after startTime, so 1000 ms of elapsed
		 * scanning gives a 1500 ms delay; a negative delay is treated by Handler as no delay.
		 */
		void onAllFilesScanComplete() {
			long elapsedTime = SystemClock.elapsedRealtime() - mStartTime;
			// The runnable sets mCompleted and calls notifyAll under the listener's monitor, which
			// wakes the wait loop in revertPrivateContentsAndScanThemInToMediaStore, and then
			// sends the revert toast with succeeded/total counts.
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					synchronized (RevertPrivateContentsListener.this) {
						mCompleted = true;
						RevertPrivateContentsListener.this.notifyAll();
						Message msg = mHandler.obtainMessage(MSG_REVERT_PRIVATE_COMPLETE, numOfScanSucceeded, total);
						mHandler.sendMessage(msg);
					}
				}
			}, 2500 - elapsedTime);
		}

		/**
		 * Every callback counts toward total, but a success is counted only when the path was
		 * registered through addFilePath and the scanner returned a URI.
		 */
		@Override
		public void onScanCompleted(String path, Uri uri) {
			++numOfScanCompleted;
			if(mFilesToBeScanned.contains(path)) {
				if(uri != null) {
					++numOfScanSucceeded;
				}
			}
			// When the last expected callback arrives, the timeout is removed first, so completion
			// is not triggered a second time.
			if(numOfScanCompleted == total) {
				mHandler.removeCallbacks(mTimeoutRunnable);
				onAllFilesScanComplete();
			}
		}
		
	}
	/**
	 * Scans a single file into MediaStore, then adds the resulting item to local contents unless
	 * its folder is blocked. Each scan uses a new scanner, with its own filename and connection,
	 * so overlapping scans do not replace each other.
	 */
	private class GifScanner implements MediaScannerConnectionClient {
		/**
		 * Connection created in scan; the scanner passes this object as its own client, so the
		 * callbacks below use the same connection.
		 */
		private MediaScannerConnection mConn;
		private String mFilename;
		
		public GifScanner() {
		}

		/**
		 * The file is requested only while the connection reports itself connected; mFilename was
		 * set before connect in scan.
		 */
		@Override
		public void onMediaScannerConnected() {
			if(mConn.isConnected()) {
				mConn.scanFile(mFilename, null);
			}
		}

		/**
		 * Disconnects first, because each GifScanner scans one file. A null URI means the scan
		 * produced no MediaStore row and ends in the error log.
		 */
		@Override
		public void onScanCompleted(String path, Uri uri) {
			mConn.disconnect();
			Log.i(TAG, String.format("New GIF saved in MediaStore, path=%s, uri=%s", path, uri));
			ContentResolver resolver = mAppContext.getContentResolver();
			// The new row is read with the same projection used for bulk loads, so fromCursor
			// builds an item like any loaded one.
			Cursor cursor = uri == null ? null : resolver.query(uri, GifContents.MediaStoreQueryProjection, null, null, null);
			if(cursor != null && cursor.moveToFirst()) {
				GifContentItem newItem = GifContentItem.fromCursor(cursor);
				Log.i(TAG, String.format("New GIF saved in MediaStore, id=%d, bucketID=%s", newItem.getID(), newItem.getBuketID()));
				if(mLocalContents.isFileInBlockedFolder(newItem.filePath)) {
					Log.i(TAG, "onScanCompleted: newly downloaded item is in blocked folder, do not add to gallery.");
				} else {
					mLocalContents.addGifContentItem(newItem);
					mHandler.sendMessage(mHandler.obtainMessage(MSG_ADDED_OR_DELETED));
				}
				cursor.close();
			} else {
				Log.e(TAG, String.format("Error to query item from media store by URI %s", uri));
			}
		}
		
		/**
		 * Must be called once per instance; it records the absolute path and opens the connection,
		 * and the callbacks above continue asynchronously.
		 */
		public void scan(Context context, File file) {
			mFilename = file.getAbsolutePath();
			mConn = new MediaScannerConnection(context, this);
			mConn.connect();
		}
		
	}
	/**
	 * Runs on the looper passed in init, which is the main looper, so listener callbacks and
	 * toasts all happen on the main thread.
	 */
	public class LocalDataHandler extends Handler {
		LocalDataHandler(Looper l) {
			super(l);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Rename results travel in msg.obj, where a null means failure. Counts travel in arg1
			// and arg2.
			switch(msg.what) {
			case MSG_FAVORITE_FLAG_UPDATE_COMPLETE:
				for(GifLocalDataListener l:mListeners) {
					l.onLocalGifFavoriteFlagUpdateComplete();
				}
				break;
			case MSG_FILE_MOVE_COMPLETE:
				for(GifLocalDataListener l:mListeners) {
					l.onLocalGifFileMoveComplete();
				}
				break;
			case MSG_FILE_RENAME_COMPLETE:
				for(GifLocalDataListener l:mListeners) {
					if(msg.obj != null) {
						l.onLocalGifFileRenameComplelte(true, (String)msg.obj);
					} else {
						l.onLocalGifFileRenameComplelte(false, null);
					}
				}
				break;
			// No break here: after the "moved to private" toast, control falls into the next case,
			// so listeners also get onLocalGifAddedOrDeleted.
			case MSG_MOVE_PRIVATE_COMPLETE:
				Toast.makeText(mAppContext, 
						String.format("%d of %d %s", msg.arg1, msg.arg2, mAppContext.getString(StringResourceIds.toast_items_moved_to_private)), android.widget.Toast.LENGTH_LONG).show();
			case MSG_ADDED_OR_DELETED:
				for(GifLocalDataListener l:mListeners) {
					l.onLocalGifAddedOrDeleted();
				}
				break;
			// Sent by RevertPrivateContentsListener with arg1 equal to scans that succeeded and
			// arg2 equal to the items requested.
			case MSG_REVERT_PRIVATE_COMPLETE:
				Toast.makeText(mAppContext, String.format("%d of %d %s", msg.arg1, msg.arg2, mAppContext.getString(StringResourceIds.toast_items_moved_out_of_private)), android.widget.Toast.LENGTH_LONG).show();
				for(GifLocalDataListener l:mListeners) {
					l.onLocalGifAddedOrDeleted();
				}
				break;
			case MSG_FOLDER_BLOCK_COMPLETE:
				for(GifLocalDataListener l:mListeners) {
					l.onLocalGifFolderBlockedComplete(msg.arg1);
				}
				break;
			// Arrives only after the debounce delay from delaySaveGifLocalInfo.
			case MSG_SAVE_LOCAL_INFO:
				saveLocalData();
				break;
			}
		}
	}
	
	/**
	 * Private constructor
	 */
	private GifLocalData() {
		// Only sets up the listener list and flags; the context-dependent parts wait for init.
		mListeners = new ArrayList<GifLocalDataListener>();
		mContentsNeedReload = true;
		mFavouritesNeedReload = true;
		mPrivatesNeedReload = true;
		mPhotosNeedReload = true;
		instance = this;
	}

	/**
	 * Returns the holder's object; callers still need init(Context) once before using it.
	 */
	public static GifLocalData instance() {
		return GifLocalDataHolder.instanceHolder;
	}
	
	/**
	 * Removes one item from disk, from MediaStore when it has a row, and from memory. Private
	 * items are only files inside the private collection. Items with a nonnegative ID are deleted
	 * by their MediaStore URI, and other items are first matched to MediaStore by path.
	 */
	private void _deleteGifItem(GifContentItem item) {
		if(item.isPrivate) {
			mLocalPrivates.remove(item);
			deleteGifItemFile(item.filePath);
		} else {
			// A nonnegative ID is treated as a MediaStore row ID, so the item can be deleted
			// directly through its content URI.
			if(item.ID >= 0) {
				deleteLocalContentItem(item);
			} else {
				// The path lookup gives a fresh object, so the in-memory object with the same
				// bucket and ID is preferred; that way the folder removal acts on the instance the
				// collection really holds.
				GifContentItem loadedItem = findContentItemFromMediaStore(item.filePath, item.isVideo());
				if(loadedItem != null) {
					// We should find the loaded content item.
					GifContentItem itemToDelete = mLocalContents.getGifContentItem(loadedItem.bucketID, loadedItem.ID);
					if(itemToDelete != null) {
						deleteLocalContentItem(itemToDelete);
					} else {
						deleteLocalContentItem(loadedItem);
					}
				} else {
					// No MediaStore row: the folder key is the string of the parent path's
					// hashCode, and the item is looked up in that folder by path before the file
					// itself is deleted.
					String folderPath = new File(item.filePath).getParent();
					int bucketID = folderPath.hashCode();
					GifContentFolder folder = mLocalContents.getGifFolder(String.valueOf(bucketID));
					if(folder != null) {
						GifContentItem itemToDelete = folder.findItemByPath(item.filePath);
						if(itemToDelete != null) {
							deleteGifItemFromLocalContents(itemToDelete);
						}
					} 

					deleteGifItemFile(item.filePath);
				}
			}
		}
		Log.d(TAG, "deleteGifItem " + item.getFilePath());
	}
	
	/**
	 * Makes sure contents are loaded before the favourites set changes, then schedules a debounced
	 * save.
	 */
	private synchronized void addGifIntoLocalFavorite(GifContentItem item) {
		loadGifContentsIfNeeded();
		OmniApp.crashlyticsLog("AddFav");
		mLocalFavourites.add(item);
		delaySaveGifLocalInfo();
	}
	
	/**
	 * Returns the new path, or null if the target name exists, the rename fails, or MediaStore
	 * cannot be updated; in the last case the file is renamed back. Example: "/sdcard/a/x.gif"
	 * with newName "y.gif" becomes "/sdcard/a/y.gif".
	 */
	private synchronized String changeGifItemFileNameL(GifContentItem item, String newName) {
		OmniApp.crashlyticsLog("RenameF");
		File oldFile = new File(item.filePath);
		String newPath = oldFile.getParent() + "/" + newName;
		
		// If another file with same name exists, we cannot rename the item's file name.
		File newFile = new File(newPath);
		if(newFile.exists()) {
			return null;
		}
		
		// The disk rename happens first; the MediaStore update after it must point at a file that
		// already exists.
		if(oldFile.renameTo(newFile)) {
			
			// Items with a row ID get their row updated in place; item.filePath changes only after
			// the row update succeeds.
			if(item.ID >= 0) {
				if(updateGifContentItemPathAndNameInMediaStore(item.ID, newPath, newName, item.isVideo())) {
					item.filePath = newPath;
				} else {
					// Undoes the disk rename, so disk and MediaStore keep the old name together.
					newFile.renameTo(oldFile);
					return null;
				}
			} else {
				// No row ID: the row is looked up by the old path, which has to happen before
				// item.filePath changes.
				GifContentItem loadedItem = findContentItemFromMediaStore(item.filePath, item.isVideo());
				if(loadedItem != null) {
					if(updateGifContentItemPathAndNameInMediaStore(loadedItem.ID, newPath, newName, item.isVideo())) {
						GifContentItem loadedItemInMem = mLocalContents.getGifContentItem(loadedItem.bucketID, loadedItem.ID);
						loadedItem.filePath = newPath;
						if(loadedItemInMem != null) {
							// If there is a loadedItemInMem, loadedItemInMem.filePath should be updated directly as it points to loadedItem in mem.
							loadedItemInMem.copyContent(loadedItem);
						} else {
							// There is no corresponding content item in memory, it should be the newly added one.
							mLocalContents.addGifContentItem(loadedItem);
						}
					} else {
						newFile.renameTo(oldFile);
						return null;
					}
				} else if(FileUtils.hasMediaExtension(newName)) {
					// The file has no MediaStore row, but its new name has a media extension, so
					// it is scanned in; the scanner adds it to contents asynchronously.
					new GifScanner().scan(mAppContext, newFile);
				}
			}

			// The display name changes only on the success paths; every failure returns before
			// this line.
			item.displayName = newName;
		} else {
			return null;
		}
		return newPath;
	}

	
	/**
	 * Deletes the file at path if it exists; a failed delete or an exception is logged and not
	 * passed on to the caller.
	 */
	private void deleteGifItemFile(String path) {
		try {
			File f = new File(path);
			if(f.exists() && !f.delete()) {
				Log.w(TAG, "Failed to delete item file: " + path);
			}
		} catch(Exception e) {
			Log.w(TAG, "Failed to delete item file: " + path + ", " + e.getMessage());
		}
	}
	
	/**
	 * Removes an item from the photos or contents collection through its containingFolder, drops
	 * the folder once it is empty, and unfavourites the item if it was a favourite.
	 */
	private void deleteGifItemFromLocalContents(GifContentItem itemToDelete) {
		GifContents contents = null;
		
		if(itemToDelete.isPhoto()) {
			contents = mLocalPhotos;
		} else {
			contents = mLocalContents;
		}
		
		GifContentFolder theVeryFolder = itemToDelete.containingFolder;
		if(theVeryFolder != null) {
			GifContentFolder existingFolder = contents.getGifFolder(theVeryFolder.bucketID);
			// The folder is still used when it differs from the collection's instance; the
			// mismatch is only logged.
			if(theVeryFolder != existingFolder) {
				Log.e(TAG, "deleteGifItemFromLocalContents: item's containing folder is not the instance in local contents!");
			}
			
			theVeryFolder.removeItem(itemToDelete.ID);
			
			// An emptied folder is removed from the collection by bucketID, so empty folders are
			// not left in the gallery.
			if(theVeryFolder.getItemCount() == 0) {
				contents.removeGifContentFolder(theVeryFolder.bucketID);
				Log.w(TAG, "Folder " + theVeryFolder.displayName + " is empty, remove now...");
			}
		} else {
			Log.w(TAG, "Item " + itemToDelete.filePath + ", id=" + itemToDelete.ID + ", is not loaded in local contents");
		}
		
		if(itemToDelete.isFavorite) {
			removeGifFromLocalFavorite(itemToDelete);
		}
		
	}
	
	/**
	 * Returns true unless the resolver throws; the number of deleted rows is not checked.
	 */
	private boolean deleteGifItemFromMediaStore(Uri uri) {
		try {
			ContentResolver resolver = mAppContext.getContentResolver();
			resolver.delete(uri, null, null);
			return true;
		} catch(Exception e) {
			Log.w(TAG, "Failed to delete item from MediaStore: " + uri);
		}
		return false;
	}
	
	/**
	 * Callers hold this object's lock, so batch deletes cannot overlap the synchronized load and
	 * mark methods; the contents are sorted once after the whole batch.
	 */
	private synchronized void deleteGifItemsL(ArrayList<GifContentItem> itemsToDelete) {
		OmniApp.crashlyticsLog("DelItems");
		
		for(GifContentItem item:itemsToDelete) {
			_deleteGifItem(item);
		}
		mLocalContents.sortLocalItems();
	}
	
	/**
	 * The file and the in-memory item are removed only after the MediaStore delete returns without
	 * an exception; otherwise all three stay as they were.
	 */
	private void deleteLocalContentItem(GifContentItem item) {
		boolean deletedInMediaStore = deleteGifItemFromMediaStore(item.getContentUri());
		Log.d(TAG, "deleteLocalContentItem: deleteGifItemFromMediaStore = " + deletedInMediaStore);
		if(deletedInMediaStore) {
			deleteGifItemFile(item.filePath);
			deleteGifItemFromLocalContents(item);
		} 
	}
	
	/**
	 * Matches the _data column exactly against path in the video or image table, and returns the
	 * first row as a new item or null; the cursor is closed on both paths.
	 */
	private GifContentItem findContentItemFromMediaStore(String path, boolean isVideo) {
		Uri queryUri = isVideo ? GifContents.MediaStoreVideoQueryUri : GifContents.MediaStoreImageQueryUri;
		String selection = "_data = ? ";
		String[] selectionArgs = new String[]{path};
		
		ContentResolver resolver = mAppContext.getContentResolver();
		Cursor cursor = resolver.query(queryUri, GifContents.MediaStoreQueryProjection, selection, selectionArgs, null);
		if(cursor != null && cursor.moveToFirst()) {
			GifContentItem item = GifContentItem.fromCursor(cursor);
			cursor.close();
			return item;
		} else {
			if(cursor != null) {
				cursor.close();
			}
			return null;
		}
	}
	
	/**
	 * Loads contents first, just like adding a favourite, and then schedules the same debounced
	 * save.
	 */
	private synchronized void removeGifFromLocalFavorite(GifContentItem item) {
		loadGifContentsIfNeeded();
		OmniApp.crashlyticsLog("DelFav");
		mLocalFavourites.remove(item);
		// Save the favourite information after a short delay.
		delaySaveGifLocalInfo();
	}
	
	/**
	 * Runs on the main looper when MSG_SAVE_LOCAL_INFO fires.
	 */
	private void saveLocalData() {
		mSavedInfo.writeIntoFile(mAppContext);
	}
	
	/**
	 * Posts to the main-looper handler, so it can be called from worker threads such as the
	 * private-move loops.
	 */
	private void showErrorTost(final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mAppContext, String.format("%s", msg), android.widget.Toast.LENGTH_LONG).show();
			}
			
		});
	}
	
	/**
	 * Points the row with itemID at newPath and newName; it returns false only when the update
	 * throws, and the count of changed rows is not checked.
	 */
	private boolean updateGifContentItemPathAndNameInMediaStore(long itemID, String newPath, String newName, boolean isVideo) {
		try {
			ContentValues values = new ContentValues();
			values.put(Images.Media.DATA, newPath);
			values.put(Images.Media.DISPLAY_NAME, newName);
			
			Uri queryUri = isVideo ? GifContents.MediaStoreVideoQueryUri : GifContents.MediaStoreImageQueryUri;
			String selection = "_id = ? ";
			String[] selectionArgs = new String[]{Long.toString(itemID)};
			mAppContext.getContentResolver().update(queryUri, values, selection, selectionArgs);
			return true;
		} catch(Exception e) {
			Log.w(TAG, "item ID=" + itemID + "'s path to " + newPath, e);
			return false;
		}
	}
	
	/**
	 * Each folder is removed from contents and its path is added to the blocked list. The listener
	 * message carries folders.length as arg1, and the saved info is written at once rather than
	 * debounced.
	 */
	public void blockGifContentFolder(Object[] folders) {
		OmniApp.crashlyticsLog("BlockFolder");
		if(folders != null && folders.length > 0) {
			for(Object o:folders) {
				GifContentFolder folder = (GifContentFolder)o;
				mLocalContents.deleteFolder(folder);
				Log.d(TAG, "blockGifContentFolder: " + folder.folderPath);
				mSavedInfo.addBlockedFolderPath(folder.folderPath);
			}
		}
		
		Message msg = mHandler.obtainMessage(MSG_FOLDER_BLOCK_COMPLETE, folders.length, 0);
		mHandler.sendMessage(msg);
		mSavedInfo.writeIntoFile(mAppContext);
	}
	
	/**
	 * Listeners always get MSG_FILE_RENAME_COMPLETE: a non-null path means success, and null means
	 * the rename was refused or failed.
	 */
	public void changeGifItemFileName(GifContentItem item, String newName) {
		String path = changeGifItemFileNameL(item, newName);
		// Send the file rename complete message.
		Message msg = mHandler.obtainMessage(MSG_FILE_RENAME_COMPLETE);
		msg.obj = path;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * The target directory is created before renameTo. On success the private collection is
	 * rebuilt from disk and listeners are told items changed; on failure only an error is logged.
	 */
	public void changePrivateContentFolderName(GifContentFolder folder, File newDir, String oldDir) {
		File current = new File(folder.getPath());
		newDir.mkdirs(); 
		if(current.renameTo(newDir)) {
			markPrivatesNeedReload();
			loadLocalPrivateContents();
			mHandler.sendEmptyMessage(MSG_ADDED_OR_DELETED);
		} else {
			Log.e("OmniGIF", String.format("Cannot rename private item %s(%s) to %s", folder.getPath(), folder.getDisplayPath(), newDir.getPath()));
		}
	}

	/**
	 * Debounces saves: earlier pending saves are removed, so three calls 1 s apart lead to a
	 * single write 3 s after the last.
	 */
	public void delaySaveGifLocalInfo() {
		mHandler.removeMessages(MSG_SAVE_LOCAL_INFO);
		mHandler.sendEmptyMessageDelayed(MSG_SAVE_LOCAL_INFO, LOCAL_INFO_SAVE_DELAY);
	}
	
	/**
	 * checkItems is keyed by position in the blocked-folder list; entries whose position maps to
	 * true are removed, and the saved info is then written.
	 */
	public void deleteBlockdedFolder(SparseBooleanArray checkItems) {
		if(mSavedInfo.blockedFolders != null && mSavedInfo.blockedFolders.size() > 0) {
			// Walks from the end, so remove(i) does not shift entries that have not been checked
			// yet; with checks at 0 and 2, index 2 is removed before index 0.
			for(int i=mSavedInfo.blockedFolders.size() - 1;i >= 0;i--) {
				if(checkItems.get(i)) {
					String str = mSavedInfo.blockedFolders.remove(i);
					Log.i(TAG, "deleteBlockdedFolder: " + str);
				}
			}
		}
		mSavedInfo.writeIntoFile(mAppContext);
	}

	/**
	 * Deletes files and folder trees without recursion, using filesToDelete as a stack, which is
	 * emptied by the time it returns. Each file goes through the item delete path, so MediaStore
	 * rows and memory are cleaned as well.
	 */
	public void deleteFilesAndFolders(ArrayList<File> filesToDelete) {
		HashSet<File> expandedFolders = new HashSet<File>();
		while(!filesToDelete.isEmpty()) {
			File file = filesToDelete.remove(filesToDelete.size() - 1);
			if(file.isDirectory()) {
				File[] children = file.listFiles();
				// A folder is pushed back below its children the first time it is seen. When it
				// comes off the stack again, add returns false and it is deleted. Example: [D]
				// with files a and b pops D, pushes D, a, b, deletes b, then a, then D.
				if(children == null || children.length == 0 || !expandedFolders.add(file)) {
					Log.d("OmniGif", "delete empty folder " + file.getPath());
					if(!file.delete()) {
						Log.w("OmniGif", "Cannot delete folder " + file.getPath());
					}
				} else {
					// Put the folder back to the list, so it will be deleted later.
					filesToDelete.add(file);
					for(File f : children) {
						filesToDelete.add(f);
					}
				}
			} else {
				Log.d("OmniGif", "delete file " + file.getPath());
				// Wraps the bare file in an item so _deleteGifItem can find its MediaStore row by
				// path; each file is deleted as a batch of one.
				GifContentItem newItem = GifContentItem.createPrematureItem(file);
				ArrayList<GifContentItem> filesToBeDeleted = new ArrayList<GifContentItem>();
				filesToBeDeleted.add(newItem);
				deleteGifItemsL(filesToBeDeleted);
			}
		}
		mHandler.sendEmptyMessage(MSG_ADDED_OR_DELETED);
	}
	
	/**
	 * Deletes under this object's lock and then notifies listeners once for the whole list.
	 */
	public synchronized void deleteGifItems(ArrayList<GifContentItem> itemsToDelete) {
		deleteGifItemsL(itemsToDelete);
		mHandler.sendEmptyMessage(MSG_ADDED_OR_DELETED);
	}
	
	/**
	 * Returns null rather than an empty array when no folders are blocked.
	 */
	public String[] getBlockedFolders() {
		String[] result = null;
		if(mSavedInfo.blockedFolders != null && mSavedInfo.blockedFolders.size() > 0) {
			result = (String[]) mSavedInfo.blockedFolders.toArray(new String[mSavedInfo.blockedFolders.size()]);
		}
		return result;
	}

	public GifLocalContents getGifLocalContents() {
		return mLocalContents;
	}
	
	public GifLocalFavourites getLocalFavourites() {
		return mLocalFavourites;
	}
	
	public GifLocalPhotos getLocalPhotos() {
		return mLocalPhotos;
	}
	
	public GifLocalPrivates getLocalPrivates() {
		return mLocalPrivates;
	}

	/**
	 * Returns 0 when the blocked list is null.
	 */
	public int getNumOfBlockedFolders() {
		if(mSavedInfo.blockedFolders != null ) {
			return mSavedInfo.blockedFolders.size();
		}
		return 0;
	}

	public ArrayList<Float> getShortcutSpeedValues() {
		return mSavedInfo.shortcutSpeeds;
	}
	
	/**
	 * Must run before any other method. The saved info is loaded first, because the contents and
	 * favourites collections are built with it, and the handler is bound to the context's main
	 * looper.
	 */
	public void init(Context context) {
		mAppContext = context;
		mSavedInfo = GifLocalSavedInfo.loadOrCreate(context);
		mHandler = new LocalDataHandler(context.getMainLooper());
		mLocalContents = new GifLocalContents(mSavedInfo);
		mLocalFavourites = new GifLocalFavourites(mSavedInfo);
		mLocalPrivates = new GifLocalPrivates();
		mLocalPhotos = new GifLocalPhotos();
	}
	
	/**
	 * Binary search needs favoriteGifIDs sorted in ascending order; on an unsorted list the answer
	 * is undefined.
	 */
	public boolean isGifMarkedAsFavorite(long id) {
		int index = Collections.binarySearch(mSavedInfo.favoriteGifIDs, Long.valueOf(id));
		return index >= 0;
	}
	
	/**
	 * Reads all contents from MediaStore only while the flag is set; later calls do nothing until
	 * markContentNeedReload clears the contents and sets the flag.
	 */
	public synchronized void loadGifContentsIfNeeded() {
		if(mContentsNeedReload) {
			OmniApp.crashlyticsLog("LoadContent");
			Log.i(TAG, "Reload the local GIF contents.");
			ContentResolver resolver = mAppContext.getContentResolver();
			mLocalContents.loadFromMediaStore(resolver);
			mContentsNeedReload = false;
		} else {
			Log.i(TAG, "Local GIF contents already loaded, not necessary to reload.");
		}
	}
	
	/**
	 * Favourites are built from the loaded contents, so contents are loaded first.
	 */
	public synchronized void loadLocalFavouriteContents() {
		loadGifContentsIfNeeded();
		
		if(mFavouritesNeedReload) {
			OmniApp.crashlyticsLog("LoadFavorite");
			mLocalFavourites.loadWithLocalContents(mAppContext, mLocalContents);
			mFavouritesNeedReload = false;
		} else {
			Log.i(TAG, "Local favourite GIFs already loaded, not necessary to reload.");
		}
	}
	
	/**
	 * Photos are loaded independently of the GIF contents and only once until
	 * markPhotosNeedReload.
	 */
	public synchronized void loadLocalPhotos() {
		if(mPhotosNeedReload) {
			OmniApp.crashlyticsLog("LoadPhoto");
			mLocalPhotos.init(mAppContext);
			mPhotosNeedReload = false;
		}
	}
	
	/**
	 * Rebuilds the private collection from the private directory on disk.
	 */
	public synchronized void loadLocalPrivateContents() {
		if(mPrivatesNeedReload) {
			OmniApp.crashlyticsLog("LoadPrivate");
			mLocalPrivates.initFromRootPath(MediaConstants.privateDirPath);
			mPrivatesNeedReload = false;
		}
	}
	
	/**
	 * Clears all four collections and sets all four flags, so each next load call reads its source
	 * again.
	 */
	public void markAllNeedReload() {
		markContentNeedReload();
		markFavouritesNeedReload();
		markPhotosNeedReload();
		markPrivatesNeedReload();
	}
	
	/**
	 * Clears the loaded contents at once, so readers see an empty collection until the next load.
	 */
	public synchronized void markContentNeedReload() {
		mLocalContents.clearLoadedContents();
		mContentsNeedReload = true;
	}
	
	public synchronized void markFavouritesNeedReload() {
		mLocalFavourites.clear();
		mFavouritesNeedReload = true;
	}
	
	public synchronized void markPhotosNeedReload() {
		mLocalPhotos.clearLoadedContents();
		mPhotosNeedReload = true;
	}
	
	public synchronized void markPrivatesNeedReload() {
		mLocalPrivates.clear();
		mPrivatesNeedReload = true;
	}
	
	/**
	 * Replaces the path at position only when the list is long enough, and then writes the saved
	 * info immediately.
	 */
	public void modifyBlockedFolderPath(int position, String newPath) {
		if(mSavedInfo.blockedFolders != null && mSavedInfo.blockedFolders.size() > position) {
			mSavedInfo.blockedFolders.set(position, newPath);
			mSavedInfo.writeIntoFile(mAppContext);
		}
	}
	
	/**
	 * Keeps the caller's list as the stored speeds and writes the saved info at once.
	 */
	public void modifyShortcutSpeedValues(ArrayList<Float> speedValues) { 
		mSavedInfo.shortcutSpeeds = speedValues;
		mSavedInfo.writeIntoFile(mAppContext);
	}
	
	/**
	 * Copies each item into the private directory and then deletes the original. Items whose
	 * target exists, whose folder cannot be created, or whose copy fails are skipped with a toast.
	 * This method sleeps, so it must run off the main thread.
	 */
	public void moveContentItemToPrivate(ArrayList<GifContentItem> items) {
		OmniApp.crashlyticsLog("AddPrivate");
		long startTime = SystemClock.elapsedRealtime();
		int doneCnt = 0;
		try {
			for(int i=0;i<items.size();++i) {
				GifContentItem item = items.get(i);
				String currentPath = item.getFilePath();
				// The target keeps the item's relative path, with segments encoded, under the
				// private root.
				String strippedPath = FileUtils.encodePathSegments(FileUtils.stripBasePath(currentPath));
				String dstPath = String.format("%s/%s", MediaConstants.privateDirPath, strippedPath);
				File dstFile = new File(dstPath);
				if(dstFile.exists()) {
					showErrorTost(String.format("[%s] %s", item.getDisplayName(), mAppContext.getString(StringResourceIds.toast_target_file_already_existing_sufix)));
					continue;
				}
				
				File dstFolder = dstFile.getParentFile();
				if(!dstFolder.exists()) {
					if(!dstFolder.mkdirs()) {
						showErrorTost(String.format("%s [%s]", mAppContext.getString(StringResourceIds.toast_failed_to_create_target_directory_prefix), item.getDisplayName()));
						Analytics.logMessage("Failed to create dst private directory " + dstFolder.getPath(), false);
						continue;
					}
				}
				
				File srcFile = new File(currentPath);
				try {
					// A copy rather than a move, so the original is deleted only after the copy
					// has finished.
					org.apache.commons.io.FileUtils.copyFile(srcFile, dstFile);
				} 
				catch(Exception e) {
					showErrorTost(String.format("%s [%s]", mAppContext.getString(StringResourceIds.toast_move_file_generic_error_prefix), item.getDisplayName()));
					e.printStackTrace();
					Analytics.logMessage("Failed to move file " + currentPath + " to private " + dstPath + " : " + e.getMessage(), false);
					continue;
				}
				// doneCnt counts successful copies and is sent as arg1 of the final message,
				// against the requested total in arg2.
				++doneCnt;  // Mark it's done.
				_deleteGifItem(item);
			}
			mLocalContents.sortLocalItems();
			// The private collection is cleared and will be reread from disk on its next load.
			markPrivatesNeedReload();
			Analytics.logEvent("LocalBrowse", "MoveToPrivate", StringUtils.joinFilePaths(items), items.size());
		} catch(Exception e) {
			showErrorTost(mAppContext.getString(StringResourceIds.toast_move_files_unknown_failure));
			e.printStackTrace();
			Analytics.logMessage("Error while move contents to private : " + e.getMessage(), false);
		}
		
		long elapsed = SystemClock.elapsedRealtime()-startTime;
		if(elapsed < 2500) {
			// Let the whole operation take at least 2.5 seconds.
			try {
				Thread.sleep(2500 - elapsed);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Sent even after an exception, with whatever count was reached; the handler shows the
		// toast and then notifies listeners of the change.
		Message msg = mHandler.obtainMessage(MSG_MOVE_PRIVATE_COMPLETE, doneCnt, items.size());
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Renames each file into destinationFolder. A MediaStore row found by the old path is either
	 * repointed or deleted, depending on keepItemInMediaStore. The first failed rename returns at
	 * once, so later files are not moved and the sort and completion message do not happen.
	 */
	public void moveFilesToFolder(ArrayList<File> files, File destinationFolder, boolean keepItemInMediaStore) {
		OmniApp.crashlyticsLog("MoveFiles");
		for(File file : files) {
			GifContentItem newItem = GifContentItem.createPrematureItem(file);
			// The lookup must use the old path, before the rename makes it stale.
			GifContentItem loadedItem = findContentItemFromMediaStore(newItem.filePath, newItem.isVideo());
			String displayName = file.getName();
			String newPath = destinationFolder.getAbsolutePath() + "/" + displayName;
			if(file.renameTo(new File(newPath))) {
				if(loadedItem != null) {
					if(keepItemInMediaStore) {
						if(!updateGifContentItemPathAndNameInMediaStore(loadedItem.ID, newPath, displayName, newItem.isVideo())) {
							String msg = "Cannot update file from " + file.getAbsolutePath() + " to " + newPath + " in media store with ID = " + loadedItem.ID;
							Log.w(TAG, msg);
							Analytics.logMessage(msg, false);
						}
					} else {
						deleteGifItemFromMediaStore(loadedItem.getContentUri());
					}
					// This updates only the fresh lookup copy; the in-memory copy is removed
					// below.
					loadedItem.filePath = newPath;
					
					GifContentItem itemInMemory = mLocalContents.getGifContentItem(loadedItem.bucketID, loadedItem.ID);
					if(itemInMemory != null) {
						deleteGifItemFromLocalContents(itemInMemory);
						Log.w(TAG, "Delete orginal content item: bucketID = " + itemInMemory.bucketID + ", ID = " + itemInMemory.ID);
						// When the row is kept, the contents are marked for reload, so the moved
						// item comes back from MediaStore under its new folder; a favourite also
						// marks favourites for reload.
						if(keepItemInMediaStore) {
							markContentNeedReload();
							if(itemInMemory.isFavorite()) {
								markFavouritesNeedReload();
							}
						}
					}
				}
			} else {
				String msg = "Cannot move file from " + file.getAbsolutePath() + " to " + newPath;
				Log.e(TAG, msg);
				Analytics.logMessage(msg, false);
				return;
			}
		}
		mLocalContents.sortLocalItems();
		mHandler.sendEmptyMessage(MSG_FILE_MOVE_COMPLETE);
	}
	/**
	 * Moves items whose folder differs both as an object and by path. The name is changed when
	 * needed to avoid a clash, the MediaStore row is updated, and the item is moved between
	 * in-memory folders.
	 */
	public void moveItemsToFolder(ArrayList<GifContentItem> items, GifContentFolder folder) {
		OmniApp.crashlyticsLog("MoveItems");
		for(GifContentItem item : items) {
			if(item.containingFolder != folder && !item.folderPath.equals(folder.folderPath)) {
				File fromFile = new File(item.getFilePath());
				String newPath = folder.folderPath + "/" + fromFile.getName();
				
				String newName = item.displayName;
				// nextFreeFile may return a different file when newPath is taken; its path and
				// name then replace the planned ones.
				File toFile = FileUtils.nextFreeFile(newPath);
				if(!newPath.equals(toFile.getPath())) {
					newPath = toFile.getPath();
					newName = toFile.getName();
				}
				if(fromFile.renameTo(toFile)) {
					// If the MediaStore update fails, the file stays moved on disk but the
					// in-memory item is left unchanged.
					if(!updateGifContentItemPathAndNameInMediaStore(item.ID, newPath, newName, item.isVideo())) {
						Log.e(TAG, "moveItemsToFolder: Cannot update file from " + item.getFilePath() + " to " + newPath + " in media store with ID = " + item.ID);
						continue;
					}
					// The item leaves the old folder by ID before containingFolder is reassigned,
					// because after that the old folder is no longer reachable.
					item.containingFolder.removeItem(item.ID);
					item.filePath = newPath;
					item.displayName = newName;
					item.folderPath = folder.folderPath;
					item.bucketID = folder.bucketID;
					item.containingFolder = folder;
					folder.addGifItem(item);
					if(item.isFavorite) {
						markFavouritesNeedReload();
					}
				} else {
					Log.e(TAG, "moveItemsToFolder: cannot move file " + fromFile.getPath() + " to " + newPath);
				}
			}
		}
		mLocalContents.sortLocalItems();
		mHandler.sendEmptyMessage(MSG_FILE_MOVE_COMPLETE);
	}

	/**
	 * The same move between folders for private items, without MediaStore updates; it ends by
	 * sorting the private collection and sending an add/delete notice.
	 */
	public void movePrivateItemsToFolder(ArrayList<GifContentItem> items, GifContentFolder folder) {
		OmniApp.crashlyticsLog("MovePrivateItems");
		for(GifContentItem item : items) {
			if(item.containingFolder != folder && !item.folderPath.equals(folder.folderPath)) {
				File fromFile = new File(item.getFilePath());
				String newPath = folder.folderPath + "/" + fromFile.getName();
				
				String newName = item.displayName;
				// Private file names are stored encoded, so when a free name is chosen, the
				// display name is the base64 decoding of that file name.
				File toFile = FileUtils.nextFreeFileEncoded(newPath);
				if(!newPath.equals(toFile.getPath())) {
					newPath = toFile.getPath();
					newName = StringUtils.base64Decode(toFile.getName());
				}
				
				if(fromFile.renameTo(toFile)) {
					item.containingFolder.removeItem(item.ID);
					item.displayName = newName;
					item.filePath = newPath;
					item.folderPath = folder.folderPath;
					item.bucketID = folder.bucketID;
					item.containingFolder = folder;
					folder.addGifItem(item);
				} else {
					Log.e(TAG, "moveItemsToFolder: cannot move private item " + fromFile.getPath() + " to " + newPath);
				}
			}
		}
		mLocalPrivates.sortLocalItems();
		mHandler.sendEmptyMessage(MSG_ADDED_OR_DELETED);
	}

	/**
	 * Each listener is added only once; later registrations of the same object are ignored.
	 */
	public void registerGifDataListener(GifLocalDataListener l) {
		if(!mListeners.contains(l)) {
			mListeners.add(l);
		}
	}

	/**
	 * @param itemList private items that will be moved out of the local private folder.
	 * 
	 * @Note: This method set local contents, photos flags to be dirty, 
	 * 		the MSG_ADDED_OR_DELETED message is not sent, because we must update the media store first, then there will be new GifContentItem
	 *  	add in it, then send the message, then the UI can update correctly.
	 */
	public void revertPrivateContentsAndScanThemInToMediaStore(
			ArrayList<GifContentItem> itemList) {
		OmniApp.crashlyticsLog("RevertPrivate");
		// The listener's timeout starts now, counting 3000 ms for each item in the list.
		RevertPrivateContentsListener listener = new RevertPrivateContentsListener(itemList.size(), SystemClock.elapsedRealtime());
		String pathList[] = new String[itemList.size()];
		try {
			for(int i=0;i<itemList.size();++i) {
				GifContentItem item = itemList.get(i);
				String srcPath = item.getContainingFolder().getDisplayPath();
				String dstPath = String.format("%s/%s/%s", MediaConstants.externalStorageDir, srcPath, item.getDisplayName());
				// Starts blank and gets the target path only after a successful copy; skipped
				// items keep the blank entry in the scan list.
				pathList[i] = "";
				
				File dstFile = new File(dstPath);
				if(dstFile.exists()) {
					showErrorTost(String.format("[%s] %s", item.getDisplayName(), mAppContext.getString(StringResourceIds.toast_target_file_already_existing_sufix)));
					continue;
				}
				
				File dstFolder = dstFile.getParentFile();
				if(!dstFolder.exists()) {
					if(!dstFolder.mkdirs()) {
						Log.e(TAG, "Failed to create dst directory " + dstFolder.getPath() + " to move item back");
						showErrorTost(String.format("%s [%s]", mAppContext.getString(StringResourceIds.toast_failed_to_create_target_directory_prefix), item.getDisplayName()));
						continue;
					}
				}
				
				File srcFile = new File(item.getFilePath());
				try {
					org.apache.commons.io.FileUtils.copyFile(srcFile, dstFile);
				} catch(Exception e) {
					e.printStackTrace();
					showErrorTost(String.format("%s [%s]", mAppContext.getString(StringResourceIds.toast_move_file_generic_error_prefix), item.getDisplayName()));
					Log.e(TAG, "Failed to move file " + item.getFilePath() + " back to normal " + dstPath +" : " + e.getMessage());
					continue;
				}

				_deleteGifItem(item);
				// Only items copied and deleted successfully get registered, so only they can
				// count as scan successes.
				pathList[i] = dstPath;
				listener.addFilePath(dstPath);

			} 
			// Contents and photos are cleared and marked for reload, so the next load reads the
			// rows that the scan adds.
			markContentNeedReload();
			markPhotosNeedReload();
		} catch(Exception e) {
			showErrorTost(mAppContext.getString(StringResourceIds.toast_move_files_unknown_failure));
			e.printStackTrace();
			Log.e(TAG, "Error while revert contents back to normal : " + e.getMessage());
		}

		// Scans the whole path array with the counting listener; completion arrives through the
		// main-looper handler.
		MediaScannerConnection.scanFile(mAppContext, pathList, null, listener);
		try {
			// Blocks the caller until completion, waking at least every 250 ms. The caller must be
			// off the main looper's thread, because the runnable that sets completion runs there.
			while(!listener.isCompleted()) {
				synchronized (listener) {
					listener.wait(250);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves a downloaded file to subPath under external storage, renaming it to avoid a clash, and
	 * starts a MediaStore scan. It returns the final absolute path, or null when storage is not
	 * mounted or any step throws.
	 */
	public String saveGifToExternalStorage(String srcFilePath, String subPath) {
		OmniApp.crashlyticsLog("SaveDownload");
		try {
			loadGifContentsIfNeeded();
	
			String sdCard = Environment.getExternalStorageState();
			if(Environment.MEDIA_MOUNTED.equals(sdCard)) {
				File srcFile = new File(srcFilePath);
				String dstFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + subPath;
				File dstFile = new File(dstFileName).getAbsoluteFile();
				File dstDir = dstFile.getParentFile();
				
				if(!dstDir.exists()) {
					dstDir.mkdirs();
				}
				
				// Replaces the planned target with a free file, so an existing file at the same
				// path is never overwritten.
				dstFile = FileUtils.nextFreeFile(dstFileName);
				
				// A move, so the source file no longer exists once this line succeeds.
				org.apache.commons.io.FileUtils.moveFile(srcFile, dstFile);
				
				// Add the dstFile into media store.
				new GifScanner().scan(mAppContext, dstFile);
				
				return dstFile.getAbsolutePath();
			}
		} catch(Exception e) {
			e.printStackTrace();
			Analytics.logMessage("WebGif SaveFailed" + e.toString(), false);
		}

		return null;
	}
	
	/**
	 * Starts an asynchronous scan; the item is added to contents and listeners are told once the
	 * scan completes, unless its folder is blocked.
	 */
	public void scanNewFileAndAddIntoGallery(final String path) {
		File newFile = new File(path);
		new GifScanner().scan(mAppContext, newFile);
	}

	public void unregisterGifDataListener(GifLocalDataListener l) {
		mListeners.remove(l);
	}
	
	/**
	 * Changes only items whose flag differs from isFavorite, so repeated calls do nothing to them;
	 * listeners are notified once at the end.
	 */
	public void updateGifItemsFavoriteFlag(ArrayList<GifContentItem> items, boolean isFavorite) {
		for(GifContentItem item:items) {
			if(item.isFavorite() && !isFavorite) {
				removeGifFromLocalFavorite(item);
				item.setAsFavorite(false);
			} else if(!item.isFavorite() && isFavorite) {
				addGifIntoLocalFavorite(item);
				item.setAsFavorite(true);
			}
		}

		mHandler.sendEmptyMessage(MSG_FAVORITE_FLAG_UPDATE_COMPLETE);
	}

	/**
	 * Callbacks are all delivered on the main looper by LocalDataHandler;
	 * onLocalGifFileRenameComplelte receives a null path when success is false.
	 */
	public static interface GifLocalDataListener {
		public void onLocalGifAddedOrDeleted();
		public void onLocalGifFavoriteFlagUpdateComplete();
		public void onLocalGifFileRenameComplelte(boolean success, String newPath);
		public void onLocalGifFileMoveComplete();
		public void onLocalGifFolderBlockedComplete(int blockdFolderCount);
	}
}
