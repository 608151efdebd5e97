/*
 * Browses the file system in a list, with a FileBrowser adapter handling directory navigation and
 * GifFileListActionMode handling multi-select and the cut/paste toolbar. The last directory and
 * the sort method are stored through OmniApp, so a new view reopens the last directory in the
 * saved order. Each directory change, from the adapter callback or from back navigation, updates
 * that path, the header text and the selection controller's writable state. Local data events for
 * additions, deletions, moves and successful renames reload the listing. The page-shown and
 * page-hidden hooks turn the current selection into a playlist, or into an edit or merge action.
 */
package com.zalvatro.omnigif.localbrowse;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.data.GifLocalData;
import com.zalvatro.omnigif.DrawableIds;
import com.zalvatro.omnigif.ViewIds;
import com.zalvatro.omnigif.LayoutIds;
import com.zalvatro.omnigif.MenuIds;
import com.zalvatro.omnigif.StringResourceIds;

import java.io.File;
import java.util.ArrayList;

public class GifFileExplorerFragment extends GifLocalBaseFragment implements FileBrowser.FileBrowserListener,
        FileBrowser.FileOpListener, GifLocalData.GifLocalDataListener {
    private FileBrowser fileAdapter;
    private GifFileListActionMode selectionController;

    private TextView dirHeader;
    private ListView fileList;

    /**
     * Returns true only when the chosen order differs from the stored one; in that case it saves
     * the order and reloads the listing. Picking the current order again does nothing, so the
     * caller skips rebuilding the menu.
     */
    private boolean applySortOrder(int order) {
        if (order != OmniApp.getLocalFileSortMethod()) {
            OmniApp.setLocalFileSortMethod(order);
            fileAdapter.refresh();
            return true;
        } else {
            return false;
        }
    }

    private void finishSelection() {
        // The controller is assigned in initViews, so it is null until a view has been built; only
        // an active mode is finished.
        if (null != selectionController && selectionController.isActive()) {
            selectionController.finishActionMode();
        }
    }

    private void setDirHeader(String path) {
        dirHeader.setText(path);
    }

    @Override
    protected int getLayoutRes() {
        return LayoutIds.fragment_gif_file_explorer;
    }

    @Override
    protected void initViews() {
        dirHeader = (TextView)rootView.findViewById(ViewIds.listview_dirheader);
        // The paste toolbar gets its menu now but starts hidden; it is handed to the selection
        // controller below.
        Toolbar bar = (Toolbar)rootView.findViewById(ViewIds.listview_paste_toolbar);
        bar.inflateMenu(MenuIds.menu_local_file_cut_paste);
        bar.setVisibility(View.GONE);
        fileList = (ListView)rootView.findViewById(ViewIds.listview_files);
        // Modal multiple choice starts an action mode on the first checked row, driven by the
        // multi-choice listener set below.
        fileList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        // The adapter starts at the last saved path; onResume opens the root instead when there is
        // no current directory.
        fileAdapter = new FileBrowser(fileList, OmniApp.getLastExplorerPath(), this);
        fileAdapter.setOpListener(this);
        selectionController = new GifFileListActionMode(bar, fileList, fileAdapter, thumbnailCache);
        fileList.setMultiChoiceModeListener(selectionController);
    }

    @Override
    public void onFileChosen(File path, File chosen) {
        // Only the first argument is used to start the playlist; the second is not read here.
        OmniApp.getInstance().startPlaylistFromFile(getActivity(), path);
    }

    @Override
    public void onOpIndicatorClicked(int position, File file, File dir) {
        // Toggles the row's checked state; in modal mode, checking the first row starts the
        // selection action mode.
        if (fileList.isItemChecked(position)) {
            fileList.setItemChecked(position, false);
        } else {
            fileList.setItemChecked(position, true);
        }
    }

    @Override
    public void onDirectoryChanged(File newDir) {
        OmniApp.setLastExplorerPath(newDir.getAbsolutePath());
        setDirHeader(fileAdapter.getCurrentDirName());
        selectionController.onFileWritableChanged(newDir);
        fileList.requestFocus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregistration in onDestroy, so the listener spans the whole fragment
        // lifetime rather than one view.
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
        // An open selection action mode is ended once its list view is gone.
        finishSelection();
    }

    @Override
    public void onLocalGifAddedOrDeleted() {
        fileAdapter.refresh();
    }

    @Override
    public void onLocalGifFavoriteFlagUpdateComplete() {
        // Not handled here
    }

    @Override
    public void onLocalGifFileMoveComplete() {
        fileAdapter.refresh();
    }

    @Override
    public void onLocalGifFileRenameComplelte(boolean success, String message) {
        if (success) {
            fileAdapter.refresh();
        } else {
            // On failure the message argument is not shown; a fixed text appears in a snackbar
            // instead.
            OmniApp.makeSnackbar(fileList, "Failed to rename file", true);
        }
    }

    @Override
    public void onLocalGifFolderBlockedComplete(int folderCount) {
        // Not handled here
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == ViewIds.menu_item_sync) {
            fileAdapter.refresh();
            return true;
        } else if (itemId == ViewIds.menu_item_sort_name_a2z || itemId == ViewIds.menu_item_sort_name_z2a ||
                itemId == ViewIds.menu_item_sort_date_a2z || itemId == ViewIds.menu_item_sort_date_z2a ||
                itemId == ViewIds.menu_item_sort_size_a2z || itemId == ViewIds.menu_item_sort_size_z2a) {
            // The menu is rebuilt only when the order actually changed, and only while an activity
            // is attached.
            if (applySortOrder(getSortOrder(itemId))) {
                if (null != getActivity()) {
                    getActivity().invalidateOptionsMenu();
                }
            }
            return true;
        } else if (item.getItemId() == ViewIds.menu_item_info) {
            // The directory and file counts come from the adapter's current listing.
            String info = getString(StringResourceIds.gif_directory_statistics, fileAdapter.getDirCount(), fileAdapter.getFileCount());
            OmniApp.makeSnackbar(rootView, info, true);
            return true;
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Marks the stored sort method's item with a check icon; an unknown stored value maps to
        // the date-descending item through getSortMenuId.
        menu.findItem(getSortMenuId(OmniApp.getLocalFileSortMethod())).setIcon(DrawableIds.vic_menu_check_circle);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no directory yet the adapter opens its root; otherwise the listing is reloaded to
        // pick up changes made while paused.
        if (fileAdapter.getCurrentDir() == null) {
            fileAdapter.openRoot();
        } else {
            fileAdapter.refresh();
        }
        Resources res = getResources();
        // Here the header uses the formatted current-directory string, while later directory
        // changes set the bare directory name.
        setDirHeader(res.getString(StringResourceIds.current_dir_title, fileAdapter.getCurrentDirName()));
        OmniApp.setNavigationMode(0);
        fileList.requestFocus();
        // When a selection is still active, the page controls are restored from its count: any
        // selection shows the menu and search, and more than one selected file switches the page
        // icon from edit to merge, matching what onPageHidden does.
        if (selectionController.isActive()) {
            int count = selectionController.getCheckedCount();
            setShowMenu(count > 0);
            setShowSearch(count > 0);
            setPageIndex(count > 1 ? DrawableIds.vic_merge_file : DrawableIds.vic_edit_image);
        }
    }

    @Override
    public boolean canGoBack() {
        // Back first moves up a directory; false lets the caller handle back when navigateUp
        // reports no move.
        if (fileAdapter.navigateUp()) {
            // we successfully navigated to parent dir, consume the back key event
            OmniApp.setLastExplorerPath(fileAdapter.getCurrentDir().getAbsolutePath());
            selectionController.onFileWritableChanged(fileAdapter.getCurrentDir());
            setDirHeader(fileAdapter.getCurrentDirName());
            fileList.requestFocus();
            return true;
        }
        return false;
    }

    @Override
    public void onPageShown() {
        // Selected files start a playlist, and the selection is ended whether or not anything was
        // selected.
        ArrayList<File> ret = selectionController.getSelectedFiles();
        if (!ret.isEmpty()) {
            OmniApp.getInstance().startPlaylistFromFiles(getActivity(), ret);
        }
        finishSelection();
    }



    @Override
    public void onPageHidden() {
        ArrayList<File> ret = selectionController.getSelectedFiles();
        if (!ret.isEmpty()) {
            // One selection opens the edit dialog only if it is a file: the first choice starts
            // the GIF activity with its path and name, the second opens it in the main activity.
            // The selection ends right away, while the dialog is still open.
            if (ret.size() == 1) {
                final File file = ret.get(0);
                if (file.isFile()) {
                    showEditDialog(new Runnable() {
                        @Override
                        public void run() {
                            OmniApp.getInstance().startGifActivityWithPath(getActivity(), file.getAbsolutePath(),
                                    file.getName());
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            getMainActivity().openFile(file.getAbsolutePath());
                        }
                    });
                }
                finishSelection();
            } else {
                // Two or more files go to the merge; the selection ends only when mergeGifFiles
                // runs the callback.
                File[] files = new File[ret.size()];
                ret.toArray(files);
                getMainActivity().mergeGifFiles(files, new Runnable() {
                    @Override
                    public void run() {
                        finishSelection();
                    }
                });
            }
        }
    }
}
