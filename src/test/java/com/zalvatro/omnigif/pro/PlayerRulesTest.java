/*
 * Checks the GIF and video players' rules under Robolectric without drawing anything: speed
 * cycling, direction toggling and loop limits. Each test builds its own player on the application
 * context, through gifPlayer() or directly. The GIF test writes a real three-frame file with the
 * Glide encoder, then alternates real sleeps with main looper advances, so the decoder's thread
 * and the events it posts both make progress. The video test plays no media and instead calls
 * VideoPlayer's discontinuity callback by hand to count loops.
 */
package com.zalvatro.omnigif.pro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;
import com.google.android.exoplayer2.Player;
import com.zalvatro.omnigif.MediaConstants;
import com.zalvatro.omnigif.data.GifLocalData;
import com.zalvatro.omnigif.player.GifPlayer;
import com.zalvatro.omnigif.player.GifPlayer2;
import com.zalvatro.omnigif.player.VideoPlayer;
import com.zalvatro.omnigif.player.GifPlayer2.PlayDirection;
import com.zalvatro.omnigif.view.ExTextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The players' rules that run without a screen: a GIF file played through the decoder for its loop
 * limit, speed cycling, play direction, a video's loop counting. The
 * players run inside the app (OmniAppPro, whose preferences and saved data they read), so the test
 * sits beside it and is built when the app is.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    /**
     * The Robolectric application; every player in these tests is built on it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a GIF player on a new, never laid out texture view that never downsamples, which is
     * enough for the rules that need no frames.
     */
    private GifPlayer gifPlayer() {
        return new GifPlayer(context, new ExTextureView(context), MediaConstants.DownsampleMode.NeverDownsample);
    }

    /**
     * Steps cycleSpeed the given number of times and records the speed after each step, so the
     * array lists the speeds visited and leaves out the starting one.
     */
    private static float[] cycle(GifPlayer2 player, int times) {
        float[] speeds = new float[times];
        for (int i = 0; i < times; i++) {
            player.cycleSpeed();
            speeds[i] = player.getSpeed();
        }
        return speeds;
    }

    @Test
    public void speedCyclesThroughTheShortcutSpeeds() {
        GifPlayer player = gifPlayer();
        // From the default 1.0, five steps visit 2, 4, 0.25, 0.5 and then wrap back to 1.0.
        assertEquals("[2.0, 4.0, 0.25, 0.5, 1.0]", Arrays.toString(cycle(player, 5)));
        // A speed set by hand moves the cycle to its slot; speeds above 8 are refused.
        player.setSpeed(0.7f);
        player.setSpeed(9f);
        assertEquals(0.7f, player.getSpeed(), 0f);
        // 0.7 lies between the slots 0.5 and 1.0, so the next step lands on 1.0.
        assertEquals("[1.0]", Arrays.toString(cycle(player, 1)));

        // User speeds are sorted without duplicates, and 1 is always among them.
        GifLocalData.instance().modifyShortcutSpeedValues(new ArrayList<>(Arrays.asList(2f, 0.5f, 2f)));
        // The list 2, 0.5, 2 becomes 0.5, 1, 2 after sorting, removing the duplicate and adding 1,
        // so a fresh player cycling from 1.0 visits 2, wraps to 0.5, then returns to 1.0.
        assertEquals("[2.0, 0.5, 1.0]", Arrays.toString(cycle(gifPlayer(), 3)));
    }

    @Test
    public void playDirectionTogglesForwardBackwardPingPong() {
        GifPlayer player = gifPlayer();
        assertEquals(PlayDirection.FORWARD, player.getPlayDirection());
        // Each toggleReverse moves one step through forward, backward and ping-pong, wrapping at
        // the end.
        player.toggleReverse();
        assertEquals(PlayDirection.BACKWARD, player.getPlayDirection());
        player.toggleReverse();
        assertEquals(PlayDirection.FORWARD_AND_BACKWARD, player.getPlayDirection());
        player.toggleReverse();
        assertEquals(PlayDirection.FORWARD, player.getPlayDirection());
        // setPlayDirection jumps straight to a direction without stepping through the toggle
        // order.
        player.setPlayDirection(PlayDirection.BACKWARD);
        assertEquals(PlayDirection.BACKWARD, player.getPlayDirection());
    }

    @Test
    public void gifPlaysItsLoopsFromTheFileThenEnds() throws Exception {
        File gif = new File(context.getCacheDir(), "three.gif");
        try (FileOutputStream out = new FileOutputStream(gif)) {
            AnimatedGifEncoder encoder = new AnimatedGifEncoder();
            encoder.start(out);
            // Three solid 8 by 8 frames of 40 ms each, so one loop lasts 3 × 40 = 120 ms, the
            // duration checked below.
            for (int color : new int[]{Color.RED, Color.GREEN, Color.BLUE}) {
                Bitmap frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                frame.eraseColor(color);
                encoder.setDelay(40);
                encoder.addFrame(frame);
            }
            encoder.finish();
        }
        ExTextureView view = new ExTextureView(context);
        view.layout(0, 0, 100, 100);
        GifPlayer player = new GifPlayer(context, view, MediaConstants.DownsampleMode.NeverDownsample);
        ArrayList<Integer> states = new ArrayList<>();
        player.setListener(new GifPlayer2.PlayerListener() {
            @Override
            public void onPlayerEvent(GifPlayer2 p, int event, int state) {
                // Only events with code 1 are kept, so the list holds the sequence of states those
                // events carry.
                if (event == 1) {
                    states.add(state);
                }
            }

            @Override
            public void onCacheFileReady(String path) {
                // A local file must never produce a cache file; a call here fails the test.
                throw new AssertionError("no cache file for a local GIF");
            }
        });
        player.setSource(Uri.fromFile(gif), "three");
        // The loop limit and the autoplay flag are both set before prepare().
        player.setLoopLimit(2);
        player.setPlayWhenReady(true);
        player.prepare();

        // Two loops of 120 ms play on the player's own thread; its events come on the main looper.
        for (int i = 0; i < 1000 && !states.contains(0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Comparing whole lists means each state must come exactly once and in this order; a
        // repeated or extra state fails.
        assertEquals(Arrays.asList(1, 3, 9, 0), states);
        assertEquals(120, player.getDuration());
        assertEquals(3, player.getFrameCount());
        // The count stops at the limit of 2.
        assertEquals(2, player.getLoopCount());
    }

    @Test
    public void videoEndsAfterItsLoopLimit() {
        // Gets no source and is never prepared; only its loop counting is driven.
        VideoPlayer player = new VideoPlayer(context, new ExTextureView(context));
        ArrayList<Integer> states = new ArrayList<>();
        player.setListener(new GifPlayer2.PlayerListener() {
            @Override
            public void onPlayerEvent(GifPlayer2 p, int event, int state) {
                // Every event is recorded here, unlike in the GIF test, so the size check below
                // catches an event of any kind.
                states.add(state);
            }

            @Override
            public void onCacheFileReady(String path) {
                throw new AssertionError("no cache file for a local video");
            }
        });
        player.setLoopLimit(0);     // ignored: the limit stays unlimited
        player.setLoopLimit(2);
        player.setPlayWhenReady(true);

        // A seek does not count as a loop: after it and one automatic transition the count is 1,
        // and no event has been sent.
        player.onPositionDiscontinuity(Player.DISCONTINUITY_REASON_SEEK);
        player.onPositionDiscontinuity(Player.DISCONTINUITY_REASON_AUTO_TRANSITION);
        assertEquals(1, player.getLoopCount());
        assertEquals(0, states.size());
        // The second automatic transition reaches the limit of 2, and only then does a single
        // event with state 9 arrive.
        player.onPositionDiscontinuity(Player.DISCONTINUITY_REASON_AUTO_TRANSITION);
        assertEquals(2, player.getLoopCount());
        assertEquals(Arrays.asList(9), states);
        player.release();
    }
}
