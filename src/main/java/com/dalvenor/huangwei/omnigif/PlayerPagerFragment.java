/*
 * Shows one piece of content on a pager page. onCreateView reads the title, path, video flag and
 * canvas color from the arguments and loads a thumbnail through t. It then builds a player (an e
 * for video clips, a c otherwise) that receives a Surface wrapped around the ExTextureView's
 * SurfaceTexture once that texture becomes available. Player reports arrive in onPlayerEvent,
 * which toggles the loading circle, shutter, thumbnail and error image, and asks the host
 * PagerPlayerActivity for the next item when playback ends. Pager visibility changes and lifecycle
 * callbacks call y() or z() on the player, and onDestroyView calls its a(). The host activity and
 * the container are cast unchecked to PagerPlayerActivity and GifViewSlidePager.
 */
package com.dalvenor.huangwei.omnigif;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.a.a.t;
import com.dalvenor.huangwei.omnigif.a.c;
import com.dalvenor.huangwei.omnigif.a.d;
import com.dalvenor.huangwei.omnigif.a.e;
import com.dalvenor.huangwei.omnigif.view.ExTextureView;
import com.dalvenor.huangwei.omnigif.view.GifViewSlidePager;

import java.io.File;

public class PlayerPagerFragment extends PlayerBaseFragment implements TextureView.SurfaceTextureListener
                                                    , View.OnClickListener, d.a {

    private final static String TAG = "PlayerPagerFragment";

    private GifViewSlidePager mGifViewPager;

    private Surface mSurface;

    private View mLoadingCircle;
    private View mShutterView;
    private ImageView mThumbnail;
    private View mErrorImage;
    private View mPlayIcon;

    private String mContentTitle, mContentPath;

    private boolean mIsVideoClip;
    private boolean mAutoStartVideo;
    private View mViewRoot;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState) {

        // A null activity falls back to the base class view; any host other than a
        // PagerPlayerActivity makes this cast throw ClassCastException.
        PagerPlayerActivity activity = (PagerPlayerActivity)getActivity();
        if(activity == null)
            return super.onCreateView(inflater, container, savedInstanceState);

        checkNeedRequestNecessaryPermissions();

        // The container handed in by the pager is kept so onScaleExceedDisplayBounds can call into
        // it, which assumes this fragment only ever lives in a GifViewSlidePager.
        mGifViewPager = (GifViewSlidePager) container;

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.omnigif_fragment_pager_player, container, false);

        mTextureView = (ExTextureView) rootView.findViewById(R.id.texture_view);
        mTextureView.setSurfaceTextureListener(this);

        mShutterView = rootView.findViewById(R.id.surface_shutter);

        mOsdController = activity.getOsdController();
        mExGestureHandler = activity.getVolumeBrightnessController();

        Bundle args = getArguments();
        if(args != null) {
            mContentTitle = args.getString("t", "UNKNOWN");
            mContentPath = args.getString("p", "INVALID");
            // The video flag is stored as an int, so only a value of exactly 1 marks a video clip
            // and any other value means image content.
            mIsVideoClip = args.getInt("v", 0) == 1;
        }

        mPlayIcon = rootView.findViewById(R.id.icon_play);
        mLoadingCircle = rootView.findViewById(R.id.loading_progress);
        mThumbnail = (ImageView) rootView.findViewById(R.id.thumbnail_image);
        mErrorImage = rootView.findViewById(R.id.error_image);

        // Any path beginning with "http", https included, counts as remote. Remote thumbnails come
        // from argument "b", and the save and share buttons stay hidden until
        // onHttpContentCompletelyCached shows the save button.
        boolean isRemoteContent = mContentPath.startsWith("http");

        if(isRemoteContent) {
            String thumbnailPath = getArguments().getString("b", "INVALID");
            t.a(getActivity()).a(thumbnailPath).c().a(mThumbnail);

            mOsdController.hideSaveBtnAndShareBtn();
        } else {
            Uri thumbnailUri = Uri.parse((mIsVideoClip ? "omnigif://v/" : "omnigif://i/") + mContentPath);
            t.a(getActivity()).a(thumbnailUri).c().a(mThumbnail);
        }

        mAutoStartVideo = OmniApp.shouldAlwaysAutoStartVideoPlay();

        Uri contentUri;

        if (isRemoteContent) {
            contentUri = Uri.parse(mContentPath);
        } else {
            contentUri = Uri.fromFile(new File(mContentPath));
        }

        if(mContentTitle == null) {
            mContentTitle = contentUri.getLastPathSegment();
        }

        // Either way, the fragment then drives the player only through the d type that getPlayer()
        // returns.
        mPlayer = mIsVideoClip ?
                new e(activity, mTextureView)
                :
                new c(activity, mTextureView);

        // The fragment passes itself, as a d.a, to the player before any content is set on it.
        mPlayer.a(this);

        // In slideshow mode, the configured loop count is passed through b() before the content is
        // given.
        if(mOsdController.isInSlideShowMode())
            mPlayer.b(OmniApp.getSlideshowLoopTimes());

        mPlayer.a(contentUri, mContentTitle);

        // Argument "1" lets a video start at once. Otherwise the video waits behind the play icon,
        // which is made INVISIBLE rather than GONE when auto-start is on, so setUserVisibleHint
        // can start it later. Non-video content always calls c_() here.
        if(mIsVideoClip && !getArguments().getBoolean("1", false)) {
            mPlayIcon.setVisibility(mAutoStartVideo ? View.INVISIBLE : View.VISIBLE);
            mPlayIcon.setOnClickListener(this);
        } else {
            mPlayer.c_();
        }

        mTextureView.a(mGestureListener , mExGestureListener);
        mTextureView.addOnLayoutChangeListener(mOnLayoutChangeListener);
        mTextureView.setOnTransformListener(mOnTransformListener);
        mTextureView.setOnScaleExceedDisplayBoundsListener(this);

        mViewRoot = rootView;

        // default canvas color is opaque black
        mCanvasColor = getArguments().getInt("c", 0xFF000000);
        setPlayerCanvasColor(mCanvasColor);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Tapping the play icon removes it with GONE and makes the same c_() call used for an
        // immediate start.
        if(v.getId() == R.id.icon_play) {
            v.setVisibility(View.GONE);
            mPlayer.c_();
        }
    }

    @Override
    public void onScaleExceedDisplayBounds(boolean exceed) {
        super.onScaleExceedDisplayBounds(exceed);
        // While the zoomed content is larger than the display, the pager gets b(); once it fits
        // again the pager gets a().
        if(exceed) {
            mGifViewPager.b();
        } else {
            mGifViewPager.a();
        }
    }

    @Override
    public d getPlayer() {
        return mPlayer;
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, mContentTitle + " " + "onPause()");

        d player = getPlayer();
        if(player != null)
            player.y();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, mContentTitle + " " + "onResume(), isVisibleToUser = " + mUserVisibleHint);

        d player = getPlayer();
        // z() runs only for the page the user can see, so neighbouring pages that the pager has
        // resumed stay as their last y() call left them.
        if(player != null && mUserVisibleHint)
            player.z();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, mContentTitle + " " + "onDestroyView()");
        d player = getPlayer();
        // The player's a() is tied to the view's lifetime, because the player was built against
        // this view's TextureView.
        if(player != null)
            player.a();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PagerPlayerActivity activity = (PagerPlayerActivity) getActivity();
        // The activity is told about the destroyed fragment only while it is still attached.
        if(activity != null)
            activity.onFragmentDestroyed(this);
    }

    /**
     * During a drag, the controls are hidden, y() is called, and a video page shows its play icon
     * again.
     */
    public void onPagerScrollDragging() {
        mOsdController.hideControls();

        getPlayer().y();

        if(mIsVideoClip)
            mPlayIcon.setVisibility(View.VISIBLE);
    }

    public void onPagerScrollEnd() {
        getPlayer().z();

        // After scrolling stops, the icon goes away unless this is a video whose player reports
        // p() of 0; for example, an image page always hides it.
        if( !mIsVideoClip || mPlayer.p() != 0 )
            mPlayIcon.setVisibility(View.GONE);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        Log.d(TAG, mContentTitle + " " + "setUserVisibleHint() = " + isVisibleToUser);

        // The pager can deliver this hint before onCreateView has built the player, hence the null
        // check.
        d player = getPlayer();
        if(player != null) {
            if(isVisibleToUser) {
                // A visible video whose p() is 0 is started only when auto-start is on, with the
                // loading circle shown in place of the icon. Every visible page then gets z(), and
                // every hidden page gets y().
                if(mIsVideoClip && player.p() == 0 && mAutoStartVideo) {
                    mLoadingCircle.setVisibility(View.VISIBLE);
                    mPlayIcon.setVisibility(View.INVISIBLE);
                    player.c_();
                }
                player.z();
            } else {
                player.y();
            }
        }
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d(TAG, " onSurfaceTextureAvailable() called with: surface = [" + surface + "], width = [" + width + "], height = [" + height + "]");
        // Each new SurfaceTexture gets its own Surface, which is handed to the player.
        mSurface = new Surface(surface);
        mPlayer.a(mSurface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d(TAG, " onSurfaceTextureDestroyed()");
        mSurface = null;
        mPlayer.a((Surface) null);
        // Passing null takes the surface away from the player, and returning true lets the
        // TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onPlayerEvent(final d player, int what, int playbackState) {
        Log.d(TAG, "onPlayerEvent() called with: playbackState = [" + playbackState + "]");

        // Events can arrive after the fragment has left its activity; this guard keeps the view
        // updates and the activity cast below from running without a host.
        if(getActivity() == null)
            return;

        switch (what) {
            // state change
            case 1: {
                switch (playbackState) {
                    // ready
                    case 3: {
                        mLoadingCircle.setVisibility(View.GONE);
                        // A video drops its shutter and thumbnail 50 ms after the ready state.
                        // Images instead wait for the first-frame event handled under what 4.
                        if(mIsVideoClip)
                            mShutterView.postDelayed(mDelayDismissingShutterAndThumbnail, 50);
                        break;
                    }
                    case 2:
                    case 1: {
                        // mLoadingProgressEnabled comes from the base fragment and can suppress
                        // the circle for these states.
                        if(mLoadingProgressEnabled)
                            mLoadingCircle.setVisibility(View.VISIBLE);
                        break;
                    }
                    // ended
                    case 9: {
                        Log.d("PlayerPagerFragment", "Player State is Changed to END, we must be in slide show mode, call activity to change fragment.");
                        // This code assumes an end state only happens in slideshow mode and moves
                        // the activity on to the next content.
                        PagerPlayerActivity activity = (PagerPlayerActivity)getActivity();
                        activity.playNextContent();
                        break;
                    }
                }
                break;
            }
            // first frame rendered
            case 4: {
                if(!mIsVideoClip)
                    dismissShutterAndThumbnail();
                break;
            }
            // error
            case -1: {

                // On error, the thumbnail is shown again beneath the error image, and the loading
                // circle is hidden.
                mThumbnail.setVisibility(View.VISIBLE);
                mLoadingCircle.setVisibility(View.GONE);
                mErrorImage.setVisibility(View.VISIBLE);

                break;
            }
        }
    }

    @Override
    public void onHttpContentCompletelyCached(String uri) {
        PagerPlayerActivity activity = (PagerPlayerActivity) getActivity();
        if(activity != null) {
            // The activity records the cached file's uri as the content path, and the share button
            // is swapped for save, reversing the hide done for remote content in onCreateView.
            activity.changeContentPath(uri);
            mOsdController.showSaveBtnInsteadOfShareBtn();
        }
    }

    private void dismissShutterAndThumbnail() {
        mShutterView.setVisibility(View.GONE);
        mThumbnail.setVisibility(View.GONE);
    }

    /**
     * This runnable is posted on the shutter view for the delayed dismissal of video pages.
     */
    private Runnable mDelayDismissingShutterAndThumbnail = new Runnable() {
        @Override
        public void run() {
            dismissShutterAndThumbnail();
        }
    };

    @Override
    public void setPlayerCanvasColor(int color) {
        // The same color goes to the root view, the thumbnail background and the player through
        // c(), so all three match.
        mViewRoot.setBackgroundColor(color);
        mThumbnail.setBackgroundColor(color);
        mPlayer.c(color);
    }
}
