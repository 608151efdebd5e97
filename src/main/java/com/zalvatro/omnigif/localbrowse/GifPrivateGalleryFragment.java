package com.zalvatro.omnigif.localbrowse;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.zalvatro.android.widget.SectionGridView;
import com.zalvatro.omnigif.DrawableIds;
import com.zalvatro.omnigif.LayoutIds;
import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.PasswordDialogBuilder;
import com.zalvatro.omnigif.StringResourceIds;
import com.zalvatro.omnigif.ViewIds;
import com.zalvatro.omnigif.data.GifContentFolder;
import com.zalvatro.omnigif.data.GifContentItem;

import app.download.Analytics;

import java.util.ArrayList;

/**
 * Fragment that shows the private GIF items, optionally protected by a password.
 */
public class GifPrivateGalleryFragment extends GifSectionsGridFragment
{

	private boolean restoringState;

	private AlertDialog passwordDialog;

	private boolean passwordVerified;

	public GifPrivateGalleryFragment()
	{
		gifContents = localData.getLocalPrivates();
	}

	/**
	 * Set when returning from the GIF viewer activity by the back button
	 */
	private boolean returnedFromPlayer = false;

	private boolean launchingViewer = false;


	/**
	 * Open a GIF list in the media player, starting at the given index.
	 */
	@Override
	protected void openGifListAt(ArrayList<GifContentItem> gifList, int playingIndex, boolean playNow)
	{
		launchingViewer = true;
		OmniApp.getInstance().startPlaylistForResult(this, gifList, playingIndex,
				2000, true, playNow);
	}


	@Override
	protected String getTitle()
	{
		return getString( StringResourceIds.private_gifs );
	}


	@Override
	protected void loadContents()
	{
		// Load private content
		localData.loadLocalPrivateContents();
	}


	@Override
	protected void onContentLoaded()
	{
		super.onContentLoaded();

		// Show the grid view to allow user interaction
		gridView.setVisibility( View.VISIBLE );

		// The reminder is shown only when private items exist, no password is set and the user has
		// not turned the reminder off.
		if (gifContents.getTotalItemCount() > 0)
		{
			// Prompt the user to set a password when browsing private items without one
			if ( ! OmniApp.hasPrivatePassword() && OmniApp.isPrivatePasswordRemind() )
			{
				showSetPasswordDialog();
			}
		}
	}


	@Override
	public void forceReload()
	{
		// Do not load contents until user unlock this section
		if ( !OmniApp.hasPrivatePassword() || passwordVerified )
		{
			super.forceReload();
		}
	}


	/**
	 * Implement customized grid view action mode callback creation method.
	 *
	 * @return  A non-null reference of a customized action mode callback.
	 */
	@Override
	protected SectionGridView.ActionModeListener createSelectionCallback()
	{
		return selectionCallback = new SectionActionCallback();
	}

	/**
	 * Every subclass of the GIF grid fragments must define their own empty view message when there is no GIF item to display.
	 *
	 * @return  A string for the empty view message specific to this GIF content type.
	 */
	@Override
	protected String getEmptyMessage()
	{
		return getString(StringResourceIds.no_private_gifs_message);
	}

	@Override
	protected int getFolderIconRes() {
		return DrawableIds.vic_folder_locked;
	}

	@Override
	protected void pasteItemsToFolder(ArrayList<GifContentItem> items, GifContentFolder targetFolder) {
		thumbnailCache.movePrivateItems(items, targetFolder);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 2000 matches the one passed to startPlaylistForResult; only that pair of
		// codes marks a back-button return, which keeps the grid unlocked and makes the next
		// onResume skip re-locking.
		if (requestCode == 2000 && resultCode == 2000)
		{
			Log.i( "GifPrivateFragment", "Return from the GIF viewer activity by back button" );
			gridView.setVisibility( View.VISIBLE );
			showEmptyState(false);
			returnedFromPlayer = true;
		}
		else
		{
			// Any other result from the viewer, such as a different result code, is treated like
			// leaving the section and locks the content when a password exists.
			if (OmniApp.hasPrivatePassword())
			{
				gridView.setVisibility(View.INVISIBLE);
				lockContent();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The listener is registered for the fragment's lifetime and removed in onDestroy.
		OmniApp.getInstance().setPlaybackListener( privateModeListener );
		// Set only when the system restores state saved by onSaveInstanceState, and used to
		// suppress the automatic password prompt on that recreation.
		restoringState = savedInstanceState != null && savedInstanceState.getBoolean( "restore" );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		OmniApp.getInstance().setPlaybackListener( null );
	}

	/**
	 * This method is invoked when this fragment is lost focus/invisible.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		// The reference is dropped along with the dismissed dialog, so a later callback never
		// refers to a dialog that is already closed.
		if (passwordDialog != null)
		{
			passwordDialog.dismiss();
			Log.i( "GifPrivateFragment", "onPause: dismiss password dialog" );
			passwordDialog = null;
		}

		// Starting the viewer pauses this fragment too; the flag set in openGifListAt lets that
		// one pause pass without locking, and is cleared so any later pause locks again.
		if ( launchingViewer )
		{
			launchingViewer = false;
		}
		else if ( OmniApp.hasPrivatePassword() )
		{
			// Hide private content when switching to a different fragment
			gridView.setVisibility( View.INVISIBLE );
			lockContent();
		}

		// Allow screen capturing again
		getActivity().getWindow().clearFlags( WindowManager.LayoutParams.FLAG_SECURE );
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu( menu );

		// Info, sync and sort entries are hidden while locked; sync and sort also stay hidden
		// during a load.
		boolean show = !OmniApp.hasPrivatePassword() || passwordVerified;
		menu.findItem( ViewIds.menu_item_info ).setVisible( show );
		menu.findItem( ViewIds.menu_item_sync ).setVisible( show && contentLoaded );
		menu.findItem( ViewIds.menu_item_switch_sort_method ).setVisible( show && contentLoaded );
	}

	/**
	 * This method is invoked whenever this fragment is receiving focus.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		// Prevent screen capturing to keep content secure
		getActivity().getWindow().setFlags( WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE );

		// The flag is consumed here, so only the single resume right after the viewer returns
		// skips the lock; every other resume with a password set re-locks and clears the
		// selection.
		if (returnedFromPlayer)
		{
			returnedFromPlayer = false;
			Log.i( "GifPrivateFragment", "onResume: Back from player activity." );
		}
		else if ( OmniApp.hasPrivatePassword() )
		{
			// Lock the content and clear any selected items
			lockContent();
			clearSectionSelection();
			gridView.setVisibility( View.INVISIBLE );
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("restore", true);
	}


	@Override
	protected void onPermissionGranted()
	{
		if ( OmniApp.hasPrivatePassword() )
		{
			// Do not ask for the password when the instance state is being restored
			if (!restoringState)
				verifyPassword();
		}
		else
		{
			loadContentsAsync();
			gridView.setVisibility( View.VISIBLE );
			Analytics.logEvent( "LocalBrowse", "BrowsePrivateContent", "NoPassword", 1L );
		}
	}


	/**
	 * Show the setup password dialog.
	 * The user can choose to not show the setup password dialog again.
	 */
	@SuppressLint("InflateParams")
	private void showSetPasswordDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );
		builder.setTitle( StringResourceIds.setup_private_password );
		LayoutInflater inflater = LayoutInflater.from( getContext() );
		View dialogView = inflater.inflate( LayoutIds.alert_remind_set_private_password, null );
		dialogView.setLayoutParams(
				new android.widget.LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
		final CheckBox doNotAskAgain = (CheckBox) dialogView.findViewById( ViewIds.checkbox_do_not_ask_again );

		builder.setView( dialogView );

		builder.setPositiveButton(StringResourceIds.confirm, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				passwordDialog = new PasswordDialogBuilder( getContext() )
						.buildSetupDialog(StringResourceIds.setup_private_password, new Runnable() {
							@Override public void run() {
								passwordDialog = null;
								OmniApp.makeSnackbarFromResource( gridView, StringResourceIds.private_password_set, true );
							}
						}, null);
			}});
		builder.setNegativeButton(StringResourceIds.cancel, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				// Do not show this dialog any more if option is selected
				if ( doNotAskAgain.isChecked() )
					OmniApp.setPrivatePasswordRemind( false );
			}});
		passwordDialog = builder.create();
		passwordDialog.show();
	}

	private void showUnlockedContent()
	{
		setEmptyMessage( false, null );

		setEmptyViewTouchListener( touchListener );

		passwordVerified = true;

		// The menu is rebuilt because its visibility depends on passwordVerified, which changes
		// here.
		getActivity().invalidateOptionsMenu(); // onCreateOptionsMenu will be called again
	}

	private void lockContent()
	{
		// The empty view shows the password prompt message and takes the touch listener, so
		// touching it opens the password dialog.
		setEmptyMessage( true, getString( StringResourceIds.need_password_message ));
		setEmptyViewTouchListener( touchListener );

		passwordVerified = false;

		// The menu is rebuilt because passwordVerified is now false, hiding the menu entries.
		getActivity().invalidateOptionsMenu(); // onCreateOptionsMenu will be called again
	}

	// Touching the empty view asks for the password to unlock the content
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch( View v, MotionEvent event ) {
			// Only ACTION_UP opens the dialog, so one tap gives one prompt; returning true
			// consumes the whole gesture.
			if ( event.getAction() == MotionEvent.ACTION_UP ) {
				verifyPassword();
			}
			return true;
		}
	};

	private void verifyPassword()
	{
		passwordDialog = new PasswordDialogBuilder( getContext() )
				.buildEnterDialog(StringResourceIds.input_password, new Runnable() {
					@Override public void run() {
						passwordDialog = null;
						showUnlockedContent();
						// Contents load only after a successful password check, matching the rule
						// in forceReload.
						loadContentsAsync();
						Analytics.logEvent( "LocalBrowse", "BrowsePrivateContent", "PasswordVerified", 1L );
					}
				}, new Runnable() {
					@Override public void run() {
						Log.w( "GifPrivateFragment", "Password verification failed." );
						passwordDialog = null;
						lockContent();
						Analytics.logEvent( "LocalBrowse", "BrowsePrivateContent", "WrongPassword", 1L );
					}
				});
	}


	OmniApp.PrivatePasswordListener privateModeListener = new OmniApp.PrivatePasswordListener() {
		@Override
		public void onPasswordChanged(boolean hasPassword) {
			// Setting a password locks at once; removing one shows the grid and loads contents
			// without asking.
			if (hasPassword) {
				gridView.setVisibility( View.INVISIBLE );
				lockContent();
			} else {
				gridView.setVisibility( View.VISIBLE );
				loadContentsAsync();
			}
		}
	};


	public class SectionActionCallback extends SelectionActionModeCallback
	{

		protected MenuItem setPrivateItem;
		protected MenuItem unsetPrivateItem;


		@Override
		@SuppressLint("DefaultLocale")
		public void onHeaderCheckedStateChanged( ActionMode mode, int position, long itemId, boolean checked )
		{
			int count = gridView.getCheckedSectionHeaderCount();
			mode.setSubtitle( String.format("X %d", count ));

			// Renaming needs exactly one target, so it shows only when one header is checked.
			editItem.setVisible( count == 1 );
			// Folders chosen through section headers cannot be deleted from this mode; delete is
			// offered only for single items.
			deleteItem.setVisible( false );
		}

		@Override
		@SuppressLint("DefaultLocale")
		public void onItemCheckedStateChanged( ActionMode mode, int section, int position, long id, boolean checked )
		{
			int count = gridView.getCheckedSectionItemCount();
			editItem.setVisible( count == 1 );
			deleteItem.setVisible( true );
			switch (count) {
				case 0:
					mode.setSubtitle( null );
					break;
				case 1:
					mode.setSubtitle( "X 1" );
					break;
				default:
					mode.setSubtitle( String.format("X %d", count ));
					break;
			}
		}

		@Override
		public boolean onActionItemClicked( ActionMode mode, MenuItem item )
		{
			final int itemId = item.getItemId();
			final ArrayList<GifContentItem> selectedItems;
			// 201: single GIF items are selected rather than section headers
			if (gridView.getChoiceModeItemType() == 201) {
				selectedItems = collectCheckedItems();
			}
			else
			{
				selectedItems = collectCheckedHeaderItems();
			}

			if ( itemId == ViewIds.menu_list_item_context_unset_private )
			{
				// Convert private items to local public GIFs
				thumbnailCache.confirmRevertPrivate(selectedItems);

				mode.finish();
				return true;
			}
			else if (itemId == ViewIds.menu_list_item_context_edit)
			{
				if (gridView.getChoiceModeItemType() == 201)
				{
					// Edit is visible only when count is 1, so index 0 is the single chosen item.
					thumbnailCache.renamePrivateItem(selectedItems.get(0));
				}
				else
				{
					thumbnailCache.renamePrivateFolder((GifContentFolder) gridView.getCheckedSectionHeaders()[0]);
				}
				mode.finish();
				return true;
			}
			else
			{
				return super.onActionItemClicked(mode, item);
			}
		}

		@Override
		public boolean onCreateActionMode( ActionMode mode, Menu menu )
		{
			super.onCreateActionMode( mode, menu );
			setPrivateItem = menu.findItem( ViewIds.menu_list_item_context_set_private );
			unsetPrivateItem = menu.findItem( ViewIds.menu_list_item_context_unset_private );
			return true;
		}

		@Override
		public boolean onPrepareActionMode( ActionMode mode, Menu menu )
		{
			cutItem.setVisible(false);
			setPrivateItem.setVisible(false);
			// Items here are already private, so only the unset action is offered and the move
			// (cut) action is hidden.
			unsetPrivateItem.setVisible(true);

			return true;
		}

	}

	@Override
	public void onPageShown() {
		ArrayList<GifContentItem> gifs;
		// Choice mode 201 means single items are selected; any other mode takes the items under
		// the checked section headers.
		if( gridView.getChoiceModeItemType() == 201 ) {
			gifs = selectionCallback.collectCheckedItems();
		}
		else {
			gifs = selectionCallback.collectCheckedHeaderItems();
		}
		openGifList(gifs, 0);
		// The action mode is finished after the list opens, which clears the selection.
		actionMode.finish();
	}
}
