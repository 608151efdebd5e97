/*
 * Shows the device's local GIFs in a sectioned grid and switches between two adapters: an
 * all-folders view, where each folder is one section with a limited number of rows, and a
 * single-folder view that lists one whole folder. Both adapters read the shared mLocalContents
 * live. mCurrentAdapter records which one is on the grid, and the mode checks compare against it.
 * Loading runs through the base fragment: onNecessaryPermissionsGranted starts it,
 * onStartLoadingLocalData hides the grid, and onFinishLoadingLocalData builds a fresh all-folders
 * adapter. GifLocalData callbacks refresh the shown adapter after deletes, moves, renames,
 * favorite changes and folder blocks. A multiple-choice action mode lets the user pick items or
 * folder headers and hands them to mGifContextOperationHelper or the GIF viewer.
 */
package com.dalvenor.huangwei.omnigif.localbrowse;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvenor.huangwei.omnigif.GifBaseActivity;
import com.dalvenor.huangwei.omnigif.OmniApp;
import com.dalvenor.huangwei.omnigif.R;
import com.dalvenor.huangwei.omnigif.data.GifContentFolder;
import com.dalvenor.huangwei.omnigif.data.GifContentItem;
import com.dalvenor.huangwei.omnigif.data.GifLocalData;
import com.dalvenor.huangwei.omnigif.view.GifGridHeaderView;
import com.dalvenor.huangwei.omnigif.view.GifGridItemView;
import com.dalvenor.huangwei.recycleradapterview.AdapterViewHolder;
import com.dalvenor.huangwei.recycleradapterview.RecyclerAdapterViewBase;
import com.dalvenor.huangwei.recycleradapterview.SectionGridAdapter;
import com.dalvenor.huangwei.recycleradapterview.SectionGridView;
import com.dalvenor.huangwei.util.DisplayUtils;
import com.dalvenor.huangwei.util.StringUtils;

import java.util.ArrayList;

/**
 * Abstract base for local browsing screens. Subclasses can override getNoGifMessage,
 * getSectionHeaderIconRes and the shouldShow* hooks to change the empty-state text, the header
 * icon and which context actions appear.
 */
public abstract class GifSectionsGridFragment extends GifLocalBaseFragment
        implements GifLocalData.GifLocalDataListener, SectionGridView.OnSectionHeaderClickedListener,
        SectionGridView.OnSectionItemClickedListener {

    @SuppressWarnings("unused")
    private static final String TAG = "GifSectionGrid";

    /**
     * Fetched once in the constructor and kept. The adapters query it on every call rather than
     * copying it, so sorting or changing it in place shows up after a notifyDataSetChanged.
     */
    protected IContentCategory mLocalContents;

    /**
     * Holds whichever adapter is set on the grid. isBrowsingSingleFolder compares it by identity
     * with mAllFoldersAdapter to tell the mode.
     */
    private GifSectionsBaseGridAdapter mCurrentAdapter;
    private GifSectionsGridAdapterAllFolders mAllFoldersAdapter;
    /**
     * Non-null only while a folder is open, because showAllFoldersGridView sets it back to null.
     * resetNumOfColumsAndDisplayRows and onSectionItemClicked use its nullness to tell the mode.
     */
    private GifSectionsGridAdapterSingleFolder mSingleFolderAdapter;

    protected SectionGridView mGridView;
    private TextView mTextNoLocalGifContent;

    /**
     * Read by GifSectionsGridAdapterAllFolders.onBindSectionItem to work out how many cells a
     * section shows, so both values must be set before any binding.
     */
    private int mCurrentColumnNum;
    private int mCurrentDisplayRowNum;

    protected GifContentFolder mCurrentSingleFolder;
    /**
     * Scroll position and pixel offset of the first visible cell in all-folders mode. They are
     * captured just before a folder is opened and replayed when returning to all folders.
     */
    private int mFirstItemIndexOfAllFolderModeBeforeEnterSingleFolderMode;
    private int mFirstItemViewTopOfAllFolderModeBeforeEnterSingleFolderMode;

    /**
     * Assigned in onCreateActionMode so that onClickFloatingActionButton can end the mode after
     * launching the viewer.
     */
    protected ActionMode mActionMode;
    protected GifCotentGridActionModeListener mActionModeListener;

    public GifSectionsGridFragment() {
        super();
        // Runs after the superclass constructor, which is where mGifLocalData is read from here.
        mLocalContents = mGifLocalData.getGifLocalContents();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the unregister in onDestroy, so GifLocalData callbacks arrive for the whole
        // life of the fragment, even while its view is destroyed.
        mGifLocalData.registerGifDataListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        OmniApp.setNavigationMode(1);
        // mGridView is bound in onRootLayoutInflated, so this relies on the view having been
        // created before resume.
        mGridView.requestFocus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mGifLocalData.unregisterGifDataListener(this);
    }

    @Override
    public boolean onBackPressed() {
        // Back from a single folder returns to the all-folders grid and consumes the press.
        boolean handled = false;
        if (isBrowsingSingleFolder()) {
            showAllFoldersGridView();
            handled = true;
        }

        // Already in all folders mode: leave the back press to the system.
        return handled;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops choice mode together with the view so the action mode does not outlive the grid it
        // was selecting from.
        finishActionMode();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The column count comes from an integer resource that can differ per configuration, such
        // as orientation, so it is re-read and re-applied here.
        resetNumOfColumsAndDisplayRows();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_local_browse, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Looks up the menu item for the stored sort method and marks it with the check icon.
        // changeItemSortMethod triggers a menu invalidate so the mark moves when the method
        // changes.
        MenuItem item = menu.findItem(getMenuItemIdBySortMethod(OmniApp.getLocalContentSortMethod()));
        item.setIcon(R.drawable.vic_menu_check_circle);
    }

    @Override
    protected void onNecessaryPermissionsGranted() {
        startLocalDataBackgroundLoadingTask();
    }

    @Override
    public boolean onClickFloatingActionButton() {
        // The floating button is made visible only inside the action mode, so mActionMode and
        // mActionModeListener are set when this runs. Picked items are used as they are, while
        // picked folders are expanded into all their items. The viewer opens at index 0 of that
        // list, and then the mode is finished.
        ArrayList<GifContentItem> selectedItems;
        // 201: items are being chosen, otherwise folder headers
        if (mGridView.getChoiceModeItemType() == 201) {
            selectedItems = mActionModeListener.getSelectedItems();
        } else {
            selectedItems = mActionModeListener.getAllSelectedItemsFromCheckedFolders();
        }
        OmniApp.instance().startGifViewerActivity(getActivity(), selectedItems, 0);
        mActionMode.finish();

        return true;
    }

    /**
     * Returns true only when the method actually changed, so callers redraw the options menu only
     * then. Picking the current method again does nothing.
     */
    public boolean changeItemSortMethod(int type) {
        boolean reloadData = false;
        int oldType = OmniApp.getLocalContentSortMethod();
        if (type != oldType) {
            OmniApp.setLocalContentSortMethod(type);
            // The shared contents are re-sorted in place, so both adapters must be notified. The
            // all-folders adapter exists only after the first load, the single folder adapter only
            // while a folder is open.
            mLocalContents.sortLocalItems();
            if (mAllFoldersAdapter != null) {
                mAllFoldersAdapter.notifyDataSetChanged();
            }
            if (mSingleFolderAdapter != null) {
                mSingleFolderAdapter.notifyDataSetChanged();
            }
            reloadData = true;
        }
        return reloadData;
    }

    public void forceReloadData() {
        // Marks all data for reload and hides the grid. onFinishLoadingLocalData makes it visible
        // again once the background task completes.
        mGifLocalData.markAllNeedReload();
        mGridView.setVisibility(View.INVISIBLE);
        startLocalDataBackgroundLoadingTask();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean consumed = false;
        if (itemId == R.id.menu_item_sync) {
            forceReloadData();
            consumed = true;
        } else if (itemId == R.id.menu_item_sort_name_a2z || itemId == R.id.menu_item_sort_name_z2a
                || itemId == R.id.menu_item_sort_date_a2z || itemId == R.id.menu_item_sort_date_z2a
                || itemId == R.id.menu_item_sort_size_a2z || itemId == R.id.menu_item_sort_size_z2a) {
            // Each of the six sort menu ids maps to one sort method. The menu is invalidated only
            // on a real change, so onPrepareOptionsMenu moves the check icon.
            int newSortMethod = getSortMehodByMenuItemId(itemId);
            if (changeItemSortMethod(newSortMethod)) {
                getActivity().supportInvalidateOptionsMenu();
            }
            consumed = true;
        } else if (item.getItemId() == R.id.menu_item_info) {
            long totalFolderCount, totalFileCount, totalFileSize;
            // In single-folder mode the counts cover only the open folder, with the folder count
            // fixed at 1. Otherwise they are totals over all folders.
            if (isBrowsingSingleFolder()) {
                totalFolderCount = 1;
                totalFileCount = mCurrentSingleFolder.getItemCount();
                totalFileSize = mCurrentSingleFolder.getFolderSize();
            } else {
                totalFolderCount = mLocalContents.getFoldersCount();
                totalFileCount = mLocalContents.getTotalItemCount();
                totalFileSize = mLocalContents.getTotalItemSize();
            }
            String message = getString(R.string.gif_content_statistics, totalFolderCount,
                    totalFileCount, StringUtils.friendlyLengthDisplay(totalFileSize));

            OmniApp.showSnackBarMsg(mViewRoot, message, true);
        }

        return consumed;
    }

    public void finishActionMode() {
        mGridView.stopChoiceMode();
    }

    /**
     * The row limit comes from OmniApp.getFolderHeaderRows in all-folders mode and is 0 in
     * single-folder mode. Because the mode is read from mSingleFolderAdapter, callers must assign
     * it or set it to null before calling, as both show methods do.
     */
    private void resetNumOfColumsAndDisplayRows() {
        mCurrentDisplayRowNum = mSingleFolderAdapter == null ? OmniApp.getFolderHeaderRows() : 0;
        mCurrentColumnNum = getResources().getInteger(R.integer.num_of_columns);
        mGridView.setNumOfLimitedDisplayRowsForSection(mCurrentDisplayRowNum);
        mGridView.setNumOfColumns(mCurrentColumnNum);
    }

    /**
     * Before the first load both references are null, so they compare equal and the fragment
     * counts as being in all-folders mode.
     */
    protected boolean isBrowsingSingleFolder() {
        return mCurrentAdapter != mAllFoldersAdapter;
    }

    private void showSingleFolderGridView(String bucketID) {
        // Saves the current all-folders scroll position before the grid's adapter is replaced, so
        // showAllFoldersGridView can restore it.
        mFirstItemIndexOfAllFolderModeBeforeEnterSingleFolderMode = mGridView.getFirstVisibleItemPosition();
        mFirstItemViewTopOfAllFolderModeBeforeEnterSingleFolderMode = mGridView.getItemViewByPosition(
                mFirstItemIndexOfAllFolderModeBeforeEnterSingleFolderMode).getTop();

        // Looks the folder up by bucket ID and builds a new adapter for each opening. That adapter
        // keeps a reference to this folder.
        mCurrentSingleFolder = mLocalContents.getGifFolder(bucketID);
        mSingleFolderAdapter = new GifSectionsGridAdapterSingleFolder(mCurrentSingleFolder);
        mGridView.setAdapter(mSingleFolderAdapter);
        mCurrentAdapter = mSingleFolderAdapter;
        resetNumOfColumsAndDisplayRows();
    }

    private void showAllFoldersGridView() {
        mGridView.setAdapter(mAllFoldersAdapter);
        mCurrentAdapter = mAllFoldersAdapter;
        mSingleFolderAdapter = null;
        resetNumOfColumsAndDisplayRows();

        // Restores only when the grid was not at the very top. Index 0 with top 0 is skipped, but
        // index 0 with top -40 is still restored to that offset.
        if (mFirstItemIndexOfAllFolderModeBeforeEnterSingleFolderMode > 0
                || mFirstItemViewTopOfAllFolderModeBeforeEnterSingleFolderMode != 0) {
            mGridView.scrollToPositionWithOffset(mFirstItemIndexOfAllFolderModeBeforeEnterSingleFolderMode,
                    mFirstItemViewTopOfAllFolderModeBeforeEnterSingleFolderMode);
        }
    }

    /**
     * Empty by default. Subclasses supply the text shown when there is nothing to browse.
     */
    protected String getNoGifMessage() {
        return "";
    }

    protected void setNoLocalGifMessageTouchListener(View.OnTouchListener listener) {
        mTextNoLocalGifContent.setOnTouchListener(listener);
    }

    protected void showNoLocalGifContentMessage(boolean show) {
        showNoLocalGifContentMessage(show, getNoGifMessage());
    }

    /**
     * Showing the message also hides the loading progress bar. Hiding uses INVISIBLE, so the text
     * view keeps its layout space.
     */
    protected void showNoLocalGifContentMessage(boolean show, String msg) {
        if (show) {
            showLoadingProgressBar(false);
            mTextNoLocalGifContent.setText(msg);
            mTextNoLocalGifContent.setVisibility(View.VISIBLE);
        } else {
            mTextNoLocalGifContent.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs after deletes and moves. The all-folders adapter is always refreshed, even while a
     * folder is open, because it is kept and set on the grid again later.
     */
    protected void onLocalContentsNumberChanged() {
        mAllFoldersAdapter.notifyDataSetChanged();

        if (isBrowsingSingleFolder()) {
            mSingleFolderAdapter.notifyDataSetChanged();
            // Section 0 is the only section in single-folder mode. If the open folder has become
            // empty, the grid falls back to all folders.
            if (mCurrentAdapter.getNumOfItemInSection(0) == 0) {
                /*
                 * Current folder doesn't have any items. Show AllFolder.
                 */
                showAllFoldersGridView();
            }
        } else {
            /*
             * Root Folder doesn't have any items. Show Message.
             */
            if (mLocalContents.getFoldersCount() == 0) {
                // In all-folders mode the empty message appears only once no folders remain.
                showNoLocalGifContentMessage(true);
            }
        }
    }

    /**
     * Builds a new listener and keeps it in mActionModeListener. onClickFloatingActionButton reads
     * selections through this same instance, which onRootLayoutInflated passes to the grid.
     */
    protected SectionGridView.SectionGridActionModeListener getActionModeListener() {
        mActionModeListener = new GifCotentGridActionModeListener();
        return mActionModeListener;
    }

    protected void startGifViewerActivityForAllItems(GifContentItem targetItem) {
        // getAllItems returns one combined list plus the index of the target item in it, so the
        // viewer opens at the clicked GIF and can page across every folder.
        IContentCategory.ItemsWithIndexCombo combo = mLocalContents.getAllItems(targetItem);
        startGifViewerActivity(combo.items, combo.index);
    }

    protected void startGifViewerActivityForSingleFolder(GifContentItem targetItem, int index) {
        // In single-folder mode the section index equals the position in the folder's item list,
        // because that adapter maps positions straight to getItem. So the viewer can be given the
        // containing folder's list together with this index.
        startGifViewerActivity(targetItem.getContainingFolder().getItems(), index);
    }

    protected void startGifViewerActivity(ArrayList<GifContentItem> items, int index) {
        OmniApp.instance().startGifViewerActivity(getActivity(), items, index);
    }

    @Override
    public void onSectionItemClicked(AdapterViewHolder viewHolder, int section, int index) {
        // Cells can carry a remaining-items count, but only the last shown cell of a truncated
        // section in all-folders mode. Clicking such a cell opens its folder instead of the
        // viewer. For example, with 3 columns and 2 rows, a folder of 10 GIFs has cell 5 carrying
        // 4, and tapping it shows the whole folder.
        GifContentItem item;
        // Look the item up in whichever adapter is currently shown
        if (mSingleFolderAdapter == null) {
            item = (GifContentItem) mAllFoldersAdapter.getSectionItem(section, index);
        } else {
            item = (GifContentItem) mSingleFolderAdapter.getSectionItem(section, index);
        }

        // Special process for folder. If a folder has too many items, there is a items option directly
        // link to the more items view
        if (item.getMoreItemsInFolder() > 0) {
            showSingleFolderGridView(item.getBuketID());
        } else {
            // Only start viewer activity if doesn't have more item
            if (isBrowsingSingleFolder()) {
                startGifViewerActivityForSingleFolder(item, index);
            } else {
                startGifViewerActivityForAllItems(item);
            }
        }
    }

    @Override
    public void onSectionHeaderClicked(AdapterViewHolder viewHolder, int section) {
        // Header clicks only open a folder from all-folders mode. There the section index is the
        // folder's index in mLocalContents.
        if (!isBrowsingSingleFolder()) {
            GifContentFolder clickedFolder = mLocalContents.getGifFolder(section);
            showSingleFolderGridView(clickedFolder.getFolderBuketID());
        }
    }

    protected int getSectionHeaderIconRes() {
        return R.drawable.vic_folder;
    }

    @Override
    protected int getRootLayoutResource() {
        return R.layout.fragment_gif_content_gallery;
    }

    @Override
    protected void onRootLayoutInflated() {
        mGridView = (SectionGridView) mViewRoot.findViewById(R.id.gridview_gifs);
        mTextNoLocalGifContent = (TextView) mViewRoot.findViewById(R.id.gridview_no_gif_msg);
        mLoadingView = mViewRoot.findViewById(R.id.local_content_loading_progress);

        // Applies the column count and row limit before the listeners and choice mode are
        // attached, so the first layout uses them.
        resetNumOfColumsAndDisplayRows();

        mGridView.setOnSectionHeaderClickedListener(this);
        mGridView.setOnSectionItemClickedListener(this);
        mGridView.setChoiceMode(RecyclerAdapterViewBase.ChoiceMode.ChoiceModeMultiple, getActionModeListener());
    }

    @Override
    protected void onStartLoadingLocalData() {
        mGridView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onFinishLoadingLocalData() {
        mGridView.setVisibility(View.VISIBLE);
        // A fresh adapter is built on each load finish, and the view always returns to all-folders
        // mode. Any open single folder is dropped after a reload. Before the first load finishes,
        // mAllFoldersAdapter is null, and the data-change handlers dereference it.
        mAllFoldersAdapter = new GifSectionsGridAdapterAllFolders();
        showAllFoldersGridView();

        // The empty message here depends on the total item count, while
        // onLocalContentsNumberChanged checks the folder count.
        if (mLocalContents.getTotalItemCount() > 0) {
            showNoLocalGifContentMessage(false);
        } else {
            showNoLocalGifContentMessage(true);
        }
    }

    /**
     * Defaults that show every context action. Subclasses return false to hide star, edit or block
     * options in the action mode menu.
     */
    protected boolean shouldShowStarOnOffOption() {
        return true;
    }

    protected boolean shouldShowItemEditOption() {
        return true;
    }

    protected boolean shouldShowFolderBlockOption() {
        return true;
    }

    /**
     * ------------------------------------------------------------------------------------
     * GifLocalDataListener
     * ------------------------------------------------------------------------------------
     */

    @Override
    public void onLocalGifDeleteComplete() {
        // Deletes and moves change how many items and folders exist, so both go through the
        // count-change path that may switch modes or show the empty message.
        onLocalContentsNumberChanged();
    }

    @Override
    public void onLocalGifFavoriteFlagUpdateComplete() {
        // Favorite flag changes and successful renames change only what an item shows, so
        // refreshing the shown adapter is enough.
        mCurrentAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLocalGifFileRenameComplelte(boolean isSuccessful, String errorMsg) {
        if (isSuccessful) {
            mCurrentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLocalGifFileMoveComplete() {
        onLocalContentsNumberChanged();
    }

    @Override
    public void onLocalGifFolderBlockedComplete(int gifItemsCount) {
        // After a block, single-folder mode goes back to all folders, which sets the adapter on
        // the grid again. Otherwise the current grid is refreshed. The snackbar reports the item
        // count and uses the theme's colorPrimary as its background.
        if (isBrowsingSingleFolder()) {
            showAllFoldersGridView();
        } else {
            mCurrentAdapter.notifyDataSetChanged();
        }

        Snackbar snackbar = Snackbar.make(mGridView, getString(R.string.folder_block_complete_notification, gifItemsCount),
                Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(
                DisplayUtils.getAttributeValue(getActivity(), R.attr.colorPrimary));
        snackbar.show();
    }

    /**
     * ------------------------------------------------------------------------------------
     * GifCotentGridActionModeListener
     * ------------------------------------------------------------------------------------
     */

    public class GifCotentGridActionModeListener implements SectionGridView.SectionGridActionModeListener {
        /**
         * Captured in onCreateActionMode. Their visibility is then recomputed on every header or
         * item check change.
         */
        protected MenuItem mMenuItemEdit;
        protected MenuItem mMenuItemStarOn;
        protected MenuItem mMenuItemStarOff;
        protected MenuItem mMenuItemBlock;

        public GifCotentGridActionModeListener() {
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Stores the mode for the floating button handler, switches the status bar and
            // activity into action mode, and shows the floating play button.
            mActionMode = mode;
            DisplayUtils.resetStatusBarColorForActionMode(getActivity(), true);
            ((GifBaseActivity) getActivity()).onActionMode(true);

            mode.getMenuInflater().inflate(R.menu.menu_local_browse_content_grid_context, menu);
            mMenuItemEdit = menu.findItem(R.id.menu_list_item_context_edit);
            mMenuItemStarOn = menu.findItem(R.id.menu_list_item_context_star_on);
            mMenuItemStarOff = menu.findItem(R.id.menu_list_item_context_star_off);
            mMenuItemBlock = menu.findItem(R.id.menu_list_item_context_block);

            mode.setTitle(R.string.context_mode_title);
            setFloatingActionButtonResource(R.drawable.vctrl_play_arrow);
            setFloatingActionButtonVisible(true);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            DisplayUtils.resetStatusBarColorForActionMode(getActivity(), false);
            ((GifBaseActivity) getActivity()).onActionMode(false);
            setFloatingActionButtonVisible(false);
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        }

        @Override
        @SuppressLint("DefaultLocale")
        public void onSectionHeaderCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // While folder headers are being checked, the item-only actions are hidden, block
            // follows its hook, and the subtitle shows the checked header count.
            mMenuItemEdit.setVisible(false);
            mMenuItemStarOn.setVisible(false);
            mMenuItemStarOff.setVisible(false);
            mMenuItemBlock.setVisible(shouldShowFolderBlockOption());
            mode.setSubtitle(String.format("X %d", mGridView.getCheckedSectionHeaderCount()));
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onSectionItemCheckedStateChanged(ActionMode mode, int section, int index, long id,
                boolean checked) {
            // Edit is shown only when exactly one item is checked, and block is always hidden for
            // items. For example, two checked items give the subtitle "X 2" and hide edit.
            int checkedCount = mGridView.getCheckedSectionItemCount();
            mMenuItemBlock.setVisible(false);
            switch (checkedCount) {
            case 0:
                mode.setSubtitle(null);
                break;
            case 1:
                mode.setSubtitle("X 1");
                mMenuItemEdit.setVisible(shouldShowItemEditOption());
                break;
            default:
                mode.setSubtitle(String.format("X %d", checkedCount));
                mMenuItemEdit.setVisible(false);
                break;
            }

            // Counts favorites among the checked items. A null array leaves the count at 0.
            Object[] checkedItems = mGridView.getCheckedSectionItems();
            int favoriteCount = 0;
            if (checkedItems != null) {
                for (Object object : checkedItems) {
                    GifContentItem item = (GifContentItem) object;
                    if (item.isFavorite()) {
                        favoriteCount++;
                    }
                }
            }

            if (shouldShowStarOnOffOption()) {
                // If all checked items are favorites, only star-off is shown. If none are, only
                // star-on is shown. A mix, such as 1 of 3, shows both. When nothing is checked, 0
                // equals 0 and only star-off is shown.
                if (favoriteCount == checkedCount) {
                    mMenuItemStarOff.setVisible(true);
                    mMenuItemStarOn.setVisible(false);
                } else if (favoriteCount == 0) {
                    mMenuItemStarOff.setVisible(false);
                    mMenuItemStarOn.setVisible(true);
                } else {
                    mMenuItemStarOff.setVisible(true);
                    mMenuItemStarOn.setVisible(true);
                }
            } else {
                mMenuItemStarOff.setVisible(false);
                mMenuItemStarOn.setVisible(false);
            }
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            ArrayList<GifContentItem> selectedItems;

            int actionItemId = item.getItemId();
            // Block acts only on checked folder headers. Every other action first gathers items,
            // either directly or by expanding the checked folders. Edit renames the first gathered
            // item, and edit is visible only when one item is checked. The mode is finished after
            // any action.
            if (actionItemId == R.id.menu_list_item_context_block) {
                // 200: folder headers are being chosen
                if (mGridView.getChoiceModeItemType() == 200) {
                    mGifContextOperationHelper.blockGifContentFolders(mGridView.getCheckedSectionHeaders());
                }
            } else {

                // 201: items are being chosen
                if (mGridView.getChoiceModeItemType() == 201) {
                    selectedItems = getSelectedItems();
                } else {
                    selectedItems = getAllSelectedItemsFromCheckedFolders();
                }
                if (actionItemId == R.id.menu_list_item_context_delete) {
                    mGifContextOperationHelper.deleteGifItems(selectedItems);
                } else if (actionItemId == R.id.menu_list_item_context_set_private) {
                    mGifContextOperationHelper.moveGifItemsToPrivate(selectedItems);
                } else if (actionItemId == R.id.menu_list_item_context_edit) {
                    mGifContextOperationHelper.updateGifFileName(selectedItems.get(0));
                } else if (actionItemId == R.id.menu_list_item_context_star_on) {
                    mGifContextOperationHelper.updateGifItemsFavoriteFlag(selectedItems, true);
                } else if (actionItemId == R.id.menu_list_item_context_star_off) {
                    mGifContextOperationHelper.updateGifItemsFavoriteFlag(selectedItems, false);
                }
            }

            mode.finish();
            return true;
        }

        /**
         * Flattens each checked folder's items in folder order into a new list. It returns an
         * empty list when no headers are checked.
         */
        protected ArrayList<GifContentItem> getAllSelectedItemsFromCheckedFolders() {
            ArrayList<GifContentItem> selectedItems = new ArrayList<>();
            Object[] checkedFolders = mGridView.getCheckedSectionHeaders();

            if (checkedFolders != null) {
                for (Object object : checkedFolders) {
                    GifContentFolder folder = (GifContentFolder) object;
                    for (int i = 0; i < folder.getItemCount(); i++) {
                        selectedItems.add(folder.getItem(i));
                    }
                }
            }

            return selectedItems;
        }

        /**
         * Copies the checked items into a new list. It returns an empty list when nothing is
         * checked.
         */
        protected ArrayList<GifContentItem> getSelectedItems() {
            ArrayList<GifContentItem> selectedItems = new ArrayList<>();
            Object[] checkedItems = mGridView.getCheckedSectionItems();

            if (checkedItems != null) {
                for (Object checkedItem : checkedItems) {
                    selectedItems.add((GifContentItem) checkedItem);
                }
            }

            return selectedItems;
        }
    }

    /**
     * ------------------------------------------------------------------------------------
     * Grid view general adapter and viewholder
     * ------------------------------------------------------------------------------------
     */

    private abstract class GifSectionsBaseGridAdapter extends SectionGridAdapter {
        @Override
        public GifSectionsGridGridViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gif_grid_header, parent,
                    false);
            // Header holders are tagged 200 and item holders 201, the same values compared against
            // getChoiceModeItemType.
            return new GifSectionsGridGridViewHolder(parent, view, 200);
        }

        @Override
        public GifSectionsGridGridViewHolder onCreateItemViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gif_grid_item_activable,
                    parent, false);
            return new GifSectionsGridGridViewHolder(parent, view, 201);
        }
    }

    /**
     * One holder class serves both headers and items. The check mark drawable is set on the base
     * holder's field so checked cells show it.
     */
    private class GifSectionsGridGridViewHolder extends AdapterViewHolder implements View.OnClickListener {
        int mItemViewType;

        public GifSectionsGridGridViewHolder(ViewGroup parent, View itemView, int itemViewType) {
            super(parent, itemView);
            mItemViewType = itemViewType;
            mCheckedMarkResourceId = R.drawable.vic_menu_check_circle;
        }

        public void bindSectionHeader(Object header) {
            GifContentFolder folder = (GifContentFolder) header;
            GifGridHeaderView headerView = (GifGridHeaderView) itemView;
            headerView.setImage(getSectionHeaderIconRes());
            headerView.setText(folder.getDisplayPath());
        }

        public void bindSectionItem(Object sectionItem) {
            GifContentItem item = (GifContentItem) sectionItem;
            GifGridItemView itemView = (GifGridItemView) this.itemView;
            itemView.setItemContent(item);
            // The holder handles the favorite-flag tap itself. The tap toggles the cell's checked
            // state rather than changing the favorite flag.
            itemView.setOnFavoriteFlagOnClickListenter(this);
        }

        /**
         * ------------------------------------------------------------------------------------
         * Favorite flag clicked: toggles the checked state of this item
         * ------------------------------------------------------------------------------------
         */
        @Override
        public void onClick(View v) {
            // Uses the holder's adapter position as the grid position and flips its checked state.
            int position = getAdapterPosition();
            boolean isChecked = mGridView.isItemChecked(position);
            mGridView.setItemChecked(position, !isChecked);
        }
    }

    /**
     * ------------------------------------------------------------------------------------
     * All folders mode grid view adapter
     * ------------------------------------------------------------------------------------
     */

    private class GifSectionsGridAdapterAllFolders extends GifSectionsBaseGridAdapter {
        /**
         * Each section is one folder in mLocalContents, in its current sorted order. The section
         * index is used directly as the folder index.
         */
        @Override
        public int getNumOfSections() {
            return mLocalContents.getFoldersCount();
        }

        @Override
        public Object getSectionHeader(int section) {
            return mLocalContents.getGifFolder(section);
        }

        @Override
        public int getNumOfItemInSection(int section) {
            return mLocalContents.getGifFolder(section).getItemCount();
        }

        @Override
        public Object getSectionItem(int section, int position) {
            return mLocalContents.getGifFolder(section).getItem(position);
        }

        @Override
        public void onBindSectionHeader(AdapterViewHolder viewHolder, int section) {
            GifContentFolder folder = mLocalContents.getGifFolder(section);
            GifSectionsGridGridViewHolder holder = (GifSectionsGridGridViewHolder) viewHolder;
            holder.bindSectionHeader(folder);
        }

        @Override
        public void onBindSectionItem(AdapterViewHolder viewHolder, int section, int index) {
            GifContentItem item = mLocalContents.getGifFolder(section).getItem(index);

            // We limit the number of displayed rows. If there are more items than fit, the last
            // displayed item of the section carries the count of the remaining ones
            int maxItems = mCurrentColumnNum * mCurrentDisplayRowNum;
            int itemNum = getNumOfItemInSection(section);
            if ((itemNum > maxItems) && (index == (maxItems - 1))) {
                item.setMoreItemsInFolder(itemNum - maxItems);
            } else {
                item.setMoreItemsInFolder(0);
            }

            GifSectionsGridGridViewHolder holder = (GifSectionsGridGridViewHolder) viewHolder;
            holder.bindSectionItem(item);
        }
    }

    /**
     * ------------------------------------------------------------------------------------
     * Single Folder mode adapter
     * ------------------------------------------------------------------------------------
     */

    private class GifSectionsGridAdapterSingleFolder extends GifSectionsBaseGridAdapter {
        /**
         * Fixed at construction. Opening another folder builds a new adapter.
         */
        private GifContentFolder mCurrentBrowsingFolder;

        public GifSectionsGridAdapterSingleFolder(GifContentFolder folder) {
            mCurrentBrowsingFolder = folder;
        }

        @Override
        public int getNumOfSections() {
            // Single folder mode always has exactly one section
            return 1;
        }

        @Override
        public Object getSectionHeader(int section) {
            return mCurrentBrowsingFolder;
        }

        @Override
        public int getNumOfItemInSection(int section) {
            return mCurrentBrowsingFolder.getItemCount();
        }

        @Override
        public Object getSectionItem(int section, int position) {
            return mCurrentBrowsingFolder.getItem(position);
        }

        @Override
        public void onBindSectionHeader(AdapterViewHolder viewHolder, int section) {
            GifSectionsGridGridViewHolder holder = (GifSectionsGridGridViewHolder) viewHolder;
            holder.bindSectionHeader(mCurrentBrowsingFolder);
        }

        @Override
        public void onBindSectionItem(AdapterViewHolder viewHolder, int section, int index) {
            GifContentItem item = mCurrentBrowsingFolder.getItem(index);
            // Clears any count left by all-folders binding, so onSectionItemClicked never treats a
            // cell in this mode as a link to more items.
            item.setMoreItemsInFolder(0);
            GifSectionsGridGridViewHolder holder = (GifSectionsGridGridViewHolder) viewHolder;
            holder.bindSectionItem(item);
        }
    }
}
