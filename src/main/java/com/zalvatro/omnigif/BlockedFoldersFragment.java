/*
 * Shows the folders that GifLocalData holds as blocked. The user can delete several at once
 * through a contextual action mode, or edit one by trimming its path to a parent directory. With
 * no blocked folders, a single non-selectable notice row is shown instead. Each change is written
 * to GifLocalData first, then reported to the optional listener, and then refreshList rebuilds the
 * adapter, so list positions match the latest getBlockedFolders array.
 */
package com.zalvatro.omnigif;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import app.download.ViewUtils;

import com.zalvatro.omnigif.data.GifLocalData;

public class BlockedFoldersFragment extends ListFragment {
    /**
     * Lets the owner react after a delete or a path change has been written.
     */
    public interface BlockedFoldersListener {
        void onBlockedFoldersChanged();
    }

    private GifLocalData localData;
    private BlockedFoldersListener listener;

    /**
     * Attached only when the list has real folder rows. In the notice-only state the choice mode
     * is NONE.
     */
    private AbsListView.MultiChoiceModeListener choiceListener = new AbsListView.MultiChoiceModeListener() {

        @Override
        public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(MenuIds.menu_local_browse_blocked_folders, menu);
            mode.setTitle(StringResourceIds.context_mode_title);
            return true;
        }

        @Override
        public void onDestroyActionMode(android.view.ActionMode mode) {

        }

        @Override
        public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
            // Passes the checked positions as a SparseBooleanArray. Deletion must come before
            // refreshList so the new adapter shows the shorter list.
            localData.deleteBlockdedFolder(getListView().getCheckedItemPositions());
            if (listener != null)
                listener.onBlockedFoldersChanged();
            // Finishing the mode clears the selection state before the adapter is replaced.
            mode.finish();
            refreshList();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
            // Returns false because the menu never changes after it is created.
            return false;
        }

        @Override
        @SuppressLint("DefaultLocale")
        public void onItemCheckedStateChanged(android.view.ActionMode mode,
                                              int position, long id, boolean checked) {
            // Shows the live selection count; for example, three checked rows give "X 3".
            mode.setSubtitle(String.format("X %d", getListView().getCheckedItemCount()));
        }
    };

    /**
     * Takes the shared GifLocalData instance once, at construction.
     */
    public BlockedFoldersFragment() {
        super();
        localData = GifLocalData.instance();
    }

    /**
     * Rebuilds the adapter from the current data. It needs the fragment's view to exist, because
     * getListView throws before it does.
     */
    private void refreshList() {
        ListView listView = getListView();
        listView.setBackgroundColor(ViewUtils.getThemeColor(getActivity(), android.R.attr.colorBackground));
        String[] blockedFolders = localData.getBlockedFolders();
        // A null array and an empty array are both treated as no folders. Choice mode NONE keeps
        // the notice row from being selected.
        if (blockedFolders == null || blockedFolders.length == 0) {
            String[] msgList = new String[1];
            msgList[0] = getString(StringResourceIds.no_blocked_content_folders_notification);
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            setListAdapter(new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_1, msgList));
        } else {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(choiceListener);
            setListAdapter(new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_multiple_choice, blockedFolders));
        }
    }

    public void setOnBlockedFoldersChangedListener(BlockedFoldersListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast assumes an AppCompatActivity host.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(StringResourceIds.pref_blocked_content_folders);
        }
        refreshList();
    }

    @Override
    public void onListItemClick(ListView l, View v, int pos, long id) {
        // When only the notice row is present there are no folders, so clicks are ignored.
        // Otherwise pos indexes straight into getBlockedFolders.
        if (localData.getNumOfBlockedFolders() <= 0)
            return;

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
        dlgBuilder.setTitle(StringResourceIds.modify_blocked_dir);
        dlgBuilder.setMessage(localData.getBlockedFolders()[pos]);
        // The buttons get null listeners here so that they exist. Their real click handlers are
        // set once the dialog is shown, which stops the neutral button from closing the dialog.
        dlgBuilder.setNeutralButton(StringResourceIds.blocked_parent_dir, null);
        dlgBuilder.setPositiveButton(StringResourceIds.confirm, null);
        dlgBuilder.setNegativeButton(StringResourceIds.cancel, null);

        AlertDialog dialog = dlgBuilder.create();
        dialog.setOnShowListener(dialog1 -> {
            TextView msgTxtView = dialog.findViewById(android.R.id.message);
            // Captures the path as first shown, so OK can tell whether it changed.
            String oldText = msgTxtView.getText().toString();
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v1 -> {
                String curText = msgTxtView.getText().toString();
                // Drops the last path segment. "/sdcard/Pictures/a" becomes "/sdcard/Pictures",
                // "/sdcard" becomes "/", and text with no slash is left as it is.
                int lastSlash = curText.lastIndexOf('/');
                if (lastSlash > 0) {
                    curText = curText.substring(0, lastSlash);
                } else if (lastSlash == 0) {
                    curText = "/";
                }
                msgTxtView.setText(curText);
            });
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v1 -> {
                String curText = msgTxtView.getText().toString();
                // Writes and notifies only when the path differs from the original. The dialog
                // closes in either case.
                if (!oldText.equals(curText)) {
                    localData.modifyBlockedFolderPath(pos, curText);
                    if (listener != null)
                        listener.onBlockedFoldersChanged();
                    refreshList();
                }
                dialog.dismiss();
            });
        });
        dialog.show();
    }
}
