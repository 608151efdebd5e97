/*
 * Acts as the process-wide application object: onCreate checks how the package was installed,
 * loads saved user websites and local data, opens the shared preferences store and sets up the
 * image loader. Most other code reaches it through static methods, so the static fields here are
 * state shared by the whole app. The preferences accessors read and write one store, and the
 * private-folder password is kept as a hash in a file. The play list is handed to the viewer
 * activity through a static field, not through the intent. Subclasses supply the analytics config
 * resource and can override the factory methods.
 */
package com.dalvenor.huangwei.omnigif;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.a.a.t;
import com.dalvenor.huangwei.omnigif.data.GifContentItem;
import com.dalvenor.huangwei.omnigif.data.GifLocalData;
import com.dalvenor.huangwei.omnigif.data.GifLocalSavedInfo;
import com.dalvenor.huangwei.omnigif.data.GifPlayList;
import com.dalvenor.huangwei.omnigif.localbrowse.GifLocalBrowseContextOperationHelper;
import com.dalvenor.huangwei.omnigif.web.GifWebSite;
import com.dalvenor.huangwei.omnigif.web.GifWebSiteFactory;
import com.dalvenor.huangwei.omnigif.web.RedditWebSite;
import com.dalvenor.huangwei.util.DisplayUtils;
import com.dalvenor.huangwei.util.FileUtil;
import com.dalvenor.huangwei.util.GoogleAnalyticsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Abstract, so the manifest must name a subclass that implements getGAConfigXmlRes; the static
 * helpers below work only once onCreate has run.
 */
public abstract class OmniApp extends Application {
    private static final String TAG = "GIF_APP";
    protected static SharedPreferences mSharedPreferences;

    private static OmniApp mOmniAppInstance;
    /**
     * Returns the instance stored by onCreate, or null if called before the application object
     * exists.
     */
    public static OmniApp instance() {
        return mOmniAppInstance;
    }

    /**
     * Set only in onCreate; it changes the default theme and forces the rotate-player preference.
     */
    private static boolean isRunningOnGTV = false;

    /**
     * Static handoff slot; each startGifViewerActivity variant replaces it just before starting
     * the viewer, which reads it back with getGifPlayList.
     */
    private static GifPlayList mGifPlayList;

    @Override
    public void onCreate() {
        super.onCreate();

        // A policy built with no penalties replaces any VM policy set earlier, so StrictMode VM
        // checks report nothing.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        try {
            // Class.forName loads and initialises AsyncTask on the thread running onCreate; any
            // failure is ignored so startup goes on.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable neverHappen) {
            // ignored
        }

        // Stored before anything else that may call static helpers that go through
        // mOmniAppInstance, such as getString in showSnackBarMsg.
        mOmniAppInstance = this;

        // init gaHelper
        GoogleAnalyticsHelper.init(this);

        // May be null if the installer is not recorded; the equals call below is written on the
        // constant, so a null simply fails the check.
        String installerPackageName =  getPackageManager().getInstallerPackageName(getPackageName());
        // Any installer other than the Play Store package is reported and passed to the hook,
        // which does nothing unless a subclass overrides it.
        if(!"com.android.vending".equals(installerPackageName)){
            GoogleAnalyticsHelper.reportException("Package installer name: " + installerPackageName, false);
            handleApkNotInstalledByGoolgePlay();
        } else{
            try{
                // Used only as an existence probe: NameNotFoundException means the services
                // package is absent although the installer claims to be the store.
                getPackageManager().getPackageGids("com.google.android.gms");
            } catch(PackageManager.NameNotFoundException ex){
                handleApkNotInstalledByGoolgePlay();
                GoogleAnalyticsHelper.reportException("Package installer name: " + installerPackageName + " but GMS is not installed, fake GooglePlay?", false);
            }
        }

        // Loaded before GifLocalData and before the preferences are opened, so this step must not
        // depend on any static preference getter.
        GifLocalSavedInfo saveInfo = GifLocalSavedInfo.loadOrCreate(this);

        if(saveInfo.userAddedGifWebSites != null){
            // Walks the saved list backwards while adding each item at the front, so the sites end
            // up in their saved order: saved [A, B] adds B, then A, giving A, B ahead of the
            // built-in sites.
            for(int i=saveInfo.userAddedGifWebSites.size()-1; i>=0; i--){
                GifWebSiteFactory.addGifWebSiteAtFront(saveInfo.userAddedGifWebSites.get(i));
            }
        }

        GifLocalData.instance().init(this);

        // Every static getter and setter below goes through this field and would throw
        // NullPointerException if called before this line.
        mSharedPreferences = getSharedPreferences(getPreferenceName(), MODE_PRIVATE);

        // On a device with this feature the player-rotation preference is written as true on every
        // launch, overriding the user's choice.
        if(getPackageManager().hasSystemFeature("com.google.android.tv")) {
            Log.d("TV Test", "Running on Google TV!");
            isRunningOnGTV = true;
            mSharedPreferences.edit().putBoolean("rotate_gif_not_screen", true).apply();
        }

        // Runs last; exceptions inside are only printed, so a failure here does not stop the app
        // from starting.
        initPicasso();
    }

    /**
     * Empty hook for subclasses; it is called at most once per onCreate, and on the
     * missing-services path it runs before the exception is reported.
     */
    protected void handleApkNotInstalledByGoolgePlay(){

    }

    /**
     * Builds a t.a from the application context rather than the activity's, registers
     * OmniGifRequestHandler with it, then passes the built result to t.a.
     */
    private void initPicasso(){
        try {
            // Create the Picasso object with a custom request handler
            com.a.a.t.a builder = new t.a(getApplicationContext());
            builder.a(new OmniGifRequestHandler(getApplicationContext()));
            t.a(builder.a());
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when no rating was recorded and the counter is above 10, so after a reset
     * it takes 11 calls to increaseAskFeedbackSafetyScore before this turns true.
     */
    public static boolean shouldShowFeedbackAction(){
        boolean bRet = false;
        if(getUserHasDoneRating() == false){
            int asktimes = getAskFeedbackSafetyScore(); // ask number of times
            Log.d(TAG, String.format("shouldShowFeedbackAction: askFeedbackSafetyScore=%d", asktimes));
            if(asktimes > 10){
                bRet = true;
            }
        }
        return bRet;
    }

    public static int getAskFeedbackSafetyScore(){
        return mSharedPreferences.getInt("safety_score_feedback", 0);
    }

    /**
     * Read-then-write with apply, so the change is saved to disk asynchronously; two calls racing
     * on different threads can both read the same count.
     */
    public static void increaseAskFeedbackSafetyScore(){
        int iCount = getAskFeedbackSafetyScore();
        mSharedPreferences.edit().putInt("safety_score_feedback", iCount + 1).apply();
    }

    public static void resetAskFeedbackSafetyScore(){
        mSharedPreferences.edit().putInt("safety_score_feedback", 0).apply();
    }

    public static boolean getUserHasDoneRating(){
        return mSharedPreferences.getBoolean("app_rating_done", false);
    }

    public static void setUserHasDoneRating(){
        mSharedPreferences.edit().putBoolean("app_rating_done", true).apply();
    }

    /**
     * Resolves the string through the application instance, so it also needs onCreate to have run.
     */
    public static Snackbar showSnackBarMsg(View contentView, int resId, boolean show){
        return showSnackBarMsg(contentView, mOmniAppInstance.getString(resId), show);
    }

    /**
     * Builds a long-duration Snackbar coloured with the theme's colorPrimaryDark; when show is
     * false the caller gets it unshown and can add actions before calling show.
     */
    public static Snackbar showSnackBarMsg(View contentView, String msg, boolean show){
        Snackbar snackbar =  Snackbar.make(contentView, msg, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(DisplayUtils.getAttributeValue(contentView.getContext(), R.attr.colorPrimaryDark));
        if(show) {
            snackbar.show();
        }
        return snackbar;
    }

    public void adjustVolume(float delta){
    }

    /////////////////////////////////////////
    // User Preferences Start
    /////////////////////////////////////////

    public static String getPreferenceName(){
        // The preferences store shares its name with the log tag, so changing TAG would also point
        // the app at a new, empty store.
        return TAG;
    }

    public static int getNavigationSource(){
        return mSharedPreferences.getInt("navigation_source", 0);
    }
    public static void setNavigationSource(int navSrc){
        mSharedPreferences.edit().putInt("navigation_source", navSrc).apply();
    }

    public static int getNavigationMode(){
        return mSharedPreferences.getInt("navigation_mode", 1);
    }
    public static void setNavigationMode(int navMode){
        mSharedPreferences.edit().putInt("navigation_mode", navMode).apply();
    }

    public static boolean getIsKeepScreenOnWhenPlayingEnabled(){
        return mSharedPreferences.getBoolean("keep_screen_on_when_playing", false);
    }
    public static boolean getIsGifViewPagerEnabled(){
        return mSharedPreferences.getBoolean("gif_page_view", true);
    }
    public static boolean getIsGifFrameByFraqmeEnabled(){
        return mSharedPreferences.getBoolean("frame_by_frame", false);
    }
    public static boolean getIsGifAntiAliasEnabled() {
        return mSharedPreferences.getBoolean("gif_anti_alias", true);
    }

    public static boolean getIsRotatePlayerEnabled(){
        return mSharedPreferences.getBoolean("rotate_gif_not_screen", false);
    }

    /**
     * The theme index is saved as a string, as list preferences save it; with nothing saved the
     * default is 1, or 0 on the TV device, and a value that is not a number throws
     * NumberFormatException.
     */
    public static int getGifMainAppTheme(){
        String value = mSharedPreferences.getString("gif_main_app_theme", null);
        int defaultThemeIndex = 1;
        if(isRunningOnGTV){
            defaultThemeIndex = 0; // default theme for Google TV
        }

        return value == null ? defaultThemeIndex : Integer.parseInt(value);
    }

    public static boolean getGifDeletionNeedDoubleConfirm(){
        return mSharedPreferences.getBoolean("gif_delete_double_confirm", true);
    }

    public static void setGifDeletionNeedDoubleConfirm(boolean need){
        mSharedPreferences.edit().putBoolean("gif_delete_double_confirm", need).apply();
    }

    public static boolean getExitNeedDoubleConfirm(){
        return mSharedPreferences.getBoolean("exit_double_confirm", true);
    }

    public static int getFolderHeaderRows(){
        // Also a string preference; with nothing saved it gives 2, and a value that is not a
        // number throws.
        String value = mSharedPreferences.getString("gif_folder_header_rows", "2");
        return Integer.parseInt(value);
    }

    public static boolean getShouldConfirmSavePath(){
        return mSharedPreferences.getBoolean("gif_save_confirm_path", true);
    }

    public static void setShouldConfirmSavePath(boolean state){
        mSharedPreferences.edit().putBoolean("gif_save_confirm_path", state).apply();
    }

    public static boolean getAllowExploreOutsideSdcard(){
        return mSharedPreferences.getBoolean("gif_file_explore_outside_sdcard", true);
    }

    public static boolean getHardwareAccelerateEnabled() {
        return mSharedPreferences.getBoolean("hardware_accelerate", false);
    }

    public static boolean getShowPngBrowsingEnabled(){
        return mSharedPreferences.getBoolean("show_png_browsing", false);
    }

    public static boolean getShowJpgBrowsingEnabled(){
        return mSharedPreferences.getBoolean("show_jpg_browsing", false);
    }
    
    public static boolean getShowVideoBrowsingEnabled(){
        return mSharedPreferences.getBoolean("show_video_browsing", true);
    }

    public static boolean getRedditNonGifLinkEnabled(){
        return mSharedPreferences.getBoolean("reddit_video_link_enabled", false);
    }

    public static void setRedditNonGifLinkEnabled(boolean state){
        mSharedPreferences.edit().putBoolean("reddit_video_link_enabled", state).apply();
    }

    public static boolean getSafeSearchEnabled(){
        return mSharedPreferences.getBoolean("safe_search_enabled", true);
    }

    public static void setSafeSearchEnabled(boolean state){
        mSharedPreferences.edit().putBoolean("safe_search_enabled", state).apply();
    }

    public static float getExGestureDetectingArea(){

        // Parsed as a float, 0.66 by default; a malformed saved value throws
        // NumberFormatException.
        String value = mSharedPreferences.getString("gif_play_gesture_area", "0.66");
        return Float.parseFloat(value);
    }

    public static int getSlideshowLoopTimes(){

        // String preference parsed to an int, 1 by default.
        String value = mSharedPreferences.getString("gif_slideshow_loops", "1");
        return Integer.parseInt(value);
    }

    public static int getLocalContentSortMethod(){
        return mSharedPreferences.getInt("local_item_sort_method", 3);
    }

    /**
     * The default is 3; valid methods are 0 to 5.
     */
    public static void setLocalContentSortMethod(int method){

        // Any value outside 0..5 is stored as 3, for example 6 becomes 3, so a bad caller value
        // never reaches the store.
        if(method < 0 || method > 5){
            method = 3;
        }

        mSharedPreferences.edit().putInt("local_item_sort_method", method).apply();
    }

    public static int getLocalFileSortMethod(){
        return mSharedPreferences.getInt("local_file_sort_method", 0);
    }

    /**
     * The getter's default is 0, but an out-of-range value passed here is still stored as 3.
     */
    public static void setLocalFileSortMethod(int method){

        if(method < 0 || method > 5){
            method = 3;
        }

        mSharedPreferences.edit().putInt("local_file_sort_method", method).apply();
    }

    public static boolean getDisplayHiddenFiles(){
        return mSharedPreferences.getBoolean("display_hidden_files", false);
    }

    public static boolean shouldRemindSetPrivatePassword(){
        return mSharedPreferences.getBoolean("private_password_remind", true);
    }

    public static void setShouldRemindSetPrivatePassword(boolean remind){
        mSharedPreferences.edit().putBoolean("private_password_remind", remind).apply();
    }

    public static boolean shouldAlwaysAutoStartVideoPlay(){
        return mSharedPreferences.getBoolean("auto_play_video_always", false);
    }

    public static boolean shouldShowDeleteButtonInPlayback() {
        return mSharedPreferences.getBoolean("show_delete_in_playback", false);
    }

    public static boolean isExtendedGestureEnabled(){
        return mSharedPreferences.getBoolean("enable_extended_gesture", true);
    }

    public static boolean shouldShowGestureTutorialOnNextPlay(){
        return mSharedPreferences.getBoolean("show_gesture_tutorial", true);
    }

    public static void setShowGestureTutorialOnNextPlay(boolean state){
        mSharedPreferences.edit().putBoolean("show_gesture_tutorial", state).apply();
    }

    public static void setPlayerCanvasColor(int value){
        mSharedPreferences.edit().putInt("canvas_color", value).apply();
    }

    public static int getPlayerCanvasColor(){
        // The default is ARGB 0xff000000, opaque black.
        return mSharedPreferences.getInt("canvas_color", 0xff000000);
    }

    /**
     * Made lazily: the first call creates a random UUID and saves it, and later calls return the
     * same string until the app data is cleared.
     */
    public static String getDeviceUUID(){
        String value = mSharedPreferences.getString("device_uuid", null);
        if(value == null){
            value = UUID.randomUUID().toString();
            mSharedPreferences.edit().putString("device_uuid", value).apply();
        }

        return  value;
    }

    /////////////////////////////////////////
    // User Preferences End
    /////////////////////////////////////////

    public static boolean hasValidPrivatePassword(){
        // True whenever the password file exists and could be read, whatever it holds; a read
        // error counts as having no password.
        String storedPassword = getPrivateFolderPassword();
        return storedPassword != null;
    }

    /**
     * Returns the stored hex hash text, or null when the file is missing, reading it gives null,
     * or an IOException occurs.
     */
    public static String getPrivateFolderPassword(){

        File passwordFile = new File(C.PRIVATE_PASSWORD_FILE_PATH);
        boolean passwordFileExist = passwordFile.exists();

        String storedPassword = null;
        try{
            if(passwordFileExist){
                byte[] password = FileUtil.readFile(passwordFile);
                if(password != null){
                    storedPassword = new String(password);
                }
            }
        } catch(IOException ex){
            storedPassword = null;
        }

        return storedPassword;
    }

    /**
     * Returns true when no password is set at all; otherwise it hashes the input the same way
     * savePrivatePassword does and compares the results.
     */
    public static boolean isInputPasswordCorrect(EditText inputPassword){
        boolean isCorrect = true;
        if(hasValidPrivatePassword()){
            // Uppercase hex of String.hashCode, matching the saved format: "a" hashes to 97,
            // giving "61", and a negative hash such as -1 gives "FFFFFFFF".
            String currentPassword = String.format("%X", inputPassword.getText().toString().hashCode());
            String storedPassword = getPrivateFolderPassword();
            if(currentPassword.equals(storedPassword) == false){
                isCorrect = false;
            }
        }
        return isCorrect;
    }

    public interface IPrivatePasswordSettingChangedListener{
        void onPrivatePasswordSettingChanged(boolean status);
    }

    private IPrivatePasswordSettingChangedListener mPrivatePasswordSettingListener;
    public void setPrivatePasswordSettingListener(IPrivatePasswordSettingChangedListener listener){
        mPrivatePasswordSettingListener = listener;
    }

    /**
     * Reports the event and re-enables the set-password reminder even when there was no file to
     * delete.
     */
    public static void clearPriavtePassword(){
        try {
            File file = new File(C.PRIVATE_PASSWORD_FILE_PATH);
            // The listener is told only when delete actually removed the file, so it never hears
            // about a clear that did nothing.
            if(file.delete()){
                if(mOmniAppInstance.mPrivatePasswordSettingListener != null){
                    mOmniAppInstance.mPrivatePasswordSettingListener.onPrivatePasswordSettingChanged(false);
                }
            }
            setShouldRemindSetPrivatePassword(true);
            GoogleAnalyticsHelper.reportEvent("GifBrowse", "PrivatePassword", "Clear", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the password file with the hex hash of the password, then tells the registered
     * listener; any exception is printed and the listener is not called.
     */
    public static void savePrivatePassword(final String password){

        try {
            FileOutputStream fileOut = new FileOutputStream(C.PRIVATE_PASSWORD_FILE_PATH);

            String newpassword = String.format("%X", password.hashCode());
            byte[] content = newpassword.getBytes();

            fileOut.write(content);
            fileOut.flush();
            fileOut.close();
            if(mOmniAppInstance.mPrivatePasswordSettingListener != null){
                mOmniAppInstance.mPrivatePasswordSettingListener.onPrivatePasswordSettingChanged(true);
            }
            GoogleAnalyticsHelper.reportEvent("LocalBrowse", "PrivatePassword", "Setup", 1);

        } catch (Exception ex) {
            ex.printStackTrace();
            // ignore
        }
    }


    /**
     * Instance method returning the static list, so every caller sees whatever list the last start
     * call built.
     */
    public GifPlayList getGifPlayList(){
        return mGifPlayList;
    }

    /**
     * Makes a play list of every GIF in the file's folder, sorted by the file sort preference, and
     * starts on the tapped file.
     */
    public void startGifViewerActivity(Activity callerActivity, File gifFile)
    {
        mGifPlayList = new GifPlayList();

        String[] gifFiles = FileUtil.getGifFilesInSameDir(gifFile, getLocalFileSortMethod());
        mGifPlayList.initWithStringArray(gifFiles);

        // Compares by absolute path; if no entry matches, no start index is set and the list keeps
        // the start index GifPlayList gives it.
        for(int i=0; i<gifFiles.length; i++){
            if(gifFile.getAbsolutePath().equals(gifFiles[i])){
                mGifPlayList.setStartIndex(i);
                break;
            }
        }

        Intent intent = new Intent(callerActivity, getGifViewerActivityClass());
        intent.putExtra("playlist_prepopulated", true);
        callerActivity.startActivity(intent);
    }

    /**
     * Uses the caller's items and start index as they are; the extra tells the viewer that the
     * static play list is already filled.
     */
    public void startGifViewerActivity(Activity callerActivity, ArrayList<GifContentItem> gifcontents, int startindex){

        mGifPlayList = new GifPlayList();
        mGifPlayList.initWithGifContents(gifcontents, startindex);

        Intent intent = new Intent(callerActivity, getGifViewerActivityClass());
        intent.putExtra("playlist_prepopulated", true);
        callerActivity.startActivity(intent);
    }

    /**
     * Starts the viewer through the fragment so that its onActivityResult receives the result for
     * requestCode.
     */
    public void startGifViewerActivityFromFragmentForResult(Fragment caller, ArrayList<GifContentItem> gifcontents, int startindex,
                                                            int requestCode, boolean fromPrivateBrowse)
    {
        mGifPlayList = new GifPlayList();
        mGifPlayList.initWithGifContents(gifcontents, startindex);

        Intent intent = new Intent(caller.getContext(), getGifViewerActivityClass());
        intent.putExtra("playlist_prepopulated", true);
        // The protected flag is added only for private browsing; otherwise the extra is simply
        // left out.
        if(fromPrivateBrowse){
            intent.putExtra("playing_protected", true);
        }
        caller.startActivityForResult(intent, requestCode);
    }

    /**
     * Makes a one-item list from web metadata and starts at index 0.
     */
    public void startGifViewerActivityForDownloadedContent(Activity callerActivity,
                                                           String url, String thumbnail, String title, String source) {

        mGifPlayList = new GifPlayList();
        mGifPlayList.initWithSingleWebItem(url, thumbnail, title, source);
        mGifPlayList.setStartIndex(0);

        Intent intent = new Intent(callerActivity, getGifViewerActivityClass());
        intent.putExtra("playlist_prepopulated", true);
        callerActivity.startActivity(intent);
    }

    /**
     * Returns a new helper bound to the caller on every call; nothing is cached.
     */
    public GifLocalBrowseContextOperationHelper getLocalBrowseContextOperationHelper(Context caller){
        return new GifLocalBrowseContextOperationHelper(caller);
    }

    /**
     * Each subclass returns the XML resource id of its analytics configuration.
     */
    public abstract int getGAConfigXmlRes(); // sub-class should implement

    /////////////////////
    // Factory methods start
    ////////////////////

    public Class getGifViewerActivityClass(){
        // Subclasses can override this to send every startGifViewerActivity variant to a different
        // viewer activity.
        return PagerPlayerActivity.class;
    }
    public GifWebSiteRedditExplorer createRedditWebSiteExplorer(GifBaseActivity activity, ViewGroup container, RedditWebSite redditSite, boolean enableCustomizedHeader){
        return new GifWebSiteRedditExplorer(activity, container, redditSite, enableCustomizedHeader);
    }

    public WebGifDownloader createWebGifDownloader(GifBaseActivity activity, GifWebSite website, ViewGroup footerContainer, GifWebSiteBaseExplorer webSiteExplorer){
        return new WebGifDownloader(activity, website, footerContainer, webSiteExplorer);
    }
    /////////////////////
    // Factory methods end
    ////////////////////

}
