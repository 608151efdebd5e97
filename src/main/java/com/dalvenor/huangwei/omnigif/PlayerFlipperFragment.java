/*
 * Plays a playlist as a slideshow with two players: a foreground one shown in mTextureView and a
 * background one built for the next playlist item on a hidden texture view. onCreateView builds
 * the foreground player for the playlist's current item, then calls prepareNextPlayer, which
 * advances the playlist index and builds the background pair. When the foreground player reports
 * the end event, or one second after an error, flipCurrentPlayerToNextPlayer promotes the
 * background view, player and thumbnail, and prepareNextPlayer builds a new background.
 * mPlayerListener is shared by both players but acts only on events from the current foreground
 * player.
 */
package com.dalvenor.huangwei.omnigif;

import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.a.a.t;
import com.dalvenor.huangwei.omnigif.a.c;
import com.dalvenor.huangwei.omnigif.a.d;
import com.dalvenor.huangwei.omnigif.a.e;
import com.dalvenor.huangwei.omnigif.data.GifContentItem;
import com.dalvenor.huangwei.omnigif.data.GifPlayList;
import com.dalvenor.huangwei.omnigif.view.ExTextureView;

import java.io.File;

public class PlayerFlipperFragment extends PlayerBaseFragment {

    public static final String TAG = "PlayerFlipperFragment";

    /**
     * The instance variables for this class can be categorized into three groups
     * according to their usage:
     * 1) Instance variables used for the composition of "main player", which is the player at the
     * <code>foreground</code> and currently visible to the user. <code>mPlayer, mTextureView</code>
     * are examples of this group.
     * 2) Instance variables used for the composition of "background player" which is used to
     * prepare the data source for the next player once the main player is about to complete, so
     * transition (flip from main player to the background player) could be more smoother.
     * 3) Instance variables used for the playlist related operations.
     */

    // used to render thumbnail of gif file for foreground player
    private ImageView mFgThumbnail;
    // used to render thumbnail of gif file for background player
    private ImageView mBgThumbnail;

    /**
     * Holds the foreground and background texture views stacked at full size; the old foreground
     * view is removed on each flip.
     */
    private FrameLayout mTextureViewContainer;
    private Handler mHandler;
    private View mLoadingProgress;
    private View mErrorImage;
    /**
     * Created on the first error and reused afterwards, so onDestroyView can remove it from
     * mHandler.
     */
    private Runnable mRunnableProceedToNextOnError;
    /**
     * Player for the next playlist item; it becomes mPlayer on a flip and is replaced by
     * prepareNextPlayer right after.
     */
    private d mBgPlayer;
    private ExTextureView mBgTextureView;
    /**
     * After prepareNextPlayer, the playlist's current index points at the background item, not the
     * one on screen.
     */
    private GifPlayList mGifPlayList;

    private d.a mPlayerListener = new d.a() {

        @Override
        public void onPlayerEvent(d player, int action, int ext) {
            // Events arriving after the fragment has left its activity are dropped.
            if (getActivity() == null) {
                return;
            }

            // Background player events are ignored, so a background load or error cannot change
            // the shown views or trigger a flip.
            if (player != mPlayer) {
                return;
            }

            switch (action) {
                case 4:
                    // first frame rendered
                    Log.d(TAG, mPlayer.c() + " first frame is rendered.");
                    // INVISIBLE keeps the thumbnail's layout; the thumbnail covered the view until
                    // rendering began.
                    mFgThumbnail.setVisibility(View.INVISIBLE);
                    break;

                case 1:
                    switch (ext) {
                        case 1:
                        case 2:
                            if (mLoadingProgressEnabled) {
                                mLoadingProgress.setVisibility(View.VISIBLE);
                            }
                            break;
                        case 3:
                            // The loading indicator is always hidden here, even when showing it is
                            // disabled.
                            mLoadingProgress.setVisibility(View.GONE);
                            break;

                        case 9:
                            // playback reached the end
                            Log.d(TAG, mPlayer.c() + " onPlayerEvent to END, proceed to next one.");
                            // Flipping first promotes the existing background player; preparing
                            // first would overwrite mBgPlayer before it is promoted.
                            flipCurrentPlayerToNextPlayer();
                            prepareNextPlayer();
                            break;
                        default:
                            break;
                    }
                    break;

                case -1:
                    // error: show the error image, then move on to the next item
                    mErrorImage.setVisibility(View.VISIBLE);
                    if (mRunnableProceedToNextOnError == null) {
                        mRunnableProceedToNextOnError = new Runnable() {
                            @Override
                            public void run() {
                                mErrorImage.setVisibility(View.INVISIBLE);
                                flipCurrentPlayerToNextPlayer();
                                prepareNextPlayer();
                            }
                        };
                    }
                    // The error image stays up for 1000 ms, then the runnable hides it and moves
                    // on the same way as at the end of playback.
                    mHandler.postDelayed(mRunnableProceedToNextOnError, 1000);

                    break;

            }

        }

        @Override
        public void onHttpContentCompletelyCached(String url) {

        }

    };

    /**
     * Ties one player to one texture view's surface: a new Surface wrapping the texture goes to
     * that player's a(...) when available, and null goes to it when destroyed. Returning true lets
     * the TextureView release the SurfaceTexture itself. Being a static nested class, it holds no
     * reference to the fragment.
     */
    private static class ExSurfaceTextureListener implements TextureView.SurfaceTextureListener {

        private d mPlayer;

        private ExSurfaceTextureListener(d player) {
            mPlayer = player;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.d(TAG, "onSurfaceTextureAvailable: create surface for player " + mPlayer.c());
            mPlayer.a(new Surface(surface));
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surf, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log.d(TAG, "onSurfaceTextureDestroyed: clear surface from player " + mPlayer.c());
            mPlayer.a((Surface) null);
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }

    /**
     * Requires the host to be a PagerPlayerActivity, because of the cast, and getArguments() to be
     * non-null. The canvas color comes from argument "c" and defaults to black.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mHandler = new Handler();

        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.omnigif_fragment_flip_player, container, false);

        mTextureViewContainer = (FrameLayout)view.findViewById(R.id.texture_view_container);
        mFgThumbnail = (ImageView)view.findViewById(R.id.thumbnail_image_0);
        mBgThumbnail = (ImageView)view.findViewById(R.id.thumbnail_image_1);
        mLoadingProgress = view.findViewById(R.id.loading_progress);
        mErrorImage = view.findViewById(R.id.error_image);

        PagerPlayerActivity activity = (PagerPlayerActivity)getActivity();
        mGifPlayList = activity.getPlayList();

        mOsdController = activity.getOsdController();
        mExGestureHandler = activity.getVolumeBrightnessController();

        mTextureView = new ExTextureView(activity);
        GifContentItem item = mGifPlayList.getCurrentGifItem();
        // The thumbnail URI prefix depends on whether the item is a video, followed by the file
        // path.
        Uri thumbUri = Uri.parse((item.isVideo() ?
                "omnigif://v/" :
                "omnigif://i/") + item.getFilePath());

        t.a(getActivity()).a(thumbUri).c().a(mFgThumbnail);

        // The player class is chosen by isVideo. Apart from the view and the listener, the only
        // setup difference from the background player is a_(true) here versus a_(false) there.
        mPlayer = (item.isVideo() ?
                new e(activity, mTextureView):
                new c(activity, mTextureView));
        mPlayer.a(mPlayerListener);

        mPlayer.b(OmniApp.getSlideshowLoopTimes());
        mPlayer.a(Uri.fromFile(new File(item.getFilePath())), item.getDisplayName());
        mPlayer.a_(true);

        mTextureView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The listener keeps this specific player, so the view keeps passing its surface to this
        // player even after it is promoted or replaced.
        mTextureView.setSurfaceTextureListener(new ExSurfaceTextureListener(mPlayer));
        mTextureView.a(mGestureListener, mExGestureListener);
        mTextureView.addOnLayoutChangeListener(mOnLayoutChangeListener);
        mTextureView.setOnTransformListener(mOnTransformListener);
        mTextureViewContainer.addView(mTextureView);
        // c_() is called only after the view is added and all listeners are attached;
        // prepareNextPlayer keeps the same order.
        mPlayer.c_();

        // prepare next background player
        prepareNextPlayer();

        // The color is applied after prepareNextPlayer because setPlayerCanvasColor also uses
        // mBgPlayer, which is null before that.
        mCanvasColor = getArguments().getInt("c", Color.BLACK);
        setPlayerCanvasColor(mCanvasColor);

        return view;
    }

    /**
     * Removing the error runnable stops a delayed flip from running after the views are gone; a()
     * is then called on both players.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mRunnableProceedToNextOnError != null) {
            mHandler.removeCallbacks(mRunnableProceedToNextOnError);
        }

        Log.d(TAG, "onDestroyView: destory foreground and background player");
        if (mPlayer != null) {
            mPlayer.a();
        }

        if (mBgPlayer != null) {
            mBgPlayer.a();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: resume foreground player");
        if (mPlayer != null) {
            // Only the foreground player gets z() on resume and y() on pause; the background
            // player is left untouched.
            mPlayer.z();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: pause foreground player");
        if (mPlayer != null) {
            mPlayer.y();
        }
    }

    /**
     * Each call adds a new invisible ExTextureView to the container without gesture, layout or
     * transform listeners; these are attached only when the view is promoted. The playlist index
     * is advanced before the item is read, so the background always holds the item after the one
     * on screen.
     */
    private void prepareNextPlayer() {
        FragmentActivity activity = getActivity();
        mBgTextureView = new ExTextureView(activity);
        mBgTextureView.setVisibility(View.INVISIBLE);

        mTextureViewContainer.addView(mBgTextureView);

        mGifPlayList.increaseCurrentIndex();
        GifContentItem item = mGifPlayList.getCurrentGifItem();

        Log.d(TAG, "prepare next player for item: " + item.getDisplayName());


        Uri thumbUri = Uri.parse((item.isVideo() ?
                "omnigif://v/" :
                "omnigif://i/") + item.getFilePath());

        // The background thumbnail is loaded now but stays hidden until a flip makes it the
        // foreground thumbnail.
        t.a(activity).a(thumbUri).c().a(mBgThumbnail);
        mBgThumbnail.setVisibility(View.INVISIBLE);

        mBgPlayer = (item.isVideo() ?
                new e(activity, mBgTextureView):
                new c(activity, mBgTextureView));
        mBgPlayer.a(mPlayerListener);

        mBgPlayer.b(OmniApp.getSlideshowLoopTimes());
        mBgPlayer.a(Uri.fromFile(new File(item.getFilePath())), item.getDisplayName());
        mBgPlayer.a_(false);

        mBgTextureView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mBgTextureView.setSurfaceTextureListener(new ExSurfaceTextureListener(mBgPlayer));
        mBgPlayer.c_();
    }

    /**
     * The new foreground thumbnail is shown at once and stays over the view until the new mPlayer
     * reports its first frame. a() is called on the old player before its reference is replaced.
     * z() is called last, after listeners are attached, so the new player's events and gestures
     * are handled from the start.
     */
    private void flipCurrentPlayerToNextPlayer() {
        Log.d(TAG, "flipCurrentPlayerToNextPlayer");
        // Any brightness, volume or seek indication is hidden at once, so it does not stay over
        // the next item.
        mExGestureHandler.hideIndication(0);

        // stop interacting with the old surface
        mTextureViewContainer.removeView(mTextureView);

        // swap foreground and background thumbnails
        ImageView temp = mFgThumbnail;
        mFgThumbnail = mBgThumbnail;
        mBgThumbnail = temp;
        mFgThumbnail.setVisibility(View.VISIBLE);
        mBgThumbnail.setVisibility(View.INVISIBLE);

        mTextureView = mBgTextureView;
        mTextureView.setVisibility(View.VISIBLE);

        mPlayer.a();
        mPlayer = mBgPlayer;

        // attach gesture, layout and transform listeners to the new foreground view
        mTextureView.a(mGestureListener, mExGestureListener);
        mTextureView.addOnLayoutChangeListener(mOnLayoutChangeListener);
        mTextureView.setOnTransformListener(mOnTransformListener);

        mPlayer.z();
    }

    @Override
    protected void onTextureViewLayoutChanged() {
        // The check must come before the super call, because super clears
        // mShouldResetAfterLayoutChange.
        if (mShouldResetAfterLayoutChange) {
            // reset the background player as well
            mBgPlayer.g();
        }
        super.onTextureViewLayoutChanged();
    }

    /**
     * Applies the color to the container, both thumbnails and both players. mBgPlayer must already
     * exist, so this cannot be called before prepareNextPlayer.
     */
    @Override
    public void setPlayerCanvasColor(int canvasColor) {
        mCanvasColor = canvasColor;
        mTextureViewContainer.setBackgroundColor(canvasColor);
        mFgThumbnail.setBackgroundColor(canvasColor);
        mBgThumbnail.setBackgroundColor(canvasColor);
        mPlayer.c(canvasColor);
        mBgPlayer.c(canvasColor);
    }

}
