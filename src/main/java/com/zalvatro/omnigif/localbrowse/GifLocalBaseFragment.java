/*
 * Base for local-browse pages. onCreateView inflates the subclass layout, builds the thumbnail
 * cache, hides the loading view and calls initViews, then starts the page at once if storage
 * permission is already held. loadContentsAsync runs the subclass's loadContents on a new thread
 * and reports the start and finish of the load to the handler's thread as messages 1 and 2. Those
 * messages drive the spinner, the contentLoaded flag and the onLoadingStarted and onContentLoaded
 * hooks. Shared helpers map sort-method numbers to menu ids and back, and show the two-choice edit
 * dialog.
 */
package com.zalvatro.omnigif.localbrowse;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AlertDialog;

import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.AnimResources;
import com.zalvatro.omnigif.data.GifLocalData;
import com.zalvatro.omnigif.ViewIds;
import com.zalvatro.omnigif.LayoutIds;
import com.zalvatro.omnigif.StringResourceIds;
import com.zalvatro.omnigif.BaseGifFragment;

import app.download.Analytics;

public abstract class GifLocalBaseFragment extends BaseGifFragment {
    /**
     * The handler holds a strong reference to the fragment. Messages are ignored unless the
     * fragment is the current page and attached, so a late load does not touch views that are
     * gone.
     */
    protected static class LoadingHandler extends Handler {
        private GifLocalBaseFragment parent;

        LoadingHandler(GifLocalBaseFragment parent) {
            this.parent = parent;
        }

        /**
         * Message 1 shows the spinner and calls onLoadingStarted; message 2 hides it, sets
         * contentLoaded and calls onContentLoaded. A message that arrives while the page is not
         * current or not attached is dropped, so for that load contentLoaded stays false and the
         * hook is skipped.
         */
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (parent.isCurrentPage() && parent.isAdded() && !parent.isDetached() &&
                            !parent.isRemoving()) {
                        parent.setLoadingVisible(true);
                        parent.onLoadingStarted();
                        return;
                    }
                    break;
                case 2:
                    if (parent.isCurrentPage() && parent.isAdded() && !parent.isDetached() &&
                            !parent.isRemoving()) {
                        parent.setLoadingVisible(false);
                        parent.contentLoaded = true;
                        parent.onContentLoaded();
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    protected ContentOperations thumbnailCache;
    protected ViewGroup rootView;
    protected View loadingView;
    /**
     * Built in a field initializer with the no-argument Handler constructor, so it binds to the
     * looper of the thread that constructs the fragment.
     */
    protected LoadingHandler loadingHandler = new LoadingHandler(this);
    protected Animation spinAnimation;
    /**
     * Set only by message 2 in the handler; nothing in this class clears it.
     */
    protected boolean contentLoaded;
    protected GifLocalData localData;

    protected abstract int getLayoutRes();
    protected abstract void initViews();

    protected String getTitle() {
        return this.getString(StringResourceIds.local_browse);
    }

    /**
     * Sort numbers 0 to 5 pair name, date and size, each ascending then descending; any other
     * value falls back to the date-descending item, e.g. 7 gives menu_item_sort_date_z2a.
     */
    protected int getSortMenuId(int sortOrder) {
        switch (sortOrder) {
            case 0:
                return ViewIds.menu_item_sort_name_a2z;
            case 1:
                return ViewIds.menu_item_sort_name_z2a;
            case 2:
                return ViewIds.menu_item_sort_date_a2z;
            case 3:
                return ViewIds.menu_item_sort_date_z2a;
            case 4:
                return ViewIds.menu_item_sort_size_a2z;
            case 5:
                return ViewIds.menu_item_sort_size_z2a;
            default:
                return ViewIds.menu_item_sort_date_z2a;
        }
    }

    /**
     * Inverse of getSortMenuId; any id other than the five checked ones yields 3, so both the
     * date-descending item and unrelated ids map to 3.
     */
    protected int getSortOrder(int menuId) {
        return menuId == ViewIds.menu_item_sort_name_a2z ? 0 :
                menuId == ViewIds.menu_item_sort_name_z2a ? 1 :
                        menuId == ViewIds.menu_item_sort_size_a2z ? 4 :
                                menuId == ViewIds.menu_item_sort_size_z2a ? 5 :
                                        menuId == ViewIds.menu_item_sort_date_a2z ? 2 : 3;
    }

    protected void loadContents() {
        // Do nothing
    }

    /**
     * The worker sends message 1 before loading and message 2 after a normal return. A
     * SecurityException skips message 2 and posts onPermissionDenied to the handler's thread
     * instead; other exceptions are not caught, so the thread ends without sending message 2.
     */
    protected final void loadContentsAsync() {
        new Thread() {
            public void run() {
                loadingHandler.sendEmptyMessage(1);
                try {
                    loadContents();
                    loadingHandler.sendEmptyMessage(2);
                } catch (SecurityException e) {
                    Analytics.logMessage("Try to load local content but we have not been granted the corresponding permission", false);
                    loadingHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPermissionDenied();
                        }
                    });
                }
            }
        }.start();
    }

    protected void onContentLoaded() {
        // Empty body
    }

    protected void onLoadingStarted() {
        // Empty body
    }

    /**
     * The click listeners are attached in onShow, once the dialog has been shown, and each choice
     * runs its action before dismissing.
     */
    protected void showEditDialog(final Runnable action1, final Runnable action2) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
        builder.setView(LayoutIds.dialog_edit_options);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.findViewById(ViewIds.option_edit_encode).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        action1.run();
                        dialog.dismiss();
                    }
                });
                dialog.findViewById(ViewIds.option_edit_frames).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        action2.run();
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    public GifLocalBaseFragment() {
        // Every page shares the GifLocalData singleton, which is set here before the subclass
        // constructors read lists from it.
        localData = GifLocalData.instance();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.spinAnimation = AnimationUtils.loadAnimation(getActivity(), AnimResources.rotate);
        // A cache is created for each new view and released in onDetach.
        this.thumbnailCache = OmniApp.getInstance().createLocalBrowser(getActivity());
        this.rootView = (ViewGroup)inflater.inflate(this.getLayoutRes(), container, false);
        // loadingView is not assigned in this class, so this call only has an effect once
        // something sets it.
        this.setLoadingVisible(false);
        this.initViews();
        // The view is returned even when permission is missing. The request only starts here;
        // with the permission already granted the page starts as if it had just been granted.
        if (!this.ensureStoragePermission()) {
            this.onPermissionGranted();
        }

        return this.rootView;
    }

    @Override
    public void onDetach() {
        // Nulling the cache after release lets a later onCreateView build a fresh one.
        setLoadingVisible(false);
        if (null != thumbnailCache) {
            thumbnailCache.release();
            thumbnailCache = null;
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(getTitle());
    }

    protected void setLoadingVisible(boolean visible) {
        if (loadingView != null) {
            if (visible) {
                loadingView.setVisibility(View.VISIBLE);
                // The animation is started on each show and cleared on hide, so repeated show
                // calls restart the spin.
                loadingView.startAnimation(spinAnimation);
            } else {
                loadingView.clearAnimation();
                loadingView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
