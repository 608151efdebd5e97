/*
 * Checks GifEditor's static operations and its builder on small GIFs that BurstLinker writes into
 * a temporary folder. Each result is read back with GifDecoder, then its size, sampled pixel
 * colours and frame start times are compared. makeGif() gives four 40x20 frames whose left halves
 * are red, green, blue and yellow, with delays of 100 to 400 ms. Their start times are the running
 * sums 0, 100, 300 and 600, and the total duration is 1000 ms. The abort test runs an edit on a
 * second thread and watches GifEditor's shared Progress object.
 */
package com.zalvatro.omnigif.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.bilibili.burstlinker.BurstLinker;
import com.zalvatro.omnigif.graphics.GifDecoder;
import com.zalvatro.omnigif.graphics.GifDecoderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** GifEditor's rules on GIFs written here with the BurstLinker stand-in and read back with GifDecoder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifEditorTest {
    // Frame i is 40x20: its left half has COLORS[i], its right half is white.
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
    /**
     * Frame delays in milliseconds; each frame starts at the sum of the delays before it.
     */
    private static final int[] DELAYS = {100, 200, 300, 400};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String makeGif() throws Exception {
        String path = new File(folder.getRoot(), "in.gif").getPath();
        BurstLinker linker = new BurstLinker();
        // init must come before any connect, and release ends the file; frames connected after
        // release would not be written.
        linker.init(40, 20, path);
        for (int i = 0; i < COLORS.length; i++) {
            Bitmap frame = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.WHITE);
            Paint paint = new Paint();
            paint.setColor(COLORS[i]);
            // The rectangle covers columns 0 to 19 (the right edge is exclusive), so column 20
            // onward stays white.
            new Canvas(frame).drawRect(0, 0, 20, 20, paint);
            linker.connect(frame, 0, 0, DELAYS[i]);
        }
        linker.release();
        return path;
    }

    private String output() {
        return new File(folder.getRoot(), "out.gif").getPath();
    }

    private static Bitmap frame(GifDecoder decoder, int index) {
        Bitmap bitmap = Bitmap.createBitmap(decoder.width(), decoder.height(), Bitmap.Config.ARGB_8888);
        // Picks a frame by seeking to its start time, so whatever frame the decoder shows at that
        // moment is drawn.
        decoder.setTime(decoder.getFrameTimeStampsArray()[index]);
        decoder.drawCurrentFrame(new Canvas(bitmap), 0, 0, null);
        return bitmap;
    }

    /**
     * Compares only red, green and blue, each within 8, since palette quantisation can shift
     * colours slightly; alpha is ignored.
     */
    private static void assertColor(int expected, int actual) {
        assertEquals(Color.red(expected), Color.red(actual), 8);
        assertEquals(Color.green(expected), Color.green(actual), 8);
        assertEquals(Color.blue(expected), Color.blue(actual), 8);
    }

    /** Asserts the colour of every frame at (x, y) and the frame start times. */
    private static void assertFrames(String path, int x, int y, int[] colors, int[] timestamps) {
        GifDecoder decoder = GifDecoderFactory.createDecoder(path);
        assertNotNull(decoder);
        assertEquals(colors.length, decoder.getNumOfFrames());
        for (int i = 0; i < colors.length; i++) {
            assertColor(colors[i], frame(decoder, i).getPixel(x, y));
        }
        // Start times are compared exactly, with no tolerance.
        assertArrayEquals(timestamps, decoder.getFrameTimeStampsArray());
    }

    @Test
    public void encoderWritesGifThatDecoderReadsBack() throws Exception {
        String path = makeGif();
        GifDecoder decoder = GifDecoderFactory.createDecoder(path);
        assertEquals(40, decoder.width());
        assertEquals(20, decoder.height());
        assertEquals(1000, decoder.duration());
        assertFrames(path, 5, 10, COLORS, new int[]{0, 100, 300, 600});
        // Column 35 lies in the white right half.
        assertColor(Color.WHITE, frame(decoder, 2).getPixel(35, 10));
        assertEquals(GifEditor.RESULT_OK, GifEditor.finalizeGif(path));
    }

    @Test
    public void frameEditorExtractsFramesAndEncodesThemWithNewDelays() throws Exception {
        // One image per frame; removing index 1 drops green, and the three given delays then apply
        // to red, blue and yellow.
        ArrayList<String> images = GifEditor.extractFrames(new File(makeGif()));
        assertEquals(4, images.size());
        images.remove(1);
        assertEquals(GifEditor.RESULT_OK, GifEditor.encodeGif(images, new ArrayList<>(Arrays.asList(50, 60, 70)), output()));
        // Start times are running sums of the new delays: 0, 50 and 50 + 60 = 110.
        assertFrames(output(), 5, 10, new int[]{Color.RED, Color.BLUE, Color.YELLOW}, new int[]{0, 50, 110});
    }

    @Test
    public void mergeGifsPlaysEachInputInTurnAtTheOutputSize() throws Exception {
        // A 20x20 blue GIF after the 40x20 one is centred between black bars.
        String square = new File(folder.getRoot(), "square.gif").getPath();
        BurstLinker linker = new BurstLinker();
        linker.init(20, 20, square);
        Bitmap blue = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        linker.connect(blue, 0, 0, 500);
        linker.release();
        // makeGif writes in.gif, a file name different from square.gif, so both inputs exist side
        // by side.
        ArrayList<String> inputs = new ArrayList<>(Arrays.asList(makeGif(), square));
        assertEquals(GifEditor.RESULT_OK, GifEditor.mergeGifs(inputs, 40, 20, output()));
        // The 20-wide square sits at x = (40 − 20) / 2 = 10 to 29, so column 12 is blue in the
        // last frame. That frame starts at 1000, where the first GIF ends.
        assertFrames(output(), 12, 10, new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.BLUE},
                new int[]{0, 100, 300, 600, 1000});
        // Column 2 is left of the centred square, in the black bar.
        assertColor(Color.BLACK, frame(GifDecoderFactory.createDecoder(output()), 4).getPixel(2, 10));

        inputs.add(new File(folder.getRoot(), "missing.gif").getPath());
        // A single missing input fails the whole merge.
        assertEquals(GifEditor.RESULT_ERROR, GifEditor.mergeGifs(inputs, 40, 20, output()));
    }

    @Test
    public void cropAndScaleChangeTheSize() throws Exception {
        String input = makeGif();
        // Columns 10-29 and rows 5-14: the left half of the crop is coloured, the right half white.
        assertEquals(GifEditor.RESULT_OK,
                GifEditor.newBuilder().setInput(input).setOutput(output()).setCrop(10, 30, 5, 15).execute());
        GifDecoder decoder = GifDecoderFactory.createDecoder(output());
        assertEquals(20, decoder.width());
        assertEquals(10, decoder.height());
        // Output column 15 maps to source column 25, which is white; column 2 maps to source
        // column 12, which is coloured.
        assertColor(Color.WHITE, frame(decoder, 0).getPixel(15, 5));
        assertFrames(output(), 2, 5, COLORS, new int[]{0, 100, 300, 600});

        // Half scale turns 40x20 into 20x10 and keeps the timing; output column 3 comes from about
        // source column 6, in the coloured half.
        assertEquals(GifEditor.RESULT_OK, GifEditor.newBuilder().setInput(input).setOutput(output()).setScale(0.5f).execute());
        decoder = GifDecoderFactory.createDecoder(output());
        assertEquals(20, decoder.width());
        assertEquals(10, decoder.height());
        assertFrames(output(), 3, 5, COLORS, new int[]{0, 100, 300, 600});
    }

    @Test
    public void frameRangeAndIndicesKeepTheirFramesAndTiming() throws Exception {
        String input = makeGif();
        assertEquals(GifEditor.RESULT_OK,
                GifEditor.newBuilder().setInput(input).setOutput(output()).setFrameRange(1, 2, 4).execute());
        // Green and blue are kept with their own delays, so blue starts at 200.
        assertFrames(output(), 5, 10, new int[]{Color.GREEN, Color.BLUE}, new int[]{0, 200});
        // 200 ms for green plus 300 ms for blue gives 500.
        assertEquals(500, GifDecoderFactory.createDecoder(output()).duration());

        // A kept frame lasts until the next kept one; a fixed delay replaces all of them.
        assertEquals(GifEditor.RESULT_OK, GifEditor.newBuilder().setInput(input).setOutput(output())
                .setFrameRange(0, 3, 4).setFrameIndices(new ArrayList<>(Arrays.asList(0, 2))).execute());
        // Red lasts until blue's old start, 100 + 200 = 300, because the green frame between them
        // is dropped.
        assertFrames(output(), 5, 10, new int[]{Color.RED, Color.BLUE}, new int[]{0, 300});
        assertEquals(GifEditor.RESULT_OK, GifEditor.newBuilder().setInput(input).setOutput(output())
                .setFrameDelay(50).execute());
        // Every frame lasts 50 ms: 0, 50, 100, 150.
        assertFrames(output(), 5, 10, COLORS, new int[]{0, 50, 100, 150});
    }

    @Test
    public void reverseAndAbbaReorderTheFrames() throws Exception {
        String input = makeGif();
        assertEquals(GifEditor.RESULT_OK, GifEditor.newBuilder().setInput(input).setOutput(output()).setReverse(true).execute());
        // Each frame takes its delay along: yellow 400, blue 300 and green 200 give 0, 400, 700,
        // 900.
        assertFrames(output(), 5, 10, new int[]{Color.YELLOW, Color.BLUE, Color.GREEN, Color.RED},
                new int[]{0, 400, 700, 900});

        // Without an output the input is replaced.
        assertEquals(GifEditor.RESULT_OK, GifEditor.newBuilder().setInput(input).setAbbaMode(true).execute());
        // The forward pass is followed by the reverse pass with the delays kept, so the second
        // yellow starts at 1000 and the last red at 1900. The result is read from the input path,
        // which was overwritten.
        assertFrames(input, 5, 10, new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW,
                Color.YELLOW, Color.BLUE, Color.GREEN, Color.RED}, new int[]{0, 100, 300, 600, 1000, 1400, 1700, 1900});
    }

    @Test
    public void optimizeLevelsKeepWhatIsShown() throws Exception {
        String input = makeGif();
        // Level 1 writes only the changed left half after the first frame: smaller, same pictures.
        assertEquals(GifEditor.RESULT_OK, GifEditor.newBuilder().setInput(input).setOutput(output()).setOptimizeLevel(1).execute());
        // The optimised file must be strictly smaller.
        assertTrue(new File(output()).length() < new File(input).length());
        assertFrames(output(), 5, 10, COLORS, new int[]{0, 100, 300, 600});
        // The right half stays white in every frame even though it is written only in the first
        // frame.
        assertFrames(output(), 35, 10, new int[]{Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE}, new int[]{0, 100, 300, 600});

        // Level 2 also merges the repeated yellow frame of A B B A into one frame of both delays.
        assertEquals(GifEditor.RESULT_OK, GifEditor.newBuilder().setInput(input).setOutput(output())
                .setAbbaMode(true).setOptimizeLevel(2).execute());
        // The two yellows become one frame of 400 + 400 ms, so the next blue starts at 600 + 800 =
        // 1400.
        assertFrames(output(), 5, 10, new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.BLUE,
                Color.GREEN, Color.RED}, new int[]{0, 100, 300, 600, 1400, 1700, 1900});
    }

    @Test
    public void maxColorsAndGrayscaleChangeTheColours() throws Exception {
        // One frame of 16 stripes in 16 colours.
        String stripes = new File(folder.getRoot(), "stripes.gif").getPath();
        Bitmap image = Bitmap.createBitmap(32, 8, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 8; y++) {
                // Column x gets red x/2*16, green 255 minus that, and blue x%4*60; for example, x
                // = 5 gives (32, 223, 60).
                image.setPixel(x, y, Color.rgb(x / 2 * 16, 255 - x / 2 * 16, x % 4 * 60));
            }
        }
        BurstLinker linker = new BurstLinker();
        linker.init(32, 8, stripes);
        linker.connect(image, 0, 0, 100);
        linker.release();
        assertEquals(GifEditor.RESULT_OK, GifEditor.newBuilder().setInput(stripes).setOutput(output()).setMaxColors(4).execute());
        Bitmap frame = frame(GifDecoderFactory.createDecoder(output()), 0);
        HashSet<Integer> colors = new HashSet<>();
        for (int x = 0; x < 32; x++) {
            // Samples all 32 columns of the middle row; only four distinct colours may remain.
            colors.add(frame.getPixel(x, 4));
        }
        assertEquals(4, colors.size());

        String input = makeGif();
        assertEquals(GifEditor.RESULT_OK, GifEditor.newBuilder().setInput(input).setOutput(output()).setGrayscale(true).execute());
        GifDecoder decoder = GifDecoderFactory.createDecoder(output());
        for (int i = 0; i < COLORS.length; i++) {
            int pixel = frame(decoder, i).getPixel(5, 10);
            assertEquals(Color.red(pixel), Color.green(pixel), 2);
            assertEquals(Color.green(pixel), Color.blue(pixel), 2);
            int c = COLORS[i];
            // Expected grey is the 299/587/114 weighted sum: red gives 255 × 299 / 1000 = 76,
            // green 149, blue 29 and yellow 225.
            assertEquals((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000, Color.green(pixel), 8);
        }
    }

    @Test
    public void abortCancelsTheRunningEdit() throws Exception {
        // Forty different 160x160 frames, doubled in size and reduced to 16 colours, give an edit
        // long enough to abort while it runs.
        String input = new File(folder.getRoot(), "big.gif").getPath();
        BurstLinker linker = new BurstLinker();
        linker.init(160, 160, input);
        Bitmap frame = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40; i++) {
            frame.eraseColor(Color.rgb(i * 6, 255 - i * 6, i * 3));
            linker.connect(frame, 0, 0, 20);
        }
        linker.release();

        GifEditor.Progress progress = GifEditor.getProgress();
        // Resetting the shared progress makes the wait loop below wait for this edit to report,
        // not for a value left over from an earlier one.
        progress.operation = -1;
        progress.total = 0;
        // A one-element array lets the lambda hand back its result.
        int[] result = {-1};
        Thread edit = new Thread(() -> result[0] = GifEditor.newBuilder().setInput(input).setOutput(output())
                .setScale(2f).setMaxColors(16).execute());
        edit.start();
        // Spins until the edit reports a total or ends; if it ends first, the abort comes too late
        // and the result check fails.
        while (progress.total == 0 && edit.isAlive()) {
            Thread.sleep(1);
        }
        GifEditor.abort();
        edit.join();
        assertEquals(GifEditor.RESULT_CANCELLED, result[0]);
        // A cancelled edit leaves no output file behind.
        assertFalse(new File(output()).exists());

        // A cancel from an interrupted thread ends the edit the same way, and the next edit runs.
        Thread.currentThread().interrupt();
        // The interrupt flag is set before the call starts.
        assertEquals(GifEditor.RESULT_CANCELLED, GifEditor.newBuilder().setInput(input).setOutput(output()).execute());
        // interrupted() returns the flag and clears it, so this shows the edit left the flag set,
        // and clearing it keeps the flag from reaching the next edit.
        assertTrue(Thread.interrupted());
        // This edit succeeds, so neither cancel lingers into the next run.
        assertEquals(GifEditor.RESULT_OK, GifEditor.newBuilder().setInput(makeGif()).setOutput(output()).execute());
    }
}
