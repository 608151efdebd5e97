/*
 * Runs the long-press actions on local GIF content: renaming, favoriting, deleting, blocking
 * folders, moving files, and moving items into or back out of the private area. Each action first
 * shows a confirmation dialog on the UI thread, then shows the shared progress dialog and does the
 * work on a new Thread. Worker threads report through a Handler bound to the main looper: message
 * code 0 shows an error toast, and any other code hides the progress dialog and is forwarded to
 * GifLocalData's listeners. Each worker ends by sending one such completion code (100 delete, 200
 * favorite, 300 rename, 400 move, 500 to private, 600 revert), and folder blocking sends 700 from
 * the dialog click itself. Reverting sends its code only after media scanner callbacks or a
 * timeout.
 */
package com.dalvenor.huangwei.omnigif.localbrowse;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalvenor.huangwei.omnigif.C;
import com.dalvenor.huangwei.omnigif.OmniApp;
import com.dalvenor.huangwei.omnigif.R;
import com.dalvenor.huangwei.omnigif.data.GifContentFolder;
import com.dalvenor.huangwei.omnigif.data.GifContentItem;
import com.dalvenor.huangwei.omnigif.data.GifLocalData;
import com.dalvenor.huangwei.util.FileUtil;
import com.dalvenor.huangwei.util.GoogleAnalyticsHelper;
import com.dalvenor.huangwei.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.a.a.b;

/**
 * All about context operation (long pressing some local content)
 */
public class GifLocalBrowseContextOperationHelper {
	protected Context mContext;
	protected GifLocalData mGifLocalData;
	/**
	 * Bound to the main looper in the constructor, so worker threads can post toasts and
	 * completion messages that are handled on the UI thread.
	 */
	protected ContextOperationHandler mHandler;
	
	/**
	 * The only code the handler treats as a toast; every other code is taken as an operation
	 * finishing.
	 */
	public static final int MSG_SHOW_ERROR_TOAST = 0;
	
	public GifLocalBrowseContextOperationHelper(Context context) {
		mContext = context;
		// Handler creation needs the context's main looper, so this helper can be built from any
		// thread that has a Context.
		mHandler = new ContextOperationHandler(context.getMainLooper());
		mGifLocalData = GifLocalData.instance();
	}
	
	/**
	 * Shows a single-line editor pre-filled with the current file name. Confirming with a changed
	 * name renames on a worker thread and posts code 300, with the error string or null as
	 * msg.obj. An unchanged name does nothing.
	 */
	public void updateGifFileName(final GifContentItem gif) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
		dialogBuilder.setTitle(R.string.context_menu_dialog_title_enter_new_name);
		
		final EditText input = new EditText(mContext);
		input.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		input.setSingleLine();
		final String oldName = new File(gif.getFilePath()).getName();
		input.setText(oldName);
		// The extension check ignores case, so "Funny.GIF" also gets only its stem selected: for
		// "funny.gif" (length 9) the selection is 0 to 5, which is "funny".
		if (oldName.toLowerCase().endsWith(".gif")
				|| oldName.toLowerCase().endsWith(".png")) {
			input.setSelection(0, oldName.length() - 4);
		}
		input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
		dialogBuilder.setView(input);
		
		dialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String newName = input.getText().toString();
				// Comparison is on the raw text, before enforceGoodFileName cleans it, so a name
				// that only differs by spaces or forbidden characters still goes to the worker.
				if (!oldName.equals(newName)) {
					setLoadingIndicatorVisibility(true);
					new Thread() {
						@Override
						public void run() {
							String errorMessage = _updateGifName(gif, newName);
							Message msg = mHandler.obtainMessage(300);
							msg.obj = errorMessage;
							mHandler.sendMessage(msg);
						}
					}.start();
				}
			}
		});
		dialogBuilder.setNegativeButton(R.string.cancel, null);
		final AlertDialog dialog = dialogBuilder.create();
		// The dialog is created before this listener so it can force the soft keyboard visible
		// once the field gains focus.
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * @return an Error Message if fail. Or null if succeed
	 */
	private String _updateGifName(GifContentItem gif, String newName) {
		// Cleaning happens on the worker thread, just before the data layer renames the file.
		newName = enforceGoodFileName(newName);
		return mGifLocalData.changeGifItemFileName(gif, newName);
	}
	
	/**
	 * Runs the flag change off the UI thread and posts code 200 when every item has been
	 * processed.
	 */
	public void updateGifItemsFavoriteFlag(final ArrayList<GifContentItem> gifItems,
			final boolean isFavored) {
		setLoadingIndicatorVisibility(true);
		new Thread() {
			public void run() {
				_updateGifItemsFavoriteFlag(gifItems, isFavored);
				mHandler.sendEmptyMessage(200);
			};
		}.start();
	}
	
	private void _updateGifItemsFavoriteFlag(ArrayList<GifContentItem> items, boolean isFavored) {
		// Only items whose current flag differs from the target are touched, so items already in
		// the requested state cause no store calls. The in-memory flag is updated after the store
		// call for each item.
		for (GifContentItem item : items) {
			if (item.isFavorite() && !isFavored) {
				mGifLocalData.removeGifFromLocalFavorite(item);
				item.setAsFavorite(false);
			} else if (!item.isFavorite() && isFavored) {
				mGifLocalData.addGifIntoLocalFavorite(item);
				item.setAsFavorite(true);
			}
		}
	}
	
	/**
	 * Uses display names for the dialog list and hands the items on; the file list is null, so
	 * confirmAndDelete deletes through the data layer.
	 */
	public void deleteGifItems(final ArrayList<GifContentItem> gifItems) {
		final String[] items = new String[gifItems.size()];
		for (int i=0; i<items.length; i++)
			items[i] = gifItems.get(i).getDisplayName();
		confirmAndDelete(items, gifItems, null, null);
	}
	
	/**
	 * Passes null items and the File list, so confirmAndDelete takes the recursive file and folder
	 * path.
	 */
	public void deleteGifFiles(final ArrayList<File> gifs) {
		final String[] items = new String[gifs.size()];
		for (int i=0; i<items.length; i++)
			items[i] = gifs.get(i).getName();
		confirmAndDelete(items, null, gifs, null);
	}
	
	/**
	 * The callback runs on the UI thread after the final confirm and before deletion starts.
	 */
	public void deleteGifItem(final GifContentItem gif, final Runnable onConfirmCallback) {
		final String[] standbyItemName = {gif.getDisplayName()};
		ArrayList<GifContentItem> standbyItems = new ArrayList<>();
		standbyItems.add(gif);
		confirmAndDelete(standbyItemName, standbyItems, null, onConfirmCallback);
	}
	
	/**
	 * Callers pass exactly one of standbyItems or files as non-null; when files is given it takes
	 * precedence. The title uses the plural string when more than one name is listed.
	 */
	private void confirmAndDelete(final String[] standbyItemName, final ArrayList<GifContentItem> standbyItems,
			final ArrayList<File> files, final Runnable onConfirmCallback) {
		String title;
		if (standbyItemName.length > 1)
			title = mContext.getString(R.string.context_menu_dialog_title_delete_multiple,
					standbyItemName.length);
		else
			title = mContext.getString(R.string.context_menu_dialog_title_delete_single);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
		dialogBuilder.setTitle(title);
		dialogBuilder.setItems(standbyItemName, null);
		
		final String dialogTitle = title;
		dialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With the double-confirm setting on, a second dialog must also be confirmed. Its
				// "do not ask again" box is honoured only when that second dialog is confirmed,
				// not when it is cancelled.
				if (OmniApp.getGifDeletionNeedDoubleConfirm()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(dialogTitle);
					View content = View.inflate(mContext, R.layout.alert_delete_double_confirm, null);
					final CheckBox cbDoNotAskAgain = (CheckBox) content.findViewById(R.id.checkbox_delete_double_confirm);
					builder.setView(content);
					
					builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// this is the real delete confirm!
							if (onConfirmCallback != null)
								onConfirmCallback.run();
							
							// Deletion itself is started on a worker thread by the helpers below;
							// the progress dialog is shown first on this UI thread.
							if (files != null)
								_deleteGifFiles(files);
							else
								_deleteGifItems(standbyItems);
							
							if (cbDoNotAskAgain.isChecked())
								OmniApp.setGifDeletionNeedDoubleConfirm(false);
						}
					});
					builder.setNegativeButton(R.string.cancel, null);
					builder.create().show();
				} else {
					if (onConfirmCallback != null)
						onConfirmCallback.run();
					
					if (files != null)
						_deleteGifFiles(files);
					else
						_deleteGifItems(standbyItems);
				}
			}
		});
		dialogBuilder.setNegativeButton(R.string.cancel, null);
		dialogBuilder.create().show();
	}
	
	/**
	 * Posts code 100 after the data layer has deleted all the items.
	 */
	private void _deleteGifItems(final ArrayList<GifContentItem> contentItems) {
		setLoadingIndicatorVisibility(true);
		new Thread() {
			@Override
			public void run() {
				mGifLocalData.deleteGifItems(contentItems);
				mHandler.sendEmptyMessage(100);
			}
		}.start();
	}
	
	/**
	 * The given list is consumed as a work stack by deleteFilesAndFolders and is empty afterwards.
	 * Code 100 is posted when the loop ends.
	 */
	private void _deleteGifFiles(final ArrayList<File> contentItemFiles) {
		setLoadingIndicatorVisibility(true);
		new Thread() {
			@Override
			public void run() {
				deleteFilesAndFolders(contentItemFiles);
				mHandler.sendEmptyMessage(100);
			}
		}.start();
	}
	
	/**
	 * Works as an explicit stack: a non-empty folder is pushed back under its children, so it is
	 * visited again only after they are gone and is then deleted as empty. The caller's list ends
	 * up empty. A folder that still cannot be emptied on its second visit is left in place.
	 */
	private void deleteFilesAndFolders(ArrayList<File> contentItemFiles) {
		// Holds folders already expanded once. add returns false on a second visit, which is how a
		// folder that still has children after they were processed is detected. Example: [dirA]
		// holding a.gif: dirA is expanded into [dirA, a.gif], a.gif is deleted, then dirA is found
		// empty and deleted.
		HashSet<File> expandedFolders = new HashSet<>();
		while (!contentItemFiles.isEmpty()) {
			File f = contentItemFiles.remove(contentItemFiles.size() - 1);
			if (f.isDirectory()) {
				File[] files = f.listFiles();
				// A null listing, which File.listFiles returns when the folder cannot be read, is
				// treated like an empty folder and a delete is attempted.
				if (files == null || files.length == 0) {
					Log.d("OmniGif", "delete empty folder " + f.getPath());
					if (!f.delete()) {
						Log.w("OmniGif", "Cannot delete folder " + f.getPath());
					}
				} else if (!expandedFolders.add(f)) {
					Log.w("OmniGif", "Cannot empty folder " + f.getPath());
				} else {
					// The folder is pushed back below its children, so it is only popped again
					// after each child has been handled.
					contentItemFiles.add(f);
					for (File file : files)
						contentItemFiles.add(file);
				}
			} else {
				// single file, delete directly
				Log.d("OmniGif", "delete file " + f.getPath());
				// Plain files go through the data layer as single-element lists, so stored records
				// for the file are handled there rather than by a bare File.delete.
				GifContentItem item = GifContentItem.createPrematureItem(f);
				ArrayList<GifContentItem> array = new ArrayList<GifContentItem>();
				array.add(item);
				mGifLocalData.deleteGifItems(array);
			}
		}
	}
	
	/**
	 * Wraps a bare File in a premature content item so the same rename dialog and data-layer call
	 * are used.
	 */
	public void updateGifFileName(File file) {
		updateGifFileName(GifContentItem.createPrematureItem(file));
	}
	
	/**
	 * Every element must be a GifContentFolder, or the cast throws. Blocking runs in the click
	 * handler on the UI thread; code 700 carries the folder count in arg1.
	 */
	public void blockGifContentFolders(final Object[] folders) {
		String[] items = new String[folders.length];
		for (int i=0; i<items.length; i++) {
			GifContentFolder folder = (GifContentFolder) folders[i];
			items[i] = folder.getFolderPath();
		}
		
		String title;
		if (items.length > 1)
			title = mContext.getString(R.string.context_menu_dialog_title_block_multiple_folders,
					items.length);
		else
			title = mContext.getString(R.string.context_menu_dialog_title_block_single_folder);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
				
		dialogBuilder.setTitle(title);
		dialogBuilder.setItems(items, null);
		dialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mGifLocalData.blockGifContentFolder(folders);
				Message msg = mHandler.obtainMessage(700, folders.length, 0);
				mHandler.sendMessage(msg);
			}
		});
		dialogBuilder.setNegativeButton(R.string.cancel, null);
		dialogBuilder.create().show();		
	}
	
	private ProgressDialog mProgressDialog;
	public void setLoadingIndicatorVisibility(boolean visible) {
		setLoadingIndicatorVisibility(visible, mContext.getString(R.string.progress_dialog_please_wait));
	}
	
	/**
	 * The first call creates the dialog with ProgressDialog.show, which displays it, and only that
	 * call uses the message. Later calls show or dismiss the same instance.
	 */
	public void setLoadingIndicatorVisibility(boolean visible, String message) {
		if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(mContext, null, message);
        }
		if (visible) {
			mProgressDialog.show();
		} else {
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * Strips / : " * ? < > | and backslash, trims around the stem when the name ends in lowercase
	 * ".gif", then turns spaces into underscores. Example: "my cat? .gif" becomes "my cat .gif",
	 * then "my cat.gif", then "my_cat.gif".
	 */
	private static String enforceGoodFileName(String filename) {
		String goodName = filename.replaceAll("[/:\"*?<>|]", "");
		goodName = goodName.replace("\\", "");
		if (goodName.endsWith(".gif"))
			goodName = goodName.substring(0, goodName.length() - 4).trim() + ".gif";
		else 
			goodName = goodName.trim();
		goodName = goodName.replace(" ", "_");
		return goodName;
	}
	
	public void moveFiles(final ArrayList<File> srcFiles, final File dstDir) {
		// A ".nomedia" file in the destination means the moved files are not kept in the media
		// store. This existence check runs on the calling thread.
		boolean hasMediaPlaceholder = new File(dstDir.getAbsolutePath() + "/.nomedia").exists();
		setLoadingIndicatorVisibility(true);
		
		final boolean keepInMediaStore = !hasMediaPlaceholder;
		new Thread() {
			@Override
			public void run() {
				mGifLocalData.moveFilesToFolder(srcFiles, dstDir, keepInMediaStore);
				mHandler.sendEmptyMessage(400);
			}
		}.start();
	}
	
	public void moveGifItemsToPrivate(final ArrayList<GifContentItem> items) {
		final String[] itemNames = new String[items.size()];
		for (int i=0; i<items.size(); i++)
			itemNames[i] = items.get(i).getDisplayName();
		
		String title = mContext.getString(R.string.context_menu_set_file_as_private_confirmation);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
		dialogBuilder.setTitle(title);
		dialogBuilder.setItems(itemNames, null);
		dialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				_moveGifItemsToPrivate(items);
			}
		});
		dialogBuilder.setNegativeButton(R.string.cancel, null);
		dialogBuilder.create().show();
	}
	
	/**
	 * Moves each item to a path built from C.PRIVATE_ROOT_PATH_IN_EXTERNALSTORAGE plus its
	 * sdcard-relative path encoded by FileUtil.safeEncodePathToBase64String. Items are handled one
	 * at a time.
	 */
	protected void _moveGifItemsToPrivate(final ArrayList<GifContentItem> items) {
		setLoadingIndicatorVisibility(true,
				mContext.getString(R.string.progress_dialog_move_items_to_private));
		new Thread() {
			@Override
			public void run() {
				long initialTime = SystemClock.elapsedRealtime();
				int succeededMoveCount = 0;
				try {
					for (int i=0; i<items.size(); i++) {
						GifContentItem item = items.get(i);
						File f;
						String path = item.getFilePath();
						String dstPath = C.PRIVATE_ROOT_PATH_IN_EXTERNALSTORAGE
								+ FileUtil.safeEncodePathToBase64String(FileUtil.getPathFromSdcardRoot(path));
						f = new File(dstPath);
						// An existing target, a failed mkdirs or an exception from b.b skips only
						// that item with a toast; the loop continues with the next one.
						if (f.exists()) {
							showErrorTost(String.format("[%s] %s", item.getDisplayName(),
									mContext.getString(R.string.toast_target_file_already_existing_sufix)));
							continue;
						}
						File dir = f.getParentFile();
						if (!dir.exists()) {
							if (!dir.mkdirs()) {
								showErrorTost(String.format("%s [%s]",
										mContext.getString(R.string.toast_failed_to_create_target_directory_prefix),
										item.getDisplayName()));
								GoogleAnalyticsHelper.reportException("Failed to create dst private directory " + dir.getPath(),
										false);
								continue;
							}
						}
						File src = new File(path);
						try {
							b.b(src, f);
						} catch (Exception e) {
							showErrorTost(String.format("%s [%s]",
									mContext.getString(R.string.toast_move_file_generic_error_prefix),
									item.getDisplayName()));
							e.printStackTrace();
							GoogleAnalyticsHelper.reportException("Failed to move file " + path
									+ " to private " + dstPath + " : " + e.getMessage(), false);
							continue;
						}
						// The data-layer record is removed only after b.b returns without
						// throwing, and only such items count as succeeded.
						succeededMoveCount++;
						mGifLocalData.deleteGifItem(item);
					}
					// Reached only if the loop finishes without an exception escaping; an escaped
					// exception skips the reload mark and analytics event but still sends the
					// result below.
					mGifLocalData.markPrivatesNeedReload();
					GoogleAnalyticsHelper.reportEvent("LocalBrowse", "MoveToPrivate",
							StringUtils.getGifCotentsNames(items), (long) items.size());
				} catch (Exception e) {
					showErrorTost(mContext.getString(R.string.toast_move_files_unknown_failure));
					e.printStackTrace();
					GoogleAnalyticsHelper.reportException("Error while move contents to private : "
							+ e.getMessage(), false);
				}
				long usedTime = SystemClock.elapsedRealtime() - initialTime;
				// arg1 is the success count and arg2 the requested count. The delay keeps the
				// progress dialog up about 2.5 s from the start: 800 ms of work gives a 1700 ms
				// delay, and a negative value is treated by Handler as no delay.
				Message msg = mHandler.obtainMessage(500,
						succeededMoveCount, items.size());
				mHandler.sendMessageDelayed(msg, 2500L - usedTime);
			}

		}.start();
	}

	
	/**
	 * Counts media scanner callbacks for a revert and sends code 600 (arg1 successes, arg2 total)
	 * once every path has reported or the timeout fires.
	 */
	protected class RevertPrivateContentsListener implements MediaScannerConnection.OnScanCompletedListener {
		protected int total = 0;
		protected int numOfScanCompleted = 0;
		protected int numOfScanSucceeded = 0;
		private ArrayList<String> mFilesToBeScanned = new ArrayList<>();
		private long mStartTime;
		
		/**
		 * Fallback in case the scanner never reports every path; it sends the same completion
		 * message.
		 */
		private Runnable mTimeoutRunnable = new Runnable() {
			@Override
			public void run() {
				onAllFilesScanComplete(); // finish anyway
				Log.w("OmniGIF", "MediaScanner seems to be blocked, we must finish the loading progress now.");
				GoogleAnalyticsHelper.reportException(
						"MediaScanner seems to be blocked, we must finish the loading progress now.", false);
			}
		};

		public RevertPrivateContentsListener(int total, long startTime) {
			this.total = total;
			mStartTime = startTime;
			// The timeout grows with the item count: 4 items give 12 000 ms. It is posted on the
			// main-looper handler.
			mHandler.postDelayed(mTimeoutRunnable, total * 3000);
		}

		/**
		 * Must call this method before call 'scanFile()' method
		 */
		public void addFilePath(String path) {
			mFilesToBeScanned.add(path);
		}

		/**
		 * Uses the same 2.5 s minimum display as the move to private, measured from the start time
		 * given to the constructor.
		 */
		public void onAllFilesScanComplete() {
			long usedTime = SystemClock.elapsedRealtime() - mStartTime;
			Message msg = mHandler.obtainMessage(600,
					numOfScanSucceeded, total);
			mHandler.sendMessageDelayed(msg, 2500L - usedTime);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			numOfScanCompleted++;

			// A callback counts as success only for a path registered through addFilePath and a
			// non-null Uri, so empty or unregistered slots complete without succeeding.
			if (mFilesToBeScanned.contains(path) && uri != null) {
				numOfScanSucceeded++;
			}

			// Removing the timeout here keeps the completion from being sent a second time by the
			// timeout.
			if (numOfScanCompleted == total) {
				mHandler.removeCallbacks(mTimeoutRunnable);
				onAllFilesScanComplete();
			}
		}
	}
	
	public void revertPrivateContentsBackToNormal(final ArrayList<GifContentItem> items) {
		final String[] itemNames = new String[items.size()];
		for (int i=0; i<items.size(); i++)
			itemNames[i] = items.get(i).getDisplayName();

		String title = mContext.getString(R.string.context_menu_revert_private_items_confirmation);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
		dialogBuilder.setTitle(title);
		dialogBuilder.setItems(itemNames, null);
		dialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				_revertPrivateContentsBackToNormal(items);
			}
		});
		dialogBuilder.setNegativeButton(R.string.cancel, null);
		dialogBuilder.create().show();
	}
	
	/**
	 * The scan and the completion message both start from the worker thread; the progress dialog
	 * stays up until code 600 is handled.
	 */
	protected void _revertPrivateContentsBackToNormal(final ArrayList<GifContentItem> items) {
		setLoadingIndicatorVisibility(true,
				mContext.getString(R.string.progress_dialog_revert_private_items));
		new Thread() {
			@Override
			public void run() {
				_revertPrivateContentsAndScanThemInToMediaStore(items);
			}
		}.start();
	}

	/**
	 * Each item is moved back to C.SDCARD_ROOTPATH plus its folder's display path and name, then
	 * all slots are handed to the media scanner so the listener's total equals the item count.
	 */
	protected void _revertPrivateContentsAndScanThemInToMediaStore(final ArrayList<GifContentItem> items) {
		RevertPrivateContentsListener scanCompletedListener =
				new RevertPrivateContentsListener(items.size(), SystemClock.elapsedRealtime());
		String[] dstPath = new String[items.size()];
		try {
			for (int i=0; i<items.size(); i++) {
				GifContentItem item = items.get(i);
				GifContentFolder folder = item.getContainingFolder();
				String dstName = C.SDCARD_ROOTPATH
									+ folder.getDisplayPath()
									+ "/" + item.getDisplayName();
				// Slots stay empty for skipped items and are filled only after a successful move,
				// so only moved files are registered as expected scan results.
				dstPath[i] = "";
				File f = new File(dstName);
				if (f.exists()) {
					showErrorTost(String.format("[%s] %s", item.getDisplayName(),
							mContext.getString(R.string.toast_target_file_already_existing_sufix)));
					continue;
				}
				File dir = f.getParentFile();
				if (!dir.exists()) {
					if (!dir.mkdirs()) {
						GoogleAnalyticsHelper.reportException("Failed to create dst directory " + dir.getPath() + " to move item back",
								false);
						showErrorTost(String.format("%s [%s]",
								mContext.getString(R.string.toast_failed_to_create_target_directory_prefix),
								item.getDisplayName()));
						continue;
					}
				}
				File src = new File(item.getFilePath());
				try {
					b.b(src, f);
				} catch (Exception e) {
					e.printStackTrace();
					showErrorTost(String.format("%s [%s]",
							mContext.getString(R.string.toast_move_file_generic_error_prefix),
							item.getDisplayName()));
					GoogleAnalyticsHelper.reportException("Failed to move file " + item.getFilePath()
							+ " back to normal " + dstName + " : " + e.getMessage(), false);
					continue;
				}
				
				// Registration must happen before scanFile below, since onScanCompleted checks the
				// registered list.
				mGifLocalData.deleteGifItem(item);
				dstPath[i] = dstName;
				scanCompletedListener.addFilePath(dstPath[i]);
			}
			// Both content and photo lists are marked for reload because the files return to
			// normal folders.
			mGifLocalData.markContentNeedReload();
			mGifLocalData.markPhotosNeedReload();
		} catch (Exception e) {
			showErrorTost(mContext.getString(R.string.toast_move_files_unknown_failure));
			e.printStackTrace();
			GoogleAnalyticsHelper.reportException("Error while revert contents back to normal : "
					+ e.getMessage(), false);
		}
		// Runs even after an exception, so the listener still gets callbacks or its timeout and
		// the progress dialog is eventually dismissed.
		MediaScannerConnection.scanFile(mContext, dstPath, null, scanCompletedListener);
	}


	protected class ContextOperationHandler extends Handler {

		public ContextOperationHandler(Looper mainLooper) {
			super(mainLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			// msg.obj is formatted with %s, so a null error string still produces a toast, showing
			// "null".
			if (msg.what == MSG_SHOW_ERROR_TOAST) {
				Toast.makeText(mContext, String.format("%s", msg.obj), Toast.LENGTH_LONG).show();
			} else {
				// Any non-toast code hides the progress dialog before the message is forwarded, so
				// listeners see the result after the loading state ends.
				setLoadingIndicatorVisibility(false);
				mGifLocalData.notifyLocalDataListeners(msg);
			}
		}
	}
	
	/**
	 * Safe to call from worker threads: the toast is built on the main looper by the handler.
	 */
	private void showErrorTost(String msg) {
		Message errorMsg = mHandler.obtainMessage(MSG_SHOW_ERROR_TOAST, 0, 0, msg);
		mHandler.sendMessage(errorMsg);
	}
	
}
