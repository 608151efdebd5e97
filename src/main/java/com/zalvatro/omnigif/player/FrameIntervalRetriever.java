/*
 * Finds the time between frames of a video file on a worker thread and reports it through the
 * callback, which runs on that same thread. run opens the file and selects the first video track.
 * It trusts the container's frame rate when that rate is positive, and otherwise measures the gaps
 * between the first sample times. Success, a missing track and an exception each end in a callback
 * call, and the extractor is released on every path. selectVideoTrack is also used by
 * FrameExtractor.
 */
package com.zalvatro.omnigif.player;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.util.Arrays;

/**
 * Reads the frame interval of a video file on its own thread: from the frame rate the container
 * declares, else from the smallest gap between the first sample times of the video track.
 */
public class FrameIntervalRetriever extends Thread {

    public interface Callback {
        /**
         * @param intervalUs the interval between frames in microseconds, 0 when not found
         */
        void onFrameIntervalRetrieved(boolean success, String message, long intervalUs);
    }

    /**
     * Only the first 30 samples are read, which bounds the work for long files.
     */
    private static final int SAMPLES_TO_READ = 30;

    private final String path;
    private final Callback callback;

    public FrameIntervalRetriever(String path, Callback callback) {
        super("FrameIntervalRetriever");
        this.path = path;
        this.callback = callback;
    }

    @Override
    public void run() {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            int track = selectVideoTrack(extractor);
            if (track < 0) {
                callback.onFrameIntervalRetrieved(false, "No video track in " + path, 0);
                return;
            }
            MediaFormat format = extractor.getTrackFormat(track);
            if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                int fps = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                if (fps > 0) {
                    // Integer division truncates, so 30 fps gives 1000000 / 30 = 33333 us.
                    callback.onFrameIntervalRetrieved(true, "frame rate " + fps, 1000000L / fps);
                    return;
                }
            }
            long interval = smallestSampleGap(extractor);
            // A gap of 0, for example with fewer than two distinct sample times, is reported as a
            // failure with interval 0.
            callback.onFrameIntervalRetrieved(interval > 0, "from sample times", interval);
        } catch (Exception e) {
            callback.onFrameIntervalRetrieved(false, e.toString(), 0);
        } finally {
            extractor.release();
        }
    }

    /** Selects the first video track of the extractor and returns its index, or -1. */
    static int selectVideoTrack(MediaExtractor extractor) {
        // The loop stops at the first match, so only the first video track is selected. Callers
        // depend on that selection for getSampleTime and advance to return this track's samples.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Samples come in decode order, so the times are sorted before the gaps are taken.
     */
    private static long smallestSampleGap(MediaExtractor extractor) {
        long[] times = new long[SAMPLES_TO_READ];
        int count = 0;
        while (count < SAMPLES_TO_READ && extractor.getSampleTime() >= 0) {
            times[count++] = extractor.getSampleTime();
            extractor.advance();
        }
        // Only the filled part is sorted, so unused zero slots cannot move to the front. For
        // example, 0, 66666 and 33333 sort to 0, 33333 and 66666, giving a gap of 33333.
        Arrays.sort(times, 0, count);
        long gap = 0;
        for (int i = 1; i < count; i++) {
            long d = times[i] - times[i - 1];
            // Zero gaps from duplicate times are ignored, and gap == 0 also means that no gap has
            // been found yet.
            if (d > 0 && (gap == 0 || d < gap)) {
                gap = d;
            }
        }
        return gap;
    }
}
