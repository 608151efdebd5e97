/*
 * Shows the user's favourite GIFs in the same section grid as the content gallery, loaded from
 * GifLocalData's favourite list. The mode switch and the folder-block option are hidden, and
 * section headers use a starred folder icon.
 */
package com.dalvenor.huangwei.omnigif.localbrowse;

import android.view.Menu;
import android.view.MenuItem;

import com.dalvenor.huangwei.omnigif.R;
import com.dalvenor.huangwei.omnigif.data.GifLocalData;
import com.dalvenor.huangwei.recycleradapterview.SectionGridView;
import com.dalvenor.huangwei.util.GoogleAnalyticsHelper;

public class GifFavouriteGalleryFragment extends GifSectionsGridFragment implements
			GifLocalData.GifLocalDataListener, SectionGridView.OnSectionHeaderClickedListener, SectionGridView.OnSectionItemClickedListener {

	public GifFavouriteGalleryFragment(){
		super();
		// Binds the grid to the favourites collection instead of all local contents.
		mLocalContents = mGifLocalData.getLocalFavourites();
	}

	@Override
	protected void loadLocalDataInBackgroundThrad() {
		mGifLocalData.loadLocalFavouriteContents();
	}

	@Override
	protected void onFinishLoadingLocalData() {
		super.onFinishLoadingLocalData();
		// Sends an analytics event each time a favourites load finishes while the fragment is
		// still attached.
		GoogleAnalyticsHelper.reportEvent("LocalBrowse", "BrowseFavourite", "", 1L);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.menu_item_switch_browsing_mode);
		item.setVisible(false);
	}

	@Override
	public void onLocalGifFavoriteFlagUpdateComplete() {
		// Changing a favourite flag changes which items belong in this list, so the count-change
		// path runs again.
		onLocalContentsNumberChanged();
	}

	@Override
	protected String getFragmentTitle() {
		return getString(R.string.my_favorite);
	}

	@Override
	protected String getNoGifMessage() {
		return getString(R.string.no_favroite_gifs_message);
	}

	@Override
	protected boolean shouldShowFolderBlockOption() {
		return false;
	}

	@Override
	protected int getSectionHeaderIconRes() {
		return R.drawable.vic_folder_star;
	}
}
