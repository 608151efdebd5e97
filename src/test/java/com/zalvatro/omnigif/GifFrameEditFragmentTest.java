/*
 * Opens the frame editor on a four-frame GIF through the main activity and makes each kind of edit
 * through the grid's long-press actions and the menu. It then saves and decodes the single output
 * file to check which frames, delays, caption and watermark came out. Every step drives the UI and
 * then idles the main looper, so the edits are applied in the order they are made. Leaving the
 * editor with Back and confirming must delete the directory of extracted frames and empty the
 * fragment's frame list.
 */
package com.zalvatro.omnigif;

import static com.zalvatro.omnigif.GifEditActivityTest.OUTPUT;
import static com.zalvatro.omnigif.GifEditActivityTest.closeLicenceAlert;
import static com.zalvatro.omnigif.GifEditActivityTest.dialogWith;
import static com.zalvatro.omnigif.GifEditActivityTest.differing;
import static com.zalvatro.omnigif.GifEditActivityTest.enterText;
import static com.zalvatro.omnigif.GifEditActivityTest.field;
import static com.zalvatro.omnigif.GifEditActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zalvatro.omnigif.graphics.GifDecoder;
import com.zalvatro.omnigif.graphics.GifDecoderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/** The frame editor, opened from the main page on a GIF, saves the frames and delays left after the user's edits. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifFrameEditFragmentTest {
    /**
     * Four distinct frame colours let each output frame be matched to its source frame by colour
     * alone.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.BLACK};

    /** Long-presses a frame of the grid and taps an item of the frame actions that open. */
    private static void frameAction(GifFrameEditFragment fragment, int index, int action) {
        // The child index is used as the frame index, which holds while all four frames are laid
        // out in the grid.
        View item = fragment.recyclerView.getChildAt(index);
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        fragment.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for a second of looper time before lifting passes the long-press timeout, so the
        // press opens the frame actions instead of acting as a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        fragment.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ((ActionMode) field(fragment, "actionMode")).getMenu().performIdentifierAction(action, 0);
        // Idling after the menu action lets whatever it posts, such as a dialog or a grid refresh,
        // run before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editedFramesDelaysCaptionAndWatermarkAreSavedAndLeavingClearsTheFrames() throws Exception {
        File gif = GifEditActivityTest.makeGif("in.gif", 240, 100, COLORS);
        GifMainActivity activity = Robolectric.buildActivity(GifMainActivity.class).setup().get();
        closeLicenceAlert();
        activity.openFile(gif.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        GifFrameEditFragment fragment =
                (GifFrameEditFragment) activity.getSupportFragmentManager().findFragmentById(ViewIds.content_main);
        // Frames are extracted in the background, so the test waits until all four grid cells
        // exist before pressing any of them.
        waitFor(() -> fragment.recyclerView != null && fragment.recyclerView.getChildCount() == 4);

        // Indices stay those of the source frames even after a delete: frame 3 is deleted and
        // restored after frame 1 is gone, so the saved GIF keeps frames 0, 2 and 3.
        frameAction(fragment, 1, ViewIds.menu_edit_frame_delete);
        frameAction(fragment, 3, ViewIds.menu_edit_frame_delete);
        frameAction(fragment, 3, ViewIds.menu_edit_frame_restore);
        // The delay dialog's bar moved one step (10 ms) to the right: 110 ms.
        frameAction(fragment, 2, ViewIds.menu_edit_frame_delay);
        AlertDialog delay = dialogWith(SeekBar.class);
        SeekBar bar = delay.findViewById(ViewIds.dialog_seekbar_bar);
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Confirming with the positive button stores the new delay on frame 2.
        delay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frameAction(fragment, 0, ViewIds.menu_edit_frame_caption);
        // The caption action and the watermark menu item each open a text dialog that enterText
        // fills and confirms.
        enterText("Caption");
        shadowOf(activity).clickMenuItem(ViewIds.menu_edit_watermark);
        enterText("mark");

        OUTPUT.mkdirs();
        // Clearing the output directory first makes the single file found there the one this save
        // wrote.
        GifEditActivityTest.clear(OUTPUT);
        shadowOf(activity).clickMenuItem(ViewIds.menu_edit_frame_applysave);
        waitFor(() -> field(fragment, "loader") != null);
        assertEquals(1, OUTPUT.list().length);
        GifDecoder decoder = GifDecoderFactory.createDecoder(new File(OUTPUT, OUTPUT.list()[0]).getPath());
        // Timestamps add up the delays: frame 0 keeps its 100 ms, so frame 2 starts at 100, and
        // frame 2's 110 ms puts frame 3 at 100 + 110 = 210.
        assertArrayEquals(new int[]{0, 100, 210}, decoder.getFrameTimeStampsArray());
        int[] expected = {Color.RED, Color.BLUE, Color.BLACK};
        for (int i = 0; i < expected.length; i++) {
            Bitmap frame = Bitmap.createBitmap(240, 120, Bitmap.Config.ARGB_8888);
            decoder.setTime(decoder.getFrameTimeStampsArray()[i]);
            decoder.drawCurrentFrame(new Canvas(frame), 0, 0, null);
            // Only red and blue are compared, since they alone tell red (255, 0), blue (0, 255)
            // and black (0, 0) apart; the tolerance of 8 allows small colour shifts in the saved
            // GIF.
            assertEquals(Color.red(expected[i]), Color.red(frame.getPixel(120, 30)), 8);
            assertEquals(Color.blue(expected[i]), Color.blue(frame.getPixel(120, 30)), 8);
            // The caption is centred at the bottom of the first frame only; the watermark at the right of each.
            assertEquals(i == 0, differing(frame, expected[i], 80, 160) > 0);
            assertTrue(differing(frame, expected[i], 200, 240) > 0);
        }

        // Back asks before the extracted frames are thrown away.
        File frames = new File(fragment.frames.get(0).sourcePath).getParentFile();
        assertTrue(frames.exists());
        String quit = activity.getString(StringResourceIds.quit_frame_editing);
        // The user closes the drawer if it shows (at once: Robolectric draws no frames to run its animation).
        ((DrawerLayout) activity.findViewById(ViewIds.drawer_layout)).closeDrawer(Gravity.START, false);
        activity.onBackPressed();
        GifEditActivityTest.dialogSaying(quit)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test polls until that directory is gone, then requires the frame list to be empty as
        // well.
        waitFor(() -> !frames.exists());
        assertFalse(fragment.frames.size() > 0);
    }
}
