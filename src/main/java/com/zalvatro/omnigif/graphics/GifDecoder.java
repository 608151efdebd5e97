/*
 * Turns an in-memory image file into frames that can be fetched by playback time. The constructor
 * parses the GIF header, or decodes a still image once, and works out each frame's start time and
 * the total duration. setTime only records which frame index is wanted; the frame itself is
 * decoded lazily when a draw call asks for it. Because GIF frames build on earlier ones, reaching
 * a frame means stepping Glide's decoder forward from the last decoded frame or from frame 0,
 * replacing the single cached bitmap as it goes. free releases the decoder state and the bitmap.
 */
package com.zalvatro.omnigif.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decoder of an animated GIF, or of a still image as a single frame, with random access by time.
 * The GIF format itself is read by Glide's {@link StandardGifDecoder}. Frames are decoded at
 * 1 / sample size of the file's resolution; sizes and rectangles are in these decoded pixels,
 * except for {@link #getRegionOfCurrentFrame}, which reads the file's full resolution again.
 */
public class GifDecoder {
    /** File types returned by {@link #getFileType()}. */
    public static final int TYPE_STILL_IMAGE = 0;
    public static final int TYPE_GIF = 1;

    /**
     * Per-frame information; defaultPosition is the frame's own delay in milliseconds.
     */
    public static class FrameInfo {
        /**
         * Holds the value from the delays array, which is not a start time; for a still image it
         * is 0.
         */
        public final int defaultPosition;

        FrameInfo(int delay) {
            this.defaultPosition = delay;
        }
    }

    /**
     * Hands Glide plain new bitmaps and arrays and keeps no state, so one instance serves every
     * decoder.
     */
    private static final GifDecoderBitmapProvider bitmapProvider = new GifDecoderBitmapProvider();

    /**
     * The whole file, kept so that region reads and the colour-table scan can go back to the raw
     * bytes.
     */
    private final byte[] data;
    /**
     * Always a power of two, at least 1.
     */
    private final int sampleSize;
    private final int width;
    private final int height;
    private final int[] delays;
    /**
     * Start time of each frame in milliseconds, one entry per frame; the first is always 0.
     */
    private final int[] timestamps;
    private final int duration;
    private StandardGifDecoder gif;     // null for a still image
    private Bitmap frame;               // the decoded frame of frameIndex
    /**
     * Index of the frame held in frame, or -1 when nothing has been decoded since creation, a
     * reset or free.
     */
    private int frameIndex = -1;
    /**
     * Index the next draw should show; setTime sets it, and only currentFrame acts on it.
     */
    private int targetIndex = 0;

    GifDecoder(byte[] data, boolean isGif, int sampleSize) throws IOException {
        this.data = data;
        // Rounds down to a power of two, e.g. 6 becomes 4, and maps 0 or negative values to 1, so
        // Glide, BitmapFactory and the size arithmetic here all use the same factor.
        this.sampleSize = Math.max(1, Integer.highestOneBit(Math.max(1, sampleSize)));
        if (isGif) {
            GifHeader header = new GifHeaderParser().setData(data).parseHeader();
            // A header that parsed with errors or holds no frames is rejected here, so later code
            // can count on at least one frame.
            if (header.getStatus() != StandardGifDecoder.STATUS_OK || header.getNumFrames() <= 0) {
                throw new IOException("Not a valid GIF, status " + header.getStatus());
            }
            // Glide downsamples by the sample size itself; ByteBuffer.wrap shares data rather than
            // copying it.
            gif = new StandardGifDecoder(bitmapProvider, header, ByteBuffer.wrap(data), this.sampleSize);
            gif.setDefaultBitmapConfig(Bitmap.Config.ARGB_8888);
            // Integer division, so a 500-pixel-wide GIF at sample size 4 gives 125.
            width = gif.getWidth() / this.sampleSize;
            height = gif.getHeight() / this.sampleSize;
            delays = new int[gif.getFrameCount()];
            for (int i = 0; i < delays.length; i++) {
                delays[i] = gif.getDelay(i);
            }
        } else {
            BitmapFactory.Options ops = new BitmapFactory.Options();
            ops.inSampleSize = this.sampleSize;
            // A still image is decoded only here; frameIndex and targetIndex are both 0 from then
            // on, so currentFrame just returns it.
            frame = BitmapFactory.decodeByteArray(data, 0, data.length, ops);
            if (frame == null) {
                throw new IOException("Cannot decode the image");
            }
            frameIndex = 0;
            width = frame.getWidth();
            height = frame.getHeight();
            // One frame of zero delay, so the duration is 0 and setTime always selects frame 0.
            delays = new int[]{0};
        }
        // Frame i starts at the sum of the delays before it, e.g. delays 100, 100, 50 give 0, 100, 200.
        timestamps = new int[delays.length];
        int time = 0;
        for (int i = 0; i < delays.length; i++) {
            timestamps[i] = time;
            time += delays[i];
        }
        duration = time;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int getNumOfFrames() {
        return delays.length;
    }

    /** Total duration in milliseconds; 0 for a still image. */
    public int duration() {
        return duration;
    }

    public int[] getFrameTimeStampsArray() {
        // Returns a copy, so callers cannot change the timestamps that setTime searches.
        return timestamps.clone();
    }

    public FrameInfo getFrameInformation(int index) {
        // An index outside 0 to getNumOfFrames() - 1 throws ArrayIndexOutOfBoundsException.
        return new FrameInfo(delays[index]);
    }

    public int getFileType() {
        return gif != null ? TYPE_GIF : TYPE_STILL_IMAGE;
    }

    /** The fraction of the content size the frames are decoded at: 1 / sample size. */
    public float decodeSampleFactor() {
        return 1f / sampleSize;
    }

    /** Whether any frame of the GIF carries its own colour table. */
    public boolean hasLocalColorMap() {
        // Scans the raw bytes on every call; a still image always gives false.
        return gif != null && hasLocalColorTable(data);
    }

    /** Makes the frame showing at timeMs (from the start of the first frame) the current one. */
    public void setTime(int timeMs) {
        // Linear search for the last frame whose start is not after timeMs. With starts 0, 100,
        // 200, a time of 150 gives 1 and a negative time gives 0. Any time from 200 on stays on
        // the last frame, because times are not wrapped by the duration.
        int index = 0;
        while (index + 1 < timestamps.length && timestamps[index + 1] <= timeMs) {
            index++;
        }
        // Nothing is decoded here; the work waits for the next draw.
        targetIndex = index;
    }

    /** Draws the current frame with its top-left corner at (x, y). */
    public void drawCurrentFrame(Canvas canvas, int x, int y, Paint paint) {
        canvas.drawBitmap(currentFrame(), x, y, paint);
    }

    /** Draws the part src of the current frame into dst. */
    public void drawCurrentFrame(Canvas canvas, Rect src, RectF dst, Paint paint) {
        canvas.drawBitmap(currentFrame(), src, dst, paint);
    }

    /**
     * Decodes the region of the current frame again from the file, at ops.inSampleSize rather than
     * the decoder's own sample size; region is in the file's full-resolution pixels.
     */
    public Bitmap getRegionOfCurrentFrame(Rect region, BitmapFactory.Options ops) throws IOException {
        // Values below 1 count as 1; the new decoder below rounds the value to a power of two.
        int sample = Math.max(1, ops.inSampleSize);
        if (gif == null) {
            // Still images go through the platform region decoder, which is recycled even when
            // decoding throws.
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(data, 0, data.length, false);
            try {
                return decoder.decodeRegion(region, ops);
            } finally {
                decoder.recycle();
            }
        }
        // A second decoder at the requested sample size replays the GIF from frame 0 up to the
        // current index. The cost grows with how far into the animation the current frame is, and
        // this decoder's own state is left untouched.
        GifDecoder sharp = new GifDecoder(data, true, sample);
        try {
            sharp.targetIndex = targetIndex;
            Bitmap full = sharp.currentFrame();
            // Uses the rounded sample size, so the region is scaled by the same factor the frame
            // was decoded at; a region edge at 1000 with s = 2 lands at 500.
            int s = sharp.sampleSize;
            Rect r = new Rect(region.left / s, region.top / s, region.right / s, region.bottom / s);
            // Clips the scaled region to the decoded frame's bounds.
            r.intersect(0, 0, full.getWidth(), full.getHeight());
            return Bitmap.createBitmap(full, r.left, r.top, r.width(), r.height());
        } finally {
            // Releases the temporary decoder whether or not the decode succeeds.
            sharp.free();
        }
    }

    public void free() {
        if (gif != null) {
            gif.clear();
        }
        if (frame != null) {
            frame.recycle();
            frame = null;
        }
        // Marks the GIF as undecoded, so currentFrame starts again from Glide's first frame.
        frameIndex = -1;
    }

    /**
     * Synchronized because the cached bitmap and frameIndex change together while stepping through
     * frames. Returns the bitmap for targetIndex and decodes only the frames between the cached
     * one and the target.
     */
    private synchronized Bitmap currentFrame() {
        if (gif == null || frameIndex == targetIndex) {
            return frame;
        }
        // GIF frames are drawn over the previous ones, so going back restarts from the first.
        if (targetIndex < frameIndex || frameIndex < 0) {
            // This branch is also taken when nothing is decoded yet (frameIndex -1), so the walk
            // always starts at Glide's first frame.
            gif.resetFrameIndex();
            frameIndex = -1;
        }
        while (frameIndex < targetIndex) {
            // Glide must advance before each getNextFrame. Every frame up to the target is
            // decoded, since each one composes on the one before; going from frame 2 to frame 5
            // decodes three frames.
            gif.advance();
            Bitmap next = gif.getNextFrame();
            frameIndex++;
            // A null frame from Glide leaves the previous bitmap current, but the index still
            // moves on.
            if (next != null) {
                if (frame != null) {
                    // The old bitmap is recycled as soon as a new one arrives, so a bitmap from an
                    // earlier call must not be drawn after a later one.
                    frame.recycle();
                }
                frame = next;
            }
        }
        return frame;
    }

    /**
     * Walks the GIF blocks (header, logical screen, extensions, image descriptors) and looks at
     * the local colour table flag of each image descriptor.
     */
    private static boolean hasLocalColorTable(byte[] gifData) {
        int pos = 13;   // "GIF89a", logical screen size, flags, background, aspect
        // Data shorter than the fixed header has no image descriptors to check.
        if (gifData.length < pos) {
            return false;
        }
        // Bit 7 of the logical screen flags means a global colour table follows. The table holds
        // 2^(n+1) entries of 3 bytes each, where n is the low three bits; n = 7 gives 3 × 256 =
        // 768 bytes.
        if ((gifData[10] & 0x80) != 0) {
            pos += 3 * (2 << (gifData[10] & 0x07));
        }
        while (pos < gifData.length) {
            int block = gifData[pos] & 0xff;
            if (block == 0x21) {            // extension: label, then data sub-blocks
                pos = skipSubBlocks(gifData, pos + 2);
            } else if (block == 0x2c) {     // image descriptor
                // The packed flags sit at offset 9 of the 10-byte descriptor; a descriptor cut
                // short ends the scan.
                if (pos + 9 >= gifData.length) {
                    return false;
                }
                int flags = gifData[pos + 9];
                if ((flags & 0x80) != 0) {
                    // One frame with its own table is enough, so the walk never has to step over a
                    // local table.
                    return true;
                }
                // descriptor, LZW minimum code size, then image data sub-blocks
                pos = skipSubBlocks(gifData, pos + 11);
            } else {                        // trailer or unknown data
                return false;
            }
        }
        return false;
    }

    /**
     * Each sub-block is a length byte followed by that many bytes, and a zero length ends the
     * list. Returns the position after that terminator: lengths 3 then 0 starting at 20 give 25.
     * On truncated data the position can land past the end, which stops the caller's loop.
     */
    private static int skipSubBlocks(byte[] gifData, int pos) {
        while (pos < gifData.length && gifData[pos] != 0) {
            pos += (gifData[pos] & 0xff) + 1;
        }
        return pos + 1;
    }

    /**
     * An unpooled provider: every request allocates new memory, and bitmaps are recycled on
     * release.
     */
    private static class GifDecoderBitmapProvider implements com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
            bitmap.recycle();
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
            // Plain arrays are left to the garbage collector.
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
            // Plain arrays are left to the garbage collector.
        }
    }
}
