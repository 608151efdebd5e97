/*
 * Shows one page of a pager: a single gif or video described by the fragment arguments.
 * onCreateView inflates the layout and keeps the pager, and onStart does the setup once per view.
 * It reads the arguments, loads a thumbnail, builds the player and prepares it, except for a video
 * on a page that is not current. Becoming visible or hidden through setUserVisibleHint plays or
 * pauses the player and may rotate the screen. Player events switch the loading, error and
 * thumbnail overlays, and the end state asks the activity for the next item. While zoomed content
 * exceeds the display, the pager's swipe is turned off.
 */
package com.zalvatro.omnigif;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import app.download.DeviceUtils;
import com.zalvatro.omnigif.player.GifPlayer;
import com.zalvatro.omnigif.player.GifPlayer2;
import com.zalvatro.omnigif.player.VideoPlayer;
import com.zalvatro.omnigif.view.ExTextureView;
import com.zalvatro.omnigif.view.GifViewSlidePager;

import java.io.File;

public class PlayerPagerFragment extends GifPlayerFragment implements GifPlayer2.PlayerListener, View.OnClickListener, ExTextureView.ContentSizeListener {

    /**
     * title, mediaUri, mediaUrl and isVideo come from arguments "t", "u", "p" and "v" in onStart.
     */
    private String title;
    private Uri mediaUri;
    private String mediaUrl;
    private boolean isVideo;

    private View rootView;
    private View playIcon, loadingView, errorView;
    private ImageView thumbnailView;
    private View surfaceShutter;

    private GifViewSlidePager pager;
    /**
     * Read in onStart. When set, an off-screen video is prepared as soon as its page becomes
     * visible.
     */
    private boolean autoPlayEnabled;
    /**
     * Read in onCreateView, so each new view picks up the current setting.
     */
    private boolean autoRotateEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initListeners();

        autoRotateEnabled = OmniApp.isAutoRotateScreen();

        // The container is cast to the pager so swiping can be switched off while zoomed.
        pager = (GifViewSlidePager) container;
        ViewGroup layout = (ViewGroup) inflater.inflate(LayoutIds.omnigif_fragment_pager_player, container, false);
        textureView = (ExTextureView) layout.findViewById(ViewIds.texture_view);
        textureView.setOnContentSizeInitializedListener(this);
        surfaceShutter = layout.findViewById(ViewIds.surface_shutter);
        return layout;
    }

    /**
     * The gesture listeners read these settings; a page's view can be made again after they were
     * changed, so they are taken anew with each view.
     */
    private void initListeners() {
        swipeThresholdRatio = OmniApp.getGifPlayGestureArea();
        gesturesEnabled = OmniApp.isExtendedGestureEnabled();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PagerPlayerActivity act = (PagerPlayerActivity) getActivity();
        if(act != null){
            act.onFragmentDestroyed(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d("PlayerPagerFragment", title + " onDestroyView()");
        if(player != null){
            player.release();
            // Nulled so the other callbacks skip a released player.
            player = null;
        }
        // Cleared so onStart runs the full setup again for the next view.
        rootView = null;
    }

    private void hideOverlays() {
        surfaceShutter.setVisibility(View.GONE);
        thumbnailView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // The play icon lets the user start a video that was not prepared on its own, for example
        // on an off-screen page or with autoplay off.
        if (v.getId() == ViewIds.icon_play) {
            v.setVisibility(View.GONE);
            player.prepare();
            player.play();
        }
    }

    void pausePlayback() {
        osd.updatePlayPauseButton();
        if(player != null) {
            player.pause();
        }
        // Only videos get a play icon back, since gifs do not wait for a tap.
        if(isVideo) {
            playIcon.setVisibility(View.VISIBLE);
        }
    }

    void resumePlayback() {
        // Only the fragment the activity reports as current may resume. Neighboring pages stay
        // paused.
        if(getPagerActivity() == null || getPagerActivity().getCurrentFragment() != this){
            return;
        }
        if(player != null) {
            player.play();
        }
        // A video still in state 0 (not prepared) keeps its play icon so the user can start it.
        if(isVideo && (player == null || player.getPlaybackState() == 0)) {
            return;
        }
        playIcon.setVisibility(View.GONE);
    }

    @Override
    public void onPlayerEvent(GifPlayer2 p, int state, int arg) {
        Log.d("PlayerPagerFragment", "onPlayerEvent() called with: playbackState = [" + arg + "]");
        if(getActivity() == null) return;

        switch(state){
            // Error
            case -1: {
                // The thumbnail is shown again so the page is not left blank behind the error
                // image.
                thumbnailView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            }
            break;

            // Playback state changed, arg holds the new state
            case 1: {
                switch (arg) {
                    case 1:
                    case 2: {
                        if(autoPlay){ // only in autoPlay mode
                            loadingView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    case 3: {
                        loadingView.setVisibility(View.GONE);
                        errorView.setVisibility(View.GONE);
                        if(isVideo){
                            // Videos hide the overlays 50 ms after reaching state 3. Gifs wait for
                            // the first-frame event (case 4).
                            surfaceShutter.postDelayed(this::hideOverlays, 50);
                        }
                    }
                    break;

                    case 9: {
                        Log.d("PlayerPagerFragment", "Player State is Changed to END, we must be in slide show mode, call activity to change fragment.");
                        ((PagerPlayerActivity)getActivity()).showNextItem();
                    }
                    break;
                }
            }
            break;

            // First frame rendered
            case 4: {
                if(!isVideo){
                    hideOverlays();
                }
            }
            break;
        }
    }

    @Override
    public void onProgress(int color) {
        // Needs rootView, thumbnailView and player, so it works only after onStart. onStart calls
        // it last.
        rootView.setBackgroundColor(color);
        thumbnailView.setBackgroundColor(color);
        player.setBackgroundColor(color);
    }

    @Override
    public void setScaleY(float f) {
        super.setScaleY(f);
        player.setZoom(scaleY);
        player.setScale(f);
    }

    @Override
    public void setScaleX(float f) {
        super.setScaleX(f);
        player.setUserSpeed(scaleX);
        player.setSpeed(f);
    }

    @Override
    public void onScaleBoundsExceeded(boolean exceeded) {
        super.onScaleBoundsExceeded(exceeded);
        // Swiping is disabled while zoomed content is past the display bounds, so panning does not
        // turn the page.
        if (exceeded) {
            pager.disableSwipe();
        } else {
            pager.enableSwipe();
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private boolean handleOrientationChange(int width, int height) {
        if(player == null) {
            return false;
        }
        Activity activity = getActivity();
        if (activity == null || width == height) {
            return false;
        }
        int orientation = getResources().getConfiguration().orientation;
        boolean sized = width > height;
        if (orientation == Configuration.ORIENTATION_PORTRAIT && sized) {
            // Video is wider than screen, switch to Landscape
            if (!OmniApp.isRotateGifNotScreen() && DeviceUtils.isOreo()) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                player.setRotation(90);
            }
            player.play();
            return true;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE && !sized) {
            // Video is higher than screen, switch to Portrait
            if (!OmniApp.isRotateGifNotScreen() && DeviceUtils.isOreo()) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                // Both branches rotate the content by 90 when the screen is not turned.
                player.setRotation(90);
            }
            player.play();
            return true;
        }
        return false;
    }

    @Override
    public void onCacheFileReady(String media) {
        // When the player reports its cached file, the path is stored in the activity and the save
        // button is shown.
        PagerPlayerActivity act = ((PagerPlayerActivity) getActivity());
        if (act != null) {
            act.setCurrentGifPath(media);
            osd.showSaveButton();
        }
    }

    @Override
    public void onContentSizeInitialized(float width, float height) {
        // Rotation happens only with auto-rotate on, the page visible and attached, and only for
        // the current fragment.
        if (!autoRotateEnabled || !getUserVisibleHint() || getActivity() == null) {
            return;
        }
        if (((PagerPlayerActivity)getActivity()).getCurrentFragment() == this) {
            handleOrientationChange((int) width, (int) height);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The local variable shadows the player field.
        GifPlayer2 player = getPlayer();
        if (player == null) {
            return;
        }
        if (isVisibleToUser) {
            if (autoRotateEnabled) {
                if (handleOrientationChange(player.getDisplayWidth(), player.getDisplayHeight())) {
                    // handleOrientationChange has already started playback, so the code below is
                    // skipped.
                    return;
                }
            }

            // An unprepared video with autoplay on is prepared here. The loading view replaces the
            // play icon until state 3 hides it.
            if(isVideo && player.getPlaybackState() == 0 && autoPlayEnabled){
                loadingView.setVisibility(View.VISIBLE);
                playIcon.setVisibility(View.INVISIBLE);
                player.prepare();
            }
            player.play();
        } else {
            player.pause();
        }
    }

    @Override
    public GifPlayer2 getPlayer() {
        return player;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Setup has already run for this view, and onDestroyView clears rootView to allow it
        // again.
        if(rootView != null) return;

        final PagerPlayerActivity act = (PagerPlayerActivity) getActivity();
        osd = act.getOsdController();
        callbacks = act.getGestureCallback();

        Bundle arg = getArguments();
        if (arg != null) {
            title = arg.getString("t", "UNKNOWN");
            String url = arg.getString("u", "UNKNOWN");
            mediaUri = Uri.parse(url);
            // "p" falls back to the "u" value. Argument "v" equal to 1 marks a video.
            mediaUrl = arg.getString("p", url);
            isVideo = arg.getInt("v", 0) == 1;
            backgroundColor = arg.getInt("c", 0xFF000000);
        }

        View root = getView();

        playIcon = root.findViewById(ViewIds.icon_play);
        playIcon.setOnClickListener(this);
        loadingView = root.findViewById(ViewIds.loading_progress);
        thumbnailView = root.findViewById(ViewIds.thumbnail_image);
        errorView = root.findViewById(ViewIds.error_image);


        // For http sources the thumbnail comes from argument "b" and saving is offered at once.
        // Local sources use mediaUri.
        if(mediaUrl.startsWith("http")){
            String auth = getArguments().getString("b", "INVALID");
            RequestBuilder thumbnailRequest = Glide.with(PlayerPagerFragment.this).asBitmap();
            thumbnailRequest.load(auth);
            RequestBuilder thumbnail = (RequestBuilder) thumbnailRequest.fitCenter();
            thumbnail.into(thumbnailView);
            osd.showSaveButton();
        } else {
            RequestBuilder thumbnailRequest = Glide.with(PlayerPagerFragment.this).asBitmap();
            thumbnailRequest.load(mediaUri);
            RequestBuilder thumbnail = (RequestBuilder) thumbnailRequest.fitCenter();
            thumbnail.into(thumbnailView);
        }

        autoPlayEnabled = OmniApp.isAutoPlayVideoAlways();

        // Play the media
        final Uri uri = mediaUrl.startsWith("/") ? Uri.fromFile(new File(mediaUrl))
                : Uri.parse(mediaUrl);
        if (title == null) {
            title = uri.getLastPathSegment();
        }

        if (isVideo) {
            player = new VideoPlayer(act, textureView);
        } else {
            player = new GifPlayer(act, textureView);
        }
        player.setZoom(scaleY);
        player.setUserSpeed(scaleX);

        int mutedOption = OmniApp.getGifPlayAlwaysMute();
        // Option values above 1 always mute. A value of 1 mutes only while the activity's
        // playingProtected flag is set. Lower values leave the sound on.
        if (mutedOption > 1 || (mutedOption == 1 && getPagerActivity().playingProtected)) {
            player.setMuted(true);
        }


        textureView.setSurfaceTextureListener(new PlayerSurfaceListener(player));

        if(!isVideo){
            // Gifs loop with no practical limit unless the slideshow check below replaces this
            // with the slideshow loop count, so that the end state can be reached.
            player.setLoopLimit(Integer.MAX_VALUE);
        }

        player.setListener(this);

        if(osd.isSlideShowOn()){
            player.setLoopLimit(OmniApp.getSlideshowLoops());
        }

        player.setSource(uri, title);

        // A video on a page that is not current is not prepared. The play icon stays hidden when
        // autoplay will prepare it on becoming visible, and is shown otherwise.
        if(isVideo && getPagerActivity().getCurrentFragment() != this){
            playIcon.setVisibility(autoPlayEnabled ? View.INVISIBLE : View.VISIBLE);
        } else {
            player.prepare();
        }

        textureView.setGestureListener(gestureListener, seekListener);
        textureView.addOnLayoutChangeListener(layoutChangeListener);
        textureView.setOnTransformListener(textureListener);
        textureView.setOnScaleExceedDisplayBoundsListener(this);

        // Set last: it marks setup as done and is needed by onProgress on the next line.
        rootView = root;
        onProgress(backgroundColor);
    }

    @Override
    public void onResume() {
        super.onResume();
        final GifPlayer2 player = getPlayer();
        if (player != null && userVisible) {
            // A player still in state 0 is prepared again before the resume check.
            if(player.getPlaybackState() == 0){
                player.prepare();
            }
            if ((controlsEnabled||wasPlayingBeforePause)
                    && getPagerActivity().getCurrentFragment() == this) {
                playIcon.setVisibility(View.GONE);
                player.play();
            }
        }
        // Cleared so controlsEnabled forces playback on this resume only.
        controlsEnabled = false;
    }
}
