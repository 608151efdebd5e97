/*
 * Holds the app-wide process object. onCreate stores it in a static INSTANCE, opens one private
 * SharedPreferences file and registers saved web sites, so the many static getters and setters can
 * read and write settings without a Context. Most list-style settings are stored as strings and
 * parsed to int or float on every read; counters and sort methods are stored as ints. Playback
 * starts by building a GifPlayList into the static currentPlaylist and then launching the player
 * activity with a "playlist_prepopulated" extra, so the list travels through that shared field
 * rather than the intent. A private password is kept as a hex string in a file, and one registered
 * listener hears when it is set or cleared.
 */
package com.zalvatro.omnigif;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.zalvatro.omnigif.data.GifContent;
import com.zalvatro.omnigif.data.GifContentItem;
import com.zalvatro.omnigif.data.GifLocalData;
import com.zalvatro.omnigif.data.GifLocalSavedInfo;
import com.zalvatro.omnigif.data.GifPlayList;
import com.zalvatro.omnigif.data.GifWebSiteInfo;
import com.zalvatro.omnigif.graphics.Movie;
import com.zalvatro.omnigif.localbrowse.ContentOperations;
import com.zalvatro.omnigif.player.GifPlayer;
import com.zalvatro.omnigif.player.VideoPlayer;
import com.zalvatro.omnigif.view.transformer.BasePageTransformer;
import com.zalvatro.omnigif.view.transformer.ZoomOutTransformer;
import com.zalvatro.omnigif.view.transformer.StaticTransformer;
import com.zalvatro.omnigif.view.transformer.ScrollTransformer;
import com.zalvatro.omnigif.web.GifWebSite;
import com.zalvatro.omnigif.web.GifWebSiteFactory;
import com.zalvatro.omnigif.web.RedditWebSite;
import com.zalvatro.omnigif.web.WebGif;
import com.google.android.material.snackbar.Snackbar;

import app.download.ViewUtils;
import app.download.FileUtils;
import app.download.Analytics;
import app.download.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * Abstract so a subclass can replace the factory and hook methods, such as the activity classes,
 * watermark storage and disableAds. Every static member assumes onCreate has already run.
 */
public abstract class OmniApp extends Application {
    /**
     * Static array handed between callers through setCachedFiles and getCachedFiles; nothing in
     * this class fills it.
     */
    private static File[] cachedFiles;
    /**
     * Every start* method replaces this before launching the player, so only the list from the
     * most recent launch survives.
     */
    private static GifPlayList currentPlaylist;
    /**
     * Tri-state flag: null means undecided and counts as enabled in isAdsEnabled. Only disableAds
     * assigns it, and always to false.
     */
    protected static Boolean adsEnabled = null;

    /**
     * Assigned in onCreate. getResString, getWatermark, the password methods and
     * makeSnackbarFromResource dereference it, so calling them earlier throws
     * NullPointerException.
     */
    private static OmniApp INSTANCE = null;

    public static OmniApp getInstance() {
        return INSTANCE;
    }

    /**
     * Assigned in onCreate from getSharedPreferences with getLogTag() as the file name. Every
     * static setting accessor reads it, so they all need onCreate to have run.
     */
    protected static SharedPreferences preferences;
    /**
     * Single slot, so setting a new listener replaces the old one. It is called only from
     * setPrivatePassword and clearPrivatePassword.
     */
    private PrivatePasswordListener playbackListener;

    /**
     * Receives true after a password file is written and false after one is actually deleted.
     */
    public interface PrivatePasswordListener {
        void onPasswordChanged(boolean hasPassword);
    }

    /**
     * Hook for subclasses; startGifActivity launches whatever class this returns.
     */
    public Class getEditActivityClass() {
        return GifEditActivity.class;
    }

    public Class getFrameEditFragmentClass() {
        return GifFrameEditFragment.class;
    }

    /**
     * Target activity of every playlist launch method below.
     */
    public Class getPlayerActivityClass() {
        return PagerPlayerActivity.class;
    }

    public void setPlaybackListener(PrivatePasswordListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    public static boolean isFilterBlockedSubDir() {
        return preferences.getBoolean("filter_blocked_sub_dir", false);
    }

    public static String getResString(int resId) {
        return INSTANCE.getString(resId);
    }

    /**
     * The value is stored as a string and parsed on each read, with "0" when unset.
     */
    public static int getGifPlayAlwaysMute() {
        return Integer.parseInt(preferences.getString("gif_play_always_mute", "0"));
    }

    public static int getFolderHeaderRows() {
        return Integer.parseInt(preferences.getString("gif_folder_header_rows", "2"));
    }

    /**
     * Set only at the end of onCreate, when the TV system feature is present; it changes the
     * default in getAppTheme.
     */
    private static boolean isGoogleTv = false;

    /**
     * createPageTransformer maps 1 and 2 to specific transformers; every other value, including
     * the default 0, gives ZoomOutTransformer.
     */
    public static int getPagerTransform() {
        return Integer.parseInt(preferences.getString("gif_pager_transform", "0"));
    }

    public static String getDoubleTapGestureOp() {
        return preferences.getString("double_tap_gesture_op", "zoom");
    }

    /**
     * Any stored value other than exactly "zoom" makes this true, including the same word in
     * different letter case.
     */
    public static boolean isDoubleTapNotZoom() {
        return !"zoom".equals(getDoubleTapGestureOp());
    }

    public static boolean isUnifiedSpeedScale() {
        return preferences.getBoolean("unified_speed_scale", false);
    }

    public static int getSwipeToCloseMode() {
        return Integer.parseInt(preferences.getString("swipe_to_close_mode", "2"));
    }

    /**
     * An explicitly saved theme always wins; otherwise the default is 0 on a TV device and 1
     * elsewhere. Example: nothing saved on a TV gives 0, and a saved "2" gives 2 on any device.
     */
    public static int getAppTheme() {
        String themeValue = preferences.getString("gif_main_app_theme", null);
        int theme = isGoogleTv ? 0 : 1;
        return themeValue != null ? Integer.parseInt(themeValue) : theme;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs only below API 21. A failure is just logged, so startup continues.
        if (android.os.Build.VERSION.SDK_INT < 21) {
            try {
                MultiDex.install(this);
            } catch (Exception e) {
                Log.w("OmniAppAd", "attachBaseContext: failed to force install multi dex context");
            }
        }
    }

    /**
     * PackageManager returns null here when the installer is not known. isInstalledFromPlayStore
     * handles that through an equals call on the resource string.
     */
    public String getInstallerPackage() {
        return this.getPackageManager().getInstallerPackageName(getPackageName());
    }

    public ContentOperations createLocalBrowser(Context app) {
        return new ContentOperations(app);
    }

    /**
     * Reads static live-instance counters from other classes into one line; getMemoryUsageInfo
     * appends it to its report.
     */
    @SuppressLint("DefaultLocale")
    protected String getInstanceCounts() {
        return String.format("GA=%d, MA=%d, PA=%d, GF=%d, PF=%d, VP=%d, GP=%d, GC=%d, GW=%d, WG=%d",
                LicenseCheckActivity.instanceCount, GifMainActivity.instanceCount2, PagerPlayerActivity.instanceCount3, BaseGifFragment.instanceCount, GifPlayerFragment.instanceCount,
                VideoPlayer.ins_count, GifPlayer.instanceCount, GifContent.INSTANCE_COUNT, GifWebSite.INSTANCE_COUNT, WebGif.INSTANCE_COUNT);
    }

    public String getVersionName() {
        return "4.04.002";
    }

    public RedditWebFragment createRedditPlayer(LicenseCheckActivity mainActivity, ViewGroup parent, RedditWebSite rs, boolean videoOnly) {
        return new RedditWebFragment(mainActivity, parent, rs, videoOnly);
    }

    public WebGifDownloadView createWebGifPlayer(LicenseCheckActivity mainActivity, GifWebSite rs, ViewGroup parent, SiteExploreView view) {
        return new WebGifDownloadView(mainActivity, rs, parent, view);
    }

    /**
     * Passes the file twice, as the intent data Uri and as the "gif_path" extra, with fileName as
     * "gif_title".
     */
    public void startGifActivity(Activity mainActivity, String filePath, Uri inputUri, String fileName) {
        Intent intent = new Intent(mainActivity, getEditActivityClass());
        intent.setData(inputUri);
        intent.putExtra("gif_title", fileName);
        intent.putExtra("gif_path", filePath);
        mainActivity.startActivity(intent);
    }

    public void startGifActivityWithPath(Activity mainActivity, String filePath, String title) {
        startGifActivity(mainActivity, filePath, Uri.parse(String.format("file://%s", filePath)), title);
    }

    /**
     * Builds the playlist from the paths that FileUtils.listSortedPaths returns for this file
     * under the current file sort method. Playback then starts at the entry equal to the file's
     * absolute path.
     */
    public void startPlaylistFromFile(Activity activity, File file) {
        currentPlaylist = new GifPlayList();
        String[] fileNames = FileUtils.listSortedPaths(file, getLocalFileSortMethod());
        currentPlaylist.initWithFilePaths(fileNames);
        // Linear search. If no path matches, no start index is set and no signature check runs, so
        // the playlist keeps its own default start.
        for (int i = 0; i < fileNames.length; ++i) {
            if (file.getAbsolutePath().equals(fileNames[i])) {
                currentPlaylist.setStartIndex(i);
                // Re-detects the file type only for the item that will show first.
                currentPlaylist.getItem(i).retryDeterminFileTypeByReadSignature();
                break;
            }
        }
        Intent intent = new Intent(activity, getPlayerActivityClass());
        // Marks that currentPlaylist was filled before launch; the list itself is passed through
        // the static field, not the intent.
        intent.putExtra("playlist_prepopulated", true);
        activity.startActivity(intent);
    }

    /**
     * Keeps the caller's order. Unlike startPlaylistFromFile, no start index is set.
     */
    public void startPlaylistFromFiles(Activity activity, ArrayList<File> files) {
        currentPlaylist = new GifPlayList();
        int count = files.size();
        String[] fileNames = new String[count];
        for (int i = 0; i < count; ++i) {
            fileNames[i] = files.get(i).getAbsolutePath();
        }
        currentPlaylist.initWithFilePaths(fileNames);
        Intent intent = new Intent(activity, getPlayerActivityClass());
        intent.putExtra("playlist_prepopulated", true);
        activity.startActivity(intent);
    }

    /**
     * The start position and the local-only filter are handed to initWithGifContents, not set
     * here.
     */
    public void startPlaylistFromGifContents(Activity activity, ArrayList<GifContentItem> gifContents, int index, boolean onlyPickLocal) {
        currentPlaylist = new GifPlayList();
        currentPlaylist.initWithGifContents(gifContents, index, onlyPickLocal);
        Intent intent = new Intent(activity, getPlayerActivityClass());
        intent.putExtra("playlist_prepopulated", true);
        activity.startActivity(intent);
    }

    /**
     * Launches through the fragment so the result returns to it with requestCode.
     * "playing_protected" is added only when playProtected is true, so receivers see it absent
     * rather than false.
     */
    public void startPlaylistForResult(Fragment fragment, ArrayList<GifContentItem> gifContents, int index, final int requestCode, boolean playProtected, boolean onlyPickLocal) {
        currentPlaylist = new GifPlayList();
        currentPlaylist.initWithGifContents(gifContents, index, onlyPickLocal);
        Intent intent = new Intent(fragment.getContext(), getPlayerActivityClass());
        intent.putExtra("playlist_prepopulated", true);
        if (playProtected) {
            intent.putExtra("playing_protected", true);
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * A one-item playlist, so the start index is fixed at 0.
     */
    public void startPlaylistFromWebItem(Activity activity, String url, String videoUrl, String subReddit, String rj) {
        currentPlaylist = new GifPlayList();
        currentPlaylist.initWithSingleWebItem(url, videoUrl, subReddit, rj);
        currentPlaylist.setStartIndex(0);
        Intent intent = new Intent(activity, getPlayerActivityClass());
        intent.putExtra("playlist_prepopulated", true);
        activity.startActivity(intent);
    }

    /**
     * Static wrappers delegate to overridable instance methods, so a subclass can change where the
     * watermark is stored.
     */
    public static String getWatermark() {
        return INSTANCE.loadWatermark();
    }

    public static void setWatermark(String watermark) {
        INSTANCE.saveWatermark(watermark);
    }

    protected String loadWatermark() {
        // Returns "OmniGIF" until a watermark is saved.
        return preferences.getString("watermark", "OmniGIF");
    }

    protected void saveWatermark(String watermark) {
        preferences.edit().putString("watermark", watermark).apply();
    }

    public static boolean isShowDeleteInPlayback() {
        return preferences.getBoolean("show_delete_in_playback", false);
    }

    public static boolean isExtendedGestureEnabled() {
        return preferences.getBoolean("enable_extended_gesture", true);
    }

    public static boolean isLargerPlayControlButtons() {
        return preferences.getBoolean("larger_play_control_btns", false);
    }

    /**
     * Both flags default to true, so a fresh install shows the tutorial. Turning off extended
     * gestures hides it whatever the stored flag says.
     */
    public static boolean shouldShowGestureTutorial() {
        return isExtendedGestureEnabled() && preferences.getBoolean("show_gesture_tutorial", true);
    }

    public static void setShowGestureTutorial(boolean value) {
        preferences.edit().putBoolean("show_gesture_tutorial", value).apply();
    }

    /**
     * True only when the GMS package is present and the installer equals the pkg_vending string
     * resource. Any exception is logged and treated as false, and onCreate disables ads on a false
     * result.
     */
    protected boolean isInstalledFromPlayStore() {
        try {
            String installer = getInstallerPackage();
            if (isGmsAvailable() && getResString(StringResourceIds.pkg_vending).equals(installer)) {
                return true;
            }
        } catch (Exception e) {
            Analytics.logMessage("Error during installer check: " + e.toString(), false);
        }
        return false;
    }

    /**
     * Probes for the package by asking for its gids; NameNotFoundException means it is not
     * installed.
     */
    public boolean isGmsAvailable() {
        try {
            getPackageManager().getPackageGids(getResString(StringResourceIds.pkg_gms));
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Headroom left before the heap limit: max minus (total minus free). Example: max 256 MB,
     * total 100 MB and free 20 MB give 256 - 80 = 176 MB.
     */
    public static long getAvailableMemory() {
        Runtime runtime = Runtime.getRuntime();
        long freeMemory = runtime.freeMemory();
        long usedMemory = runtime.totalMemory() - freeMemory;
        long maxHeapSize = runtime.maxMemory();
        return maxHeapSize - usedMemory;
    }

    /**
     * Uses the same headroom formula as getAvailableMemory, then formats each size and appends the
     * instance counts.
     */
    public static String getMemoryUsageInfo() {
        Runtime runtime = Runtime.getRuntime();
        long freeSize = runtime.freeMemory();
        long totalSize = runtime.totalMemory();
        long usedSize = totalSize - freeSize;
        long maxHeap = runtime.maxMemory();
        long availableHeap = maxHeap - usedSize;
        return String.format("VmMemory: free=%s total=%s used=%s max=%s available=%s, obj={%s}", StringUtils.formatFileSize(freeSize),
                StringUtils.formatFileSize(totalSize), StringUtils.formatFileSize(usedSize), StringUtils.formatFileSize(maxHeap), StringUtils.formatFileSize(availableHeap),
                INSTANCE.getInstanceCounts());
    }

    public static String getLogTag() {
        return "GIF_APP";
    }

    public GifPlayList getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Priority 3 is the android.util.Log DEBUG level.
     */
    public static void crashlyticsLog(String info) {
        Crashlytics.log(3, "OmniGIF", info);
    }

    /**
     * Decided only by getSavedPassword, so a password file that cannot be read counts as no
     * password.
     */
    public static boolean hasPrivatePassword() {
        return getSavedPassword() != null;
    }

    // returns the saved password hash, or null if none is saved
    public static String getSavedPassword() {
        // Reads the whole file as text in the platform default charset. setPrivatePassword writes
        // it as uppercase hex.
        File f = new File(MediaConstants.passwordFilePath);
        if (f.exists()) {
            try {
                byte[] data = FileUtils.readBytes(f);
                return data == null ? null : new String(data);
            } catch (IOException e) {
                return null;
            }
        }

        return null;
    }

    // compares the entered text's hash with the saved one; passes when no password is set
    public static boolean checkPassword(EditText editText) {
        if (hasPrivatePassword()) {
            // Formats String.hashCode as uppercase hex with no leading zeros, the same way
            // setPrivatePassword stores it, so the two strings compare directly. A negative hash
            // prints as its 32-bit two's complement; for example, -1 gives "FFFFFFFF".
            String pw1 = String.format("%X", editText.getText().toString().hashCode());
            String pw2 = getSavedPassword();
            return pw1.equals(pw2);
        }
        return true;
    }

    public static void setPrivatePassword(String password) {
        try {
            // Creates the parent folders first so that opening the stream does not fail on a
            // missing directory.
            new File(MediaConstants.passwordFilePath).getParentFile().mkdirs();
            // Opens without append mode, so any earlier password file is overwritten.
            FileOutputStream fos = new FileOutputStream(MediaConstants.passwordFilePath);
            String sp = String.format("%X", password.hashCode());
            fos.write(sp.getBytes());
            fos.flush();
            fos.close();
            // The listener and the analytics event run only after the write succeeds. Any
            // exception skips both and is only printed.
            if (INSTANCE.playbackListener != null)
                INSTANCE.playbackListener.onPasswordChanged(true);
            Analytics.logEvent("LocalBrowse", "PrivatePassword", "Setup", 1L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearPrivatePassword() {
        try {
            File f = new File(MediaConstants.passwordFilePath);
            // The listener hears false only when delete actually removed a file. The remind flag
            // and the analytics event run either way.
            if (f.delete()) {
                if (INSTANCE.playbackListener != null)
                    INSTANCE.playbackListener.onPasswordChanged(false);
            }
            // Turns the reminder back on, so the user is prompted about a password again.
            setPrivatePasswordRemind(true);
            Analytics.logEvent("GifBrowse", "PrivatePassword", "Clear", 1L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setPrivatePasswordRemind(boolean enabled) {
        preferences.edit().putBoolean("private_password_remind", enabled).apply();
    }

    public static boolean isPrivatePasswordRemind() {
        return preferences.getBoolean("private_password_remind", true);
    }

    public static boolean isExploreOutsideSdcard() {
        return preferences.getBoolean("gif_file_explore_outside_sdcard", true);
    }

    public static boolean isGifPageView() {
        return preferences.getBoolean("gif_page_view", true);
    }

    public static boolean isGifSaveConfirmPath() {
        return preferences.getBoolean("gif_save_confirm_path", true);
    }

    public static boolean isExitDoubleConfirm() {
        return preferences.getBoolean("exit_double_confirm", true);
    }

    public static boolean isDeleteDoubleConfirm() {
        return preferences.getBoolean("gif_delete_double_confirm", true);
    }

    public static void setDeleteDoubleConfirm(boolean enable) {
        preferences.edit().putBoolean("gif_delete_double_confirm", enable).apply();
    }

    public static boolean isRedditVideoLinkEnabled() {
        return preferences.getBoolean("reddit_video_link_enabled", false);
    }

    public static void setRedditVideoLinkEnabled(boolean enable) {
        preferences.edit().putBoolean("reddit_video_link_enabled", enable).apply();
    }

    public static String getRedditHost(String defaultHost) {
        return preferences.getString("reddit_host", defaultHost);
    }

    /**
     * Offers feedback only while rating is not done and the score is strictly above 10. Example:
     * starting from zero, 11 calls to increaseFeedbackSafetyScore make this true.
     */
    public static boolean shouldShowFeedbackAction() {
        if (isAppRatingDone()) {
            return false;
        }
        int askFeedbackSafetyScore = getFeedbackSafetyScore();
        Log.d("GIF_APP", String.format("shouldShowFeedbackAction: askFeedbackSafetyScore=%d", askFeedbackSafetyScore));
        return askFeedbackSafetyScore > 10;
    }

    public static void setAppRatingDone() {
        preferences.edit().putBoolean("app_rating_done", true).apply();
    }

    public static boolean isAppRatingDone() {
        return preferences.getBoolean("app_rating_done", false);
    }

    /**
     * Reads the stored counter, adds one and writes it back. resetFeedbackSafetyScore returns it
     * to 0.
     */
    public static void increaseFeedbackSafetyScore() {
        int safetyScore = getFeedbackSafetyScore();
        preferences.edit().putInt("safety_score_feedback", ++safetyScore).apply();
    }

    public static void resetFeedbackSafetyScore() {
        preferences.edit().putInt("safety_score_feedback", 0).apply();
    }

    public static int getFeedbackSafetyScore() {
        return preferences.getInt("safety_score_feedback", 0);
    }

    /**
     * Falls back to MediaConstants.animatedExtensions until a selection is saved.
     */
    public static Set<String> getBrowseFileTypes() {
        return preferences.getStringSet("browse_file_types", MediaConstants.animatedExtensions);
    }

    public static boolean isDisplayHiddenFiles() {
        return preferences.getBoolean("display_hidden_files", false);
    }

    public static BasePageTransformer createPageTransformer() {
        int transform = getPagerTransform();
        switch (transform) {
            case 1:
                return new ScrollTransformer();
            case 2:
                return new StaticTransformer();
            default:
                return new ZoomOutTransformer();
        }
    }

    public static int getSlideshowLoops() {
        return Integer.parseInt(preferences.getString("gif_slideshow_loops", "1"));
    }

    public static boolean isShuffleSlideshow() {
        return preferences.getBoolean("shuffle_slideshow", false);
    }

    public static boolean isRotateDecodedImageOnExif() {
        return preferences.getBoolean("rotate_decode_img_on_exif", true);
    }

    public static boolean isHardwareAccelerate() {
        return preferences.getBoolean("hardware_accelerate", false);
    }

    /**
     * With nothing saved, the string "2" is parsed and passed to DownsampleMode.fromValue.
     */
    public static MediaConstants.DownsampleMode getImageDecodePolicy() {
        String policyValue = preferences.getString("image_decode_policy", "2");
        return MediaConstants.DownsampleMode.fromValue(Integer.parseInt(policyValue));
    }

    public static MediaConstants.ScaleMode getImageInitialScale() {
        String policyValue = preferences.getString("image_initial_scale", "0");
        return MediaConstants.ScaleMode.fromValue(Integer.parseInt(policyValue));
    }

    public static boolean isAutoRotateScreen() {
        return preferences.getBoolean("auto_rotate_screen", false);
    }

    public static boolean isGifAntiAlias() {
        return preferences.getBoolean("gif_anti_alias", true);
    }

    public static boolean isFrameByFrame() {
        return preferences.getBoolean("frame_by_frame", false);
    }

    public static boolean isKeepScreenOnWhenPlaying() {
        return preferences.getBoolean("keep_screen_on_when_playing", false);
    }

    /**
     * Values outside 0..5 are replaced by 3 before saving; for example, 7 stores 3.
     */
    public static void setLocalItemSortMethod(int sortMethod) {
        if (sortMethod < 0 || sortMethod > 5) {
            sortMethod = 3;
        }
        preferences.edit().putInt("local_item_sort_method", sortMethod).apply();
    }

    public static int getLocalItemSortMethod() {
        return preferences.getInt("local_item_sort_method", 3);
    }

    public static void setLocalFileSortMethod(int sortMethod) {
        if (sortMethod < 0 || sortMethod > 5) {
            sortMethod = 3;
        }
        preferences.edit().putInt("local_file_sort_method", sortMethod).apply();
    }

    /**
     * Returns 0 when nothing is saved, while setLocalFileSortMethod stores 3 for out-of-range
     * input.
     */
    public static int getLocalFileSortMethod() {
        return preferences.getInt("local_file_sort_method", 0);
    }

    public static void setNavigationMode(int navigationMode) {
        preferences.edit().putInt("navigation_mode", navigationMode).apply();
    }

    public static int getNavigationSource() {
        return preferences.getInt("navigation_source", 0);
    }

    public static void setNavigationSource(int currentNavType) {
        preferences.edit().putInt("navigation_source", currentNavType).apply();
    }

    /**
     * Defaults to opaque black until setCanvasColor stores a value.
     */
    public static int getCanvasColor() {
        return preferences.getInt("canvas_color", Color.BLACK);
    }

    /**
     * The int is stored unchanged as the whole color that getCanvasColor reads.
     */
    public static void setCanvasColor(int currentAlpha) {
        preferences.edit().putInt("canvas_color", currentAlpha).apply();
    }

    /**
     * Returns 0 while setGestureAreaDisabled(true) is in effect; otherwise it parses the stored
     * fraction, which defaults to "0.80".
     */
    public static float getGifPlayGestureArea() {
        if (gestureAreaDisabled) {
            return 0f;
        }
        float density = Float.parseFloat(preferences.getString("gif_play_gesture_area", "0.80"));
        return density;
    }

    public static boolean isRotateGifNotScreen() {
        return preferences.getBoolean("rotate_gif_not_screen", true);
    }

    /**
     * Runtime-only flag: it is not persisted and starts false in each process.
     */
    private static boolean gestureAreaDisabled;

    public static void setGestureAreaDisabled(boolean disable) {
        gestureAreaDisabled = disable;
    }

    /**
     * Null or empty input is replaced by the external storage directory, so the stored path is
     * never empty through this setter.
     */
    public static void setLastExplorerPath(String lastPath) {
        if (lastPath == null || lastPath.isEmpty()) {
            lastPath = MediaConstants.externalStorageDir;
        }
        preferences.edit().putString("last_explorer_path", lastPath).apply();
    }

    public static String getLastExplorerPath() {
        return preferences.getString("last_explorer_path", MediaConstants.externalStorageDir);
    }

    public static void clearCachedFiles() {
        cachedFiles = null;
    }

    public static void setCachedFiles(File[] cache) {
        cachedFiles = cache;
    }

    // will return null if cache file is null
    public static File[] getCachedFiles() {
        return cachedFiles;
    }

    public static void refreshState() {

    }

    public static void setGifSaveConfirmPath(boolean set) {
        preferences.edit().putBoolean("gif_save_confirm_path", set).apply();
    }

    /**
     * Resolves the text through INSTANCE, so it needs onCreate to have run.
     */
    public static Snackbar makeSnackbarFromResource(View view, int resId, boolean show) {
        return makeSnackbar(view, INSTANCE.getString(resId), show);
    }

    /**
     * Always uses LENGTH_LONG and the theme's colorPrimaryDark background. Passing show as false
     * lets the caller adjust the snackbar before showing it.
     */
    public static Snackbar makeSnackbar(View view, String text, boolean show) {
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(ViewUtils.getThemeColor(view.getContext(), R.attr.colorPrimaryDark));
        if (show) {
            snackbar.show();
        }
        return snackbar;
    }

    public static void setSafeSearchEnabled(boolean enable) {
        preferences.edit().putBoolean("safe_search_enabled", enable).apply();
    }

    public static boolean isSafeSearchEnabled() {
        return preferences.getBoolean("safe_search_enabled", true);
    }

    /**
     * The setting holds seconds; the default "5" gives 5000 ms.
     */
    public static int getStaticImageDurationMs() {
        return 1000 * Integer.parseInt(preferences.getString("gif_static_image_duration", "5"));
    }

    public static boolean isAdsEnabled() {
        return adsEnabled == null || adsEnabled;
    }

    /**
     * Generated once and then persisted, so later calls return the same string.
     */
    public static String getDeviceUuid() {
        String uuid = preferences.getString("device_uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString("device_uuid", uuid).apply();
        }
        return uuid;
    }

    public static boolean isAutoPlayVideoAlways() {
        return preferences.getBoolean("auto_play_video_always", true);
    }

    /**
     * Marks ads off for isAdsEnabled. onCreate calls it with null when the installer check fails,
     * and subclasses can override it.
     */
    public void disableAds(Runnable afterAdsDisabled) {
        adsEnabled = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that the static helpers used during the rest of startup can reach the
        // instance.
        INSTANCE = this;
        Movie.init(this);
        // Installs a VM policy built with no detections, replacing any VM policy set before.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        try {
            // Class.forName loads and initializes AsyncTask on the thread running onCreate; any
            // failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }
        Analytics.init(this);
        // Opened before the ads check and the later setting writes. The file name comes from
        // getLogTag.
        preferences = getSharedPreferences(getLogTag(), Context.MODE_PRIVATE);
        if (!isInstalledFromPlayStore()) {
            disableAds(null);
        }
        GifLocalSavedInfo savedInfo = GifLocalSavedInfo.loadOrCreate(this);
        ArrayList<GifWebSiteInfo> gifWebSiteInfos = savedInfo.userAddedGifWebSites;
        if (gifWebSiteInfos != null) {
            // Walks the saved list backwards while adding each site at the front, so the saved
            // order is kept. Example: saved A, B, C adds C, then B, then A, giving A, B, C ahead
            // of the built-in sites.
            for (int i = gifWebSiteInfos.size() - 1; i >= 0; --i) {
                GifWebSiteFactory.addGifWebSiteAtFront(savedInfo.userAddedGifWebSites.get(i));
            }
        }
        GifLocalData.instance().init(this);

        PackageManager manager = this.getPackageManager();
        // On devices with the TV system feature, the flag changes getAppTheme's default and
        // rotate_gif_not_screen is forced to true.
        boolean isGoogleTV = manager.hasSystemFeature("com.google.android.tv");
        if (isGoogleTV) {
            Log.d("TV Test", "Running on Google TV!");
            isGoogleTv = true;
            preferences.edit().putBoolean("rotate_gif_not_screen", true).apply();
        }
    }
}
