/*
 * Drives multi-select on the local file list. While the list's contextual action mode is open, it
 * vets each check and keeps files and folders from being mixed. It also shows or hides the rename,
 * cut and scan actions and the activity's two floating buttons to suit the selection. Chosen
 * actions run through the shared ContentOperations helper, and then the mode is finished. Cut
 * copies the checked files into a clipboard field that outlives the action mode and reveals a
 * separate toolbar. That toolbar's paste action moves the files into the FileBrowser's current
 * folder, and its new-folder action creates a folder there.
 */
package com.zalvatro.omnigif.localbrowse;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.zalvatro.omnigif.DrawableIds;
import com.zalvatro.omnigif.GifMainActivity;
import com.zalvatro.omnigif.LayoutIds;
import com.zalvatro.omnigif.LicenseCheckActivity;
import com.zalvatro.omnigif.MediaConstants;
import com.zalvatro.omnigif.MenuIds;
import com.zalvatro.omnigif.MultiChoiceActionModeListener;
import com.zalvatro.omnigif.StringResourceIds;
import com.zalvatro.omnigif.ViewIds;
import com.google.android.material.snackbar.Snackbar;

import app.download.StringUtils;
import app.download.ViewUtils;

import java.io.File;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GifFileListActionMode extends MultiChoiceActionModeListener implements AbsListView.MultiChoiceModeListener {

	/**
	 * Separate bar with the paste and new-folder actions; cut and onFileWritableChanged show it,
	 * and clearSelection hides it.
	 */
	private Toolbar toolbar;
	private GifMainActivity mainActivity;
	
	/**
	 * Cached in onCreateActionMode so the check callback can toggle their visibility; they are
	 * null until the mode has been created.
	 */
	private MenuItem editItem;
	private MenuItem cutItem;
	private MenuItem scanItem;
	
	/**
	 * Kind of the first item checked. It is set when the count reaches one on a check, and it is
	 * used to refuse items of the other kind once more than one is checked.
	 */
	private boolean selectionIsDirectory;
	
	private ListView listView;
	private FileBrowser localBrowser;
	private ContentOperations fileOperations;
	
	public GifFileListActionMode(Toolbar toolbar, 
								 ListView listView, 
								 FileBrowser localBrowser,
								 ContentOperations fileOperations) {
		this.toolbar = toolbar;
		this.toolbar.setOnMenuItemClickListener(toolbarItemListener);
		this.listView = listView;
		this.localBrowser = localBrowser;
		this.fileOperations = fileOperations;
		// The list must live in a GifMainActivity; any other host makes this cast throw
		// ClassCastException.
		this.mainActivity = (GifMainActivity)listView.getContext();
		this.mainActivity.setPrimaryFabIcon(DrawableIds.vic_play_arrow_smallpading);
		this.mainActivity.setSecondaryFabIcon(DrawableIds.vic_edit_image);
	}
	
	// Implements ActionMode call-back
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		
		int id = item.getItemId();
		
		// Read before mode.finish() below, while the checks still reflect the selection.
		ArrayList<File> selFiles = this.getCheckedFiles(this.listView.getCheckedItemPositions());
		
		if (id == ViewIds.menu_list_item_context_edit) {
			// Rename acts on the first checked file; the edit item is shown only while exactly one
			// non-directory is checked.
			this.fileOperations.renameFile(selFiles.get(0));
		}
		else if (id == ViewIds.menu_list_item_context_delete) {
			this.fileOperations.confirmDeleteFiles(selFiles);
		}
		else if (id == ViewIds.menu_list_item_context_cut) {
			// Kept in a field rather than in selFiles so the clipboard outlives mode.finish()
			// below; the revealed toolbar then offers paste.
			this.selectedFiles = this.getCheckedFiles(this.listView.getCheckedItemPositions());
			this.showToolbar();
		}
		else if (id == ViewIds.menu_list_item_context_scan) {
			

			String[] scanPaths = new String[selFiles.size()];
			for (int i = 0; i < selFiles.size(); i++) {
				scanPaths[i] = selFiles.get(i).getAbsolutePath();
			}
			// Null MIME types let the scanner infer types from the files, and the null callback
			// means nothing is notified on completion.
			MediaScannerConnection.scanFile(this.listView.getContext(), scanPaths, 
											null, null);
			Snackbar.make(
                this.listView, StringResourceIds.media_scan_triggered,
            Snackbar.LENGTH_LONG).show();
			
		}
		
		// Every action, cut included, ends the mode; onDestroyActionMode then restores the style
		// and hides the floating buttons.
		mode.finish();

		return true;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		
		Log.d("GifFileListActionMode", "Action mode created.");
		
		// The host must be both an Activity and a LicenseCheckActivity for these casts; the
		// loading state stays on until onDestroyActionMode turns it off.
		ViewUtils.setActionModeStyle((Activity) listView.getContext(), true);
		((LicenseCheckActivity) listView.getContext()).setLoadingState(true);

		// Inherited fields; active is set here and in onPrepareActionMode, and it is cleared in
		// onDestroyActionMode.
		actionMode = mode;
		active = true;

		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(MenuIds.menu_local_browse_file_list_context, menu);
		
		this.editItem = menu.findItem(ViewIds.menu_list_item_context_edit);
		this.cutItem = menu.findItem(ViewIds.menu_list_item_context_cut);
		this.scanItem = menu.findItem(ViewIds.menu_list_item_context_scan); 

		mode.setTitle(StringResourceIds.context_mode_title);
		return true;
		
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		
		Log.d("GifFileListActionMode", "Action mode destroyed.");
		
		ViewUtils.setActionModeStyle((Activity)this.listView.getContext(), false);
		this.mainActivity.setLoadingState(false);

		this.mainActivity.setPrimaryFabShown(false);
		this.mainActivity.setSecondaryFabShown(false);

		active = false;
		
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
										  long id, boolean checked) {
		
		// Counted before any rejection below, so it already includes the item just checked; for
		// example, checking a second file gives 2.
		int checkCount = this.listView.getCheckedItemCount();
		
		if (checked) {
			File selFile = (File)this.listView.getItemAtPosition(position);
			// Refuses unwritable entries and the parent-folder entry. It also refuses any folder
			// whose path is a prefix of the external storage path, such as the storage root
			// itself.
			if (!selFile.canWrite() || 
				selFile.equals(this.localBrowser.getParentDir()) ||
				MediaConstants.externalStorageDir.startsWith(selFile.getAbsolutePath())) {
				this.listView.setItemChecked(position, false);
				return;
			}
			// With two or more checked, an item of the other kind than the first is unchecked, so
			// a selection is either all folders or all files.
			if (checkCount > 1 &&
				((this.selectionIsDirectory && !selFile.isDirectory()) ||
				 (!this.selectionIsDirectory && !selFile.isFile()))) {
				this.listView.setItemChecked(position, false);	// Ignore it
				return;
			}
		}
		
		switch (checkCount) {
			case 0:
				mode.setSubtitle(null);
				break;
				
			case 1:
				mode.setSubtitle(StringResourceIds.context_mode_selected_single);		
				if (checked) {
					// Only set on a check; when unchecking back down to one item, the flag keeps
					// the kind recorded earlier.
					this.selectionIsDirectory = 
						((File)this.listView.getItemAtPosition(position)).isDirectory();
				}
				// A single folder hides rename and scan. The floating buttons appear for a single
				// file, with the edit icon.
				if (this.isSingleDirectorySelected()) {
					this.editItem.setVisible(false);
					this.scanItem.setVisible(false);
				}
				else {
					this.editItem.setVisible(true);
					this.scanItem.setVisible(true);
					this.mainActivity.setPrimaryFabShown(true);
					this.mainActivity.setSecondaryFabShown(true);
					this.mainActivity.setSecondaryFabIcon(DrawableIds.vic_edit_image);
				}
				break;
				
			default:
				// For several files the secondary button switches to the merge icon; for several
				// folders the buttons are left as they were.
				if (!this.selectionIsDirectory) {
					this.mainActivity.setPrimaryFabShown(true);
					this.mainActivity.setSecondaryFabShown(true);
					this.mainActivity.setSecondaryFabIcon(DrawableIds.vic_merge_file);
				}
				// Rename works on one file, so it is hidden whenever more than one item is
				// checked.
				this.editItem.setVisible(false);
				mode.setSubtitle(this.listView.getContext().getString(
						StringResourceIds.context_mode_selected_multiple,
						checkCount));
		}
		
		// Cut and scan are hidden if any checked item is a folder, which overrides the scan
		// visibility set in the single-item case.
		if (checkCount > 0) {
			if (this.hasCheckedDirectory()) {
				this.cutItem.setVisible(false);
				this.scanItem.setVisible(false);
			}
			else {
				this.cutItem.setVisible(true);
				this.scanItem.setVisible(true);
			}
		}
		
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		Log.d("GifFileListActionMode", "Action mode prepared.");
		
		active = true;
		
		return true;
	}
	
	// Implements toolbar item listener
	
	private Toolbar.OnMenuItemClickListener toolbarItemListener = 
		new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				
				int id = item.getItemId();
				
				if (id == ViewIds.menu_list_item_context_newfolder) {
					
					final Context context = listView.getContext();
					
					AlertDialog.Builder builder = 
							new AlertDialog.Builder(context);
					builder.setTitle(
							StringResourceIds.alert_title_new_folder);		
					
					View dialogView = View.inflate(context, LayoutIds.alert_new_folder, null);
					final EditText newFolderPath = (EditText)dialogView.findViewById(ViewIds.edit_text_new_folder_path);
					final CheckBox excludeFromGallery = (CheckBox)dialogView.findViewById(ViewIds.checkbox_make_folder_exclude_from_gallery);
					builder.setView(dialogView);	
					
					// The builder gets a null listener, and the real one is attached after show().
					// A listener given to the builder would dismiss the dialog on every click,
					// whereas this one keeps it open when the name is rejected. getButton returns
					// null before show(), so this order is required.
					builder.setPositiveButton(
							StringResourceIds.ok,
							null);
					final AlertDialog dialog = builder.create();

					dialog.show();
					dialog.getButton(AlertDialog.BUTTON_POSITIVE)
								.setOnClickListener(
										new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												
												String path = newFolderPath.getText().toString();
												
												// A name containing a newline or any of these
												// characters is refused with a toast, and the dialog
												// stays open for correction.
												if (StringUtils.containsAnyChar(
															path, 
															new char[] {0x0A, '|', '!', '?', '*', ':', '\'', '&', '"', '<', '>'})) {
													Toast.makeText(
															context,
															StringResourceIds.dialog_save_path_illegal,
															Toast.LENGTH_LONG)
														.show();
												}
												else {
													File curDir = localBrowser.getCurrentDir();
													// The typed text is appended as a relative path, so
													// a name containing '/' creates nested folders
													// through mkdirs.
													File newDir = new File(curDir.getAbsolutePath() + "/" + path);
													if (newDir.exists()) {
														Toast.makeText(
																context,
																StringResourceIds.alert_create_new_folder_failed_already_exist,
																Toast.LENGTH_LONG)
															.show();
													}
													else {
														if (!newDir.mkdirs()) {
															Toast.makeText(
																	context,
																	StringResourceIds.alert_create_new_folder_failed,
																	Toast.LENGTH_LONG)
																.show();
														}
														else {
															if (excludeFromGallery.isChecked()) {
																try {
																	// An empty .nomedia file makes Android's media
																	// scanner skip the folder, keeping its images out of
																	// galleries; if it cannot be created, this is only
																	// logged and the folder is kept.
																	new File(newDir.getAbsolutePath() + "/.nomedia").createNewFile();
																} catch (Exception e) {
																	Log.e("GifFileListActionMode", "Cannot create '.nomedia' file in the new folder.");
																}
															}
															Log.i("GifFileListActionMode", "Created new folder : " + newDir.getAbsolutePath());
															localBrowser.refresh();
														}
													}
													
													// Reached after the exists, failure and success
													// branches alike, so only an illegal name leaves the
													// dialog open.
													dialog.dismiss();
												}
											}
										});
				}
				else if (id == ViewIds.menu_list_item_context_paste) {
					
					// Needs a non-empty clipboard, which cut fills before showing this toolbar;
					// the first file's parent stands for the source folder of all cut files.
					File srcDir = selectedFiles.get(0).getAbsoluteFile().getParentFile();
					String srcPath = srcDir.getAbsolutePath();
					
					File destDir = localBrowser.getCurrentDir();
					// Pasting into the folder the files came from moves nothing, but the clipboard
					// is still cleared.
					if (!destDir.getAbsolutePath().equals(srcPath)) {
						fileOperations.moveFiles(
								selectedFiles,
								destDir);
					}
					clearSelection();
	
				}
				else {
					// Any other toolbar item cancels the pending cut.
					clearSelection();
				}
				
				return true;
			}
		};
	
	// Handle Cut/Paste
	
	private ArrayList<File> selectedFiles;
	
	/**
	 * Expects at least one checked item, as in the single-item case that calls it; with none,
	 * get(0) throws.
	 */
	public boolean isSingleDirectorySelected() {
		ArrayList<File> files = 
				this.getCheckedFiles(this.listView.getCheckedItemPositions());
		return files.get(0).isDirectory();
	}
	
	public void clearSelection() {
		this.hideToolbar();
		this.selectedFiles = null;
	}
	
	public boolean hasClipboard() {
		return (this.selectedFiles != null && !this.selectedFiles.isEmpty());
	}
	
	/**
	 * With an empty clipboard nothing changes; otherwise the paste toolbar is shown or hidden
	 * depending on whether dstDir is writable.
	 */
	public void onFileWritableChanged(File dstDir) {
		if (!this.hasClipboard()) {
			return;
		}
		if (!dstDir.canWrite()) {
			this.hideToolbar();
		}
		else {
			this.showToolbar();
		}
	}
	
	void hideToolbar() {
		this.toolbar.setVisibility(View.GONE);
	}

	void showToolbar() {
		this.toolbar.setVisibility(View.VISIBLE);
	}
	
	// Private member functions
	
	private ArrayList<File> getCheckedFiles(SparseBooleanArray checks) {
		ArrayList<File> retval = new ArrayList<>();
		// The array also holds unchecked positions mapped to false, so each value is tested; keys
		// come out in ascending position order.
		for (int i = 0; i < checks.size(); i++) {
			int position = checks.keyAt(i);
			if (checks.get(position)) {
				retval.add((File)this.listView.getItemAtPosition(position));
			}
		}
		return retval;
	}
		
	/**
	 * Same walk as getCheckedFiles, but it stops at the first checked folder.
	 */
	private boolean hasCheckedDirectory() {
		SparseBooleanArray checks = this.listView.getCheckedItemPositions();
		for (int i = 0; i < checks.size(); i++) {
			int position = checks.keyAt(i);
			if (checks.get(position) && 
				((File)this.listView.getItemAtPosition(position)).isDirectory()) {
				return true;
			}
		}
		return false;
	}
	
	int getCheckedCount() {
		return this.listView.getCheckedItemCount();
	}

	ArrayList<File> getSelectedFiles() {
		return this.getCheckedFiles(this.listView.getCheckedItemPositions());
	}
}
