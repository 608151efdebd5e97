/*
 * Drives a ListView as a directory browser. loadDirectory fills entries with sorted
 * subdirectories, then sorted files, optionally preceded by the parent, and the inner adapter
 * renders that array. Tapping a directory opens it and notifies FileBrowserListener; tapping a
 * file hands it to onFileChosen. Scroll positions are saved per path when descending and restored
 * by navigateUp, which stops at the external storage directory unless exploring outside it is
 * allowed.
 */
package com.zalvatro.omnigif.localbrowse;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.DrawableIds;
import com.zalvatro.omnigif.MediaConstants;
import com.zalvatro.omnigif.StringResourceIds;
import com.zalvatro.omnigif.view.GifListItemView;

import app.download.Analytics;
import app.download.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * openRoot must run before refresh, navigateUp or item clicks, since they all read currentDir.
 */
public class FileBrowser implements AdapterView.OnItemClickListener {

    public interface FileBrowserListener {
        void onFileChosen(File chosenFile, File settingStartDirectory);
        void onDirectoryChanged(File newDir);
    }

    public interface FileOpListener {
        void onOpIndicatorClicked(int listItemIndex, File file, File currentDir);
    }

    /**
     * First visible row and its pixel offset from the top, so a directory's list can be restored
     * exactly.
     */
    private class ScrollState {
        int firstVisible;
        int topOffset;
    }

    private FileBrowserListener listener;
    private ListView listView;
    private File[] entries;
    private File currentDir;
    private File parentDir;
    /**
     * Subdirectories and files listed by the last successful load, not counting the parent row;
     * the direct-access fallback gives 1 and 0.
     */
    private int dirCount = 0;
    private int fileCount = 0;
    /**
     * Keyed by absolute path; filled when opening a child, and a directory's own entry is removed
     * when navigating up out of it.
     */
    private HashMap<String, ScrollState> viewStates = new HashMap<>();
    private String rootPath;
    /**
     * null means the app-wide sort setting is read again on every load.
     */
    private Integer sortMode;
    private FileOpListener opListener;

    /**
     * The adapter is attached here but stays empty until openRoot or another load fills entries.
     */
    FileBrowser(ListView listView, String rootDir, FileBrowserListener notifier) {
        this.listView = listView;
        this.rootPath = rootDir;
        this.listener = notifier;

        listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(this);
    }

    /**
     * Saves the current directory's scroll position before leaving it, then shows the new
     * directory from its first row.
     */
    private void openFolder(File newCurrentDir) {
        ScrollState scrollState = new ScrollState();
        scrollState.firstVisible = this.listView.getFirstVisiblePosition();
        scrollState.topOffset = this.listView.getChildAt(0).getTop();
        viewStates.put(this.currentDir.getAbsolutePath(), scrollState);
        loadDirectory(newCurrentDir);
        this.listView.setSelectionFromTop(0, 0);
    }

    /**
     * Reads the hidden-files setting on every call, so a change applies on the next load.
     */
    private FileFilter directoryFilter = file -> {
        if (OmniApp.isDisplayHiddenFiles()) {
            return file.isDirectory();
        } else {
            return file.isDirectory() && !file.isHidden();
        }
    };

    private FileFilter fileFilter = file -> {
        if (OmniApp.isDisplayHiddenFiles()) {
            // With hidden files shown, every non-directory is listed except one named exactly
            // ".cGFzc3dvcmQ"; when hidden files are not shown, that name is not checked.
            return !file.isDirectory() && !".cGFzc3dvcmQ".equals(file.getName());
        } else {
            return !file.isDirectory() && !file.isHidden();
        }
    };

    /**
     * Rebuilds entries and counts for the given directory and refreshes the list.
     */
    private void loadDirectory(File newCurrentDir) {
        // get sort comparator
        int sortOption = sortMode != null ? sortMode : OmniApp.getLocalFileSortMethod();
        Comparator<File> comparator = FileUtils.getComparator(sortOption);

        // A null or non-directory argument leaves all state unchanged, but the adapter is still
        // refreshed.
        if (newCurrentDir != null && newCurrentDir.isDirectory()) {
            dirCount = 0;
            fileCount = 0;
            currentDir = newCurrentDir.getAbsoluteFile();
            entries = null;

            File[] dirs = currentDir.listFiles(directoryFilter);
            File[] files = currentDir.listFiles(fileFilter);

            /*
            listFiles returns null when the directory cannot be listed
             */
            if( dirs!=null && files!=null ) {
                dirCount = dirs.length;
                fileCount = files.length;

                // A comparator that breaks its contract throws here. The arrays are then used in
                // whatever order the sort left them, and a snackbar reports the error.
                try {
                    Arrays.sort(dirs, comparator);
                    Arrays.sort(files, comparator);
                } catch (IllegalArgumentException e) {
                    String errorMessage = "Sort file list error: " + e.getMessage() +
                            ", current sort method is " + OmniApp.getLocalFileSortMethod();
                    Log.w("OmniGIF", errorMessage);
                    Analytics.logMessage(errorMessage, false);
                    showSortError();
                }

                // Example: 2 directories and 3 files give 5 entries, directories at 0–1 and files
                // at 2–4.
                entries = new File[dirs.length + files.length];
                System.arraycopy(dirs, 0 ,entries, 0, dirs.length);
                System.arraycopy(files, 0, entries, dirs.length, files.length);
            } else {
                // When listing fails, a known readable child is offered so browsing can go on:
                // "/storage/emulated" offers "/storage/emulated/0", and "/" offers "/storage".
                File directAccessEntry = null;
                if( "/storage/emulated".equals(currentDir.getAbsolutePath()) ) {
                    directAccessEntry = new File("/storage/emulated/0");
                } else if( "/".equals(currentDir.getAbsolutePath())) {
                    directAccessEntry = new File("/storage");
                }

                if( directAccessEntry!=null && directAccessEntry.exists() && directAccessEntry.canExecute() && directAccessEntry.canRead()) {
                    entries = new File[]{directAccessEntry};
                    dirCount = 1;
                }
            }

            // An unlistable directory with no fallback shows an empty list rather than stale
            // entries.
            if( entries==null) {
                entries = new File[0];
            }

            // Row 0 becomes the parent unless the directory is the top, e.g. 5 entries become 6;
            // getView draws that row as "..".
            parentDir = newCurrentDir.getParentFile();
            if (parentDir != null && !isAtTop()) {
                File[] allentries = new File[entries.length + 1];
                allentries[0] = parentDir;
                System.arraycopy(entries, 0, allentries, 1, entries.length);
                entries = allentries;
            }
        }

        this.adapter.notifyDataSetChanged();
        this.listView.invalidateViews();
    }

    private void showSortError() {
        OmniApp.makeSnackbarFromResource(listView, StringResourceIds.sort_faild, true);
    }

    File getCurrentDir() {
        return currentDir;
    }

    int getFileCount() {
        return fileCount;
    }

    int getDirCount() {
        return dirCount;
    }

    String getCurrentDirName() {
        return FileUtils.getDisplayPath(currentDir);
    }

    /** Unless browsing outside external storage is allowed, that directory is the top. */
    private boolean isAtTop() {
        // Compares the absolute path with externalStorageDir as exact strings.
        return !OmniApp.isExploreOutsideSdcard() && currentDir.getAbsolutePath().equals(MediaConstants.externalStorageDir);
    }

    File getParentDir() {
        return parentDir;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The ".." row is also a directory, so tapping it goes through openFolder rather than
        // navigateUp: the child's scroll state is saved and the parent opens at its first row.
        File selectedEntry = (File)this.adapter.getItem(position);
        if(selectedEntry.isDirectory()) {
            openFolder(selectedEntry);
            this.listView.requestFocus();
            this.listener.onDirectoryChanged(selectedEntry);
        } else {
            this.listener.onFileChosen(selectedEntry, currentDir);
        }
    }

    /**
     * Returns false at the top or at the filesystem root so the caller can handle back itself.
     * Otherwise the parent's saved scroll position is restored when there is one, and the current
     * directory's is forgotten.
     */
    boolean navigateUp() {
        if (isAtTop()) {
            return false;
        }

        File parentDir = currentDir.getParentFile();
        if (parentDir != null) {
            ScrollState scrollState = viewStates.get(parentDir.getAbsolutePath());
            viewStates.remove(currentDir.getAbsolutePath());
            loadDirectory(parentDir);
            if( scrollState != null) {
                listView.setSelectionFromTop(scrollState.firstVisible, scrollState.topOffset);
            }
            return true;
        } else {
            return false;
        }
    }

    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public File getItem(int i) {
            return entries[i];
        }

        @Override
        public int getCount() {
            return entries == null ? 0 : entries.length;
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, and rows are identified by position instead.
            return 0;
        }

        @Override
        public View getView(int i, View row, ViewGroup parent) {
            // Recycled rows are reused as they are, so the indicator listener is attached only
            // when a row is first inflated.
            GifListItemView itemView = (GifListItemView) row;
            if (itemView == null) {
                itemView = GifListItemView.inflate(listView.getContext());
                itemView.setOnFileOpIndicatorClickedListener(opClickListener);
            }

            File entry = entries[i];
            itemView.setItemFile(entry);
            // The op indicator is shown only for files, and only when an opListener is set.
            itemView.setFileOpIndicatorVisible(opListener!=null && !entry.isDirectory());

            // Relabels row 0 with an up icon and ".." when it holds the parent of the current
            // directory.
            if (i == 0 && entries[0].equals(currentDir.getParentFile())) {
                itemView.setFileIcon(DrawableIds.vic_folder_up);
                itemView.setFileName("..");
            }
            return itemView;
        }

    };

    private View.OnClickListener opClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Takes the indicator's direct parent as the row view, whose list position selects the
            // file.
            View listItemView = (View)v.getParent();
            int index = listView.getPositionForView(listItemView);
            if( opListener!=null) {
                opListener.onOpIndicatorClicked(index, (File)adapter.getItem(index), currentDir);
            }
        }
    };

    /**
     * Falls back to the external storage directory when rootPath no longer exists.
     */
    void openRoot() {
        File requestedDir = new File(rootPath);
        if( !requestedDir.exists()) {
            Log.w("OmniGIF", "open non-exist root dir " + rootPath + ", it might be deleted.");
            requestedDir = new File(MediaConstants.externalStorageDir);
        }
        loadDirectory(requestedDir);
    }

    /**
     * Reloads currentDir with the current filters and sort; if it is no longer a directory, the
     * old entries stay.
     */
    void refresh() {
        loadDirectory(currentDir);
    }

    void setOpListener(FileOpListener listener) {
        this.opListener = listener;
    }

    /**
     * Overrides the app-wide sort setting for this browser from the next load on.
     */
    void setSortMode(int mode) {
        this.sortMode = mode;
    }
}
