/*
 * Runs an editor screen that previews one GIF, video or still image and writes an edited copy of
 * it into a fixed output folder. Listeners for each settings panel (scale, crop, caption, clip,
 * timing, misc) store their choices in fields. The player and a CropCaptionReferenceView overlay
 * then show those choices. The apply button starts a background thread. It either hands the whole
 * file to the native GifEditor, or extracts frames, crops, scales and draws text on them, and
 * feeds them to a BurstLinker encoder (or compresses one still image), optionally followed by a
 * GifEditor pass. The isEncoding flag is shared between the UI and that thread: it decides whether
 * frame work keeps going and whether finishWork keeps or deletes the output file. Panel buttons
 * only get their listeners once the player reports event 4.
 */
package com.zalvatro.omnigif;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.bilibili.burstlinker.BurstLinker;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.zalvatro.omnigif.editor.GifEditor;
import com.zalvatro.omnigif.player.GifFramePlayer;
import com.zalvatro.omnigif.player.GifPlayer2;
import com.zalvatro.omnigif.player.VideoFramePlayer;
import com.zalvatro.omnigif.view.ColorPickerDialog;
import com.zalvatro.omnigif.view.CropCaptionReferenceView;
import com.zalvatro.omnigif.view.ExTextureView;
import com.zalvatro.rangebar.RangeBar;

import app.download.FileUtils;
import app.download.StringUtils;
import app.download.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The activity listens to layout changes and texture-view zoom so that the overlay bounds, caption
 * and watermark stay matched to where the content is drawn on screen.
 */
@SuppressLint("DefaultLocale")
public class GifEditActivity extends LicenseCheckActivity implements View.OnLayoutChangeListener, ExTextureView.TransformListener {
    /**
     * Every output file is written directly into this folder under external storage, named by
     * createOutputPath from the current time; it is computed once when the class loads.
     */
    private static final String outputDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/omnigif/_encoded/";

    private ImageView thumbnailView;
    /**
     * Milliseconds between sampled source frames; it stays 0 until the timing panel opens or
     * ensureTimingDefaults fills it in before work starts.
     */
    private int sampleInterval;
    private View loadingView;
    /**
     * True only while the auto-sample switch is off; it is passed to extractFrameSequence together
     * with sampleInterval.
     */
    private boolean manualSampleInterval;
    private View errorView;
    /**
     * Delay in milliseconds written for every encoded frame; like sampleInterval it is 0 until set
     * by the timing panel or ensureTimingDefaults.
     */
    private int frameDelay;
    private TextView contentInfoText;
    private View contentInfoDivider;
    private CropCaptionReferenceView cropReferenceView;
    private TextView captionSizeTitle;
    private String gifPath;
    private TextView captionSizeValue;
    private GifPlayer2 player;
    private TextPaint captionPaint;
    private int videoWidth;
    private int videoHeight;
    /**
     * Holds the background thread created by startEncoding so that cancelEncoding can interrupt
     * it; it is cleared only by cancelEncoding.
     */
    private Thread encodeThread;
    private String captionText;
    /**
     * The toolbar button whose panel is open; setActiveButton disables and darkens it, and
     * onClickClosePanel re-enables it without clearing this field.
     */
    private View activeButton;
    private String watermarkText;
    /**
     * The single settings panel currently shown; showPanel hides the previous one before showing a
     * new one.
     */
    private View activePanel;
    private boolean watermarkEdited;
    private View scaleSettingsView;
    private TextPaint watermarkPaint;
    private View cropSettingsView;
    private View clipSettingsView;
    private View fpsSettingsView;
    private TextView maxColorsTitle;
    private View captionSettingsView;
    private CheckBox forceEncodeCheckBox;
    private View miscSettingsView;
    private SeekBar maxColorSeekBar;
    private TextView scaleTitle;
    private TextView cropLeftText;
    private TextView cropTopText;
    private TextView cropRightText;
    private TextView cropBottomText;
    private TextView cropWidthText;
    private TextView cropHeightText;
    private RangeBar clipRangeBar;
    private Handler mainHandler;
    private TextView clipStartText;
    private AlertDialog progressDialog;
    private TextView clipEndText;
    /**
     * Set to true by the encode thread and cleared by cancel, by errors or by finishWork; the
     * frame callback checks it twice per frame, and finishWork deletes the output when it is
     * false.
     */
    private boolean isEncoding;
    private TextView clipProgressText;
    /**
     * Crop rectangle in source pixels, computed at the start of encodeInBackground and read by the
     * per-frame callback, which runs later on the extraction path.
     */
    private int cropX;
    private TextView clipDurationText;
    private int cropWidth;
    private ImageButton clipApplyButton;
    private int cropY;
    private long clipDuration;
    private int cropHeight;
    private TextPaint encodeCaptionPaint;
    private TextPaint encodeWatermarkPaint;
    /**
     * Stroke width used for caption outlines while encoding; it is 0.1 unless a distinct outline
     * colour is set, in which case it is outlineWidth times scaleFactor.
     */
    private float scaledOutlineWidth;
    private BurstLinker encoder;
    private SeekBar sampleIntervalSeekBar;
    private SnackbarMessage resultPopup;
    private TextView sampleIntervalText;
    private SeekBar frameDelaySeekBar;
    protected View rootView;
    private TextView frameDelayText;
    private ExTextureView textureView;

    /**
     * Receives player state changes; the event 4 branch is the one place where video size, default
     * scale, watermark and all panel buttons are initialised.
     */
    private GifPlayer2.EventListener playerListener = new GifPlayer2.EventListener() {
        @Override
        public void onPlayerEvent(GifPlayer2 source, int event, int state) {
            Log.d("GifEdit", "onPlayerEvent: playerEvent = " + event + ", playerState = " + state);
            // Event 4 hides the thumbnail, spinner and error image, records the content size and
            // wires every toolbar and panel button, so no panel can open before this runs.
            if (event == 4) {
                thumbnailView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                videoWidth = source.getWidth();
                videoHeight = source.getHeight();
                initDefaultScale();
                findViewById(ViewIds.imageBtnApply).setOnClickListener(view -> onClickToolbarButton(view));
                findViewById(ViewIds.imageBtnInfo).setOnClickListener(view -> onClickToolbarButton(view));
                findViewById(ViewIds.layout_config_group_btns).setVisibility(View.VISIBLE);
                findViewById(ViewIds.btn_scale_setting_group).setOnClickListener(view -> onClickScaleSetting(view));
                findViewById(ViewIds.btn_crop_setting_group).setOnClickListener(view -> onClickCropSetting(view));
                findViewById(ViewIds.btn_caption_setting_group)
                        .setOnClickListener(GifEditActivity.this::onClickBtnCaptionSetting);
                View clipButton = findViewById(ViewIds.btn_clip_setting_group);
                View fpsButton = findViewById(ViewIds.btn_fps_setting_group);
                View miscButton = findViewById(ViewIds.btn_misc_setting_group);
                // Still images get no clip, timing or misc panels; their buttons are removed
                // instead of wired.
                if (!player.isStaticImage()) {
                    clipButton.setOnClickListener(view -> onClickClipSetting(view));
                    fpsButton.setOnClickListener(view -> onClickFpsSetting(view));
                    miscButton.setOnClickListener(GifEditActivity.this::ClickBtnMiscSetting);
                } else {
                    clipButton.setVisibility(View.GONE);
                    fpsButton.setVisibility(View.GONE);
                    miscButton.setVisibility(View.GONE);
                }
                // GIF content that is neither a video nor a still image starts with a null
                // watermark, so updateWatermark draws nothing; videos and still images start with
                // the app watermark. encodeInBackground later fills a null value with the app
                // watermark too.
                watermarkText = !(player instanceof VideoFramePlayer) && !player.isStaticImage() ? null : OmniApp.getWatermark();
                updateWatermark();
                // The overlay is fitted to the rectangle where the texture view actually draws the
                // content, so crop lines and text line up with the frame.
                cropReferenceView.setBounds(textureView.getContentDisplayBonds());
            } else if (event == 1 && state == 3) {
                loadingView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
            } else if (event == -1) {
                loadingView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onCacheFileReady(String message) {
        }
    };

    /**
     * Double taps are consumed by returning true in both branches, even when nothing changes.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent ev) {
            // With the double-tap-toggles-playback preference on, animated content toggles between
            // play and pause; still images always fall through to the zoom branch.
            if (OmniApp.isDoubleTapNotZoom() && !player.isStaticImage()) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.play();
                }
            } else if (textureView.getScreenScaleFactor() != 1.0F) {
                textureView.animateScale(1.0F, ev.getX(), ev.getY());
            }
            return true;
        }
    };

    /**
     * Index chosen in the static-image save dialog: 0 gives JPEG, 1 PNG, 2 WEBP, and 3 keeps GIF
     * output through BurstLinker.
     */
    private int staticImageFormat = 0;
    /**
     * Output scale relative to the source size; both encode paths and all size labels multiply by
     * it, and initDefaultScale may lower it for large videos.
     */
    private float scaleFactor = 1.0F;

    private RangeBar.RangeBarListener scaleRangeListener = new RangeBar.SimpleRangeBarListener() {
        @Override
        public void onRangeChanged(RangeBar rangeBar, int leftTick, int rightTick, String leftTickValue, String rightTickValue) {
            // The right pin gives the factor as (rightTick + 1) / tickCount; with 100 ticks and
            // rightTick 49 the factor is 0.5.
            float factor = (float) (rightTick + 1) / rangeBar.getTickCount();
            // A factor is rejected, and the previous one kept, when either scaled side would fall
            // below 1 pixel; a 150x1 source at 0.5 gives a 0.5 px height and is ignored.
            if (!(videoWidth * factor < 1.0F) && !(videoHeight * factor < 1.0F)) {
                scaleFactor = factor;
                updateScaleText();
            }
        }
    };

    /**
     * Crop edges as fractions of the source frame from 0 to 1; the crop panel sets them, and the
     * preview, labels, scale text and both encode paths read them.
     */
    private float cropLeftFraction = 0.0F;
    private float cropTopFraction = 0.0F;
    private float cropRightFraction = 1.0F;
    private float cropBottomFraction = 1.0F;

    private RangeBar.SimpleRangeBarListener cropRangeListener = new RangeBar.SimpleRangeBarListener() {
        @Override
        public void onRangeChanged(RangeBar rangeBar, int leftTick, int rightTick, String leftTickValue, String rightTickValue) {
            int id = rangeBar.getId();
            int numTicks = rangeBar.getTickCount();
            // Adding one to the right tick makes the selection include that tick's whole span:
            // with 10 ticks, pins at 2 and 7 give fractions 0.2 and 0.8.
            int rightEnd = rightTick + 1;
            if (id == ViewIds.rangebar_crop_left_right) {
                float ticks = numTicks;
                cropLeftFraction = leftTick / ticks;
                cropRightFraction = rightEnd / ticks;
                // The bar for the left and right edges passes -1 for the top and bottom edges it
                // does not control; the top-bottom bar does the reverse.
                cropReferenceView.setCrop(cropLeftFraction, -1.0F, cropRightFraction, -1.0F);
                float scaledWidth = videoWidth * scaleFactor;
                // The labels show pixels in scaled output space: a 640 px wide source at scale 0.5
                // with a left fraction of 0.25 shows 80.
                updateCropText((int) (cropLeftFraction * scaledWidth), -1, (int) (scaledWidth * cropRightFraction), -1);
            } else if (id == ViewIds.rangebar_crop_top_bottom) {
                float ticks = numTicks;
                cropTopFraction = leftTick / ticks;
                cropBottomFraction = rightEnd / ticks;
                cropReferenceView.setCrop(-1.0F, cropTopFraction, -1.0F, cropBottomFraction);
                float scaledHeight = videoHeight * scaleFactor;
                updateCropText(-1, (int) (cropTopFraction * scaledHeight), -1, (int) (scaledHeight * cropBottomFraction));
            }
        }
    };

    /**
     * Clip bounds in milliseconds; -1 means no clip is applied. The apply button sets them, and
     * editInBackground replaces a -1 with the first or last frame timestamp.
     */
    private long clipStart = -1L;
    private long clipEnd = -1L;

    /**
     * Polls the player while the clip panel's progress label is on screen, moving the label and
     * the bar's position marker; once the label is hidden it stops scheduling itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (clipProgressText.isShown()) {
                // The player's position is added to clipStart, so the code treats it as relative
                // to the applied clip start and shows it on the full timeline.
                long offset = clipStart == -1L ? 0L : clipStart;
                long currentMs = player.getCurrentPosition() + offset;
                clipProgressText.setText(StringUtils.formatDuration(currentMs));
                // The marker is placed as a fraction of clipDuration, which is captured once when
                // the clip panel is first opened.
                clipRangeBar.setCurrentTickPosition((float) currentMs / clipDuration);
                // Re-posting every 20 ms keeps the loop alive; stopProgressUpdates removes the
                // pending post while a pin is dragged.
                scheduleProgressUpdate(20L);
            }
        }
    };

    /**
     * Maps clip pins to milliseconds, shows them, and seeks the player to whichever pin moved so
     * the preview shows that boundary.
     */
    private RangeBar.RangeBarListener clipRangeListener = new RangeBar.RangeBarListener() {
        // The last pin positions in percent, kept so each range change can tell which pin moved;
        // they start at the full range of 0 to 100.
        private float lastLeftPos = 0.0F;
        private float lastRightPos = 100.0F;

        @Override
        public void onRangeChanged(RangeBar range, int leftIndex, int rightIndex, String leftValue, String rightValue) {
            long durationMs = player.getDuration();
            if (durationMs > 0L) {
                int tickCount = range.getTickCount();
                long ticks = tickCount;
                // Integer millisecond maths: a 5000 ms duration with 100 ticks and pins at 10 and
                // 59 gives 500 and 3000 ms; the right pin again counts its whole tick.
                long clipMsLeft = leftIndex * durationMs / ticks;
                long clipMsRight = (rightIndex + 1) * durationMs / ticks;
                updateClipText(clipMsLeft, clipMsRight);
                // The apply button is shown once the range is narrower than the full duration;
                // moving the pins back to the full range does not hide it here.
                if (clipMsLeft > 0L || clipMsRight < durationMs) {
                    clipApplyButton.setVisibility(View.VISIBLE);
                }
                float ticksF = tickCount;
                float leftPos = leftIndex * 100.0F / ticksF;
                float rightPos = rightIndex * 100.0F / ticksF;
                // Only one seek happens per callback, and the left pin is checked first, so a
                // change that moves both pins seeks to the left one.
                if (leftPos != lastLeftPos) {
                    player.seekTo(leftPos);
                    lastLeftPos = leftPos;
                } else if (rightPos != lastRightPos) {
                    player.seekTo(rightPos);
                    lastRightPos = rightPos;
                }
            }
        }

        // Releasing the bar resumes playback and the progress polling that onTouchStarted paused.
        @Override
        public void onTouchEnded(RangeBar range) {
            player.play();
            scheduleProgressUpdate(20L);
        }

        // Dragging pauses playback and stops polling, so the progress marker does not fight the
        // seeks that the pins cause.
        @Override
        public void onTouchStarted(RangeBar range) {
            player.pause();
            stopProgressUpdates();
        }
    };

    /**
     * Lowest sample-interval step, in tens of milliseconds; the timing panel sets it to the
     * default frame delay divided by 10, so slider position 0 means the default.
     */
    private int sampleIntervalBase = 10;

    SeekBar.OnSeekBarChangeListener sampleIntervalListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Example: a base of 4 with slider progress 3 gives (3 + 4) * 10 = 70 ms; the slider
            // max of 20 - base caps the value at 200 ms.
            sampleInterval = (progress + sampleIntervalBase) * 10;
            sampleIntervalText.setText(getString(StringResourceIds.encode_settings_sample_interval, sampleInterval));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    SeekBar.OnSeekBarChangeListener frameDelayListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress 0 to 19 maps to 10 to 200 ms in steps of 10.
            frameDelay = (progress + 1) * 10;
            frameDelayText.setText(getString(StringResourceIds.encode_settings_frame_delay, frameDelay));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Caption colours are ARGB ints: -1 is opaque white. An outlineColor of 0 means no outline,
     * since drawCaption skips the stroke for 0 and the colour dialog offers a clear option that
     * sets 0.
     */
    private int captionColor = -1;
    private int outlineColor = 0;
    /**
     * Caption size, outline width and padding are placeholders; the first opening of the caption
     * panel replaces them with values based on the frame height.
     */
    private int captionSize = 24;
    private float outlineWidth = 1.0F;
    private int captionPadding = 12;
    private float watermarkSize = 16.0F;

    private TextWatcher captionTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String newCaptionText = s.toString();
            // Unless the user has edited the watermark, typing the first caption character turns
            // the app watermark on, and clearing a non-empty caption sets the watermark to an
            // empty string; other edits leave it unchanged.
            if (!watermarkEdited) {
                // The branches compare the previous captionText with the new text: going from
                // empty or null to non-empty gives the app watermark, and going from non-empty to
                // empty gives "".
                if (captionText != null && !captionText.isEmpty() || newCaptionText.isEmpty()) {
                    if (captionText != null && !captionText.isEmpty() && newCaptionText.isEmpty()) {
                        watermarkText = "";
                    }
                } else {
                    watermarkText = OmniApp.getWatermark();
                }
                updateWatermark();
            }
            captionText = newCaptionText;
            updateCaption();
        }
    };

    /**
     * 999 means no colour limit: the label shows "256+", and the post-processing pass is only
     * triggered for values of 256 or less.
     */
    private int maxColors = 999;
    private boolean forceEncode = false;
    private boolean reverseOrder = false;
    private boolean abbaMode = false;
    private boolean grayscale = false;
    private boolean lossyCompress = false;
    private int flipOption = 0;
    private int rotateOption = 0;
    private int optimizeLevel = 0;
    private int quantizerMethod = 4;
    private int ditherMethod = 2;
    private int videoFrameExtractionMode = 0;

    private SeekBar.OnSeekBarChangeListener maxColorListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Each slider step doubles the colour count: progress 0 gives 2 and progress 7 gives
            // 256; progress 8 gives 512, which is treated as unlimited.
            maxColors = (int) Math.pow(2.0, progress + 1);
            updateMaxColorsText();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * One listener serves all misc spinners, storing the selected position as a plain index; what
     * each index means comes from the spinner's array resource.
     */
    private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            int viewId = parent.getId();
            if (viewId == ViewIds.spinner_flip) {
                Log.d("GifEdit", "Selected flip option = " + position);
                flipOption = position;
            } else if (viewId == ViewIds.spinner_rotate) {
                Log.d("GifEdit", "Selected rotate option = " + position);
                rotateOption = position;
            } else if (viewId == ViewIds.spinner_optimize_level) {
                Log.d("GifEdit", "Selected optimize level = " + position);
                optimizeLevel = position;
            } else if (viewId == ViewIds.spinner_quantizer_method) {
                Log.d("GifEdit", "Selected quantizer method = " + position);
                quantizerMethod = position;
            } else if (viewId == ViewIds.spinner_dither_method) {
                Log.d("GifEdit", "Selected dither method = " + position);
                ditherMethod = position;
            } else if (viewId == ViewIds.spinner_video_frame_extraction_mode) {
                Log.d("GifEdit", "Selected video frame extraction mode = " + position);
                videoFrameExtractionMode = position;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Safe to call from the encode thread because the dialog is built on the UI thread; it has one
     * OK button and cannot be dismissed by tapping outside.
     */
    private void showErrorDialog(String message) {
        runOnUiThread(() -> new AlertDialog.Builder(this).setCancelable(false).setMessage(message)
                .setPositiveButton("OK", null).create().show());
    }

    private void showResultOnUiThread(String path) {
        runOnUiThread(() -> showResult(path));
    }

    /**
     * Shows the force-encode checkbox and sets the colour slider's right margin equal to its left
     * margin.
     */
    private void showForceEncodeOption() {
        forceEncodeCheckBox.setVisibility(View.VISIBLE);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) maxColorSeekBar.getLayoutParams();
        int leftMargin = layoutParams.leftMargin;
        layoutParams.setMargins(leftMargin, layoutParams.topMargin, leftMargin, layoutParams.bottomMargin);
    }

    /**
     * Posting through mainHandler lets the background thread update the dialog message.
     */
    private void showProgressDialog(String message) {
        mainHandler.post(() -> updateProgressDialog(message));
    }

    /**
     * The selected format is stored as soon as a row is tapped; only the positive button starts
     * encoding, so closing the dialog otherwise keeps the choice but does nothing else.
     */
    private void showStaticImageFormatDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Save Static Image As");
        builder.setSingleChoiceItems(ArrayResources.gif_encode_static_image_save_format, staticImageFormat,
                (dialog, which) -> staticImageFormat = which);
        // After the dialog, the file extension and the encode branch both depend on
        // staticImageFormat.
        builder.setPositiveButton(StringResourceIds.ok, (dialog, which) -> startEncoding());
        builder.create().show();
    }

    /**
     * Runs one full encode or edit on a new thread and stores it in encodeThread; callers are
     * expected to call cancelEncoding first, as the apply button does.
     */
    private void startEncoding() {
        (encodeThread = new Thread() {
            @Override
            public void run() {
                // The screen is kept on and the overlay hidden on the UI thread, while the player
                // is paused so that frame extraction has it to itself.
                runOnUiThread(() -> {
                    Log.d("GifEdit", "Working in background: set FLAG_KEEP_SCREEN_ON for extracting video frames");
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    cropReferenceView.setVisibility(View.INVISIBLE);
                    player.pause();
                });
                showProgressDialog(getString(StringResourceIds.encode_edit_in_progress) + "\n\n"
                        + getString(StringResourceIds.encode_in_progress_donots));
                // The flag is raised here, on the worker thread, before either branch runs; a
                // cancel that clears it later makes the frame callback abort and finishWork delete
                // the file.
                isEncoding = true;
                // The choice is made once per run: direct native editing when canEditDirectly
                // holds, otherwise frame extraction and re-encoding.
                if (canEditDirectly()) {
                    editInBackground();
                } else {
                    encodeInBackground();
                }
                // Runs after the branch returns, by which time finishWork has already dismissed
                // the dialog; it restores the screen flag, the overlay and playback.
                runOnUiThread(() -> {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    Log.d("GifEdit", "Working in background: clear FLAG_KEEP_SCREEN_ON after extracting video frames");
                    cropReferenceView.setVisibility(View.VISIBLE);
                    player.play();
                });
            }
        }).start();
    }

    /**
     * The progress label exists only after the clip panel has been inflated, so before that this
     * does nothing.
     */
    private void stopProgressUpdates() {
        TextView progressText = this.clipProgressText;
        if (progressText != null) {
            progressText.removeCallbacks(progressUpdater);
        }
    }

    /**
     * Clearing the flag makes the frame callback throw AbortException at its next check, the
     * interrupt stops blocking waits, and GifEditor.abort covers the native path; the same method
     * is used for the dialog's cancel, a new apply and onDestroy.
     */
    private void cancelEncoding() {
        isEncoding = false;
        Thread thread = encodeThread;
        if (thread != null) {
            thread.interrupt();
            encodeThread = null;
        }
        GifEditor.abort();
    }

    /**
     * Keeps at most one panel visible by hiding the one shown before.
     */
    private void showPanel(View panel) {
        View previous = activePanel;
        if (previous != null) {
            previous.setVisibility(View.GONE);
        }
        activePanel = panel;
        panel.setVisibility(View.VISIBLE);
    }

    /**
     * captionPaint is created only when the caption panel first opens, so earlier calls, such as
     * from zoom changes, return without drawing.
     */
    private void updateCaption() {
        if (captionPaint == null) {
            return;
        }
        // Sizes are in source pixels, multiplied by the view's content scale so the preview
        // matches on screen; a 40 px caption at content scale 0.5 is drawn at 20 px.
        float contentScale = textureView.getContentScale();
        captionPaint.setTextSize(captionSize * contentScale);
        cropReferenceView.setCaption(captionText, captionPaint, captionColor, outlineColor, outlineWidth * contentScale,
                (int) (captionPadding * contentScale), (int) (captionSize * contentScale));
    }

    /**
     * A null watermark skips drawing completely, while an empty string still updates the overlay
     * label with empty text.
     */
    private void updateWatermark() {
        if (watermarkText == null) {
            return;
        }
        // The paint is built once, using translucent white with alpha 0x66 and SRC_ATOP so the
        // text is only drawn where the frame already has pixels.
        if (watermarkPaint == null) {
            (watermarkPaint = new TextPaint()).setColor(0x66FFFFFF);
            // The watermark size is fixed at first use to one twentieth of the shorter side: a
            // 480x270 frame gives 13.5 px.
            watermarkSize = Math.min(videoWidth, videoHeight) / 20.0F;
            watermarkPaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD_ITALIC));
            watermarkPaint.setAntiAlias(true);
            watermarkPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        }
        // Only the on-screen text size follows zoom; watermarkSize itself stays in source pixels
        // for encoding.
        float contentScale = textureView.getContentScale();
        watermarkPaint.setTextSize(watermarkSize * contentScale);
        cropReferenceView.setLabel(watermarkText, watermarkPaint);
    }

    /**
     * Extraction mode 0 from the misc spinner selects streaming extraction.
     */
    private boolean isStreamingExtraction() {
        return videoFrameExtractionMode == 0;
    }

    // A plain GIF without caption, watermark or forced re-encoding is edited natively instead of re-encoded.
    private boolean canEditDirectly() {
        // Only fileType 1 qualifies; besides caption and watermark, a clip that starts after 0 on
        // content with a local colour map also forces re-encoding.
        int fileType = player.getFileType();
        // clipStart is -1 when no clip is applied, which also passes the clipStart <= 0 test.
        if (fileType == 1 && !forceEncode && (!player.hasLocalColorMap() || clipStart <= 0L)) {
            if (captionText == null || captionText.isEmpty()) {
                if (watermarkText == null || watermarkText.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The popup is kept in a field so that onLayoutChange can re-lay it out and onDestroy can
     * dismiss it.
     */
    @SuppressLint("SetTextI18n")
    private void showResult(String path) {
        (resultPopup = new SnackbarMessage(this, path)).show();
    }

    /**
     * The dialog is built once and reused; it is not cancelable, so the cancel button is the only
     * way to stop work from it.
     */
    private void updateProgressDialog(String message) {
        // The cancel button is re-wired in the show listener, which replaces the default handler,
        // so pressing it aborts work and shows a stopping message instead of closing the dialog;
        // finishWork dismisses it later.
        if (progressDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setNegativeButton(StringResourceIds.cancel, null);
            (progressDialog = builder.create()).setOnShowListener(dialog -> ((AlertDialog) dialog)
                    .getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(view -> {
                        cancelEncoding();
                        progressDialog.setMessage(getString(StringResourceIds.encode_edit_progress_stoppig));
                    }));
        }
        // Each call replaces the message and calls show again, which the per-frame updates rely
        // on.
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Inflates the clip panel from its stub on first use, shows it, and starts progress polling
     * straight away.
     */
    private void onClickClipSetting(View view) {
        // Listener wiring and clipDuration are set only on first inflation, so the duration is
        // read from the player once.
        if (clipSettingsView == null) {
            (clipSettingsView = ((ViewStub) findViewById(ViewIds.viewstub_clip_settings)).inflate())
                    .findViewById(ViewIds.btn_close).setOnClickListener(v -> onClickClosePanel(v));
            (clipRangeBar = (RangeBar) clipSettingsView.findViewById(ViewIds.rangebar_clip))
                    .setOnRangeBarChangeListener(clipRangeListener);
            clipStartText = (TextView) clipSettingsView.findViewById(ViewIds.text_clip_setting_start);
            clipEndText = (TextView) clipSettingsView.findViewById(ViewIds.text_clip_setting_end);
            clipProgressText = (TextView) clipSettingsView.findViewById(ViewIds.text_clip_current_progress);
            clipDurationText = (TextView) clipSettingsView.findViewById(ViewIds.text_clip_duration);
            (clipApplyButton = (ImageButton) clipSettingsView.findViewById(ViewIds.btn_clip_setting_apply_revert))
                    .setOnClickListener(this::onClickClipSettingApplyOrRevert);
            // The labels start at the full range, 0 to the whole duration.
            updateClipText(0L, clipDuration = player.getDuration());
        }
        showPanel(clipSettingsView);
        setActiveButton(view);
        // A zero delay makes the first progress update run on the next pass of the message loop.
        scheduleProgressUpdate(0L);
    }

    /**
     * Hides the current panel and restores the active button's look, but leaves both fields set,
     * so the next showPanel call hides the panel again harmlessly.
     */
    private void onClickClosePanel(View view) {
        View panel = activePanel;
        if (panel != null) {
            panel.setVisibility(View.GONE);
        }
        // The button is re-enabled because setActiveButton disabled it while its panel was open.
        View button = activeButton;
        if (button != null) {
            button.setEnabled(true);
            activeButton.setBackgroundResource(DrawableIds.play_control_btn_bg_selector);
        }
    }

    /**
     * Inflates the crop panel once, hooks both range bars to the shared crop listener and re-fits
     * the overlay; the labels are refreshed on every opening.
     */
    private void onClickCropSetting(View view) {
        if (cropSettingsView == null) {
            (cropSettingsView = ((ViewStub) findViewById(ViewIds.viewstub_crop_settings)).inflate())
                    .findViewById(ViewIds.btn_close).setOnClickListener(v -> onClickClosePanel(v));
            cropLeftText = (TextView) cropSettingsView.findViewById(ViewIds.text_crop_setting_left);
            cropRightText = (TextView) cropSettingsView.findViewById(ViewIds.text_crop_setting_right);
            cropTopText = (TextView) cropSettingsView.findViewById(ViewIds.text_crop_setting_top);
            cropBottomText = (TextView) cropSettingsView.findViewById(ViewIds.text_crop_setting_bottom);
            cropWidthText = (TextView) cropSettingsView.findViewById(ViewIds.text_crop_setting_width);
            cropHeightText = (TextView) cropSettingsView.findViewById(ViewIds.text_crop_setting_height);
            ((RangeBar) findViewById(ViewIds.rangebar_crop_left_right)).setOnRangeBarChangeListener(cropRangeListener);
            ((RangeBar) findViewById(ViewIds.rangebar_crop_top_bottom)).setOnRangeBarChangeListener(cropRangeListener);
            // The overlay bounds are refreshed here in case the view's layout changed since the
            // player first fitted it.
            cropReferenceView.setBounds(textureView.getContentDisplayBonds());
        }
        showPanel(cropSettingsView);
        setActiveButton(view);
        // Labels use scaled output pixels, so opening the panel after changing the scale shows the
        // crop in the new size.
        float scaledWidth = videoWidth * scaleFactor;
        float scaledHeight = videoHeight * scaleFactor;
        int left = (int) (cropLeftFraction * scaledWidth);
        int right = (int) (scaledWidth * cropRightFraction);
        updateCropText(left, (int) (cropTopFraction * scaledHeight), right, (int) (scaledHeight * cropBottomFraction));
    }

    /**
     * Builds the timing panel once: both sliders start disabled under their auto switches, and the
     * sample slider's range starts at the default delay.
     */
    private void onClickFpsSetting(View view) {
        if (fpsSettingsView == null) {
            (fpsSettingsView = ((ViewStub) findViewById(ViewIds.viewstub_fps_settings)).inflate())
                    .findViewById(ViewIds.btn_close).setOnClickListener(v -> onClickClosePanel(v));
            Switch autoSampleIntervalSwitch = (Switch) fpsSettingsView.findViewById(ViewIds.switch_auto_sample_interval);
            autoSampleIntervalSwitch.setOnCheckedChangeListener(
                    (button, checked) -> onAutoSampleIntervalChanged(button, checked));
            (sampleIntervalSeekBar = (SeekBar) fpsSettingsView.findViewById(ViewIds.seekBar_sample_interval))
                    .setOnSeekBarChangeListener(sampleIntervalListener);
            sampleIntervalText = (TextView) fpsSettingsView.findViewById(ViewIds.text_sample_interval);
            Switch autoFrameDelaySwitch = (Switch) fpsSettingsView.findViewById(ViewIds.switch_auto_frame_delay);
            autoFrameDelaySwitch.setOnCheckedChangeListener(
                    (button, checked) -> onAutoFrameDelayChanged(button, checked));
            (frameDelaySeekBar = (SeekBar) fpsSettingsView.findViewById(ViewIds.seekBar_frame_delay))
                    .setOnSeekBarChangeListener(frameDelayListener);
            frameDelayText = (TextView) fpsSettingsView.findViewById(ViewIds.text_frame_delay);
            // Example: a default delay of 40 ms gives a base of 4 and a sample slider max of 16,
            // so manual intervals run from 40 to 200 ms.
            int base = sampleIntervalBase = getDefaultFrameDelay() / 10;
            sampleIntervalSeekBar.setMax(20 - base);
            frameDelaySeekBar.setMax(19);
            // Checking the switches may run their listeners; whatever they set, the assignment
            // below leaves both timing values at the default frame delay.
            autoSampleIntervalSwitch.setChecked(true);
            autoFrameDelaySwitch.setChecked(true);
            sampleIntervalSeekBar.setEnabled(false);
            frameDelaySeekBar.setEnabled(false);
            // Both timing values start at the default frame delay, so editInBackground sees them
            // as unchanged until the user moves a slider.
            frameDelay = sampleInterval = getDefaultFrameDelay();
        }
        showPanel(fpsSettingsView);
        setActiveButton(view);
    }

    /**
     * Inflates the scale panel once and places its pin at the current factor; the size label is
     * refreshed on every opening.
     */
    private void onClickScaleSetting(View view) {
        if (scaleSettingsView == null) {
            (scaleSettingsView = ((ViewStub) findViewById(ViewIds.viewstub_scale_settings)).inflate())
                    .findViewById(ViewIds.btn_close).setOnClickListener(v -> onClickClosePanel(v));
            scaleTitle = (TextView) scaleSettingsView.findViewById(ViewIds.text_scale_title);
            RangeBar scaleRangeBar = (RangeBar) findViewById(ViewIds.rangebar_scale);
            // The pin is placed by value scaleFactor * 100, so the bar's values are treated as
            // percents; a video scaled to 0.1875 starts near 18.75.
            scaleRangeBar.setSeekPinByValue(scaleFactor * 100.0F);
            scaleRangeBar.setOnRangeBarChangeListener(scaleRangeListener);
        }
        showPanel(scaleSettingsView);
        setActiveButton(view);
        updateScaleText();
    }

    /**
     * One colour dialog serves both caption colours; the id of the pressed button decides whether
     * the fill or the outline colour is edited.
     */
    private void onClickCaptionColor(View view) {
        boolean isFontColor = view.getId() == ViewIds.btn_caption_font_color;
        ColorPickerDialog dialog = new ColorPickerDialog(this);
        dialog.setTitle(getString(isFontColor ? StringResourceIds.encode_settings_caption_font_color
                : StringResourceIds.encode_settings_caption_outline_color));
        int color;
        if (isFontColor) {
            color = captionColor;
        } else {
            color = outlineColor;
            // An outline colour of 0 (none) opens the picker on white (-1), since 0 would be fully
            // transparent.
            if (color == 0) {
                color = -1;
            }
        }
        dialog.setColor(color);
        // Only the outline dialog gets a negative button, and it clears the outline back to 0.
        dialog.setNegativeButton(isFontColor ? null : getString(StringResourceIds.encode_settings_caption_outline_clear),
                !isFontColor ? ((dialogInterface, which) -> {
                    outlineColor = 0;
                    updateCaption();
                }) : null);
        // Picking the colour already in use causes no redraw.
        dialog.setOnColorSelectedListener(selected -> {
            if (isFontColor) {
                if (captionColor != selected) {
                    captionColor = selected;
                    updateCaption();
                }
            } else if (outlineColor != selected) {
                outlineColor = selected;
                updateCaption();
            }
        });
        dialog.show();
    }

    /**
     * The info button toggles a summary line: it is shown only in playback state 3 while hidden,
     * and any other press hides it.
     */
    private void onClickToolbarButton(View view) {
        int id = view.getId();
        if (id == ViewIds.imageBtnInfo) {
            // A duration or file size of zero or less shows "n/a"; the frame-rate text shows the
            // average rate before the declared rate.
            if (player.getPlaybackState() == 3 && contentInfoText.getVisibility() != View.VISIBLE) {
                GifPlayer2 source = player;
                float duration = source.getDuration();
                float frameRate = source.getFrameRate();
                float averageFrameRate = source.getAverageFps();
                long fileSize = source.getFileSize();
                String info = getString(StringResourceIds.content_info_format_msg, player.getWidth(),
                        player.getHeight(),
                        duration > 0.0F ? String.format("%.2f s", duration / 1000.0F) : "n/a",
                        fileSize > 0L ? StringUtils.formatFileSize(fileSize) : "n/a",
                        String.format("%s | %s FPS", StringUtils.formatNumber(averageFrameRate),
                                StringUtils.formatNumber(frameRate)));
                contentInfoText.setText(info);
                contentInfoText.setVisibility(View.VISIBLE);
                contentInfoDivider.setVisibility(View.VISIBLE);
            } else {
                contentInfoText.setVisibility(View.GONE);
                contentInfoDivider.setVisibility(View.GONE);
            }
        } else if (id == ViewIds.imageBtnApply) {
            // Any previous run is cancelled before a new one starts, so two encode threads never
            // race on the same fields.
            cancelEncoding();
            if (player.isStaticImage()) {
                showStaticImageFormatDialog();
            } else {
                startEncoding();
            }
        }
    }

    /**
     * Dismissal is posted to the main thread because finishWork runs on the encode thread.
     */
    private void dismissProgressDialog() {
        mainHandler.post(() -> {
            AppCompatDialog dialog = this.progressDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        });
    }

    /**
     * With auto on, the delay comes from the content; with it off, the slider's current position
     * is used, giving (progress + 1) * 10 ms.
     */
    private void onAutoFrameDelayChanged(CompoundButton button, boolean checked) {
        if (checked) {
            frameDelaySeekBar.setEnabled(false);
            frameDelay = getDefaultFrameDelay();
        } else {
            frameDelaySeekBar.setEnabled(true);
            frameDelay = (frameDelaySeekBar.getProgress() + 1) * 10;
        }
        frameDelayText.setText(getString(StringResourceIds.encode_settings_frame_delay, frameDelay));
    }

    /**
     * Draws text centred near the bottom of the bitmap in place; it changes the given paint's
     * style, colour and stroke width, which callers reuse for every frame.
     */
    public static void drawCaption(Bitmap bitmap, String text, TextPaint paint, int color, int outline,
                                   float strokeWidth, int bottomPadding, int sidePadding) {
        // The fill is drawn first, and the outline afterwards on top of it using the same width
        // and centring.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        int width = bitmap.getWidth();
        // The layout width is the bitmap width minus sidePadding on each side; encoding passes the
        // scaled caption size as sidePadding, so a 320 px frame with a 20 px caption wraps text at
        // 280 px.
        int horizontalPadding = sidePadding * 2;
        StaticLayout layout = ViewUtils.createStaticLayout(text, width - horizontalPadding, Layout.Alignment.ALIGN_CENTER, paint);
        // The layout is centred horizontally and its bottom sits bottomPadding pixels above the
        // bitmap's bottom edge.
        float dx = (bitmap.getWidth() - layout.getWidth()) / 2.0F;
        float dy = bitmap.getHeight() - layout.getHeight() - bottomPadding;
        Canvas canvas = new Canvas(bitmap);
        canvas.save();
        canvas.translate(dx, dy);
        layout.draw(canvas);
        // The stroke pass is skipped when the outline is 0 or the same colour as the fill, since
        // it would not change anything visible.
        if (outline != 0 && outline != color) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(outline);
            ViewUtils.createStaticLayout(text, bitmap.getWidth() - horizontalPadding, Layout.Alignment.ALIGN_CENTER, paint)
                    .draw(canvas);
        }
        canvas.restore();
    }

    /**
     * Auto mode uses the content's own frame interval; manual mode reads the slider and offsets it
     * by sampleIntervalBase.
     */
    private void onAutoSampleIntervalChanged(CompoundButton button, boolean checked) {
        if (checked) {
            manualSampleInterval = false;
            sampleIntervalSeekBar.setEnabled(false);
            sampleInterval = getDefaultSampleInterval();
        } else {
            manualSampleInterval = true;
            sampleIntervalSeekBar.setEnabled(true);
            sampleInterval = (sampleIntervalSeekBar.getProgress() + sampleIntervalBase) * 10;
        }
        sampleIntervalText.setText(getString(StringResourceIds.encode_settings_sample_interval, sampleInterval));
    }

    /**
     * Draws the watermark at the bottom right, using text bounds measured once by the caller; the
     * paint colour is reset every call because it is shared across frames.
     */
    public static void drawWatermark(Bitmap bitmap, String text, TextPaint paint, Rect bounds) {
        // Example: on a 320x240 frame with 100x12 bounds and 16 px text, the baseline starts at x
        // = 212 and y = 234.
        int x = (int) (bitmap.getWidth() - bounds.width() - paint.getTextSize() / 2.0F);
        int y = bitmap.getHeight() - bounds.height() / 2;
        Canvas canvas = new Canvas(bitmap);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x66FFFFFF);
        canvas.drawText(text, x, y, paint);
    }

    // Pressing fires once, holding for a second keeps repeating on move events.
    private boolean onTouchPaddingButton(View view, MotionEvent event) {
        // Moves only repeat once the finger has been held for at least 1000 ms, measured from the
        // down event's timestamp.
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_MOVE && event.getEventTime() - event.getDownTime() >= 1000L) {
            if (view.getId() == ViewIds.btn_caption_setting_size_increase) {
                captionPadding++;
            } else if (--captionPadding < 0) {
                captionPadding = 0;
            }
            captionSizeValue.setText(String.format("%d px", captionPadding));
            updateCaption();
        }
        // Returning false lets the button keep its normal touch handling, such as the pressed
        // state.
        return false;
    }

    /**
     * Hands the whole GIF to the native editor in one blocking call; frame indices are only
     * computed when a clip or a custom sample interval asks for a subset.
     */
    private void editInBackground() {
        String outputPath = createOutputPath();
        try {
            Log.d("GifEdit", "Start editing : " + player.getDisplayName());
            ensureTimingDefaults();
            showProgressDialog(getString(StringResourceIds.encode_edit_in_progress) + "\n\n"
                    + getString(StringResourceIds.encode_in_progress_donots));
            // The crop is given in source pixels because the editor receives the scale separately.
            int left = (int) (videoWidth * cropLeftFraction);
            int right = (int) (videoWidth * cropRightFraction);
            int top = (int) (videoHeight * cropTopFraction);
            int bottom = (int) (videoHeight * cropBottomFraction);
            // Values count as custom only when their tens differ from the default: with a 40 ms
            // default, 45 ms is still default and 50 ms is custom.
            boolean customInterval = sampleInterval / 10 != getDefaultFrameDelay() / 10;
            boolean customDelay = frameDelay / 10 != getDefaultFrameDelay() / 10;
            int frameCount;
            int endIndex;
            int startIndex;
            ArrayList<Integer> frameIndices;
            // Needs frame timestamps only when a clip is set or frames must be dropped; otherwise
            // the whole frame range is used.
            if (clipStart != -1L || clipEnd != -1L || customInterval) {
                int[] timestamps = player.getFrameTimestamps();
                frameCount = timestamps.length;
                endIndex = frameCount - 1;
                if (clipStart == -1L) {
                    clipStart = 0L;
                }
                // Moves forward to the first frame whose timestamp is not before clipStart;
                // clipStart and clipEnd keep the values filled in here after the run.
                for (startIndex = 0; timestamps[startIndex] < clipStart; startIndex++) {
                }
                if (clipEnd == -1L) {
                    clipEnd = timestamps[endIndex];
                }
                // Moves back to the last frame whose timestamp is not after clipEnd.
                for (; timestamps[endIndex] > clipEnd; endIndex--) {
                }
                if (customInterval) {
                    // Keep only frames that are at least one sample interval apart.
                    frameIndices = new ArrayList<>();
                    // Greedy selection: with timestamps 0, 40, 80, 120 and 160 and a 100 ms
                    // interval, frames 0 and 3 (at 120 ms) are kept.
                    frameIndices.add(startIndex);
                    for (int index = startIndex + 1; index <= endIndex; index++) {
                        if (timestamps[index] - timestamps[frameIndices.get(frameIndices.size() - 1)] >= sampleInterval) {
                            frameIndices.add(index);
                        }
                    }
                } else {
                    frameIndices = null;
                }
            } else {
                // Without a clip or custom interval, the range is passed as start 0, end -1 and
                // count 0, and no index list.
                endIndex = -1;
                startIndex = 0;
                frameIndices = null;
                frameCount = 0;
            }
            // Progress polling is started before execute, because execute blocks this thread until
            // the native work ends.
            scheduleEditProgressRefresh();
            GifEditor.Builder builder = GifEditor.newBuilder();
            builder.setInput(gifPath);
            builder.setOutput(outputPath);
            builder.setScale(scaleFactor);
            builder.setCrop(left, right, top, bottom);
            builder.setFlip(flipOption);
            builder.setRotate(rotateOption);
            builder.setFrameRange(startIndex, endIndex, frameCount);
            builder.setFrameIndices(frameIndices);
            // A delay of 0 is passed unless the user picked a custom frame delay.
            builder.setFrameDelay(customDelay ? frameDelay : 0);
            builder.setReverse(reverseOrder);
            builder.setAbbaMode(abbaMode);
            builder.setMaxColors(maxColors);
            builder.setGrayscale(grayscale);
            builder.setLossy(lossyCompress);
            builder.setOptimizeLevel(optimizeLevel);
            // A non-zero result is turned into EditError so that code 2 and other failures can be
            // handled separately below.
            int result = builder.execute();
            if (result != 0) {
                throw new EditError(result);
            }
        } catch (EditError e) {
            // Clearing isEncoding on code 2 makes finishWork delete the partial file without
            // showing an error.
            if (e.errorCode == 2) {
                isEncoding = false;
            } else {
                handleError(new Exception("Error during editing GIF in native library..."));
            }
        } catch (Exception e) {
            handleError(e);
        } finally {
            // finishWork runs on every exit path, so the dialog is always dismissed and unfinished
            // output is removed.
            finishWork(outputPath);
        }
    }

    /**
     * Works like the padding buttons but changes the caption font size.
     */
    private boolean onTouchFontSizeButton(View view, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_MOVE && event.getEventTime() - event.getDownTime() >= 1000L) {
            if (view.getId() == ViewIds.btn_caption_setting_size_increase) {
                captionSize++;
            } else {
                captionSize--;
            }
            // The size never drops below 1 px.
            if (captionSize <= 0) {
                captionSize = 1;
            }
            captionSizeValue.setText(String.format("%d px", captionSize));
            updateCaption();
        }
        return false;
    }

    /**
     * Re-encodes by extracting frames from the player: each frame is cropped, scaled, given
     * caption and watermark, then sent to BurstLinker or compressed as a still image; GIF-only
     * settings may then be applied by a GifEditor pass.
     */
    private void encodeInBackground() {
        String outputPath = createOutputPath();
        try {
            Log.d("GifEdit", "Start encoding : " + player.getDisplayName());
            ensureTimingDefaults();
            // The crop and output size are in pixels: a 640x480 source cropped to 0.25–0.75 in
            // width gives 320 px, and scale 0.5 makes it 160 px.
            cropX = (int) (videoWidth * cropLeftFraction);
            int croppedWidth = cropWidth = (int) (videoWidth * (cropRightFraction - cropLeftFraction));
            cropY = (int) (videoHeight * cropTopFraction);
            int croppedHeight = cropHeight = (int) (videoHeight * (cropBottomFraction - cropTopFraction));
            // The encoder is set up with these output sizes, so each frame reaching it must be
            // exactly this size after cropping and scaling.
            int outputWidth = (int) (croppedWidth * scaleFactor);
            int outputHeight = (int) (croppedHeight * scaleFactor);
            // Still images saved as JPEG, PNG or WEBP skip the encoder and are written by
            // Bitmap.compress instead.
            if (!player.isStaticImage() || staticImageFormat == 3) {
                (this.encoder = new BurstLinker())
                        .init(outputWidth, outputHeight, outputPath, Runtime.getRuntime().availableProcessors());
            }
            // One bitmap the size of the source is handed to extractFrameSequence for decoded
            // frames.
            Bitmap bitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
            // 0.1 is the stroke width used when the outline is off or matches the fill.
            scaledOutlineWidth = 0.1F;
            if (captionText != null && !captionText.isEmpty()) {
                (encodeCaptionPaint = new TextPaint()).setAntiAlias(true);
                encodeCaptionPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                encodeCaptionPaint.setColor(captionColor);
                encodeCaptionPaint.setTextSize(captionSize * scaleFactor);
                if (outlineColor != 0 && outlineColor != captionColor) {
                    scaledOutlineWidth = outlineWidth * scaleFactor;
                }
            }
            // A null watermark is replaced by the app watermark here and stays in the field after
            // the run.
            if (watermarkText == null) {
                watermarkText = OmniApp.getWatermark();
            }
            (encodeWatermarkPaint = new TextPaint()).setColor(0x66FFFFFF);
            encodeWatermarkPaint.setTextSize(watermarkSize * scaleFactor);
            encodeWatermarkPaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD_ITALIC));
            encodeWatermarkPaint.setAntiAlias(true);
            encodeWatermarkPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            Rect watermarkBounds = new Rect();
            // Watermark bounds are measured once, because the text and paint do not change between
            // frames.
            encodeWatermarkPaint.getTextBounds(watermarkText, 0, watermarkText.length(), watermarkBounds);
            // Called once per extracted frame on the extraction path; throwing AbortException is
            // how a cancel stops extraction.
            GifPlayer2.FrameCallback frameCallback = (frame, index, total) -> {
                // isEncoding is checked both before and after the crop and scale, so a cancel
                // during that step is noticed before the frame is written.
                if (!this.isEncoding) {
                    throw new GifPlayer2.AbortException();
                }
                long cropStartTime = SystemClock.uptimeMillis();
                Bitmap cropped = Bitmap.createBitmap(frame, cropX, cropY, cropWidth, cropHeight);
                // Bitmap filtering is turned off only for the frame processed last: the final
                // index going forward, or index 0 in reverse order.
                Bitmap scaled = scaleBitmap(scaleFactor, cropped, reverseOrder ? index > 0 : index < total - 1);
                Log.d("GifEdit", String.format("Finish crop/scale frame %d, cost %dms", index,
                        SystemClock.uptimeMillis() - cropStartTime));
                if (!this.isEncoding) {
                    throw new GifPlayer2.AbortException();
                }
                showProgressDialog(getString(StringResourceIds.encode_frame_progress, index, total) + "\n\n"
                        + getString(StringResourceIds.encode_in_progress_donots));
                long encodeStartTime = SystemClock.uptimeMillis();
                TextPaint paint = this.encodeCaptionPaint;
                if (paint != null) {
                    drawCaption(scaled, captionText, paint, captionColor, outlineColor, this.scaledOutlineWidth,
                            (int) (captionPadding * scaleFactor), (int) (captionSize * scaleFactor));
                }
                drawWatermark(scaled, watermarkText, this.encodeWatermarkPaint, watermarkBounds);
                int format;
                // For still images in formats 0 to 2 the single frame is written at quality 100,
                // with JPEG as the fallback for format 0.
                if (player.isStaticImage() && (format = staticImageFormat) != 3) {
                    Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                    if (format == 1) {
                        compressFormat = Bitmap.CompressFormat.PNG;
                    } else if (format == 2) {
                        compressFormat = Bitmap.CompressFormat.WEBP;
                    }
                    try {
                        scaled.compress(compressFormat, 100, new FileOutputStream(outputPath));
                    } catch (java.io.FileNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    try {
                        // Every frame gets the same delay; the quantizer and dither indices come
                        // straight from the misc spinners.
                        this.encoder.connect(scaled, this.quantizerMethod, ditherMethod, 0, 0, frameDelay);
                    } catch (com.bilibili.burstlinker.GifEncodeException e) {
                        throw new RuntimeException(e);
                    }
                }
                long cost = SystemClock.uptimeMillis() - encodeStartTime;
                Log.d("GifEdit", String.format("Encoded frame %d, cost %dms", index, cost));
            };
            // Blocks until every sampled frame has gone through the callback or an exception ends
            // the extraction.
            player.extractFrameSequence(sampleInterval, manualSampleInterval, bitmap, frameCallback, isStreamingExtraction());
            // After a completed extraction the encoder is released and cleared so the finally
            // block does not release it a second time.
            if (this.isEncoding && !player.isStaticImage()) {
                this.encoder.release();
                this.encoder = null;
                // A second pass is needed only for options the encoder path does not handle; a
                // colour limit triggers it only at 256 or fewer, so the default 999 does not.
                if (grayscale || reverseOrder || abbaMode || maxColors <= 256 || optimizeLevel > 0 || lossyCompress) {
                    scheduleEditProgressRefresh();
                    GifEditor.Builder builder = GifEditor.newBuilder();
                    builder.setInput(outputPath);
                    builder.setGrayscale(grayscale);
                    builder.setMaxColors(maxColors);
                    builder.setReverse(reverseOrder);
                    builder.setAbbaMode(abbaMode);
                    builder.setLossy(lossyCompress);
                    builder.setOptimizeLevel(optimizeLevel);
                    int result = builder.execute();
                    if (result != 0) {
                        throw new EditError(result);
                    }
                }
            }
        } catch (GifPlayer2.AbortException e) {
            // A user cancel or an interrupt ends quietly: clearing isEncoding makes finishWork
            // delete the partial file without an error dialog.
            Log.d("GifEdit", "encodeInBackground: encode thread aborted according to user request.");
            isEncoding = false;
        } catch (InterruptedException e) {
            Log.d("GifEdit", "encodeInBackground: encode thread was interrupted.");
            isEncoding = false;
        } catch (EditError e) {
            // Code 2 from post-processing is treated as a quiet stop, and other codes show an
            // error.
            if (e.errorCode == 2) {
                isEncoding = false;
            } else {
                handleError(new Exception("Error during post processing..."));
            }
        } catch (Exception e) {
            handleError(e);
        } finally {
            // Releases the encoder if extraction ended early, so the native encoder is not left
            // open.
            BurstLinker linker = this.encoder;
            if (linker != null) {
                linker.release();
                this.encoder = null;
            }
            // The 100 ms pause before finishing is kept even when interrupted; the interruption is
            // only logged.
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Log.d("GifEdit", "Ignored");
            }
            finishWork(outputPath);
        }
    }

    /**
     * Outline width changes by 0.1 px per step, using double maths that is then rounded to float;
     * it never goes below 0.1.
     */
    private boolean onTouchOutlineWidthButton(View view, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_MOVE && event.getEventTime() - event.getDownTime() >= 1000L) {
            if (view.getId() == ViewIds.btn_caption_setting_size_increase) {
                double width = outlineWidth;
                outlineWidth = (float) (width + 0.1);
            } else {
                double width = outlineWidth;
                // The decrease is clamped after subtracting, so 0.15 becomes 0.1 rather than 0.05.
                if ((outlineWidth = (float) (width - 0.1)) < 0.1F) {
                    outlineWidth = 0.1F;
                }
            }
            captionSizeValue.setText(String.format("%.1f px", outlineWidth));
            updateCaption();
        }
        return false;
    }

    /**
     * Fills in timing values that are still 0 because the timing panel was never opened.
     */
    private void ensureTimingDefaults() {
        if (sampleInterval <= 0) {
            sampleInterval = getDefaultSampleInterval();
        }
        if (frameDelay <= 0) {
            frameDelay = getDefaultFrameDelay();
        }
    }

    /**
     * Makes the output folder if needed, fails with a RuntimeException if it cannot, and names the
     * file from local time down to milliseconds.
     */
    private String createOutputPath() {
        File dir = new File(outputDir);
        // mkdirs is attempted only when the folder is missing.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new RuntimeException("Cannot create output directory");
        }
        String extension;
        if (player.isStaticImage()) {
            int format = staticImageFormat;
            if (format != 3) {
                if (format == 0) {
                    extension = "jpg";
                } else if (format == 1) {
                    extension = "png";
                } else if (format == 2) {
                    extension = "webp";
                } else {
                    extension = "gif";
                }
            } else {
                extension = "gif";
            }
        } else {
            extension = "gif";
        }
        // The extension follows staticImageFormat only for still images; animated content always
        // gets gif.
        return String.format("%s/%s.%s", outputDir,
                new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault()).format(new Date()), extension);
    }

    /**
     * Runs last on the encode thread: it dismisses the dialog, deletes the output when the run was
     * cancelled or failed, and otherwise shows the result popup.
     */
    private void finishWork(String path) {
        dismissProgressDialog();
        // A false isEncoding at this point means cancel or error, so the file is removed and no
        // result is shown.
        if (!isEncoding) {
            if (new File(path).delete()) {
                Log.d("GifEdit", "Delete imcompleted work " + path);
            }
            path = null;
        }
        // The flag is reset here so a later pause or resume sees no work running.
        isEncoding = false;
        if (path != null) {
            showResultOnUiThread(path);
        }
    }

    /**
     * Polls native progress every 100 ms and reschedules itself only while the dialog is showing,
     * so dismissing the dialog ends the loop.
     */
    private void scheduleEditProgressRefresh() {
        mainHandler.postDelayed(() -> {
            Dialog dialog = this.progressDialog;
            if (dialog != null && dialog.isShowing()) {
                String text = getEditProgressText();
                this.progressDialog.setMessage(text);
                Log.d("GifEdit", "Refresh Gif editing progress = " + text);
                scheduleEditProgressRefresh();
            }
        }, 100L);
    }

    /**
     * Turns the native progress code into a label with counts: operation 20 at 3 of 10 reads as
     * the scale label followed by "3/10".
     */
    private String getEditProgressText() {
        GifEditor.Progress progress = GifEditor.getProgress();
        String operationName;
        switch (progress.operation) {
            case 0:
                operationName = getString(StringResourceIds.edit_progress_read);
                break;
            case 10:
                operationName = getString(StringResourceIds.edit_progress_crop);
                break;
            case 20:
                operationName = getString(StringResourceIds.edit_progress_scale);
                break;
            case 90:
                operationName = getString(StringResourceIds.edit_progress_write);
                break;
            case 30:
                operationName = getString(StringResourceIds.edit_progress_optimize_prepare);
                break;
            case 31:
                operationName = getString(StringResourceIds.edit_progress_optimize_work);
                break;
            default:
                operationName = "Unknown operation";
                break;
        }
        // Any operation code not listed shows "Unknown operation" with the counts.
        return String.format("%s %d/%d", operationName, progress.current, progress.total);
    }

    /**
     * Shows the colour label followed by the count, or "256+" when the limit is above 256.
     */
    private void updateMaxColorsText() {
        StringBuilder builder = new StringBuilder().append(getString(StringResourceIds.encode_settings_misc_colors));
        int colors = maxColors;
        // Values above 256 show as "256+" since they leave colours unlimited.
        String text = builder.append(colors <= 256 ? String.valueOf(colors) : "256+").toString();
        maxColorsTitle.setText(text);
    }

    /**
     * For videos this is one frame period: 30 fps gives 33 ms; other content uses the default
     * frame delay.
     */
    private int getDefaultSampleInterval() {
        if (!(player instanceof VideoFramePlayer)) {
            return getDefaultFrameDelay();
        }
        float fps = player.getFrameRate();
        // A declared frame rate of 0 or less falls back to the measured average.
        return (int) (1000.0F / (fps <= 0.0F ? player.getAverageFps() : fps));
    }

    /**
     * Does nothing before the clip panel exists; otherwise queues the polling runnable after the
     * given delay.
     */
    private void scheduleProgressUpdate(long delayMs) {
        TextView progressText = this.clipProgressText;
        if (progressText != null) {
            progressText.postDelayed(progressUpdater, delayMs);
        }
    }

    // Rounds the frame delay of the source to a multiple of 10 ms, at least 10 ms.
    private int getDefaultFrameDelay() {
        // Still images return 1 ms.
        if (player.isStaticImage()) {
            return 1;
        }
        if (!(player instanceof VideoFramePlayer)) {
            // For GIFs the default delay is the exact value from the content's frame rate, without
            // the 10 ms rounding applied to videos.
            return (int) (1000.0F / player.getAverageFps());
        }
        // Only video content reaches the rounding below, with the declared frame rate falling back
        // to the average.
        float fps = player.getFrameRate();
        if (fps <= 0.0F) {
            fps = player.getAverageFps();
        }
        int minDelay = 10;
        int delay;
        // The rate steps pick the next multiple of 10 above the frame period: 29.97 fps gives 40
        // ms and 24 fps gives 50 ms.
        if (fps >= 100.0F) {
            delay = 10;
        } else if (fps >= 50.0F) {
            delay = 20;
        } else {
            double fpsD = fps;
            if (fpsD >= 33.3333) {
                delay = 30;
            } else if (fps >= 25.0F) {
                delay = 40;
            } else if (fps >= 20.0F) {
                delay = 50;
            } else if (fpsD >= 16.6666) {
                delay = 60;
            } else if (fpsD >= 14.2857) {
                delay = 70;
            } else if (fpsD >= 12.5) {
                delay = 80;
            } else if (fpsD >= 11.1111) {
                delay = 90;
            } else if (fps >= 10.0F) {
                delay = 100;
            } else {
                // Below 10 fps the period is cut down to tens: 7.5 fps is 133 ms and becomes 130
                // ms.
                delay = (int) (1000.0F / fps) / 10 * 10;
            }
        }
        // Results under 10 ms are raised to 10 ms.
        return delay >= 10 ? delay : minDelay;
    }

    /**
     * Marks the pressed toolbar button as active by disabling it and darkening it, and restores
     * the button that was active before.
     */
    private void setActiveButton(View button) {
        View previous = activeButton;
        if (previous != null) {
            previous.setEnabled(true);
            activeButton.setBackgroundResource(DrawableIds.play_control_btn_bg_selector);
        }
        activeButton = button;
        button.setEnabled(false);
        activeButton.setBackgroundColor(Color.DKGRAY);
    }

    /**
     * Returns the same bitmap when the scale is 1, zero or negative; otherwise a new one, so
     * 320x240 at 0.5 becomes 160x120.
     */
    private static Bitmap scaleBitmap(float scale, Bitmap bitmap, boolean filter) {
        if (!(scale <= 0.0F) && scale != 1.0F) {
            return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), filter);
        }
        return bitmap;
    }

    /**
     * Shows start, end and length; 500 to 3000 ms gives a length of 2500 ms.
     */
    private void updateClipText(long clipMsLeft, long clipMsRight) {
        clipStartText.setText(getString(StringResourceIds.encode_settings_clip_start, StringUtils.formatDuration(clipMsLeft)));
        clipEndText.setText(getString(StringResourceIds.encode_settings_clip_end, StringUtils.formatDuration(clipMsRight)));
        clipDurationText.setText(getString(StringResourceIds.encode_settings_clip_duration,
                StringUtils.formatDuration(clipMsRight - clipMsLeft)));
    }

    /**
     * Prints the stack trace, shows a dialog on the UI thread, and clears isEncoding so finishWork
     * deletes the output.
     */
    private void handleError(Exception e) {
        e.printStackTrace();
        showErrorDialog(String.format("Error : %s\n%s", e.getMessage(), e.toString()));
        isEncoding = false;
    }

    /**
     * -1 marks an axis to skip, which lets each crop range bar refresh only its own labels.
     */
    private void updateCropText(int left, int top, int right, int bottom) {
        // The horizontal labels need both left and right; the vertical ones are refreshed whenever
        // top is not -1.
        if (left != -1 && right != -1) {
            cropLeftText.setText(getString(StringResourceIds.encode_settings_crop_left, left));
            cropRightText.setText(getString(StringResourceIds.encode_settings_crop_right, right));
            cropWidthText.setText(getString(StringResourceIds.encode_settings_crop_width, right - left));
        }
        if (top != -1) {
            cropTopText.setText(getString(StringResourceIds.encode_settings_crop_top, top));
            cropBottomText.setText(getString(StringResourceIds.encode_settings_crop_bottom, bottom));
            cropHeightText.setText(getString(StringResourceIds.encode_settings_crop_height, bottom - top));
        }
    }

    private void hideForceEncodeOption() {
        forceEncodeCheckBox.setVisibility(View.GONE);
        // Hides the checkbox and adds 24 dp to the colour slider's current right margin.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) maxColorSeekBar.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin,
                layoutParams.rightMargin + (int) ViewUtils.dpToPx(24.0F, getBaseContext()), layoutParams.bottomMargin);
    }

    // Videos are scaled down so that their longer side is at most 360 px by default.
    private void initDefaultScale() {
        if (!(player instanceof VideoFramePlayer)) {
            return;
        }
        // Example: a 1920x1080 video gives a factor of 360 / 1920 = 0.1875; videos with both sides
        // at 360 px or less keep scale 1.
        int longerSide = videoWidth;
        int height = videoHeight;
        if (longerSide <= height) {
            longerSide = height;
        }
        if (longerSide > 360) {
            scaleFactor = 360.0F / longerSide;
        }
    }

    /**
     * Shows the scale in percent together with the resulting cropped output size.
     */
    private void updateScaleText() {
        float croppedWidth = videoWidth * (cropRightFraction - cropLeftFraction);
        float factor = scaleFactor;
        int scaledHeight = (int) (videoHeight * (cropBottomFraction - cropTopFraction) * factor);
        // The percent shown is multiplied by the player's decode sample factor, while the sizes
        // use only scaleFactor; a 640x480 source at 0.5 with no crop shows 320 x 240.
        scaleTitle.setText(getString(StringResourceIds.encode_settings_scale_title, factor * 100.0F * player.getDecodeSampleFactor(),
                (int) (croppedWidth * factor), scaledHeight));
    }

    /**
     * Fills a misc spinner from an array resource and selects the stored index after attaching the
     * listener.
     */
    private void setupSpinner(int spinnerId, int arrayId, AdapterView.OnItemSelectedListener listener, int selection) {
        Spinner spinner = (Spinner) miscSettingsView.findViewById(spinnerId);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, arrayId, LayoutIds.spinner_textview);
        adapter.setDropDownViewResource(LayoutIds.spinner_dropdown_textview);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(listener);
        // The listener is attached before setSelection, so the listener is the only place the
        // fields change.
        spinner.setSelection(selection);
    }

    /**
     * Builds the misc panel on first use and refreshes, each time it opens, the options that
     * depend on whether direct editing is possible.
     */
    public void ClickBtnMiscSetting(View view) {
        if (miscSettingsView == null) {
            (miscSettingsView = ((ViewStub) findViewById(ViewIds.viewstub_misc_settings)).inflate())
                    .findViewById(ViewIds.btn_close).setOnClickListener(v -> onClickClosePanel(v));
            maxColorsTitle = (TextView) miscSettingsView.findViewById(ViewIds.text_max_color_title);
            (maxColorSeekBar = (SeekBar) miscSettingsView.findViewById(ViewIds.seekbar_max_color))
                    .setOnSeekBarChangeListener(this.maxColorListener);
            // With a max of 8, starting at the max gives 512 colours, which shows as "256+" and
            // means no limit.
            maxColorSeekBar.setMax(8);
            SeekBar seekBar = maxColorSeekBar;
            seekBar.setProgress(seekBar.getMax());
            (forceEncodeCheckBox = (CheckBox) miscSettingsView.findViewById(ViewIds.checkbox_force_encode))
                    .setOnCheckedChangeListener(this::onForceEncodeChanged);
            ((CheckBox) miscSettingsView.findViewById(ViewIds.checkbox_reverse_order)).setOnCheckedChangeListener(this::onReverseOrderChanged);
            ((CheckBox) miscSettingsView.findViewById(ViewIds.checkbox_abba_mode)).setOnCheckedChangeListener(this::onAbbaModeChanged);
            ((CheckBox) miscSettingsView.findViewById(ViewIds.checkbox_grayscale)).setOnCheckedChangeListener(this::onGrayscaleChanged);
            ((CheckBox) miscSettingsView.findViewById(ViewIds.checkbox_lossy_compress)).setOnCheckedChangeListener(this::onLossyCompressChanged);
            findViewById(ViewIds.btn_lossy_help).setOnClickListener(this::onClickMiscSettingHelpBtn);
            findViewById(ViewIds.btn_optimize_help).setOnClickListener(this::onClickMiscSettingHelpBtn);
            findViewById(ViewIds.btn_quantizer_help).setOnClickListener(this::onClickMiscSettingHelpBtn);
            findViewById(ViewIds.btn_dither_help).setOnClickListener(this::onClickMiscSettingHelpBtn);
            setupSpinner(ViewIds.spinner_flip, ArrayResources.pref_gif_encode_flip_options, spinnerListener, flipOption);
            setupSpinner(ViewIds.spinner_rotate, ArrayResources.pref_gif_encode_rotate_options, spinnerListener, rotateOption);
            setupSpinner(ViewIds.spinner_optimize_level, ArrayResources.gif_edit_optimize_levels, spinnerListener, optimizeLevel);
            setupSpinner(ViewIds.spinner_quantizer_method, ArrayResources.gif_encode_quantizer_methods, spinnerListener, quantizerMethod);
            setupSpinner(ViewIds.spinner_dither_method, ArrayResources.gif_encode_dither_methods, spinnerListener, ditherMethod);
            if (player instanceof VideoFramePlayer) {
                findViewById(ViewIds.layout_video_frame_extraction_mode).setVisibility(View.VISIBLE);
                setupSpinner(ViewIds.spinner_video_frame_extraction_mode, ArrayResources.video_frame_extraction_modes,
                        spinnerListener, videoFrameExtractionMode);
                findViewById(ViewIds.btn_video_frame_extraction_mode_help)
                        .setOnClickListener(this::onClickMiscSettingHelpBtn);
            }
        }
        // Quantizer and dither options are hidden when the native editor will run, since
        // editInBackground never passes them.
        miscSettingsView.findViewById(ViewIds.gif_ecode_misc_quant_dither_options)
                .setVisibility(canEditDirectly() ? View.GONE : View.VISIBLE);
        showPanel(miscSettingsView);
        setActiveButton(view);
        // The force-encode checkbox is only offered while direct editing would otherwise be
        // chosen.
        if (canEditDirectly()) {
            showForceEncodeOption();
        } else {
            hideForceEncodeOption();
        }
    }

    /**
     * Turning ABBA mode on unchecks reverse order, whose listener resets the direction to forward;
     * the line below then sets forward-and-back last, so that setting wins.
     */
    public void onAbbaModeChanged(CompoundButton button, boolean checked) {
        abbaMode = checked;
        if (checked) {
            ((CheckBox) miscSettingsView.findViewById(ViewIds.checkbox_reverse_order)).setChecked(false);
        }
        player.setPlayDirection(abbaMode ? GifPlayer2.PlayDirection.FORWARD_AND_BACKWARD : GifPlayer2.PlayDirection.FORWARD);
    }

    /**
     * Forcing encoding changes canEditDirectly, so the quantizer and dither options are shown or
     * hidden again right away.
     */
    public void onForceEncodeChanged(CompoundButton button, boolean checked) {
        forceEncode = checked;
        miscSettingsView.findViewById(ViewIds.gif_ecode_misc_quant_dither_options)
                .setVisibility(canEditDirectly() ? View.GONE : View.VISIBLE);
    }

    public void onGrayscaleChanged(CompoundButton button, boolean grayscale) {
        this.grayscale = grayscale;
    }

    public void onLossyCompressChanged(CompoundButton button, boolean lossyCompress) {
        this.lossyCompress = lossyCompress;
    }

    public void onReverseOrderChanged(CompoundButton button, boolean checked) {
        reverseOrder = checked;
        if (checked) {
            ((CheckBox) miscSettingsView.findViewById(ViewIds.checkbox_abba_mode)).setChecked(false);
        }
        player.setPlayDirection(reverseOrder ? GifPlayer2.PlayDirection.BACKWARD : GifPlayer2.PlayDirection.FORWARD);
    }

    @Override
    public void onTransformEnd() {
    }

    /**
     * After zoom the player redraws and the overlay bounds and text sizes are recomputed from the
     * new content scale.
     */
    @Override
    public void onScaleChanged(float scale) {
        player.redraw();
        cropReferenceView.setBounds(textureView.getContentDisplayBonds());
        updateCaption();
        updateWatermark();
    }

    /**
     * A user-entered watermark is saved through OmniApp and marks the watermark as edited, so
     * later caption edits no longer change it.
     */
    protected void onClickWatermark(View view) {
        new TextInputDialog(this, getString(StringResourceIds.encode_watermark), watermarkText, text -> {
            watermarkEdited = true;
            watermarkText = text;
            OmniApp.setWatermark(text);
            updateWatermark();
        }).show();
    }

    /**
     * Builds the caption panel once: the text box, colour buttons, three size modes sharing one
     * pair of +/- buttons, the clear button and the watermark button.
     */
    @SuppressLint("SetTextI18n")
    public void onClickBtnCaptionSetting(View view) {
        if (captionSettingsView == null) {
            (captionSettingsView = ((ViewStub) findViewById(ViewIds.viewstub_caption_settings)).inflate())
                    .findViewById(ViewIds.btn_close).setOnClickListener(v -> onClickClosePanel(v));
            AppCompatEditText editText = (AppCompatEditText) captionSettingsView.findViewById(ViewIds.edittext_caption_input);
            editText.addTextChangedListener(captionTextWatcher);
            captionSizeTitle = (TextView) captionSettingsView.findViewById(ViewIds.text_caption_setting_size_title);
            captionSizeValue = (TextView) captionSettingsView.findViewById(ViewIds.text_caption_setting_size_value);
            captionSettingsView.findViewById(ViewIds.btn_caption_font_color).setOnClickListener(v -> onClickCaptionColor(v));
            captionSettingsView.findViewById(ViewIds.btn_caption_outline_color).setOnClickListener(v -> onClickCaptionColor(v));
            // The +/- buttons start in font-size mode; each mode button swaps their touch
            // listeners and the shared title and value label.
            captionSettingsView.findViewById(ViewIds.btn_caption_setting_size_increase)
                    .setOnTouchListener((v, event) -> onTouchFontSizeButton(v, event));
            captionSettingsView.findViewById(ViewIds.btn_caption_setting_size_decrease)
                    .setOnTouchListener((v, event) -> onTouchFontSizeButton(v, event));
            // Each mode button re-points both +/- buttons, so only one value is changed at a time.
            captionSettingsView.findViewById(ViewIds.btn_caption_font_size).setOnClickListener(v -> {
                captionSizeTitle.setText(StringResourceIds.encode_settings_caption_font_size);
                captionSizeValue.setText(String.format("%d px", captionSize));
                captionSettingsView.findViewById(ViewIds.btn_caption_setting_size_increase)
                        .setOnTouchListener((button, event) -> onTouchFontSizeButton(button, event));
                captionSettingsView.findViewById(ViewIds.btn_caption_setting_size_decrease)
                        .setOnTouchListener((button, event) -> onTouchFontSizeButton(button, event));
            });
            captionSettingsView.findViewById(ViewIds.btn_caption_outline_width).setOnClickListener(v -> {
                captionSizeTitle.setText(StringResourceIds.encode_settings_caption_outline_width);
                captionSizeValue.setText(String.format("%.1f px", outlineWidth));
                captionSettingsView.findViewById(ViewIds.btn_caption_setting_size_increase)
                        .setOnTouchListener((button, event) -> onTouchOutlineWidthButton(button, event));
                captionSettingsView.findViewById(ViewIds.btn_caption_setting_size_decrease)
                        .setOnTouchListener((button, event) -> onTouchOutlineWidthButton(button, event));
            });
            captionSettingsView.findViewById(ViewIds.btn_caption_bottom_padding).setOnClickListener(v -> {
                captionSizeTitle.setText(StringResourceIds.encode_settings_caption_bottom_padding);
                captionSizeValue.setText(String.format("%d px", captionPadding));
                captionSettingsView.findViewById(ViewIds.btn_caption_setting_size_increase)
                        .setOnTouchListener((button, event) -> onTouchPaddingButton(button, event));
                captionSettingsView.findViewById(ViewIds.btn_caption_setting_size_decrease)
                        .setOnTouchListener((button, event) -> onTouchPaddingButton(button, event));
            });
            captionSettingsView.findViewById(ViewIds.btn_caption_clear).setOnClickListener(v -> editText.setText(""));
            (captionPaint = new TextPaint()).setAntiAlias(true);
            captionPaint.setColor(captionColor);
            captionPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            // The default size is based on the frame height: a twelfth of it for landscape or
            // square frames and a sixteenth for portrait; 1280x720 gives 60 px.
            int height = videoHeight;
            int size;
            if (height <= videoWidth) {
                size = height / 12;
            } else {
                size = height / 16;
            }
            captionSize = size;
            // Outline and padding follow from the size: 60 px gives a 2.0 px outline and 15 px
            // padding.
            outlineWidth = size / 30.0F;
            captionPadding = size / 4;
            captionPaint.setTextSize(size * textureView.getContentScale());
            captionSizeTitle.setText(StringResourceIds.encode_settings_caption_font_size);
            captionSizeValue.setText(String.format("%d px", captionSize));
            // The overlay is fitted again before any caption is drawn on it.
            cropReferenceView.setBounds(textureView.getContentDisplayBonds());
            captionSettingsView.findViewById(ViewIds.btn_caption_watermark).setOnClickListener(this::onClickWatermark);
        }
        showPanel(captionSettingsView);
        setActiveButton(view);
    }

    /**
     * One button applies or reverts the clip, depending on whether both bounds are set.
     */
    public void onClickClipSettingApplyOrRevert(View view) {
        long duration = this.clipDuration;
        // Revert clears the player's clip, resets the pins to the full range, locks nothing and
        // sets both bounds back to -1.
        if (clipStart != -1L && clipEnd != -1L) {
            player.setClipRange(0L, 0L);
            clipApplyButton.setImageResource(DrawableIds.vctrl_check);
            clipApplyButton.setVisibility(View.INVISIBLE);
            this.clipRangeBar.setEnabled(true);
            RangeBar rangeBar = this.clipRangeBar;
            rangeBar.setRangePinsByIndices(0, rangeBar.getTickCount() - 1);
            clipEnd = -1L;
            clipStart = -1L;
            updateClipText(0L, duration);
        } else {
            // Apply converts the pins to milliseconds: with 10000 ms and 100 ticks, a left index
            // of 20 gives 2000 ms and a right index of 79 gives 7900 ms.
            int tickCount = this.clipRangeBar.getTickCount();
            long startTicks = this.clipRangeBar.getLeftIndex() * duration;
            long ticks = tickCount;
            clipStart = startTicks / ticks;
            long end = clipEnd = duration * this.clipRangeBar.getRightIndex() / ticks;
            // The clip goes to the player for preview, and the range bar is disabled until it is
            // reverted.
            player.setClipRange(clipStart, end);
            clipApplyButton.setImageResource(DrawableIds.vctrl_restore);
            clipApplyButton.setVisibility(View.VISIBLE);
            this.clipRangeBar.setEnabled(false);
        }
    }

    /**
     * Shows a help dialog for the pressed help button; an unknown button leaves both ids at 0.
     */
    public void onClickMiscSettingHelpBtn(View view) {
        int id = view.getId();
        int titleId = 0;
        int messageId;
        if (id == ViewIds.btn_optimize_help) {
            titleId = StringResourceIds.encode_settings_misc_optimize;
            messageId = StringResourceIds.encode_settings_misc_help_optimize;
        } else if (view.getId() == ViewIds.btn_dither_help) {
            titleId = StringResourceIds.encode_settings_misc_dither;
            messageId = StringResourceIds.encode_settings_misc_help_dither;
        } else if (view.getId() == ViewIds.btn_quantizer_help) {
            titleId = StringResourceIds.encode_settings_misc_quantizer;
            messageId = StringResourceIds.encode_settings_misc_help_quantizer;
        } else if (view.getId() == ViewIds.btn_lossy_help) {
            titleId = StringResourceIds.encode_settings_misc_lossy_compress;
            messageId = StringResourceIds.encode_settings_misc_help_lossy_compress;
        } else if (view.getId() == ViewIds.btn_video_frame_extraction_mode_help) {
            titleId = StringResourceIds.encode_settings_misc_video_frame_extract_mode;
            messageId = StringResourceIds.encode_settings_misc_help_video_frame_extraction;
        } else {
            messageId = 0;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        builder.create().show();
    }

    /**
     * Padding is recomputed because the dimension resource and navigation bar height can change
     * with orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        updateRootPadding();
    }

    /**
     * Reads the file path and title from the intent, builds the views, shows a Glide thumbnail of
     * the intent's data until the player is ready, and picks the player type from the file kind.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mainHandler = new Handler();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Uri data = getIntent().getData();
        // The gif_path extra decides video or not; the intent data URI is only used for the
        // thumbnail.
        boolean isVideo = FileUtils.isVideoFile(gifPath = getIntent().getStringExtra("gif_path"));
        setContentView(LayoutIds.activity_gif_edit);
        rootView = findViewById(ViewIds.layout_root);
        cropReferenceView = (CropCaptionReferenceView) findViewById(ViewIds.crop_reference_view);
        (textureView = (ExTextureView) findViewById(ViewIds.texture_view)).setOnTransformListener(this);
        textureView.addOnLayoutChangeListener(this);
        textureView.setGestureListener(gestureListener, null);
        thumbnailView = (ImageView) findViewById(ViewIds.thumbnail_image);
        errorView = findViewById(ViewIds.error_image);
        loadingView = findViewById(ViewIds.loading_progress);
        contentInfoText = (TextView) findViewById(ViewIds.text_content_info);
        contentInfoDivider = findViewById(ViewIds.text_content_info_divider);
        // The thumbnail stays visible until player event 4 hides it.
        RequestBuilder thumbnailRequest = Glide.with(this).asBitmap();
        thumbnailRequest.load(data);
        ((RequestBuilder) thumbnailRequest.centerCrop()).into(thumbnailView);
        String title = getIntent().getStringExtra("gif_title");
        TextView titleView = (TextView) findViewById(ViewIds.textViewTitle);
        titleView.setText(title);
        titleView.setMovementMethod(new ScrollingMovementMethod());
        GifPlayer2 newPlayer;
        // Videos get VideoFramePlayer; everything else gets GifFramePlayer with downsampling
        // disabled.
        if (isVideo) {
            newPlayer = new VideoFramePlayer(this, textureView);
        } else {
            newPlayer = new GifFramePlayer(this, textureView, MediaConstants.DownsampleMode.NeverDownsample);
        }
        player = newPlayer;
        newPlayer.setListener(playerListener);
        player.setSource(Uri.fromFile(new File(gifPath)), title);
        player.setPlayWhenReady(true);
        textureView.setSurfaceTextureListener(new PlayerSurfaceListener(player));
        // prepare comes last, after the listener, source and surface listener are attached, so
        // early events are not missed.
        player.prepare();
    }

    /**
     * Cancels any running work before releasing the player and dismisses the result popup if there
     * is one.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling first makes the encode thread stop at its next check instead of working with
        // a released player.
        cancelEncoding();
        player.release();
        SnackbarMessage popup = this.resultPopup;
        if (popup != null) {
            popup.dismiss();
        }
    }

    /**
     * Re-fits the player, overlay and popup after a real size change of the texture view.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The first layout (old size of zero) and layouts with unchanged bounds are ignored.
        if (oldRight == 0 && oldBottom == 0
                || left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) {
            return;
        }
        player.onOrientationChanged();
        CropCaptionReferenceView referenceView = cropReferenceView;
        if (referenceView != null) {
            referenceView.setBounds(textureView.getContentDisplayBonds());
        }
        SnackbarMessage popup = this.resultPopup;
        if (popup != null) {
            popup.updateWindowLayout();
        }
    }

    /**
     * Playback is left alone while encoding, since the encode thread controls the player then.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!isEncoding) {
            player.pause();
        }
    }

    /**
     * Restores padding, restarts clip progress polling (which stops itself if the panel is
     * hidden), and resumes playback unless encoding.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateRootPadding();
        // Polling only runs once the clip panel exists, because scheduleProgressUpdate checks for
        // its label.
        scheduleProgressUpdate(0L);
        if (!isEncoding) {
            player.play();
        }
    }

    /**
     * Sets the side padding from a dimension resource and the bottom padding to the navigation bar
     * height; the top padding stays as it is.
     */
    public void updateRootPadding() {
        int padding = (int) getResources().getDimension(DimenResources.padding_full_horizon);
        Log.d("GifEdit", "onConfigurationChanged, new padding = " + padding);
        View root = this.rootView;
        // Bottom padding keeps content above the navigation bar.
        root.setPadding(padding, root.getPaddingTop(), padding, ViewUtils.getNavigationBarHeight(this));
    }

    // Error code returned by the native GIF editor; 2 means the work was cancelled.
    private static class EditError extends RuntimeException {
        /**
         * The value returned by GifEditor.execute, checked by both background paths.
         */
        int errorCode;

        EditError(int errorCode) {
            this.errorCode = errorCode;
        }
    }
}
