/*
 * Shows one pager item, either as a GIF in a GifView or as a video clip played through an
 * ExoPlayerWrapper built on demand. onCreateView reads the title, path and video flag from the
 * arguments. It loads a thumbnail or the GIF with Picasso, then starts playback or waits for a tap
 * on the video icon. GIF decoding events arrive as messages on GifFragmentHandler, and video
 * states arrive through onPlayerStateChanged. Pager callbacks and visibility hints pause, release
 * or restart whichever player getPlayer returns, and changeContentItem swaps the item in place.
 */
package com.dalvenor.huangwei.omnigif;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.exoplayer.ExoPlayer;
import com.dalvenor.huangwei.omnigif.player.PlayerStateListener;
import com.dalvenor.huangwei.omnigif.player.GifPlayer;
import com.dalvenor.huangwei.omnigif.data.GifContentItem;
import com.dalvenor.huangwei.omnigif.view.GifView;
import com.dalvenor.huangwei.omnigif.view.GifViewSlidePager;
import com.dalvenor.huangwei.util.FileUtil;
import com.dalvenor.huangwei.util.GoogleAnalyticsHelper;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * A fragment for displaying a GIF image or video clip cross the full potrait activity view. Just one
 * item is able to be viewed in a single fragment instance.
 */
public class GifViewerPageFragment extends GifBaseFragment implements 
        PlayerStateListener, GifView.ScaleBoundsListener {
    /**
     * Message codes that GifView sends to the start, success and error handlers registered in
     * playGifContent.
     */
    private final static int MSG_DECODING_START = 2;
    private final static int MSG_DECODING_FINISH = 3;
    private final static int MSG_DECODING_FAILED = 4;

    private ProgressBar mProgressBar;
    private GifView mGifView;
    private String mContentPath;
    private String mContentTitle;
    private boolean mIsVideoClip;
    private PlayerController mPlayerController;
    private GifViewSlidePager mGifViewPager;

    private ViewGroup mVideoFrameContainer;
    /**
     * Null until playVideoContent first runs and set back to null when a drag releases it, so
     * callers check it before use.
     */
    private ExoPlayerWrapper mVideoPlayer;
    private View mVideoGroup;
    private ImageView mVideoThumb;
    private View mVideoIcon;

    private View.OnClickListener mOnClickVideoItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playVideoContent();
        }
    };

    /**
     * Uses the looper of the thread that constructs the fragment; GifView posts decoding events to
     * it.
     */
    GifFragmentHandler mHandler = new GifFragmentHandler(this);

    static class GifFragmentHandler extends Handler {
        GifViewerPageFragment mFragment;

        public GifFragmentHandler(GifViewerPageFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DECODING_START:
                    mFragment.mProgressBar.setVisibility(View.VISIBLE);
                    break;
                case MSG_DECODING_FINISH:
                    mFragment.mProgressBar.setVisibility(View.INVISIBLE);
                    // A visible page restarts the GIF; an off-screen page is only redrawn and
                    // starts later through setUserVisibleHint.
                    if (mFragment.getUserVisibleHint()) {
                        mFragment.mGifView.restart();
                    } else {
                        mFragment.mGifView.invalidate();
                    }
                    break;
                case MSG_DECODING_FAILED:
                    mFragment.mProgressBar.setVisibility(View.INVISIBLE);
                    mFragment.mPlayerController.notifyOnGifDecodeFailed();
                    break;
            }
        }
    }

    /**
     * For video this may be null before the first play or after a drag.
     */
    public GifPlayer getPlayer() {
        return isVideoClip() ? mVideoPlayer : mGifView;
    }

    @Override
    public View onCreateView(LayoutInflater container,
            ViewGroup root, Bundle savedInstanceState) {
        super.onCreateView(container, root, savedInstanceState);
        checkNeedRequestNecessaryPermissions();

        // The container is cast to GifViewSlidePager and kept, so scale-bound callbacks can lock
        // and unlock paging.
        mGifViewPager = (GifViewSlidePager) root;

        View gifView = container.inflate(R.layout.fragment_gifview, root, false);
        mGifView = (GifView) gifView.findViewById(R.id.giffragment_gifview);
        mProgressBar = (ProgressBar) gifView.findViewById(R.id.giffragment_progress);
        mVideoGroup = gifView.findViewById(R.id.giffragment_video_group);

        GifViewerPagerActivity gifViewActivity = ((GifViewerPagerActivity) getActivity());
        mPlayerController = gifViewActivity.getGifViewerController();

        mVideoFrameContainer = (ViewGroup) gifView.findViewById(R.id.video_frame_container);
        mVideoIcon = gifView.findViewById(R.id.giffragment_videoicon);
        mVideoThumb = (ImageView)gifView.findViewById(R.id.giffragment_videothumb_image);

        mContentTitle = getArguments().getString("t");
        mContentPath = getArguments().getString("p");
        // With no path in the arguments, the activity's current path is used and the case is
        // reported as a non-fatal exception.
        if (mContentPath == null) {
            mContentPath = gifViewActivity.getCurrentContentPath();
            GoogleAnalyticsHelper.reportException("Content path is null while create view, intent is  "
                    + gifViewActivity.describeIntent(), false);
        }
        // A missing value defaults to 0, which means a GIF.
        mIsVideoClip = getArguments().getInt("v", 0) == 1;

        if (isVideoClip()) {
            mGifView.setVisibility(View.GONE);
            mVideoGroup.setVisibility(View.VISIBLE);

            mVideoIcon.setOnClickListener(mOnClickVideoItemListener);

            if (mContentPath.startsWith("http")) {
                Picasso.with(getContext())
                        .load(gifViewActivity.getWebGifThumbnailUrl())
                        .fit().into(mVideoThumb);
            } else {
                String uriPrefix = isVideoClip() ? "omnigif://v/" : "omnigif://i/";
                Uri contentUri = Uri.parse(uriPrefix + mContentPath);
                Picasso.with(getContext())
                        .load(contentUri)
                        .fit().into(mVideoThumb);
            }
            // When this flag is false, the spinner stays hidden until the user taps the video
            // icon.
            if (getArguments().getBoolean("1", false)) {
                playVideoContent();
            } else {
                mProgressBar.setVisibility(View.GONE);
            }
        } else {
            mGifView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            mVideoGroup.setVisibility(View.GONE);

            Picasso.with(getContext())
                    .load(mContentPath)
                    .fit()
                    .into(mGifView);

            // Picasso loads into the GifView first, and then the GifView's own decoder starts on
            // the same path.
            playGifContent();
        }
        return gifView;
    }

    /**
     * Swaps the item without recreating the fragment. For video the wrapper is rebuilt and reset,
     * then given mContentTitle; for a GIF any video player is released but the reference is kept.
     */
    public void changeContentItem(GifContentItem newContentItem) {
        mContentPath = newContentItem.getFilePath();
        mIsVideoClip = newContentItem.isVideo();
        mContentTitle = newContentItem.getDisplayName();

        if (isVideoClip()) {
            mGifView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mVideoGroup.setVisibility(View.VISIBLE);
            mVideoIcon.setOnClickListener(mOnClickVideoItemListener);

            // playVideoContent releases the previous player before it builds a new wrapper, so
            // the old download and decoder do not keep running.
            playVideoContent();
            mVideoPlayer.setContentTitle(mContentTitle);
        } else {
            mGifView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            mVideoGroup.setVisibility(View.GONE);

            mGifView.setContentTitle(mContentTitle);

            if (mVideoPlayer != null) {
                mVideoPlayer.releasePlayer();
            }
            playGifContent();
        }
    }

    /**
     * The three decoding handlers and the scale-bounds listener are registered before loadGif, so
     * events from this load reach the fragment. Gesture, scale and completion events then go to
     * the controller.
     */
    public void playGifContent() {
        mGifView.setAntiAliasEnabled(OmniApp.getIsGifAntiAliasEnabled());

        mGifView.setStartHandler(mHandler, MSG_DECODING_START);
        mGifView.setSuccessHandler(mHandler, MSG_DECODING_FINISH);
        mGifView.setErrorHandler(mHandler, MSG_DECODING_FAILED);
        mGifView.setOnGifScaleExceedDisplayBoundsListener(this);
        mGifView.loadGif(mContentPath, OmniApp.getIsGifFrameByFraqmeEnabled(), OmniApp.getGifInitalScaleMode());
        mGifView.setContentTitle(mContentTitle);

        mGifView.setOnGifViewGestureListener(mPlayerController);
        mGifView.setOnGifScaleChangedListener(mPlayerController);
        mGifView.setOnGifPlayCompletedListener(mPlayerController);
    }

    /**
     * Always starts a fresh player: it releases the old one, inflates a new video_frame into the
     * cleared container and builds and resets a wrapper on it. Web paths are parsed as URIs and
     * hide the save and share buttons; local paths become file URIs, with the file name as the
     * fallback title.
     */
    public void playVideoContent() {
        if (mVideoPlayer != null) {
            mVideoPlayer.releasePlayer();
        }
        mVideoIcon.setVisibility(View.GONE);
        mVideoFrameContainer.setVisibility(View.VISIBLE);
        // Clearing first keeps a single frame in the container; the wrapper finds its views inside
        // it.
        mVideoFrameContainer.removeAllViews();
        mProgressBar.setVisibility(View.VISIBLE);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        inflater.inflate(R.layout.video_frame, mVideoFrameContainer);

        mVideoPlayer = new ExoPlayerWrapper(getActivity(), mVideoFrameContainer, mPlayerController);
        mVideoPlayer.setPlayerStateListener(this);

        Uri contentUri;
        String contentTitle;
        if( mContentPath.startsWith("http"))  {
            contentUri = Uri.parse(mContentPath);
            contentTitle = mContentTitle!=null? mContentTitle : contentUri.getPath();
            mPlayerController.hideSaveBtnAndShareBtn();
        } else {
            File contentFile = new File(mContentPath);
            contentUri = Uri.fromFile(contentFile);
            contentTitle = (mContentTitle != null) ? mContentTitle : contentFile.getName();
        }
        mVideoPlayer.setContentUri(contentUri);
        mVideoPlayer.setContentTitle(contentTitle);

        mVideoPlayer.reset();
    }

    /**
     * IDLE and ENDED leave the thumbnail and spinner as they are.
     */
    @Override
    public void onPlayerStateChanged(int playerState) {
        if (playerState == ExoPlayer.STATE_READY) {
            mVideoThumb.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        } else if (playerState == ExoPlayer.STATE_BUFFERING || playerState == ExoPlayer.STATE_PREPARING){
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // May be null for a video item with no player built.
        GifPlayer player = getPlayer();
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        GifPlayer player = getPlayer();
        if (player != null) {
            player.play();
        }
    }

    /**
     * Releases a video player and clears its frame, returning true so the caller holds off closing
     * the activity; the wrapper reference is kept.
     */
    public boolean onBackPressedShouldDelayActivityPop() {
        if (isVideoClip()) {
            if (mVideoPlayer != null) {
                mVideoPlayer.releasePlayer();
                mVideoFrameContainer.removeAllViews();
                return true;
            }
        }
        return false;
    }

    /**
     * Dragging tears the video down to its thumbnail and play icon and drops the wrapper, so the
     * next play builds a new one; a GIF is only paused.
     */
    public void onPagerScrollDragging() {
        // Hide controls while pagerscrolling
        mPlayerController.hideControls();
        if (isVideoClip()) {
            if (mVideoPlayer != null) {
                mVideoPlayer.releasePlayer();
                mVideoPlayer = null;

                mVideoThumb.setVisibility(View.VISIBLE);
                mVideoIcon.setVisibility(View.VISIBLE);
                mVideoFrameContainer.removeAllViews();
                mVideoFrameContainer.setVisibility(View.GONE);
            }
        } else {
            mGifView.pause();
        }
    }

    /**
     * Without the auto-start setting, a video page keeps its thumbnail until tapped.
     */
    public void onPagerScrollEnd() {
        if (!isVideoClip()) {
            mGifView.play();
        } else {
            if (OmniApp.shouldAlwaysAutoStartVideoPlay()) {
                // Start video play automatically while each time page scroll end.
                playVideoContent();
            }
        }
    }

    private boolean isVideoClip() {
        return mIsVideoClip;
    }

    public String getContentMimeType() {
        return FileUtil.getMimeTypeFromPath(mContentPath);
    }

    /**
     * May run before onCreateView, while mGifView is still null. A GIF not yet restarted is
     * restarted, otherwise resumed; hiding pauses it. This acts on the GifView even for video
     * items.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (mGifView == null) {
            return;
        }

        if (isVisibleToUser) {
            if (mGifView.isNotRestarted()) {
                mGifView.restart();
            } else {
                mGifView.play();
            }
        } else {
            mGifView.pause();
        }
    }

    /**
     * True locks the pager while the scaled GIF overflows to the right; false unlocks it.
     */
    @Override
    public void onGifScaleExceedDisplayBounds(boolean overflowRight) {
        if (overflowRight) {
            mGifViewPager.lockPaging();
        } else {
            mGifViewPager.unlockPaging();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mGifView.requestReinit();
    }
}
