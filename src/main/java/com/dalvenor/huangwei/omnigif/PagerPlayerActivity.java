/*
 * Runs a full-screen player that turns the launching intent into a GifPlayList and shows its items
 * either in a ViewPager of PagerFragments or in a single slide show fragment. The play list's
 * current index is the shared state: page selection, next/previous, delete and saved state all
 * move it, and refreshAdapter then rebuilds the pager at that index. Gesture callbacks from the
 * OSD controller come in through controlListener. Brightness and volume steps are applied here and
 * echoed on a small indicator that a delayed handler message hides again. onCreate sets window
 * flags before super.onCreate and must load the play list before the adapter is built, because
 * getCount and getItem read it.
 */
package com.dalvenor.huangwei.omnigif;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalvenor.huangwei.util.Analytics;
import com.dalvenor.huangwei.util.FileTypes;
import com.dalvenor.huangwei.omnigif.dialog.DeleteDialog;
import com.dalvenor.huangwei.omnigif.player.GifPlayer2;
import com.dalvenor.huangwei.omnigif.data.GifPlayList;
import com.dalvenor.huangwei.omnigif.view.GifViewSlidePager;
import com.dalvenor.huangwei.omnigif.view.PageTransformer;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public class PagerPlayerActivity extends BaseGifActivity {

    private GifViewSlidePager pager;
    private PlayerPagerAdapter pagerAdapter;
    /**
     * When true the adapter has one page per play list item, and a page position equals the item
     * index. When false it has at most one page, which always shows the current index.
     */
    private boolean singlePage;
    /**
     * Set only by the adapter's setPrimaryItem, so it stays null until the pager has chosen a
     * primary page. getPlayer and the page scroll listener read it.
     */
    private PagerFragment currentPagerFragment;
    protected GifPlayList playList;
    private DeleteDialog deleteDialog;

    private PlayerFlipperFragment slideShowFragment;
    /**
     * Captured in onCreate before any change, and restored by onBackPressed.
     */
    private int originalOrientation;
    /**
     * Every fragment made by the adapter's getItem is added here, and onFragmentDestroyed removes
     * it. setBackgroundColor iterates this list to recolor live pages.
     */
    private  ArrayList<PlayerView> pagerFragments = new ArrayList<>();
    /**
     * Set only when the play list comes prepopulated from global storage. It disables swiping and
     * gestures and switches the OSD to save/share buttons.
     */
    protected boolean fromInternet;
    protected boolean playingProtected;
    protected OsdController osdController;

    private int backgroundColor = Color.BLACK;

    private TextView osdIndicator;
    /**
     * Resource id of the icon now on the indicator, starting at 0. It lets showOsdIcon skip
     * rebuilding the same drawable on every gesture step.
     */
    private int osdIconRes;
    /**
     * Created lazily by hideOsdDelayed; until then no hide message can be pending.
     */
    private MessageHandler messageHandler;

    /**
     * Posts indicator hides onto the handler's looper. It keeps a direct reference to the activity
     * it was built with.
     */
    private static class MessageHandler extends Handler {

        PagerPlayerActivity activity;

        MessageHandler(PagerPlayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Message code 1 is the only one acted on, and it is the code hideOsdDelayed sends.
            switch (msg.what) {
                case 1:
                    activity.hideOsd();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Seek callbacks are passed straight to the OSD controller. Brightness and volume are applied
     * here, then shown on the indicator with an icon and text.
     */
    private ControlListener controlListener = new ControlListener() {

        @Override
        public void onSeekStart() {
            osdController.onSeekStart();
        }

        // Looked up on the first adjustVolume call, together with the music stream maximum, and
        // then reused.
        private AudioManager audioManager;
        private int maxVolume;

        @Override
        public void adjustBrightness(float increment) {
            Window w = getWindow();
            WindowManager.LayoutParams lp = w.getAttributes();

            // A negative window brightness means the window follows the system setting, so the
            // starting value is read from the system instead.
            float brightness = lp.screenBrightness;
            if (brightness < 0.0f) {
                try {
                    final String CANONICAL_SCREEN_BRIGHTNESS_MODE = "screen_brightness_mode";
                    int mode = Settings.System.getInt(getContentResolver(), CANONICAL_SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);

                    if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                        // The manual-mode system value ranges 0 to 255, so 128 becomes about
                        // 0.502. In automatic mode there is no usable value, so 0.16 is the
                        // starting point.
                        brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.f;
                    } else {
                        brightness = 0.16f;
                    }
                } catch (Exception e) {
                    // If the settings read fails, brightness stays negative. For example, -1 +
                    // 0.01 = -0.99, which the clamp below raises to 0.01.
                    Log.e("OmniGIF", e.getMessage());
                }
            }

            // Only the sign of increment matters, and zero counts as a decrease. Each call moves
            // the brightness by exactly one hundredth.
            if (increment <= 0) {
                increment = -0.01f;
            } else {
                increment = 0.01f;
            }

            float brightness2 = brightness + increment;

            Log.d("GifViewerActivity", String.format("adjustBrightness: original %f, target %f", lp.screenBrightness, brightness2));
            // Clamped to 0.01..1.0, so 0.995 + 0.01 = 1.005 is stored as 1.0. The lower bound of
            // 0.01 keeps the window from ever going fully dark.
            lp.screenBrightness = Math.min(1.0f, Math.max(0.01f, brightness2));
            Log.d("GifViewerActivity", "adjustBrightness: final: " + lp.screenBrightness);
            w.setAttributes(lp);

            showOsdIcon(R.drawable.vic_brightness);
            // The percentage is truncated: 0.506 is shown as 50%.
            showOsdText(String.format(Locale.getDefault(), "%d%%", (int) (lp.screenBrightness * 100)));
        }

        @Override
        public void adjustVolume(int increment) {
            if (audioManager == null) {
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // With no audio service the call does nothing and shows nothing. audioManager
                // stays null, so the lookup is tried again next time.
                if (audioManager == null)
                    return;
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            }

            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Steps by one, whatever the size of increment; zero counts as a decrease.
            if (increment > 0) {
                increment = 1;
            } else {
                increment = -1;
            }
            // Kept within 0..max; at maximum 15 and volume 15, an increase stays at 15 and shows
            // "15 / 15".
            int to = Math.min(maxVolume, Math.max(0, volume + increment));
            // Flags 0 sets the level without showing the system volume panel; only this activity's
            // indicator reports it.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, to, 0);

            showOsdIcon(R.drawable.vic_volume);
            showOsdText(String.format(Locale.getDefault(), "%d / %d", to, maxVolume));
        }

        @Override
        public void hideOsdDelayed(long delay) {
            if (messageHandler == null) {
                messageHandler = new MessageHandler(PagerPlayerActivity.this);
            }

            // Any pending hide is dropped first, so repeated gestures keep pushing the hide later
            // and only the last delay counts.
            messageHandler.removeMessages(1);
            messageHandler.sendEmptyMessageDelayed(1, delay);
        }

        @Override
        public void showSeekInfo(String info, boolean isIncrement) {
            showOsdIcon(isIncrement ? R.drawable.vic_fast_forward : R.drawable.vic_fast_rewind);
            showOsdText(info);
        }

        @Override
        public void onSeekEnd() {
            osdController.onSeekEnd();
        }

        @Override
        public void seekToPercent(int percent) {
            osdController.seekToPercent(percent);
        }
    };

    /**
     * Finds the indicator on first use. The icon is drawn above the text, and a new drawable is
     * built only when the resource changes.
     */
    private void showOsdIcon(int resId) {
        if (osdIndicator == null) {
            osdIndicator = findViewById(R.id.osd_indicator);
        }

        if (osdIconRes != resId) {
            osdIconRes = resId;
            VectorDrawableCompat compat = VectorDrawableCompat.create(getResources(), resId, null);
            osdIndicator.setCompoundDrawablesWithIntrinsicBounds(null, compat, null, null);
        }
    }

    /**
     * Makes the indicator visible. Hiding it again is left to hideOsdDelayed or hideOsd.
     */
    private void showOsdText(String text) {
        if (osdIndicator == null) {
            osdIndicator = findViewById(R.id.osd_indicator);
        }

        osdIndicator.setText(text);
        osdIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the play list from the launching intent. On failure a list holding a
     * single placeholder item is returned instead.
     */
    private GifPlayList loadPlayList() {

        // Three sources are tried in order: a prepopulated global list, a file or scheme-less URI,
        // then a content URI resolved to a path. Any source that yields nothing falls back to the
        // placeholder list.
        Intent intent = getIntent();
        GifPlayList gifPlayList = null;
        boolean loadedFromStorage = false;

        try {
            Log.d("GifViewerActivity", "initGifFileListFromIntent: intent = " + intent);

            // This early return keeps the global list's own start index and is the only place
            // fromInternet is set.
            if (intent.getBooleanExtra("playlist_prepopulated", false)) {
                gifPlayList = AppSettings.getInstance().getGlobalPlayList();
                fromInternet = gifPlayList.isFromInternet();
                loadedFromStorage = true;
                Log.i("GifViewerActivity", "initGifFileListFromIntent: directly get gif play list from APP global storage");
                return gifPlayList;
            }

            gifPlayList = new GifPlayList();

            // A shared stream extra takes precedence over the intent's data URI.
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri == null)
                uri = intent.getData();

            Log.i("GifViewerActivity", "GIF uri = " + uri);

            boolean hasUri = false;

            if (uri != null) {
                // A URI with no scheme is handled like a file URI, with its path used directly.
                if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
                    String gifPath = uri.getPath();

                    // This uri is from a local file
                    File gifFile = new File(gifPath);

                    // The returned paths are searched for an exact match of the intent's path,
                    // which becomes the start index. If no entry matches, setStartIndex is not
                    // called here.
                    String[] gifPathArray = FileTypes.getGifPathArrayInDir(gifFile, AppSettings.getFileScanOption());

                    gifPlayList.initWithStringArray(gifPathArray);

                    if (gifPlayList.getListSize() != 0) {
                        // start from the item the intent points at
                        for (int i = 0; i < gifPlayList.getListSize(); i++) {
                            if (gifPath.equals(gifPlayList.getGifPath(i))) {
                                gifPlayList.setStartIndex(i);
                                break;
                            }
                        }
                    } else {
                        // An empty result still plays the given file, as a one-item list.
                        gifPlayList.initWithSingleItem(gifFile.getAbsolutePath());
                        gifPlayList.setStartIndex(0);
                    }

                    hasUri = true;

                } else { // uri.getScheme() != null;
                    try {
                        String filePath = FileTypes.getFilePathFromUri(this, uri);
                        // When no path can be derived from the URI, the provider's descriptor is
                        // opened and ParcelFileDescriptor.getFile is called by reflection. Any
                        // failure there falls into the catch below and leaves hasUri false.
                        if (filePath == null) {
                            ContentResolver cr = getContentResolver();
                            ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "r");
                            Method m = ParcelFileDescriptor.class.getMethod("getFile", FileDescriptor.class);
                            File f = (File) m.invoke(ParcelFileDescriptor.class, pfd.getFileDescriptor());

                            filePath = f.getAbsolutePath();

                            String msg = String.format("Get file %s from file provider %s", filePath, uri);
                            // Only reached when the reflective lookup produced a path, so
                            // successful fallbacks are reported.
                            Analytics.report(msg, false);
                        }

                        if (filePath != null) {
                            gifPlayList.initWithSingleItem(filePath);
                            gifPlayList.setStartIndex(0);

                            hasUri = true;
                        }

                    } catch (Exception e) {
                        Log.w("GifViewerActivity", "initGifFileListFromIntent: cannot retrieve content file path from intent");
                    }
                }
            }

            // Both an absent URI and an unresolved content URI end here, as a one-item list
            // holding the placeholder path.
            if (!hasUri) {
                gifPlayList = new GifPlayList();
                gifPlayList.initWithSingleItem("GifFilePathInitFailed");
                gifPlayList.setStartIndex(0);
            }

            return gifPlayList;

        } catch (Exception ex) {
            String report = String.format("Init gif list failed, Intent=%s, Exception=%s", intent, ex.getMessage());
            // getReferrer is only available from API 22, so older devices report without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                report += ", started by " + getReferrer();
            }
            Analytics.report(report, false);

            // A failure before the global list was taken discards the partly built list in favour
            // of the placeholder.
            if (!loadedFromStorage) {
                gifPlayList = new GifPlayList();
                gifPlayList.initWithSingleItem("GifFilePathInitFailed");
                gifPlayList.setStartIndex(0);
            }

            return gifPlayList;
        }
    }

    private void deleteCurrentItem() {
        // Progress updates stop before the list changes, so nothing polls the player of the item
        // being removed.
        osdController.stopProgressUpdates();

        playList.deleteCurrentItem();
        refreshAdapter();
        // Deleting the last item leaves the activity through onBackPressed, with its result code
        // and orientation restore.
        if (playList.getListSize() == 0) {
            onBackPressed();

        } else {
            osdController.setProgressVisible(false);
            osdController.setInfoText(playList.getCurrentGifItem().getDisplayName());

        }
    }

    private void refreshAdapter() {
        // A fresh adapter is built instead of notifying the old one, so every page is recreated
        // from the current list and firstPage is true again. With one page, setCurrentItem clamps
        // to page 0, and getItem fills that page from the current index; index 5 is shown on page
        // 0.
        pagerAdapter = new PlayerPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(playList.getCurrentIndex());
    }

    private void hideOsd() {
        if (osdIndicator == null) {
            osdIndicator = findViewById(R.id.osd_indicator);
        }

        osdIndicator.setVisibility(View.INVISIBLE);
    }

    private void showGestureTutorial() {
        ViewGroup activityRootView = findViewById(R.id.activity_main);
        View gestureTutorial = getLayoutInflater().inflate(R.layout.player_gesture_tutorial, activityRootView, false);
        activityRootView.addView(gestureTutorial);

        gestureTutorial.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
            }
        });
    }

    public void setBackgroundColor(int color) {
        // The color is persisted first. Pages created later also read backgroundColor in getItem.
        AppSettings.saveBackgroundColor(color);
        backgroundColor = color;

        // During a slide show only the slide show fragment is recolored; pager fragments pick the
        // color up when refreshAdapter recreates them.
        if (osdController.isSlideShowOn()) {
            slideShowFragment.setBackgroundColor(color);

        } else {
            for (PlayerView fragment : pagerFragments) {
                fragment.setBackgroundColor(color);
            }
        }
    }

    public void onFragmentDestroyed(Fragment fragment) {
        Log.d("OmniGIF", "onFragmentDestroyed : " + fragment + ", mPagerFragments.len = " + pagerFragments.size());
        // Removal uses equals, so a fragment never added is simply ignored.
        pagerFragments.remove(fragment);
    }

    public void setCurrentGifPath(String newPath) {
        playList.setGifPath(playList.getCurrentIndex(), newPath);
    }

    public PlayerView getActivePlayerView() {
        return osdController.isSlideShowOn() ? slideShowFragment : currentPagerFragment;
    }

    public GifPlayer2 getPlayer() {
        PlayerView fragment;
        if (osdController.isSlideShowOn()) {
            fragment = slideShowFragment;
        } else {
            fragment = currentPagerFragment;
        }

        // Null when the relevant fragment does not exist yet, for instance before the pager's
        // first setPrimaryItem; callers must handle null.
        if (fragment == null) {
            Analytics.report("PagePlayerActivity.getPlayer() IsInSlideShow=" + osdController.isSlideShowOn() +
                    ", mPlayerFlipfragment=" + slideShowFragment + ", mCurrentPagerFragment=" + currentPagerFragment, false);
            return null;
        }

        return fragment.getPlayer();
    }

    public String getFilePath() {
        return playList.getCurrentGifItem().getFilePath();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Despite its name, action holds the key code. Every key except Back, on both down and up
        // events, shows the OSD or extends its visible time.
        int action = event.getKeyCode();
        if (action != KeyEvent.KEYCODE_BACK) {
            if (!osdController.isShowing()) {
                osdController.show2();
            } else {
                osdController.resetHideTimer();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch only extends an OSD that is already showing; it never shows the OSD.
        if (osdController.isShowing()) {
            osdController.resetHideTimer();
        }

        return super.dispatchTouchEvent(ev);
    }

    public String getMimeType() {
        return playList.getCurrentGifItem().getMimeType();
    }

    public int getListSize() {
        return playList.getListSize();
    }

    public void nextItem() {
        // Any wrap-around at the list ends is up to GifPlayList. The adapter rebuild shows the new
        // current item.
        playList.increaseCurrentIndex();
        osdController.hide();
        refreshAdapter();
    }

    public void previousItem() {
        playList.decreaseCurrentIndex();
        osdController.hide();
        refreshAdapter();
    }

    public String getAppTag() {
        String webGifSiteName = playList.getWebGifSiteName();
        // Yields "omnigif/" plus the site name for web lists, otherwise just "omnigif".
        return webGifSiteName != null ? "omnigif/" + webGifSiteName : "omnigif";
    }

    public String getCurrentGifPath() {
        return playList.getCurrentGifItem().getFilePath();
    }

    public void showDeleteDialog() {
        if (deleteDialog == null) {
            deleteDialog = new DeleteDialog(this);
        }

        // The delete runs only through the dialog's callback, which removes the item and rebuilds
        // the pager.
        deleteDialog.show(playList.getCurrentGifItem(), new Runnable() {
            @Override
            public void run() {
                deleteCurrentItem();
            }
        });
    }

    public ControlListener getControlListener() {
        return controlListener;
    }

    private class PlayerPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Only the first fragment this adapter instance creates gets the "1" flag. Because
         * refreshAdapter makes a new adapter, the first page after each refresh is flagged too.
         */
        private boolean firstPage = true;

        PlayerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // no pages while the slide show runs; a single page unless paging is enabled, none once
            // the list is empty
            if (playList == null || osdController.isSlideShowOn())
                return 0;
            // For example, a five-item list gives 5 pages when singlePage is true, but 1 page when
            // it is false; an empty list gives 0 either way.
            return !singlePage ? Math.min(1, playList.getListSize()) : playList.getListSize();
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            PagerFragment pagerFragment = new PagerFragment();
            pagerFragments.add(pagerFragment);

            Bundle bundle = new Bundle();

            // With a single page, the requested position is ignored in favour of the current
            // index.
            if (!singlePage) {
                position = playList.getCurrentIndex();
            }

            // Argument keys: p is the path, v is 1 for video, t is the title, b is the web
            // thumbnail URL (web lists only), c is the background color.
            bundle.putString("p", playList.getGifPath(position));
            bundle.putInt("v", playList.isItemVideo(position) ? 1 : 0);
            bundle.putString("t", playList.getItemTitle(position));

            if (fromInternet) {
                bundle.putString("b", playList.getWebGifThumbnailUrl());
            }

            if (firstPage) {
                bundle.putBoolean("1", true);
                firstPage = false;
            }

            bundle.putInt("c", backgroundColor);
            pagerFragment.setArguments(bundle);
            return pagerFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The primary item passed by the pager is always a fragment from getItem, which is why
            // the cast holds.
            currentPagerFragment = (PagerFragment) object;
        }
    }


    public GifPlayList getPlayList() {
        return playList;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void startSlideShow() {
        // The flag is added only if the user setting has not already set it. That lets
        // endSlideShow clear it without overriding the setting.
        if (!AppSettings.isKeepScreenOn())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Gestures are turned off whatever the setting; endSlideShow turns them back on only if
        // the setting allows.
        osdController.setGestureControlEnabled(false);
        pager.setVisibility(View.INVISIBLE);
        // While the OSD controller reports the slide show on, getCount returns 0, so the rebuilt
        // pager has no pages.
        refreshAdapter();

        Log.d("GifViewerActivity", "onSlideShowStart: show player flipper and hide player pager");

        findViewById(R.id.player_flipper).setVisibility(View.VISIBLE);
        slideShowFragment = new PlayerFlipperFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("c", backgroundColor);
        slideShowFragment.setArguments(bundle);
        // The slide show fragment gets the background color through its arguments, like pager
        // pages do.
        getSupportFragmentManager().beginTransaction().add(R.id.player_flipper, slideShowFragment, "PlayerFlipperFragment").commit();
    }

    public void endSlideShow() {
        if (!AppSettings.isKeepScreenOn())
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (AppSettings.isGestureControlEnabled()) {
            osdController.setGestureControlEnabled(true);
        }

        Log.d("GifViewerActivity", "onSlideShowEnd: hide player flipper and show player pager");

        findViewById(R.id.player_flipper).setVisibility(View.INVISIBLE);
        // The fragment is removed and its reference cleared before the pager is rebuilt, so
        // getPlayer and setBackgroundColor go back to the pager fragment.
        getSupportFragmentManager().beginTransaction().remove(slideShowFragment).commit();
        slideShowFragment = null;

        // The index must change before refreshAdapter, since the rebuilt pager is positioned at
        // the current index.
        playList.decreaseCurrentIndex();
        pager.setVisibility(View.VISIBLE);
        refreshAdapter();
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The position is the item index only when singlePage is true; otherwise the only page
            // is 0, and this does not move the index.
            playList.setCurrentIndex(position);
            Log.d("GifViewerActivity", "onPageSelected position = " + position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            Log.d("GifViewerActivity", "onPageScrollStateChanged state = " + state);
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    // Relies on setPrimaryItem having already set currentPagerFragment; scroll
                    // states other than idle and dragging are ignored.
                    currentPagerFragment.onPageIdle();
                    break;

                case ViewPager.SCROLL_STATE_DRAGGING:
                    currentPagerFragment.onPageDragging();
                    break;

                default:
                    break;
            }
        }
    }

    public OsdController getOsdController() {
        // Only valid after onCreate has found the controller view.
        if (osdController == null)
            throw new RuntimeException("GifViewerController not initialized yet");
        return osdController;
    }

    @Override
    public void onBackPressed() {
        // Result code 2000 is returned to the caller before the orientation this activity may have
        // changed is restored.
        setResult(2000);
        setRequestedOrientation(originalOrientation);
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The dimension is read again because it can differ between orientations. The top padding
        // is kept, and the bottom padding is recomputed.
        int newPadding = (int) getResources().getDimension(R.dimen.padding_full_horizon);
        Log.d("GifViewerActivity", "onConfigurationChanged, new padding = " + newPadding);
        osdController.setPadding(newPadding, osdController.getPaddingTop(), newPadding, OsdController.getBottomPadding((Context) this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // After the process was killed, a restored prepopulated launch finds no global list.
        // super.onCreate must still run before finish, and the rest of setup is skipped.
        if (savedInstanceState != null && getIntent().getBooleanExtra("playlist_prepopulated", false)
                && AppSettings.getInstance().getGlobalPlayList() == null) {
            Log.w("GifViewerActivity", "onCreate: detect death in background, abort quietly...");
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        originalOrientation = getRequestedOrientation();

        if (AppSettings.isHardwareAccelerated()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // Window flags are set before super.onCreate and setContentView, so the first layout
        // already has them.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        playingProtected = getIntent().getBooleanExtra("playing_protected", false);
        // FLAG_SECURE keeps protected content out of screenshots and the recent-apps preview.
        if (playingProtected)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Must be read before the adapter exists, since getCount and getItem depend on it.
        singlePage = AppSettings.isSwipePagingEnabled();

        super.onCreate(savedInstanceState);

        playList = loadPlayList();

        if (AppSettings.isKeepScreenOn())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        backgroundColor = AppSettings.getBackgroundColor();

        setContentView(R.layout.omnigif_activity_pager_player);

        osdController = (OsdController) findViewById(R.id.osd_controls);
        pager = (GifViewSlidePager) findViewById(R.id.player_pager);

        // A saved index overrides the start index the intent gave.
        if (savedInstanceState != null && savedInstanceState.containsKey("saved_index")) {
            playList.setStartIndex(savedInstanceState.getInt("saved_index"));
        }

        pagerAdapter = new PlayerPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new PageChangeListener());
        pager.setPageTransformer(true, new PageTransformer());
        pager.setCurrentItem(playList.getStartIndex());
        // Sets the index directly, because setCurrentItem(0) on a new pager may not fire
        // onPageSelected, and with one page the pager position is not the index.
        playList.setCurrentIndex(playList.getStartIndex());

        osdController.bindActivity(this);

        // Web lists show save/share buttons and hide speed controls. However, the list-size check
        // below runs later and turns speed controls back on for more than one item.
        if (fromInternet) {
            osdController.showSaveAndShareButtons();
            osdController.setSpeedControlsVisible(false);

            pager.disableSwipe();

        } else if (!singlePage) {
            // With a single page, swiping has nothing to reach, so prev/next buttons navigate
            // instead, and only when there is more than one item.
            pager.disableSwipe();
            if (playList.getListSize() > 1) {
                osdController.setPrevNextVisible(true);
            } else {
                osdController.setPrevNextVisible(false);
            }

        }

        // A list of one item or none never swipes and never shows speed controls, whatever the
        // branches above chose.
        if (playList.getListSize() <= 1) {
            pager.disableSwipe();
            osdController.setSpeedControlsVisible(false);
        } else {
            osdController.setSpeedControlsVisible(true);
        }

        if (playingProtected) {
            // Runs after the web branch, so protected playback hides save/share even for web
            // lists.
            osdController.hideSaveAndShareButtons();
        }

        if (AppSettings.isGestureControlEnabled()) {
            // Gestures turn on only when both the setting allows them and the list did not come
            // from the internet.
            osdController.setGestureControlEnabled(!fromInternet);
        } else {
            osdController.setGestureControlEnabled(false);
        }

        if (AppSettings.shouldShowGestureTutorial()) {
            showGestureTutorial();
            // The flag is cleared after the first showing, so the overlay appears once; a tap on
            // it hides it.
            AppSettings.setShowGestureTutorial(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A pause to be recreated for a configuration change does not close it.
        if (!isChangingConfigurations() && playingProtected && AppSettings.isCloseOnLeaveEnabled() && !isFinishing()) {
            finish(); // close the activity when switching to other apps
            return;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The saved index is applied in onCreate.
        Log.d("GifViewerActivity", "onRestoreInstanceState: nothing to do here.");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, because system bars can come back while the activity is away.
        osdController.hideSystemUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The play list's current index is what onCreate restores as the start index.
        outState.putInt("saved_index", playList.getCurrentIndex());
    }
}
