/*
 * Puts a FileBrowser in an AlertDialog so the user can pick one file, starting at the external
 * storage directory with sort mode 0. Directory taps update the header text, and a file tap
 * dismisses the dialog and passes the file to the FileChosenListener. A key listener routes key
 * code 4 on action 1 to navigateUp, and on show the window is resized to a share of the display.
 */
package com.zalvatro.omnigif.localbrowse;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalvatro.omnigif.ViewIds;
import com.zalvatro.omnigif.MediaConstants;
import com.zalvatro.omnigif.LayoutIds;
import com.zalvatro.omnigif.StringResourceIds;

import java.io.File;

public class FileExplorerDialog implements FileBrowser.FileBrowserListener, DialogInterface.OnShowListener {

    public interface FileChosenListener {
        void onFileSelected(File file);
    }

    private AlertDialog dialog;
    private TextView headerText;
    private FileChosenListener callback;

    public FileExplorerDialog(Context context, FileChosenListener listener) {
        callback = listener;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View fileExplorer = inflater.inflate(LayoutIds.fragment_gif_file_explorer, null);
        ListView listView = (ListView) fileExplorer.findViewById(ViewIds.listview_files);

        headerText = (TextView) fileExplorer.findViewById(ViewIds.listview_dirheader);

        builder.setView(fileExplorer);
        builder.setTitle("Select FIle");
        builder.setNegativeButton(StringResourceIds.close, null);

        dialog = builder.create();
        dialog.setOnShowListener(this);

        FileBrowser fileBrowser = new FileBrowser(listView, MediaConstants.externalStorageDir, this);
        // A fixed mode keeps this picker's order apart from the app-wide setting.
        fileBrowser.setSortMode(0);
        fileBrowser.openRoot();

        dialog.setOnKeyListener((DialogInterface dialog, int key, KeyEvent ke) -> {
            // Returns navigateUp's result, so the key is consumed only when the browser actually
            // moved up; at the top it falls through to the dialog.
            if (key == 4 && ke.getAction() == 1) {
                return fileBrowser.navigateUp();
            }
            return false;
        });
    }

    public void dismissDialog() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void showDialog() {
        dialog.show();
    }

    @Override
    public void onFileChosen(File chosenFile, File settingStartDirectory) {
        // Dismisses before notifying, so the callback sees a closed dialog.
        dialog.dismiss();
        callback.onFileSelected(chosenFile);
    }

    @Override
    public void onDirectoryChanged(File newDir) {
        headerText.setText(newDir.getPath());
    }

    /**
     * Resizes the window once shown, taking the display size from the window manager.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        Window window = this.dialog.getWindow();
        if(window != null) {
            Point size = new Point();
            Display display = window.getWindowManager().getDefaultDisplay();
            display.getSize(size);
            // Example: a 1080×1920 display gives a 972×1440 window.
            int width = (int)((double)size.x * 0.9);
            int height = (int)((double)size.y * 0.75);
            window.setLayout(width, height);
        }
    }
}
