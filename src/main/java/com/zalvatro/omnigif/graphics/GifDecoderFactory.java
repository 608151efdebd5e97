/*
 * Reads the whole image into memory and decides whether it is a GIF from the caller's hint or the
 * data's signature. Unless the policy forbids downsampling, it measures the content from the GIF
 * header or a bounds-only bitmap decode and picks a power-of-two sample size for the display. It
 * then builds the GifDecoder, and every decode failure becomes a null result with a log line.
 */
package com.zalvatro.omnigif.graphics;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;

import com.zalvatro.omnigif.MediaConstants;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Creates {@link GifDecoder}s from files and streams, downsampled for the display when the decode
 * policy allows it.
 */
public class GifDecoderFactory {
    private static final String TAG = "GifDecoderFactory";

    /**
     * @param typeHint      the detected file type, {@link GifDecoder#TYPE_GIF} for a GIF; the data's
     *                      own signature is checked as well
     * @param displayWidth  width of the display the frames are shown on, 0 if unknown
     * @param displayHeight height of that display, 0 if unknown
     * @return the decoder, or null when the data is not a decodable image
     */
    public static GifDecoder createFromPath(String path, int typeHint, int displayWidth, int displayHeight,
                                            MediaConstants.DownsampleMode mode) throws FileNotFoundException {
        // A missing file throws here before any reading; the stream is then closed by readAll.
        return createFromStream(new FileInputStream(path), typeHint, displayWidth, displayHeight, mode);
    }

    public static GifDecoder createFromStream(InputStream stream, int typeHint, int displayWidth, int displayHeight,
                                              MediaConstants.DownsampleMode mode) {
        try {
            // Loads the entire content into one array and closes the stream, even when reading
            // fails.
            byte[] data = readAll(stream);
            // A TYPE_GIF hint forces the GIF path even without the signature; the decoder then
            // throws, and null is returned.
            boolean isGif = typeHint == GifDecoder.TYPE_GIF || isGifData(data);
            int sampleSize = 1;
            if (mode != MediaConstants.DownsampleMode.NeverDownsample) {
                int width, height;
                if (isGif) {
                    // Only the header is parsed here, for its size; the decoder parses it again in
                    // its constructor.
                    GifHeader header = new GifHeaderParser().setData(data).parseHeader();
                    width = header.getWidth();
                    height = header.getHeight();
                } else {
                    BitmapFactory.Options ops = new BitmapFactory.Options();
                    ops.inJustDecodeBounds = true;
                    // A bounds-only decode allocates no pixels. If the data cannot be decoded, the
                    // out sizes are -1, which computeSampleSize turns into a sample size of 1.
                    BitmapFactory.decodeByteArray(data, 0, data.length, ops);
                    width = ops.outWidth;
                    height = ops.outHeight;
                }
                sampleSize = computeSampleSize(width, height, displayWidth, displayHeight);
            }
            return new GifDecoder(data, isGif, sampleSize);
        } catch (IOException | RuntimeException e) {
            // Glide's parser throws buffer exceptions on truncated data.
            Log.w(TAG, "Cannot decode image: " + e);
            return null;
        }
    }

    /**
     * A full-resolution decoder of the file, or null if it cannot be decoded.
     */
    public static GifDecoder createDecoder(String path) {
        try {
            // -1 matches no file type, so only the signature decides between GIF and still image;
            // NeverDownsample keeps the sample size at 1.
            return createFromPath(path, -1, 0, 0, MediaConstants.DownsampleMode.NeverDownsample);
        } catch (FileNotFoundException e) {
            Log.w(TAG, "createDecoder: " + e);
            return null;
        }
    }

    /**
     * The largest power of two that keeps the content at least as large as the display on both
     * axes, e.g. 2000x1600 on a 900x700 display gives 2.
     */
    static int computeSampleSize(int width, int height, int displayWidth, int displayHeight) {
        int sampleSize = 1;
        // An unknown display size means full resolution.
        if (displayWidth <= 0 || displayHeight <= 0) {
            return sampleSize;
        }
        // Doubles while halving once more still covers the display on both axes. For 4000x3000 on
        // 1000x700 it reaches 2 (2000x1500), then 4 (1000x750), and stops before 8 (500x375),
        // giving 4.
        while (width / (sampleSize * 2) >= displayWidth && height / (sampleSize * 2) >= displayHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static boolean isGifData(byte[] data) {
        // Checks only the first four bytes, which both GIF87a and GIF89a share.
        return data.length >= 4 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' && data[3] == '8';
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 16 KB chunks; the returned array is sized to the content.
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            stream.close();
        }
    }
}
