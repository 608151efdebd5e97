package com.zalvatro.omnigif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListView;

import com.bilibili.burstlinker.BurstLinker;
import com.zalvatro.omnigif.graphics.GifDecoder;
import com.zalvatro.omnigif.graphics.GifDecoderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** GIFs handed to the merge page from the main page are merged into one by its primary button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifMergeFragmentTest {
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    private static File makeGif(String name, int color, int delay) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        BurstLinker linker = new BurstLinker();
        linker.init(40, 20, file.getPath());
        Bitmap frame = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        linker.connect(frame, 0, 0, delay);
        linker.release();
        return file;
    }

    @Test
    public void handedGifsAreMergedInOrder() throws Exception {
        File[] files = {makeGif("a.gif", Color.RED, 200), makeGif("b.gif", Color.BLUE, 300)};
        GifMainActivity activity = Robolectric.buildActivity(GifMainActivity.class).setup().get();
        boolean[] done = {false};
        activity.mergeGifFiles(files, () -> done[0] = true);
        waitFor(() -> done[0]);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(ViewIds.merge_list);
        assertEquals(2, list.getAdapter().getCount());

        File dir = new File(MediaConstants.externalStorageDir + "/omnigif/_encoded/");
        GifEditActivityTest.clear(dir);
        activity.findViewById(ViewIds.primary_fab).performClick();
        // The merge ends with its progress dialog replaced by the preview of the result.
        GifMergeFragment fragment =
                (GifMergeFragment) activity.getSupportFragmentManager().findFragmentById(ViewIds.content_main);
        Field progressField = GifMergeFragment.class.getDeclaredField("progressDialog");
        progressField.setAccessible(true);
        waitFor(() -> {
            try {
                Dialog progress = (Dialog) progressField.get(fragment);
                return progress != null && !progress.isShowing() && ShadowDialog.getLatestDialog() != progress
                        && ShadowDialog.getLatestDialog().isShowing();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(1, dir.list().length);
        GifDecoder decoder = GifDecoderFactory.createDecoder(new File(dir, dir.list()[0]).getPath());
        assertArrayEquals(new int[]{0, 200}, decoder.getFrameTimeStampsArray());
        assertEquals(500, decoder.duration());
    }
}
