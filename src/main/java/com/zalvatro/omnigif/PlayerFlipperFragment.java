/*
 * Plays a playlist as a chain of two players: a foreground player drawn on textureView, and a
 * pending player for the next item that is prepared but paused on a hidden second texture view.
 * Two thumbnail views are swapped in step with the players. When the foreground player reaches its
 * end state, fails, or the user flings fast, flipPlayers promotes the pending player and its view,
 * then prepareNextPlayer advances the playlist and builds a new pending player. flipPlayers must
 * run before prepareNextPlayer, because it consumes textureView2 and pendingPlayer, which
 * prepareNextPlayer then replaces. onStart builds both players the first time only, and changes to
 * speed and zoom also reach the pending player so it starts with the current settings.
 */
package com.zalvatro.omnigif;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.zalvatro.omnigif.data.GifContentItem;
import com.zalvatro.omnigif.data.GifPlayList;
import com.zalvatro.omnigif.player.GifPlayer;
import com.zalvatro.omnigif.player.GifPlayer2;
import com.zalvatro.omnigif.player.VideoPlayer;
import com.zalvatro.omnigif.view.ExTextureView;

import java.io.File;

public class PlayerFlipperFragment extends GifPlayerFragment {

    /**
     * Comes from the activity in onStart. prepareNextPlayer advances its index, so after setup its
     * current item is the pending one, not the one on screen.
     */
    private GifPlayList playlist;

    private FrameLayout textureContainer;
    /**
     * The primary view sits over the visible player and the secondary view holds the pending
     * item's thumbnail. flipPlayers swaps the two references.
     */
    private ImageView primaryThumbnail, secondaryThumbnail;
    private View loadingIndicator, errorIndicator;

    /**
     * Drawn into textureView2 and prepared with playWhenReady false, so it is ready but silent
     * until flipPlayers starts it.
     */
    private GifPlayer2 pendingPlayer;
    private ExTextureView textureView2;

    private Handler handler;
    /**
     * Created on the first error and reused for every later one.
     */
    private Runnable hideRunnable;

    private void flipPlayers() {
        Log.d("PlayerFlipperFragment", "flipCurrentPlayerToNextPlayer");
        // The new item starts from zero, so the seek bar is reset before the switch.
        callbacks.setSeekProgress(0);

        // The old view is removed before textureView is reassigned. Otherwise its reference would
        // be lost while it stays in the container.
        textureContainer.removeView(textureView);

        ImageView tmpThumbView = primaryThumbnail;
        primaryThumbnail = secondaryThumbnail;
        secondaryThumbnail = tmpThumbView;
        // prepareNextPlayer loads this thumbnail only when zoom is 1, so it is shown only then.
        // The first-frame event hides it again.
        if(scaleY == 1.f){
            primaryThumbnail.setVisibility(View.VISIBLE);
        }
        secondaryThumbnail.setVisibility(View.INVISIBLE);

        textureView = textureView2;
        textureView.setVisibility(View.VISIBLE);

        // The old player is released before its only reference is overwritten.
        player.release();
        player = pendingPlayer;

        // Prepare to Play
        textureView.setGestureListener(gestureListener, seekListener);
        textureView.addOnLayoutChangeListener(layoutChangeListener);
        textureView.setOnTransformListener(textureListener);

        // Needed because the pending player was prepared with playWhenReady false.
        player.play();
        osd.updatePlayPauseButton();
    }

    private void prepareNextPlayer() {
        FragmentActivity act = getActivity();
        // Each item gets a fresh view. It is INVISIBLE rather than GONE, so it still takes part in
        // layout while its player prepares.
        textureView2 = new ExTextureView(act);
        textureView2.setVisibility(View.INVISIBLE);
        textureContainer.addView(textureView2);

        // The index is advanced before the item is read. Starting at index 0, onStart plays item 0
        // and this call queues item 1.
        playlist.increaseCurrentIndex();

        final GifContentItem gifItem = playlist.getCurrentGifItem();
        Log.d("PlayerFlipperFragment", "prepare next player for item: " + gifItem.getDisplayName());

        // Load thumbnail
        if(scaleY == 1.f){
            RequestBuilder thumbnailRequest = Glide.with(PlayerFlipperFragment.this).asBitmap();
            thumbnailRequest.load(gifItem.getContentUri());
            RequestBuilder thumbnail = (RequestBuilder) thumbnailRequest.fitCenter();
            thumbnail.into(secondaryThumbnail);
        }
        // Stays hidden until flipPlayers swaps it into the primary slot.
        secondaryThumbnail.setVisibility(View.INVISIBLE);

        if (gifItem.isVideo()) {
            pendingPlayer = new VideoPlayer(act, textureView2);
        } else {
            pendingPlayer = new GifPlayer(act, textureView2);
        }

        pendingPlayer.setListener(playerListener);
        // The slideshow loop limit lets the player reach its end state (9), which triggers the
        // next flip.
        pendingPlayer.setLoopLimit(OmniApp.getSlideshowLoops());
        pendingPlayer.setSource(Uri.fromFile(new File(gifItem.getFilePath())), gifItem.getDisplayName());
        pendingPlayer.setPlayWhenReady(false);

        textureView2.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // Hands the new view's surface to the pending player once it becomes available.
        textureView2.setSurfaceTextureListener(new PlayerSurfaceListener(pendingPlayer));
        // Copies the current speed and zoom so the next item matches what is on screen.
        pendingPlayer.setUserSpeed(scaleX);
        pendingPlayer.setZoom(scaleY);
        pendingPlayer.prepare();
    }

    @Override
    public void onProgress(int color) {
        // The color goes to the container, both thumbnails and both players, so a flip shows no
        // change of background.
        backgroundColor = color;
        textureContainer.setBackgroundColor(backgroundColor);
        primaryThumbnail.setBackgroundColor(backgroundColor);
        secondaryThumbnail.setBackgroundColor(backgroundColor);
        player.setBackgroundColor(backgroundColor);
        pendingPlayer.setBackgroundColor(backgroundColor);
    }

    @Override
    protected void onFastFling() {
        // Flip first, then queue the next item, in the order described above.
        flipPlayers();
        prepareNextPlayer();
    }

    @Override
    public void setScaleY(float f) {
        super.setScaleY(f);
        // Keeps the pending player's zoom in step with the foreground, so the next item is not
        // shown at a stale scale.
        pendingPlayer.setZoom(scaleY);
        pendingPlayer.setScale(f);
    }

    @Override
    public void setScaleX(float f) {
        super.setScaleX(f);
        pendingPlayer.setUserSpeed(scaleX);
        pendingPlayer.setSpeed(f);
    }

    private GifPlayer2.PlayerListener playerListener = new GifPlayer2.PlayerListener() {

        @Override
        public void onCacheFileReady(String path) {
        }

        @Override
        public void onPlayerEvent(GifPlayer2 p, int event, int arg) {
            if (getActivity() == null) return;
            // Events from the pending player are ignored. It prepares in the background, and its
            // state changes must not drive the indicators or cause a flip.
            if (p != player) return;

            switch (event) {
                // Error: show the indicator, then move on to the next item
                case -1: {
                    errorIndicator.setVisibility(View.VISIBLE);
                    if(hideRunnable == null){
                        hideRunnable = new Runnable(){
                            @Override
                            public void run() {
                                errorIndicator.setVisibility(View.INVISIBLE);
                                flipPlayers();
                                prepareNextPlayer();
                            }
                        };
                    }
                    // After one second the indicator is hidden and playback skips to the next
                    // item.
                    handler.postDelayed(hideRunnable, 1000);
                }
                break;

                // Playback state changed, arg holds the new state
                case 1: {
                    switch (arg) {
                        case 1:
                        case 2: {
                            if(autoPlay){ // Show Loading indicator when we are in auto-play mode.
                                loadingIndicator.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                        case 3: {
                            // State 3 clears the indicator shown for states 1 and 2.
                            loadingIndicator.setVisibility(View.GONE);
                        }
                        break;

                        case 9: {
                            Log.d("PlayerFlipperFragment", player.getDisplayName() + " onPlayerEvent to END, proceed to next one.");
                            // Reached after the loop limit set from the slideshow setting.
                            flipPlayers();
                            prepareNextPlayer();
                        }
                        break;
                    }
                }
                break;

                // First frame rendered
                case 4: {
                    Log.d("PlayerFlipperFragment", player.getDisplayName() + " first frame is rendered.");
                    // The thumbnail covers the view until real frames are drawn.
                    primaryThumbnail.setVisibility(View.INVISIBLE);
                }
                break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created on the thread that runs onCreateView, the main thread, so the error runnable
        // touches views on that thread.
        handler = new Handler();

        ViewGroup layout  = (ViewGroup) inflater.inflate(LayoutIds.omnigif_fragment_flip_player, container, false);
        textureContainer = layout.findViewById(ViewIds.texture_view_container);
        primaryThumbnail = layout.findViewById(ViewIds.thumbnail_image_0);
        secondaryThumbnail = layout.findViewById(ViewIds.thumbnail_image_1);
        loadingIndicator = layout.findViewById(ViewIds.loading_progress);
        errorIndicator = layout.findViewById(ViewIds.error_image);
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops a queued error runnable from flipping players after the views and players are
        // gone.
        if(hideRunnable != null){
            handler.removeCallbacks(hideRunnable);
        }

        Log.d("PlayerFlipperFragment", "onDestroyView: destory foreground and background player");
        // Both players are released, because the pending one holds a prepared source as well.
        if(player != null){
            player.release();
        }
        if(pendingPlayer != null){
            pendingPlayer.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("PlayerFlipperFragment", "onResume: resume foreground player");
        // Playback resumes if it was playing before the pause or controlsEnabled was set.
        // controlsEnabled is cleared below, so it affects only one resume.
        if (player != null && (wasPlayingBeforePause || controlsEnabled)) {
            player.play();
        }
        controlsEnabled = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on every start, but setup must happen once per view. An existing
        // textureView means the players are already built.
        if(textureView != null){
            return;
        }

        final PagerPlayerActivity act = (PagerPlayerActivity) getActivity();
        playlist = act.getPlayList();
        osd = act.getOsdController();
        callbacks = act.getGestureCallback();
        textureView = new ExTextureView(act);

        // Prepare player and play immediately
        final GifContentItem gifItem = playlist.getCurrentGifItem();

        // Load thumbnail
        if(scaleY == 1.f) {
            RequestBuilder thumbnailRequest = Glide.with(PlayerFlipperFragment.this).asBitmap();
            thumbnailRequest.load(gifItem.getContentUri());
            RequestBuilder thumbnail = (RequestBuilder) thumbnailRequest.fitCenter();
            thumbnail.into(primaryThumbnail);
        }

        if (gifItem.isVideo()) {
            player = new VideoPlayer(act, textureView);
        } else {
            player = new GifPlayer(act, textureView);
        }

        player.setListener(playerListener);
        player.setLoopLimit(OmniApp.getSlideshowLoops());
        player.setSource(Uri.fromFile(new File(gifItem.getFilePath())), gifItem.getDisplayName());
        // Unlike the pending player, the first item starts as soon as it is ready.
        player.setPlayWhenReady(true);

        textureView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        textureView.setSurfaceTextureListener(new PlayerSurfaceListener(player));
        textureView.setGestureListener(gestureListener, seekListener);
        textureView.addOnLayoutChangeListener(layoutChangeListener);
        textureView.setOnTransformListener(textureListener);

        textureContainer.addView(textureView);
        player.setUserSpeed(scaleX);
        player.setZoom(scaleY);

        player.prepare();

        // The next item is queued right away, so the first flip has a player ready.
        prepareNextPlayer();

        Bundle arg = getArguments();
        if (arg != null) {
            // The background color comes from argument "c", with opaque black as the default. It
            // is applied only when arguments exist.
            backgroundColor = arg.getInt("c", 0xFF000000);
            onProgress(backgroundColor);
        }
    }

    @Override
    protected void refreshIfConfigChanged(){
        if(configChanged){
            // Only the pending player is reset here, before the superclass's own config handling
            // runs.
            pendingPlayer.reset();
        }
        super.refreshIfConfigChanged();
    }

}
