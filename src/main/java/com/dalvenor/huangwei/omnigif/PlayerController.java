/*
 * Drives the on-screen playback controls for a player that can show GIFs or video. It binds
 * buttons, a check box and three seek bars to the GifPlayer supplied by a PlayerOwner, and it
 * moves between items through a ContentListOwner. init must run before anything else, because it
 * binds every view and owner that the other methods read. A Handler carries three delayed
 * messages: a 5-second auto-hide, a 100 ms progress refresh that reschedules itself while the
 * controls are shown, and a 400 ms debounced seek from the progress bar. Saving runs on a worker
 * thread and posts its result back, which swaps the save and share buttons and repoints the
 * owner's content path.
 */
package com.dalvenor.huangwei.omnigif;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.dalvenor.huangwei.omnigif.player.GifPlayer;
import com.dalvenor.huangwei.omnigif.player.OnGifPlayCompletedListener;
import com.dalvenor.huangwei.omnigif.player.OnGifViewGestureListener;
import com.dalvenor.huangwei.omnigif.player.OnGifScaleChangedListener;
import com.dalvenor.huangwei.omnigif.data.GifLocalData;
import com.dalvenor.huangwei.util.FileUtil;
import com.dalvenor.huangwei.util.GoogleAnalyticsHelper;

import java.io.File;

/**
 * The RelativeLayout that contains:<br/>  
 * Left side pane:   {@link #mBtnPlayPause}, {@link #mBtnStepForward},
 * {@link #mBtnStepBackward}, {@link #mBtnRestart}, {@link
 * #mBtnMoreSettings}<br/> Right side pane:  {@link #mZoomControl}, {@link
 * #mSpeedControl}<br/> Below these controls are two panes that show in and out
 * of screen with the visibility of the controller change:<br/> Below Right side
 * panel:   {@link #mMoreSettings}: it consists of {@link #mBarMoreZoom} and
 * {@link #mBarMoreSpeed} to change play speed or zoom level.<br/> The
 * mControlEnterAnimation and mControlExitAnimation are implemented to achieve
 * this.
 */
public class PlayerController extends RelativeLayout implements
		OnClickListener, OnCheckedChangeListener, OnSeekBarChangeListener,
		OnGifPlayCompletedListener,
		OnGifViewGestureListener, OnGifScaleChangedListener {
	private static final int MSG_REFRESH_PROGRESS = 2;
	/**
	 * Period of the self-rescheduling progress refresh loop driven by refreshPlaybackProgress.
	 */
	private static final long PLAY_PROGRESS_UPDATE_INTERVAL = 100;// 100ms
	private static final int MSG_HIDE_CONTORLS = 1;
	/**
	 * Delay before a dragged progress position is actually sent to the player, so that rapid drag
	 * events collapse into one seek.
	 */
	private static final long DELAY_REALLY_PERFORM_SEEK = 400;// 400ms
	private static final int MSG_PERFORM_SEEK = 3;
	/**
	 * Speed and zoom bars share one piecewise mapping: below progress 50 each step adds 0.0175
	 * from a base of 0.125, and from 50 up each step adds 0.14 from 1.0. So progress 0 gives
	 * 0.125, 49 gives 0.9825, 50 gives 1.0 and 100 gives 8.0.
	 */
	private static final float STEP_SPEED_SLOW = 0.0175f;
	private static final float STEP_ZOOM_IN = 0.14f;
	private static final float STEP_SPEED_FAST = 0.14f;
	private static final float STEP_ZOOM_OUT = 0.0175f;
	private static final long DELAY_TIME_TO_HIDE_CONTROL = 5 * 1000;
	/**
	 * A duration at or below this value is treated as not seekable, and the progress widgets are
	 * hidden.
	 */
	private static final long MIN_VALID_DURATION = 1;// ms

	private TextView mShowText;
	private ImageButton mBtnSlideShow;
	private View mMoreSettings;
	private SeekBar mBarMoreZoom;
	private SeekBar mBarMoreSpeed;
	private CheckBox mCheckBoxAntiAlias;
	private TextView mTxtMoreZoom;
	private TextView mTxtMoreSpeed;
	private ImageButton mBtnMoreSettings;
	private ImageButton mBtnRestart;
	private ImageButton mBtnPlayPause;
	private ImageButton mBtnStepBackward;
	private ImageButton mBtnStepForward;
	private ImageButton mBtnRotateScreen;
	private Button mSpeedControl;
	private Button mZoomControl;
	private Animation mControlEnterAnimation;
	private Animation mControlExitAnimation;
	private ImageButton mBtnShare;
	private ImageButton mBtnSave;

	private View mSpeedControlGroup;
	private View mZoomControlGroup;

	private Activity mActivity;

	private PlayerOwner mPlayerOwner;

	private Animation mBounceAnimation;
	private ContentListOwner mContentListOwner;
	private ImageView mBtnPrev;
	private ImageView mBtnNext;
	/**
	 * Last duration shown in mTxtProgressTotal. It also scales the dragged progress into a time
	 * label, and it avoids reformatting the same total every refresh.
	 */
	private long mDurationVal;
	private TextView mTxtProgressCurrent;
	private TextView mTxtProgressTotal;
	private SeekBar mProgressBar;
	/**
	 * Once the cached length reaches the total length this is set, and later refreshes skip
	 * querying cache progress.
	 */
	private boolean mCacheCompleted;
	/**
	 * Last position written to mTxtProgressCurrent, kept so an unchanged position is not
	 * reformatted.
	 */
	private long mPositionVal;
	private boolean mIsSlideShowEnabled;
	private SlideShowStateListener mSlideShowListener;
	/**
	 * Number of completed loops before a slideshow advances. The value 1 is only a default until
	 * init reads the app setting.
	 */
	private int mLoopTimesWhileSlideshow = 1;

	public PlayerController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PlayerController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PlayerController(Context context) {
		super(context);
	}

	/**
	 * Must be called once the layout is inflated and before any other method, since every view
	 * field and both owners are assigned here and are otherwise null. The prev/next buttons and
	 * the slideshow button are handled differently depending on the content list size.
	 */
	public void init(Activity activity, PlayerOwner playerOwner,
			ContentListOwner contentList) {
		this.mActivity = activity;
		this.mPlayerOwner = playerOwner;
		this.mContentListOwner = contentList;
		mControlEnterAnimation = AnimationUtils.loadAnimation(activity,
				R.anim.fast_fade_in);
		mControlExitAnimation = AnimationUtils.loadAnimation(activity,
				R.anim.fast_fade_out);

		// findViewById
		mMoreSettings = findViewById(R.id.more_settings_root);
		mBtnShare = (ImageButton) findViewById(R.id.btn_share);
		mBtnSave = (ImageButton) findViewById(R.id.btn_save);
		mShowText = (TextView) findViewById(R.id.showtxt);
		mBtnMoreSettings = (ImageButton) findViewById(R.id.more_settings_toggle);
		mBtnRestart = (ImageButton) findViewById(R.id.restart);
		mBtnPlayPause = (ImageButton) findViewById(R.id.play_pause);
		mBtnStepBackward = (ImageButton) findViewById(R.id.step_backward);
		mBtnStepForward = (ImageButton) findViewById(R.id.step_forward);
		mBtnRotateScreen = (ImageButton) findViewById(R.id.rotate_screen);
		mSpeedControl = (Button) findViewById(R.id.speed_control);
		mSpeedControlGroup = findViewById(R.id.speed_control_group);
		mZoomControl = (Button) findViewById(R.id.zoom_control);
		mZoomControlGroup = findViewById(R.id.zoom_control_group);
		mTxtMoreSpeed = (TextView) findViewById(R.id.more_settings_speed_text);
		mTxtMoreZoom = (TextView) findViewById(R.id.more_settings_zoom_text);
		mBarMoreSpeed = (SeekBar) findViewById(R.id.more_settings_speed_bar);
		mBarMoreZoom = (SeekBar) findViewById(R.id.more_settings_zoom_bar);
		mCheckBoxAntiAlias = (CheckBox) findViewById(R.id.more_settings_antialias_checkbox);
		mBtnSlideShow = (ImageButton) findViewById(R.id.btn_slide_show);
		mTxtProgressCurrent = (TextView) findViewById(R.id.txt_progress_current);
		mTxtProgressTotal = (TextView) findViewById(R.id.txt_progress_total);
		mProgressBar = (SeekBar) findViewById(R.id.play_progress_bar);
		mBtnPrev = (ImageView) findViewById(R.id.btn_prev);
		mBtnNext = (ImageView) findViewById(R.id.btn_next);

		// setOnClickListener
		mBtnPrev.setOnClickListener(this);
		mBtnNext.setOnClickListener(this);
		// With the view pager disabled and more than one item, the prev/next buttons start hidden.
		if (!OmniApp.getIsGifViewPagerEnabled()) {
			if (contentList.getContentListSize() > 1) {
				showPrevAndNextBtns(false);
			}
		}
		mBtnMoreSettings.setOnClickListener(this);
		mBtnShare.setOnClickListener(this);
		mBtnSave.setOnClickListener(this);
		mBtnRestart.setOnClickListener(this);
		mBtnPlayPause.setOnClickListener(this);
		mBtnStepBackward.setOnClickListener(this);
		mBtnRotateScreen.setOnClickListener(this);
		mBtnStepForward.setOnClickListener(this);

		mSpeedControl.setOnClickListener(this);
		mZoomControl.setOnClickListener(this);
		mBarMoreSpeed.setOnSeekBarChangeListener(this);
		mBarMoreZoom.setOnSeekBarChangeListener(this);
		mCheckBoxAntiAlias.setOnCheckedChangeListener(this);
		// Progress bar
		mProgressBar.setOnSeekBarChangeListener(this);
		// The slideshow button only gets a listener and becomes visible when there is something to
		// advance to.
		if (contentList.getContentListSize() > 1) {
			mBtnSlideShow.setOnClickListener(this);
			mBtnSlideShow.setVisibility(VISIBLE);
		}
		mLoopTimesWhileSlideshow = OmniApp.getSlideshowLoopTimes();
	}

	public void showPrevAndNextBtns(boolean visibile) {
		mBtnPrev.setVisibility(visibile ? VISIBLE : GONE);
		mBtnNext.setVisibility(visibile ? VISIBLE : GONE);
	}

	/**
	 * Shows or hides the speed and zoom buttons, their groups and the more-settings toggle
	 * together.
	 */
	public void enableSpeedAndZoomControl(boolean enable) {
		mSpeedControl.setVisibility(enable ? VISIBLE : GONE);
		mSpeedControlGroup.setVisibility(enable ? VISIBLE : GONE);
		mZoomControl.setVisibility(enable ? VISIBLE : GONE);
		mZoomControlGroup.setVisibility(enable ? VISIBLE : GONE);
		mBtnMoreSettings.setVisibility(enable ? VISIBLE : GONE);
		// The more-settings pane is only forced hidden when the controls are disabled. Enabling
		// them returns a GONE pane to the closed state that the toggle can open.
		if (!enable) {
			mMoreSettings.setVisibility(enable ? VISIBLE : GONE);
		} else if (mMoreSettings.getVisibility() == GONE) {
			mMoreSettings.setVisibility(INVISIBLE);
			mBtnMoreSettings.setImageResource(R.drawable.vctrl_tune);
		}

	}

	/**
	 * Hides the seek bar and both time labels together, for content whose duration cannot be
	 * sought.
	 */
	public void enbaleProgressControl(boolean enable) {
		mProgressBar.setVisibility(enable ? VISIBLE : GONE);
		mTxtProgressCurrent.setVisibility(enable ? VISIBLE : GONE);
		mTxtProgressTotal.setVisibility(enable ? VISIBLE : GONE);
	}

	private GifPlayer getCurrentPlayer() {
		return mPlayerOwner.getPlayer();
	}

	/**
	 * Forwards the anti-alias check box to the player. A missing player is ignored, so this can
	 * fire before playback exists.
	 */
	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
		GifPlayer player = getCurrentPlayer();
		if (player != null) {
			player.setAntiAliasEnabled(arg1);
		}
	}

	public void hideSaveBtnAndShareBtn() {
		mBtnSave.setVisibility(View.GONE);
		mBtnShare.setVisibility(View.GONE);
	}

	/**
	 * Loads the bounce animation that showControls replays on the save button each time the
	 * controls appear.
	 */
	public void showSaveBtnInsteadOfShareBtn() {
		mBtnSave.setVisibility(View.VISIBLE);
		mBtnShare.setVisibility(View.INVISIBLE);
		mBounceAnimation = AnimationUtils.loadAnimation(mActivity,
				R.anim.bounce);
	}

	public void showShareBtnInsteadOfSaveBtn() {
		// Clears any running bounce before the save button is hidden.
		mBtnSave.clearAnimation();
		mBtnSave.setVisibility(View.INVISIBLE);
		mBtnShare.setVisibility(View.VISIBLE);
	}

	/**
	 * Syncs the play/pause icon with the player's real state. It assumes a current player exists,
	 * since it is not null-checked here.
	 */
	public void refreshPlayPause() {
		GifPlayer player = getCurrentPlayer();
		boolean isPlaying = player.isPlaying();
		if (isPlaying) {
			mBtnPlayPause.setImageResource(R.drawable.vctrl_pause);

		} else {
			mBtnPlayPause.setImageResource(R.drawable.vctrl_play_arrow);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Only user drags act here; programmatic setProgress calls from the refresh methods also reach
	 * this listener but are filtered out by fromUser.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser) {
			if (seekBar.getId() == R.id.more_settings_speed_bar) {
				float speed = 1;
				// Progress 20 gives 0.125 + 20 × 0.0175 = 0.475x, and progress 60 gives 1 + 10 ×
				// 0.14 = 2.4x.
				if (progress < 50) {
					float rate = progress;
					speed = (0.125f + rate * STEP_SPEED_SLOW);
				} else {
					float rate = (progress - 50);
					speed = (1 + rate * STEP_SPEED_FAST);
				}
				GifPlayer player = getCurrentPlayer();
				player.setSpeed(speed);
				refreshSpeedDisplay();
			} else if (seekBar.getId() == R.id.more_settings_zoom_bar) {
				float zoom = 1;
				if (progress < 50) {
					float rate = progress;
					zoom = (0.125f + rate * STEP_ZOOM_OUT);
				} else {
					float rate = (progress - 50);
					zoom = (1 + rate * STEP_ZOOM_IN);
				}
				GifPlayer player = getCurrentPlayer();
				player.setScaleValue(zoom);
				refreshZoomDisplay();
			} else if (seekBar.getId() == R.id.play_progress_bar) {
				// Shows the target time at once while dragging. For example, a duration of 65432
				// ms at progress 50 gives 32716 ms, shown as 00:32:716.
				if (mDurationVal > 0) {
					long time = mDurationVal * progress / 100;
					long milliseconds = time % 1000;
					long seconds = time / 1000 % 60;
					long minutes = time / 60000;
					mTxtProgressCurrent.setText(String.format(
							"%02d:%02d:%03d", minutes, seconds, milliseconds));
				}
				// Cancelling pending refreshes stops the loop from overwriting the dragged label
				// and bar. Cancelling the pending seek keeps only the latest position, and the
				// refresh restarts 100 ms after the seek fires.
				mHandler.removeMessages(MSG_REFRESH_PROGRESS);
				mHandler.removeMessages(MSG_PERFORM_SEEK);
				Message msg = mHandler
						.obtainMessage(MSG_PERFORM_SEEK, progress, 0);
				mHandler.sendMessageDelayed(msg, DELAY_REALLY_PERFORM_SEEK);
				mHandler.sendEmptyMessageDelayed(MSG_REFRESH_PROGRESS,
						DELAY_REALLY_PERFORM_SEEK + 100);// resume update
			}
		}

	}

	@SuppressLint("DefaultLocale")
	public void refreshSpeedDisplay() {
		GifPlayer player = getCurrentPlayer();
		float s = player.getCurrentPlaySpeed();
		String speedR2 = String.format("%.3f x", s);
		mTxtMoreSpeed.setText(speedR2);
		int orientation = mActivity.getResources().getConfiguration().orientation;

		// use simple string when there are other gif located near this one.
		if (mContentListOwner != null
				&& mContentListOwner.getContentListSize() > 1
				&& orientation != Configuration.ORIENTATION_LANDSCAPE) {
			mSpeedControl.setText(speedR2);
		} else {
			mSpeedControl.setText(mActivity.getResources().getString(
					R.string.play_speed, s));
		}
		int speedProgress = 1;
		// Speed 2.0 maps back to 50 + (int)(1.0 / 0.14) = 57, and 0.5 maps to (int)(0.375 /
		// 0.0175) = 21. Truncation means a value may not land exactly on its original step.
		if (s < 1) {
			speedProgress = (int) ((s - 0.125f) / STEP_SPEED_SLOW);
		} else {
			speedProgress = 50 + (int) ((s - 1) / STEP_SPEED_FAST);
		}
		mBarMoreSpeed.setProgress(speedProgress);
	}

	public void refreshZoomDisplay() {
		GifPlayer player = getCurrentPlayer();
		refreshZoomDisplay(player.getCurrentScaleValue());
	}

	@SuppressLint("DefaultLocale")
	private void refreshZoomDisplay(float scaleVal) {
		String zoomR2 = String.format("%.3f x", scaleVal);
		mTxtMoreZoom.setText(zoomR2);

		int orientation = mActivity.getResources().getConfiguration().orientation;

		if (mContentListOwner != null
				&& mContentListOwner.getContentListSize() > 1
				&& orientation != Configuration.ORIENTATION_LANDSCAPE) {
			// use simple string when there are other gif located near this one.
			mZoomControl.setText(zoomR2);
		} else {
			mZoomControl.setText(mActivity.getResources().getString(
					R.string.zoom_level, scaleVal));
		}

		int zoomProgress = 1;
		// Same inverse mapping as speed: a scale of 0.3 gives (int)(0.175 / 0.0175) = 10, and 3.0
		// gives 50 + 14 = 64.
		if (scaleVal < 1) {
			zoomProgress = (int) ((scaleVal - 0.125f) / STEP_ZOOM_OUT);
		} else {
			zoomProgress = 50 + (int) ((scaleVal - 1) / STEP_ZOOM_IN);
		}
		mBarMoreZoom.setProgress(zoomProgress);
	}

	@Override
	public void onClick(View clickedView) {
		int id = clickedView.getId();
		// The toggle only moves between VISIBLE and INVISIBLE. A pane made GONE by
		// enableSpeedAndZoomControl(false) ignores clicks until it is re-enabled.
		if (id == R.id.more_settings_toggle) {
			if (mMoreSettings.getVisibility() == VISIBLE) {
				mMoreSettings.setVisibility(INVISIBLE);
				mBtnMoreSettings.setImageResource(R.drawable.vctrl_tune);
			} else if (mMoreSettings.getVisibility() == INVISIBLE) {
				// Opening the pane resyncs its bars, labels and check box from the player, because
				// those can change while the pane is closed.
				mMoreSettings.setVisibility(VISIBLE);
				mBtnMoreSettings
						.setImageResource(R.drawable.vic_menu_close);
				refreshSpeedDisplay();
				refreshZoomDisplay();
				mCheckBoxAntiAlias
						.setChecked(getCurrentPlayer().getIsAntiAliasEnabled());
			}
		} else if (id == R.id.btn_save) {
			// The default target is the save directory plus the current file name, so "/x/cat.gif"
			// with a directory "OmniGif" becomes "OmniGif/cat.gif".
			String curPath = mContentListOwner.getCurrentContentPath();
			String filename = new File(curPath).getName();
			final String defaultRelativeSavePath = mContentListOwner
					.getDefaultSaveDirPath() + "/" + filename;
			if (OmniApp.getShouldConfirmSavePath()) {
				confirmPathAndSaveContent(curPath, defaultRelativeSavePath);
			} else {
				saveContentInBackGround(curPath, defaultRelativeSavePath);
			}
		} else if (id == R.id.btn_share) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM,
					Uri.parse("file://" + mPlayerOwner.getContentUri()));
			intent.setType(mPlayerOwner.getContentMimeType());
			try {
				mActivity.startActivity(Intent.createChooser(intent, "SHARE"));
				GoogleAnalyticsHelper.reportEvent("GifView", "Control",
						"Share", null);
			} catch (ActivityNotFoundException e) {
				OmniApp.showSnackBarMsg(this,
						R.string.no_activity_to_handle_share, true);
			}
		} else if (id == R.id.speed_control) {
			GifPlayer player = getCurrentPlayer();
			player.toggleSpeedChange();
			refreshSpeedDisplay();
		} else if (id == R.id.zoom_control) {
			GifPlayer player = getCurrentPlayer();
			player.toggleZoomChange();
			refreshZoomDisplay();
		} else if (id == R.id.restart) {
			// Restart leaves the player running, so the icon is set to pause without asking the
			// player.
			GifPlayer player = getCurrentPlayer();
			player.restart();
			mBtnPlayPause.setImageResource(R.drawable.vctrl_pause);
		} else if (id == R.id.play_pause) {
			GifPlayer player = getCurrentPlayer();
			boolean isPlaying = player.isPlaying();
			if (isPlaying) {
				player.pause();
				mBtnPlayPause.setImageResource(R.drawable.vctrl_play_arrow);
			} else {
				player.play();
				mBtnPlayPause.setImageResource(R.drawable.vctrl_pause);
			}

		} else if (id == R.id.step_backward) {
			// Stepping pauses first, so the stepped frame stays on screen, and it keeps the icon
			// consistent.
			GifPlayer player = getCurrentPlayer();
			if (player.isPlaying()) {
				player.pause();
				mBtnPlayPause.setImageResource(R.drawable.vctrl_play_arrow);
			}
			player.stepBackward();
		} else if (id == R.id.step_forward) {
			GifPlayer player = getCurrentPlayer();
			if (player.isPlaying()) {
				player.pause();
				mBtnPlayPause.setImageResource(R.drawable.vctrl_play_arrow);
			}
			player.stepForward();
		} else if (id == R.id.rotate_screen) {
			// Either the player rotates its own content, or the activity's requested orientation
			// is flipped between portrait and landscape. Any other orientation value is passed
			// back unchanged.
			if (OmniApp.getIsRotatePlayerEnabled()) {
				GifPlayer player = getCurrentPlayer();
				player.toggleRotation();
			} else {
				// rotate screen.
				int orientation = mActivity.getResources()
						.getConfiguration().orientation;
				int nextRequestedOrientation = orientation;
				switch (orientation) {
				case Configuration.ORIENTATION_LANDSCAPE:
					nextRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Configuration.ORIENTATION_PORTRAIT:
					nextRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				}
				mActivity.setRequestedOrientation(nextRequestedOrientation);
			}
		} else if (id == R.id.btn_prev) {
			mContentListOwner.playPrevContent();
		} else if (id == R.id.btn_next) {
			if (mContentListOwner != null)
				mContentListOwner.playNextContent();
		} else if (id == R.id.btn_slide_show) {
			// Flips slideshow mode, tells the listener if one is set, and swaps the icon to the
			// highlighted variant while the mode is on.
			mIsSlideShowEnabled = !mIsSlideShowEnabled;
			if (mSlideShowListener != null) {
				if (mIsSlideShowEnabled) {
					mSlideShowListener.onSlideShowStart();
				} else {
					mSlideShowListener.onSlideShowEnd();
				}
			}
			mBtnSlideShow
					.setImageResource(mIsSlideShowEnabled ? R.drawable.vctrl_projector_highligth
							: R.drawable.vctrl_projector);
		}
	}

	public void setSlideShowListener(SlideShowStateListener listener) {
		mSlideShowListener = listener;
	}

	public boolean isSlideShowEnabled() {
		return mIsSlideShowEnabled;
	}

	/**
	 * Lets the user edit the relative save path before saving. The restore button puts the
	 * computed default back into the field.
	 */
	private void confirmPathAndSaveContent(final String currentContentPath,
			final String defaultRelativeSavePath) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.dialog_save_confirm_path_title);
		View root = View.inflate(mActivity,
				R.layout.alert_save_local_path_confirm, null);
		final EditText targetRelativeSavePath = (EditText) root
				.findViewById(R.id.edit_text_save_local_path);
		targetRelativeSavePath.setText(defaultRelativeSavePath);
		final CheckBox ckbAlwaysUseDefaultPath = (CheckBox) root
				.findViewById(R.id.checkbox_use_default_save_path);
		View btnRestorePath = root
				.findViewById(R.id.btn_restore_save_default_path);
		btnRestorePath.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				targetRelativeSavePath.setText(defaultRelativeSavePath);
			}
		});

		builder.setView(root);
		// The positive button is given a null listener here and rewired after show(), because
		// AlertDialog only creates its buttons once shown. This way the click handler runs the
		// save and then dismisses the dialog explicitly.
		builder.setPositiveButton(R.string.confirm, null);
		final AlertDialog contentSaveDialog = builder.create();
		contentSaveDialog.show();
		contentSaveDialog.getButton(AlertDialog.BUTTON_POSITIVE)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Newlines typed into the field are removed before the path is used.
						// Ticking the check box turns off this confirmation for later saves.
						String finalRelativePath = targetRelativeSavePath
								.getText().toString().replaceAll("\n", "");
						if (ckbAlwaysUseDefaultPath.isChecked()) {
							OmniApp.setShouldConfirmSavePath(false);
						}
						saveContentInBackGround(currentContentPath,
								finalRelativePath);
						contentSaveDialog.dismiss();
					}
				});
	}

	/**
	 * The Handler is created on the calling thread, so the result runnable runs back on that
	 * thread while the copy itself runs on "ContentSaveThrd". A null result from
	 * saveGifToExternalStorage means failure; otherwise it is the saved file's path.
	 */
	private void saveContentInBackGround(final String sourcePath,
			final String targetPathRelativeToSdcard) {
		final ProgressDialog progressDialog = ProgressDialog.show(mActivity,
				"", mActivity.getString(R.string.saving));
		final Handler handler = new Handler();
		new Thread("ContentSaveThrd") {
			public void run() {
				final String result = GifLocalData
						.instance()
						.saveGifToExternalStorage(sourcePath,
								targetPathRelativeToSdcard);
				progressDialog.dismiss();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							showShareBtnInsteadOfSaveBtn();
							// After a successful save, the owner is repointed at the saved copy,
							// and the share button replaces the save button.
							mPlayerOwner.changeContentPath(result);
							OmniApp.showSnackBarMsg(PlayerController.this,
									mActivity.getString(R.string.saved_at,
											"SDCARD"
													+ FileUtil
															.getPathFromSdcardRoot(result)),
									true);
						} else {
							OmniApp.showSnackBarMsg(PlayerController.this,
									R.string.save_failed, true);
						}
					}
				});
			}
		}.start();
	}

	@Override
	public void onPlayerGesture(GifPlayer player, int gesture) {
		// gesture 1 toggles the controls, gesture 2 toggles the zoom level.
		if (gesture == 1) {
			if (!isControlVisibile()) {
				// should show.
				showControls();
			} else {
				// should dismiss control
				hideControls();
			}
		} else if (gesture == 2) {
			// Double-tap style toggle: at exactly the fit-screen scale it zooms to twice that,
			// otherwise it returns to fit. With fit 0.8, a scale of 0.8 goes to 1.6, while 1.6 or
			// any other value goes back to 0.8.
			float fitScreen = player.getFitScreenScaleValue();
			if (player.getCurrentScaleValue() == fitScreen) {
				fitScreen *= 2;
			}
			player.smoothScaleTo(fitScreen);
			// The label shows the target scale immediately rather than the scale reported partway
			// through smoothScaleTo.
			refreshZoomDisplay(fitScreen);
		}
	}

	public boolean isControlVisibile() {
		return getVisibility() == VISIBLE;
	}

	/**
	 * Does nothing until a player exists and reports ready. Video playback hides speed and zoom,
	 * while GIFs refresh them.
	 */
	public void showControls() {
		GifPlayer player = getCurrentPlayer();
		if (player != null && player.isReady()) {
			if (player.isPlayingVideo()) {
				enableSpeedAndZoomControl(false);
			} else {
				enableSpeedAndZoomControl(true);
				refreshSpeedDisplay();
				refreshZoomDisplay();
			}

			// This call starts the 100 ms progress loop, which runs until the controls hide or the
			// duration turns invalid.
			refreshPlaybackProgress();
			refreshPlayPause();

			mShowText.setText(player.getDisplayName());

			setVisibility(VISIBLE);
			startAnimation(mControlEnterAnimation);
			// Starts the 5-second countdown that will hide the controls again.
			reScheduleHideControls();
			if (mBtnSave.getVisibility() == View.VISIBLE) {
				mBtnSave.startAnimation(mBounceAnimation);
			}
			mBtnPlayPause.requestFocus();
		}
	}

	/**
	 * Removing the pending message first keeps at most one hide queued, so each call restarts the
	 * full 5-second countdown.
	 */
	public void reScheduleHideControls() {
		mHandler.removeMessages(MSG_HIDE_CONTORLS);
		mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTORLS,
				DELAY_TIME_TO_HIDE_CONTROL);
	}

	/**
	 * Uses INVISIBLE, not GONE, so the layout keeps its space and isControlVisibile turns false.
	 */
	public void hideControls() {
		if (isControlVisibile()) {
			startAnimation(mControlExitAnimation);
			setVisibility(INVISIBLE);
		}
	}

	@Override
	public void onPlayerScaleChanged(float scale) {
		// Zoom labels are only refreshed while the controls are shown; showControls resyncs them
		// on the next appearance.
		if (isControlVisibile()) {
			refreshZoomDisplay();
		}
	}

	@Override
	public boolean onPlayCompletedShouldStopRendering(int loopTimes) {
		if (isSlideShowEnabled() && mContentListOwner.getContentListSize() > 1) {
			if (loopTimes >= mLoopTimesWhileSlideshow) {
				mContentListOwner.playNextContent();
				// return true for ready to play next content or finish.
				return true;
			}
		}
		return false;
	}

	/**
	 * Supplies the player this controller drives and the content it shares. changeContentPath
	 * receives the path of a newly saved copy.
	 */
	public static interface PlayerOwner {
		public GifPlayer getPlayer();

		public String getContentMimeType();

		public String getContentUri();

		public void changeContentPath(String newPath);
	}

	/**
	 * Navigation and save-location source for the controller. A size above 1 enables prev/next,
	 * slideshow and the compact labels.
	 */
	public static interface ContentListOwner {
		/**
		 * @return the size of the source collection.
		 */
		public int getContentListSize();

		public String getCurrentContentPath();

		public void playNextContent();

		public void playPrevContent();

		public String getDefaultSaveDirPath();

	}

	/**
	 * Receives slideshow on/off changes from the slideshow button.
	 */
	public static interface SlideShowStateListener {
		public void onSlideShowStart();

		public void onSlideShowEnd();
	}

	/**
	 * During a slideshow, an item that fails to decode is skipped by moving to the next one.
	 */
	public void notifyOnGifDecodeFailed() {
		// slide show.
		if (mIsSlideShowEnabled) {
			if (mContentListOwner.getContentListSize() > 1) {
				mContentListOwner.playNextContent();
			}
		}
	}

	/**
	 * Runs the three delayed actions on the looper of the thread that builds the controller,
	 * calling back into it through mController.
	 */
	static class GifViewerControllerHandler extends Handler {
		PlayerController mController;

		public GifViewerControllerHandler(PlayerController controller) {
			mController = controller;
		}

		@Override
		public void handleMessage(Message msg) {
			int code = msg.what;
			switch (code) {
			// arg1 holds the progress bar value captured when the drag event was posted.
			case MSG_PERFORM_SEEK:
				int seekTo = msg.arg1;
				GifPlayer player = mController.getCurrentPlayer();
				player.seekTo(seekTo);
				break;
			case MSG_HIDE_CONTORLS:
				mController.hideControls();
				// Hiding also stops the refresh loop, so no refresh is left pending while the
				// controls are not shown.
				removeMessages(MSG_REFRESH_PROGRESS);
				break;
			case MSG_REFRESH_PROGRESS:
				// The refresh runs only while visible; refreshPlaybackProgress itself queues the
				// next tick, so skipping it here ends the loop.
				if (mController.isControlVisibile()) {
					mController.refreshPlaybackProgress();
					// keep schedule.
				}
				break;
			}
		}
	}
	/**
	 * Created with the controller, so delayed messages can be queued before init runs.
	 */
	GifViewerControllerHandler mHandler = new GifViewerControllerHandler(
			this);

	/**
	 * Updates the time labels, bar and buffer indicator from the player, and then queues the next
	 * tick. An invalid duration hides the widgets and ends the loop, because nothing is
	 * rescheduled.
	 */
	private void refreshPlaybackProgress() {
		GifPlayer player = getCurrentPlayer();
		long duration = player.getDuration();
		if (duration <= MIN_VALID_DURATION) {
			// can't move.
			enbaleProgressControl(false);
		} else {
			enbaleProgressControl(true);
			long position = player.getCurrentPosition();
			if (mDurationVal != duration) {
				mDurationVal = duration;
				long milliseconds = duration % 1000;
				long seconds = duration / 1000 % 60;
				long minutes = duration / 60000;
				mTxtProgressTotal.setText(String.format("%02d:%02d:%03d",
						minutes, seconds, milliseconds));
			}
			if (mPositionVal != position) {
				mPositionVal = position;
				long milliseconds = position % 1000;
				long seconds = position / 1000 % 60;
				long minutes = position / 60000;
				mTxtProgressCurrent.setText(String.format("%02d:%02d:%03d",
						minutes, seconds, milliseconds));
			}
			if (duration > 0) {
				// The bar is in percent of duration: position 32716 of 65432 ms gives 50.
				int progress = (int) (position * 100 / duration);
				mProgressBar.setProgress(progress);
			}
			if (!mCacheCompleted) {
				long cacheLength = player.getCachedLength();
				long total = player.getTotalLength();
				mCacheCompleted = cacheLength >= total;
				// The secondary progress shows how much is cached, for example 300 of 1200 bytes
				// gives 25. A zero total is skipped to avoid dividing by zero.
				if (total > 0) {
					int percentage = (int) (100 * cacheLength / total);
					mProgressBar.setSecondaryProgress(percentage);
				}
			}
			mHandler.sendEmptyMessageDelayed(MSG_REFRESH_PROGRESS,
					PLAY_PROGRESS_UPDATE_INTERVAL);
		}
	}

	/**
	 * Hiding uses INVISIBLE so the button keeps its place in the layout.
	 */
	public void showSlideShowButton(boolean show) {
		mBtnSlideShow.setVisibility(show?VISIBLE:INVISIBLE);
	}
}
