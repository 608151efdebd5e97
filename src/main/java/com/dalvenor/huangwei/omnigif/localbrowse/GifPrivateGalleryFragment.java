/*
 * Shows the private GIF collection in a sectioned grid and keeps it behind the private password
 * when one is set. When permissions are granted, it either loads the contents at once (no
 * password) or opens a verification dialog; success loads the data, while failure shows a lock
 * message whose touch prompts again. onResume, onPause and onActivityResult hide the grid and show
 * the lock message whenever a password exists, except around a trip to the GIF viewer, which is
 * tracked by two one-shot flags. The app-wide password listener, registered in onCreate and
 * cleared in onDestroy, locks or loads the grid as the password is set or removed.
 */
package com.dalvenor.huangwei.omnigif.localbrowse;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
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
import android.widget.LinearLayout;

import com.dalvenor.huangwei.omnigif.GifPrivatePasswordHelper;
import com.dalvenor.huangwei.omnigif.OmniApp;
import com.dalvenor.huangwei.omnigif.R;
import com.dalvenor.huangwei.omnigif.data.GifContentItem;
import com.dalvenor.huangwei.recycleradapterview.SectionGridView;
import com.dalvenor.huangwei.util.GoogleAnalyticsHelper;

import java.util.ArrayList;

public class GifPrivateGalleryFragment extends GifSectionsGridFragment {

    private static final String TAG = "GifPrivateFragment";

    /**
     * Bundle key that onSaveInstanceState always stores as true, so any instance rebuilt from
     * saved state reads true in onCreate.
     */
    private static final String RESTORE = "restore";

    /**
     * True only for an instance recreated from saved state; onNecessaryPermissionsGranted then
     * skips the password prompt.
     */
    private boolean mIsRestoringFragment;

    /**
     * Set only by the verification success callback and cleared each time the lock message is
     * shown; forceReloadData checks it.
     */
    private boolean mIsPasswordVerified;

    /**
     * Set just before the viewer is launched so that the pause this causes does not lock the grid;
     * that onPause resets it.
     */
    private boolean mIsStartingPlayerActivity = false;

    /**
     * Set by onActivityResult on a 2000/2000 result so that the next onResume leaves the grid
     * visible once.
     */
    private boolean mIsBackFromPlayerActivity = false;

    /**
     * Holds whichever dialog is open (reminder, setup or verification) so that onPause can dismiss
     * it; success and failure callbacks clear it when they run.
     */
    private AlertDialog mPasswordDialog;

    public GifPrivateGalleryFragment() {
        // Binds this fragment to the private contents of the shared local data before any
        // lifecycle callback runs.
        mLocalContents = mGifLocalData.getLocalPrivates();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the null registration in onDestroy, so the app holds this listener only
        // while the fragment exists.
        OmniApp.instance().setPrivatePasswordSettingListener(mPrivatePasswordSettingListener);

        // Reset before reading, so a missing bundle means a fresh start and the password prompt
        // will show.
        mIsRestoringFragment = false;
        if (null != savedInstanceState) {
            mIsRestoringFragment = savedInstanceState.getBoolean(RESTORE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(RESTORE, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OmniApp.instance().setPrivatePasswordSettingListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Keep private content out of screenshots while this fragment is visible
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // A return from the viewer consumes the flag and keeps the grid. Any other resume with a
        // password set hides the grid, ends the action mode and shows the lock message, which
        // forces verification again.
        if (mIsBackFromPlayerActivity) {
            mIsBackFromPlayerActivity = false;
            Log.i(TAG, "onResume: Back from player activity.");
        } else if (OmniApp.hasValidPrivatePassword()) {
            showNoLocalGifMessageForPasswordProtectedPrivateContent();
            finishActionMode();
            mGridView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A dialog left open would still be showing when the fragment comes back; it is dismissed
        // and cleared so a resumed fragment starts with none.
        if (mPasswordDialog != null) {
            mPasswordDialog.dismiss();
            Log.i(TAG, "onPause: dismiss password dialog");
            mPasswordDialog = null;
        }

        // Launching the viewer pauses this fragment; only that one pause skips locking, because
        // the flag is consumed here.
        if (mIsStartingPlayerActivity) {
            mIsStartingPlayerActivity = false;
        } else if (OmniApp.hasValidPrivatePassword()) {
            mGridView.setVisibility(View.INVISIBLE);
            showNoLocalGifMessageForPasswordProtectedPrivateContent();
        }

        // Paired with the FLAG_SECURE set in onResume, so the flag applies only while this
        // fragment is resumed.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onNecessaryPermissionsGranted() {

        // On a restored instance no dialog opens here; onResume has already shown the lock
        // message, and touching that message starts verification.
        if (OmniApp.hasValidPrivatePassword()) {
            if (!mIsRestoringFragment) {
                verifyPrivatePasswordAndTakeActions();
            }
        } else {
            // With no password, loading starts at once and the grid is shown without a prompt.
            startLocalDataBackgroundLoadingTask();
            mGridView.setVisibility(View.VISIBLE);

            GoogleAnalyticsHelper.reportEvent("LocalBrowse", "BrowsePrivateContent", "NoPassword", 1L);
        }
    }

    @Override
    protected void onFinishLoadingLocalData() {
        super.onFinishLoadingLocalData();
        mGridView.setVisibility(View.VISIBLE);

        // The reminder appears only when there is private content, no password is set, and the
        // user has not turned reminders off.
        if (mLocalContents.getTotalItemCount() > 0 &&
                !OmniApp.hasValidPrivatePassword() &&
                OmniApp.shouldRemindSetPrivatePassword()) {
            remindSetPrivatePassword();
        }
    }

    @Override
    public void forceReloadData() {
        // Reloading is blocked while a password is set but not verified since the content was
        // last locked, so the contents are not loaded behind the lock.
        if (!OmniApp.hasValidPrivatePassword() ||
                mIsPasswordVerified) {
            super.forceReloadData();
        }
    }

    @SuppressLint("InflateParams")
    private void remindSetPrivatePassword() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setTitle(R.string.setup_private_password);

        View messageView = LayoutInflater.from(getContext()).inflate(R.layout.alert_remind_set_private_password, null);
        messageView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The checkbox is read only in the cancel handler; confirming leaves the reminder setting
        // as it is.
        final CheckBox dontAskAgain = (CheckBox) messageView.findViewById(R.id.checkbox_do_not_ask_again);

        dialogBuilder.setView(messageView);

        dialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming replaces the stored reminder with the setup dialog. Its success
                // callback clears the reference and shows a snackbar, and the null last argument
                // means no failure action.
                mPasswordDialog = (new GifPrivatePasswordHelper(getContext()))
                        .setupPrivatePassword(R.string.setup_private_password,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        mPasswordDialog = null;
                                        OmniApp.showSnackBarMsg(mGridView, R.string.private_password_set, true);
                                    }
                                }, null);
            }
        });

        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dontAskAgain.isChecked()) {
                    OmniApp.setShouldRemindSetPrivatePassword(false);
                }
            }
        });

        // Stored so that onPause can dismiss the reminder if the fragment is paused while it is
        // showing.
        mPasswordDialog = dialogBuilder.create();
        mPasswordDialog.show();
    }

    private void verifyPrivatePasswordAndTakeActions() {
        // Success marks the password verified, hides the lock message and starts loading. Failure
        // shows the lock message again, which clears the verified flag and keeps the retry touch
        // listener.
        mPasswordDialog = (new GifPrivatePasswordHelper(getContext()))
                .verifyPrivatePassword(R.string.input_password,
                        new Runnable() {
                            @Override
                            public void run() {
                                mPasswordDialog = null;
                                mIsPasswordVerified = true;
                                hideNoLocalGifMessageForPasswordProtectedPrivateContent();
                                startLocalDataBackgroundLoadingTask();

                                GoogleAnalyticsHelper.reportEvent("LocalBrowse", "BrowsePrivateContent", "PasswordVerified", 1L);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                Log.w(TAG, "Password verification failed.");
                                mPasswordDialog = null;
                                showNoLocalGifMessageForPasswordProtectedPrivateContent();

                                GoogleAnalyticsHelper.reportEvent("LocalBrowse", "BrowsePrivateContent", "WrongPassword", 1L);
                            }
                        });
    }

    /**
     * Retries only on ACTION_UP, but returns true for every event; a view that does not consume
     * ACTION_DOWN does not receive the following ACTION_UP.
     */
    View.OnTouchListener mNoGifBecauseOfIncorrectPasswordTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                verifyPrivatePasswordAndTakeActions();
            }
            return true;
        }
    };

    private void showNoLocalGifMessageForPasswordProtectedPrivateContent() {

        // Clearing the flag here blocks forceReloadData until the next successful verification.
        mIsPasswordVerified = false;
        showNoLocalGifContentMessage(true, getString(R.string.need_password_message));
        setNoLocalGifMessageTouchListener(mNoGifBecauseOfIncorrectPasswordTouchListener);
    }

    private void hideNoLocalGifMessageForPasswordProtectedPrivateContent() {

        showNoLocalGifContentMessage(false, /*Do not care*/null);
        setNoLocalGifMessageTouchListener(mNoGifBecauseOfIncorrectPasswordTouchListener);
    }

    OmniApp.IPrivatePasswordSettingChangedListener mPrivatePasswordSettingListener =
            new OmniApp.IPrivatePasswordSettingChangedListener() {
                @Override
                public void onPrivatePasswordSettingChanged(boolean isSet) {
                    // Setting a password locks the grid at once. Removing it shows the grid and
                    // reloads, because the contents may never have been loaded while locked.
                    if (isSet) {
                        mGridView.setVisibility(View.INVISIBLE);
                        showNoLocalGifMessageForPasswordProtectedPrivateContent();
                    } else {
                        mGridView.setVisibility(View.VISIBLE);
                        //Need to trigger load
                        startLocalDataBackgroundLoadingTask();
                    }
                }
            };

    @Override
    protected SectionGridView.SectionGridActionModeListener getActionModeListener() {
        // A new listener is built on each call and kept in mActionModeListener, which
        // onClickFloatingActionButton reads for the selection.
        mActionModeListener = new GifPrivateActionModeListener();
        return mActionModeListener;
    }

    @Override
    protected void loadLocalDataInBackgroundThrad() {
        // Loads only the private contents into the shared local data that mLocalContents refers
        // to.
        mGifLocalData.loadLocalPrivateContents();
    }

    @Override
    protected void startGifViewerActivity(ArrayList<GifContentItem> gifList, int currentIndex) {

        mIsStartingPlayerActivity = true;
        // Request code 2000 is the value onActivityResult matches to recognise a return from this
        // viewer.
        OmniApp.instance().startGifViewerActivityFromFragmentForResult(
                this, gifList, currentIndex,
                2000, /*local*/true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        boolean justBackFromPlayerActivity = false;
        // Only request code 2000 with result code 2000 counts as a viewer return; any other result
        // locks the grid again when a password is set.
        if (requestCode == 2000) {
            if (resultCode == 2000) {
                Log.i(TAG, "Return from the GIF viewer activity by back button");
                mGridView.setVisibility(View.VISIBLE);
                showNoLocalGifContentMessage(false);
                justBackFromPlayerActivity = true;
                mIsBackFromPlayerActivity = true;
            }
        }

        if (!justBackFromPlayerActivity) {
            if (OmniApp.hasValidPrivatePassword()) {
                mGridView.setVisibility(View.INVISIBLE);
                showNoLocalGifMessageForPasswordProtectedPrivateContent();
            }
        }
    }

    /**
     * Reduces the shared grid action menu to one private-specific action, unlocking, and delegates
     * every other item to the parent listener.
     */
    public class GifPrivateActionModeListener extends GifCotentGridActionModeListener {

        protected MenuItem mMenuItemLock;

        protected MenuItem mMenuItemUnlock;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            super.onCreateActionMode(mode, menu);

            mMenuItemLock = menu.findItem(R.id.menu_list_item_context_set_private);
            mMenuItemUnlock = menu.findItem(R.id.menu_list_item_context_unset_private);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Block, edit and star actions are hidden, and lock is hidden because every item shown
            // here is already private.
            mMenuItemBlock.setVisible(false);
            mMenuItemEdit.setVisible(false);
            mMenuItemStarOff.setVisible(false);
            mMenuItemStarOn.setVisible(false);

            mMenuItemLock.setVisible(false);
            mMenuItemUnlock.setVisible(true);

            return true;
        }

        @Override
        @SuppressLint("DefaultLocale")
        public void onSectionHeaderCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            int checkedCount = mGridView.getCheckedSectionHeaderCount();
            // For example, three checked folder headers give the subtitle "X 3".
            mode.setSubtitle(String.format("X %d", checkedCount));
        }

        @Override
        @SuppressLint("DefaultLocale")
        public void onSectionItemCheckedStateChanged(ActionMode mode, int groupPosition, int childPosition, long id, boolean checked) {
            int checkedCount = mGridView.getCheckedSectionItemCount();
            // Zero checked items clears the subtitle, and one gives "X 1" without formatting.
            switch (checkedCount) {
                case 0:
                    mode.setSubtitle(null);
                    break;
                case 1:
                    mode.setSubtitle("X 1");
                    break;
                default:
                    mode.setSubtitle(String.format("X %d", checkedCount));
                    break;
            }
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            int mode_id = item.getItemId();
            boolean finishActivity = false;
            boolean doneWithMenuItemHandling = true;
            // When the choice-mode item type equals 201, the individually selected items are used;
            // otherwise every item inside the checked folders is.
            ArrayList<GifContentItem> affectedPrivates = mGridView.getChoiceModeItemType() == 201 ?
                    getSelectedItems() : getAllSelectedItemsFromCheckedFolders();

            if (mode_id == R.id.menu_list_item_context_unset_private) {

                // The items go back to normal content, and then the action mode is finished.
                mGifContextOperationHelper.revertPrivateContentsBackToNormal(affectedPrivates);
                finishActivity = true;
            } else {
                // Any other menu item is handled by the parent listener, and its return value is
                // passed on.
                doneWithMenuItemHandling = super.onActionItemClicked(mode, item);
            }

            if (finishActivity) {
                mode.finish();
            }

            return doneWithMenuItemHandling;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.menu_item_switch_browsing_mode).setVisible(false);
        menu.findItem(R.id.menu_item_info).setVisible(true);
    }

    @Override
    protected String getFragmentTitle() {
        return getString(R.string.private_gifs);
    }

    @Override
    protected String getNoGifMessage() {
        return getString(R.string.no_private_gifs_message);
    }

    @Override
    protected int getSectionHeaderIconRes() {
        return R.drawable.vic_folder_locked;
    }

    @Override
    public boolean onClickFloatingActionButton() {
        ArrayList<GifContentItem> gifList;
        // Uses the same selection rule as onActionItemClicked; the viewer opens at the first item
        // and the action mode ends after the launch.
        gifList = mGridView.getChoiceModeItemType() == 201 ?
                mActionModeListener.getSelectedItems() :
                mActionModeListener.getAllSelectedItemsFromCheckedFolders();
        startGifViewerActivity(gifList, 0);

        //Finish the action mode
        mActionMode.finish();

        return true;
    }
}
