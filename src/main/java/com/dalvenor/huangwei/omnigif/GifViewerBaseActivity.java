/*
 * Base viewer activity that sets up the window (fullscreen, plus hardware acceleration,
 * FLAG_SECURE and keep-screen-on according to app settings and the intent) and then builds the GIF
 * playlist from the launching intent. The playlist comes from app-wide storage, from the GIF files
 * beside a file URI, or from a content-resolver query. Any failure falls back to a placeholder
 * entry and an analytics report. Touch and key dispatch keep the player controller's auto-hide
 * timer running. Subclasses must set mPlayerController before input or configuration changes
 * arrive, because those handlers use it without a null check.
 */
package com.dalvenor.huangwei.omnigif;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.dalvenor.huangwei.omnigif.data.GifPlayList;
import com.dalvenor.huangwei.util.FileUtil;
import com.dalvenor.huangwei.util.GoogleAnalyticsHelper;

import java.io.File;

public class GifViewerBaseActivity extends GifBaseActivity {

	public static final String TAG = "GifViewActivity";
	protected GifPlayList mGifPlayList;
	protected PlayerController mPlayerController;
	protected boolean mIsFromInternet;
	protected boolean mIsPlayingPrivateContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (OmniApp.getHardwareAccelerateEnabled()) {
			enableHardwareAcceleration();
		}
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// FLAG_SECURE keeps private content out of screenshots and non-secure displays.
		mIsPlayingPrivateContent = getIntent().getBooleanExtra(
				"playing_private", false);
		if (mIsPlayingPrivateContent) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}
		super.onCreate(savedInstanceState);
		// The list returned here is never null, since every failure path creates one.
		mGifPlayList = initGifFileListFromIntent();
		if (OmniApp.getIsKeepScreenOnWhenPlayingEnabled()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@TargetApi(11)
	private void enableHardwareAcceleration() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	/**
	 * Takes the shared playlist if the intent says it is prepopulated, otherwise resolves one URI
	 * from the intent. Both exceptions and other throwables leave ok false, which leads to the
	 * placeholder below.
	 */
	private GifPlayList initGifFileListFromIntent() {
		boolean ok = false;
		GifPlayList list = null;
		Intent intent = getIntent();
		String exceptionMsg = "NONE";
		try {
			if (intent.getBooleanExtra(
					"playlist_prepopulated", false)) {
				list = OmniApp.instance().getGifPlayList();
				mIsFromInternet = list.isFromInternet();
				ok = true;
				Log.i(TAG, "initGifFileListFromIntent: directly get gif play list from APP global storage");
				return list;
			}
			list = new GifPlayList();
			// A shared stream extra takes priority over the intent's data URI.
			Uri data = (Uri) intent
					.getParcelableExtra(Intent.EXTRA_STREAM);
			if (data == null) {
				data = intent.getData();
			}
			Log.i(TAG, "GIF uri = " + data);
			if (data != null) {
				// A URI with no scheme is read as a plain filesystem path.
				if ("file".equals(data.getScheme()) || data.getScheme() == null) {
					final String filePath = data.getPath();
					File fv = new File(filePath);
					String[] filePathArray = FileUtil.getGifFilesInSameDir(fv, OmniApp.getLocalFileSortMethod());
					list.initWithStringArray(filePathArray);
					if (list.getListSize() != 0) {
						// Picks the start position by an exact string match on the path. If
						// nothing matches, setStartIndex is not called.
						for (int i = 0; i < list.getListSize(); i++) {
							if (filePath.equals(list.getGifPath(i))) {
								list.setStartIndex(i);
								break;
							}
						}
					} else {
						// An empty listing of GIFs in the directory still plays the requested file
						// alone.
						list.initWithSingleItem(fv.getAbsolutePath());
						list.setStartIndex(0);
					}
					ok = true;
				} else {
					ContentResolver cr = getContentResolver();
					Cursor cursor = cr.query(data,
							new String[] {
									MediaStore.Images.Media.TITLE,
									MediaStore.Images.Media.DISPLAY_NAME,
									MediaStore.Images.Media.DATA }, null, null,
							null);
					if (cursor != null) {
						// Only the first row's DATA column is used, giving a one-item list.
						cursor.moveToFirst();
						list.initWithSingleItem(cursor.getString(cursor
								.getColumnIndex(MediaStore.Images.Media.DATA)));
						list.setStartIndex(0);
						ok = true;
						cursor.close();
					}
				}
			}
		} catch (Exception e) {
			exceptionMsg = e.getMessage();	
		} catch (Throwable t) {
			// other throwables fall through to the failure report without a message
		}
		// Also reached when the prepopulated branch throws, for example when the shared list is
		// null, because the early return is skipped.
		if (ok == false) {
			if (list == null) {
				list = new GifPlayList();
			}
			list.initWithSingleItem("GifFilePathInitFailed");
			list.setStartIndex(0);
			GoogleAnalyticsHelper.reportException(
					String.format("Init gif list failed, Intent=%s, Exception=%s", intent, exceptionMsg),
					false);
		}
		return list;
	}

	@Override
	//to reschedule the auto-hide of the controller
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mPlayerController.isControlVisibile()) {
			mPlayerController.reScheduleHideControls();
		}
        return super.dispatchTouchEvent(ev);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The padding is reread from resources because its dimension can differ between
		// configurations such as orientations.
		int paddingHorizon = (int) getResources().getDimension(R.dimen.padding_full_horizon);
		Log.d(TAG, "onConfigurationChanged, new padding = " + paddingHorizon);
		mPlayerController.setPadding(paddingHorizon, 0, paddingHorizon, 0);
	}
	
	@Override
	//to reschedule the auto-hide of the controller
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is left out, so leaving never reveals the controls. Other keys show hidden controls
		// or restart the hide timer if they are visible.
		if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
			if (!mPlayerController.isControlVisibile()) {
				mPlayerController.showControls();
			} else {
				mPlayerController.reScheduleHideControls();
			}
		}
		// the key event is always passed on, so content with key navigation still receives it
		return super.dispatchKeyEvent(event);
	}

	public String describeIntent() {
		Uri data = getIntent().getData();
		StringBuilder sb = new StringBuilder();
		// Builds entries such as "[0]path, [1]path, " for diagnostic output.
		for (int i = 0; i < mGifPlayList.getListSize(); ++i) {
			sb.append(String.format("[%d]%s, ", i, mGifPlayList.getGifPath(i)));
		}
		return "Data = " + data
				+ ", GifFileList size = " + mGifPlayList.getListSize()
				+ ", current index = " + mGifPlayList.getCurrentIndex()
				+ ", list content = " + sb.toString();
	}
	
	@Override
	public void onBackPressed() {
		// Result code 2000 tells the calling activity that the viewer was left with Back.
		setResult(2000);
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Private content is closed as soon as the viewer is paused. The isFinishing check avoids
		// calling finish a second time.
		if (mIsPlayingPrivateContent && !isFinishing()) {
			finish();
		}
	}
}
