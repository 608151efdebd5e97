/*
 * Shows every local GIF from GifLocalData in the inherited section grid, filled through the base
 * class's background loader. Its menu offers the switch to the folder-list browser.
 */
package com.dalvenor.huangwei.omnigif.localbrowse;

import android.view.Menu;
import android.view.MenuItem;

import com.dalvenor.huangwei.omnigif.R;
import com.dalvenor.huangwei.omnigif.data.GifLocalData;
import com.dalvenor.huangwei.recycleradapterview.SectionGridView;

public class GifContentGalleryFragment extends GifSectionsGridFragment implements
							GifLocalData.GifLocalDataListener, SectionGridView.OnSectionHeaderClickedListener, SectionGridView.OnSectionItemClickedListener {

	/**
	 * mGifLocalData is already set by the superclass field initializer during super(), so the
	 * collection can be bound here before any view exists.
	 */
	public GifContentGalleryFragment(){
		super();
		mLocalContents = mGifLocalData.getGifLocalContents();
	}

	@Override
	protected void loadLocalDataInBackgroundThrad() {
		mGifLocalData.loadGifContentsIfNeeded();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The shared mode-switch item is relabelled here so that it offers the list view.
		MenuItem item = menu.findItem(R.id.menu_item_switch_browsing_mode);
		item.setIcon(R.drawable.vic_menu_view_list);
		item.setTitle(R.string.browse_mode_list);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId == R.id.menu_item_switch_browsing_mode){
			// switch to folder browsing mode
			getGifMainActivity().switchToFragment(GifFileExplorerFragment.class);
			handled = true;
		}else{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected String getNoGifMessage() {
		return getString(R.string.no_local_gifs_message);
	}
}
