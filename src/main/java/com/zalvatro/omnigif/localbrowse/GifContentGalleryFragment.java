/*
 * Shows the local GIF collection in a sectioned grid. It takes its item list from the shared local
 * data when constructed, loads it through the data's load-if-needed call, and lets the user edit
 * selections in this view.
 */
package com.zalvatro.omnigif.localbrowse;

import com.zalvatro.android.widget.SectionGridView;
import com.zalvatro.omnigif.data.GifLocalData;
import com.zalvatro.omnigif.StringResourceIds;

public class GifContentGalleryFragment extends GifSectionsGridFragment implements SectionGridView.SectionHeaderClickListener,
        SectionGridView.SectionItemClickListener, GifLocalData.GifLocalDataListener {
    public GifContentGalleryFragment() {
        gifContents = localData.getGifLocalContents();
    }

    @Override
    protected boolean canEditSelection() {
        return true;
    }

    @Override
    protected void loadContents() {
        localData.loadGifContentsIfNeeded();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected String getEmptyMessage() {
        return getString(StringResourceIds.no_local_gifs_message);
    }
}
