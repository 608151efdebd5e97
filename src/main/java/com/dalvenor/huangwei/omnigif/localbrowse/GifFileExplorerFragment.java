/*
 * Lets the user walk the file system folder by folder in a list. onRootLayoutInflated, called from
 * the base onCreateView, builds the list, a hidden paste toolbar, the action-mode helper and the
 * FileExplorerAdapter. onResume then opens the root the first time, or reloads the current folder
 * on later resumes. Tapping a row either enters a folder or opens the GIF viewer, and back climbs
 * one level through the adapter. The delete, rename and move callbacks from GifLocalData reload
 * the current folder; the listener is registered in onCreate and removed in onDestroy.
 */
package com.dalvenor.huangwei.omnigif.localbrowse;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvenor.huangwei.omnigif.OmniApp;
import com.dalvenor.huangwei.omnigif.R;
import com.dalvenor.huangwei.omnigif.data.GifLocalData;
import com.dalvenor.huangwei.util.FileUtil;

import java.io.File;

public class GifFileExplorerFragment extends GifLocalBaseFragment implements AdapterView.OnItemClickListener, GifLocalData.GifLocalDataListener {
	private ListView mListView;
	private TextView mListDirHeader;
	private FileExplorerAdapter mFileExplorerAdapter;
	private GifLocalBrowseFileListActionModeHelper mFileListActionModeHelper;

	/**
	 * Toggles the checked state of the row that owns the tapped indicator, found through the
	 * indicator's parent view. In CHOICE_MODE_MULTIPLE_MODAL, the first check starts the action
	 * mode handled by mFileListActionModeHelper.
	 */
	private View.OnClickListener mOnGifListItemEditIndicatorClickedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			View parent = (View) v.getParent();
			int position = mListView.getPositionForView(parent);
			if (mListView.isItemChecked(position)) {
				mListView.setItemChecked(position, false);
			} else {
				mListView.setItemChecked(position, true);
			}
		}
	};

	private void setTitleDisplayedPath(String path) {
		mListDirHeader.setText(path);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File file = mFileExplorerAdapter.getItem(position);
		if (file.isDirectory()) {
			mFileExplorerAdapter.gotoFolder(file);
			setTitleDisplayedPath(mFileExplorerAdapter.getCurrentDisplayingPath());
			mFileListActionModeHelper.onOpenFolder(file);
			mListView.requestFocus();
		} else {
			OmniApp.instance().startGifViewerActivity(getActivity(), file);
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGifLocalData.registerGifDataListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// open the root directory the first time, otherwise refresh the current one
		if (mFileExplorerAdapter.getCurrentDir() == null){
			mFileExplorerAdapter.openRootDir();
		}else{
			mFileExplorerAdapter.reloadCurrentDirectory();
		}
		setTitleDisplayedPath(getResources().getString(R.string.current_dir_title, mFileExplorerAdapter.getCurrentDisplayingPath()));
		OmniApp.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		mListView.requestFocus();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mGifLocalData.unregisterGifDataListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Ends any selection action mode so that it does not outlive the list view.
		finishActionMode();
	}

	public void finishActionMode() {
		if (mFileListActionModeHelper != null && mFileListActionModeHelper.isActionModeOn()) {
			mFileListActionModeHelper.finishActionMode();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_fragment_local_browse, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem switchBrowseModeItem = menu.findItem(R.id.menu_item_switch_browsing_mode);
		switchBrowseModeItem.setIcon(R.drawable.vic_menu_view_module);
		switchBrowseModeItem.setTitle(R.string.browse_mode_grid);
		// Puts the check icon on the active sort choice. A stored method outside 0 to 5 marks date
		// z2a.
		MenuItem sortMethodItem = menu.findItem(getMenuItemIdBySortMethod(OmniApp.getLocalFileSortMethod()));
		sortMethodItem.setIcon(R.drawable.vic_menu_check_circle);
	}

	/**
	 * Returns true only when the setting actually changed, which tells the caller to rebuild the
	 * menu so the check icon moves. Picking the method that is already active does nothing.
	 */
	public boolean changeItemSortMethod(int sortMethod) {
		if (sortMethod != OmniApp.getLocalFileSortMethod()) {
			OmniApp.setLocalFileSortMethod(sortMethod);
			// refresh the view
			mFileExplorerAdapter.reloadCurrentDirectory();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId == R.id.menu_item_sync) {
			handled = true;
			mFileExplorerAdapter.reloadCurrentDirectory();
		} else if (itemId == R.id.menu_item_switch_browsing_mode){
			// switch to content browsing mode
			getGifMainActivity().switchToFragment(GifContentGalleryFragment.class);
			handled = true;
		}else if (itemId == R.id.menu_item_sort_name_a2z
				|| itemId == R.id.menu_item_sort_name_z2a
				|| itemId == R.id.menu_item_sort_date_a2z
				|| itemId == R.id.menu_item_sort_date_z2a
				|| itemId == R.id.menu_item_sort_size_a2z
				|| itemId == R.id.menu_item_sort_size_z2a) {
			// For example, choosing size z2a maps to method 5. If that differs from the stored
			// method, the folder is re-sorted and the menu redrawn.
			if (changeItemSortMethod(getSortMehodByMenuItemId(itemId))) {
				getActivity().invalidateOptionsMenu();
			}
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean onBackPressed() {
		boolean backHandled = false;
		// When the adapter cannot climb, false is returned and the view is left as it was.
		if(mFileExplorerAdapter.openPraentIfPossible()){
			backHandled = true;
			mFileListActionModeHelper.onOpenFolder(mFileExplorerAdapter.getCurrentDir());
			setTitleDisplayedPath(mFileExplorerAdapter.getCurrentDisplayingPath());
			mListView.requestFocus();
		}
		return backHandled;
	}

	@Override
	protected int getRootLayoutResource() {
		return R.layout.fragment_gif_file_explorer;
	}

	@Override
	protected void onRootLayoutInflated() {
		mListDirHeader = (TextView) mViewRoot.findViewById(R.id.listview_dirheader);
		// init file list and list header
		Toolbar pasteToolbar = (Toolbar) mViewRoot.findViewById(R.id.listview_paste_toolbar);
		pasteToolbar.inflateMenu(R.menu.menu_local_browse_file_list_paste);
		pasteToolbar.setVisibility(View.GONE);
		mListView = (ListView) mViewRoot.findViewById(R.id.listview_files);
		mListView.setOnItemClickListener(this);
		// Converts 8 dp and 4 dp to pixels for the icon paddings. At density 2.0 that gives 16 px
		// for folders and 8 px for files, truncated by the int cast.
		int folderIconPadding = (int) (8 * getResources().getDisplayMetrics().density);
		int fileIconPadding = (int) (4 * getResources().getDisplayMetrics().density);

		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		mFileListActionModeHelper = new GifLocalBrowseFileListActionModeHelper(pasteToolbar, mListView, mGifContextOperationHelper);
		mListView.setMultiChoiceModeListener(mFileListActionModeHelper);

		mFileExplorerAdapter = new FileExplorerAdapter(getActivity(), mListView, FileUtil.getRootPath(), mOnGifListItemEditIndicatorClickedListener
				, folderIconPadding, fileIconPadding
				, R.layout.gif_list_item_activable
		);

		mListView.setAdapter(mFileExplorerAdapter);
	}

	@Override
	public void onLocalGifDeleteComplete() {
		// refresh list
		mFileExplorerAdapter.reloadCurrentDirectory();
	}

	@Override
	public void onLocalGifFavoriteFlagUpdateComplete() {
		// ignore
	}

	@Override
	public void onLocalGifFileRenameComplelte(boolean success, String path) {
		if (success){
			mFileExplorerAdapter.reloadCurrentDirectory();
		}else{
			OmniApp.showSnackBarMsg(mListView, "Failed to rename file", true);
		}
	}

	@Override
	public void onLocalGifFolderBlockedComplete(int blockedGifNum) {
		// ignore
	}

	@Override
	public void onLocalGifFileMoveComplete() {
		mFileExplorerAdapter.reloadCurrentDirectory();
	}
}
