/*
 * Photo variant of the sectioned grid fragment: binds the shared contents to GifLocalData's
 * photos, loads photos on the background path and reports a browse event when loading ends. It
 * turns off the star, edit and folder-block options, puts a calendar icon on section headers, and
 * in the options menu hides the browsing-mode and sort switches while showing info.
 */
package com.dalvenor.huangwei.omnigif.localbrowse;

import android.view.Menu;

import com.dalvenor.huangwei.omnigif.R;
import com.dalvenor.huangwei.omnigif.data.GifLocalData;
import com.dalvenor.huangwei.recycleradapterview.SectionGridView;
import com.dalvenor.huangwei.util.GoogleAnalyticsHelper;

public class GifPhotoGalleryFragment extends GifSectionsGridFragment implements GifLocalData.GifLocalDataListener,
                                                                            SectionGridView.OnSectionHeaderClickedListener,
                                                                            SectionGridView.OnSectionItemClickedListener {

    public GifPhotoGalleryFragment() {
        // Binds mLocalContents to the photo collection before any load runs.
        mLocalContents = mGifLocalData.getLocalPhotos();
    }

    @Override
    protected void loadLocalDataInBackgroundThrad() {
        mGifLocalData.loadLocalPhotos();
    }

    @Override
    protected void onFinishLoadingLocalData() {
        super.onFinishLoadingLocalData();
        // Sends one analytics event, value 1, per completed load.
        GoogleAnalyticsHelper.reportEvent("LocalBrowse", "BrowsePhotos", "", 1L);
    }

    @Override
    protected boolean shouldShowStarOnOffOption() {
        return false;
    }

    @Override
    protected boolean shouldShowItemEditOption() {
        return false;
    }

    @Override
    protected boolean shouldShowFolderBlockOption() {
        return false;
    }

    @Override
    protected int getSectionHeaderIconRes() {
        return R.drawable.vic_calendar;
    }

    @Override
    protected String getFragmentTitle() {
        return getString(R.string.local_photos);
    }

    @Override
    protected String getNoGifMessage() {
        return getString(R.string.no_photos_message);
    }

    @Override
    public void onLocalGifFavoriteFlagUpdateComplete() {
        // A favourite change is handled as a change in content count so the grid refreshes.
        onLocalContentsNumberChanged();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Super runs first, so these visibility settings override whatever it set.
        super.onPrepareOptionsMenu(menu);

        menu.findItem(R.id.menu_item_switch_browsing_mode).setVisible(false);
        menu.findItem(R.id.menu_item_switch_sort_method).setVisible(false);
        menu.findItem(R.id.menu_item_info).setVisible(true);
    }

}
