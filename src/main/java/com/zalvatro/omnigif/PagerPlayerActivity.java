/*
 * Plays a list of GIF and video items full screen, with an overlay of controls and swipe gestures
 * for volume, brightness and seeking. onCreate builds the playlist from the intent through
 * loadGifList, then attaches a ViewPager whose adapter creates one PlayerPagerFragment per page
 * from the playlist's entries. The playlist's current index, the primary pager fragment set in
 * setPrimaryItem, and the list of live fragments are shared by the adapter, the page listener and
 * the public methods the fragments and controller call back. While a slide show runs, the adapter
 * reports no pages and a PlayerFlipperFragment plays instead. refreshPager must run after every
 * index or mode change so that the pages are rebuilt from the current index.
 */
package com.zalvatro.omnigif;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalvatro.omnigif.data.GifPlayList;
import com.zalvatro.omnigif.localbrowse.ContentOperations;
import com.zalvatro.omnigif.player.GifPlayer2;
import com.zalvatro.omnigif.view.GifViewSlidePager;
import com.zalvatro.omnigif.view.transformer.BasePageTransformer;
import com.zalvatro.omnigif.view.transformer.StaticTransformer;

import app.download.Analytics;
import app.download.DeviceUtils;
import app.download.FileUtils;
import app.download.ViewUtils;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.gw.swipeback.SwipeBackLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class PagerPlayerActivity extends LicenseCheckActivity {

	/**
	 * Handles only message 1, which hides the on-screen indicator; resumeAfterSeek removes any
	 * pending message 1 before posting a new one, so only the delay from the latest gesture
	 * counts.
	 */
	private static class MessageHandler extends Handler {

		PagerPlayerActivity activity;

		MessageHandler(PagerPlayerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				activity.hideOsdIndicator();
			}
		}
	}

	/**
	 * Keeps the playlist's current index in step with the pager, and pauses playback while the
	 * user drags between pages.
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// The pager position is used directly as the playlist index; in page mode the two
			// match one to one.
			playList.setCurrentIndex(position);

			Log.d(LOG_TAG, "onPageSelected position = " + position);

		}

		@Override
		public void onPageScrollStateChanged(int state) {
			Log.d(LOG_TAG, "onPageScrollStateChanged state = " + state);

			switch (state) {
				case ViewPager.SCROLL_STATE_IDLE:
					// Posted: after a drag the pager reports idle before setPrimaryItem sets
					// currentPagerFragment to the new page.
					slidePager.post(new Runnable() {
						@Override
						public void run() {
							currentPagerFragment.resumePlayback();
						}
					});
					break;
				case ViewPager.SCROLL_STATE_DRAGGING:
					// Pauses the page that is primary when the drag begins; the idle branch later
					// resumes whichever page ends up primary.
					currentPagerFragment.pausePlayback();
					break;
			}
		}
	}

	/**
	 * A new adapter is created by refreshPager on each index or mode change, which makes the pager
	 * discard its pages and call getItem again.
	 */
	private class PlayerPagerAdapter extends FragmentStatePagerAdapter
	{
		PlayerPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// For example, 5 items give 5 pages in page mode and 1 page otherwise; an empty list
			// gives 0, and so does a running slide show, which leaves the pager without player
			// fragments while the flipper plays.
			if (playList == null || osdController.isSlideShowOn()) {
				return 0;
			} else {
				// Outside page mode the pager holds a single page whose content follows the
				// playlist's current index, and none once the list is empty.
				return startIndexMode ? playList.getListSize() : Math.min(1, playList.getListSize());
			}
		}

		@Override
		public Fragment getItem(int position) {
			final PlayerPagerFragment playerPagerFragment = new PlayerPagerFragment();
			// Every created fragment is recorded so that applyBackgroundColor, syncScale and
			// syncZoom can reach it; onFragmentDestroyed removes it again.
			mPagerFragments.add(playerPagerFragment);
			Bundle bundle = new Bundle();
			// Outside page mode the only position is 0, so it is replaced by the current index:
			// after showNextItem moves the index to 3, page 0 shows item 3.
			if(!startIndexMode )
				position = playList.getCurrentIndex();
			// The arguments carry the path, the content Uri as a string, 1 for video and 0
			// otherwise, and the title; the thumbnail URL is added only for internet lists, and
			// the speed and zoom only when the unified speed scale setting is on.
			bundle.putString("p", playList.getGifPath(position));
			bundle.putString("u", playList.getContentUri(position).toString());
			bundle.putInt("v", playList.isItemVideo(position) ? 1 : 0);
			bundle.putString("t", playList.getItemTitle(position));
			if (fromInternet) {
				bundle.putString("b", playList.getWebGifThumbnailUrl());
			}
			bundle.putInt("c", backgroundColor);
			if (OmniApp.isUnifiedSpeedScale()) {
				bundle.putFloat("s", gestureScale);
				bundle.putFloat("z", gestureZoom);
			}
			playerPagerFragment.setArguments(bundle);
			return playerPagerFragment;
		}


		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			// ViewPager calls setPrimaryItem on every layout pass with the same object, so the
			// identity check limits the pause to a real change of page.
			final boolean changed = currentPagerFragment != object;
			currentPagerFragment = (PlayerPagerFragment) object;
			final GifPlayer2 player = currentPagerFragment.getPlayer();
			if (player != null) {
				// A page that becomes the primary one is stopped here and restarted by the page
				// change listener once scrolling is idle.
				if (changed) player.pause();
				if (OmniApp.isExtendedGestureEnabled()) {
					// The bottom gesture area is enabled only for timed content; a static image or
					// a zero duration has nothing to seek.
					slidePager.setUseBottomAreaGesture(!player.isStaticImage() && (player.getDuration() > 0));
				}
			}
		}
	}

	/**
	 * onGestureStart takes a snapshot of the volume and brightness, and each adjust call applies
	 * its delta to that snapshot rather than to the last adjusted value. Before the first
	 * onGestureStart, audioManager is null, so adjustVolume does nothing.
	 */
	private PlaybackListener gestureCallback = new PlaybackListener() {

		private AudioManager audioManager;
		private int maxVolume;
		private int currentVolume;
		private float startBrightness;

		@Override
		public void adjustVolume(int delta) {
			if (audioManager == null) {
				return;
			}

			// Clamped into 0..max: with current 7 and max 15, a delta of +10 gives 15, and a delta
			// of -9 gives 0 and the muted icon.
			int adjustedVolume = currentVolume + delta;
			adjustedVolume = Math.min(maxVolume, Math.max(0, adjustedVolume));
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, adjustedVolume, 0);
			showOsdIcon(
					adjustedVolume > 0 ? DrawableIds.vic_volume : DrawableIds.vic_volume_off);
			showOsdText(String.format(Locale.getDefault(), "%d / %d", adjustedVolume, maxVolume));
		}

		@Override
		public void setSeekProgress(int percent) {
			osdController.seekToPercent(percent);
		}

		@Override
		public void resumeAfterSeek(long delayMillis) {
			if (messageHandler == null) {
				messageHandler = new MessageHandler(PagerPlayerActivity.this);
			}
			messageHandler.removeMessages(1);
			messageHandler.sendEmptyMessageDelayed(1, delayMillis);
		}

		@Override
		public void beginSeek() {
			osdController.beginSeek();
		}

		@Override
		public void showSeekLabel(String time, boolean forward) {
			showOsdIcon(forward ? DrawableIds.vic_fast_forward : DrawableIds.vic_fast_rewind);
			showOsdText(time);
		}

		@Override
		public void adjustBrightness(float delta) {
			final Window window = getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			float adjustedBrightness = startBrightness + delta;
			Log.d(LOG_TAG, String.format(
					"adjustBrightness: original %f, target %f",
					params.screenBrightness, adjustedBrightness));
			// A negative screenBrightness means the window follows the system setting, so the 0.01
			// lower bound keeps the result a fixed level. For example, start 0.16 and delta -0.5
			// give 0.01, shown as 1%.
			params.screenBrightness =
					Math.min(1.0f, Math.max(0.01f, adjustedBrightness));
			Log.d(LOG_TAG, "adjustBrightness: final: " + params.screenBrightness);
			window.setAttributes(params);
			showOsdIcon(DrawableIds.vic_brightness);
			showOsdText(String.format(
					Locale.getDefault(), "%d%%", (int) (params.screenBrightness * 100)));
		}

		@Override
		public void onGestureStart() {
			if (audioManager == null) {
				audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			}
			if (audioManager != null) {
				maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			}

			// A negative window value means there is no override yet, so the start value is read
			// from the system. In manual mode the 0-255 setting is scaled, so 128 gives about
			// 0.502. In automatic mode no level can be read, and 0.16 is used. If reading fails,
			// the value stays negative and the first adjustment is clamped to 0.01.
			startBrightness = getWindow().getAttributes().screenBrightness;
			if (startBrightness < 0) {
				try {
					ContentResolver contentResolver = getContentResolver();
					int mode = Settings.System.getInt(
							contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
							Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
					if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
						startBrightness = Settings.System.getInt(contentResolver,
								Settings.System.SCREEN_BRIGHTNESS) / 255f;
					} else {
						startBrightness = 0.16f;
					}
				} catch (Exception e) {
					Log.e("OmniGIF", e.getMessage());
				}
			}
		}

		@Override
		public void endSeek() {
			osdController.endSeek();
		}

		@Override
		public void onGestureEnd() {
			// Nothing to do here.
		}

	};

	private void hideOsdIndicator() {
		// The indicator view is looked up lazily and cached, here and in showOsdIcon and
		// showOsdText.
		if (osdIndicator == null) {
			osdIndicator = (TextView) findViewById(ViewIds.osd_indicator);
		}
		osdIndicator.setVisibility(View.INVISIBLE);
	}

	/**
	 * Sources are tried in order: the playlist already stored in the app object, then a stream
	 * extra or data Uri for a file, then one for content. Any failure sets isFallback, and the
	 * finally block then swaps in a one-item list. If the stored playlist is null, the exception
	 * from isFromInternet ends in that fallback.
	 */
	private GifPlayList loadGifList() {
		boolean isFallback = false;
		GifPlayList gifPlayList = null;
		Intent intent = getIntent();
		try {
			Log.d(LOG_TAG, "initGifFileListFromIntent: intent = " + intent);
			if (intent.getBooleanExtra("playlist_prepopulated", false)) {
				OmniApp app = OmniApp.getInstance();
				gifPlayList = app.getCurrentPlaylist();
				fromInternet = gifPlayList.isFromInternet();
				Log.i(LOG_TAG,
						"initGifFileListFromIntent: directly get gif play list from APP global storage");
				return gifPlayList;
			}

			gifPlayList = new GifPlayList();

			String path = null;
			// The EXTRA_STREAM extra is used first; the intent's data Uri is read only when the
			// extra is absent.
			Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (uri == null) {
				uri = intent.getData();
			}
			Log.i(LOG_TAG, "GIF uri = " + uri);
			if (uri == null) {
				isFallback = true;
			} else if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
				path = uri.getPath();
				File file = new File(path);
				ArrayList<String> gifList = FileUtils.listSiblingGifs(file, OmniApp.getLocalFileSortMethod());
				gifPlayList.initWithFilePaths(gifList.toArray(new String[0]));
				if (gifPlayList.getListSize() == 0) {
					gifPlayList.initWithSingleItem(file.getAbsolutePath());
					gifPlayList.setStartIndex(0);
				} else {
					for (int i = 0; i < gifPlayList.getListSize(); ++i) {
						if (path.equals(gifPlayList.getGifPath(i))) {
							gifPlayList.setStartIndex(i);
							break;
						}
					}
				}
			} else {
				// For other schemes, a file path is resolved where possible, and the Uri itself is
				// the single item otherwise.
				try {
					path = FileUtils.getPathFromUri(this, uri);
				} catch (Exception e) {
					// Without a file path the content Uri is used below.
				}

				try {
					if (path != null) {
						gifPlayList.initWithSingleItem(path);
					} else {
						gifPlayList.initWithSingleItem(uri);
					}
					gifPlayList.setStartIndex(0);
				} catch (Exception e) {
					Log.w(LOG_TAG,
							"initGifFileListFromIntent: cannot retrieve content file path from intent");
					isFallback = true;
				}
			}
		} catch (Exception e) {
			isFallback = true;
			String msg = String.format("Init gif list failed, Intent=%s, Exception=%s", intent,
					e.getMessage());

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				msg += ", started by " + getReferrer();
			}

			Analytics.logMessage(msg, false);
		} finally {
			// Runs after the return in the prepopulated branch too; it replaces any partly built
			// list with a single item named by a fixed string.
			if (isFallback) {
				gifPlayList = new GifPlayList();
				gifPlayList.initWithSingleItem("GifFilePathInitFailed");
				gifPlayList.setStartIndex(0);
			}
		}
		return gifPlayList;
	}

	/**
	 * Swapping in a new adapter makes the pager rebuild its fragments, so getItem runs again with
	 * the updated index. setCurrentItem is clamped by ViewPager to the page count, so outside page
	 * mode it lands on page 0.
	 */
	private void refreshPager() {
		mPagerAdapter = new PlayerPagerAdapter(getSupportFragmentManager());
		slidePager.setAdapter(mPagerAdapter);
		slidePager.setCurrentItem(playList.getCurrentIndex());
	}

	private void showOsdIcon(int resId) {
		if (osdIndicator == null) {
			osdIndicator = (TextView) findViewById(ViewIds.osd_indicator);
		}
		// The vector drawable is rebuilt only when the icon changes, not on every step of a
		// gesture that keeps the same icon.
		if (indicatorIconRes != resId) {
			indicatorIconRes = resId;
			VectorDrawableCompat drawable =
					VectorDrawableCompat.create(getResources(), indicatorIconRes, null);
			osdIndicator.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
		}
	}

	private void showOsdText(String text) {
		if (osdIndicator == null) {
			osdIndicator = (TextView) findViewById(ViewIds.osd_indicator);
		}
		osdIndicator.setText(text);
		osdIndicator.setVisibility(View.VISIBLE);
	}

	/**
	 * Adds the tutorial overlay on top of the main layout; a tap sets it to GONE but leaves it in
	 * the hierarchy.
	 */
	private void showGestureTutorial() {
		ViewGroup parent = (ViewGroup) findViewById(ViewIds.activity_main);
		View gestureView = getLayoutInflater().inflate(
				LayoutIds.player_gesture_tutorial, parent, false);
		parent.addView(gestureView);
		gestureView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
			}
		});
	}


	/**
	 * Counts instances not yet garbage collected: the constructor increments it and finalize
	 * decrements it.
	 */
	public static int instanceCount3 = 0;

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		--instanceCount3;
	}

	// GIF player variables
	private static final String LOG_TAG = "GifViewerActivity";

	protected OsdController osdController;

	private ContentOperations deleteConfirmer;

	protected GifPlayList playList;

	/**
	 * The last zoom and speed are synced through syncScale and syncZoom; new pager and flipper
	 * fragments receive them when the unified setting is on.
	 */
	private float gestureZoom = 1.0f;
	private float gestureScale = 1.0f;
	private MessageHandler messageHandler;
	private TextView osdIndicator;
	private int indicatorIconRes;
	/**
	 * From the swipe-to-close setting: 0 creates no swipe-back layout, 2 starts with edge-only
	 * swiping, and only 1 lets setSwipeEdgeEnabled switch it.
	 */
	private int swipeEdgeMode;
	private SwipeBackLayout swipeBackLayout;
	private boolean startIndexMode;
	private int backgroundColor = 0xFF000000;


	public PagerPlayerActivity() {
		instanceCount3++;
	}

	/**
	 * Picks the flipper during a slide show and the primary pager fragment otherwise. If that
	 * fragment is null, the state is logged to analytics and null is returned.
	 */
	public GifPlayer2 getPlayer() {
		GifPlayerFragment gifPlayerFragment = osdController.isSlideShowOn()
				? mPlayerFlipfragment : currentPagerFragment;
		if (gifPlayerFragment == null) {
			Analytics.logMessage("PagePlayerActivity.getPlayer() IsInSlideShow=" + osdController.isSlideShowOn() +
					", mPlayerFlipfragment=" + mPlayerFlipfragment + ", mCurrentPagerFragment=" + currentPagerFragment, false) ;
			return null;
		}
		return gifPlayerFragment.getPlayer();
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public PlaybackListener getGestureCallback() {
		return gestureCallback;
	}

	/**
	 * Called as fragments are destroyed, so that mPagerFragments holds only live fragments.
	 */
	public void onFragmentDestroyed(Fragment fragment) {
		Log.d("OmniGIF", "onFragmentDestroyed : " + fragment + ", mPagerFragments.len = " + mPagerFragments.size());
		mPagerFragments.remove(fragment);
	}

	/**
	 * The keep-screen-on flag is cleared only when the global setting is off, which is also the
	 * only case in which onSlideShowStart added it. The pager is rebuilt at the end, and it gets
	 * pages back only if the controller no longer reports the slide show as on.
	 */
	public void onSlideShowEnd() {
		OmniApp.crashlyticsLog("EndSlideShow");
		if (!OmniApp.isKeepScreenOnWhenPlaying()) {
			getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		if (OmniApp.isShowDeleteInPlayback()) {
			osdController.setDeleteButtonVisible(true);
		}

		Log.d(LOG_TAG, "onSlideShowEnd: hide player flipper and show player pager");
		findViewById(ViewIds.player_flipper).setVisibility(View.INVISIBLE);
		FragmentTransaction fragmentTransaction =
				getSupportFragmentManager().beginTransaction();
		fragmentTransaction.remove(mPlayerFlipfragment);
		fragmentTransaction.commit();
		mPlayerFlipfragment = null;

		// Without shuffle, the current index is stepped back by one before the pager is rebuilt
		// from it.
		if (!OmniApp.isShuffleSlideshow()) {
			playList.decreaseCurrentIndex();
		}
		slidePager.setVisibility(View.VISIBLE);
		refreshPager();
	}

	/**
	 * refreshPager runs while the controller reports the slide show as on, so the adapter's count
	 * is 0 and the pager drops its player fragments before the flipper is added. The flipper gets
	 * the same colour, speed and zoom arguments as a pager page.
	 */
	public void onSlideShowStart() {
		OmniApp.crashlyticsLog("StartSlideShow");
		if (!OmniApp.isKeepScreenOnWhenPlaying()) {
			getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		osdController.setDeleteButtonVisible(false);
		slidePager.setVisibility(View.INVISIBLE);
		refreshPager();

		Log.d(LOG_TAG, "onSlideShowStart: show player flipper and hide player pager");
		findViewById(ViewIds.player_flipper).setVisibility(View.VISIBLE);

		mPlayerFlipfragment = new PlayerFlipperFragment();
		Bundle params = new Bundle();
		params.putInt("c", backgroundColor);
		if (OmniApp.isUnifiedSpeedScale()) {
			params.putFloat("s", gestureScale);
			params.putFloat("z", gestureZoom);
		}
		mPlayerFlipfragment.setArguments(params);
		FragmentTransaction transaction =
				getSupportFragmentManager().beginTransaction();
		transaction.add(ViewIds.player_flipper, mPlayerFlipfragment, "PlayerFlipperFragment");
		transaction.commit();
	}

	/**
	 * Used for the prev and next controls outside page mode: the index moves and the single page
	 * is rebuilt to show the new item.
	 */
	public void showNextItem() {
		playList.increaseCurrentIndex();
		osdController.hide();
		refreshPager();
	}

	public void showPreviousItem() {
		playList.decreaseCurrentIndex();
		osdController.hide();
		refreshPager();
	}

	/**
	 * The colour is stored both globally and in the field, so later fragments receive it as "c";
	 * existing fragments get it through onProgress.
	 */
	public void applyBackgroundColor(int color) {
		OmniApp.setCanvasColor(color);
		backgroundColor = color;
		if (osdController.isSlideShowOn()) {
			mPlayerFlipfragment.onProgress(color);
		} else {
			for (GifPlayerFragment fragment : mPagerFragments) {
				fragment.onProgress(color);
			}
		}
	}

	/**
	 * Only in mode 1: passing true turns edge-only swiping off, and false turns it on.
	 */
	public void setSwipeEdgeEnabled(boolean enabled) {
		if (swipeBackLayout != null && swipeEdgeMode == 1) {
			swipeBackLayout.setSwipeFromEdge(!enabled);
		}
	}


	/**
	 * Callers must ensure getPlayer returns a player, since its result is dereferenced directly.
	 */
	public void syncScale() {
		// gestureZoom takes the screen scale factor and gestureScale takes the speed; both are
		// passed to new fragments as "z" and "s".
		gestureZoom = getPlayer().getScreenScaleFactor();
		if (OmniApp.isUnifiedSpeedScale()) {
			if (osdController.isSlideShowOn()) {
				getCurrentFragment().setScaleY(gestureZoom);
			} else {
				for (GifPlayerFragment fragment : mPagerFragments) {
					fragment.setScaleY(gestureZoom);
				}
			}
		}
	}

	public void syncZoom() {
		gestureScale = getPlayer().getSpeed();
		if (OmniApp.isUnifiedSpeedScale()) {
			if (osdController.isSlideShowOn()) {
				getCurrentFragment().setScaleX(gestureScale);
			} else {
				for (GifPlayerFragment fragment : mPagerFragments) {
					fragment.setScaleX(gestureScale);
				}
			}
		}
	}

	/**
	 * Any key except back shows the overlay or restarts its hide timer, and the event is still
	 * dispatched normally.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
			if (!osdController.isShowing()) {
				osdController.show();
			} else {
				osdController.scheduleHide();
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch only extends the time the overlay is visible; it never shows a hidden overlay.
        if (osdController.isShowing()) {
            osdController.scheduleHide();
        }
        return super.dispatchTouchEvent(ev);
    }

	private int originalOrientation;


	/**
	 * During a slide show, back only stops the show. Otherwise it sets result code 2000, restores
	 * the orientation saved in onCreate on devices where DeviceUtils.isNotOreo holds, and releases
	 * the delete helper before leaving.
	 */
	@Override
    public void onBackPressed() {
        // If the projector is on, then exit it first
        if (osdController.isSlideShowOn()) {
            osdController.stopSlideShow();
        } else {
            setResult(2000);

            if (DeviceUtils.isNotOreo()) {
                setRequestedOrientation(originalOrientation);
            }

            if (deleteConfirmer != null) {
                deleteConfirmer.release();
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // osdController is null when onCreate finished early on the process-death path.
        if (osdController == null) {
        	return;
		}
        // The horizontal padding is re-read from the dimension resource for the new configuration,
        // the top padding is kept, and the bottom padding is set to the navigation bar height.
        int leftRight = (int)getResources().getDimension(DimenResources.padding_full_horizon);
		Log.d(LOG_TAG, "onConfigurationChanged, new padding = " + leftRight);
		osdController.setPadding(leftRight, osdController.getPaddingTop(), leftRight,
        		ViewUtils.getNavigationBarHeight(this));
    }



	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    // Saved state together with a prepopulated-playlist intent but no stored playlist means
	    // the process was recreated. super.onCreate is still called, because an activity must call
	    // it before finishing.
	    if (savedInstanceState != null
                && getIntent().getBooleanExtra("playlist_prepopulated", false)
                && OmniApp.getInstance().getCurrentPlaylist() == null) {
            Log.w(LOG_TAG, "onCreate: detect death in background, abort quietly...");
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

	    // Prefer a display mode of at least 3840x2160 when the device check allows it
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && DeviceUtils.isNightMode(this)) {
			for (Display.Mode disMode : getWindowManager().getDefaultDisplay().getSupportedModes()) {
				// Takes the first mode with at least 3840 times 2160, that is 8,294,400, physical
				// pixels.
				if (disMode.getPhysicalWidth() * disMode.getPhysicalHeight() >= (3840 * 2160)) {
					WindowManager.LayoutParams params = getWindow().getAttributes();
					params.preferredDisplayModeId = disMode.getModeId();
					getWindow().setAttributes(params);
					Log.d(LOG_TAG, "onCreate: request window display mode : " + disMode);
					break;
				}
			}
		}

        // Captured before anything here changes the orientation, so that onBackPressed can restore
        // it.
        originalOrientation = getRequestedOrientation();

		if (OmniApp.isHardwareAccelerate()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);

        // FLAG_SECURE blocks screenshots and display on non-secure outputs while protected content
        // plays.
        playingProtected = getIntent().getBooleanExtra("playing_protected", false);
        if (playingProtected) {
            getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
        }

        // Must be set before the adapter is created, because getCount and getItem read it.
        startIndexMode = OmniApp.isGifPageView();

        super.onCreate(savedInstanceState);
        playList = loadGifList();
        // With at most one item, the gesture area is turned off globally.
        OmniApp.setGestureAreaDisabled(playList.getListSize() <= 1);

        if (OmniApp.isKeepScreenOnWhenPlaying()) {
            getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

		backgroundColor = OmniApp.getCanvasColor();
        setContentView(LayoutIds.omnigif_activity_pager_player);

		swipeEdgeMode = OmniApp.getSwipeToCloseMode();
		if (swipeEdgeMode != 0) {
			swipeBackLayout = new SwipeBackLayout(this);
			swipeBackLayout.attachToActivity(this);
			swipeBackLayout.setDirectionMode(8);
			swipeBackLayout.setSwipeFromEdge(swipeEdgeMode == 2);
			swipeBackLayout.setMaskAlpha(125);
			swipeBackLayout.setSwipeBackFactor(0.5f);
			swipeBackLayout.setSwipeBackListener(new SwipeBackLayout.OnSwipeBackListener() {
				@Override
				public void onViewSwipeFinished(View mView, boolean isEnd) {
					if (isEnd) {
						setResult(2000);
						finish();
						overridePendingTransition(0, 0);
					}
				}

				@Override
				public void onViewPositionChanged(View mView, float moveFactor, float percent) {
					swipeBackLayout.invalidate();
				}
			});
		}

        osdController = (OsdController) findViewById(ViewIds.osd_controls);

        slidePager = (GifViewSlidePager) findViewById(ViewIds.player_pager);
        // Keeps two pages alive on each side of the current one, so up to five pager fragments can
        // be alive and in mPagerFragments.
        slidePager.setOffscreenPageLimit(2);
		BasePageTransformer pageTransformer = OmniApp.createPageTransformer();
		if (pageTransformer instanceof StaticTransformer) {
			slidePager.setPageMargin((int) ViewUtils.dpToPx(24f, this));
		}
		slidePager.setPageTransformer(true, pageTransformer);


		// The saved index overrides the start index the intent produced.
		if (savedInstanceState != null && savedInstanceState.containsKey("saved_index")) {
			playList.setStartIndex(savedInstanceState.getInt("saved_index"));
		}

		// Attached only once the playlist and its start index are final, since the adapter reads
		// them as soon as it is attached.
		mPagerAdapter = new PlayerPagerAdapter(getSupportFragmentManager());
		slidePager.setAdapter(mPagerAdapter);

		slidePager.addOnPageChangeListener(new PageChangeListener());

		slidePager.setCurrentItem(playList.getStartIndex());


		// Set explicitly because setCurrentItem may not fire onPageSelected, for example at
		// position 0 or outside page mode, where there is only page 0.
		playList.setCurrentIndex(playList.getStartIndex());

        osdController.init(this);

        // Internet lists get a save button and no slide show or swiping. Outside page mode, local
        // lists also lose swiping and rely on the prev and next buttons when there is more than
        // one item.
        if (fromInternet) {
            osdController.showSaveButton();
            osdController.setSlideShowButtonVisible(false);
            slidePager.disableSwipe();
        } else {
            if (!startIndexMode) {
                slidePager.disableSwipe();

                if (playList.getListSize() > 1) {
                    osdController.setPrevNextVisible(true);
                } else {
                    osdController.setPrevNextVisible(false);
                }
            }
        }

        if (playList.getListSize() <= 1) {
            slidePager.disableSwipe();
            osdController.setSlideShowButtonVisible(false);
        } else {
            osdController.setSlideShowButtonVisible(true);
        }

        if (playingProtected) {
            osdController.hideShareAndSave();
        }

        if (OmniApp.isShowDeleteInPlayback()) {
            osdController.setDeleteButtonVisible(!fromInternet);
        } else {
            osdController.setDeleteButtonVisible(false);
        }

        if (OmniApp.shouldShowGestureTutorial()) {
            showGestureTutorial();
            OmniApp.setShowGestureTutorial(false);
        }

        // Checked last, after the controller has been set up by init.
        if ( playList.shouldStartSlideShow() ) {
            osdController.startSlideShow();
        }
    }

	protected boolean playingProtected;

	@Override
    protected void onPause() {
        super.onPause();
        // A protected playback closes when the activity leaves the foreground with a private
        // password set, except when it is paused to be recreated for a configuration change.
        if (!isChangingConfigurations() && playingProtected && OmniApp.hasPrivatePassword() && !isFinishing()) {
			finish();
        }
    }

	/**
	 * Filled by getItem and emptied by onFragmentDestroyed; applyBackgroundColor, syncScale and
	 * syncZoom iterate over it.
	 */
	private ArrayList<GifPlayerFragment> mPagerFragments = new ArrayList<GifPlayerFragment>();

	/**
	 * Does not call super; the saved index is read in onCreate instead.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onRestoreInstanceState: nothing to do here.");
	}

	@Override
	protected void onResume() {
		super.onResume();
		osdController.hideSystemUi();
	}

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
		// Stores the playlist's current index; outside page mode the pager position is always 0.
		savedInstanceState.putInt("saved_index", playList.getCurrentIndex());
    }

	public void setCurrentGifPath(String path) {
		// Replaces the path of the item at the current index.
		playList.setGifPath(playList.getCurrentIndex(), path);
	}

	/**
	 * The delete helper is created on first use and reused, and onBackPressed releases it.
	 * onCurrentItemDeleted runs only from the confirmation callback.
	 */
	public void showDeleteDialog() {
		if (deleteConfirmer == null) {
			deleteConfirmer = new ContentOperations(this);
		}
		deleteConfirmer.confirmDeleteItem(playList.getCurrentGifItem(), new Runnable() {
			@Override
			public void run() {
				onCurrentItemDeleted();
			}
		});
	}

	/**
	 * Removes the current item and rebuilds the pager. If the list is now empty, onBackPressed
	 * runs, which during a slide show only stops the show; otherwise the title shows the new
	 * current item.
	 */
	private void onCurrentItemDeleted() {
        osdController.hideProgress();

        playList.deleteCurrentItem();
        refreshPager();
        if (playList.getListSize() == 0) {
            onBackPressed();
        } else {
            osdController.setProgressVisible(false);
            osdController.setShowText(playList.getCurrentGifItem().getDisplayName());
        }

	}


	public String getCurrentDisplayName() {
	    return playList.getCurrentGifItem().getDisplayName();
    }

	public String getCurrentFilePath() {
		return playList.getCurrentGifItem().getFilePath();
	}

	public int getListSize() {
		return playList.getListSize();
	}

	public String getCurrentMimeType() {
		return playList.getCurrentGifItem().getMimeType();
	}

	public String getCurrentPath() {
		return playList.getCurrentGifItem().getFilePath();
	}

	protected boolean fromInternet;

	/**
	 * Makes the same choice as getPlayer but without the null check or logging.
	 */
	public GifPlayerFragment getCurrentFragment() {
		return osdController.isSlideShowOn() ? mPlayerFlipfragment : currentPagerFragment;
	}


	private GifViewSlidePager slidePager;
	private PlayerPagerFragment currentPagerFragment;
	private PlayerFlipperFragment mPlayerFlipfragment;
	private PlayerPagerAdapter mPagerAdapter;

	/**
	 * Names the analytics page after the source site when the playlist has one.
	 */
	public String getAnalyticsPage() {
	    String sourceSite = playList.getWebGifSiteName();
	    if (sourceSite != null) {
            return "omnigif/" + sourceSite;
        } else {
            return "omnigif";
        }
    }


	/**
	 * Throws if called before onCreate has looked up the controller.
	 */
	public OsdController getOsdController() {
	    if (osdController == null) {
	        throw new RuntimeException("GifViewerController not initialized yet");
        }
		return osdController;
	}

	public GifPlayList getPlayList() {
		// With shuffle on, returns getShuffledClone() instead of the field itself.
		return OmniApp.isShuffleSlideshow() ? playList.getShuffledClone() : playList;
	}

}
