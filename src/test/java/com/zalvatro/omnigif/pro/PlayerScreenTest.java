/*
 * Drives the whole player screen under Robolectric. Two two-frame GIFs are written into a cache
 * folder, the app is asked to start a playlist from one of them as the file browser would, and the
 * real PagerPlayerActivity is built from the intent that call starts. Playback runs on the
 * players' own threads, so waitForPlaying alternates real sleeps with main looper advances until
 * the activity's current player is playing the wanted file. The tests then click OSD controls by
 * view id and check the player's state, the share intent it starts, and the slideshow's move to
 * the other file.
 */
package com.zalvatro.omnigif.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;
import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.PagerPlayerActivity;
import com.zalvatro.omnigif.ViewIds;
import com.zalvatro.omnigif.player.GifPlayer;
import com.zalvatro.omnigif.player.GifPlayer2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** A GIF opened from a folder plays on the player screen; the OSD pauses and shares it, and runs the slideshow. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * Two frames of 50 ms each, the first in the given colour and the second white, so each file
     * lasts 100 ms, as asserted later.
     */
    private static void writeGif(File file, int color) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            AnimatedGifEncoder encoder = new AnimatedGifEncoder();
            encoder.start(out);
            for (int i = 0; i < 2; i++) {
                Bitmap frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                frame.eraseColor(i == 0 ? color : Color.WHITE);
                encoder.setDelay(50);
                encoder.addFrame(frame);
            }
            encoder.finish();
        }
    }

    /** Opens b.gif of a folder holding a.gif and b.gif, as the file browser does. */
    private static PagerPlayerActivity openFromFolder() throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gifs");
        // mkdirs returns false when the folder already exists, so each test must start with no
        // gifs folder in the cache.
        assertTrue(dir.mkdirs());
        writeGif(new File(dir, "a.gif"), Color.RED);
        File chosen = new File(dir, "b.gif");
        writeGif(chosen, Color.BLUE);

        // A plain activity acts as the caller; the intent that startPlaylistFromFile starts
        // through it is taken from its shadow and used to build the player activity.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        OmniApp.getInstance().startPlaylistFromFile(launcher, chosen);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(PagerPlayerActivity.class, intent).setup().get();
    }

    /** Lets the players' threads and the main looper run until the current player plays name. */
    private static GifPlayer2 waitForPlaying(PagerPlayerActivity activity, String name) throws InterruptedException {
        GifPlayer2 gif = null;
        // Up to 1500 rounds of 20 ms sleep (about 30 s). getPlayer is read again each round
        // because the current player can change, for example when the slideshow flips. On a
        // timeout the last player seen is returned, and the caller's assertions fail.
        for (int i = 0; i < 1500 && (gif == null || !gif.isPlaying() || !name.equals(gif.getDisplayName())); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            gif = activity.getPlayer();
        }
        return gif;
    }

    @Test
    public void folderGifPlaysAndOsdPausesIt() throws Exception {
        PagerPlayerActivity player = openFromFolder();
        GifPlayer2 gif = waitForPlaying(player, "b.gif");
        assertTrue(gif instanceof GifPlayer);
        assertEquals("b.gif", gif.getDisplayName());
        assertEquals(3, gif.getPlaybackState());
        assertEquals(100, gif.getDuration());
        assertTrue(gif.isPlaying());

        // The pause shows in isPlaying right after the click, without idling the looper.
        player.findViewById(ViewIds.play_pause).performClick();
        assertFalse(gif.isPlaying());

        // Share sends the file on show.
        player.findViewById(ViewIds.btn_share).performClick();
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does, so it is
        // unwrapped before checking.
        Intent send = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/gif", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/gifs/b.gif"));
        // Releasing stops the player, so its thread does not outlive the test.
        gif.release();
    }

    /** The slideshow plays the current item for its loops, then flips to the next one. */
    @Test
    public void slideShowFlipsToTheNextItemAfterItsLoops() throws Exception {
        PagerPlayerActivity player = openFromFolder();
        // b.gif is the chosen file, so it is the first to play.
        waitForPlaying(player, "b.gif");

        player.findViewById(ViewIds.btn_slide_show).performClick();
        assertTrue(player.getOsdController().isSlideShowOn());
        // Right after the slideshow is turned on the current item is still b.gif; it changes to
        // a.gif only after b.gif has played its loops.
        assertEquals("b.gif", waitForPlaying(player, "b.gif").getDisplayName());
        GifPlayer2 next = waitForPlaying(player, "a.gif");
        assertEquals("a.gif", next.getDisplayName());
        next.release();
    }
}
