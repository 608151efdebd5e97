/*
 * Builds small animated GIFs in memory with Glide's AnimatedGifEncoder and decodes them with
 * GifDecoderFactory. The tests then check the decoder's file type, size, frame count, timestamps,
 * duration, sample factor and drawn pixels. makeGif makes three solid frames. decode wraps the
 * bytes in a stream. pixelAt seeks the decoder to a time and draws the current frame onto a fresh
 * bitmap. Robolectric's native graphics mode is used so Bitmap and Canvas hold real pixels that
 * can be read back.
 */
package com.zalvatro.omnigif.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;
import com.zalvatro.omnigif.MediaConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** GIFs made here with Glide's encoder decode to their frames, delays and pixels. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifDecoderTest {

    /**
     * COLORS and DELAYS are read at the same index: frame i is filled with COLORS[i] and lasts
     * DELAYS[i] ms. The frames therefore start at 0, 100 and 300 ms and the animation lasts 350
     * ms.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};
    private static final int[] DELAYS = {100, 200, 50};

    /**
     * Each frame is size by size pixels and is added in order. setRepeat(0) asks the encoder for
     * an endlessly looping GIF. finish() runs before toByteArray so the stream holds the complete
     * file.
     */
    private static byte[] makeGif(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.start(out);
        encoder.setRepeat(0);
        for (int i = 0; i < COLORS.length; i++) {
            Bitmap frame = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            frame.eraseColor(COLORS[i]);
            // A white corner pixel shows that frames are not read upside down or mirrored.
            frame.setPixel(0, 0, Color.WHITE);
            encoder.setDelay(DELAYS[i]);
            encoder.addFrame(frame);
        }
        encoder.finish();
        return out.toByteArray();
    }

    private static GifDecoder decode(byte[] gif, int displaySize, MediaConstants.DownsampleMode mode) {
        // One displaySize is given for both width and height. With DownsampleAndReload, an image
        // larger than the display is decoded smaller: a 64 px image on a 16 px display gives a
        // factor of 0.25.
        return GifDecoderFactory.createFromStream(new ByteArrayInputStream(gif), -1, displaySize, displaySize, mode);
    }

    /** Draws the frame showing at timeMs and returns the pixel at (x, y). */
    private static int pixelAt(GifDecoder decoder, int timeMs, int x, int y) {
        // The target bitmap uses the decoder's reported size, which is the decoded size. So x and
        // y are in decoded pixels, not in the file's pixels.
        Bitmap target = Bitmap.createBitmap(decoder.width(), decoder.height(), Bitmap.Config.ARGB_8888);
        decoder.setTime(timeMs);
        decoder.drawCurrentFrame(new Canvas(target), 0, 0, null);
        return target.getPixel(x, y);
    }

    /**
     * Only red, green and blue are compared, each within 8. GIF encoding maps colours onto a
     * palette and may shift them slightly, and alpha is not checked.
     */
    private static void assertColor(int expected, int actual) {
        assertEquals(Color.red(expected), Color.red(actual), 8);
        assertEquals(Color.green(expected), Color.green(actual), 8);
        assertEquals(Color.blue(expected), Color.blue(actual), 8);
    }

    @Test
    public void fullResolutionGifGivesFramesDelaysAndPixels() {
        // A 16 px image on a 4 px display with NeverDownsample keeps a factor of 1 and a width of
        // 16.
        GifDecoder decoder = decode(makeGif(16), 4, MediaConstants.DownsampleMode.NeverDownsample);

        assertEquals(GifDecoder.TYPE_GIF, decoder.getFileType());
        assertEquals(16, decoder.width());
        assertEquals(3, decoder.getNumOfFrames());
        assertEquals(1f, decoder.decodeSampleFactor(), 0f);
        // Each timestamp is the sum of the earlier delays: 0, then 100, then 100 + 200 = 300. The
        // duration adds the last delay of 50, giving 350.
        assertArrayEquals(new int[]{0, 100, 300}, decoder.getFrameTimeStampsArray());
        assertEquals(350, decoder.duration());
        // Frame 1 must report a defaultPosition of 200, which equals DELAYS[1] and not its start
        // time of 100.
        assertEquals(200, decoder.getFrameInformation(1).defaultPosition);
        // Forward, then back to an earlier frame, which restarts decoding from the first.
        assertColor(Color.BLUE, pixelAt(decoder, 300, 8, 8));
        // 299 ms still lies in the green frame, which runs from 100 to 300 ms. At 150 ms the
        // corner pixel is white, because every frame has a white (0, 0). At 0 ms the far corner
        // (15, 15) is red.
        assertColor(Color.GREEN, pixelAt(decoder, 299, 8, 8));
        assertColor(Color.WHITE, pixelAt(decoder, 150, 0, 0));
        assertColor(Color.RED, pixelAt(decoder, 0, 15, 15));
    }

    @Test
    public void downsampledGifDecodesSmallerFramesAndSharpRegions() throws Exception {
        // 64 px on a 16 px display: frames are decoded at a quarter, 16 px.
        GifDecoder decoder = decode(makeGif(64), 16, MediaConstants.DownsampleMode.DownsampleAndReload);

        // 64 px on a 16 px display is a ratio of 4, so the factor is 1/4. Width and height are
        // reported at the decoded 16 px.
        assertEquals(0.25f, decoder.decodeSampleFactor(), 0f);
        assertEquals(16, decoder.width());
        assertEquals(16, decoder.height());
        assertEquals(3, decoder.getNumOfFrames());
        assertEquals(350, decoder.duration());
        // 120 ms falls in the green frame (100 to 300 ms) and 340 ms in the blue one (300 to 350
        // ms). The blue frame stays current for the region read below.
        assertColor(Color.GREEN, pixelAt(decoder, 120, 10, 10));
        assertColor(Color.BLUE, pixelAt(decoder, 340, 15, 15));

        // A region is read again at full resolution, in the file's pixels.
        BitmapFactory.Options ops = new BitmapFactory.Options();
        // The Rect is given in the file's 64 px coordinates, and inSampleSize 1 asks for full
        // resolution. So the region comes back 32 by 16 rather than 8 by 4. Its white (0, 0) next
        // to a blue (1, 1) shows the single white pixel was not blended with its neighbours.
        ops.inSampleSize = 1;
        Bitmap corner = decoder.getRegionOfCurrentFrame(new Rect(0, 0, 32, 16), ops);
        assertEquals(32, corner.getWidth());
        assertEquals(16, corner.getHeight());
        assertColor(Color.WHITE, corner.getPixel(0, 0));
        assertColor(Color.BLUE, corner.getPixel(1, 1));
    }

    @Test
    public void undecodableDataGivesNoDecoder() {
        // The six bytes of a GIF signature followed by only two zero bytes cannot hold the rest of
        // a GIF header. The factory must return null for this instead of throwing.
        assertNull(decode(new byte[]{'G', 'I', 'F', '8', '9', 'a', 0, 0}, 0, MediaConstants.DownsampleMode.NeverDownsample));
    }
}
