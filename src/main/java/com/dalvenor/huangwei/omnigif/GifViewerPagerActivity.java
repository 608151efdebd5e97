/*
 * Full-screen viewer that shows a play list of GIF or video items, one pager page each, with a
 * controller overlay for playback, slideshow and navigation. The list comes either from one
 * already stored in the app instance or from the launching intent's URI, and onCreate builds it
 * before the adapter, page listener and controller, because each of those reads it. The list's
 * current index is shared state: a swipe sets it through the page listener, while the prev/next
 * buttons move it directly and load the new item into the current fragment without changing pages.
 * The activity also serves as the controller's owner, giving it the current fragment's player,
 * path and mime type.
 */
package com.dalvenor.huangwei.omnigif;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dalvenor.huangwei.omnigif.player.GifPlayer;
import com.dalvenor.huangwei.omnigif.data.GifPlayList;
import com.dalvenor.huangwei.omnigif.view.GifPageTransformer;
import com.dalvenor.huangwei.omnigif.view.GifViewSlidePager;
import com.dalvenor.huangwei.util.FileUtil;
import com.dalvenor.huangwei.util.GoogleAnalyticsHelper;

import java.io.File;

public class GifViewerPagerActivity extends GifBaseActivity implements PlayerController.ContentListOwner, PlayerController.PlayerOwner, PlayerController.SlideShowStateListener {
	
	private static final String TAG = "GifViewerActivity";
	
	/**
	 * Shared by the adapter, the page listener and every owner callback; its current index names
	 * the item being shown.
	 */
	protected GifPlayList mGifPlayList;
	
	private GifViewSlidePager mGifsPager;
	
	protected PlayerController mPlayerController;
	
	private ScreenSlidePagerAdapter mPagerAdapter;
	
	/**
	 * Read from the "playing_protected" extra; when true the window gets FLAG_SECURE and the
	 * activity finishes as soon as it pauses.
	 */
	protected boolean mIsPlayingPrivateContent;
	
	/**
	 * Set only in the prepopulated branch of initGifFileListFromIntent; when true the controller
	 * shows a save button, hides the slideshow button and the pager cannot be swiped.
	 */
	protected boolean mIsFromInternet;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These window flags are all set before setContentView inflates the layout.
		if (OmniApp.getHardwareAccelerateEnabled()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mIsPlayingPrivateContent = getIntent().getBooleanExtra("playing_protected", false);
		if (mIsPlayingPrivateContent) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
	                WindowManager.LayoutParams.FLAG_SECURE);
		}
		super.onCreate(savedInstanceState);

		// Must run before the adapter is created, since getCount and getItem read the list, and
		// before the checks below, since it also sets mIsFromInternet.
		mGifPlayList = initGifFileListFromIntent();
		
		if (OmniApp.getIsKeepScreenOnWhenPlayingEnabled()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		setContentView(R.layout.ac_gif_page_viwer);
		mGifsPager = (GifViewSlidePager) findViewById(R.id.gifs_pager);
		
		// restore mIndex here because mGifPlayList is needed
		if (savedInstanceState != null && savedInstanceState.containsKey("saved_index")) {
			// A saved pager position replaces the intent's start index, so after a rotation on
			// item 4 the pager reopens at item 4 rather than at the file that was first opened.
			mGifPlayList.setStartIndex(savedInstanceState.getInt("saved_index"));
		}
		
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		mGifsPager.setAdapter(mPagerAdapter);
		mGifsPager.addOnPageChangeListener(new GifsPageChangeListener());
		mGifsPager.setPageTransformer(true, new GifPageTransformer());

		// The current index is set by hand as well, so the list matches the pager whether or not a
		// page-selected callback fires for this jump.
		mGifsPager.setCurrentItem(mGifPlayList.getStartIndex());
		// update play list's current index here means alway re-position the pager to the input start position
		mGifPlayList.setCurrentIndex(mGifPlayList.getStartIndex());
		
		mPlayerController = (PlayerController) findViewById(R.id.gifviewer_controls);
		// Passed the activity three times because it is the content-list owner, the player owner
		// and the slideshow listener.
		mPlayerController.init(this, this, this);
		mPlayerController.setSlideShowListener(this);
		
		// Internet content takes precedence; otherwise, with swiping turned off in settings, the
		// prev/next buttons become the only way to move, through playNextContent and
		// playPrevContent.
		if (mIsFromInternet) {
			mPlayerController.showSaveBtnInsteadOfShareBtn();
			mPlayerController.showSlideShowButton(false);
			mGifsPager.lockPaging();
		} else if (!OmniApp.getIsGifViewPagerEnabled()) {
			mPlayerController.showPrevAndNextBtns(true);
			mGifsPager.lockPaging();
		}
		
		// A one-item list, including the failure placeholder, is always locked, whatever the
		// branches above chose.
		if (mGifPlayList.getListSize() <= 1) {
			mGifsPager.lockPaging();
		}
		
	}
	
	/**
	 * Never returns null: isOk is the only success signal, and the finally block replaces the list
	 * with a one-item placeholder and reports the intent whenever it is still false, including
	 * when the chosen branch found nothing.
	 */
	private GifPlayList initGifFileListFromIntent() {
		boolean isOk = false;
		GifPlayList gifPlayList = null;
		Exception exception = null;
		Intent intent = getIntent();
		try {
			final boolean isUsePrepopulateDataMode = intent.getBooleanExtra("playlist_prepopulated", false);
			if (isUsePrepopulateDataMode) {
				gifPlayList = OmniApp.instance().getGifPlayList();
				mIsFromInternet = gifPlayList.isFromInternet();
				isOk = true; // MUST write this line. Otherwise, the finally block will regard this as a failure
				Log.i(TAG, "initGifFileListFromIntent: directly get gif play list from APP global storage");
			} else {
				gifPlayList = new GifPlayList();
				
				// EXTRA_STREAM, as sent with a share action, is tried first; the intent's data
				// URI, as sent with a view action, is the fallback.
				Uri gifUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (gifUri == null) {
					gifUri = intent.getData();
				}
				Log.i(TAG, "GIF uri = " + gifUri);
				
				if (gifUri != null) {
					// A file URI or a bare path is treated as a filesystem path: every GIF in the
					// same folder is listed in the configured sort order, and the start index
					// moves to the entry equal to the opened path. If no entry matches, the start
					// index is left as the list's default.
					if ("file".equals(gifUri.getScheme()) || gifUri.getScheme() == null) {
						final String gifSinglePath = gifUri.getPath();
						final File gifSingleFile = new File(gifSinglePath);
						String[] stringPathArray = FileUtil.getGifFilesInSameDir(gifSingleFile, OmniApp.getLocalFileSortMethod());
						gifPlayList.initWithStringArray(stringPathArray);
						// An empty folder listing falls back to a list holding only the opened
						// file.
						if (gifPlayList.getListSize() != 0) {
							for (int i = 0; i < gifPlayList.getListSize(); i++) {
								String gifItem = gifPlayList.getGifPath(i);
								if (gifSinglePath.equals(gifItem)) {
									gifPlayList.setStartIndex(i);
									break;
								}
							}
						} else {
							// maybe adding file item in db failed
							gifPlayList.initWithSingleItem(gifSingleFile.getAbsolutePath());
							gifPlayList.setStartIndex(0);
						}
						isOk = true;
					} else if (gifUri.getAuthority().equals("downloads")) {
						// Usually user will share GIF to viewer using 'open with' manner. That is done by "Manifest", 
						// and the related activity action should be 'android.intent.action.VIEW'. 
						// 
						// But also there's exception. Some third-party app, like Pushbullet.com, will change the intent to this -
						// ACTION: android.intent.action.SEND
						// STREAM: content://downloads/all_downloads/628
						// CLIP DATA: item { u='content://downloads/all_downloads/628' }
						//
						// And for them, we don't know the file path in general way. We have to guess here by load GIF files under
						// "/Download" folder.
						try {
							// The "/Download" folder under the storage root is listed with mode 3
							// and playback starts at its first entry, not at the shared file
							// itself.
							final File downloadDir = new File(C.SDCARD_ROOTPATH + "/Download");
							final String[] gifFileInDownload = FileUtil.getSupportedFilesInDir(downloadDir, 3);
							gifPlayList.initWithStringArray(gifFileInDownload);
							gifPlayList.setStartIndex(0);
							isOk = true;
						} catch (Exception e) {
							final String msg = "initGifFileListFromIntent: cannot get newest file from download folder:" + e;
							Log.w(TAG, msg);
							GoogleAnalyticsHelper.reportException(msg, false);
						}
					} else {
						// try to read from content resolver
						Cursor gifCursor = null;
						try {
							// Only the DATA column of the first row is read, as the item's
							// absolute path; a null cursor leaves isOk false, so the placeholder
							// list is used.
							gifCursor = this.getContentResolver().query(gifUri, new String[] {MediaStore.Images.ImageColumns.DATA}, null, null, null);
							if (gifCursor != null) {
								gifCursor.moveToFirst();
								String absolutePath = gifCursor.getString(gifCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
								gifPlayList.initWithSingleItem(absolutePath);
								gifPlayList.setStartIndex(0);
								isOk = true;
							}
						} catch (Exception e) {
							// could not retrieve file path from content, then try to open it as a file descriptor
							Log.w(TAG, "initGifFileListFromIntent: cannot retrieve content file path from intent");
							// isOk stays false on this path, so the placeholder list is still
							// returned; if this call throws, the outer catch keeps the exception
							// for the failure report.
							getContentResolver().openFileDescriptor(gifUri, "r");
						} finally {
							if (gifCursor != null)
								gifCursor.close();
						}
					}
				}
			}
		} catch (Exception e) {
			exception = e;
		} finally {
			// The placeholder path is a plain string, not a real file, so the fragment is handed a
			// path it cannot open.
			if (!isOk) {
				gifPlayList = new GifPlayList();
				gifPlayList.initWithSingleItem("GifFilePathInitFailed");
				gifPlayList.setStartIndex(0);
				String msg = String.format("Init gif list failed, Intent=%s, Exception=%s", intent, 
						exception == null ? "NONE" : exception.getMessage());
				GoogleAnalyticsHelper.reportException(msg, false);
			}
		}
		return gifPlayList;
	}
	
	/*****
	 * 
	 * we need to handle dispatch event, because we need to reset alarm countdown when any key event
	 * happen, so we can hide controller after predefined interval, except when touch is on control itself,
	 * and when deliver event in touch to control itself, the "dispatchTouchEvent" will be called recursively, 
	 * then the reset behaviour will be delayed again if there's ui event on control. The solution is  
	 * add control show check before reset countdown event
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touches only extend the hide countdown while the controls are already visible; they do
		// not show hidden controls here.
		if (mPlayerController.isControlVisibile()) {
			mPlayerController.reScheduleHideControls();
		}
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int padding = (int) getResources().getDimension(R.dimen.padding_full_horizon);
		Log.d(TAG, "onConfigurationChanged, new padding = " + padding);
		// The padding is read again from resources so the controller uses the value for the new
		// orientation.
		mPlayerController.setPadding(padding, 0, padding, 0);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		final int keyCode = event.getKeyCode();
		// Any key except back shows hidden controls or restarts their hide timer; back goes
		// straight through to the default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			if (!mPlayerController.isControlVisibile()) {
				mPlayerController.showControls();
			} else {
				mPlayerController.reScheduleHideControls();
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	@SuppressLint("DefaultLocale")
	public String describeIntent() {
		Intent intent = getIntent();
		Uri data = intent.getData();
		StringBuilder builder = new StringBuilder();
		// Each item is written as "[index]path, " in list order, so a two-item list gives "[0]a,
		// [1]b, ".
		for (int i = 0; i < mGifPlayList.getListSize(); i++) {
			String tmp = String.format("[%d]%s, ", i, mGifPlayList.getGifPath(i));
			builder.append(tmp);
		}
		return "Data = " + data + ", GifFileList size = " + mGifPlayList.getListSize() + 
				", current index = " + mGifPlayList.getCurrentIndex() + 
				", list content = " + builder.toString();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving private content closes it, so it is not left in the task to be resumed; the
		// isFinishing check skips a second finish.
		if (mIsPlayingPrivateContent && !isFinishing()) {
			finish();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalyticsHelper.activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalyticsHelper.activityStop(this);
	}
	
	@Override
	public void onBackPressed() {
		// The current fragment may ask for a delay (e.g. to play its exit animation)
		// before the activity is popped.
		if (getCurrentGifFragment().onBackPressedShouldDelayActivityPop()) {
			// The pop is posted 100 ms later on the pager's handler; both paths set result code
			// 2000 before popping.
			mGifsPager.postDelayed(new Runnable() {
				@Override
				public void run() {
					setResult(2000);
					GifViewerPagerActivity.super.onBackPressed();
				}
			}, 100);
		} else {
			setResult(2000);
			super.onBackPressed();
		}
	}
	
	/**
	 * Keeps the live fragment for each position in a SparseArray so getCurrentGifFragment can find
	 * it: entries are added in instantiateItem and removed in destroyItem, so an off-screen
	 * position returns null.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		private SparseArray<Fragment> mFragments = new SparseArray<Fragment>();
		
		private boolean isFirst = true;
		
		ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = new GifViewerPageFragment();
			Bundle args = new Bundle();
			// Arguments are the item's path under "p", a 1 or 0 video flag under "v", and its
			// title under "t".
			args.putString("p", mGifPlayList.getGifPath(position));
			args.putInt("v", mGifPlayList.isItemVideo(position) ? 1 : 0);
			args.putString("t", mGifPlayList.getItemTitle(position));
			// Only the first fragment this adapter instance creates gets the "1" flag.
			if (isFirst) { 
				args.putBoolean("1", true);
				isFirst = false;
			}
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			// Reports zero pages when there is no list yet.
			return mGifPlayList == null ? 0 : mGifPlayList.getListSize();
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final Fragment fragment = (Fragment) super.instantiateItem(container, position);
			mFragments.put(position, fragment);
			return fragment;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			mFragments.remove(position);
			super.destroyItem(container, position, object);
		}
		
		Fragment getFragment(int position) {
			return mFragments.get(position);
		}
	}
	
	private class GifsPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			Log.d(TAG, "onPageScrollStateChanged state = " + state);
			switch (state) {
			case ViewPager.SCROLL_STATE_IDLE:
				// Settling is ignored; the current fragment is told only when a drag begins and
				// when scrolling comes to rest.
				getCurrentGifFragment().onPagerScrollEnd();
				break;
			case ViewPager.SCROLL_STATE_DRAGGING:
				getCurrentGifFragment().onPagerScrollDragging();
				break;
			case ViewPager.SCROLL_STATE_SETTLING:
				break;
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int position) {
			// A swipe updates the shared current index, which the owner callbacks below then use.
			mGifPlayList.setCurrentIndex(position);
			Log.d(TAG, "onPageSelected position = " + position);
		}
	}
	
	@Override
	public GifPlayer getPlayer() {		
		GifViewerPageFragment fragment = getCurrentGifFragment();
		// No fragment exists when the current position has not been instantiated; the problem is
		// reported and callers get null.
		if (fragment == null) {
			GoogleAnalyticsHelper.reportException(
					"Get current fragment returns null, current item is " + mGifsPager.getCurrentItem(), 
					false);
			return null;
		}
		return fragment.getPlayer();
	}
	
	@Override
	public String getContentUri() {
		return mGifPlayList.getCurrentGifItem().getFilePath();
	}
	
	@Override
	public String getContentMimeType() {
		return getCurrentGifFragment().getContentMimeType();
	}
	
	@Override
	public void changeContentPath(String newPath) {
		// A new path is written to the list entry and to the live player, so both keep pointing at
		// the same file.
		mGifPlayList.setGifPath(mGifPlayList.getCurrentIndex(), newPath);
		getPlayer().changeFilePath(newPath);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the pager's position, which onCreate restores as the start index.
		outState.putInt("saved_index", mGifsPager.getCurrentItem());
	}
	
	public PlayerController getGifViewerController() {
		if (mPlayerController == null) 
			throw new RuntimeException("GifViewerController not initialized yet");
		return mPlayerController;
	}
	
	public GifViewSlidePager getGifViewPager() {
		return mGifsPager;
	}
	
	private GifViewerPageFragment getCurrentGifFragment() {
		return ((GifViewerPageFragment) mPagerAdapter.getFragment(mGifsPager.getCurrentItem()));
	}
	
	@Override
	public int getContentListSize() {
		return mPagerAdapter.getCount();
	}
	
	@Override
	public void playNextContent() {
		GifPlayer player = getPlayer();
		// Ignored while the player is not ready. The current fragment is reused for the next item,
		// so the pager page itself does not change.
		if (player.isReady()) {
			player.reset();
			mGifPlayList.increaseCurrentIndex();
			getCurrentGifFragment().changeContentItem(mGifPlayList.getCurrentGifItem());
			mPlayerController.hideControls();
		}
	}
	
	@Override
	public void playPrevContent() {
		GifPlayer player = getPlayer();
		if (player.isReady()) {
			player.reset();
			// Same steps as playNextContent, but the list index moves backward.
			mGifPlayList.decreaseCurrentIndex();
			getCurrentGifFragment().changeContentItem(mGifPlayList.getCurrentGifItem());
			mPlayerController.hideControls();
		}
	}

	@Override
	public String getCurrentContentPath() {
		return mGifPlayList.getCurrentGifItem().getFilePath();
	}
	
	@Override
	public String getDefaultSaveDirPath() {
		// With site name "x" the result is "omnigif/x"; with no site name it is "omnigif".
		final String siteName = mGifPlayList.getWebGifSiteName();
		if (siteName != null) {
			return "omnigif/" + siteName;
		} else {
			return "omnigif";
		}
	}

	@Override
	public void onSlideShowStart() {
		// Swiping is locked during a slideshow. Keep-screen-on is added here and cleared on end
		// only when the setting is off, so a permanent flag set in onCreate is never removed.
		mGifsPager.lockPaging();
		if (!OmniApp.getIsKeepScreenOnWhenPlayingEnabled()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		}
	}
	
	@Override
	public void onSlideShowEnd() {		
		// Paging is unlocked again when the slideshow ends, and keep-screen-on is cleared under
		// the same setting check.
		mGifsPager.unlockPaging();
		if (!OmniApp.getIsKeepScreenOnWhenPlayingEnabled()) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	public String getWebGifThumbnailUrl() {
		return mGifPlayList.getWebGifThumbnailUrl();
	}
	
	
}
