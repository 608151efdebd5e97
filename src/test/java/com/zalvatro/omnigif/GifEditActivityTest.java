/*
 * Runs the editor end to end. startEditor opens the main page and, through the app's own intent,
 * the editor on a file, closing the licence alert on each. openEditor then hands the player an
 * offscreen surface and reads where the editor writes. Each test sets panels with taps, drags and
 * reflection on private fields, presses Apply, and waits in real time while encoding runs off the
 * main thread. It then decodes the single output file to check its size, frame times and pixel
 * colours. Inputs are built on the spot: GIFs of solid frames, a still PNG, or a few bytes of MP4
 * head.
 */
package com.zalvatro.omnigif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.bilibili.burstlinker.BurstLinker;
import com.zalvatro.omnigif.graphics.GifDecoder;
import com.zalvatro.omnigif.graphics.GifDecoderFactory;
import com.zalvatro.omnigif.player.GifPlayer2;
import com.zalvatro.omnigif.player.VideoFramePlayer;
import com.zalvatro.rangebar.RangeBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The editor, opened from the main page on a file, saves what its panels set. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GifEditActivityTest {
    /** The pages' output folder; like the editor's, it is fixed when the class loads, in the storage of an earlier test. */
    static final File OUTPUT = new File(MediaConstants.externalStorageDir + "/omnigif/_encoded/");
    /**
     * Set by openEditor from the editor's static output folder, which it also empties so that each
     * test sees only its own result.
     */
    static File editorOutput;

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 3000 rounds of 10 ms real sleep plus 20 ms of looper time. Work on other threads
        // runs in real time, while its posted callbacks need the looper to move on. That gives at
        // most about 30 s before the final assertion fails.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    static void clear(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Deletes only the files directly inside; a failed delete is ignored and would
                // later show up as an extra file in assertOutput.
                file.delete();
            }
        }
    }

    /** A GIF of one solid frame per colour, each shown for delay ms. */
    static File makeGif(String name, int width, int delay, int... colors) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        BurstLinker linker = new BurstLinker();
        // Frames are half as high as they are wide, so a width of 40 gives 40 × 20.
        linker.init(width, width / 2, file.getPath());
        for (int color : colors) {
            Bitmap frame = Bitmap.createBitmap(width, width / 2, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            // Every frame sits at the origin with the same delay, so n colours give n frames
            // starting at 0, delay, 2 × delay ms and so on.
            linker.connect(frame, 0, 0, delay);
        }
        linker.release();
        return file;
    }

    /** The licence check refuses here: the user waits until Close is enabled and taps it. */
    static void closeLicenceAlert() {
        // Idles instead of drawing frames as AppStart does; three seconds of looper time is enough
        // for the close button here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The top showing dialog that holds a view of the given class (the licence alert may come back on top at any time). */
    static AlertDialog dialogWith(Class<?> type) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches from the most recent dialog down, so the topmost match wins over an older one
        // that is still showing.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && find(dialogs.get(i).getWindow().getDecorView(), type) != null) {
                return (AlertDialog) dialogs.get(i);
            }
        }
        throw new AssertionError("No dialog with a " + type.getSimpleName());
    }

    /** The showing dialog with the given message, or null. */
    static AlertDialog dialogSaying(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs stay in the shown list, so each one must be showing before its
            // message counts.
            TextView text = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
            if (text != null && message.contentEquals(text.getText())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T> T find(View view, Class<T> type) {
        // Depth-first with the parent before its children: the first match in view order is
        // returned, or null if none matches.
        if (type.isInstance(view)) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types text into the text prompt on screen and confirms it. */
    static void enterText(String text) {
        AlertDialog dialog = dialogWith(EditText.class);
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asserts the size, frame start times and centre colour of each frame of the one file in the output folder. */
    static void assertOutput(File dir, int width, int height, int[] times, int... colors) {
        // Requires exactly one file, so a leftover or a second output fails here before any
        // decoding.
        assertEquals(1, dir.list().length);
        GifDecoder decoder = GifDecoderFactory.createDecoder(new File(dir, dir.list()[0]).getPath());
        assertEquals(width, decoder.width());
        assertEquals(height, decoder.height());
        assertArrayEquals(times, decoder.getFrameTimeStampsArray());
        for (int i = 0; i < colors.length; i++) {
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Each frame is drawn at its own start time and read at the centre pixel; a tolerance
            // of 8 per channel allows small colour shifts from encoding.
            decoder.setTime(times[i]);
            decoder.drawCurrentFrame(new Canvas(frame), 0, 0, null);
            int pixel = frame.getPixel(width / 2, height / 2);
            assertEquals(Color.red(colors[i]), Color.red(pixel), 8);
            assertEquals(Color.green(colors[i]), Color.green(pixel), 8);
            assertEquals(Color.blue(colors[i]), Color.blue(pixel), 8);
        }
    }

    /** Starts the app, and from its main page the editor on the file, as the browser's "edit" does. */
    static GifEditActivity openEditor(File file) throws Exception {
        GifEditActivity activity = startEditor(file);
        // There is no display here: the player gets the surface a TextureView would hand it.
        Field field = GifEditActivity.class.getDeclaredField("player");
        field.setAccessible(true);
        ((GifPlayer2) field.get(activity)).setSurface(
                ImageReader.newInstance(400, 200, PixelFormat.RGBA_8888, 2).getSurface());
        // Apply gets its listener only once the editor has wired its panels after loading the
        // file, so this marks the editor as ready.
        waitFor(() -> activity.findViewById(ViewIds.imageBtnApply).hasOnClickListeners());
        Field outputDir = GifEditActivity.class.getDeclaredField("outputDir");
        outputDir.setAccessible(true);
        // get(null) reads a static field, whose value is a path string.
        editorOutput = new File((String) outputDir.get(null));
        clear(editorOutput);
        return activity;
    }

    /** Starts the app, and from its main page the editor on the file, each behind its licence alert. */
    static GifEditActivity startEditor(File file) {
        GifMainActivity main = Robolectric.buildActivity(GifMainActivity.class).setup().get();
        closeLicenceAlert();
        // The same call the app makes for editing, so the intent carries the path, a file Uri and
        // the name exactly as the app builds them.
        OmniApp.getInstance().startGifActivity(main, file.getPath(), Uri.fromFile(file), file.getName());
        // getNextStartedActivity takes the intent out of the main activity's queue of started
        // activities.
        GifEditActivity activity = Robolectric.buildActivity(GifEditActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        closeLicenceAlert();
        return activity;
    }

    /** Drags a RangeBar's pin from one tick to another with the finger. */
    static void drag(RangeBar bar, int from, int to) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The ends of the bar lie 16 dp inside its edges, which is 32 px at xhdpi. For example, a
        // 400 px bar with 101 ticks has (400 - 64) / 100 = 3.36 px per tick, so tick 25 lands at
        // 32 + 84 = 116 px.
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, bar.getResources().getDisplayMetrics());
        float step = (bar.getWidth() - 2 * margin) / (bar.getTickCount() - 1);
        // The finger goes one margin above the bottom edge of the bar.
        float y = bar.getHeight() - margin;
        long now = SystemClock.uptimeMillis();
        // Down on the start tick, one move straight to the end tick, then up there, 50 ms apart.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, margin + from * step, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, margin + to * step, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, margin + to * step, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object field(Object owner, String name) {
        try {
            // Looks only in the object's own class, not in its superclasses, and turns any
            // reflection failure into a test failure.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps Apply and waits for the result popup, which plays the written file. */
    static void applyAndWaitForResult(GifEditActivity activity) throws Exception {
        activity.findViewById(ViewIds.imageBtnApply).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> field(activity, "resultPopup") != null && ShadowDialog.getLatestDialog().isShowing());
        // The result popup has a player of its own, which also needs a surface before it can
        // report playing.
        GifPlayer2 preview = (GifPlayer2) field(field(activity, "resultPopup"), "player");
        preview.setSurface(ImageReader.newInstance(400, 200, PixelFormat.RGBA_8888, 2).getSurface());
        waitFor(() -> preview.isPlaying());
    }

    @Test
    public void panelsClipCropFpsScaleAndReverseShapeTheSavedGif() throws Exception {
        // Four 100 ms frames of 40 × 20 (red, green, blue and yellow) over 400 ms.
        GifEditActivity activity = openEditor(makeGif("in.gif", 40, 100, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW));

        // Clip: the left pin to a quarter of 400 ms, then the apply button.
        activity.findViewById(ViewIds.btn_clip_setting_group).performClick();
        // A quarter of 400 ms is 100 ms, which drops the red frame and leaves green, blue and
        // yellow.
        drag(activity.findViewById(ViewIds.rangebar_clip), 0, 25);
        activity.findViewById(ViewIds.btn_clip_setting_apply_revert).performClick();
        // Crop: the right pin to the middle.
        activity.findViewById(ViewIds.btn_crop_setting_group).performClick();
        // Moving the right pin to the middle halves the width, giving a 20 × 20 crop.
        drag(activity.findViewById(ViewIds.rangebar_crop_left_right), 99, 49);
        // FPS: frame delay set by hand to 50 ms.
        activity.findViewById(ViewIds.btn_fps_setting_group).performClick();
        ((Switch) activity.findViewById(ViewIds.switch_auto_frame_delay)).setChecked(false);
        ((SeekBar) activity.findViewById(ViewIds.seekBar_frame_delay)).setProgress(4);
        // Scale: 50 %.
        activity.findViewById(ViewIds.btn_scale_setting_group).performClick();
        // 50 % of 20 × 20 is 10 × 10, the size assertOutput expects.
        drag(activity.findViewById(ViewIds.rangebar_scale), 99, 49);
        // Misc: reverse.
        activity.findViewById(ViewIds.btn_misc_setting_group).performClick();
        ((CheckBox) activity.findViewById(ViewIds.checkbox_reverse_order)).setChecked(true);

        applyAndWaitForResult(activity);
        // Three frames 50 ms apart, in reverse order: yellow, blue, green.
        assertOutput(editorOutput, 10, 10, new int[]{0, 50, 100}, Color.YELLOW, Color.BLUE, Color.GREEN);
    }

    /** Pixels in the bottom band [left, right) whose colour is far from the given one. */
    static int differing(Bitmap frame, int color, int left, int right) {
        int count = 0;
        for (int x = left; x < right; x++) {
            // Only the lower half of each column is scanned, where these tests look for caption
            // and watermark.
            for (int y = frame.getHeight() / 2; y < frame.getHeight(); y++) {
                int pixel = frame.getPixel(x, y);
                // A pixel counts when its summed channel difference passes 48, for example a
                // difference of 17 on each of the three channels.
                count += Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
                        + Math.abs(Color.blue(pixel) - Color.blue(color)) > 48 ? 1 : 0;
            }
        }
        return count;
    }

    /** Touches a seek bar at its left end, as a user drags it to zero. */
    private static void touchStart(SeekBar bar) {
        long now = SystemClock.uptimeMillis();
        // paddingLeft is where the track starts, so this touch maps to progress 0.
        float x = bar.getPaddingLeft(), y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void captionInThePickedColourAndWatermarkAreDrawnOnEachFrame() throws Exception {
        // A 240 × 120 GIF with a red frame and then a green one, wide enough for the caption text.
        GifEditActivity activity = openEditor(makeGif("in.gif", 240, 100, Color.RED, Color.GREEN));
        activity.findViewById(ViewIds.btn_caption_setting_group).performClick();
        ((EditText) activity.findViewById(ViewIds.edittext_caption_input)).setText("Hello");
        // Font colour: red and green bars to zero leave blue.
        activity.findViewById(ViewIds.btn_caption_font_color).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = dialogWith(SeekBar.class);
        touchStart(picker.findViewById(ViewIds.color_picker_bar_R));
        touchStart(picker.findViewById(ViewIds.color_picker_bar_G));
        // Confirms the picked colour as the caption's font colour.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(ViewIds.btn_caption_watermark).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        enterText("mark");

        applyAndWaitForResult(activity);
        // The centre pixels stay red and green, so neither the caption nor the watermark covers
        // the exact centre.
        assertOutput(editorOutput, 240, 120, new int[]{0, 100}, Color.RED, Color.GREEN);
        // No time is set, so this draws the frame the new decoder starts on.
        GifDecoder decoder = GifDecoderFactory.createDecoder(new File(editorOutput, editorOutput.list()[0]).getPath());
        Bitmap frame = Bitmap.createBitmap(240, 120, Bitmap.Config.ARGB_8888);
        decoder.drawCurrentFrame(new Canvas(frame), 0, 0, null);
        int blue = 0;
        // Counts pixels in the middle third of the lower half with high blue and low red; neither
        // the red nor the green background can qualify, so only the caption counts.
        for (int x = 80; x < 160; x++) {
            for (int y = 60; y < 120; y++) {
                blue += Color.blue(frame.getPixel(x, y)) > 128 && Color.red(frame.getPixel(x, y)) < 128 ? 1 : 0;
            }
        }
        assertTrue(blue > 0);
        // The bottom-right 40 px strip must differ from red somewhere, which shows the watermark
        // is drawn there.
        assertTrue(differing(frame, Color.RED, 200, 240) > 0);
    }

    @Test
    public void stillImageIsSavedInTheChosenFormatWithTheDefaultWatermark() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.png");
        Bitmap image = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG at any quality is lossless, so the input keeps its exact blue.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        GifEditActivity activity = openEditor(png);
        // A still image has no time span, so its clip panel is hidden.
        assertEquals(View.GONE, activity.findViewById(ViewIds.btn_clip_setting_group).getVisibility());

        activity.findViewById(ViewIds.imageBtnApply).performClick();
        // For this image Apply first asks for an output format in a list dialog.
        AlertDialog formats = dialogWith(ListView.class);
        // Picks the entry at index 1, which the next assertions expect to give a .png file.
        formats.getListView().performItemClick(null, 1, 1);
        formats.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> field(activity, "resultPopup") != null);
        assertTrue(editorOutput.list()[0].endsWith(".png"));
        Bitmap saved = BitmapFactory.decodeFile(new File(editorOutput, editorOutput.list()[0]).getPath());
        // An exact match: the still image is saved without the colour shifts allowed for GIF
        // frames.
        assertEquals(Color.BLUE, saved.getPixel(200, 100));
        // Looks for the default watermark in the right quarter of the lower half.
        assertTrue(differing(saved, Color.BLUE, 300, 400) > 0);
    }

    @Test
    public void cancelStopsTheEncodingAndDeletesThePartialFile() throws Exception {
        int[] colors = new int[40];
        for (int i = 0; i < colors.length; i++) {
            // Forty distinct colours, 6 apart in red and in green, so no two frames are the same.
            colors[i] = Color.rgb(i * 6, 255 - i * 6, 128);
        }
        // Forty 400 × 200 frames at 50 ms each, a large input whose encoding is cancelled mid-way
        // below.
        GifEditActivity activity = openEditor(makeGif("long.gif", 400, 50, colors));
        activity.findViewById(ViewIds.btn_misc_setting_group).performClick();
        ((CheckBox) activity.findViewById(ViewIds.checkbox_force_encode)).setChecked(true);
        // The panel leaves less room to the preview, and the player decodes the large GIF again for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        GifPlayer2 player = (GifPlayer2) field(activity, "player");
        // Waits for the player to reach this state again after the panel change, before Apply is
        // tapped.
        waitFor(() -> player.getPlaybackState() == 3);

        activity.findViewById(ViewIds.imageBtnApply).performClick();
        waitFor(() -> field(activity, "progressDialog") != null && ((Dialog) field(activity, "progressDialog")).isShowing());
        ((AlertDialog) field(activity, "progressDialog")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !((Dialog) field(activity, "progressDialog")).isShowing());
        // The output folder is empty, so the partial file was removed, and no result popup was
        // made.
        assertEquals(0, editorOutput.list().length);
        assertEquals(null, field(activity, "resultPopup"));
    }

    @Test
    public void videoGoesToExoPlayerWhichHasNoDecoderHere() throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // Only a few bytes, enough for detection by content but not a playable video.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        // Uses startEditor rather than openEditor, which would wait for an Apply listener that
        // this case never gets.
        GifEditActivity activity = startEditor(video);
        assertTrue(field(activity, "player") instanceof VideoFramePlayer);
        // Without a video decoder the player reports its error: the editor shows it and wires no panel.
        waitFor(() -> activity.findViewById(ViewIds.error_image).getVisibility() == View.VISIBLE);
        assertFalse(activity.findViewById(ViewIds.imageBtnApply).hasOnClickListeners());
    }
}
