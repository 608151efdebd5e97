package com.zalvatro.omnigif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;

import com.bilibili.burstlinker.BurstLinker;
import com.zalvatro.omnigif.graphics.GifDecoder;
import com.zalvatro.omnigif.graphics.GifDecoderFactory;
import com.zalvatro.omnigif.player.GifPlayer2;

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

/** The editor opened on a GIF applies the chosen edit and shows the written result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifEditActivityTest {
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    static void clear(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    @Test
    public void applyWritesTheEditedGifAndShowsIt() throws Exception {
        File gif = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.gif");
        BurstLinker linker = new BurstLinker();
        linker.init(40, 20, gif.getPath());
        for (int color : COLORS) {
            Bitmap frame = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            linker.connect(frame, 0, 0, 100);
        }
        linker.release();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifEditActivity.class);
        intent.setData(Uri.fromFile(gif));
        intent.putExtra("gif_path", gif.getPath());
        intent.putExtra("gif_title", gif.getName());
        GifEditActivity activity = Robolectric.buildActivity(GifEditActivity.class, intent).setup().get();

        // There is no display here: the player gets the surface a TextureView would hand it.
        Field field = GifEditActivity.class.getDeclaredField("player");
        field.setAccessible(true);
        ((GifPlayer2) field.get(activity)).setSurface(
                ImageReader.newInstance(400, 200, PixelFormat.RGBA_8888, 2).getSurface());
        waitFor(() -> activity.findViewById(ViewIds.imageBtnApply).hasOnClickListeners());

        activity.findViewById(ViewIds.btn_misc_setting_group).performClick();
        ((CheckBox) activity.findViewById(ViewIds.checkbox_reverse_order)).setChecked(true);
        // The output folder is fixed when the class loads; earlier tests may have left files there.
        Field outputDir = GifEditActivity.class.getDeclaredField("outputDir");
        outputDir.setAccessible(true);
        File dir = new File((String) outputDir.get(null));
        clear(dir);
        activity.findViewById(ViewIds.imageBtnApply).performClick();
        Field popup = GifEditActivity.class.getDeclaredField("resultPopup");
        popup.setAccessible(true);
        waitFor(() -> {
            try {
                return popup.get(activity) != null && ShadowDialog.getLatestDialog().isShowing();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(1, dir.list().length);

        GifDecoder decoder = GifDecoderFactory.createDecoder(new File(dir, dir.list()[0]).getPath());
        assertNotNull(decoder);
        assertEquals(3, decoder.getNumOfFrames());
        for (int i = 0; i < 3; i++) {
            Bitmap frame = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
            decoder.setTime(decoder.getFrameTimeStampsArray()[i]);
            decoder.drawCurrentFrame(new Canvas(frame), 0, 0, null);
            assertEquals(Color.blue(COLORS[2 - i]), Color.blue(frame.getPixel(20, 10)), 8);
            assertEquals(Color.red(COLORS[2 - i]), Color.red(frame.getPixel(20, 10)), 8);
        }
    }
}
