/*
 * Shows one page of a swipeable viewer, holding either a GIF drawn by GifView or a video clip
 * played through a player wrapper that is built only on demand. onCreateView reads the page
 * arguments, picks the mode, loads a thumbnail or image and, for GIFs, starts decoding. Decoding
 * progress comes back as messages to GifFragmentHandler, which toggles the spinner and starts or
 * redraws the animation. Pager drag and scroll-end callbacks pause or tear down playback and
 * resume it. changeContentItem swaps the page's content in place, and the pause and resume
 * callbacks are passed on to whichever player getPlayer returns. onCreateView must run before any
 * other method, because every view field, mPlayerController and mGifViewPager are set only there.
 */
package com.dalvenor.huangwei.omnigif;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.a.a.t;
import com.dalvenor.huangwei.omnigif.a.a;
import com.dalvenor.huangwei.omnigif.a.c;
import com.dalvenor.huangwei.omnigif.data.GifContentItem;
import com.dalvenor.huangwei.omnigif.view.GifView;
import com.dalvenor.huangwei.omnigif.view.GifViewSlidePager;
import com.dalvenor.huangwei.util.FileUtil;
import com.dalvenor.huangwei.util.GoogleAnalyticsHelper;

import java.io.File;

/**
 * Registers itself as the scale-exceed listener of both the GIF view and the video player, and as
 * the player state listener, through the two interfaces it implements.
 */
public class ViewerPageFragment extends GifBaseFragment implements a, c.a {

    /**
     * This is the container passed to onCreateView, cast to the pager; onScaleExceedDisplayBounds
     * drives it.
     */
    private GifViewSlidePager mGifViewPager;
    private GifView mGifView;
    private ProgressBar mProgressBar;

    private View mVideoGroup;

    private String mContentPath;
    private String mContentTitle;
    private boolean mIsVideoClip; // true if the content is a video clip, false for gif content
    private ViewGroup mVideoFrameContainer;

    /**
     * Null until playVideoContent creates it and set back to null on a pager drag, so every use is
     * guarded by a null check.
     */
    private ExoPlayerWrapper mVideoPlayer;
    private View mVideoIcon;
    private ImageView mVideoThumb;


    /**
     * The gifViewerController of the activity.
     */
    private PlayerController mPlayerController;
    /**
     * Created with the fragment, so it runs on the looper of the thread that constructs the
     * fragment; it reads the fragment's views directly, so messages must only arrive after
     * onCreateView.
     */
    GifFragmentHandler mHandler = new GifFragmentHandler(this);

    /**
     * These codes are handed to GifView in playGifContent, which posts them to mHandler as
     * decoding starts, ends or fails.
     */
    private static final int MSG_DECODING_START = 2;
    private static final int MSG_DECODING_FINISH = 3;
    private static final int MSG_DECODING_FAILED = 4;

    private View.OnClickListener mOnClickVideoItemListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playVideoContent();
                }
            };

    static class GifFragmentHandler extends Handler {
        ViewerPageFragment mFragment;

        GifFragmentHandler(ViewerPageFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            // A finished decode restarts the animation only when the page is visible to the user;
            // an off-screen page is just redrawn so it does not start playing.
            switch (msg.what) {
                case MSG_DECODING_START:
                    mFragment.mProgressBar.setVisibility(View.VISIBLE);
                    break;

                case MSG_DECODING_FINISH:
                    mFragment.mProgressBar.setVisibility(View.INVISIBLE);
                    if (mFragment.getUserVisibleHint()) {
                        mFragment.mGifView.restart();
                    } else {
                        mFragment.mGifView.invalidate();
                    }

                    break;

                case MSG_DECODING_FAILED:
                    mFragment.mProgressBar.setVisibility(View.INVISIBLE);
                    // Hiding the spinner comes first so that a failed page does not keep spinning;
                    // the controller then reports the failure.
                    mFragment.mPlayerController.notifyOnGifDecodeFailed();
                    break;
            }
        }
    }


    private boolean isVideoClip() {
        return mIsVideoClip;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mGifView.c();
        // The player exists only after playVideoContent, so a page that never played a video has
        // nothing to reset.
        if (mVideoPlayer != null) {
            // reset the video player for the new orientation
            mVideoPlayer.resetWhenOrientationChanged();
        }
    }

    public void playVideoContent() {
        // Releasing first keeps at most one player alive per page when this is called again, for
        // example by a second tap on the video icon.
        if (mVideoPlayer != null) {
            mVideoPlayer.releasePlayer();
        }
        mVideoIcon.setVisibility(View.GONE);
        mVideoFrameContainer.setVisibility(View.VISIBLE);
        // Emptying the container before inflating drops the previous player's frame, so the new
        // wrapper gets exactly one fresh frame.
        mVideoFrameContainer.removeAllViews();
        // The spinner stays up until onPlayerStateChanged reports state 4.
        mProgressBar.setVisibility(View.VISIBLE);
        // inflate a fresh video frame into the emptied container
        LayoutInflater.from(getActivity())
                .inflate(R.layout.video_frame, mVideoFrameContainer);
        mVideoPlayer = new ExoPlayerWrapper(getActivity(), mVideoFrameContainer, mPlayerController);
        mVideoPlayer.setPlayerStateListener(this);
        mVideoPlayer.setOnScaleExceedDisplayBoundsListener(this);
        Uri videoSrcUri;
        String contentTitle;
        // Paths starting with "http" are treated as web URIs, and the title falls back to the URI
        // path; otherwise the path is a local file whose name is the fallback, e.g.
        // "/sdcard/clip.mp4" gives "clip.mp4".
        if (mContentPath.startsWith("http")) {
            videoSrcUri = Uri.parse(mContentPath);
            // web content: hide the save and share buttons
            contentTitle = mContentTitle != null ? mContentTitle : videoSrcUri.getPath();
            mPlayerController.hideSaveBtnAndShareBtn();
        } else {
            File originFile = new File(mContentPath);
            videoSrcUri = Uri.fromFile(originFile);
            contentTitle = mContentTitle != null ? mContentTitle
                    : originFile.getName();
        }

        mVideoPlayer.setContentUri(videoSrcUri);
        mVideoPlayer.setContentTitle(contentTitle);
        // Reset is called last, after the URI and title are set on the new player.
        mVideoPlayer.reset();
    }

    public void playGifContent() {
        mGifView.setAntiAliasEnabled(OmniApp.getIsGifAntiAliasEnabled());
        mGifView.a(mHandler, MSG_DECODING_START);
        mGifView.b(mHandler, MSG_DECODING_FINISH);
        mGifView.c(mHandler, MSG_DECODING_FAILED);
        mGifView.setOnScaleExceedDisplayBoundsListener(this);
        mGifView.a(mContentPath, OmniApp.getIsGifFrameByFraqmeEnabled(),
                OmniApp.getGifInitalScaleMode());
        mGifView.setContentTitle(mContentTitle);
        mGifView.setOnGifViewGestureListener(mPlayerController);
        mGifView.setOnGifScaleChangedListener(mPlayerController);
        mGifView.setOnGifPlayCompletedListener(mPlayerController);
    }

    /**
     * When a scroll settles on this page, a GIF resumes; a video starts only if the auto-start
     * setting is on, otherwise the thumbnail and icon wait for a tap.
     */
    public void onPagerScrollEnd() {
        if (!isVideoClip()) {
            mGifView.play();
        } else {
            // auto start video content
            if (OmniApp.shouldAlwaysAutoStartVideoPlay()) {
                playVideoContent();
            }
        }
    }

    /**
     * Dragging pauses a GIF but fully releases a video and restores the thumbnail and icon,
     * returning the page to its pre-play look.
     */
    public void onPagerScrollDragging() {
        mPlayerController.hideControls();
        if (!isVideoClip()) {
            mGifView.pause();
        } else {
            if (mVideoPlayer != null) {
                mVideoPlayer.releasePlayer();
                mVideoPlayer = null;
                // show image thumb and video icon
                mVideoThumb.setVisibility(View.VISIBLE);
                mVideoIcon.setVisibility(View.VISIBLE);
                // hide & empty video container
                mVideoFrameContainer.removeAllViews();
                mVideoFrameContainer.setVisibility(View.GONE);
            }
        }
    }

    public void changeContentItem(final GifContentItem contentItem) {
        // The fields are updated before the delayed branch so that the retry posted below sees the
        // same item.
        mContentPath = contentItem.getFilePath();
        mIsVideoClip = contentItem.isVideo();
        mContentTitle = contentItem.getDisplayName();

        /*
            If the player controls are visible, hide them first and switch the
            content after a short delay.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && mPlayerController.isControlVisibile()) {
            mPlayerController.hideControls();
            mPlayerController.postDelayed(new Runnable() {
                @Override
                public void run() {
                    changeContentItem(contentItem);
                }
            }, 200);
        } else if (isVideoClip()) {
            mGifView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mVideoGroup.setVisibility(View.VISIBLE);
            mVideoIcon.setOnClickListener(mOnClickVideoItemListener);
            // playVideoContent removes the former playing video, if one
            playVideoContent();
            // This overwrites the fallback title that playVideoContent chose with the item's
            // display name.
            mVideoPlayer.setContentTitle(mContentTitle);
        } else {
            mGifView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            mVideoGroup.setVisibility(View.GONE);
            mGifView.setContentTitle(mContentTitle);
            // remove the former playing video, if one
            if (mVideoPlayer != null) {
                mVideoPlayer.releasePlayer();
            }
            playGifContent();
        }
    }

    public String getContentMimeType() {
        return FileUtil.getMimeTypeFromPath(mContentPath);
    }

    @Override
    public void onScaleExceedDisplayBounds(boolean exceedBounds) {
        // When scaled content exceeds the display bounds, b is called on the pager; otherwise a is
        // called only when the pager setting is enabled.
        if (exceedBounds) {
            mGifViewPager.b();
        } else {
            if (OmniApp.getIsGifViewPagerEnabled()) {
                mGifViewPager.a();
            }
        }
    }

    public boolean onBackPressedShouldDelayActivityPop() {
        // Returns true only for a video page with a live player, after releasing it and emptying
        // its container; any other page returns false.
        boolean shouldDelayPopBackStack = false;
        if (isVideoClip() && mVideoPlayer != null) {
            mVideoPlayer.releasePlayer();
            shouldDelayPopBackStack = true;
            // empty video container
            mVideoFrameContainer.removeAllViews();
        }
        return shouldDelayPopBackStack;
    }

    @Override
    public void onPlayerStateChanged(int playState) {
        // State 4 hides the thumbnail and the spinner, states 2 and 3 show the spinner, and other
        // states leave the views as they are.
        if (playState == 4) {
            // hide the thumb and the progress bar
            mVideoThumb.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        } else if (playState == 3 || playState == 2) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        checkNeedRequestNecessaryPermissions();
        // view pager
        mGifViewPager = (GifViewSlidePager) container;

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_gifview, container, false);

        mGifView = (GifView) rootView.findViewById(R.id.giffragment_gifview);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.giffragment_progress);
        mVideoGroup = rootView.findViewById(R.id.giffragment_video_group);
        GifViewerPagerActivity activity = (GifViewerPagerActivity) getActivity();
        mPlayerController = activity.getGifViewerController();
        mVideoFrameContainer = (ViewGroup) rootView.findViewById(R.id.video_frame_container);
        mVideoIcon = rootView.findViewById(R.id.giffragment_videoicon);
        mVideoThumb = (ImageView) rootView.findViewById(R.id.giffragment_videothumb_image);

        mContentTitle = getArguments().getString("t");
        mContentPath = getArguments().getString("p");
        // A missing "p" argument falls back to the activity's current path and is reported as a
        // non-fatal exception together with a description of the intent.
        if (mContentPath == null) {
            mContentPath = activity.getCurrentContentPath();
            GoogleAnalyticsHelper.reportException("Content path is null while create view, intent is  "
                    + activity.describeIntent(), false);
        }
        // Only an int 1 under "v" selects video; a missing key or any other value gives a GIF
        // page.
        mIsVideoClip = getArguments().getInt("v", 0) == 1;
        if (isVideoClip()) {
            mGifView.setVisibility(View.GONE);
            mVideoGroup.setVisibility(View.VISIBLE);
            mVideoIcon.setOnClickListener(mOnClickVideoItemListener);
            // load the video thumbnail
            if (mContentPath.startsWith("http")) {
                t.a(getContext()).a(activity.getWebGifThumbnailUrl()).c().a(mVideoThumb);
            } else {
                Uri thumbUri = Uri.parse((isVideoClip() ? "omnigif://v/" : "omnigif://i/") + mContentPath);
                t.a(getContext()).a(thumbUri).c().a(mVideoThumb);
            }

            // When the boolean "1" argument is true, playback starts at once; otherwise the
            // spinner is hidden, leaving the thumbnail and the icon.
            if (getArguments().getBoolean("1", false)) {
                playVideoContent();
            } else {
                mProgressBar.setVisibility(View.GONE);
            }
        } else {
            mGifView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            mVideoGroup.setVisibility(View.GONE);
            // The image is loaded into the GIF view and decoding starts, and the spinner stays
            // visible until a finish or failure message arrives.
            t.a(getContext()).a(mContentPath).c().a(mGifView);
            playGifContent();
        }
        return rootView;
    }

    /**
     * Plays or pauses the gif when the page's visibility to the user changes.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // This can be called before onCreateView, so the null check skips it until the view
        // exists; when visible, b() decides between restart and play.
        if (mGifView != null) {
            if (isVisibleToUser) {
                if (mGifView.b()) {
                    mGifView.restart();
                } else {
                    mGifView.play();
                }
            } else {
                mGifView.pause();
            }
        }
    }

    public c getPlayer() {
        // A video page returns mVideoPlayer, which may be null, and a GIF page returns the GIF
        // view; both are used through type c.
        return isVideoClip() ? mVideoPlayer : mGifView;
    }

    @Override
    public void onPause() {
        super.onPause();
        c player = getPlayer();
        // The null check covers a video page whose player has not been created or was released on
        // a drag.
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        c player = getPlayer();
        // The resume counterpart of onPause, with the same null check.
        if (player != null) {
            player.play();
        }
    }

}
