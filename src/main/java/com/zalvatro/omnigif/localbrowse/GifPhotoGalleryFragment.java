/*
 * Shows local photos in the sectioned grid, loading them through the shared local data and logging
 * a browse event once they have loaded. Single edit, favourite toggling and wallpaper are switched
 * off, the sort-method menu item is hidden, and a calendar icon marks folders. Favourite-flag
 * updates still refresh the grid.
 */
package com.zalvatro.omnigif.localbrowse;

import android.view.Menu;

import com.zalvatro.android.widget.SectionGridView;
import com.zalvatro.omnigif.data.GifLocalData;
import com.zalvatro.omnigif.DrawableIds;
import com.zalvatro.omnigif.ViewIds;
import com.zalvatro.omnigif.StringResourceIds;
import app.download.Analytics;

public class GifPhotoGalleryFragment extends GifSectionsGridFragment implements SectionGridView.SectionHeaderClickListener,
        SectionGridView.SectionItemClickListener, GifLocalData.GifLocalDataListener {
    public GifPhotoGalleryFragment() {
        this.gifContents = this.localData.getLocalPhotos();
    }

    @Override
    protected String getTitle() {
        return getString(StringResourceIds.local_photos);
    }

    @Override
    protected void loadContents() {
        this.localData.loadLocalPhotos();
    }

    @Override
    protected void onContentLoaded() {
        super.onContentLoaded();
        Analytics.logEvent("LocalBrowse", "BrowsePhotos", "", 1L);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected boolean canShowSingleEdit() {
        return false;
    }

    @Override
    protected boolean canToggleFavorite() {
        return false;
    }

    @Override
    protected boolean canSetAsWallpaper() {
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The base menu setup runs first, so the sort-switch item can be hidden after it.
        super.onPrepareOptionsMenu(menu);
        menu.findItem(ViewIds.menu_item_switch_sort_method).setVisible(false);
    }

    @Override
    protected String getEmptyMessage() {
        return this.getString(StringResourceIds.no_photos_message);
    }

    @Override
    protected int getFolderIconRes() {
        return DrawableIds.vic_calendar;
    }

    @Override
    public void onLocalGifFavoriteFlagUpdateComplete() {
        // The refresh runs on flag updates even though favourites cannot be toggled from this
        // view.
        refreshAfterChange();
    }
}
