/*
 * Shows only favourited local items in the sectioned grid, loading favourites from the shared
 * local data and logging a browse event once they have loaded. Opening an item builds a list of
 * the favourites in its folder, or just the item when it has no folder, and passes that list to
 * the viewer with the tapped index. A favourite-flag change refreshes the grid.
 */
package com.zalvatro.omnigif.localbrowse;

import com.zalvatro.android.widget.SectionGridView;
import com.zalvatro.omnigif.data.GifContentItem;
import com.zalvatro.omnigif.data.GifLocalData;
import com.zalvatro.omnigif.DrawableIds;
import com.zalvatro.omnigif.StringResourceIds;
import app.download.Analytics;

import java.util.ArrayList;

public class GifFavouriteGalleryFragment extends GifSectionsGridFragment implements SectionGridView.SectionHeaderClickListener,
        SectionGridView.SectionItemClickListener, GifLocalData.GifLocalDataListener {
    public GifFavouriteGalleryFragment() {
        gifContents = localData.getLocalFavourites();
    }

    @Override
    protected void openItemInFolder(GifContentItem item, int originalIndex) {
        ArrayList<GifContentItem> items;
        if (item.getContainingFolder() != null) {
            items = new ArrayList<>();
            // Siblings that are not favourites are dropped, so the list passed on can be shorter
            // than the folder's full item list.
            for (GifContentItem i : item.getContainingFolder().getItems()) {
                if (i.isFavorite()) {
                    items.add(i);
                }
            }
        } else {
            // Without a containing folder the viewer gets a one-item list.
            items = new ArrayList<>();
            items.add(item);
        }
        openGifList(items, originalIndex);
    }

    @Override
    protected String getTitle() {
        return getString(StringResourceIds.my_favorite);
    }

    @Override
    protected void loadContents() {
        localData.loadLocalFavouriteContents();
    }

    @Override
    protected void onContentLoaded() {
        super.onContentLoaded();
        Analytics.logEvent("LocalBrowse", "BrowseFavourite", "", 1L);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected boolean canSetAsWallpaper() {
        return false;
    }

    @Override
    protected String getEmptyMessage() {
        return getString(StringResourceIds.no_favroite_gifs_message);
    }

    @Override
    protected int getFolderIconRes() {
        return DrawableIds.vic_folder_star;
    }

    /**
     * A flag change can alter which items belong in this view, so the grid is refreshed.
     */
    @Override
    public void onLocalGifFavoriteFlagUpdateComplete() {
        refreshAfterChange();
    }
}
