package com.zalvatro.omnigif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;

import com.bilibili.burstlinker.BurstLinker;
import com.zalvatro.omnigif.graphics.GifDecoder;
import com.zalvatro.omnigif.graphics.GifDecoderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The frame editor opened from the main page drops a frame chosen for deletion from the saved GIF. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifFrameEditFragmentTest {
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    private static Object field(Object owner, String name) {
        try {
            Field field = GifFrameEditFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void frameMarkedForDeleteIsLeftOutOfTheSavedGif() throws Exception {
        File gif = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.gif");
        BurstLinker linker = new BurstLinker();
        linker.init(40, 20, gif.getPath());
        for (int color : COLORS) {
            Bitmap frame = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            linker.connect(frame, 0, 0, 100);
        }
        linker.release();
        GifMainActivity activity = Robolectric.buildActivity(GifMainActivity.class).setup().get();
        activity.openFile(gif.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        GifFrameEditFragment fragment =
                (GifFrameEditFragment) activity.getSupportFragmentManager().findFragmentById(ViewIds.content_main);
        waitFor(() -> fragment.recyclerView != null && fragment.recyclerView.getChildCount() == 3);

        // A long press selects the second frame and opens the frame actions.
        View item = fragment.recyclerView.getChildAt(1);
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        fragment.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        fragment.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ((ActionMode) field(fragment, "actionMode")).getMenu().performIdentifierAction(ViewIds.menu_edit_frame_delete, 0);
        shadowOf(Looper.getMainLooper()).idle();

        File dir = new File(MediaConstants.externalStorageDir + "/omnigif/_encoded/");
        GifEditActivityTest.clear(dir);
        shadowOf(activity).clickMenuItem(ViewIds.menu_edit_frame_applysave);
        waitFor(() -> field(fragment, "loader") != null);
        assertEquals(1, dir.list().length);
        GifDecoder decoder = GifDecoderFactory.createDecoder(new File(dir, dir.list()[0]).getPath());
        assertArrayEquals(new int[]{0, 100}, decoder.getFrameTimeStampsArray());
        int[] expected = {Color.RED, Color.BLUE};
        for (int i = 0; i < expected.length; i++) {
            Bitmap frame = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
            decoder.setTime(decoder.getFrameTimeStampsArray()[i]);
            decoder.drawCurrentFrame(new Canvas(frame), 0, 0, null);
            assertEquals(Color.red(expected[i]), Color.red(frame.getPixel(20, 10)), 8);
            assertEquals(Color.blue(expected[i]), Color.blue(frame.getPixel(20, 10)), 8);
        }
    }
}
