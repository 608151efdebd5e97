/*
 * Lists one directory at a time for a ListView, with folders first and then files, each group
 * ordered by the app's current sort method. openDir is where the disk is read and
 * mCurrentDirFileList rebuilt; openRootDir, gotoFolder, openPraentIfPossible,
 * reloadCurrentDirectory and handleNewFileSavedToDir all go through it. Entering a folder saves
 * the scroll offset of the folder being left, and going back up restores the offset stored for the
 * parent. Until an open call runs, mCurrentDir is null and the adapter reports no rows.
 */
package com.dalvenor.huangwei.omnigif.localbrowse;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dalvenor.huangwei.omnigif.OmniApp;
import com.dalvenor.huangwei.omnigif.R;
import com.dalvenor.huangwei.omnigif.view.GifListItemView;
import com.dalvenor.huangwei.util.FileUtil;
import com.dalvenor.huangwei.util.GoogleAnalyticsHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class FileExplorerAdapter extends BaseAdapter {

	private Activity mActivity;
	private ListView mListView;
	private int mFolderIconPadding;
	private int mFileIconPadding;
	private int mItemLayoutRes;

	private File mCurrentDir;
	private File[] mCurrentDirFileList;
	/**
	 * Scroll offsets keyed by absolute directory path. gotoFolder adds the entry for the folder
	 * being left, and openPraentIfPossible reads the parent's entry and drops the entry of the
	 * folder it leaves.
	 */
	private HashMap<String, ListHeaderPositionInfo> mFileListPositions = new HashMap<>();
	private View.OnClickListener mOnEditIndicatorClickedListener;
	private String mRootPath;

	// var for filter
	private FileFilter mFolderFilter = new FileFilter() {
		public boolean accept(File file) {
			// Passes directories only. Hidden ones pass only while the app's hidden-files setting
			// is on, and that setting is read on every call, so a change shows at the next
			// listing.
			return OmniApp.getDisplayHiddenFiles() ? file.isDirectory() : file.isDirectory() && !file.isHidden();
		}
	};

	@SuppressLint("DefaultLocale")
	// 去掉文件夹
	private FileFilter mFileFilter = new FileFilter() {
		public boolean accept(File file) {
			// The complement of mFolderFilter: every non-directory entry, with hidden files
			// subject to the same setting.
			return OmniApp.getDisplayHiddenFiles() ? !file.isDirectory() : !file.isDirectory() && !file.isHidden();
		}
	};

	/**
	 * Only stores its arguments and reads no directory, so openRootDir or another open call must
	 * run before any row appears.
	 */
	FileExplorerAdapter(Activity activity, ListView listView, String rootPath, View.OnClickListener editIndicatorClickedListener,
						int folderIconPadding, int fileIconPadding, int itemLayoutRes) {
		mActivity = activity;
		mListView = listView;
		mRootPath = rootPath;
		mOnEditIndicatorClickedListener = editIndicatorClickedListener;
		mFolderIconPadding = folderIconPadding;
		mFileIconPadding = fileIconPadding;
		mItemLayoutRes = itemLayoutRes;
	}

	void openRootDir() {
		openDir(new File(mRootPath));
	}

	/**
	 * Saves the current scroll state under the current folder's path, then opens the given folder
	 * and scrolls to its top. The state is the first visible row and the pixel top of ListView
	 * child 0. This needs a directory that was opened earlier.
	 */
	void gotoFolder(File folder){
		ListHeaderPositionInfo positionInfo = new ListHeaderPositionInfo();
		positionInfo.firstVisiblePosition = mListView.getFirstVisiblePosition();
		positionInfo.firstVisibleViewTop = mListView.getChildAt(0).getTop();
		mFileListPositions.put(mCurrentDir.getAbsolutePath(), positionInfo);
		openDir(folder);
		mListView.setSelectionFromTop(0,0);
	}

	/**
	 * Moves to the parent folder and returns true, or returns false when nothing changed. Going
	 * above mRootPath is refused unless the outside-sdcard setting allows it, and at the
	 * filesystem top getParentFile is null. The saved offset is read before openDir and applied
	 * after the new rows are in place.
	 */
	boolean openPraentIfPossible(){
		boolean handled = false;
		if (OmniApp.getAllowExploreOutsideSdcard() || !mCurrentDir.getAbsolutePath().equals(mRootPath)){
			File parentFolder = mCurrentDir.getParentFile();
			if (parentFolder != null){
				// restore the list position saved when the parent folder was left
				ListHeaderPositionInfo positionInfo = mFileListPositions.get(parentFolder.getAbsolutePath());
				mFileListPositions.remove(mCurrentDir.getAbsolutePath());
				openDir(parentFolder);
				if (positionInfo != null){
					mListView.setSelectionFromTop(positionInfo.firstVisiblePosition, positionInfo.firstVisibleViewTop);
				}
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * Reloads only if the saved file is in the current folder or one level below it. For example,
	 * while /sdcard/Pictures is shown, saving /sdcard/Pictures/gifs/a.gif matches on the
	 * grandparent and reloads, while /sdcard/Pictures/gifs/x/a.gif does not.
	 */
	public void handleNewFileSavedToDir(String absolutePath) {
		String processingDirPath = mCurrentDir.getAbsolutePath();
		File savedFile = new File(absolutePath);
		File parentFile = savedFile.getAbsoluteFile().getParentFile();

		String savedParentFolderPath = parentFile.getAbsolutePath();
		String savedParentsParentFolderPath = parentFile.getParentFile().getAbsolutePath();
		if (savedParentFolderPath.equals(processingDirPath) || savedParentsParentFolderPath.equals(processingDirPath)) {
			// saved to current folder or to one of its subfolders
			openDir(mCurrentDir);
		}
	}

	/**
	 * A null or non-directory argument leaves mCurrentDir and the previous rows unchanged, but
	 * observers are still notified and the views redrawn.
	 */
	private void openDir(File dir) {
		final Comparator<File> fileComparator = FileUtil.getFileComparator(OmniApp.getLocalFileSortMethod());
		if (dir != null && dir.isDirectory()) {
			mCurrentDir = dir.getAbsoluteFile();
			mCurrentDirFileList = null;
			File[] dirList = mCurrentDir.listFiles(mFolderFilter);
			File[] fileList = mCurrentDir.listFiles(mFileFilter);
			if (dirList != null && fileList != null) {
				// successfully retrieve the list
				try {
					// If the folder sort throws, the file sort is skipped. The rows are still
					// built below, in whatever order the arrays then hold.
					Arrays.sort(dirList, fileComparator);
					Arrays.sort(fileList, fileComparator);
				} catch (IllegalArgumentException exception) {
					String message = "Sort file list error: " + exception.getMessage() + ", current sort method is "
							+ OmniApp.getLocalFileSortMethod();
					Log.w("OmniGIF", message);
					GoogleAnalyticsHelper.reportException(message, false);
					showSortError();
				}
				// Folders take indexes 0 to dirList.length-1 and files follow. For example, 3
				// folders and 5 files give 8 rows, with the first file at index 3.
				mCurrentDirFileList = new File[dirList.length + fileList.length];
				System.arraycopy(dirList, 0, mCurrentDirFileList, 0, dirList.length);
				System.arraycopy(fileList, 0, mCurrentDirFileList, dirList.length, fileList.length);
			} else {
				// cannot get the list

				File targetFolder = null;
				// fall back to the primary storage folder
				if ("/storage/emulated".equals(mCurrentDir.getAbsolutePath())) {
					targetFolder = new File("/storage/emulated/0");
				} else if ("/".equals(mCurrentDir.getAbsolutePath())){
					// 列表显示 /storage 目录
					targetFolder = new File("/storage");
				}
				// The substitute folder becomes the only row, and only if it exists and can be
				// read and entered. Otherwise the list becomes empty below.
				if (targetFolder != null && targetFolder.exists()
						&& targetFolder.canExecute() && targetFolder.canRead()) {
					mCurrentDirFileList = new File[1];
					mCurrentDirFileList[0] = targetFolder;
				}
			}
			if (mCurrentDirFileList == null){
				// no list could be retrieved, create a zero length array to prevent NPE
				mCurrentDirFileList = new File[0];
			}
		}
		notifyDataSetChanged();
		mListView.invalidateViews();
	}

	void reloadCurrentDirectory(){
		openDir(mCurrentDir);
	}

	@Override
	public int getCount() {
		// Zero before the first openDir, while mCurrentDirFileList is still null.
		return (mCurrentDirFileList == null) ? 0 : mCurrentDirFileList.length;
	}

	@Override
	public File getItem(int position) {
		return mCurrentDirFileList[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		GifListItemView view = (GifListItemView) convertView;
		if (view == null) {
			// Paddings and the edit-indicator listener are the same for every row, so they are set
			// only on inflation and not on rebinding a recycled view.
			view = (GifListItemView) mActivity.getLayoutInflater().inflate(mItemLayoutRes, null);
			view.setIconPaddings(mFolderIconPadding, mFileIconPadding);
			view.setOnEditIndicatorClickedListener(mOnEditIndicatorClickedListener);
		}

		view.setItemFile(mCurrentDirFileList[position]);
		return view;
	}

	String getCurrentDisplayingPath(){
		return FileUtil.getPathFromSdcardRoot(mCurrentDir);
	}

	private void showSortError() {
		OmniApp.showSnackBarMsg(mListView, R.string.sort_faild, true);
	}

	File getCurrentDir(){
		return mCurrentDir;
	}

	private class ListHeaderPositionInfo {
		int firstVisiblePosition;
		int firstVisibleViewTop;
	}
}
