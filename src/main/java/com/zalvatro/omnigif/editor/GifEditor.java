/*
 * Edits, extracts, joins and checks GIF files. Builder.execute reads the chosen frames into ARGB
 * bitmaps together with their delays. It then crops, scales and turns them, reorders them for
 * reverse or forward-then-back play, and can reduce their colours. Finally it writes them with
 * BurstLinker into a .tmp file that replaces the target only on success. Progress and the abort
 * flag are static and shared, and step updates one and checks the other between frames. The static
 * helpers work on their own but share drawFrame to render a frame at its time stamp.
 */
package com.zalvatro.omnigif.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.bilibili.burstlinker.BurstLinker;
import com.bilibili.burstlinker.GifEncodeException;
import com.zalvatro.omnigif.graphics.GifDecoder;
import com.zalvatro.omnigif.graphics.GifDecoderFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Edits GIF files: decodes the frames with {@link GifDecoder}, changes them as the {@link Builder}
 * asks and encodes them again with {@link BurstLinker}. One edit runs at a time; {@link #abort()}
 * cancels it and {@link #getProgress()} tells how far it is.
 */
public class GifEditor {
    private static final String TAG = "GifEditor";

    /** Status codes of execute(), encodeGif and finalizeGif. */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_CANCELLED = 2;

    /** Operations reported in Progress.operation. */
    public static final int OPERATION_READ = 0;
    public static final int OPERATION_CROP = 10;
    public static final int OPERATION_SCALE = 20;
    public static final int OPERATION_OPTIMIZE_PREPARE = 30;
    public static final int OPERATION_OPTIMIZE_WORK = 31;
    public static final int OPERATION_WRITE = 90;

    /**
     * The fields are volatile so that another thread can poll them while an edit runs. They are
     * written one after another, though, so a reader may briefly see a mix of two steps.
     */
    public static class Progress {
        public volatile int operation;
        public volatile int current;
        public volatile int total;

        void set(int operation, int current, int total) {
            this.operation = operation;
            this.current = current;
            this.total = total;
        }
    }

    /**
     * A single shared instance. getProgress returns it rather than a copy, so callers see live
     * updates.
     */
    private static final Progress progress = new Progress();
    /**
     * Reset to false at the start of every execute, so an abort issued before an edit starts is
     * lost.
     */
    private static volatile boolean aborted;

    private static class CancelledException extends Exception {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Cancels the running edit; execute() then returns RESULT_CANCELLED.
     */
    public static void abort() {
        // Only the Builder's stages check this flag, through step. extractFrames, encodeGif,
        // mergeGifs and finalizeGif always run to the end.
        aborted = true;
    }

    public static Progress getProgress() {
        return progress;
    }

    private static void step(int operation, int current, int total) throws CancelledException {
        progress.set(operation, current, total);
        // Also honours Thread.interrupt, so interrupting the worker thread stops the edit at the
        // next frame.
        if (aborted || Thread.currentThread().isInterrupted()) {
            throw new CancelledException();
        }
    }

    /**
     * Writes every frame of the GIF as a PNG image into a new folder of the temporary directory and
     * returns the image paths in frame order, or null if the GIF cannot be decoded.
     */
    public static ArrayList<String> extractFrames(File gifFile) {
        GifDecoder decoder = GifDecoderFactory.createDecoder(gifFile.getAbsolutePath());
        if (decoder == null) {
            return null;
        }
        try {
            // The millisecond time keeps the folders of separate calls apart. If the folder
            // already exists, mkdirs returns false and the method returns null.
            File folder = new File(System.getProperty("java.io.tmpdir"), "frames_" + System.currentTimeMillis());
            if (!folder.mkdirs()) {
                return null;
            }
            int[] timestamps = decoder.getFrameTimeStampsArray();
            ArrayList<String> paths = new ArrayList<>();
            // One bitmap is reused for every frame. drawFrame clears it first, so each PNG holds
            // only that frame's image.
            Bitmap frame = Bitmap.createBitmap(decoder.width(), decoder.height(), Bitmap.Config.ARGB_8888);
            for (int index = 0; index < decoder.getNumOfFrames(); index++) {
                drawFrame(decoder, timestamps[index], frame);
                // Five-digit zero-padded names, for example 00007.png for index 7, keep file-name
                // order equal to frame order.
                File image = new File(folder, String.format("%05d.png", index));
                try (FileOutputStream out = new FileOutputStream(image)) {
                    frame.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                paths.add(image.getAbsolutePath());
            }
            return paths;
        } catch (IOException e) {
            Log.e(TAG, "extractFrames: " + e);
            return null;
        } finally {
            // Runs on every return path once the decoder exists, including the mkdirs failure.
            decoder.free();
        }
    }

    /**
     * Encodes the images, each shown for its delay in ms, into a GIF of the first image's size.
     */
    public static int encodeGif(ArrayList<String> images, ArrayList<Integer> delays, String out) {
        // Each image needs exactly one delay. An empty list or a count mismatch fails before the
        // linker is created.
        if (images.isEmpty() || images.size() != delays.size()) {
            return RESULT_ERROR;
        }
        BurstLinker linker = new BurstLinker();
        try {
            for (int i = 0; i < images.size(); i++) {
                Bitmap image = BitmapFactory.decodeFile(images.get(i));
                // One image that cannot be decoded stops the whole encode with RESULT_ERROR.
                if (image == null) {
                    return RESULT_ERROR;
                }
                if (i == 0) {
                    // The linker is initialised once, with the first image's size and the output
                    // path. Every image is then passed at offset 0,0.
                    linker.init(image.getWidth(), image.getHeight(), out);
                }
                linker.connect(image, 0, 0, delays.get(i));
            }
            return RESULT_OK;
        } catch (GifEncodeException e) {
            Log.e(TAG, "encodeGif: " + e);
            return RESULT_ERROR;
        } finally {
            linker.release();
        }
    }

    /**
     * Checks a GIF the encoder has just written: it must be complete (end with the GIF trailer
     * byte) and decode to at least one frame.
     */
    public static int finalizeGif(String path) {
        File file = new File(path);
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file, "r")) {
            // The minimum of 14 bytes is the 6-byte GIF header, the 7-byte logical screen
            // descriptor and the 1-byte trailer.
            if (raf.length() < 14) {
                return RESULT_ERROR;
            }
            raf.seek(raf.length() - 1);
            if (raf.read() != 0x3B) {
                return RESULT_ERROR;
            }
        } catch (IOException e) {
            return RESULT_ERROR;
        }
        GifDecoder decoder = GifDecoderFactory.createDecoder(path);
        if (decoder == null) {
            return RESULT_ERROR;
        }
        int frames = decoder.getNumOfFrames();
        decoder.free();
        // The decoder is freed before the count is judged. Zero frames counts as an error even
        // when the trailer is present.
        return frames > 0 ? RESULT_OK : RESULT_ERROR;
    }

    /**
     * Writes the frames of every input GIF, in order and with their own delays, into one GIF of
     * the given size; each frame is fitted into that size, centred on black.
     */
    public static int mergeGifs(ArrayList<String> inputs, int width, int height, String output) {
        BurstLinker linker = new BurstLinker();
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        try {
            linker.init(width, height, output);
            Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(screen);
            for (String input : inputs) {
                GifDecoder decoder = GifDecoderFactory.createDecoder(input);
                if (decoder == null) {
                    return RESULT_ERROR;
                }
                try {
                    // Each input gets a frame bitmap of its own size, while the screen bitmap
                    // keeps the output size.
                    Bitmap frame = Bitmap.createBitmap(decoder.width(), decoder.height(), Bitmap.Config.ARGB_8888);
                    // Fits the frame inside the output. For a 200x100 GIF in a 100x100 output,
                    // scale is min(0.5, 1.0) = 0.5, left is 0 and top is 25. The frame is
                    // therefore drawn into (0, 25, 100, 75), with black bars above and below.
                    float scale = Math.min((float) width / frame.getWidth(), (float) height / frame.getHeight());
                    float left = (width - frame.getWidth() * scale) / 2;
                    float top = (height - frame.getHeight() * scale) / 2;
                    RectF target = new RectF(left, top, width - left, height - top);
                    int[] timestamps = decoder.getFrameTimeStampsArray();
                    int count = decoder.getNumOfFrames();
                    for (int i = 0; i < count; i++) {
                        drawFrame(decoder, timestamps[i], frame);
                        // Black fills the bars and any transparent pixels, and also wipes the
                        // previous frame from the reused screen bitmap.
                        canvas.drawColor(Color.BLACK);
                        canvas.drawBitmap(frame, null, target, paint);
                        // A frame lasts until the next time stamp, or until the GIF's total
                        // duration for the last frame, and never less than 10 ms. With stamps 0
                        // and 100 and a duration of 250, the delays are 100 and 150.
                        int end = i + 1 < count ? timestamps[i + 1] : decoder.duration();
                        linker.connect(screen, 0, 0, Math.max(10, end - timestamps[i]));
                    }
                } finally {
                    decoder.free();
                }
            }
            return RESULT_OK;
        } catch (GifEncodeException e) {
            Log.e(TAG, "mergeGifs: " + e);
            return RESULT_ERROR;
        } finally {
            linker.release();
        }
    }

    private static void drawFrame(GifDecoder decoder, int timestamp, Bitmap target) {
        // Clearing to transparent first keeps pixels of the earlier frame from showing where the
        // new one is transparent.
        target.eraseColor(Color.TRANSPARENT);
        // Frames are selected by time stamp, not by index, so callers pass the stamp from
        // getFrameTimeStampsArray.
        decoder.setTime(timestamp);
        decoder.drawCurrentFrame(new Canvas(target), 0, 0, null);
    }

    /**
     * Collects the edit settings: each setter returns the builder for chaining, and execute
     * applies them. The pending fields near write hold state while a write is running, so one
     * Builder should not execute on two threads at once.
     */
    public static class Builder {
        private String input;
        private String output;
        private float scale = 1f;
        /**
         * A value of -1 means no crop. crop() only looks at cropLeft to decide this.
         */
        private int cropLeft = -1;
        private int cropRight = -1;
        private int cropTop = -1;
        private int cropBottom = -1;
        private int flip;
        private int rotate;
        private int rangeStart;
        /**
         * A value of -1 means the range runs up to the last frame.
         */
        private int rangeEnd = -1;
        private ArrayList<Integer> frameIndices;
        private int frameDelay;
        private boolean reverse;
        private boolean abbaMode;
        /**
         * Colours are reduced only for values from 1 to 255. A value of 0 or less, or 256 and
         * more, leaves the colours to the encoder.
         */
        private int maxColors = 256;
        private boolean grayscale;
        private boolean lossy;
        private int optimizeLevel;

        public Builder setInput(String input) {
            this.input = input;
            return this;
        }

        /** Without an output the input file is replaced. */
        public Builder setOutput(String output) {
            this.output = output;
            return this;
        }

        public Builder setScale(float scale) {
            this.scale = scale;
            return this;
        }

        /** Crop edges in source pixels; right and bottom are exclusive. */
        public Builder setCrop(int left, int right, int top, int bottom) {
            cropLeft = left;
            cropRight = right;
            cropTop = top;
            cropBottom = bottom;
            return this;
        }

        /** 0 none, 1 horizontal (mirror left-right), 2 vertical (upside down). */
        public Builder setFlip(int flip) {
            this.flip = flip;
            return this;
        }

        /** 0 none, 1 90 degrees clockwise, 2 180 degrees, 3 270 degrees clockwise. */
        public Builder setRotate(int rotate) {
            this.rotate = rotate;
            return this;
        }

        /**
         * Keeps frames start to end (inclusive) of a GIF of count frames; an end of -1 keeps all
         * frames.
         */
        public Builder setFrameRange(int start, int end, int count) {
            rangeStart = start;
            rangeEnd = end;
            return this;
        }

        /** Keeps only these frames; each then lasts until the next kept one. Null keeps the range. */
        public Builder setFrameIndices(ArrayList<Integer> indices) {
            frameIndices = indices;
            return this;
        }

        /** Delay of every frame in ms; 0 keeps the source delays. */
        public Builder setFrameDelay(int delay) {
            frameDelay = delay;
            return this;
        }

        public Builder setReverse(boolean reverse) {
            this.reverse = reverse;
            return this;
        }

        /** Plays the frames forward and then backward (A B B A). */
        public Builder setAbbaMode(boolean abbaMode) {
            this.abbaMode = abbaMode;
            return this;
        }

        /** Values of 256 and more keep the colours the encoder chooses. */
        public Builder setMaxColors(int maxColors) {
            this.maxColors = maxColors;
            return this;
        }

        public Builder setGrayscale(boolean grayscale) {
            this.grayscale = grayscale;
            return this;
        }

        public Builder setLossy(boolean lossy) {
            this.lossy = lossy;
            return this;
        }

        /**
         * 0 writes full frames; 1 and up write only the area that changed from the frame before;
         * 2 and up also merge a frame that repeats the one before into it.
         */
        public Builder setOptimizeLevel(int level) {
            optimizeLevel = level;
            return this;
        }

        /**
         * Runs the edit and returns RESULT_OK, RESULT_CANCELLED after abort(), or RESULT_ERROR.
         */
        public int execute() {
            // Clears any abort left over from an earlier edit before anything is read.
            aborted = false;
            progress.set(OPERATION_READ, 0, 0);
            String target = output != null ? output : input;
            // Output goes to target.tmp, so a failed or cancelled edit leaves the target
            // untouched. The finally block deletes the temp file, which no longer exists after a
            // successful rename.
            File temp = new File(target + ".tmp");
            try {
                ArrayList<Bitmap> frames = new ArrayList<>();
                ArrayList<Integer> delays = new ArrayList<>();
                if (!readFrames(frames, delays)) {
                    return RESULT_ERROR;
                }
                // Crop runs before scaling, so the crop edges stay in source pixels. Flip and
                // rotation come after the scale.
                crop(frames);
                scaleAndTransform(frames);
                // Delays are reversed together with the frames, so each frame keeps its own delay.
                if (reverse) {
                    Collections.reverse(frames);
                    Collections.reverse(delays);
                }
                if (abbaMode) {
                    // Appends the frames again from last to first, so A B C becomes A B C C B A.
                    // The loop starts from the size before appending, and the same bitmap objects
                    // are added a second time.
                    for (int i = frames.size() - 1; i >= 0; i--) {
                        frames.add(frames.get(i));
                        delays.add(delays.get(i));
                    }
                }
                adjustColors(frames);
                write(frames, delays, temp);
                File result = new File(target);
                // Parsed as (exists && !delete) || !rename. An existing target must be deleted
                // before renameTo, and a failure of either step gives RESULT_ERROR.
                if (result.exists() && !result.delete() || !temp.renameTo(result)) {
                    return RESULT_ERROR;
                }
                return RESULT_OK;
            } catch (CancelledException e) {
                return RESULT_CANCELLED;
            } catch (GifEncodeException | RuntimeException e) {
                Log.e(TAG, "execute: " + e);
                return RESULT_ERROR;
            } finally {
                temp.delete();
            }
        }

        private boolean readFrames(ArrayList<Bitmap> frames, ArrayList<Integer> delays) throws CancelledException {
            GifDecoder decoder = input != null ? GifDecoderFactory.createDecoder(input) : null;
            if (decoder == null) {
                return false;
            }
            try {
                int count = decoder.getNumOfFrames();
                int[] timestamps = decoder.getFrameTimeStampsArray();
                // A negative start counts as 0. An end of -1, or one past the last frame, is
                // clamped to count - 1.
                int first = Math.max(0, rangeStart);
                int last = rangeEnd < 0 ? count - 1 : Math.min(rangeEnd, count - 1);
                ArrayList<Integer> indices = frameIndices;
                if (indices == null) {
                    indices = new ArrayList<>();
                    for (int i = first; i <= last; i++) {
                        indices.add(i);
                    }
                } else if (!indices.isEmpty()) {
                    // With explicit indices, last is raised to the final listed index. For
                    // example, with indices 2 and 5 of a 10-frame GIF and no range end, last stays
                    // 9, so frame 5 lasts from its stamp to the end of the GIF.
                    last = Math.max(last, indices.get(indices.size() - 1));
                }
                if (indices.isEmpty()) {
                    return false;
                }
                // A frame lasts until the next kept frame; the last one until the end of the kept range.
                int lastEnd = last + 1 < count ? timestamps[last + 1] : decoder.duration();
                // With stamps 0, 100, 200 and 300 and range 1..2, frame 1 lasts 100 ms up to stamp
                // 2. lastEnd is stamp 3, so frame 2 also lasts 100 ms.
                for (int n = 0; n < indices.size(); n++) {
                    step(OPERATION_READ, n, indices.size());
                    int index = indices.get(n);
                    // Every kept frame gets its own full-size bitmap, so memory grows by width ×
                    // height × 4 bytes per frame.
                    Bitmap frame = Bitmap.createBitmap(decoder.width(), decoder.height(), Bitmap.Config.ARGB_8888);
                    drawFrame(decoder, timestamps[index], frame);
                    frames.add(frame);
                    int end = n + 1 < indices.size() ? timestamps[indices.get(n + 1)] : lastEnd;
                    // A fixed frameDelay replaces every delay. Otherwise the gap to the next stamp
                    // is used, but never less than 10 ms.
                    delays.add(frameDelay > 0 ? frameDelay : Math.max(10, end - timestamps[index]));
                }
                return true;
            } finally {
                decoder.free();
            }
        }

        private void crop(ArrayList<Bitmap> frames) throws CancelledException {
            if (cropLeft < 0 || frames.isEmpty()) {
                return;
            }
            Bitmap first = frames.get(0);
            // Rect takes left, top, right, bottom, so the setter's left, right, top, bottom order
            // is rearranged here.
            Rect rect = new Rect(cropLeft, cropTop, cropRight, cropBottom);
            // intersect clips the rect to the frame. A rect fully outside, or one covering the
            // whole frame, leaves the frames untouched. Every frame has the decoder's size, so one
            // rect fits them all.
            if (!rect.intersect(0, 0, first.getWidth(), first.getHeight())
                    || rect.width() == first.getWidth() && rect.height() == first.getHeight()) {
                return;
            }
            for (int i = 0; i < frames.size(); i++) {
                step(OPERATION_CROP, i, frames.size());
                frames.set(i, Bitmap.createBitmap(frames.get(i), rect.left, rect.top, rect.width(), rect.height()));
            }
        }

        private void scaleAndTransform(ArrayList<Bitmap> frames) throws CancelledException {
            // A scale of 0 or less is treated as no scaling.
            boolean scaled = scale > 0 && scale != 1f;
            Matrix turn = new Matrix();
            if (flip == 1) {
                // The flip goes into the matrix first and the rotation is concatenated after it.
                // The order matters: a horizontal flip followed by 90 degrees differs from the
                // reverse.
                turn.postScale(-1, 1);
            } else if (flip == 2) {
                turn.postScale(1, -1);
            }
            if (rotate >= 1 && rotate <= 3) {
                // rotate 1 gives 90 degrees, and values outside 1 to 3 are ignored. For 90 and
                // 270, createBitmap with this matrix swaps width and height.
                turn.postRotate(90 * rotate);
            }
            if (!scaled && turn.isIdentity()) {
                return;
            }
            for (int i = 0; i < frames.size(); i++) {
                step(OPERATION_SCALE, i, frames.size());
                Bitmap frame = frames.get(i);
                if (scaled) {
                    // A frame is never scaled below 1 pixel on either side.
                    frame = Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                            Math.max(1, Math.round(frame.getHeight() * scale)), true);
                }
                if (!turn.isIdentity()) {
                    // Filtering is off because flips and quarter turns map pixels one to one.
                    frame = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), turn, false);
                }
                frames.set(i, frame);
            }
        }

        private void adjustColors(ArrayList<Bitmap> frames) throws CancelledException {
            boolean reduce = maxColors > 0 && maxColors < 256;
            if (!grayscale && !reduce && !lossy) {
                return;
            }
            ArrayList<int[]> pixels = new ArrayList<>();
            // The first pass reads each frame's pixels and applies grayscale and then lossy runs
            // in place. The palette is therefore built from the already changed colours.
            for (int i = 0; i < frames.size(); i++) {
                step(OPERATION_OPTIMIZE_PREPARE, i, frames.size());
                Bitmap frame = frames.get(i);
                int[] data = new int[frame.getWidth() * frame.getHeight()];
                frame.getPixels(data, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
                if (grayscale) {
                    toGray(data);
                }
                if (lossy) {
                    extendRuns(data, frame.getWidth());
                }
                pixels.add(data);
            }
            // The palette needs the colours of every frame, which is why it is built between the
            // two passes.
            HashMap<Integer, Integer> mapping = reduce ? buildPalette(pixels, maxColors) : null;
            for (int i = 0; i < frames.size(); i++) {
                step(OPERATION_OPTIMIZE_PREPARE, i, frames.size());
                int[] data = pixels.get(i);
                if (mapping != null) {
                    for (int p = 0; p < data.length; p++) {
                        // Fully transparent pixels keep their value. Others are looked up with
                        // alpha forced to 0xFF, matching the keys buildPalette stores, so they
                        // come out opaque.
                        if (Color.alpha(data[p]) != 0) {
                            data[p] = mapping.get(data[p] | 0xFF000000);
                        }
                    }
                }
                Bitmap frame = frames.get(i);
                // A fresh bitmap for each slot gives frames shared by ABBA mode separate copies.
                Bitmap copy = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
                copy.setPixels(data, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
                frames.set(i, copy);
            }
        }

        private static void toGray(int[] data) {
            for (int p = 0; p < data.length; p++) {
                int c = data[p];
                // Integer weights per thousand: pure red (255, 0, 0) gives 255 × 299 / 1000 = 76.
                int gray = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                data[p] = Color.argb(Color.alpha(c), gray, gray, gray);
            }
        }

        /**
         * Lossy compression: along each row a pixel close to the colour of the run before it (each
         * channel within 12) takes that colour. The longer runs of equal indices make the LZW codes
         * of the GIF longer and the file smaller, at the cost of small colour changes.
         */
        private static void extendRuns(int[] data, int width) {
            for (int p = 0; p < data.length; p++) {
                // The first pixel of each row has no left neighbour, so it is left as it is.
                if (p % width == 0) {
                    continue;
                }
                // The left pixel may already have been replaced, so a run's colour spreads along
                // the row. Channel values 100, 110, 120 become 100, 100, 120, because 120 is 20
                // away from the new 100.
                int run = data[p - 1];
                int c = data[p];
                if (Color.alpha(c) == Color.alpha(run) && Math.abs(Color.red(c) - Color.red(run)) <= 12
                        && Math.abs(Color.green(c) - Color.green(run)) <= 12
                        && Math.abs(Color.blue(c) - Color.blue(run)) <= 12) {
                    data[p] = run;
                }
            }
        }

        /**
         * Median cut over the distinct opaque colours of all frames: the box of colours with the
         * widest channel is split at its median until there are maxColors boxes; each colour maps
         * to the palette colour (a box average) nearest to it.
         */
        private static HashMap<Integer, Integer> buildPalette(ArrayList<int[]> pixels, int maxColors)
                throws CancelledException {
            HashSet<Integer> distinct = new HashSet<>();
            for (int[] data : pixels) {
                // Alpha is forced to 0xFF, so colours that differ only in alpha become one entry.
                for (int c : data) {
                    if (Color.alpha(c) != 0) {
                        distinct.add(c | 0xFF000000);
                    }
                }
            }
            int[] all = new int[distinct.size()];
            int n = 0;
            for (int c : distinct) {
                all[n++] = c;
            }
            ArrayList<int[]> boxes = new ArrayList<>();
            boxes.add(all);
            // Stops at maxColors boxes, or earlier when no box has any spread left.
            while (boxes.size() < maxColors) {
                step(OPERATION_OPTIMIZE_WORK, boxes.size(), maxColors);
                int best = -1;
                int bestShift = 0;
                int bestRange = 0;
                for (int b = 0; b < boxes.size(); b++) {
                    // Shifts 0, 8 and 16 select blue, green and red.
                    for (int shift = 0; shift <= 16; shift += 8) {
                        int min = 255;
                        int max = 0;
                        for (int c : boxes.get(b)) {
                            int v = (c >> shift) & 0xFF;
                            min = Math.min(min, v);
                            max = Math.max(max, v);
                        }
                        // Strict > keeps the first box and channel found on a tie. A box of one
                        // colour has range 0, and an empty one a negative range, so neither is
                        // chosen.
                        if (max - min > bestRange) {
                            bestRange = max - min;
                            best = b;
                            bestShift = shift;
                        }
                    }
                }
                // best stays -1 when every box holds a single colour, for example when there are
                // fewer distinct colours than maxColors.
                if (best < 0) {
                    break;
                }
                int[] box = boxes.remove(best);
                long[] keys = new long[box.length];
                for (int i = 0; i < box.length; i++) {
                    // The chosen channel goes in the high 32 bits and the whole colour, unsigned,
                    // in the low 32. Sorting thus orders by that channel, and the int cast
                    // recovers the colour.
                    keys[i] = ((long) ((box[i] >> bestShift) & 0xFF) << 32) | (box[i] & 0xFFFFFFFFL);
                }
                Arrays.sort(keys);
                for (int i = 0; i < box.length; i++) {
                    box[i] = (int) keys[i];
                }
                // Splits at the middle index, so 5 colours give boxes of 2 and 3.
                int middle = box.length / 2;
                boxes.add(Arrays.copyOfRange(box, 0, middle));
                boxes.add(Arrays.copyOfRange(box, middle, box.length));
            }
            int[] palette = new int[boxes.size()];
            for (int b = 0; b < boxes.size(); b++) {
                long r = 0;
                long g = 0;
                long bl = 0;
                for (int c : boxes.get(b)) {
                    r += Color.red(c);
                    g += Color.green(c);
                    bl += Color.blue(c);
                }
                int size = boxes.get(b).length;
                // Each palette entry is the channel mean of its box, rounded down.
                palette[b] = Color.rgb((int) (r / size), (int) (g / size), (int) (bl / size));
            }
            HashMap<Integer, Integer> mapping = new HashMap<>();
            for (int c : all) {
                int nearest = palette[0];
                long nearestDistance = Long.MAX_VALUE;
                for (int p : palette) {
                    int dr = Color.red(c) - Color.red(p);
                    int dg = Color.green(c) - Color.green(p);
                    int db = Color.blue(c) - Color.blue(p);
                    // Squared RGB distance. On a tie the earlier palette entry wins, because the
                    // test is a strict <.
                    long distance = dr * dr + dg * dg + db * db;
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearest = p;
                    }
                }
                mapping.put(c, nearest);
            }
            return mapping;
        }

        private void write(ArrayList<Bitmap> frames, ArrayList<Integer> delays, File out)
                throws GifEncodeException, CancelledException {
            Bitmap first = frames.get(0);
            int width = first.getWidth();
            int height = first.getHeight();
            // Areas that stay from the frame before only show through where no frame is transparent.
            boolean partialFrames = optimizeLevel >= 1 && !hasTransparency(frames);
            // pendingFrame is a field, so it is cleared here in case an earlier write on this
            // Builder left one behind.
            pendingFrame = null;
            BurstLinker linker = new BurstLinker();
            linker.init(width, height, out.getAbsolutePath());
            try {
                int[] previous = null;
                for (int i = 0; i < frames.size(); i++) {
                    step(OPERATION_WRITE, i, frames.size());
                    Bitmap frame = frames.get(i);
                    int delay = delays.get(i);
                    int[] current = null;
                    // The whole frame by default; only partialFrames narrows it.
                    Rect changed = new Rect(0, 0, width, height);
                    if (partialFrames) {
                        current = new int[width * height];
                        frame.getPixels(current, 0, width, 0, 0, width, height);
                        if (previous != null) {
                            progress.operation = OPERATION_OPTIMIZE_WORK;
                            changed = changedArea(previous, current, width, height);
                        }
                    }
                    // Level 2 merges a repeated frame into the one before it, which is held back
                    // until the next change so that it can take the repeated frame's delay.
                    if (optimizeLevel >= 2 && changed.isEmpty()) {
                        pendingDelay += delay;
                        continue;
                    }
                    // At level 1 an unchanged frame still needs an entry to carry its delay, so a
                    // 1x1 patch at the top left is written.
                    if (changed.isEmpty()) {
                        changed.set(0, 0, 1, 1);
                    }
                    // A full-size change passes the frame itself; a smaller one copies just that
                    // rectangle.
                    Bitmap part = changed.width() == width && changed.height() == height ? frame
                            : Bitmap.createBitmap(frame, changed.left, changed.top, changed.width(), changed.height());
                    // The held frame is written only now, after repeats have added to its delay.
                    // With delays 100, 100 and 50, where the second frame repeats the first, the
                    // first is written with 200 and the third with 50.
                    flushPending(linker);
                    pendingFrame = part;
                    pendingLeft = changed.left;
                    pendingTop = changed.top;
                    pendingDelay = delay;
                    // previous moves only when a frame is written. Merged repeats equal it, so
                    // later comparisons give the same area.
                    if (current != null) {
                        previous = current;
                    }
                }
                // Writes the last held frame, which no later change would flush.
                flushPending(linker);
            } finally {
                linker.release();
            }
        }

        private Bitmap pendingFrame;
        private int pendingLeft;
        private int pendingTop;
        private int pendingDelay;

        private void flushPending(BurstLinker linker) throws GifEncodeException {
            if (pendingFrame != null) {
                linker.connect(pendingFrame, 0, 0, pendingLeft, pendingTop, pendingDelay);
                pendingFrame = null;
            }
        }

        private static boolean hasTransparency(ArrayList<Bitmap> frames) {
            for (Bitmap frame : frames) {
                // One row buffer per frame. The scan stops at the first pixel that is not fully
                // opaque.
                int[] row = new int[frame.getWidth()];
                for (int y = 0; y < frame.getHeight(); y++) {
                    frame.getPixels(row, 0, frame.getWidth(), 0, y, frame.getWidth(), 1);
                    for (int c : row) {
                        if (Color.alpha(c) != 0xFF) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        private static Rect changedArea(int[] previous, int[] current, int width, int height) {
            // Starts with an empty box, left = width and right = 0, which every differing pixel
            // widens. Differences only at (3,2) and (5,4) give left 3, top 2, right 6 and bottom
            // 5.
            int left = width;
            int top = height;
            int right = 0;
            int bottom = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (previous[y * width + x] != current[y * width + x]) {
                        left = Math.min(left, x);
                        right = Math.max(right, x + 1);
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y + 1);
                    }
                }
            }
            // When no pixel differs, right stays 0 and is not greater than left, so an empty Rect
            // is returned. write treats that as a repeated frame.
            return right > left ? new Rect(left, top, right, bottom) : new Rect();
        }
    }
}
