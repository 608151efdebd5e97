/*
 * Drives the multi-select contextual action mode over a file ListView, plus a separate paste
 * toolbar for moving files. Checking items updates the subtitle and hides edit when the sole
 * selection is a folder, and hides cut when any selected item is a folder. Edit and delete pass
 * the selected File objects to the context-operation helper. Cut stores the selection in
 * mFilesToPaste and shows the paste toolbar, whose listener then creates a folder, moves the
 * stored files into the adapter's current directory, or cancels. The pending list outlives the
 * action mode and is cleared only by cancelFilePaste.
 */
package com.dalvenor.huangwei.omnigif.localbrowse;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.dalvenor.huangwei.omnigif.GifActionModeHelper;
import com.dalvenor.huangwei.omnigif.GifBaseActivity;
import com.dalvenor.huangwei.omnigif.R;
import com.dalvenor.huangwei.util.DisplayUtils;
import com.dalvenor.huangwei.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GifLocalBrowseFileListActionModeHelper extends GifActionModeHelper implements AbsListView.MultiChoiceModeListener{

    private static final String TAG = "GifFileListActionMode";

    private Toolbar mPasteToolbar;
    private ListView mListView;
    private GifLocalBrowseContextOperationHelper mContextOpHelper;
    private MenuItem mMenuItemEdit;
    private MenuItem mMenuItemCut;

    /**
     * Files held by the last cut; null or empty means no paste is pending, which is what
     * hasFilesToPaste tests.
     */
    private ArrayList<File> mFilesToPaste;


    /**
     * Handles the paste toolbar: new folder opens a dialog, paste moves the cut files, and any
     * other item cancels the pending paste.
     */
    private Toolbar.OnMenuItemClickListener mMenuPasteItemListner = new Toolbar.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            int itemID = item.getItemId();
            if(itemID == R.id.menu_list_item_context_newfolder) {

                final Context c = mListView.getContext();

                /* start the "new folder" procedure */
                AlertDialog.Builder builder = new AlertDialog.Builder(c);
                builder.setTitle(R.string.alert_title_new_folder);
                View rootView = View.inflate(c, R.layout.alert_new_folder, null);
                final EditText edittextFolderName = (EditText) rootView.findViewById(R.id.edit_text_new_folder_path);
                final CheckBox ckbCreateNomediaFolder = (CheckBox) rootView.findViewById(R.id.checkbox_make_folder_exclude_from_gallery);
                builder.setView(rootView);

                // A null listener here, replaced after show(), keeps the dialog open on a rejected
                // name, since the default positive handler would dismiss it.
                builder.setPositiveButton(R.string.ok, null);

                //Manually set the positive onclick-listener and its behavior
                final AlertDialog contentSaveDialog = builder.create();
                contentSaveDialog.show();

                // getButton only returns the button once the dialog is shown, so this must follow
                // show().
                Button btnOK = contentSaveDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String newFoldername = edittextFolderName.getText().toString();
                        // A name containing any of these characters only raises a toast, and the
                        // dialog stays open for correction.
                        if (StringUtils.containsAny(newFoldername, new char[]{'\n', '|', '!', '?', '*', ':', '\'', '&', '\"', '<', '>'})) {
                            //illegal words.
                            Toast.makeText(c, R.string.dialog_save_path_illegal, Toast.LENGTH_LONG).show();
                        } else {
                            FileExplorerAdapter adapter = (FileExplorerAdapter) mListView.getAdapter();
                            File currFolder = adapter.getCurrentDir();
                            // The name is joined to the current directory, e.g. /sdcard/Pictures
                            // plus "gifs" gives /sdcard/Pictures/gifs; an empty name resolves to
                            // the current directory itself, which exists and so hits the
                            // already-exists toast.
                            File newFolder = new File(currFolder.getAbsolutePath() + "/" + newFoldername);
                            if (newFolder.exists()) {
                                Toast.makeText(c, R.string.alert_create_new_folder_failed_already_exist, Toast.LENGTH_LONG).show();
                            } else {
                                if (!newFolder.mkdirs()) {
                                    Toast.makeText(c, R.string.alert_create_new_folder_failed, Toast.LENGTH_LONG).show();
                                } else {
                                    // An empty .nomedia file asks the Android media scanner to
                                    // skip the folder; if it can't be created, that is only logged
                                    // and the folder is kept.
                                    if (ckbCreateNomediaFolder.isChecked()) {
                                        try {
                                            new File(newFolder.getAbsolutePath() + "/.nomedia").createNewFile();
                                        } catch (Exception e) {
                                            Log.e(TAG, "Cannot create '.nomedia' file in the new folder.");
                                        }
                                    }
                                    Log.i(TAG, "Created new folder : " + newFolder.getAbsolutePath());

                                    // Reloads so the new folder shows in the list.
                                    adapter.reloadCurrentDirectory();
                                }
                            }

                            // Reached for every accepted name, so the dialog also closes after an
                            // exists or mkdirs failure toast.
                            contentSaveDialog.dismiss();
                        }
                    }
                });
            } else if (itemID == R.id.menu_list_item_context_paste) {
                //paste menu clicked
                String sourceParentFolderPath = mFilesToPaste.get(0).getAbsoluteFile().getParentFile().getAbsolutePath();

                // The first cut file's parent stands for the source folder of all of them.
                final FileExplorerAdapter adapter = (FileExplorerAdapter) mListView.getAdapter();
                File currFolder = adapter.getCurrentDir();
                // Pasting into the folder the files came from skips the move, e.g. cut in /a and
                // paste in /a only clears the pending list.
                if(!currFolder.getAbsolutePath().equals(sourceParentFolderPath))
                {
                    mContextOpHelper.moveFiles(mFilesToPaste, currFolder);
                }

                // The pending list is cleared and the toolbar hidden whether or not a move ran.
                cancelFilePaste();
            } else {
                //cancel paste
                cancelFilePaste();
            }

            return true;
        }
    };


    /**
     * Attaches the paste listener to the given toolbar at construction, so the toolbar needs no
     * other wiring.
     */
    public GifLocalBrowseFileListActionModeHelper(Toolbar toolbar, ListView lv, GifLocalBrowseContextOperationHelper contextOp) {
        mPasteToolbar = toolbar;
        mPasteToolbar.setOnMenuItemClickListener(mMenuPasteItemListner);
        mListView = lv;
        mContextOpHelper = contextOp;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        Log.d(TAG, "Action mode created.");
        // The list view's context is cast to Activity and GifBaseActivity, so it must be such an
        // activity.
        DisplayUtils.resetStatusBarColorForActionMode((Activity)mListView.getContext(), true);
        ((GifBaseActivity)mListView.getContext()).onActionMode(true);

        mActionMode = mode;
        mIsActionModeOn = true;
        mActionMode.getMenuInflater().inflate(R.menu.menu_local_browse_file_list_context, menu);
        // Kept so onItemCheckedStateChanged can toggle their visibility as the selection changes.
        mMenuItemEdit = menu.findItem(R.id.menu_list_item_context_edit);
        mMenuItemCut = menu.findItem(R.id.menu_list_item_context_cut);
        mode.setTitle(R.string.context_mode_title);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        Log.d(TAG, "Action mode destroyed.");
        DisplayUtils.resetStatusBarColorForActionMode((Activity)mListView.getContext(), false);
        ((GifBaseActivity)mListView.getContext()).onActionMode(false);
        // mFilesToPaste is left alone here, so a cut selection survives the mode finishing.
        mIsActionModeOn = false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        Log.d(TAG, "Action mode prepared.");
        mIsActionModeOn = true;
        return true;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

        // Count after the change; e.g. two files then a folder gives 3, hiding edit in the default
        // branch and cut below.
        int selectedNumber = mListView.getCheckedItemCount();
        switch (selectedNumber) {
            case 0:
                mode.setSubtitle(null);
                break;
            case 1:
                mode.setSubtitle(R.string.context_mode_selected_single);
                if(isSoleSelectionFolder()) {
                    mMenuItemEdit.setVisible(false);
                } else {
                    mMenuItemEdit.setVisible(true);
                }
                break;
            default:
                mMenuItemEdit.setVisible(false);
                mode.setSubtitle(mListView.getContext().getString(R.string.context_mode_selected_multiple, selectedNumber));
                break;
        }

        // With nothing checked, cut keeps its previous visibility.
        if( selectedNumber > 0 ) {
            if(selectedItemsContainFolder()) {
                mMenuItemCut.setVisible(false);
            } else {
                mMenuItemCut.setVisible(true);
            }
        }

    }

    /**
     * Positions in the array may map to false after unchecking, so both the flag and the item are
     * tested; the scan stops at the first directory.
     */
    private boolean selectedItemsContainFolder() {
        boolean containFolder = false;
        SparseBooleanArray checkedItems = mListView.getCheckedItemPositions();
        for (int i = 0; i < checkedItems.size(); i++) {
            int key = checkedItems.keyAt(i);
            if (checkedItems.get(key) && ((File)mListView.getItemAtPosition(key)).isDirectory()) {
                containFolder = true;
                break;
            }
        }

        return containFolder;
    }

    /**
     * Returns checked items in ascending position order, as SparseBooleanArray keys are sorted.
     */
    private ArrayList<File> getSelectedGifFiles(SparseBooleanArray checkedItems) {
        ArrayList<File> filesSelected = new ArrayList<>();
        for (int i = 0; i < checkedItems.size(); i++) {
            int key = checkedItems.keyAt(i);
            if (checkedItems.get(key)) {
                filesSelected.add((File) mListView.getItemAtPosition(key));
            }
        }

        return filesSelected;
    }

    /**
     * Needs at least one checked item, or get(0) throws; here it is only called when exactly one
     * is checked.
     */
    public boolean isSoleSelectionFolder() {
        return getSelectedGifFiles(mListView.getCheckedItemPositions()).get(0).isDirectory();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int itemId = item.getItemId();
        // Read before mode.finish() below ends the selection.
        ArrayList<File> filesSelected = getSelectedGifFiles(mListView.getCheckedItemPositions());
        if (itemId == R.id.menu_list_item_context_edit) {
            // Edit is visible only for a single non-folder selection, so element 0 is that file.
            mContextOpHelper.updateGifFileName(filesSelected.get(0));
        } else if (itemId == R.id.menu_list_item_context_delete) {
            mContextOpHelper.deleteGifFiles(filesSelected);
        } else if (itemId == R.id.menu_list_item_context_cut) {
            // Builds a new list, replacing any earlier pending cut.
            mFilesToPaste = getSelectedGifFiles(mListView.getCheckedItemPositions());
            // Expose paste button
            showFilePasteMenu();
        }

        // Every action ends the mode; a cut lives on in mFilesToPaste.
        mode.finish();

        return true;
    }

    void showFilePasteMenu() {
        mPasteToolbar.setVisibility(View.VISIBLE);
    }

    void hideFilePasteMenu() {
        mPasteToolbar.setVisibility(View.GONE);
    }

    public void cancelFilePaste() {
        hideFilePasteMenu();
        // clean the file cache
        mFilesToPaste = null;
    }

    public boolean hasFilesToPaste() {
        return mFilesToPaste != null && !mFilesToPaste.isEmpty();
    }

    /**
     * With a paste pending, the toolbar is shown only in writable folders; with none pending,
     * nothing changes.
     */
    public void onOpenFolder(File folder) {
        // check if the folder allows paste-in
        if(hasFilesToPaste()) {
            if(!folder.canWrite()){
                hideFilePasteMenu();
            } else {
                showFilePasteMenu();
            }
        }
    }
}
