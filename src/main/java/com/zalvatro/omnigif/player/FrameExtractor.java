/*
 * Turns a clip of a video file into still frames drawn one after another into a single bitmap
 * owned by the caller. configure must run before extract; until then the fields stay zero and
 * false, which gives an empty clip and no frames. extract first plans the timestamps, either a
 * fixed step from the start or the real sample times read with MediaExtractor. It then asks
 * MediaMetadataRetriever for the closest frame at each time, scales it into the target and hands
 * that same target to the callback. The next frame overwrites the bitmap, so the callback must use
 * or copy it before returning.
 */
package com.zalvatro.omnigif.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Extracts frames of a video file off-line, without a player: each frame is drawn into the target
 * bitmap, scaled to its size, and handed to the callback.
 */
public class FrameExtractor {

    private final String path;
    private final Bitmap target;
    private final GifPlayer2.FrameCallback callback;
    /**
     * Clip bounds are half-open in both modes, so a time equal to endUs is never extracted.
     */
    private long startUs;
    private long endUs;
    private int intervalMs;
    private boolean timeBased;

    public FrameExtractor(String path, Bitmap target, GifPlayer2.FrameCallback callback) {
        this.path = path;
        this.target = target;
        this.callback = callback;
    }

    /**
     * @param startUs   first time of the clip, in microseconds
     * @param endUs     end of the clip, in microseconds
     * @param interval  in time mode, milliseconds between two extracted frames
     * @param timeBased true: one frame every interval; false: every frame of the clip
     */
    public void configure(long startUs, long endUs, int interval, boolean timeBased) {
        this.startUs = startUs;
        this.endUs = endUs;
        this.intervalMs = interval;
        this.timeBased = timeBased;
    }

    /**
     * Interruption is checked before each frame, so a cancelled thread stops within one frame. An
     * AbortException thrown by the callback also leaves the loop, and in every case the finally
     * block releases the retriever.
     */
    public void extract() throws InterruptedException, GifPlayer2.AbortException, IOException {
        ArrayList<Long> times = timeBased ? intervalTimes() : sampleTimes();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Canvas canvas = new Canvas(target);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // dst covers the whole target, so each frame is stretched to the target's size
            // whatever its own aspect ratio; FILTER_BITMAP_FLAG smooths that scaling.
            Rect dst = new Rect(0, 0, target.getWidth(), target.getHeight());
            for (int i = 0; i < times.size(); i++) {
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                // OPTION_CLOSEST returns the frame nearest the time even when it is not a sync
                // frame, which matters in interval mode, where times rarely fall exactly on
                // samples.
                Bitmap frame = retriever.getFrameAtTime(times.get(i), MediaMetadataRetriever.OPTION_CLOSEST);
                // A time with no frame is skipped without a callback, so the indices the callback
                // sees can have gaps while total stays the planned count.
                if (frame == null) {
                    continue;
                }
                canvas.drawBitmap(frame, null, dst, paint);
                // The decoded frame is only needed for the draw and is recycled at once; the
                // pixels live on in the target.
                frame.recycle();
                callback.onFrameExtracted(target, i, times.size());
            }
        } finally {
            retriever.release();
        }
    }

    private ArrayList<Long> intervalTimes() {
        ArrayList<Long> times = new ArrayList<>();
        // Math.max keeps a zero or negative interval from looping forever. For example, interval
        // 40 over 0 to 200000 us gives a step of 40000 and the times 0, 40000, 80000, 120000 and
        // 160000.
        long step = Math.max(1, intervalMs) * 1000L;
        for (long t = startUs; t < endUs; t += step) {
            times.add(t);
        }
        return times;
    }

    /** Presentation times of the video samples within the clip, in order. */
    private ArrayList<Long> sampleTimes() throws IOException {
        ArrayList<Long> times = new ArrayList<>();
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            if (FrameIntervalRetriever.selectVideoTrack(extractor) < 0) {
                throw new IOException("No video track in " + path);
            }
            // Seeking to the sync frame at or before startUs also reads samples that lie before
            // the clip; the range check below drops them.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            long t;
            while ((t = extractor.getSampleTime()) >= 0) {
                if (t >= startUs && t < endUs) {
                    times.add(t);
                }
                extractor.advance();
            }
        } finally {
            extractor.release();
        }
        // Samples arrive in decode order, which can differ from presentation order, so the times
        // are sorted; null selects the natural Long order.
        times.sort(null);
        return times;
    }
}
