/*
 * Adapts an ExoPlayer-based DemoPlayer to the GifPlayer interface so a video clip can play in a
 * page that otherwise shows GIFs. The constructor wires up the SurfaceView, the aspect-ratio frame
 * and the touch gestures found under the given root view. Callers then set the content URI and
 * title and call reset, which releases any old player and builds a new one through preparePlayer.
 * State changes loop the clip until the controller says stop and are passed on to a
 * PlayerStateListener. The HTTP data source reports download progress and, on completion, the
 * saved local path.
 */
package com.dalvenor.huangwei.omnigif;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.demo.player.DemoPlayer;
import com.google.android.exoplayer.demo.player.ExtractorRendererBuilderEx;
import com.google.android.exoplayer.demo.player.HttpDownloadDataSource;
import com.google.android.exoplayer.util.Util;
import com.dalvenor.huangwei.omnigif.player.PlayerStateListener;
import com.dalvenor.huangwei.omnigif.player.GifPlayer;
import com.dalvenor.huangwei.util.FileUtil;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class ExoPlayerWrapper implements SurfaceHolder.Callback, DemoPlayer.Listener,
        HttpDownloadDataSource.HttpDownloadDataSourceListener, GifPlayer {
    private static final String TAG = "ExoPlayerWrapper";

    /**
     * Shared by every instance and installed as the process-wide default CookieHandler; the static
     * block sets it to accept cookies only from the server that set them.
     */
    private static final CookieManager mDefaultCookieManager = new CookieManager();

    /**
     * Set when a new DemoPlayer is built or after an error, so the next preparePlayer call runs
     * prepare() once and then clears it.
     */
    private boolean mPlayerNeedsPrepare;
    private PlayerController mPlayerController;
    /**
     * Saved by releasePlayer and applied with seekTo when the next player is built; reset sets it
     * to 0 so a rebuild starts from the beginning.
     */
    private long mPlayerPosition;
    private AspectRatioFrameLayout mVideoFrame;
    private SurfaceView mSurfaceView;
    private View mShutterView;
    private DemoPlayer mPlayer;
    private HttpDownloadDataSource mHttpDataSource;
    private PlayerStateListener mPlayerStateListener;
    private String mItemTitle;
    private Handler mHandler;
    /**
     * Only written by the download progress callback and only read back through getCachedLength
     * and getTotalLength; both stay 0 until the first report.
     */
    private long mCachedLength;
    private long mTotalLength;

    private Uri mContentUri;
    private Context mContext;
    private boolean mIsFirstStart = true;
    /**
     * Incremented on each STATE_ENDED and never reset within this instance, so the controller sees
     * the running total of completed passes.
     */
    private int mNumOfLoops = 0;

    static {
        mDefaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    public ExoPlayerWrapper(Context context, View root, PlayerController playerController) {
        mContext = context;
        // Bound to the main looper, so Runnables posted from the download callback run on the UI
        // thread.
        mHandler = new Handler(context.getMainLooper());
        mPlayerController = playerController;
        mShutterView = root.findViewById(R.id.shutter);

        mVideoFrame = (AspectRatioFrameLayout) root.findViewById(R.id.video_frame);
        mSurfaceView = (SurfaceView) root.findViewById(R.id.surface_view);
        // Lets surfaceCreated and surfaceDestroyed attach and detach the player's output as the
        // SurfaceView's surface comes and goes.
        mSurfaceView.getHolder().addCallback(this);

        root.findViewById(R.id.video_root).setOnTouchListener(mOnTouchListener);

        // Replaces the default only when it is not already this shared manager, so building
        // further wrappers leaves it as is.
        if (CookieHandler.getDefault() != mDefaultCookieManager) {
            CookieHandler.setDefault(mDefaultCookieManager);
        }
        // mGestureListener is a field initializer and is already set when this runs; touch events
        // can only reach the detector through onTouch after construction.
        mGestureDetector = new GestureDetector(mContext, mGestureListener);
    }

    private GestureDetector mGestureDetector;
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes every event, so the view keeps receiving the rest of each
            // gesture.
            mGestureDetector.onTouchEvent(event);
            return true;
        }
    };

    /**
     * Double taps reach the controller with code 2; single taps use code 1 and are reported only
     * once the detector confirms no second tap follows.
     */
    private GestureDetector.SimpleOnGestureListener
            mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        public boolean onDoubleTap(MotionEvent e) {
            mPlayerController.onPlayerGesture(ExoPlayerWrapper.this, 2);
            return true;
        }

        public boolean onSingleTapConfirmed(MotionEvent e) {
            mPlayerController.onPlayerGesture(ExoPlayerWrapper.this, 1);
            return true;
        }
    };

    /**
     * mContentUri must be set before the first call. A player is built only when none exists: the
     * cache directory is emptied, and the new data source reports to this object and saves the mp4
     * to a path derived from the URI and title. prepare() runs only when flagged, and every call
     * reattaches the holder's surface and asks for playback.
     */
    private void preparePlayer() {
        if (mPlayer == null) {
            String uAgent = Util.getUserAgent(mContext, "ExoPlayer@OmniGif");

            FileUtil.clearDirFiles(mContext.getCacheDir());

            mHttpDataSource = new HttpDownloadDataSource(uAgent, null, null,
                    8000, 8000, false);

            mHttpDataSource.setDownloadListener(this);
            mHttpDataSource.setLocalSavePath(FileUtil.getLocalSavingPathForWebGif(mContext, mContentUri.toString(),
                    mItemTitle, "mp4"));

            ExtractorRendererBuilderEx erb = new ExtractorRendererBuilderEx(mContext,
                    mContentUri, mHttpDataSource);
            mPlayer = new DemoPlayer(erb);
            mPlayer.addListener(this);
            // Seeking before prepare makes a player rebuilt after releasePlayer resume where the
            // old one stopped.
            mPlayer.seekTo(mPlayerPosition);
            mPlayerNeedsPrepare = true;
        }
        if (mPlayerNeedsPrepare) {
            mPlayer.prepare();
            mPlayerNeedsPrepare = false;
        }
        mPlayer.setSurface(mSurfaceView.getHolder().getSurface());
        mPlayer.setPlayWhenReady(true);
    }

    public void setPlayerStateListener(PlayerStateListener playerStateListener) {
        mPlayerStateListener = playerStateListener;
    }

    /**
     * Cancels the download, keeps the position for the next build and nulls mPlayer, so the next
     * preparePlayer builds a new player and data source; does nothing when no player exists.
     */
    public void releasePlayer() {
        if (mPlayer != null) {
            mHttpDataSource.cancel();
            mPlayerPosition = mPlayer.getCurrentPosition();
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        String text = "playWhenReady=" + playWhenReady + ", playbackState=";
        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                text += "buffering";
                break;
            // The count grows before the controller is asked, so it sees 1 after the first pass;
            // while it returns false the clip is rewound and started again. A controller that
            // stops at 3 lets the clip play three times.
            case ExoPlayer.STATE_ENDED:
                text += "ended";
                mIsFirstStart = false;
                mNumOfLoops ++;
                if(!mPlayerController.onPlayCompletedShouldStopRendering(mNumOfLoops)) {
                    mPlayer.seekTo(0);
                    mPlayer.getPlayerControl().start();
                }
                break;
            case ExoPlayer.STATE_IDLE:
                text += "idle";
                break;
            case ExoPlayer.STATE_PREPARING:
                text += "preparing";
                break;
            case ExoPlayer.STATE_READY:
                text += "ready";
                break;
            default:
                text += "unknown";
                break;
        }
        Log.d(TAG, "State changed to " + text);
        // Called for every state, including ENDED after any restart above has been issued.
        if (mPlayerStateListener != null) {
            mPlayerStateListener.onPlayerStateChanged(playbackState);
        }
    }

    @Override
    public void onError(Exception e) {
        // Flags the player so the next preparePlayer call prepares it again.
        OmniApp.showSnackBarMsg(mSurfaceView, e.getMessage(), true);
        mPlayerNeedsPrepare = true;
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // The ratio is width times pixel aspect over height: 640x480 with square pixels gives
        // about 1.333. A zero height falls back to 1, which avoids dividing by zero.
        mShutterView.setVisibility(View.GONE);
        mVideoFrame.setAspectRatio(
                height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If no player exists yet, preparePlayer attaches the surface itself when it builds one.
        if (mPlayer != null) {
            mPlayer.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clears the surface synchronously, so the player lets go of it before the SurfaceView
        // destroys it.
        if (mPlayer != null) {
            mPlayer.blockingClearSurface();
        }
    }

    public void setContentTitle(String title) {
        mItemTitle = title;
    }

    public void setContentUri(Uri contentUri) {
        mContentUri = contentUri;
    }

    @Override
    public boolean isPlayingVideo() {
        return true;
    }

    @Override
    public String getDisplayName() {
        return (mItemTitle == null || mItemTitle.isEmpty()) ? mContentUri.getPath() : mItemTitle;
    }

    public String getFilePath() {
        return mContentUri.getPath();
    }

    @Override
    public void changeFilePath(String newPath) {
        // Only replaces the URI; a running player keeps the source it was built with until the
        // next reset.
        mContentUri = Uri.fromFile(new File(newPath));
    }

    /**
     * Acts only in STATE_READY and steps 100 ms, clamped to the duration, but only when more than
     * 50 ms remain. At 950 of 1000 nothing moves; at 940 the target 1040 is clamped to 1000.
     */
    @Override
    public void stepForward() {
        if (mPlayer.getPlaybackState() == ExoPlayer.STATE_READY) {
            int cur = mPlayer.getPlayerControl().getCurrentPosition();
            int dur = mPlayer.getPlayerControl().getDuration();
            if ((cur + 50) < dur) {
                cur += 100;
                if (cur > dur) {
                    cur = dur;
                }
                mPlayer.getPlayerControl().seekTo(cur);
            }
        }
    }

    /**
     * Moves back 100 ms only when the position is above 50 ms and clamps at 0: at 80 the target
     * -20 becomes 0, and at 50 nothing moves.
     */
    @Override
    public void stepBackward() {
        if (mPlayer.getPlaybackState() == ExoPlayer.STATE_READY) {
            int cur = mPlayer.getPlayerControl().getCurrentPosition();
            if ((cur - 50) > 0) {
                cur -= 100;
                if (cur < 0) {
                    cur = 0;
                }
                mPlayer.getPlayerControl().seekTo(cur);
            }
        }
    }

    /**
     * Maps a 0-100 percentage onto the duration with integer math, multiplying first: for a 4000
     * ms clip, 25 gives 1000. Targets within 50 ms of the current position are skipped.
     */
    @Override
    public void seekTo(int percentage) {
        if (mPlayer.getPlaybackState() == ExoPlayer.STATE_READY) {
            int cur = mPlayer.getPlayerControl().getDuration() * percentage / 100;
            if (Math.abs(mPlayer.getPlayerControl().getCurrentPosition() - cur) > 50) {
                mPlayer.getPlayerControl().seekTo(cur);
            }
        }
    }

    @Override
    public void setSpeed(float speed) {
        // Do nothing here
    }

    /**
     * Every state except PREPARING counts as ready, including IDLE, BUFFERING and ENDED.
     */
    @Override
    public boolean isReady() {
        return (mPlayer != null) && (mPlayer.getPlaybackState() != ExoPlayer.STATE_PREPARING);
    }

    @Override
    public boolean isPlaying() {
        return mPlayer == null ? false : mPlayer.getPlayerControl().isPlaying();
    }

    @Override
    public void pause() {
        if (mPlayer != null) {
            mPlayer.getPlayerControl().pause();
        }
    }

    @Override
    public void play() {
        if (mPlayer != null) {
            mPlayer.getPlayerControl().start();
        }
    }

    public boolean isFirstStart() {
        return mIsFirstStart;
    }

    /**
     * Zeroing the position between release and rebuild makes the new player start at 0; this is
     * also what builds the first player.
     */
    @Override
    public void reset() {
        releasePlayer();
        mPlayerPosition = 0;
        preparePlayer();
    }

    /**
     * Needs an existing player; it keeps the current player and download and only rewinds.
     */
    @Override
    public void restart() {
        mPlayer.seekTo(0L);
        mPlayer.getPlayerControl().start();
    }

    @Override
    public float getCurrentPlaySpeed() { return 1.0f; } // Return 1.0f as current play speed will not change

    @Override
    public void toggleSpeedChange() {
    }

    @Override
    public float getCurrentScaleValue() {
        return 1.0f; // not support scale change for video playing
    }

    @Override
    public void setScaleValue(float currentScale) {
    }

    @Override
    public float getFitScreenScaleValue() {
        return 1.0f; // not support scale change for video playing
    }

    @Override
    public void toggleZoomChange() {

    }

    @Override
    public boolean getIsAntiAliasEnabled() {
        return false;
    }

    @Override
    public void setAntiAliasEnabled(boolean enabled) {

    }

    @Override
    public void smoothScaleTo(float targetScale) {
        // Do nothing here
    }

    @Override
    public void toggleRotation() {

    }

    @Override
    public long getCurrentPosition() {
        return mPlayer != null ? mPlayer.getCurrentPosition() : 0L;
    }

    /**
     * Returns -1 with no player, whereas position falls back to 0.
     */
    @Override
    public long getDuration() {
        return mPlayer != null ? mPlayer.getDuration() : -1L;
    }

    @Override
    public long getCachedLength() {
        return mCachedLength;
    }

    @Override
    public long getTotalLength() {
        return mTotalLength;
    }

    /**
     * mContext must be a GifViewerPagerActivity because it is cast here. The button change is
     * posted through mHandler so it runs on the main thread.
     */
    @Override
    public void onHttpDataSourceDownloadComplete(String localPath) {
        Log.d(TAG, "ExoPlayer play http data source and download cached file at " + localPath);
        ((GifViewerPagerActivity)mContext).changeContentPath(localPath);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPlayerController.showSaveBtnInsteadOfShareBtn();
            }
        });
    }

    @Override
    public void onHttpDataSourceDownloadProgress(long cachedLength, long totalLength) {
        mCachedLength = cachedLength;
        mTotalLength = totalLength;
    }
}
