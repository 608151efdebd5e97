/*
 * Shows the device's local GIFs grouped by folder in a sectioned grid, and switches between an
 * all-folders view and a single-folder view by swapping adapters on the same SectionGridView. In
 * the all-folders view each section is cut to a few rows, and the last visible cell carries a
 * count of hidden items. Tapping that cell or a header opens the folder, and going back restores
 * the saved scroll position. Multi-selection runs through SelectionActionModeCallback, whose
 * actions pass checked items or folders to thumbnailCache. A cut keeps its items until they are
 * pasted inside a folder view, and localData events re-notify the adapters.
 */
package com.zalvatro.omnigif.localbrowse;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.download.StringUtils;
import app.download.ViewUtils;

import com.zalvatro.android.widget.ChoiceRecyclerView;
import com.zalvatro.android.widget.GroupedItemAdapter;
import com.zalvatro.android.widget.SectionGridView;
import com.zalvatro.android.widget.SelectableItem;
import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.AttrIds;
import com.zalvatro.omnigif.data.GifContentFolder;
import com.zalvatro.omnigif.data.GifContentItem;
import com.zalvatro.omnigif.data.GifLocalData;
import com.zalvatro.omnigif.DrawableIds;
import com.zalvatro.omnigif.ViewIds;
import com.zalvatro.omnigif.IntegerIds;
import com.zalvatro.omnigif.LayoutIds;
import com.zalvatro.omnigif.MenuIds;
import com.zalvatro.omnigif.StringResourceIds;
import com.zalvatro.omnigif.view.GifGridHeaderView;
import com.zalvatro.omnigif.view.GifGridItemView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;

public abstract class GifSectionsGridFragment extends GifLocalBaseFragment implements SectionGridView.SectionHeaderClickListener, SectionGridView.SectionItemClickListener, GifLocalData.GifLocalDataListener {

    /**
     * Both values are recomputed by applyGridLayout; AllFoldersAdapter multiplies them to find the
     * cell that carries the hidden-item count.
     */
    private int numOfColumns;
    private int numOfLimitedRows;

    protected SectionGridView gridView;
    private TextView noGifMessage;

    /**
     * Holds the items from a cut while the paste toolbar is showing; hidePasteToolbar resets it to
     * null.
     */
    private ArrayList<GifContentItem> pendingPasteItems;
    private Toolbar pasteToolbar;

    /**
     * Paste needs a single open folder because currentFolder is the move target; in the
     * all-folders view only a snackbar is shown. Every click returns true, including ids that
     * match neither branch.
     */
    private Toolbar.OnMenuItemClickListener pasteMenuListener = new Toolbar.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // ViewIds' ids are not constant expressions, so they are compared with if/else.
            if (item.getItemId() == ViewIds.menu_list_item_context_paste) {
                    if (!isInFolderView()) {
                        OmniApp.makeSnackbarFromResource(gridView, StringResourceIds.gif_gridviwe_paste_only_inside_single_folder, true);
                    } else {
                        pasteItemsToFolder(pendingPasteItems, currentFolder);
                        hidePasteToolbar();
                    }
            } else if (item.getItemId() == ViewIds.menu_list_item_context_cancel) {
                    hidePasteToolbar();
            }
            return true;
        }
    };

    /**
     * Set by openFolder and never cleared by showAllFolders, so it can still point at the last
     * folder opened; the paste listener and the info menu check isInFolderView before using it.
     */
    protected GifContentFolder currentFolder;
    /**
     * Compared by identity against allFoldersAdapter in isInFolderView.
     */
    private BaseGridAdapter currentAdapter;

    //Defined a few adapters
    private AllFoldersAdapter allFoldersAdapter;
    /**
     * Non-null only while a folder is open; applyGridLayout and onSectionItemClicked use this null
     * test to tell which view is active.
     */
    private FolderContentAdapter folderAdapter;

    /**
     * Captured in openFolder just before the adapter swap and used in showAllFolders to return to
     * the same place in the folder list.
     */
    private int savedFirstVisible;
    private int savedScrollOffset;

    protected ActionMode actionMode;


    /**
     * Drops the pending items even when the toolbar was never created, so a new action mode, a
     * reload or a cancel all discard an unfinished cut.
     */
    private void hidePasteToolbar() {
        if (pasteToolbar != null) {
            pasteToolbar.setVisibility(View.GONE);
        }

        pendingPasteItems = null;
    }

    /**
     * Reads folderAdapter, so it must run after the adapter fields are updated. The row limit from
     * OmniApp applies only in the all-folders view; the folder view passes 0, and
     * FolderContentAdapter never marks a hidden-item cell there. Columns are re-read from
     * resources, so a configuration change can yield a different count.
     */
    private void applyGridLayout() {
        //The number of the rows when the folder is displayed in limit
        numOfLimitedRows = folderAdapter == null ? OmniApp.getFolderHeaderRows() : 0;

        // Number of columns is set in resources
        numOfColumns =  getResources().getInteger(IntegerIds.num_of_columns);

        gridView.setNumOfLimitedDisplayRowsForSection(numOfLimitedRows);
        gridView.setNumOfColumns(numOfColumns);
    }

    /**
     * Just a shortcut to load folder list
     */
    private void showAllFolders() {
        gridView.setAdapter(allFoldersAdapter);
        currentAdapter = allFoldersAdapter;

        //Back to the folder list adapter
        folderAdapter = null;
        // Runs after folderAdapter is nulled so that the row limit comes back for the folder list.
        applyGridLayout();

        //Restore the scroll position saved when the folder was opened
        if (savedFirstVisible > 0 || savedScrollOffset != 0) {
            // The guard skips the 0/0 pair, which is the top of the list and needs no scroll.
            gridView.scrollToPositionWithOffset(savedFirstVisible, savedScrollOffset);
        }
    }

    /**
     * Captured once when the fragment is built; every adapter, count and folder lookup in this
     * class reads from this source.
     */
    protected LocalBrowseSource gifContents = localData.getGifLocalContents();

    private void openFolder(String folderId) {
        // The position and the top pixel of its view are saved before the adapter is replaced,
        // because afterwards they describe the folder grid instead.
        savedFirstVisible = gridView.getFirstVisibleItemPosition();
        View firstChild = gridView.findViewByPosition(savedFirstVisible);
        savedScrollOffset = firstChild.getTop();

        currentFolder = gifContents.getGifFolder(folderId);
        //update the adapter
        folderAdapter = new FolderContentAdapter(currentFolder);
        gridView.setAdapter(folderAdapter);
        currentAdapter = folderAdapter;
        applyGridLayout();
    }

    /**
     * The toolbar is looked up, inflated and wired only on first use, with its new-folder entry
     * hidden; later calls just show it again and replace the pending list.
     */
    private void showPasteToolbar(ArrayList<GifContentItem> clips) {
        if (pasteToolbar == null) {
            pasteToolbar = rootView.findViewById(ViewIds.gridview_paste_toolbar);
            pasteToolbar.inflateMenu(MenuIds.menu_local_file_cut_paste);
            pasteToolbar.getMenu().findItem(ViewIds.menu_list_item_context_newfolder).setVisible(false);
            pasteToolbar.setOnMenuItemClickListener(pasteMenuListener);
        }

        pasteToolbar.setVisibility(View.VISIBLE);
        pendingPasteItems = clips;

        OmniApp.makeSnackbarFromResource(gridView, StringResourceIds.gif_gridview_paste_goto_target_folder, true);
    }

    private void openItemExternally(GifContentItem item) {
        // Hands the file path, content URI and display name to OmniApp's GIF activity.
        OmniApp.getInstance().startGifActivity(getActivity(), item.getFilePath(), item.getContentUri(), item.getDisplayName());

    }

    protected void openGifList(ArrayList<GifContentItem> items, int pos) {
        openGifListAt(items, pos, false);
    }

    /**
     * isStartInSlide is true only from onPageHidden's folder-header branch; the other callers go
     * through openGifList with false.
     */
    protected void openGifListAt(ArrayList<GifContentItem> items, int pos, boolean isStartInSlide) {
        OmniApp.getInstance().startPlaylistFromGifContents(getActivity(), items, pos, isStartInSlide);
    }

    protected void openItemWithAllItems(GifContentItem item) {
        // The source returns a list along with a count, and that count is passed on as the start
        // position in the playlist.
        LocalBrowseSource.ItemsResult result = gifContents.getAllItems(item);
        openGifList(result.items, result.count);
    }

    /**
     * position is the index inside the folder section, so it indexes the folder's item list; an
     * item with no containing folder is played as a one-item list.
     */
    protected void openItemInFolder(GifContentItem item, int position) {
        ArrayList<GifContentItem> items;
        if (item.getContainingFolder() != null) {
            items = item.getContainingFolder().getItems();
        } else {
            items = new ArrayList<>();
            items.add(item);
        }

        openGifList(items, position);
    }

    /**
     * Decides whether the cut item shows in the action mode; it is false here.
     */
    protected boolean canEditSelection() {
        return false;
    }
    
    @Override
    protected int getLayoutRes() {
        return LayoutIds.fragment_gif_content_gallery;
    }

    @Override
    protected void onContentLoaded() {
        gridView.setVisibility(View.VISIBLE);
        // A new adapter is built on every load, so a reload always returns to the all-folders view
        // and drops any open folder. The empty message depends on the total item count, not on the
        // folder count.
        allFoldersAdapter = new AllFoldersAdapter();
        showAllFolders();

        if (gifContents.getTotalItemCount() > 0) {
            showEmptyState(false);
        } else {
            showEmptyState(true);
        }
    }

    @Override
    protected void initViews() {
        //Find all the relative components
        gridView = (SectionGridView) rootView.findViewById(ViewIds.gridview_gifs);
        noGifMessage = (TextView) rootView.findViewById(ViewIds.gridview_no_gif_msg);
        loadingView = rootView.findViewById(ViewIds.local_content_loading_progress);

        //Apply Grid layout
        applyGridLayout();

        gridView.setOnSectionHeaderClickedListener(this);
        gridView.setOnSectionItemClickedListener(this);
        // createSelectionCallback also stores the callback in selectionCallback, which onPageShown
        // and onPageHidden read later.
        gridView.setChoiceMode(ChoiceRecyclerView.ChoiceMode.ChoiceModeMultiple, createSelectionCallback());
    }

    @Override
    protected void onLoadingStarted() {
        // The grid stays hidden until onContentLoaded makes it visible again.
        gridView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSectionItemClicked(SelectableItem item, int sectionIndex, int sectionItemIndex) {
        GifContentItem gif;
        // The item is read from whichever adapter is active, because section and item indexes mean
        // different things in the two views.
        if (folderAdapter == null) {
            gif = (GifContentItem)allFoldersAdapter.getChild(sectionIndex, sectionItemIndex);
        } else {
            gif = (GifContentItem)folderAdapter.getChild(sectionIndex, sectionItemIndex);
        }

        // Only the cut-off last cell of a limited section has a count above zero. For example,
        // with 3 columns, 2 limited rows and a 10-item folder, cell 5 holds 4, so tapping it opens
        // the folder instead of playing that GIF.
        if (gif.getMoreItemsInFolder() > 0) {
            openFolder(gif.getBuketID()); //Open the folder if the item should be limited by the folder
        } else {
            if (isInFolderView()) {
                openItemInFolder(gif, sectionItemIndex);
            } else {
                openItemWithAllItems(gif);

            }
        }
    }

    /**
     * Returns false and changes nothing when the order is unchanged. Otherwise it saves the order,
     * re-sorts the source and refreshes both adapters; true tells the caller to rebuild the
     * options menu so the check icon moves.
     */
    public boolean changeSortOrder(int order) {

        if (order != OmniApp.getLocalItemSortMethod()) {
            OmniApp.setLocalItemSortMethod(order);
            gifContents.sortLocalItems();
            allFoldersAdapter.notifyDataChanged();
            if (folderAdapter != null) {
                folderAdapter.notifyDataChanged();
            }

            return true;
        }
        return false;
    }

    public void clearSectionSelection() {
        // Ends the selection through the grid; onDestroyActionMode then resets the menu and search
        // state.
        gridView.finishActionMode();
    }

    /**
     * Force the loader to reload all data
     */
    public void forceReload() {
        OmniApp.crashlyticsLog("SectionGridFragment: force reload");

        //Mark all data dirty so that everything is reloaded
        localData.markAllNeedReload();
        gridView.setVisibility(View.INVISIBLE);
        hidePasteToolbar();

        loadContentsAsync();
    }

    protected SectionGridView.ActionModeListener createSelectionCallback() {
        // The assignment both stores and returns the callback; an override must still fill
        // selectionCallback because onPageShown and onPageHidden use that field.
        return selectionCallback = new SelectionActionModeCallback();
    }

    protected String getEmptyMessage() {
        return "";
    }

    protected int getFolderIconRes() {
        return DrawableIds.vic_folder;
    }

    /**
     * Before the first load both fields are null and equal, so this reports the all-folders view.
     */
    protected boolean isInFolderView() {
        return currentAdapter != allFoldersAdapter;
    }

    @Override
    public void onSectionHeaderClicked(SelectableItem item, int sectionIndex) {
        //Only allow clicking the header when view is header list
        if (isInFolderView() ) {
            return;
        }

        GifContentFolder folder = gifContents.getGifFolder(sectionIndex);
        openFolder(folder.getFolderBuketID());
    }

    protected void pasteItemsToFolder(ArrayList<GifContentItem> items, GifContentFolder targetFolder) {
        // Only starts the move; the grid refreshes later when onLocalGifFileMoveComplete calls
        // refreshAfterChange.
        thumbnailCache.moveItems(items, targetFolder);
    }

    protected void refreshAfterChange() {
        allFoldersAdapter.notifyDataChanged();
        if (isInFolderView()) {
            folderAdapter.notifyDataChanged();
            // getChildType returns the item count in these adapters, so 0 means the open folder is
            // now empty and the view falls back to the folder list.
            if (folderAdapter.getChildType(0) == 0) { //Folder is empty, back to all folders
                showAllFolders();
            }
        } else {
            // Reaching zero folders shows the empty message; this path never hides it.
            if (gifContents.getFoldersCount() == 0) {
                showEmptyState(true);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Before the first load there is no adapter to re-lay out; initViews already applied the
        // layout.
        if (contentLoaded) {
            applyGridLayout();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment lifetime and removed in onDestroy, not tied to the
        // view.
        localData.registerGifDataListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuIds.menu_fragment_local_browse, menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        localData.unregisterGifDataListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends any active selection before the view goes.
        clearSectionSelection();
    }

    @Override
    public void onLocalGifAddedOrDeleted() {
        refreshAfterChange();
    }

    @Override
    public void onLocalGifFavoriteFlagUpdateComplete() {
        // A favourite flag only changes how a cell is bound, so refreshing the current adapter is
        // enough.
        currentAdapter.notifyDataChanged();
    }

    @Override
    public void onLocalGifFileMoveComplete() {
        refreshAfterChange();
    }

    @Override
    public void onLocalGifFileRenameComplelte(boolean succ, String errMsg) {
        // A failed rename leaves the grid as it is; errMsg is not used here.
        if (succ) {
            currentAdapter.notifyDataChanged();
        }
    }

    @Override
    public void onLocalGifFolderBlockedComplete(int blocked) {
        // An open folder may have just been blocked, so the folder view returns to the list; the
        // list view only needs a refresh.
        if (isInFolderView()) {
            showAllFolders();
        } else {
            currentAdapter.notifyDataChanged();
        }

        Snackbar blockSnackbar = Snackbar
                .make(gridView,
                        getString(StringResourceIds.folder_block_complete_notification, blocked),
                        Snackbar.LENGTH_LONG);

        // The snackbar background takes the theme's primary color, read from the activity.
        blockSnackbar.getView().setBackgroundColor(ViewUtils.getThemeColor(getActivity(), AttrIds.colorPrimary));
        blockSnackbar.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Do nothing before the loading is completed
        if (!contentLoaded) {
            return true;
        }

        int menuId = item.getItemId();

        if (menuId == ViewIds.menu_item_sync) {
            forceReload();
            return true;
        } else if (menuId == ViewIds.menu_item_sort_name_a2z ||
                menuId == ViewIds.menu_item_sort_name_z2a ||
                menuId == ViewIds.menu_item_sort_date_a2z ||
                menuId == ViewIds.menu_item_sort_date_z2a ||
                menuId == ViewIds.menu_item_sort_size_a2z ||
                menuId == ViewIds.menu_item_sort_size_z2a) {
            // getSortOrder maps the six sort menu ids to an order value; the menu is invalidated
            // only when the order actually changes.
            int newSortOrder = getSortOrder(menuId);

            if (changeSortOrder(newSortOrder)) {
                getActivity().invalidateOptionsMenu();
            }
            return true;

        } else if (item.getItemId() == ViewIds.menu_item_info) {
            long itemCount, folderCount;
            long folderSize;

            // In the folder view the counts describe just the open folder, so the folder count is
            // 1; otherwise they are totals over the source. This branch falls through to return
            // false.
            if (isInFolderView()) {
                folderCount = 1;
                itemCount = currentFolder.getItemCount();
                folderSize = currentFolder.getFolderSize();
            } else {
                folderCount = gifContents.getFoldersCount();
                itemCount = gifContents.getTotalItemCount();
                folderSize = gifContents.getTotalItemSize();
            }

            String msg = getString(StringResourceIds.gif_content_statistics, folderCount, itemCount, StringUtils.formatFileSize(folderSize));
            OmniApp.makeSnackbar(rootView, msg, true);
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the addOnScrollListener call in onResume, so the listener is attached at
        // most once while the fragment is visible.
        gridView.removeOnScrollListener(scrollStateListener);
    }

    private RecyclerView.OnScrollListener scrollStateListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            Log.d("GifSectionGrid", "onScrollStateChanged() called with: recyclerView = [" + recyclerView + "], newState = [" + newState + "]");
            // Dragging and settling both count as scrolling. The menu is rebuilt when a drag
            // starts and when scrolling stops; settling follows dragging, so the hidden state
            // already holds then.
            isScrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_IDLE) {
                getMainActivity().invalidateOptionsMenu();
            }
        }
    };
    
    protected boolean isScrolling;

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // While scrolling, every item is hidden, and the sort check is skipped because it would
        // look up a hidden item.
        if (isScrolling) {
            //Hide all the menu items
            int size = menu.size();
            for (int i = 0; i < size; ++i) {
                MenuItem item = menu.getItem(i);
                item.setVisible(false);
            }

            return;
        }

        //Mark the current selected item
        MenuItem item = menu.findItem(getSortMenuId(OmniApp.getLocalItemSortMethod()));
        item.setIcon(DrawableIds.vic_menu_check_circle);
    }

    @Override
    public void onResume() {
        super.onResume();

        OmniApp.setNavigationMode(1);

        gridView.requestFocus();
        gridView.addOnScrollListener(scrollStateListener);

        // If an action mode is still active, restore the menu, search and page icon the same way
        // onItemCheckedStateChanged sets them from the checked count.
        if (actionMode != null) {
            setShowMenu(true);
            setShowSearch(gridView.getCheckedSectionItemCount() > 0);
            setPageIndex(gridView.getCheckedSectionItemCount() > 1 ? DrawableIds.vic_merge_file : DrawableIds.vic_edit_image);
        }
    }


    protected void setEmptyViewTouchListener(View.OnTouchListener touchListener) {
        noGifMessage.setOnTouchListener(touchListener);
    }

    /**
     * Decides whether the block item is visible when folder headers are checked; it is true here.
     */
    protected boolean canSetAsWallpaper() {
        return true;
    }

    @Override
    protected void onPermissionGranted() {
        loadContentsAsync();
    }

    /**
     * Decides whether the edit item is visible when exactly one cell is checked.
     */
    protected boolean canShowSingleEdit() {
        return true;
    }

    /**
     * Decides whether either star item is visible in the action mode.
     */
    protected boolean canToggleFavorite() {
        return true;
    }

    protected void showEmptyState(boolean empty) {
        setEmptyMessage(empty, getEmptyMessage());
    }

    @Override
    public boolean canGoBack() {
        // Back from a folder returns to the list and consumes the event; in the list it returns
        // false so the caller handles back.
        if (isInFolderView()) {
            showAllFolders();
            return true;
        }

        return false;
    }

    protected void setEmptyMessage(boolean empty, String message) {
        if (empty) {
            // Showing the empty message also hides the loading indicator; hiding the message uses
            // INVISIBLE, so it keeps its layout space.
            setLoadingVisible(false);
            noGifMessage.setText(message);
            noGifMessage.setVisibility(View.VISIBLE);
        } else {
            noGifMessage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPageShown() {
        // 201 is the view type given to item cells in onCreateChildViewHolder, and 200 is the one
        // for headers. The playlist is either the checked cells or every item of the checked
        // folders, and it starts at index 0.
        ArrayList<GifContentItem> gifItems = gridView.getChoiceModeItemType() == 201 ? selectionCallback.collectCheckedItems() : selectionCallback.collectCheckedHeaderItems();
        openGifList(gifItems, 0);

        clearSectionSelection();
    }

    @Override
    public void onPageHidden() {
        //If single item is selected, go to edit, if more, merge them
        if (gridView.getChoiceModeItemType() == 201) {
            ArrayList<GifContentItem> items = selectionCallback.collectCheckedItems();
            if (items.size() == 1) {
                GifContentItem item = items.get(0);
                if (item.isGif()) {
                    showEditDialog(() -> openItemExternally(item),  () -> getMainActivity().openFile(item.getFilePath()) );
                } else {
                    openItemExternally(item);
                }
            } else {
                // Any count other than one goes to the merge, as an array of File objects built
                // from the item paths; the merge also gets clearSectionSelection as its callback.
                File[] files = new File[items.size()];
                for (int i = 0; i < files.length; ++i) {
                    files[i] = new File(items.get(i).getFilePath());
                }

                getMainActivity().mergeGifFiles(files,  this::clearSectionSelection);
            }
        } else { //Open selection in slide mode
            openGifListAt(selectionCallback.collectCheckedHeaderItems(), 0, true);

        }

        // Runs on every branch, so the selection ends once the action has been started.
        clearSectionSelection();
    }


    /**
     * Each section is one folder of the source at the same index, and getChildType returns that
     * folder's item count.
     */
    private class AllFoldersAdapter extends BaseGridAdapter {
        @Override
        public int getChildType(int section) {
            return gifContents.getGifFolder(section).getItemCount();
        }

        @Override
        public int getGroupCount() {
            return gifContents.getFoldersCount();
        }

        @Override
        public Object getGroup(int section) {
            return gifContents.getGifFolder(section);
        }

        @Override
        public Object getChild(int section, int pos) {
            return gifContents.getGifFolder(section).getItem(pos);
        }

        @Override
        public void onBindGroupViewHolder(SelectableItem holder, int section) {
            GifContentFolder folder = gifContents.getGifFolder(section);
            ((GridViewHolder)holder).bindFolderHeader(folder);
        }

        @Override
        public void onBindChildViewHolder(SelectableItem holder, int section, int pos) {
            GifContentItem item = gifContents.getGifFolder(section).getItem(pos);
            // total is the last shown cell plus one. For example, with 4 columns and 2 rows, total
            // is 8; an 11-item folder gets 3 on cell 7. Every other cell is reset because the item
            // objects outlive a bind and may still carry an earlier count. With 0 rows no position
            // equals -1, so all cells are reset.
            int total = numOfColumns * numOfLimitedRows;
            int itemInSection = getChildType(section);

            if (itemInSection > total && pos == total - 1) { //Meaning there are more item than screen can show
                item.setMoreItemsInFolder(itemInSection - total);
            } else {
                item.setMoreItemsInFolder(0); //Reset
            }
            ((GridViewHolder)holder).bindItem(item);
        }
    }

    /**
     * Wraps a single folder as one section; the section arguments are ignored.
     */
    private class FolderContentAdapter extends BaseGridAdapter {

        private GifContentFolder folder;

        public FolderContentAdapter(GifContentFolder folder) {
            this.folder = folder;
        }

        @Override
        public int getChildType(int section) {
            return folder.getItemCount();
        }

        @Override
        public int getGroupCount() {
            return 1;
        }

        @Override
        public Object getGroup(int section) {
            return folder;
        }

        @Override
        public Object getChild(int section, int pos) {
            return folder.getItem(pos);
        }

        @Override
        public void onBindGroupViewHolder(SelectableItem holder, int section) {
            ((GridViewHolder)holder).bindFolderHeader(folder);
        }

        @Override
        public void onBindChildViewHolder(SelectableItem holder, int section, int pos) {
            GifContentItem item = folder.getItem(pos);
            //We don't want to limit the layout here then the number will be zero
            item.setMoreItemsInFolder(0);
            ((GridViewHolder)holder).bindItem(item);
        }
    }

    /**
     * The same holder class serves headers and cells; the bind method that is called decides how
     * itemView is cast.
     */
    private class GridViewHolder  extends SelectableItem implements View.OnClickListener {

        public GridViewHolder(ViewGroup parent, View layout, int viewType) {
            super(parent, layout);
            this.checkIconResId = DrawableIds.vic_menu_check_circle;
        }

        public void bindFolderHeader(Object item) {
            GifContentFolder folder = (GifContentFolder)item;

            GifGridHeaderView gridHeader = (GifGridHeaderView) itemView;
            gridHeader.setImage(getFolderIconRes());
            gridHeader.setText(folder.getDisplayPath());
        }

        public void bindItem(Object item) {

            GifContentItem gif =  (GifContentItem)item;
            GifGridItemView gridItem = (GifGridItemView) itemView;
            gridItem.setItemContent(gif);

            // The holder is the favourite-flag click listener, and its onClick toggles the checked
            // state of this cell.
            gridItem.setOnFavoriteFlagOnClickListenter(this);
        }


        @Override
        public void onClick(View view) {
            // The cell's adapter position is the key the grid uses for its checked state.
            int pos = getPosition();

            boolean isChecked = gridView.isItemChecked(pos);
            gridView.setItemChecked(pos, !isChecked);
        }
    }

    private abstract class BaseGridAdapter extends GroupedItemAdapter {
        @Override
        public GridViewHolder onCreateGroupViewHolder(ViewGroup parent) {
            View layout = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.gif_grid_header, parent, false);

            // 200 and 201 are the view types that getChoiceModeItemType is later compared against
            // to tell header selection from cell selection.
            return new GridViewHolder(parent, layout, 200);
        }

        @Override
        public GridViewHolder onCreateChildViewHolder(ViewGroup parent) {
            View layout = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.gif_grid_item_activable, parent, false);

            return new GridViewHolder(parent, layout, 201);
        }
    }

    /**
     * The menu items are looked up once in onCreateActionMode and then shown or hidden on each
     * check change.
     */
    public class SelectionActionModeCallback implements  SectionGridView.ActionModeListener {

        protected MenuItem editItem;
        protected MenuItem starOnItem;
        protected MenuItem starOffItem;
        protected MenuItem blockItem;
        protected MenuItem cutItem;
        protected MenuItem deleteItem;

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            // Starting a selection drops any pending cut; the fragment's actionMode field is what
            // onResume checks to restore the menu.
            hidePasteToolbar();

            GifSectionsGridFragment.this.actionMode = actionMode;
            ViewUtils.setActionModeStyle(getActivity(), true);
            GifSectionsGridFragment.this.setLoading(true);

            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(MenuIds.menu_local_browse_content_grid_context, menu);

            editItem = menu.findItem(ViewIds.menu_list_item_context_edit);
            starOnItem = menu.findItem(ViewIds.menu_list_item_context_star_on);
            starOffItem = menu.findItem(ViewIds.menu_list_item_context_star_off);
            blockItem = menu.findItem(ViewIds.menu_list_item_context_block);
            cutItem = menu.findItem(ViewIds.menu_list_item_cut);
            deleteItem = menu.findItem(ViewIds.menu_list_item_context_delete);

            actionMode.setTitle(StringResourceIds.context_mode_title);
            setTabIndex(DrawableIds.vic_play_arrow_smallpading);
            setShowMenu(true);
            setPageIndex(DrawableIds.vic_edit_image);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return true;
        }

        /**
         * Flattens every item of each checked folder, in folder order; no checked headers gives an
         * empty list.
         */
        protected ArrayList<GifContentItem> collectCheckedHeaderItems() {
            ArrayList<GifContentItem> gifItems = new ArrayList<>();
            Object[] headers = gridView.getCheckedSectionHeaders();
            if (headers != null) {
                for (int i = 0, n = headers.length; i < n; ++i) {
                    GifContentFolder folder = (GifContentFolder) headers[i];
                    for (int j = 0; j < folder.getItemCount(); ++j) {
                        gifItems.add(folder.getItem(j));
                    }
                }
            }

            return gifItems;
        }

        /**
         * Returns the checked cells in the order the grid reports them, or an empty list when none
         * are checked.
         */
        protected ArrayList<GifContentItem> collectCheckedItems() {
            ArrayList<GifContentItem> gifItems = new ArrayList<>();
            Object[] items = gridView.getCheckedSectionItems();
            if (items != null) {
                for (int i = 0, n = items.length; i < n; ++i) {
                    GifContentItem item = (GifContentItem)items[i];
                    gifItems.add(item);
                }
            }

            return gifItems;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {

            int id = item.getItemId();
            if (id == ViewIds.menu_list_item_context_block) {
                // Blocking applies only when folder headers are checked; with cells checked the
                // click does nothing but end the mode.
                if (gridView.getChoiceModeItemType() == 200) {
                    Object[] folders = gridView.getCheckedSectionHeaders();
                    thumbnailCache.showBlockFolders(folders);
                }
            } else {
                ArrayList<GifContentItem> items;
                // Other actions work on the checked cells, or on all items of the checked folders
                // when headers are selected.
                if (gridView.getChoiceModeItemType() == 201) {
                     items = collectCheckedItems();
                } else {
                    items = collectCheckedHeaderItems();
                }

                if (id == ViewIds.menu_list_item_context_delete) {
                    thumbnailCache.confirmDeleteItems(items);
                } else if (id == ViewIds.menu_list_item_context_set_private) {
                    thumbnailCache.confirmSetPrivate(items);
                } else if (id == ViewIds.menu_list_item_context_edit) {
                        // Edit is visible only when exactly one cell is checked and never for
                        // headers, so the list holds that one item.
                        thumbnailCache.renameGifItem(items.get(0));
                } else if (id == ViewIds.menu_list_item_context_star_on) {
                    thumbnailCache.setFavorite(items, true);
                } else if (id == ViewIds.menu_list_item_context_star_off) {
                    thumbnailCache.setFavorite(items, false);
                } else if (id == ViewIds.menu_list_item_cut) {
                    showPasteToolbar(items);
                }
            }

            // The action mode ends after any item, including ids that no branch matches.
            actionMode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Undoes the style, loading, menu and search changes made during the selection, and
            // clears actionMode so onResume does not restore them.
            ViewUtils.setActionModeStyle(getActivity(), false);
            GifSectionsGridFragment.this.setLoading(false);
            GifSectionsGridFragment.this.setShowMenu(false);
            GifSectionsGridFragment.this.setShowSearch(false);

            GifSectionsGridFragment.this.actionMode = null;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onItemCheckedStateChanged(ActionMode actionMode, int i, int i1, long l, boolean b) {
            // Block applies only to folders, so it is hidden as soon as a cell's state changes.
            blockItem.setVisible(false);
            cutItem.setVisible(canEditSelection());

            //Get the current selected item count
            int count = gridView.getCheckedSectionItemCount();
            setShowSearch(true);
            setPageIndex(count > 1 ? DrawableIds.vic_merge_file : DrawableIds.vic_edit_image);

            // Edit is offered only for a single cell; 0 clears the subtitle and more than one
            // shows a count such as "X 3".
            switch(count) {
                case 0:
                    actionMode.setSubtitle(null);
                    break;

                case 1:
                    actionMode.setSubtitle("X 1");
                    editItem.setVisible(canShowSingleEdit());
                    break;

                default:
                    actionMode.setSubtitle(String.format("X %d", count));   //When multiple item selected, hide edit
                    editItem.setVisible(false);
            }

            //User may select more than one file. Some of selected file might be favorite, while others aren't
            Object[] items = gridView.getCheckedSectionItems();
            int favoirteCount = 0;

            if (items != null) {
                for (Object o: items) {
                    GifContentItem g = (GifContentItem) o;
                    if (g.isFavorite()) {
                        ++favoirteCount;
                    }
                }
            }

            if (canToggleFavorite()) {
                //Show different menu according to the favorite state, if the state mixed, show both
                if (favoirteCount == count) {
                    starOffItem.setVisible(true);
                    starOnItem.setVisible(false);
                } else if (favoirteCount == 0) {
                    starOffItem.setVisible(false);
                    starOnItem.setVisible(true);
                } else {
                    starOffItem.setVisible(true);
                    starOnItem.setVisible(true);
                }
            } else {
                starOnItem.setVisible(false);
                starOffItem.setVisible(false);
            }

        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onHeaderCheckedStateChanged(ActionMode actionMode, int sectionIndex, long bucketId, boolean isChecked) {
            //Only the block item applies to selected folders
            editItem.setVisible(false);
            starOnItem.setVisible(false);
            starOffItem.setVisible(false);
            blockItem.setVisible(canSetAsWallpaper());
            cutItem.setVisible(false);

            setShowSearch(true);
            setPageIndex(DrawableIds.vic_projector_on);
            actionMode.setSubtitle(String.format("X %d", gridView.getCheckedSectionHeaderCount()));
        }
    };

    /**
     * Filled by createSelectionCallback during initViews and read by onPageShown and onPageHidden.
     */
    protected SelectionActionModeCallback selectionCallback;
}
