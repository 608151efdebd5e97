/*
 * A full-screen on-screen control overlay for a GIF player, bound to its hosting activity through
 * init. It forwards button, checkbox and seek-bar events to the activity's current player or to
 * the activity, then reads player state back into its widgets. A message handler does two jobs: it
 * hides the overlay after five seconds, and it runs a progress-refresh loop that re-posts itself
 * while the overlay is visible. Seeking is bracketed by beginSeek and endSeek, which pause
 * playback and later resume it. While a seek is in progress, the refresh waits until the player
 * reports it is ready.
 */
package com.zalvatro.omnigif;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.zalvatro.omnigif.data.GifLocalData;
import com.zalvatro.omnigif.player.GifPlayer2;

import app.download.Analytics;
import app.download.DeviceUtils;
import app.download.FileUtils;
import app.download.StringUtils;
import app.download.ViewUtils;

import java.io.File;
import java.util.Locale;

/**
 * The layout inflates this view, but init must run before anything else, because every widget
 * field and the activity reference are null until then. It registers itself as the single listener
 * for clicks, checkbox changes and seek bars, and tells sources apart by view id.
 */
public class OsdController extends RelativeLayout implements SeekBar.OnSeekBarChangeListener,
    CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
    private PagerPlayerActivity activity;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private Animation bounceAnimation;
    private View moreSettingsRoot;

    private ImageButton shareButton;
    private ImageButton saveButton;
    private TextView showTextView;
    private ImageButton moreSettingsToggle;
    private ImageButton playPauseButton;
    private ImageButton playModeButton;

    private AppCompatTextView speedControl;
    private AppCompatTextView zoomControl;

    private TextView zoomText;
    private SeekBar zoomBar;
    private View speedIcon;
    private TextView speedText;
    private SeekBar speedBar;
    private View frameByFrameIcon;
    private View frameByFrameText;
    private CheckBox frameByFrameCheckBox;

    private View antialiasIcon;
    private View antialiasText;
    private CheckBox antialiasCheckBox;
    private CheckBox mirrorCheckBox;

    private CheckBox flipCheckBox;
    private CheckBox bgColorCheckBox;

    private ImageView prevButton;
    private ImageView nextButton;

    private boolean slideShowOn;
    private ImageButton slideShowButton;
    private ImageButton deleteButton;
    private TextView progressCurrentText;
    private TextView progressTotalText;
    private SeekBar progressBar;
    private TextView infoTextView;

    /**
     * Delay in milliseconds between progress refreshes. It starts at 20 and updateContentInfo
     * replaces it with one frame period when the GIF's frame rate is between 2 and 50.
     */
    private long refreshInterval = 20;

    /**
     * Last duration and position written to the labels, so the text is only reformatted when a
     * value changes. seekToPercent also uses lastDuration to preview the target time.
     */
    private long lastDuration;
    private long lastPosition;
    /**
     * Once the cached bytes reach the total, the buffered (secondary) progress is no longer
     * queried.
     */
    private boolean fullyLoaded;
    /**
     * seeking is true between beginSeek and endSeek. resumeAfterSeek records whether playback was
     * running when the seek began, so endSeek only restarts a player that had been playing.
     */
    private boolean seeking;
    private boolean resumeAfterSeek;

    /**
     * Created in a field initializer, so it binds to the looper of the thread that builds the
     * view, normally the UI thread during inflation.
     */
    ControlHandler handler = new ControlHandler(this);

    /**
     * Message 1 hides the overlay and cancels any pending refresh, which ends the refresh loop.
     * Message 2 refreshes progress, but only while the overlay is visible, so a late message does
     * not restart the loop.
     */
    private static class ControlHandler extends Handler
    {
        OsdController controller;
        ControlHandler(OsdController controller) {
            this.controller = controller;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    controller.hide();
                    removeMessages(2);
                    break;
                case 2:
                    if (!controller.isShowing())
                        break;
                    controller.refreshPlaybackProgress();
                    break;
            }
        }
    }

    /**
     * Inflation constructor; it does no setup of its own.
     */
    public OsdController(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    public boolean isSlideShowOn() {
        return slideShowOn;
    }

    private GifPlayer2 getCurrentPlayer() {
        return activity.getPlayer();
    }

    /**
     * A duration of 0 or 1 ms is treated as a still image, and show then hides progress, speed and
     * play-mode controls.
     */
    private boolean isSingleFrame() {
        return getCurrentPlayer().getDuration() <= 1;
    }

    /**
     * Reports the player's seekable flag. show checks this before isSingleFrame, so a seekable
     * player always gets progress and speed controls without play-mode controls.
     */
    private boolean isCurrentLooping() {
        return getCurrentPlayer().isSeekable();
    }

    /**
     * Updates the duration and position labels and the progress bar, then re-posts message 2 after
     * refreshInterval, which keeps the loop going. A null player ends the loop without re-posting.
     */
    @SuppressLint("DefaultLocale")
    private void refreshPlaybackProgress()
    {
        GifPlayer2 player = getCurrentPlayer();
        if (player == null)
            return;

        // 3: player ready
        if (player.getPlaybackState() != 3 && seeking)
        {
            // While the player is not ready during a seek, its position would be unreliable, so
            // this pass only reschedules itself.
            Log.w("OsdController", "refreshPlaybackProgress: seek in progress and current player state is not ready!");
            handler.sendEmptyMessageDelayed(2, refreshInterval);
            return;
        }

        long duration = player.getDuration();
        long position = player.getCurrentPosition();

        // Comparing with the cached values avoids reformatting identical text on every tick, which
        // can run every 20 ms.
        if (lastDuration != duration)
        {
            lastDuration = duration;
            progressTotalText.setText(StringUtils.formatDuration(duration));
        }
        if (lastPosition != position)
        {
            lastPosition = position;
            progressCurrentText.setText(StringUtils.formatDuration(position));
        }

        // The bar runs from 0 to 100. For example, position 1500 of duration 3000 gives
        // 1500*100/3000 = 50. A zero duration is skipped to avoid dividing by zero.
        if (duration > 0)
        {
            progressBar.setProgress((int) (position * 100 / duration));
        }

        if (!fullyLoaded)
        { // haven't fully loaded yet
            long loadedBytes = player.getCachedBytes();
            long totalBytes = player.getTotalBytes();
            // If the total is 0 and nothing is cached, this becomes true at once and the secondary
            // bar is never set.
            fullyLoaded = loadedBytes >= totalBytes; // fully loaded
            if (totalBytes > 0)
            {
                // For example, 2048 of 4096 bytes cached gives 50 percent buffered.
                int percent = (int) (loadedBytes * 100 / totalBytes);
                progressBar.setSecondaryProgress(percent);
            }
        }
        handler.sendEmptyMessageDelayed(2, refreshInterval);
    }

    /**
     * Shows the zoom factor with three decimals on both the settings label and the zoom button. It
     * moves the zoom bar only when that bar is visible, which init allows only in night mode.
     */
    @SuppressLint("DefaultLocale")
    private void showZoom(float speed)
    {
        String markName = String.format("%.3f x", speed);
        zoomText.setText(markName);
        zoomControl.setText(markName);
        if (zoomBar.getVisibility() == View.VISIBLE)
        {
            int progress;
            // This is the inverse of the bar-to-value mapping in onProgressChanged. Below 1.0 each
            // step is 0.0175 starting from 0.125, so 0.5 gives (0.5-0.125)/0.0175 = 21.4,
            // truncated to 21.
            if (speed < 1.0f)
            {
                progress = (int) ((speed - 0.125f) / 0.0175f);
            }
            else
            {
                // At 1.0 and above each step is 0.14 from position 50, so 2.0 gives 7.14,
                // truncated to 7, plus 50 = 57.
                progress = (int) ((speed - 1.0f) / 0.14f) + 50;
            }
            zoomBar.setProgress(progress);
        }
    }

    /**
     * When the argument is true, both time labels get the item label background colour; otherwise
     * the colour is 0, which is transparent. It is called with "background is white", both at init
     * and when the background checkbox changes.
     */
    private void setProgressTextBackground(boolean night)
    {
        progressCurrentText.setBackgroundColor(night ? getResources().getColor(R.color.item_lable_text_bg) : 0);
        progressTotalText.setBackgroundColor(night ? getResources().getColor(R.color.item_lable_text_bg) : 0);
    }

    /**
     * Copies the GIF to external storage on a worker thread while a modal progress dialog is
     * showing, then posts the result back through a handler. On success the save button is
     * replaced by share, the activity switches to the saved path, and a snackbar shows the path
     * with its base directory replaced by "SDCARD".
     */
    private void saveGif(final String sourcePath, final String saveToPath)
    {
        final ProgressDialog progress = ProgressDialog.show(activity, "", activity.getString(R.string.saving));
        // Created on the calling (UI) thread, so the posted lambda runs there and can touch views
        // and the activity.
        final Handler saveHandler = new Handler();

        Thread thread = new Thread("ContentSaveThrd")
        {
            @Override
            public void run()
            {
                // A null return means the save failed, and this picks the failure snackbar below.
                final String outPutPath = GifLocalData.instance().saveGifToExternalStorage(sourcePath, saveToPath);
                progress.dismiss();
                saveHandler.post(() -> {
                    OsdController.this.hide();
                    if (outPutPath != null)
                    {
                        OsdController.this.hideSaveButton();
                        activity.setCurrentGifPath(outPutPath);
                        String msg = activity.getString(R.string.saved_at, "SDCARD" + FileUtils.stripBasePath(outPutPath));
                        OmniApp.makeSnackbar(OsdController.this, msg, true);
                    }
                    else
                    {
                        OmniApp.makeSnackbarFromResource(OsdController.this, R.string.save_failed, true);
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Show a dialog to confirm the local path to save the gif
     * @param sourcePath the path of the current gif to be saved
     * @param savePath the path where the user want to save the gif
     */
    private void showSavePathDialog(String sourcePath, String savePath)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_save_confirm_path_title);
        View content = View.inflate(activity, R.layout.alert_save_local_path_confirm, null);

        // The field is prefilled with the suggested path; the restore button below sets it back to
        // that same path.
        final EditText editText = content.findViewById(R.id.edit_text_save_local_path);
        editText.setText(savePath);

        CheckBox checkBox = content.findViewById(R.id.checkbox_use_default_save_path);
        View restoreSaveDefaultView = content.findViewById(R.id.btn_restore_save_default_path);
        restoreSaveDefaultView.setOnClickListener(v -> editText.setText(savePath));

        builder.setView(content);
        // A null listener here is replaced after show, because AlertDialog creates its buttons
        // only when shown. A listener set directly on the button also stops the dialog from
        // closing on its own.
        builder.setPositiveButton(R.string.confirm, null);

        final AlertDialog dialog = builder.create();
        dialog.show();

        final Button saveToButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        saveToButton.setOnClickListener(v -> {
            // Newlines typed into the field are removed before the text is used as the output
            // path.
            String outputPath = editText.getText().toString().replaceAll("\n", "");
            boolean userChecked = checkBox.isChecked();
            // Ticking the checkbox turns off the confirm-path setting, so later saves from onClick
            // go straight to saveGif.
            if (userChecked)
            {
                OmniApp.setGifSaveConfirmPath(false);
            }
            saveGif(sourcePath, outputPath);
            dialog.dismiss();
        });
    }

    /**
     * Shows or hides the info text, and always closes the settings panel so the two never overlap.
     * The text is rebuilt each time it is opened and cleared when it is closed.
     */
    private void toggleInfo()
    {
        moreSettingsRoot.setVisibility(INVISIBLE);
        if (infoTextView.getVisibility() != VISIBLE)
        {
            updateContentInfo();
            infoTextView.setVisibility(VISIBLE);
        }
        else
        {
            infoTextView.setText("");
            infoTextView.setVisibility(GONE);
        }
    }

    /**
     * Toggles the settings panel between VISIBLE and INVISIBLE; if the panel is GONE, nothing
     * happens. On opening, it reloads speed, zoom and the checkboxes from the current player. A
     * setChecked call that changes a box fires onCheckedChanged, which writes the same value back
     * to the player.
     */
    private void toggleMoreSettings()
    {
        infoTextView.setVisibility(GONE);
        if (moreSettingsRoot.getVisibility() == View.VISIBLE)
        {
            moreSettingsRoot.setVisibility(INVISIBLE);
            moreSettingsToggle.setImageResource(R.drawable.vctrl_tune);
        }
        else if (moreSettingsRoot.getVisibility() == INVISIBLE)
        {
            moreSettingsRoot.setVisibility(VISIBLE);
            moreSettingsToggle.setImageResource(R.drawable.vic_menu_close);
            updateSpeed();
            refreshZoom();
            frameByFrameCheckBox.setChecked(getCurrentPlayer().isDropFrames());
            antialiasCheckBox.setChecked(getCurrentPlayer().isFilterEnabled());
            bgColorCheckBox.setChecked(activity.getBackgroundColor() == Color.WHITE);
        }
    }

    /**
     * Builds the info text from the player's frame count, loop count, duration, file size and two
     * frame rates. A duration or size of 0 is shown as "n/a".
     */
    private void updateContentInfo()
    {
        GifPlayer2 player = getCurrentPlayer();
        if (player != null)
        {
            int frameCount = player.getFrameCount();
            int loops = player.getLoopCount();
            float duration = player.getDuration();
            float defaultFps = player.getFrameRate();
            float averageFps = player.getAverageFps();
            long gifSize = player.getTotalBytes();

            String durationString =  duration > 0 ?
                String.format(Locale.getDefault(),"%.2f s", duration / 1000f) : "n/a";
            String countString = gifSize > 0 ? StringUtils.formatFileSize(gifSize) : "n/a";
            String srcFpsStr = StringUtils.formatScore(averageFps);
            String gifFpsStr = StringUtils.formatScore(defaultFps);
            String fpsStr = srcFpsStr + " | " + gifFpsStr + " FPS";

            String contents = activity.getString(R.string.content_info_format_msg, frameCount,
                loops, durationString, countString, fpsStr);

            infoTextView.setText(contents);
            // A side effect: the refresh interval becomes one frame period. For example, 25 fps
            // gives 1000/25 = 40 ms. Rates of 2 or less, or 50 or more, leave the interval
            // unchanged.
            if (defaultFps > 2 && defaultFps < 50)
            {
                refreshInterval = (long) (1000 / defaultFps);
            }
        }
    }

    public void updatePlayPauseButton()
    {
        boolean playing = getCurrentPlayer().isPlaying();
        if (playing)
        {
            playPauseButton.setImageResource(R.drawable.vctrl_pause);
        }
        else
        {
            playPauseButton.setImageResource(R.drawable.vctrl_play_arrow);
        }
    }

    /**
     * Shows the player's speed as text and moves the speed bar to match. Unlike showZoom, it moves
     * the bar whether or not the bar is visible.
     */
    @SuppressLint("DefaultLocale")
    public void updateSpeed()
    {
        float zoom = getCurrentPlayer().getSpeed();
        String zoomText = String.format("%.3f x", zoom);
        speedText.setText(zoomText);
        speedControl.setText(zoomText);

        int progress;
        if (zoom < 1f)
        {
            // Same inverse mapping as showZoom.
            progress = (int) ((zoom - 0.125f) / 0.0175f);
        }
        else
        {
            // The upper range starts at bar position 50. For example, a speed of 8.0 gives
            // (7.0/0.14)+50 = 100, the top of the bar.
            progress = (int) ((zoom - 1.0f) / 0.14f) + 50;
        }
        speedBar.setProgress(progress);
    }

    public void refreshZoom()
    {
        GifPlayer2 player = getCurrentPlayer();
        if (player != null)
        {
            showZoom(player.getZoom());
        }
    }

    public void setShowText(String message)
    {
        showTextView.setText(message);
    }

    /**
     * Makes the overlay visible and syncs all widgets to the current player. It does nothing
     * beyond restoring the system bars if there is no player or the player has an error.
     */
    public void show()
    {
        showSystemUi();
        if (getCurrentPlayer() == null)
            return;

        if (getCurrentPlayer().isError())
            return;

        if (isCurrentLooping())
        {
            setPlayModeControlsVisible(false);
            setProgressVisible(true);
            setSpeedControlsVisible(true);
        }
        else if (isSingleFrame())
        {
            // For a still image, progress, speed and play-mode controls are hidden. The zoom
            // button stays visible unless the list holds exactly one item.
            setPlayModeControlsVisible(false);
            setProgressVisible(false);
            setSpeedControlsVisible(false);
            zoomControl.setVisibility(activity.getListSize() == 1 ? GONE : VISIBLE);
        }
        else {
            setPlayModeControlsVisible(true);
            setProgressVisible(true);
            setSpeedControlsVisible(true);
            updatePlayModeButton();
        }

        // These calls also restart the refresh loop through refreshPlaybackProgress, which posts
        // the next message 2.
        updateMirrorCheckBox();
        updateFlipCheckBox();
        updateSpeed();
        refreshZoom();
        refreshPlaybackProgress();
        updatePlayPauseButton();
        setShowText(getCurrentPlayer().getDisplayName());

        if (infoTextView.getVisibility() == VISIBLE)
        {
            updateContentInfo();
        }
        // The overlay must be visible before the first refresh tick, because message 2 is ignored
        // while it is not showing.
        setVisibility(VISIBLE);

        startAnimation(fadeInAnimation);
        // Each call to show restarts the five-second hide countdown.
        scheduleHide();

        // The bounce animation is loaded in showSaveButton, so it is set by the time
        // showSaveButton has made the button visible.
        if (saveButton.getVisibility() == VISIBLE)
        {
            saveButton.startAnimation(bounceAnimation);
        }
        playPauseButton.requestFocus();
    }

    public void setDeleteButtonVisible(boolean share)
    {
        deleteButton.setVisibility(share ? VISIBLE : GONE);
    }

    public void setPrevNextVisible(boolean show)
    {
        prevButton.setVisibility(show ? VISIBLE : GONE);
        nextButton.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Swaps share for save and loads the bounce animation that show plays on the save button.
     */
    public void showSaveButton()
    {
        saveButton.setVisibility(VISIBLE);
        shareButton.setVisibility(INVISIBLE);
        bounceAnimation = AnimationUtils.loadAnimation(activity, R.anim.bounce);
    }

    public void hideSaveButton()
    {
        saveButton.clearAnimation();
        saveButton.setVisibility(INVISIBLE);
        shareButton.setVisibility(VISIBLE);
    }

    /**
     * The click listener is attached only when the button is shown; passing false hides it and
     * leaves any earlier listener in place.
     */
    public void setSlideShowButtonVisible(boolean pick)
    {
        if (pick)
        {
            slideShowButton.setOnClickListener(this);
        }

        slideShowButton.setVisibility(pick ? VISIBLE : GONE);
    }

    /**
     * On KitKat and later, lets the layout extend under the system bars while keeping them shown.
     * Bottom padding equal to the navigation bar height keeps the controls above that bar.
     */
    public void showSystemUi()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            int style = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            activity.getWindow().getDecorView().setSystemUiVisibility(style);
            int nbHeight = ViewUtils.getNavigationBarHeight(activity);
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), nbHeight);
        }
    }

    /**
     * Sets the slide-show state and icon, hides the overlay, then tells the activity the show has
     * started.
     */
    public void startSlideShow()
    {
        slideShowOn = true;
        slideShowButton.setImageResource(R.drawable.vctrl_projector_highlight);
        hide();
        activity.onSlideShowStart();
    }

    /**
     * Play-mode, anti-alias and frame-by-frame controls are shown or hidden together; show hides
     * them for seekable and single-frame players.
     */
    public void setPlayModeControlsVisible(boolean show)
    {
        playModeButton.setVisibility(show ? VISIBLE : GONE);
        antialiasIcon.setVisibility(show ? VISIBLE : GONE);
        antialiasText.setVisibility(show ? VISIBLE : GONE);
        antialiasCheckBox.setVisibility(show ? VISIBLE : GONE);
        frameByFrameIcon.setVisibility(show ? VISIBLE : GONE);
        frameByFrameText.setVisibility(show ? VISIBLE : GONE);
        frameByFrameCheckBox.setVisibility(!show ? GONE : VISIBLE);
    }

    public void setProgressVisible(boolean show)
    {
        progressBar.setVisibility(show ? VISIBLE : GONE);
        progressCurrentText.setVisibility(show ? VISIBLE : GONE);
        progressTotalText.setVisibility(!show ? GONE : VISIBLE);
    }

    public void setSpeedControlsVisible(boolean show)
    {
        speedIcon.setVisibility(show ? VISIBLE : GONE);
        speedText.setVisibility(show ? VISIBLE : GONE);
        speedBar.setVisibility(show ? VISIBLE : GONE);
        speedControl.setVisibility(!show ? GONE : VISIBLE);
    }

    /**
     * Immediately hide the OSD
     */
    public void hide()
    {
        // Only acts while visible, so a repeated call, for example from message 1 after a manual
        // hide, does not replay the fade-out or reset the system bars.
        if (isShowing())
        {
            hideSystemUi();
            startAnimation(fadeOutAnimation);
            setVisibility(INVISIBLE);
        }
    }

    /**
     * Hides both share and save entirely; hideSaveButton instead keeps the share button visible.
     */
    public void hideShareAndSave()
    {
        saveButton.clearAnimation();
        saveButton.setVisibility(GONE);
        shareButton.setVisibility(GONE);
    }

    /**
     * Immersive sticky mode on KitKat and later: the bars stay hidden, and a swipe reveals them
     * only briefly.
     */
    public void hideSystemUi()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            int style = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            activity.getWindow().getDecorView().setSystemUiVisibility(style);
        }
    }

    /**
     * Binds the activity, looks up every widget, attaches listeners and applies preferences. It
     * must run before any other method, since all of them read the fields set here.
     */
    public void init(PagerPlayerActivity activity)
    {
        this.activity = activity;
        fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fast_fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.fast_fade_out);
        showTextView = findViewById(R.id.showtxt);
        showTextView.setMovementMethod(new ScrollingMovementMethod());

        moreSettingsRoot = findViewById(R.id.more_settings_root);

        shareButton = findViewById(R.id.btn_share);
        saveButton = findViewById(R.id.btn_save);

        moreSettingsToggle = findViewById(R.id.more_settings_toggle);
        playPauseButton = findViewById(R.id.play_pause);

        ImageButton restart = findViewById(R.id.restart);
        ImageButton stepBack = findViewById(R.id.step_backward);
        ImageButton stepFwd = findViewById(R.id.step_forward);
        ImageButton rotatePortrait = findViewById(R.id.rotate_screen);
        playModeButton = findViewById(R.id.btn_abba_play);

        speedControl = findViewById(R.id.speed_control);
        zoomControl = findViewById(R.id.zoom_control);
        zoomText = findViewById(R.id.more_settings_zoom_text);
        zoomBar = findViewById(R.id.more_settings_zoom_bar);
        // The zoom bar is wired only in night mode. Otherwise its icon, label and bar are hidden,
        // and showZoom then skips moving the bar.
        if (DeviceUtils.isNightMode(activity)) {
            zoomBar.setOnSeekBarChangeListener(this);
        } else {
            findViewById(R.id.more_settings_zoom_icon).setVisibility(GONE);
            zoomText.setVisibility(GONE);
            zoomBar.setVisibility(GONE);
        }
        speedText = findViewById(R.id.more_settings_speed_text);
        speedIcon = findViewById(R.id.more_settings_speed_icon);
        speedBar = findViewById(R.id.more_settings_speed_bar);
        // With the 0..100 mappings in onProgressChanged, a key press moves two positions, for
        // example 2*0.14 = 0.28x in the upper range.
        zoomBar.setKeyProgressIncrement(2);
        speedBar.setKeyProgressIncrement(2);

        frameByFrameIcon = findViewById(R.id.more_settings_framebyframe_icon);
        frameByFrameText = findViewById(R.id.more_settings_framebyframe_text);

        frameByFrameCheckBox = findViewById(R.id.more_settings_framebyframe_checkbox);

        antialiasIcon = findViewById(R.id.more_settings_antialias_icon);
        antialiasText = findViewById(R.id.more_settings_antialias_text);
        antialiasCheckBox = findViewById(R.id.more_settings_antialias_checkbox);

        mirrorCheckBox = findViewById(R.id.more_settings_mirror_checkbox);
        flipCheckBox = findViewById(R.id.more_settings_flip_checkbox);
        bgColorCheckBox = findViewById(R.id.more_settings_bgcolor_checkbox);

        slideShowButton = findViewById(R.id.btn_slide_show);
        deleteButton = findViewById(R.id.btn_delete);

        progressCurrentText = findViewById(R.id.txt_progress_current);
        progressTotalText = findViewById(R.id.txt_progress_total);
        progressBar = findViewById(R.id.play_progress_bar);

        // The time labels get their background when the activity's background is white, which
        // matches the background checkbox.
        setProgressTextBackground(activity.getBackgroundColor() == Color.WHITE);
        prevButton = findViewById(R.id.btn_prev);
        nextButton = findViewById(R.id.btn_next);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        // Previous/next buttons appear only outside page view and when there is more than one
        // item.
        setPrevNextVisible(!OmniApp.isGifPageView() && activity.getListSize() > 1);
        moreSettingsToggle.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        restart.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        stepBack.setOnClickListener(this);
        rotatePortrait.setOnClickListener(this);
        stepFwd.setOnClickListener(this);
        playModeButton.setOnClickListener(this);

        speedControl.setOnClickListener(this);
        zoomControl.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        speedBar.setOnSeekBarChangeListener(this);
        frameByFrameCheckBox.setOnCheckedChangeListener(this);
        antialiasCheckBox.setOnCheckedChangeListener(this);
        mirrorCheckBox.setOnCheckedChangeListener(this);
        flipCheckBox.setOnCheckedChangeListener(this);
        bgColorCheckBox.setOnCheckedChangeListener(this);
        progressBar.setOnSeekBarChangeListener(this);

        infoTextView = findViewById(R.id.text_info);
        infoTextView.setOnClickListener(this);
        findViewById(R.id.btn_info).setOnClickListener(this);

        // All listed buttons share one LayoutParams object, taken from play/pause, with only its
        // height changed. They therefore all end up with the large height and play/pause's other
        // layout values.
        if (OmniApp.isLargerPlayControlButtons()) {
            ViewGroup.LayoutParams lp = playPauseButton.getLayoutParams();
            lp.height = (int) getResources().getDimension(R.dimen.osd_control_btn_height_large);
            slideShowButton.setLayoutParams(lp);
            playModeButton.setLayoutParams(lp);
            speedControl.setLayoutParams(lp);
            zoomControl.setLayoutParams(lp);
            restart.setLayoutParams(lp);
            stepBack.setLayoutParams(lp);
            playPauseButton.setLayoutParams(lp);
            stepFwd.setLayoutParams(lp);
            rotatePortrait.setLayoutParams(lp);
        }
    }

    /**
     * Visibility is the only state marking the overlay as open. The handler and hide rely on it,
     * so INVISIBLE and GONE both count as hidden.
     */
    public boolean isShowing()
    {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        GifPlayer2 player = getCurrentPlayer();
        // The player is read without a null check, so these boxes assume a current player exists.
        // The background box acts on the activity instead of the player.
        final int id = buttonView.getId();
        if (id == R.id.more_settings_antialias_checkbox)
        {
            player.setUseFilter(isChecked);
        }
        else if (id == R.id.more_settings_framebyframe_checkbox)
        {
            player.setDropFrames(isChecked);
        }
        else if (id == R.id.more_settings_mirror_checkbox)
        {
            player.setMirrorX(isChecked);
        }
        else if (id == R.id.more_settings_flip_checkbox)
        {
            player.setMirrorY(isChecked);
        }
        else if (id == R.id.more_settings_bgcolor_checkbox)
        {
            activity.applyBackgroundColor(isChecked ? Color.WHITE : Color.BLACK);
            setProgressTextBackground(isChecked);
        }
    }

    /**
     * Dispatches every registered click by view id. Most branches act on the current player and
     * then update the matching widget, so the widget never waits for the refresh loop.
     */
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.more_settings_toggle)
        {
            toggleMoreSettings();
        }
        else if (id == R.id.btn_save)
        {
            // The suggested target is the activity's analytics page name, then "/", then the
            // current file's name.
            final String path = activity.getCurrentPath();
            final String fileName = new File(path).getName();
            final String savePath = activity.getAnalyticsPage() + "/" + fileName;
            if (OmniApp.isGifSaveConfirmPath())
            {
                showSavePathDialog(path, savePath);
            }
            else
            {
                saveGif(path, savePath);
            }
        }
        else if (id == R.id.btn_share)
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            String imgUri = "file://" + activity.getCurrentFilePath();
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imgUri));
            intent.putExtra(Intent.EXTRA_TEXT, activity.getCurrentDisplayName());
            intent.setType(activity.getCurrentMimeType());
            try
            {
                activity.startActivity(Intent.createChooser(intent, "SHARE"));
                Analytics.logEvent("GifView", "Control", "Share", null);
            }
            catch (ActivityNotFoundException anfe)
            {
                OmniApp.makeSnackbarFromResource(this,
                    R.string.no_activity_to_handle_share, true);
            }
        }
        else if (id == R.id.speed_control)
        {
            // Cycles speed, then asks the activity to sync; the speed bar's stop-tracking handler
            // calls the same activity method.
            getCurrentPlayer().cycleSpeed();
            activity.syncZoom();
            updateSpeed();
        }
        else if (id == R.id.zoom_control)
        {
            getCurrentPlayer().cycleScale();
            activity.syncScale();
            refreshZoom();
        }
        else if (id == R.id.restart)
        {
            // Restarting always leaves the player playing, so the icon is set straight to pause.
            getCurrentPlayer().start();
            playPauseButton.setImageResource(R.drawable.vctrl_pause);
        }
        else if (id == R.id.play_pause)
        {
            GifPlayer2 player = getCurrentPlayer();
            if (player.isPlaying())
            {
                player.pause();
                playPauseButton.setImageResource(R.drawable.vctrl_play_arrow);
            }
            else
            {
                player.play();
                playPauseButton.setImageResource(R.drawable.vctrl_pause);
            }
        }
        else if (id == R.id.step_backward)
        {
            // Stepping is frame by frame, so playback is paused first and the icon updated before
            // moving back one frame.
            GifPlayer2 player = getCurrentPlayer();
            if (player.isPlaying())
            {
                player.pause();
                playPauseButton.setImageResource(R.drawable.vctrl_play_arrow);
            }
            player.stepBackward();
        }
        else if (id == R.id.step_forward)
        {
            GifPlayer2 player = getCurrentPlayer();
            if (player.isPlaying())
            {
                player.pause();
                playPauseButton.setImageResource(R.drawable.vctrl_play_arrow);
            }
            player.stepForward();
        }
        else if (id == R.id.rotate_screen)
        {
            // The GIF itself is rotated when the preference asks for it or when
            // DeviceUtils.isNotOreo returns false. Otherwise the screen orientation is flipped
            // between portrait and landscape and the overlay is hidden.
            if (OmniApp.isRotateGifNotScreen() || !DeviceUtils.isNotOreo())
            {
                getCurrentPlayer().startRotation();
            }
            else
            {
                int orientation = activity.getResources().getConfiguration().orientation;
                int newOrientation;
                switch (orientation)
                {
                    case Configuration.ORIENTATION_PORTRAIT:
                        newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    // For any orientation other than portrait or landscape, the current
                    // configuration value is passed to setRequestedOrientation unchanged.
                    default:
                        newOrientation = orientation;
                        break;
                }
                activity.setRequestedOrientation(newOrientation);
                hide();
            }
        }
        else if (id == R.id.btn_prev)
        {
            activity.showPreviousItem();
        }
        else if (id == R.id.btn_next)
        {
            activity.showNextItem();
        }
        else if (id == R.id.btn_abba_play)
        {
            getCurrentPlayer().toggleReverse();
            updatePlayModeButton();
        }
        else if (id == R.id.btn_slide_show)
        {
            // The button toggles the slide show, tells the activity which way it went, hides the
            // overlay and swaps the projector icon to match.
            slideShowOn = !slideShowOn;
            if (slideShowOn)
            {
                activity.onSlideShowStart();
            }
            else
            {
                activity.onSlideShowEnd();
            }
            hide();
            slideShowButton.setImageResource( slideShowOn ?
                R.drawable.vctrl_projector_highlight : R.drawable.vctrl_projector );
        }
        else if (id == R.id.btn_delete)
        {
            activity.showDeleteDialog();
        }
        else if (id == R.id.btn_info)
        {
            toggleInfo();
        }
        else if (id == R.id.text_info)
        {
            infoTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Turns bar positions into values and acts only on user drags, so the setProgress calls in
     * updateSpeed, showZoom and refreshPlaybackProgress do not loop back into the player.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if (!fromUser)
            return;

        if (seekBar.getId() == R.id.more_settings_speed_bar)
        {
            float speed;
            // Positions 0 to 49 cover 0.125x to 0.9825x in steps of 0.0175; 50 to 100 cover 1.0x
            // to 8.0x in steps of 0.14. Position 30, for example, gives 0.125+30*0.0175 = 0.65.
            if (progress < 50)
            {
                speed = 0.125f + progress * 0.0175f;
            }
            else
            {
                // For example, position 60 gives 1.0+10*0.14 = 2.4.
                int additional = progress - 50;
                speed = 1.0f + additional * 0.14f;
            }
            getCurrentPlayer().setSpeed(speed);
            updateSpeed();
        }
        else if (seekBar.getId() == R.id.more_settings_zoom_bar)
        {
            // The zoom bar uses the same two-range mapping as the speed bar, and the value goes to
            // setZoom.
            float speed;
            if (progress < 50)
            {
                speed = 0.125f + progress * 0.0175f;
            }
            else
            {
                int additional = progress - 50;
                speed = 1.0f + additional * 0.14f;
            }
            getCurrentPlayer().setZoom(speed);
            refreshZoom();
        }
        else if (seekBar.getId() == R.id.play_progress_bar)
        {
            // The bar position (0..100) is passed straight through as a percentage.
            seekToPercent(progress);
        }
    }

    /**
     * Touching the progress bar starts the seek, pausing playback and blocking edge swipes in the
     * activity.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        if (seekBar.getId() == R.id.play_progress_bar)
        {
            beginSeek();
        }
    }

    /**
     * Releasing the progress bar ends the seek. Releasing the speed or zoom bar asks the activity
     * to sync only once, after the drag, not on every step.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        if (seekBar.getId() == R.id.play_progress_bar)
        {
            endSeek();
        }
        else if (seekBar.getId() == R.id.more_settings_speed_bar)
        {
            activity.syncZoom();
        }
        else if (seekBar.getId() == R.id.more_settings_zoom_bar)
        {
            activity.syncScale();
        }
    }

    /**
     * Removing message 2 stops the refresh loop, so the hidden bar is not updated until show
     * restarts it.
     */
    public void hideProgress()
    {
        setProgressVisible(false);
        handler.removeMessages(2);
    }

    /**
     * Shows the target time at once, before the player moves. For example, 25 percent of a 4000 ms
     * duration gives 1000 ms. If no duration has been read yet, the label is left as it is.
     */
    public void seekToPercent(int percent)
    {
        if (lastDuration > 0)
        {
            long time = (lastDuration * percent / 100);
            progressCurrentText.setText(StringUtils.formatDuration(time));
        }

        GifPlayer2 player = getCurrentPlayer();
        if (player == null)
            return;

        // The player receives the percentage, not a time in milliseconds.
        player.seekTo(percent);
    }

    /**
     * Called when a progress drag ends. It re-enables edge swipes in any case, but a null player
     * returns before seeking is cleared.
     */
    public void endSeek()
    {// Resume playback after seek
        activity.setSwipeEdgeEnabled(true);
        GifPlayer2 player = getCurrentPlayer();
        if (player == null)
            return;

        // Playback resumes only if beginSeek paused it, and the flag is reset so a later seek
        // starts clean.
        if (resumeAfterSeek)
        {
            resumeAfterSeek = false;
            player.play();
        }
        seeking = false;
    }

    /**
     * Pairs with endSeek. Setting seeking makes refreshPlaybackProgress wait until the player is
     * ready, and edge swipes stay disabled until endSeek.
     */
    public void beginSeek()
    {// Pause playback during seek
        activity.setSwipeEdgeEnabled(false);
        GifPlayer2 player = getCurrentPlayer();
        if (player == null)
            return;

        // A paused player is left paused, and resumeAfterSeek stays false.
        if (player.isPlaying())
        {
            resumeAfterSeek = true;
            player.pause();
        }
        seeking = true;
    }

    /**
     * Counterpart of startSlideShow: clears the state and icon, hides the overlay and notifies the
     * activity.
     */
    public void stopSlideShow()
    {
        slideShowOn = false;
        slideShowButton.setImageResource(R.drawable.vctrl_projector);
        hide();
        activity.onSlideShowEnd();
    }

    /**
     * Removing message 1 first means only the latest call's five-second countdown is pending.
     */
    public void scheduleHide()
    {
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 5000);
    }

    /**
     * Picks the play-mode icon from the player's direction; any direction other than the two named
     * ones shows the forward icon.
     */
    public void updatePlayModeButton()
    {
        switch (getCurrentPlayer().getPlayDirection())
        {
            case FORWARD_AND_BACKWARD:
                playModeButton.setImageResource(R.drawable.vctrl_play_forward_and_backward);
                break;
            case BACKWARD:
                playModeButton.setImageResource(R.drawable.vctrl_play_backward);
                break;
            default:
                playModeButton.setImageResource(R.drawable.vctrl_play_forward);
                break;
        }
    }

    /**
     * If the box's state changes, onCheckedChanged fires and writes the same value back through
     * setMirrorY.
     */
    public void updateFlipCheckBox()
    {
        flipCheckBox.setChecked(getCurrentPlayer().isMirrorY());
    }

    public void updateMirrorCheckBox()
    {
        mirrorCheckBox.setChecked(getCurrentPlayer().isMirrorX());
    }
}
