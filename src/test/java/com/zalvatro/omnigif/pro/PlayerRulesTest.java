package com.zalvatro.omnigif.pro;

import static org.junit.Assert.assertEquals;

import android.content.Context;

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

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The players' rules that run without a screen: speed cycling, play direction, loop counting. The
 * players run inside the app (OmniAppPro, whose preferences and saved data they read), so the test
 * sits beside it and is built when the app is.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private GifPlayer gifPlayer() {
        return new GifPlayer(context, new ExTextureView(context), MediaConstants.DownsampleMode.NeverDownsample);
    }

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
        assertEquals("[2.0, 4.0, 0.25, 0.5, 1.0]", Arrays.toString(cycle(player, 5)));
        // A speed set by hand moves the cycle to its slot; speeds above 8 are refused.
        player.setSpeed(0.7f);
        player.setSpeed(9f);
        assertEquals(0.7f, player.getSpeed(), 0f);
        assertEquals("[1.0]", Arrays.toString(cycle(player, 1)));

        // User speeds are sorted without duplicates, and 1 is always among them.
        GifLocalData.instance().modifyShortcutSpeedValues(new ArrayList<>(Arrays.asList(2f, 0.5f, 2f)));
        assertEquals("[2.0, 0.5, 1.0]", Arrays.toString(cycle(gifPlayer(), 3)));
    }

    @Test
    public void playDirectionTogglesForwardBackwardPingPong() {
        GifPlayer player = gifPlayer();
        assertEquals(PlayDirection.FORWARD, player.getPlayDirection());
        player.toggleReverse();
        assertEquals(PlayDirection.BACKWARD, player.getPlayDirection());
        player.toggleReverse();
        assertEquals(PlayDirection.FORWARD_AND_BACKWARD, player.getPlayDirection());
        player.toggleReverse();
        assertEquals(PlayDirection.FORWARD, player.getPlayDirection());
        player.setPlayDirection(PlayDirection.BACKWARD);
        assertEquals(PlayDirection.BACKWARD, player.getPlayDirection());
    }

    @Test
    public void videoEndsAfterItsLoopLimit() {
        VideoPlayer player = new VideoPlayer(context, new ExTextureView(context));
        ArrayList<Integer> states = new ArrayList<>();
        player.setListener(new GifPlayer2.PlayerListener() {
            @Override
            public void onPlayerEvent(GifPlayer2 p, int event, int state) {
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

        player.onPositionDiscontinuity(Player.DISCONTINUITY_REASON_SEEK);
        player.onPositionDiscontinuity(Player.DISCONTINUITY_REASON_AUTO_TRANSITION);
        assertEquals(1, player.getLoopCount());
        assertEquals(0, states.size());
        player.onPositionDiscontinuity(Player.DISCONTINUITY_REASON_AUTO_TRANSITION);
        assertEquals(2, player.getLoopCount());
        assertEquals(Arrays.asList(9), states);
        player.release();
    }
}
