/*
 * Drives the app's player activity end to end under Robolectric with native graphics, on GIF and
 * MP4 files that each test writes itself. Every test starts the player the way the app or another
 * app would: from a file, a gallery list, a web item, a fragment awaiting a result, or a VIEW or
 * SEND intent. It then checks what reaches the screen bitmaps, the player's state, the window
 * flags, or the intents and result codes the activity leaves behind. The helpers brought in
 * statically from PlayerTestSupport launch the activity, advance the main looper, hand views a
 * drawing surface and write media. Options go through the app's "GIF_APP" preferences before the
 * player is launched, so each test sets the ones it depends on.
 */
package com.zalvatro.omnigif;

import static com.zalvatro.omnigif.PlayerTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.zalvatro.omnigif.data.GifContentItem;
import com.zalvatro.omnigif.player.GifPlayer;
import com.zalvatro.omnigif.player.VideoPlayer;
import com.zalvatro.omnigif.view.ExTextureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The player as the app starts it, behind its licence alert, on media the tests write. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayerTestSupport.ShadowScreenSurface.class)
public class PlayerJobsTest {

    /**
     * Frame colours for gif(); a test tells which frame is on the screen by reading this colour
     * back from a pixel.
     */
    private static final int[] RGB = {Color.RED, Color.GREEN, Color.BLUE};
    /**
     * Folder that holds the media of the current test; it is reassigned whenever
     * phoneWithMediaStore runs.
     */
    private File dir;

    @Before
    public void phoneWithMediaStore() throws Exception {
        // Sibling files of a played file are found in this folder, so only the files a test writes
        // here become its pages.
        dir = new File(LocalJobs.registerMediaStore(), "gifs");
    }

    /** Snackbars queue once for the process: the next test's must not wait behind this one's. */
    @After
    public void letSnackbarsTimeOut() {
        // Five seconds of main-looper time let the pending snackbar timeouts fire before the next
        // test starts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
    }

    /** The media store's row id of a file. */
    private static long mediaId(File file) {
        // Looks the file up by its _data path; the file must already have a row, and the _id of
        // the first match is returned.
        try (Cursor c = OmniApp.getInstance().getContentResolver().query(Uri.parse("content://media/external/images/media"),
                new String[]{"_id"}, "_data = ?", new String[]{file.getPath()}, null)) {
            // Moves onto the first matching row before its _id is read.
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private static Intent started(Activity from) {
        // Takes the next intent the app asked this activity to start off the shadow's queue, so
        // each intent is read only once.
        return shadowOf(from).getNextStartedActivity();
    }

    private static String playing(PagerPlayerActivity player) {
        // The current page player's display name; the tests compare it with the bare file name.
        return player.getCurrentFragment().getPlayer().getDisplayName();
    }

    private static void click(PagerPlayerActivity player, int id) {
        player.findViewById(id).performClick();
        // Posted work runs during the 100 ms idle, so state changes made by the click can be
        // asserted right after.
        idle(100);
    }

    /** A new user's first swipe to the left through the window: tap the gesture tutorial away, drag, let go, and let the page settle. */
    private static void swipeToNext(PagerPlayerActivity player, ViewPager pager) {
        View decor = player.getWindow().getDecorView();
        // Coordinates are in the pager's size, touched at mid height.
        float w = pager.getWidth(), y = pager.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The tap at mid width is 50 ms long and sits between the two idles, so it ends before the
        // drag begins.
        decor.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, w / 2, y));
        decor.dispatchTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, w / 2, y));
        idle(100);
        t = SystemClock.uptimeMillis();
        // The drag starts at 80% of the width; the ten moves then step left by 6% each, 10 ms
        // apart, so the last is at 0.8 - 0.6 = 20% and the finger lifts there at 110 ms.
        decor.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, w * 0.8f, y));
        for (int i = 1; i <= 10; i++) decor.dispatchTouchEvent(touch(t, t + 10 * i, MotionEvent.ACTION_MOVE, w * (0.8f - 0.06f * i), y));
        decor.dispatchTouchEvent(touch(t, t + 110, MotionEvent.ACTION_UP, w * 0.2f, y));
        // Fifty rounds of 20 ms with computeScroll step the pager's scroller, so the page settles
        // within about a second of looper time.
        for (int i = 0; i < 50; i++) {
            idle(20);
            pager.computeScroll();
        }
    }

    private File gif(String name) throws Exception {
        // Three frames shown for 100, 200 and 300 ms: one full cycle takes 600 ms.
        return writeGif(new File(dir, name), RGB, new int[]{100, 200, 300});
    }

    private ArrayList<GifContentItem> items(File... files) {
        ArrayList<GifContentItem> list = new ArrayList<>();
        // Builds gallery list items with media id 0, this folder as the folder path, "image/gif"
        // as the type and the file's length.
        for (File f : files) list.add(new GifContentItem(0, false, dir.getPath(), f.getPath(), 0, "image/gif", (int) f.length()));
        return list;
    }

    @Test
    public void playsAFileWithItsSiblingsFramesByTheirDelays() throws Exception {
        File a = gif("a.gif");
        // b.gif is only written, never opened; it has to show up as the second page because it
        // sits in the same folder.
        gif("b.gif");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        OmniApp.getInstance().startPlaylistFromFile(from, a);
        PagerPlayerActivity player = launch(started(from));

        GifPlayerFragment page = player.getCurrentFragment();
        assertTrue(page.getPlayer() instanceof GifPlayer);
        // The playing page draws only once its texture view has a surface to draw on.
        handSurface(page.getView().findViewById(ViewIds.texture_view));
        // 1.5 s covers more than two 600 ms cycles, so at least four frames are recorded after the
        // first red.
        idle(1500);
        List<long[]> frames = framesShown();
        // The recording may begin on any frame, so the first red among the first three entries is
        // located and used to align the comparison.
        int first = frames.get(0)[0] == Color.RED ? 0 : frames.get(1)[0] == Color.RED ? 1 : 2;
        // Pairs of colour and expected delay in ms, wrapping back to red after blue.
        long[] expected = {Color.RED, 100, Color.GREEN, 200, Color.BLUE, 300, Color.RED, 100};
        for (int i = 0; i < 4; i++) {
            assertEquals((int) expected[2 * i], (int) frames.get(first + i)[0]);
            // Each recorded delay may differ from the expected one by up to 10 ms.
            assertEquals(expected[2 * i + 1], frames.get(first + i)[1], 10);
        }

        ViewPager pager = player.findViewById(ViewIds.player_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The pager keeps views for both pages; whichever child is not the current page's view is
        // b.gif's.
        View next = pager.getChildAt(pager.getChildAt(0) == page.getView() ? 1 : 0);
        // The surface of the next page is handed over before the swipe, so its frames can be read
        // from this bitmap afterwards.
        Bitmap nextScreen = handSurface(next.findViewById(ViewIds.texture_view));
        // With "Same speed scale for all" on, the speed button steps the speed, and the page swiped to takes it on.
        OmniApp.getInstance().getSharedPreferences("GIF_APP", 0).edit().putBoolean("unified_speed_scale", true).commit();
        click(player, ViewIds.speed_control);
        // One press of the speed button takes the playing page to 2x.
        assertEquals(2f, page.getPlayer().getSpeed(), 0f);
        swipeToNext(player, pager);
        assertEquals("b.gif", playing(player));
        assertEquals(2f, player.getCurrentFragment().getPlayer().getSpeed(), 0f);
        // The swiped-to page plays through its frames.
        Set<Integer> drawn = new HashSet<>();
        // Twenty samples taken 50 ms apart span a second, longer than one 600 ms cycle, so all
        // three colours must appear.
        for (int i = 0; i < 20; i++) {
            idle(50);
            drawn.add(nextScreen.getPixel(1, 1));
        }
        assertEquals(3, drawn.size());
        // The zoom button moves the scale one step, from the fit.
        click(player, ViewIds.zoom_control);
        assertEquals(2f, ((ExTextureView) next.findViewById(ViewIds.texture_view)).getScreenScaleFactor(), 0f);

        File video = writeMp4(new File(dir, "v.mp4"));
        // A VIEW intent on the MP4 opens it in a video player instead of a GIF player.
        PagerPlayerActivity videoPlayer = launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(video)));
        assertTrue(videoPlayer.getCurrentFragment().getPlayer() instanceof VideoPlayer);
        // No decoder here: ExoPlayer plays the track-less file and loops it, or plays on where it has no length yet.
        VideoPlayer exo = (VideoPlayer) videoPlayer.getCurrentFragment().getPlayer();
        // ExoPlayer runs on its own threads, so real sleeps are needed besides looper time: up to
        // 1500 rounds of 20 ms plus 20 ms idle.
        for (int i = 0; i < 1500 && exo.getLoopCount() == 0 && !exo.isPlaying(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertTrue(exo.getLoopCount() > 0 || exo.isPlaying());
    }

    @Test
    public void galleryListWithoutPageViewUsesPrevNextAndPrivateGalleryPlaysProtected() throws Exception {
        File a = gif("a.gif"), b = gif("b.gif");
        // With page view off, the pager holds one page and the prev and next buttons walk through
        // the list.
        OmniApp.getInstance().getSharedPreferences("GIF_APP", 0).edit().putBoolean("gif_page_view", false).commit();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Index 0 starts on a.gif; the last argument false leaves the slideshow off.
        OmniApp.getInstance().startPlaylistFromGifContents(from, items(a, b), 0, false);
        PagerPlayerActivity player = launch(started(from));
        ViewPager pager = player.findViewById(ViewIds.player_pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, player.findViewById(ViewIds.btn_next).getVisibility());
        click(player, ViewIds.btn_next);
        assertEquals("b.gif", playing(player));
        // Recreated from its saved state (as after a process restore), it shows the item it showed.
        Bundle state = new Bundle();
        // The saved bundle together with the same intent stands for the activity as it comes back
        // after a process restore.
        player.onSaveInstanceState(state);
        PagerPlayerActivity restored = Robolectric.buildActivity(PagerPlayerActivity.class, player.getIntent()).setup(state).get();
        // An activity built directly rather than through launch still shows the licence alert, so
        // the test closes it first.
        AppStart.closeLicenceAlert(restored);
        assertEquals("b.gif", playing(restored));
        click(restored, ViewIds.btn_prev);
        assertEquals("a.gif", playing(restored));

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment page = new Fragment();
        host.getSupportFragmentManager().beginTransaction().add(page, "p").commitNow();
        // Index 1 makes b.gif the first item played; the player is started for a result on behalf
        // of the fragment.
        OmniApp.getInstance().startPlaylistForResult(page, items(a, b), 1, 5, true, false);
        // The intent is read from the host activity, because a fragment starts its activities
        // through its host.
        PagerPlayerActivity secure = launch(shadowOf(host).getNextStartedActivityForResult().intent);
        assertEquals("b.gif", playing(secure));
        // FLAG_SECURE on the window keeps protected content out of screenshots and the recent-apps
        // preview.
        assertTrue((secure.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(View.GONE, secure.findViewById(ViewIds.btn_share).getVisibility());
        // With a password set, leaving the app closes it, also after a rotation that it handled in place.
        new File(MediaConstants.passwordFilePath).getParentFile().mkdirs();
        OmniApp.setPrivatePassword("1234");
        // Calling onConfigurationChanged directly stands for a rotation the activity handles
        // without being recreated.
        secure.onConfigurationChanged(secure.getResources().getConfiguration());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(secure);
        assertTrue(secure.isFinishing());
    }

    @Test
    public void opensFilesAndContentFromOtherApps() throws Exception {
        gif("a.gif");
        File b = gif("b.gif");
        PagerPlayerActivity viewed = launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(b)));
        // A file opened from another app still gets its folder siblings as pages, and it opens on
        // the file itself.
        assertEquals(2, ((ViewPager) viewed.findViewById(ViewIds.player_pager)).getAdapter().getCount());
        assertEquals("b.gif", playing(viewed));

        // c.gif is written under the external storage root, outside the test folder.
        File c = writeGif(new File(LocalJobs.SD, "Pictures/c.gif"), RGB, new int[]{100, 100, 100});
        // A SEND intent carries the content uri of c.gif's media-store row; the player has to
        // resolve it back to c.gif.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + mediaId(c)));
        PagerPlayerActivity sent = launch(send);
        assertEquals("c.gif", playing(sent));

        PagerPlayerActivity unknown = launch(new Intent(Intent.ACTION_VIEW));
        // A VIEW intent without data leaves this sentinel text as the current path.
        assertEquals("GifFilePathInitFailed", unknown.getCurrentPath());
    }

    @Test
    public void controlsChangePlaybackAndView() throws Exception {
        List<Integer> rgby = Arrays.asList(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        // Four frames with four colours make both step directions tell apart by pixel colour.
        File a = writeGif(new File(dir, "a.gif"), new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW}, new int[]{100, 200, 300, 400});
        PagerPlayerActivity player = launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(a)));
        GifPlayer gif = (GifPlayer) player.getCurrentFragment().getPlayer();
        ExTextureView view = player.getCurrentFragment().getView().findViewById(ViewIds.texture_view);
        Bitmap screen = handSurface(view);
        idle(500);
        // A short idle after the surface is handed over lets playback start, so the first click
        // pauses a running player.
        click(player, ViewIds.play_pause);
        assertFalse(gif.isPlaying());
        // A step shows the frame after, or before, the one on the screen.
        int at = rgby.indexOf(screen.getPixel(1, 1));
        click(player, ViewIds.step_forward);
        // With the wrap-around, stepping on from index 3 (yellow) shows index 0 (red).
        assertEquals((int) rgby.get((at + 1) % 4), screen.getPixel(1, 1));
        click(player, ViewIds.play_pause);
        // Playback resumes for 700 ms so that the backward step starts from a different frame.
        idle(700);
        at = rgby.indexOf(screen.getPixel(1, 1));
        click(player, ViewIds.step_backward);
        // Adding 3 modulo 4 steps one frame back: red at 0 goes to yellow at 3.
        assertEquals((int) rgby.get((at + 3) % 4), screen.getPixel(1, 1));
        click(player, ViewIds.restart);
        assertTrue(gif.isPlaying());
        click(player, ViewIds.speed_control);
        assertEquals(2f, gif.getSpeed(), 0f);
        // The speed button's label shows the speed with three decimals, here "2.000 x".
        assertEquals("2.000 x", ((TextView) player.findViewById(ViewIds.speed_control)).getText().toString());
        click(player, ViewIds.zoom_control);
        // The zoom animates, so 500 ms pass before the scale factor is read.
        idle(500);
        assertTrue(view.getScreenScaleFactor() > 1);
        // The zoom label shows the player's zoom, not its speed.
        assertEquals("1.000 x", ((TextView) player.findViewById(ViewIds.zoom_control)).getText().toString());
        click(player, ViewIds.btn_abba_play);
        // The abba button switches the GIF player to play backward.
        assertEquals(com.zalvatro.omnigif.player.GifPlayer2.PlayDirection.BACKWARD, gif.getPlayDirection());
        click(player, ViewIds.more_settings_toggle);
        assertEquals(View.VISIBLE, player.findViewById(ViewIds.more_settings_root).getVisibility());
        // Mirror and flip are checked through the player's two mirror axes; the antialias and
        // frame-by-frame boxes are only clicked.
        player.findViewById(ViewIds.more_settings_mirror_checkbox).performClick();
        player.findViewById(ViewIds.more_settings_flip_checkbox).performClick();
        player.findViewById(ViewIds.more_settings_antialias_checkbox).performClick();
        player.findViewById(ViewIds.more_settings_framebyframe_checkbox).performClick();
        assertTrue(gif.isMirrorX() && gif.isMirrorY());
        player.findViewById(ViewIds.more_settings_bgcolor_checkbox).performClick();
        // The background colour box turns the canvas colour of the whole app white.
        assertEquals(Color.WHITE, OmniApp.getCanvasColor());
        click(player, ViewIds.rotate_screen);
        click(player, ViewIds.btn_info);
        assertEquals(View.VISIBLE, player.findViewById(ViewIds.text_info).getVisibility());
    }

    private static MotionEvent touch(long down, long at, int action, float x, float y) {
        // A single-pointer event with no meta state; down time and event time are given
        // separately.
        return MotionEvent.obtain(down, at, action, x, y, 0);
    }

    private static void drag(GifPlayerFragment page, float x1, float y1, float x2, float y2) {
        // Calls the fragment's gesture listener directly, skipping the gesture detector; the
        // distances are previous minus current, so a drag upward gives a positive y distance.
        page.gestureListener.onScroll(touch(0, 0, MotionEvent.ACTION_DOWN, x1, y1), touch(0, 300, MotionEvent.ACTION_MOVE, x2, y2), x1 - x2, y1 - y2);
        // onTouchUp ends the drag, just as lifting the finger would.
        page.seekListener.onTouchUp();
    }

    @Test
    public void doubleTapZoomsAsSetAndASwipeDownClosesWithResult2000() throws Exception {
        File a = gif("a.gif");
        PagerPlayerActivity player = launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(a)));
        GifPlayerFragment page = player.getCurrentFragment();
        ExTextureView view = page.getView().findViewById(ViewIds.texture_view);
        handSurface(view);
        idle(300);
        // The double tap is sent straight to the listener, so no timing between two taps is
        // needed.
        page.gestureListener.onDoubleTap(touch(0, 0, MotionEvent.ACTION_DOWN, 100, 100));
        idle(500);
        assertTrue(view.getScreenScaleFactor() > 1);
        // A second double tap zooms back out and frees the pager and the drags below.
        page.gestureListener.onDoubleTap(touch(0, 0, MotionEvent.ACTION_DOWN, 100, 100));
        idle(500);
        assertTrue(page.getPlayer().isPlaying());
        // With the double-tap gesture set to "play", a double tap toggles playback instead of
        // zooming.
        OmniApp.getInstance().getSharedPreferences("GIF_APP", 0).edit().putString("double_tap_gesture_op", "play").commit();
        page.gestureListener.onDoubleTap(touch(0, 0, MotionEvent.ACTION_DOWN, 100, 100));
        assertFalse(page.getPlayer().isPlaying());

        // Slow drags: up the left half brightens the window, up the right half raises the volume.
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A rise of 512 px on the left half; the test expects the window brightness to end at
        // 0.66, within 0.01.
        drag(page, 50, 300, 50, -212);
        assertEquals(0.16f + 0.5f, player.getWindow().getAttributes().screenBrightness, 0.01f);
        // A rise of 640 px on the right half; the expected volume is 10 steps higher, capped at
        // the stream's maximum.
        drag(page, 300, 300, 300, -340);
        assertEquals(Math.min(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume + 10), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        View decor = player.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // The drag starts 2 px below the top and moves down in 20 px steps to y = 400, with one
        // move every 20 ms.
        decor.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 160, 2));
        for (int y = 20; y <= 400; y += 20) decor.dispatchTouchEvent(touch(t, t + y, MotionEvent.ACTION_MOVE, 160, y));
        decor.dispatchTouchEvent(touch(t, t + 420, MotionEvent.ACTION_UP, 160, 400));
        // The decor's first child is scrolled each round until the activity finishes, for at most
        // 50 rounds of 20 ms.
        for (int i = 0; i < 50 && !player.isFinishing(); i++) {
            idle(20);
            ((ViewGroup) decor).getChildAt(0).computeScroll();
        }
        assertTrue(player.isFinishing());
        // A swipe down closes the player with result code 2000.
        assertEquals(2000, shadowOf(player).getResultCode());
    }

    @Test
    public void slideshowPlaysEachItemItsLoopsAndEndsOnBack() throws Exception {
        File a = gif("a.gif"), b = gif("b.gif");
        // A one-frame GIF; the app treats it as a still image and shows it for the static-image
        // duration.
        File still = writeGif(new File(dir, "c.gif"), new int[]{Color.RED}, new int[]{100});
        // Every animated item plays two loops in the slideshow, and a still image is shown for the
        // value "1".
        OmniApp.getInstance().getSharedPreferences("GIF_APP", 0).edit().putString("gif_slideshow_loops", "2")
                .putString("gif_static_image_duration", "1").commit();
        PagerPlayerActivity player = launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(a)));
        click(player, ViewIds.btn_slide_show);
        // The slideshow button swaps the pager fragment for a flipper fragment.
        assertTrue(player.getCurrentFragment() instanceof PlayerFlipperFragment);
        assertEquals("a.gif", playing(player));
        idle(1100);
        assertEquals("b.gif", playing(player));
        idle(1200);
        assertEquals("c.gif", playing(player));
        // A fast fling moves on at once.
        player.getCurrentFragment().gestureListener.onFling(null, null, 9000, 0);
        idle(100);
        assertEquals("a.gif", playing(player));
        idle(1100);
        assertEquals("b.gif", playing(player));
        idle(1200);
        assertEquals("c.gif", playing(player));
        // The still image gives way after its duration, and the slideshow starts over at a.gif.
        idle(2000);
        assertEquals("a.gif", playing(player));
        // Back ends only the slideshow: the activity stays open and the pager fragment returns.
        player.onBackPressed();
        idle(100);
        assertFalse(player.isFinishing());
        assertTrue(player.getCurrentFragment() instanceof PlayerPagerFragment);

        // A header selection in the gallery starts the player in the slideshow.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The last argument true makes the player open straight into the slideshow.
        OmniApp.getInstance().startPlaylistFromGifContents(from, items(a, b, still), 0, true);
        assertTrue(launch(started(from)).getCurrentFragment() instanceof PlayerFlipperFragment);
    }

    @Test
    public void sharesTheCurrentFileWithItsType() throws Exception {
        File a = gif("a.gif");
        PagerPlayerActivity player = launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(a)));
        assertEquals(View.VISIBLE, player.findViewById(ViewIds.btn_share).getVisibility());
        click(player, ViewIds.btn_share);
        // Sharing starts a chooser that wraps the actual SEND intent.
        Intent chooser = shadowOf(player).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/gif", send.getType());
        // The stream is the file uri of the file on screen, and the type is the item's MIME type.
        assertEquals(Uri.fromFile(a), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A tap hides the controls and the next shows them again, for a second share.
        GifPlayerFragment page = player.getCurrentFragment();
        // The first tap hides the on-screen controls and the second shows them again.
        page.gestureListener.onSingleTapConfirmed(touch(0, 0, MotionEvent.ACTION_UP, 100, 100));
        page.gestureListener.onSingleTapConfirmed(touch(0, 0, MotionEvent.ACTION_UP, 100, 100));
        assertTrue(player.findViewById(ViewIds.osd_controls).isShown());
        click(player, ViewIds.btn_share);
        // The share button still works once the controls are back.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(player).getNextStartedActivity().getAction());
    }

    @Test
    public void deletesAfterConfirmationAndClosesOnTheLast() throws Exception {
        // With page view, and without it (one page that follows the list).
        for (boolean pageView : new boolean[]{true, false}) {
            // Setup is run again on each pass, so every mode starts with a fresh folder and new
            // media-store rows.
            phoneWithMediaStore();
            File a = gif("a.gif"), b = gif("b.gif");
            ArrayList<GifContentItem> items = new ArrayList<>();
            // Each item carries its real media id; deleting goes through the media store.
            for (File f : new File[]{a, b}) items.add(new GifContentItem(mediaId(f), false, dir.getPath(), f.getPath(), 0, "image/gif", 100));
            OmniApp.getInstance().getSharedPreferences("GIF_APP", 0).edit().putBoolean("show_delete_in_playback", true)
                    .putBoolean("gif_page_view", pageView).commit();
            Activity from = Robolectric.buildActivity(Activity.class).setup().get();
            OmniApp.getInstance().startPlaylistFromGifContents(from, items, 0, false);
            PagerPlayerActivity player = launch(started(from));
            for (File f : new File[]{a, b}) {
                // Every delete asks for confirmation twice, and each dialog's positive button is
                // pressed in turn.
                click(player, ViewIds.btn_delete);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle(100);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // The file is removed off the main thread; the loop waits up to 1000 rounds of 20
                // ms real time plus 10 ms looper time.
                for (int i = 0; i < 1000 && f.exists(); i++) {
                    Thread.sleep(20);
                    idle(10);
                }
                idle(100);
                assertFalse(f.exists());
            }
            // Once the last item is deleted, the player closes itself with result 2000.
            assertTrue(player.isFinishing());
            assertEquals(2000, shadowOf(player).getResultCode());
        }
    }

    @Test
    public void savesAWebItemToAFreeNameAndShowsShare() throws Exception {
        // Saving needs external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File cached = writeGif(new File(OmniApp.getInstance().getCacheDir(), "web.gif"), RGB, new int[]{100, 100, 100});
        // A file already sits at the name the web item would be saved under, so the save has to
        // choose another name in the same folder.
        File taken = writeGif(new File(LocalJobs.SD, "omnigif/Site/web.gif"), RGB, new int[]{1, 1, 1});
        long size = cached.length();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Starts the player from the cached web file, with the site name "Site" among the given
        // values.
        OmniApp.getInstance().startPlaylistFromWebItem(from, cached.getPath(), "http://thumb", "Web", "Site");
        PagerPlayerActivity player = launch(started(from));
        // An unsaved web item offers save but not share.
        assertEquals(View.VISIBLE, player.findViewById(ViewIds.btn_save).getVisibility());
        assertNotEquals(View.VISIBLE, player.findViewById(ViewIds.btn_share).getVisibility());
        click(player, ViewIds.btn_save);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the save finishes, the current path switches from the cache file to the new file;
        // the loop waits for that switch.
        for (int i = 0; i < 1000 && player.getCurrentPath().equals(cached.getPath()); i++) {
            Thread.sleep(20);
            idle(10);
        }
        File saved = new File(player.getCurrentPath());
        assertEquals(taken.getParent(), saved.getParent());
        assertNotEquals(taken, saved);
        // The saved file is a byte-for-byte copy in length, and it gets a media-store row.
        assertEquals(size, saved.length());
        assertTrue(mediaId(saved) > 0);
        assertEquals(View.VISIBLE, player.findViewById(ViewIds.btn_share).getVisibility());
    }
}
