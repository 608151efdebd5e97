// Stand-in for the GIF encoder BurstLinker (com.bilibili:burst-linker), which no registry serves. It keeps the
// members the app calls and hands the encoding to Glide's AnimatedGifEncoder (NeuQuant palette per frame, LZW).
package com.bilibili.burstlinker;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;

public class BurstLinker {
    private AnimatedGifEncoder encoder;
    private int width;
    private int height;
    private boolean firstFrame;

    public void init(int width, int height, String path) throws GifEncodeException {
        init(width, height, path, 1);
    }

    /**
     * Opens the output GIF of the given screen size. AnimatedGifEncoder encodes on the calling thread, so
     * threadNum only has to be positive.
     */
    public void init(int width, int height, String path, int threadNum) throws GifEncodeException {
        if (width <= 0 || height <= 0 || threadNum <= 0) {
            throw new GifEncodeException("Invalid size " + width + "x" + height + " or thread count " + threadNum);
        }
        release();
        AnimatedGifEncoder gifEncoder = new AnimatedGifEncoder();
        gifEncoder.setRepeat(0);
        if (!gifEncoder.start(path)) {
            throw new GifEncodeException("Cannot open " + path);
        }
        this.encoder = gifEncoder;
        this.width = width;
        this.height = height;
        this.firstFrame = true;
    }

    public void connect(Bitmap bitmap, int quantizerType, int ditherType, int delayMs) throws GifEncodeException {
        connect(bitmap, quantizerType, ditherType, 0, 0, delayMs);
    }

    /**
     * Appends a frame placed at (left, top) of the screen and shown for delayMs. AnimatedGifEncoder has a single
     * quantizer (NeuQuant) and maps each pixel to its nearest palette colour without dithering, so quantizerType
     * and ditherType select nothing here.
     */
    public void connect(Bitmap bitmap, int quantizerType, int ditherType, int left, int top, int delayMs)
            throws GifEncodeException {
        if (encoder == null) {
            throw new GifEncodeException("Encoder is not initialized");
        }
        Bitmap frame = bitmap;
        // The first frame sets the GIF's screen size, so a smaller one is placed on a canvas of the full size.
        if (firstFrame && (bitmap.getWidth() != width || bitmap.getHeight() != height || left != 0 || top != 0)) {
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            new Canvas(frame).drawBitmap(bitmap, left, top, null);
            left = 0;
            top = 0;
        }
        encoder.setDelay(delayMs);
        if (!encoder.addFrame(frame, left, top)) {
            throw new GifEncodeException("Cannot write a frame");
        }
        firstFrame = false;
    }

    /**
     * Writes the GIF trailer and closes the file.
     */
    public void release() {
        if (encoder != null) {
            encoder.finish();
            encoder = null;
        }
    }
}
