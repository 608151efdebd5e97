/*
 * Wraps confirmation and rename dialogs around the local data store's file and item operations.
 * Delete, set-private, revert-private and folder blocking ask the user first; move and favorite
 * start at once. Most work then runs as a GifLocalData call on a new thread, between
 * showProgress(true) and showProgress(false). One lazily created ProgressDialog is shared by all
 * operations and is only touched on the main thread through setProgressVisible. After release() it
 * is dismissed and later progress requests are ignored, while onOperationFinished is an empty hook
 * that subclasses can fill.
 */
package com.zalvatro.omnigif.localbrowse;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.data.GifContentFolder;
import com.zalvatro.omnigif.data.GifContentItem;
import com.zalvatro.omnigif.data.GifLocalData;
import com.zalvatro.omnigif.ViewIds;
import com.zalvatro.omnigif.MediaConstants;
import com.zalvatro.omnigif.LayoutIds;
import com.zalvatro.omnigif.StringResourceIds;

import app.download.FileUtils;
import app.download.StringUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The base class for content operations such as delete, move, rename, favorite and setting items private.
 */
public class ContentOperations {

    /**
     * Used for dialogs, string lookups and, through its main looper, for getting progress updates
     * onto the UI thread.
     */
    protected Context context;
    private GifLocalData localData;
    private ProgressDialog progressDialog;

    /**
     * Set once by release() and never cleared; setProgressVisible checks it before every dialog
     * change.
     */
    private boolean released;

    public ContentOperations(Context context) {
        this.context = context;
        localData = GifLocalData.instance();
    }

    /**
     * Shows or hides progress with the generic please-wait text; from a worker thread the change
     * is posted to the main thread.
     */
    private void showProgress(boolean visible) {
        setProgressVisible(visible, context.getString(StringResourceIds.progress_dialog_please_wait));
    }

    /**
     * Shows a single-line text field prefilled with oldName. The callback gets the sanitized text
     * only on confirm, and only when it differs from oldName, so confirming an unchanged name does
     * nothing; name collisions are left to the callback.
     */
    private void showRenameDialog(String oldName, NameCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(com.zalvatro.omnigif.StringResourceIds.context_menu_dialog_title_enter_new_name);

        EditText editText = new EditText(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT);
        editText.setLayoutParams(params);
        editText.setSingleLine();
        editText.setText(oldName);
        // Selects all but the last four characters so typing replaces the base name and keeps the
        // extension, e.g. "cat.gif" (7 chars) selects 0..3, "cat".
        if(FileUtils.hasDotExtension(oldName)) {
            editText.setSelection(0, oldName.length() - 4);
        }
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);

        builder.setView(editText);
        builder.setPositiveButton(com.zalvatro.omnigif.StringResourceIds.confirm, (dialog, which) -> {
            // The comparison is made after sanitizing, so input that sanitizes back to oldName
            // also counts as unchanged.
            String newName = FileUtils.sanitizeFileName(editText.getText().toString());
            if( oldName.equals(newName)) {
                return;
            }

            callback.onNameEntered(newName);
        });
        builder.setNegativeButton(com.zalvatro.omnigif.StringResourceIds.cancel, null);

        AlertDialog renameDialog = builder.create();
        // Focus and the soft keyboard are requested from the show listener, once the field is
        // attached to the showing dialog's window.
        renameDialog.setOnShowListener((dialog) -> {
            if( editText.requestFocus()) {
                InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (manager != null) {
                    manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        renameDialog.show();
    }

    /**
     * The thread itself calls showProgress(false), which setProgressVisible then posts to the main
     * looper.
     */
    private void deleteFiles(ArrayList<File> files) {
        showProgress(true);

        new Thread() {
            public void run() {
                localData.deleteFilesAndFolders(files);
                showProgress(false);
            }
        }.start();
    }

    /**
     * Same pattern as deleteFiles, for store items instead of raw files.
     */
    private void deleteItems(ArrayList<GifContentItem> items) {
        showProgress(true);

        new Thread() {
            public void run() {
                localData.deleteGifItems(items);
                showProgress(false);
            }
        }.start();
    }

    /**
     * Lists itemNames and, on confirm, runs onConfirmed first (if given), then deletes files when
     * that list is non-null, otherwise items. With the double-confirm setting on, a second dialog
     * with a checkbox asks again, and a ticked box turns the setting off for later deletes.
     */
    private void showDeleteConfirm(String[] itemNames, ArrayList<GifContentItem> items, ArrayList<File> files, Runnable onConfirmed) {
        String confirmationMessage;

        // Example: three names give the multiple-item title formatted with 3, while one name gives
        // the single-item title.
        if (itemNames.length > 1) {
            confirmationMessage = context.getString(com.zalvatro.omnigif.StringResourceIds.context_menu_dialog_title_delete_multiple,
                itemNames.length);
        } else {
            confirmationMessage = context.getString(com.zalvatro.omnigif.StringResourceIds.context_menu_dialog_title_delete_single);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(confirmationMessage);
        builder.setItems(itemNames, null);

        builder.setPositiveButton(com.zalvatro.omnigif.StringResourceIds.confirm, (dialog, which) -> {
            if (OmniApp.isDeleteDoubleConfirm()) {
                AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(context);
                confirmBuilder.setTitle(confirmationMessage);

                View view = View.inflate(context, LayoutIds.alert_delete_double_confirm, null);
                CheckBox checkBox = (CheckBox) view.findViewById(ViewIds.checkbox_delete_double_confirm);
                confirmBuilder.setView(view);

                confirmBuilder.setPositiveButton(com.zalvatro.omnigif.StringResourceIds.confirm, (dialog2, which2) -> {
                     if( onConfirmed!=null) {
                         onConfirmed.run();
                     }

                     // Callers pass exactly one of files and items, and files takes priority when
                     // both are non-null.
                     if( files != null) {
                         deleteFiles(files);
                     } else {
                         deleteItems(items);
                     }

                     // Read only after the delete has started, so ticking it affects later deletes
                     // only.
                     if (checkBox.isChecked()) {
                         OmniApp.setDeleteDoubleConfirm(false);
                     }
                });

                confirmBuilder.setNegativeButton(StringResourceIds.cancel, null);
                confirmBuilder.create().show();
            } else {
                if( onConfirmed!=null) {
                    onConfirmed.run();
                }

                if( files != null) {
                    deleteFiles(files);
                } else {
                    deleteItems(items);
                }
            }
        });

        builder.setNegativeButton(StringResourceIds.cancel, null);
        builder.create().show();
    }

    /**
     * Lists the items' display names and moves them to private only if the user confirms.
     */
    void confirmSetPrivate(ArrayList<GifContentItem> items) {
        String[] filenames = new String[items.size()];
        for(int i=0; i<items.size(); i++) {
            filenames[i] = items.get(i).getDisplayName();
        }

        String confirmationMessage = context.getString(StringResourceIds.context_menu_set_file_as_private_confirmation);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(confirmationMessage);
        builder.setItems(filenames, null);

        builder.setPositiveButton(com.zalvatro.omnigif.StringResourceIds.confirm, (dialog, which) -> {
            moveToPrivate(items);
        });

        builder.setNegativeButton(StringResourceIds.cancel, null);
        builder.create().show();

        // Runs as soon as the dialog is shown, before the user confirms or cancels.
        onOperationFinished();
    }

    /**
     * The move runs on a worker thread under the generic please-wait progress.
     */
    void moveItems(ArrayList<GifContentItem> items, GifContentFolder targetFolder) {
        showProgress(true);

        new Thread(){
            public void run() {
                localData.moveItemsToFolder(items, targetFolder);
                showProgress(false);
            }
        }.start();
    }

    /**
     * Same as moveItems, but goes through the store's private-item move.
     */
    void movePrivateItems(ArrayList<GifContentItem> items, GifContentFolder targetFolder) {
        showProgress(true);

        new Thread(){
            public void run() {
                localData.movePrivateItemsToFolder(items, targetFolder);
                showProgress(false);
            }
        }.start();
    }

    /**
     * Empty by default; only confirmSetPrivate and confirmRevertPrivate call it.
     */
    protected void onOperationFinished() {
    }

    /**
     * Lists the items' display names and reverts them from private only on confirm;
     * onOperationFinished again runs right after showing.
     */
    void confirmRevertPrivate(ArrayList<GifContentItem> items) {
        String[] filenames = new String[items.size()];
        for(int i=0; i<items.size(); i++) {
            filenames[i] = items.get(i).getDisplayName();
        }
        String confirmationMessage = context.getString(StringResourceIds.context_menu_revert_private_items_confirmation);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(confirmationMessage);
        builder.setItems(filenames, null);

        builder.setPositiveButton(com.zalvatro.omnigif.StringResourceIds.confirm, (dialog, which) -> {
              revertPrivate(items);
        });

        builder.setNegativeButton(StringResourceIds.cancel, null);
        builder.create().show();

        onOperationFinished();
    }

    /**
     * Applies the change on the main thread: inline when already there, otherwise posted to a
     * Handler on the main looper, so worker threads may call it.
     */
    protected void setProgressVisible(boolean visible, String message) {
        Runnable toDo = () -> {
            // After release(), every request is dropped here, including ones posted before release
            // ran.
            if( released) {
                return;
            }

            // The dialog is created by the first show request, and a hide before that is a no-op.
            // message is used only at creation, so later calls keep the first dialog's text.
            if (progressDialog == null) {
                if( visible) {
                    progressDialog = ProgressDialog.show(context, null, message);
                } else {
                    return;
                }
            }
            if (visible) {
                progressDialog.show();
            } else {
                progressDialog.dismiss();
            }
        };

        // Compares the main looper's thread with the current one to decide between running inline
        // and posting.
        if( context.getMainLooper().getThread() == Thread.currentThread() ) {
            toDo.run();
        } else {
            Handler mainHandler = new Handler(context.getMainLooper());
            mainHandler.post(toDo);
        }
    }

    /**
     * newPath is only used to check for a collision; the rename itself is changeGifItemFileName on
     * a worker thread.
     */
    void renameGifItem(GifContentItem item) {
        showRenameDialog(item.getDisplayName(), (String newName) -> {
            // Example: parent "/x/gifs" and new name "b.gif" give "/x/gifs/b.gif".
            String newPath = String.format("%s/%s", item.getParentDirPath(), newName);
            File newFile = new File(newPath);
            // An existing target aborts with a logged error and an alert, and nothing is renamed.
            if( newFile.exists()){
                Log.e("OmniGIF", String.format("New filename %s(%s) for Private item already exists", newPath, newName));
                app.download.DialogUtils.showAlert(context, context.getString(com.zalvatro.omnigif.StringResourceIds.error),
                    context.getString(StringResourceIds.error_rename_file_already_exists, newName));
                return;
            }

            showProgress(true);
            new Thread(() -> {
                localData.changeGifItemFileName(item, newName);
                showProgress(false);
            }).start();
        });
    }

    /**
     * Wraps a plain file in a premature item so it takes the same dialog, collision check and
     * store rename as items.
     */
    void renameFile(File file) {
        GifContentItem fileItem = GifContentItem.createPrematureItem(file);
        renameGifItem(fileItem);
    }

    /**
     * Receives the sanitized, changed name from showRenameDialog's confirm button.
     */
    interface NameCallback {
        void onNameEntered(String newName);
    }

    /**
     * Writes the favorite flag for all items on a worker thread under the generic progress.
     */
    void setFavorite(ArrayList<GifContentItem> items, boolean favorite) {
        showProgress(true);

        new Thread() {
            public void run() {
                localData.updateGifItemsFavoriteFlag(items, favorite);
                showProgress(false);
            }
        }.start();
    }

    /**
     * Renames a private item inside its containing folder, synchronously on the UI thread and
     * without progress.
     */
    void renamePrivateItem(GifContentItem item) {
        showRenameDialog(item.getDisplayName(), (String newName) -> {
            GifContentFolder privateDirFolder = item.getContainingFolder();
            // On disk the private name is StringUtils.base64Encode of the typed name; the
            // collision check uses that encoded path.
            String newPath = privateDirFolder.getPath() + "/" + StringUtils.base64Encode(newName);
            File newFile = new File(newPath);
            if( newFile.exists()){
                Log.e("OmniGIF", String.format("New filename %s(%s) for Private item already exists", newPath, newName));
                app.download.DialogUtils.showAlert(context, context.getString(StringResourceIds.error),
                    context.getString(StringResourceIds.error_rename_file_already_exists, newName));
                return;
            }

            File fOrigin = new File(item.getFilePath());
            // File.renameTo reports failure by returning false; then only a log entry is written
            // and the item keeps its old path and name.
            if( !fOrigin.renameTo(newFile)) {
                Log.e("OmniGIF", String.format("Cannot rename private item %s(%s) to %s(%s)",
                    item.getFilePath(), item.getDisplayName(), newPath, newName));
            } else {
                // The in-memory item is updated only after the rename on disk succeeds.
                item.changeFileName(newPath, newName);
            }
        });
    }

    /**
     * The dialog is prefilled with the folder's display path with every "/" turned into "_", e.g.
     * "a/b" becomes "a_b".
     */
    void renamePrivateFolder(GifContentFolder folder) {
        showRenameDialog(folder.getDisplayPath().replace("/", "_"), (String newName) -> {
            // The renamed folder goes directly under MediaConstants.privateDirPath, whatever its
            // current parent, with an encoded name.
            String newPath = MediaConstants.privateDirPath + "/" + StringUtils.base64Encode(newName);
            File newFile = new File(newPath);
            if( newFile.exists()){
                Log.e("OmniGIF", String.format("New name %s(%s) for Private folder already exists", newPath, newName));
                app.download.DialogUtils.showAlert(context, context.getString(StringResourceIds.error),
                    context.getString(StringResourceIds.error_rename_file_already_exists, newName));
                return;
            }

            // This message appears only if no progress dialog exists yet, since an existing one
            // keeps its first text.
            this.setProgressVisible(true, context.getString(StringResourceIds.progress_dialog_revert_private_items));
            new Thread(() -> {
                localData.changePrivateContentFolderName(folder, newFile, newName);
                showProgress(false);
            }).start();
        });
    }

    /**
     * Uses a move-to-private message, again only effective when the progress dialog is created by
     * this call.
     */
    protected void moveToPrivate(ArrayList<GifContentItem> items) {
        String progressMessage = context.getString(StringResourceIds.progress_dialog_move_items_to_private);
        setProgressVisible(true, progressMessage);

        new Thread() {
            public void run() {
                localData.moveContentItemToPrivate(items);
                showProgress(false);
            }
        }.start();
    }

    /**
     * Reverting also rescans the items into the media store, as done by the store call below.
     */
    protected void revertPrivate(ArrayList<GifContentItem> items) {
        String progressMessage = context.getString(StringResourceIds.progress_dialog_revert_private_items);
        setProgressVisible(true, progressMessage);

        new Thread() {
            public void run() {
                localData.revertPrivateContentsAndScanThemInToMediaStore(items);
                showProgress(false);
            }
        }.start();
    }

    /**
     * Every element of objFolders must be a GifContentFolder, or the cast throws. The dialog lists
     * their paths, and on confirm the same array is blocked directly on the UI thread.
     */
    void showBlockFolders(Object[] objFolders) {
        String[] folderPaths = new String[objFolders.length];
        for(int i=0; i<objFolders.length; i++) {
            GifContentFolder folder = (GifContentFolder)objFolders[i];
            folderPaths[i] = folder.getPath();
        }
        String confirmationMessage = folderPaths.length > 1 ?
                context.getString(StringResourceIds.context_menu_dialog_title_block_multiple_folders, folderPaths.length) :
                context.getString(StringResourceIds.context_menu_dialog_title_block_single_folder);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(confirmationMessage);
        builder.setItems(folderPaths, null);

        builder.setPositiveButton(com.zalvatro.omnigif.StringResourceIds.confirm, (dialog, which) -> {
            localData.blockGifContentFolder(objFolders);
        });

        builder.setNegativeButton(StringResourceIds.cancel, null);
        builder.create().show();
    }

    /**
     * Titles the dialog with plain file names; passing null items makes showDeleteConfirm take the
     * files branch.
     */
    void confirmDeleteFiles(ArrayList<File> files) {
        String[] filenames = new String[files.size()];
        for(int i=0; i<files.size(); i++) {
            filenames[i] = files.get(i).getName();
        }

        showDeleteConfirm(filenames, null, files, null);
    }

    /**
     * onConfirmed runs before the delete starts and only if the user confirms, through both
     * dialogs when double confirm is on.
     */
    public void confirmDeleteItem(GifContentItem item, Runnable onConfirmed) {
        ArrayList<GifContentItem> items = new ArrayList<>();
        items.add(item);
        String[] filenames = new String[] { item.getDisplayName() };

        showDeleteConfirm(filenames, items, null, onConfirmed);
    }

    /**
     * Multi-item delete with no confirm callback.
     */
    void confirmDeleteItems(ArrayList<GifContentItem> items) {
        String[] filenames = new String[items.size()];
        for(int i=0; i< items.size(); i++) {
            GifContentItem item = items.get(i);
            filenames[i] = item.getDisplayName();
        }

        showDeleteConfirm(filenames, items, null, null);
    }

    /**
     * Call when the owner is going away: the dialog is dismissed and later or already posted
     * progress changes are ignored, while running workers keep going.
     */
    public void release() {
        if( progressDialog!=null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        released = true;
    }

    /**
     * Moves on a worker thread and tells the store whether to scan the moved files into the media
     * store.
     */
    void moveFiles(ArrayList<File> files, File destDir) {
        File nomediaFile = new File(destDir.getAbsolutePath() + "/.nomedia");
        // Scanning is skipped when destDir holds a ".nomedia" file; this is checked on the calling
        // thread before the move starts.
        boolean shouldScanTo = !nomediaFile.exists();

        showProgress(true);
        new Thread() {
            public void run() {
                localData.moveFilesToFolder(files, destDir, shouldScanTo);
                showProgress(false);
            }
        }.start();
    }
}
