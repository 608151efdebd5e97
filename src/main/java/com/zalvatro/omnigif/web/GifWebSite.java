/*
 * Holds one site's configuration in info and an in-memory list of WebGif entries that concrete
 * subclasses fill through loadMoreGifs and refreshNewGifs. Subclasses append with addMoreGif or
 * prepend with insertNewGif, and both skip any gif whose Url is in info.filteredUrls. They then
 * call onMoreGifsLoaded or onNewGifsRefreshed, which post a Message to the registered Handler
 * unless suspend() is in effect. The Message carries the requested count in arg1, the loaded count
 * in arg2 and extra data in obj. A static counter tracks instances not yet finalized.
 */
package com.zalvatro.omnigif.web;

import android.os.Handler;
import android.os.Message;

import com.zalvatro.omnigif.data.GifWebSiteInfo;

import java.util.ArrayList;

public abstract class GifWebSite {

    /**
     * Integer result codes: zero means no error and the other outcomes use negative values.
     */
    public static final class LoadError {

        public static final int NO_ERROR = 0;
        public static final int ALREADY_LAST_PAGE = -1;
        public static final int LOADING_INPROGRESS = -2;
        public static final int EXTERNAL = -255;
    }

    public GifWebSiteInfo info;

    public static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.2; WOW64) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.131 Safari/537.36";

    public static final int HTTP_TIMEOUT = 8 * 1000;

    public static final String DEFAULT_TUMBLR_GIF_IFRAME_SELECTOR = "iframe[id^=photoset_iframe]";
    public static final String DEFAULT_GIF_ELEMENT_TAG = "img";
    public static final String DEFAULT_GIF_ELEMENT_SELECTOR = "img[src$=.gif]";
    public static final String DEFAULT_GIF_ELEMENT_TXT_TAG = "alt";
    public static final String DEFAULT_GIF_ELEMENT_SRC_TAG = "src";

    /**
     * Each construction increments this exactly once, since the two-argument-plus-max constructor
     * delegates, and finalize decrements it.
     */
    public static int INSTANCE_COUNT = 0; // number of live instances

    private ArrayList<WebGif> mGifs;
    private Handler mGifLoadedListener;
    private Handler mGifRefreshedListener;

    /**
     * While true, the listener callbacks are skipped, but gifs added by subclasses still
     * accumulate in mGifs.
     */
    private boolean mSuspended = false;

    protected boolean mRequestInProgress;
    /**
     * Stays -1 until setNumOfGifsOnScreen is called.
     */
    protected int mNumOfGifsOnScreen = -1;


    /**
     * Delegates with a null iframe selector.
     */
    public GifWebSite(String name, String baseUrl, int maxPage) {
        this(name, baseUrl, null, maxPage);
    }

    protected GifWebSite(GifWebSiteInfo info) {
        mGifs = new ArrayList<>();
        INSTANCE_COUNT++;

        this.info = info;
    }

    public GifWebSite(String name,
                      String baseUrl,
                      String gifIframeSelector,
                      int maxPage) {
        mGifs = new ArrayList<>();

        INSTANCE_COUNT++;

        info = new GifWebSiteInfo();
        info.className = getClass().getName();
        info.name = name;
        info.baseUrl = baseUrl;
        info.gifIframeSelector = gifIframeSelector;
        info.maxPage = maxPage;
    }

    protected void addMoreGif(WebGif gif) {

        if (!shouldBeFilterred(gif))
            mGifs.add(gif);
    }

    /**
     * Replaces the filter list and rebuilds mGifs in its original order without entries whose Url
     * matches any element of urls. For example, gifs A, B, C with urls {B} leave A, C. A null
     * argument leaves both the list and the filter untouched.
     */
    public void applyFilterAndRemoveDuplicates(String[] urls) {

        if (urls == null) {
            return;
        }

        // keep only gifs whose url isn't filtered
        ArrayList<WebGif> filteredMGifs = new ArrayList<>();

        for (int i = 0; i < mGifs.size(); i++) {

            boolean toBeAdded = true;

            for (String filteredUrl : urls) {

                if (mGifs.get(i).Url.equals(filteredUrl)) {
                    // this url was previously filtered.
                    toBeAdded = false;
                    break;
                }
            }
            if (toBeAdded) {
                filteredMGifs.add(mGifs.get(i));
            }
        }

        // Stored so that later addMoreGif and insertNewGif calls also reject these urls through
        // shouldBeFilterred.
        info.filteredUrls = urls;
        mGifs = filteredMGifs;
    }


    protected final void clearAllGifs() {
        mGifs.clear();
    }

    /**
     * Returns null for a null url or one not starting with "http", which https urls pass, so
     * callers must check the result before adding it.
     */
    protected WebGif createWebGifFromInfo(String gifUrl, String gifName) {

        if (gifUrl != null) {
            if (gifUrl.startsWith("http")) {
                WebGif webGif = new WebGif(gifUrl, gifName);
                return webGif;
            }
        }

        return null;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        INSTANCE_COUNT--;
    }

    public int getCurrentGifCount() {
        return mGifs == null ? 0 : mGifs.size();
    }

    public String getSaveDirectoryPathName() {
        return info.name;
    }

    /**
     * Returns null only when the list is empty; otherwise pos must lie in 0..size-1 or ArrayList
     * throws IndexOutOfBoundsException.
     */
    public WebGif getWebGif(int pos) {

        if (mGifs == null || mGifs.size() == 0) {
            return null;
        }
        return mGifs.get(pos);
    }

    /**
     * Unlike insertNewGif and addMoreGif, this applies no filter check.
     */
    protected void insertGifAtPos(WebGif webGif, int pos) {
        mGifs.add(pos, webGif);
    }

    /**
     * Prepends, so inserting X and then Y one at a time yields Y, X ahead of the older gifs.
     */
    protected void insertNewGif(WebGif webGif) {

        if (!shouldBeFilterred(webGif))
            mGifs.add(0, webGif);
    }

    public abstract void loadMoreGifs();

    protected void onMoreGifsLoaded(int requestedCount, int loadedCount,
                                    Object data) {

        // The Handler runs handleMessage on its own looper's thread, not on the loading thread.
        if (mGifLoadedListener != null && !mSuspended) {

            Message msg = mGifLoadedListener.obtainMessage();
            msg.arg1 = requestedCount;
            msg.arg2 = loadedCount;
            msg.obj = data;
            mGifLoadedListener.sendMessage(msg);
        }
    }

    protected void onNewGifsRefreshed(int requestedCount, int loadedCount,
                                      Object data) {
        if (mGifRefreshedListener != null && !mSuspended) {
            Message msg = mGifRefreshedListener.obtainMessage();
            msg.arg1 = requestedCount;
            msg.arg2 = loadedCount;
            msg.obj = data;
            mGifRefreshedListener.sendMessage(msg);
        }
    }

    public abstract void refreshNewGifs();

    public void setNumOfGifsOnScreen(int numOfGifsOnScreen) {
        mNumOfGifsOnScreen = numOfGifsOnScreen;
    }

    public void setOnGifLoadedListener(Handler handler) {
        mGifLoadedListener = handler;
    }

    public void setOnGifRefreshedListener(Handler handler) {
        mGifRefreshedListener = handler;
    }

    /**
     * Compares each filtered url exactly against the gif's Url; with no filter set, nothing is
     * filtered.
     */
    public boolean shouldBeFilterred(WebGif webGif) {

        if (info.filteredUrls != null) {

            for (String filteredUrl : info.filteredUrls) {

                if (filteredUrl.equals(webGif.Url)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void start() {
        mSuspended = false;
    }


    public void suspend() {
        mSuspended = true;
    }
}
