/*
 * Helpers for the player tests: they write GIF and MP4 files, move time forward on every looper,
 * launch the player through AppStart, and route a player's drawing into a bitmap. handSurface and
 * ShadowScreenSurface share two parallel static lists: the texture at index i draws into the
 * bitmap at index i. A Surface's native id is that index plus one, so an unregistered texture gets
 * id 0, which is invalid. Every post adds a (time, pixel) pair to shown, and framesShown folds
 * these into runs of one colour. These lists are never cleared here.
 */
package com.zalvatro.omnigif;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;


import com.bumptech.glide.gifencoder.AnimatedGifEncoder;
import com.zalvatro.omnigif.view.ExTextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.ByteBuffer;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Shared by the player job tests: media the tests make, the player started behind its licence alert, a screen for its surface. */
public class PlayerTestSupport {

    /**
     * The system's compositor as the tests see it: a Surface made from a SurfaceTexture that a test registered draws
     * into that texture's bitmap (Robolectric's own Surface has no buffer behind a SurfaceTexture).
     */
    @Implements(Surface.class)
    public static class ShadowScreenSurface {
        /**
         * Parallel to screens, and handSurface always adds to both lists together, so the indices
         * stay aligned.
         */
        static final List<SurfaceTexture> textures = new ArrayList<>();
        static final List<Bitmap> screens = new ArrayList<>();
        /** Each post: its time and the colour at the top left, where a small frame is drawn. */
        public static final List<long[]> shown = new ArrayList<>();

        @Implementation
        protected static long nativeCreateFromSurfaceTexture(SurfaceTexture texture) {
            // indexOf gives -1 for a texture that was never registered, so its id is 0 and
            // nativeIsValid rejects it.
            return textures.indexOf(texture) + 1;
        }

        @Implementation
        protected static boolean nativeIsValid(long id) {
            return id > 0;
        }

        @Implementation
        protected static long nativeLockCanvas(long id, Canvas canvas, Rect dirty) {
            // The id is turned back into a list index (id - 1), and the canvas then draws straight
            // into that bitmap.
            canvas.setBitmap(screens.get((int) id - 1));
            return id;
        }

        @Implementation
        protected static void nativeUnlockCanvasAndPost(long id, Canvas canvas) {
            // The bitmap is detached first, then the post is recorded with the current uptime and
            // the pixel at (1, 1).
            canvas.setBitmap(null);
            Bitmap screen = screens.get((int) id - 1);
            shown.add(new long[]{SystemClock.uptimeMillis(), screen.getPixel(1, 1)});
        }

        @Implementation
        protected static void nativeRelease(long id) {
        }
    }

    /** Writes an animated GIF of solid frames, one per colour, each shown for its delay. */
    public static File writeGif(File file, int[] colors, int[] delays) throws IOException {
        // Creates any missing parent folders, so files can be written into folders that do not
        // exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            AnimatedGifEncoder encoder = new AnimatedGifEncoder();
            encoder.start(out);
            // setRepeat(0) makes the GIF loop forever.
            encoder.setRepeat(0);
            for (int i = 0; i < colors.length; i++) {
                // Each frame is a solid 16x16 bitmap; delays needs at least as many entries as
                // colors, or indexing past its end throws.
                Bitmap frame = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
                frame.eraseColor(colors[i]);
                encoder.setDelay(delays[i]);
                encoder.addFrame(frame);
            }
            encoder.finish();
        }
        return file;
    }

    /** The colours shown in turn since the screen was handed over, each with how long it stayed (ms); the last one is still showing. */
    public static List<long[]> framesShown() {
        List<long[]> frames = new ArrayList<>();
        for (long[] post : ShadowScreenSurface.shown) {
            // Each run is kept as [colour, start time]; when a new colour is posted, the previous
            // run's start time is replaced by its length.
            long[] last = frames.isEmpty() ? null : frames.get(frames.size() - 1);
            // A repeated post of the same colour does not start a new run.
            if (last != null && last[0] == post[1]) continue;
            if (last != null) last[1] = post[0] - last[1];
            // For example, posts (1000, R), (1050, R), (1100, G), (1300, B) give [R, 100], [G,
            // 200], [B, 1300]; the last run still holds its start time, not a length.
            frames.add(new long[]{post[1], post[0]});
        }
        return frames;
    }

    /** Writes the shortest MP4 that a player can open: its header boxes, one second long, with no samples to decode. */
    public static File writeMp4(File file) throws IOException {
        // The mvhd box is 108 bytes, as its first field says; allocate zeroes the buffer, so every
        // field that position skips over stays zero.
        ByteBuffer mvhd = ByteBuffer.allocate(108);
        mvhd.putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(1000)
                .putInt(0x10000).putShort((short) 0x100).position(36 + 16);
        mvhd.putInt(0x10000).position(36 + 32).putInt(0x10000).position(36 + 48).putInt(0x40000000).position(104).putInt(1);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The ftyp box is 16 bytes long, as its first four bytes state.
            out.write(new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0});
            // The moov header gives 116 = 8 + 108, because moov holds only the mvhd box that
            // follows.
            out.write(ByteBuffer.allocate(8).putInt(116).put("moov".getBytes()).array());
            out.write(mvhd.array());
        }
        return file;
    }

    /** Lets time pass in 10 ms steps, running what is due on the main thread and on the players' threads. */
    public static void idle(long ms) {
        // Time moves in 10 ms steps with a shorter last one, so idle(25) runs steps of 10, 10 and
        // 5 ms, while idle(0) runs no step at all.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - t)));
            // Every live looper other than the main one is idled as well, so work on the players'
            // threads runs in the same step.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                try {
                    // A looper whose thread has quit in the meantime throws IllegalStateException,
                    // which is caught and skipped.
                    if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
                } catch (IllegalStateException released) {
                    // a player released its thread meanwhile
                }
            }
            // The main looper runs again, for what the player threads posted back to it.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the player as the app does, behind its licence alert, which is closed as a user does. */
    public static PagerPlayerActivity launch(Intent intent) {
        // Used instead of building the activity directly, so that the licence alert is opened and
        // closed before the test starts.
        return AppStart.start(PagerPlayerActivity.class, intent);
    }

    /** Hands the view a surface as the system does once its texture exists; returns the screen the player draws on. */
    public static Bitmap handSurface(ExTextureView view) {
        // The screen is at least 1x1, even when the view has not been laid out yet.
        SurfaceTexture texture = new SurfaceTexture(0);
        Bitmap screen = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        // The texture is registered before the listener is called, so the Surface the player makes
        // from it already finds its index.
        ShadowScreenSurface.textures.add(texture);
        ShadowScreenSurface.screens.add(screen);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, screen.getWidth(), screen.getHeight());
        return screen;
    }
}
