/*
 * Common base for the local-browsing fragments. Its final onCreateView inflates the subclass
 * layout and lets the subclass wire its views in onRootLayoutInflated. It then calls
 * onNecessaryPermissionsGranted when no permission request is needed. To load data, a subclass
 * calls startLocalDataBackgroundLoadingTask: a worker thread runs loadLocalDataInBackgroundThrad
 * between start and finish messages sent to mLocalFragmentHandler, which toggles the loading
 * indicator and calls the start and finish hooks. The class also maps the stored sort method to
 * and from the six sort menu items.
 */
package com.dalvenor.huangwei.omnigif.localbrowse;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dalvenor.huangwei.omnigif.GifBaseFragment;
import com.dalvenor.huangwei.omnigif.OmniApp;
import com.dalvenor.huangwei.omnigif.R;
import com.dalvenor.huangwei.omnigif.data.GifLocalData;
import com.dalvenor.huangwei.util.GoogleAnalyticsHelper;

public abstract class GifLocalBaseFragment extends GifBaseFragment {

	protected static final int MSG_ON_START_LOADING = 1;
	protected static final int MSG_ON_FINISH_LOADING = 2;
	protected ViewGroup mViewRoot;
	protected View mLoadingView;
	protected boolean mIsLocalDataLoaded;
	protected Animation mRotationAnim;
	/**
	 * Holds the fragment directly. Messages that arrive after it leaves are dropped by the checks
	 * in handleMessage.
	 */
	protected GifLocalFragmentHandler mLocalFragmentHandler = new GifLocalFragmentHandler(GifLocalBaseFragment.this);
	protected GifLocalBrowseContextOperationHelper mGifContextOperationHelper;
	protected GifLocalData mGifLocalData = GifLocalData.instance();

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRotationAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
		mGifContextOperationHelper = OmniApp.instance().getLocalBrowseContextOperationHelper(getActivity());
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		mViewRoot = (ViewGroup) inflater.inflate(getRootLayoutResource(), container, false);
		showLoadingProgressBar(false);
		onRootLayoutInflated();
		// request necessary permission if app not granted
		if (!checkNeedRequestNecessaryPermissions()){
			onNecessaryPermissionsGranted();
		}
		return mViewRoot;
	}

	@Override
	public void onResume() {
		super.onResume();
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getFragmentTitle());
	}

	@Override
	protected String getFragmentTitle() {
		return getString(R.string.local_browse);
	}

	protected final void startLocalDataBackgroundLoadingTask(){
		Thread loadingThread = new Thread(){
			public void run(){
				mLocalFragmentHandler.sendEmptyMessage(MSG_ON_START_LOADING);
				try {
					// A SecurityException skips the finish message. The denial hook is posted to
					// the handler rather than called on the worker thread.
					loadLocalDataInBackgroundThrad();
					mLocalFragmentHandler.sendEmptyMessage(MSG_ON_FINISH_LOADING);
				}catch(SecurityException e){
					// Not been granted corresponding permission
					GoogleAnalyticsHelper.reportException("Try to load local content but we have not been granted the corresponding permission", false);
					mLocalFragmentHandler.post(new Runnable() {
						@Override
						public void run() {
							onNecessaryPermissionsDenied();
						}
					});
				}
			}
		};
		loadingThread.start();
	}

	protected static class GifLocalFragmentHandler extends Handler {
		private GifLocalBaseFragment mFragment;
		GifLocalFragmentHandler(GifLocalBaseFragment fragment){
			mFragment = fragment;
		}

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case MSG_ON_START_LOADING:
					// UI work happens only while the fragment is active by the superclass's test,
					// added, not detached and not being removed; otherwise the message is ignored.
					if(mFragment.isActive() && mFragment.isAdded() && !mFragment.isDetached() && !mFragment.isRemoving()){
						mFragment.showLoadingProgressBar(true);
						mFragment.onStartLoadingLocalData();
					}
					break;
				case MSG_ON_FINISH_LOADING:
					if(mFragment.isActive() && mFragment.isAdded() && !mFragment.isDetached() && !mFragment.isRemoving()){
						mFragment.showLoadingProgressBar(false);
						// mIsLocalDataLoaded is set before the hook runs, so
						// onFinishLoadingLocalData already sees it as true.
						mFragment.mIsLocalDataLoaded = true;
						mFragment.onFinishLoadingLocalData();
					}
					break;
			}
		}
	}

	protected void onStartLoadingLocalData(){
		// Override in derived fragment
	}

	protected void loadLocalDataInBackgroundThrad(){
		// Override in derived fragment
	}

	protected void onFinishLoadingLocalData(){
		// Override in derived fragment
	}

	protected void showLoadingProgressBar(boolean show){
		// Does nothing until a subclass assigns mLoadingView.
		if (mLoadingView == null){
			return;
		}
		if (show){
			mLoadingView.setVisibility(View.VISIBLE);
			mLoadingView.startAnimation(mRotationAnim);
		}else{
			mLoadingView.clearAnimation();
			mLoadingView.setVisibility(View.INVISIBLE);
		}
	}

	protected abstract int getRootLayoutResource();

	protected abstract void onRootLayoutInflated();

	@Override
	public void onDetach() {
		// Stops the rotation animation before the fragment detaches.
		showLoadingProgressBar(false);
		super.onDetach();
	}

	@Override
	public void onDrawerClosed() {
		if (mViewRoot != null){
			mViewRoot.requestFocus();
		}
	}

	/**
	 * Sort methods 0 to 5 map to name, date and size, each a2z then z2a. Any other value falls
	 * back to date z2a.
	 */
	protected int getMenuItemIdBySortMethod(int sortMethod) {
		int menuItemId;
		switch (sortMethod) {
			case 0:
				menuItemId = R.id.menu_item_sort_name_a2z;
				break;
			case 1:
				menuItemId = R.id.menu_item_sort_name_z2a;
				break;
			case 2:
				menuItemId = R.id.menu_item_sort_date_a2z;
				break;
			case 3:
				menuItemId = R.id.menu_item_sort_date_z2a;
				break;
			case 4:
				menuItemId = R.id.menu_item_sort_size_a2z;
				break;
			case 5:
				menuItemId = R.id.menu_item_sort_size_z2a;
				break;
			default:
				menuItemId = R.id.menu_item_sort_date_z2a;
		}
		return menuItemId;
	}

	/**
	 * The inverse of getMenuItemIdBySortMethod. Any unmatched id yields 3 (date z2a), so an
	 * out-of-range method mapped forward and back comes out as 3.
	 */
	protected int getSortMehodByMenuItemId(int menuItemId) {
		return menuItemId == R.id.menu_item_sort_name_a2z ? 0
				: menuItemId == R.id.menu_item_sort_name_z2a ? 1
				: menuItemId == R.id.menu_item_sort_size_a2z ? 4
				: menuItemId == R.id.menu_item_sort_size_z2a ? 5
				: menuItemId == R.id.menu_item_sort_date_a2z ? 2 : 3;
	}
}
