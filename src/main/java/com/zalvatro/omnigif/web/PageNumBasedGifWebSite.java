/*
 * Loads GIFs from a site whose listing pages are addressed by appending a page number to
 * info.baseUrl. The synchronized loadMoreGifs and refreshNewGifs refuse with code -2 while
 * mRequestInProgress is set; otherwise they set it and start a capture thread. Each thread fetches
 * pages with Jsoup and turns matching elements into WebGif items, including those inside fetched
 * iframes when an iframe selector is set. It then clears the flag and reports the count. A load
 * fetches page mCurrentPage + 1 and skips leading items already shown, while a refresh walks from
 * page 1 until it meets the current first item.
 */
package com.zalvatro.omnigif.web;

import android.text.Html;
import android.util.Log;

import com.zalvatro.omnigif.data.GifWebSiteInfo;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PageNumBasedGifWebSite extends GifWebSite
{
    public static final int DEFAULT_MAX_PAGE = 9999;

    /**
     * Last page whose items were appended, 0 before the first load. Loads fetch mCurrentPage + 1
     * and only advance this on success, so a failed page is tried again on the next load.
     */
    protected int mCurrentPage = 0;
    /**
     * Set when a load starts, before the fetch, so after a failure it holds the URL that failed.
     */
    protected String mLastLoadedPageUrl;


    public PageNumBasedGifWebSite(GifWebSiteInfo info) {
        super(info);
    }

    public PageNumBasedGifWebSite(String name, String baseUrl, int maxPage) {
        super(name, baseUrl, maxPage);
    }

    public PageNumBasedGifWebSite(String name, String baseUrl, String iframeSelector, int maxPage) {
        super(name, baseUrl, iframeSelector, maxPage);
    }


    /**
     * Blocking Jsoup GET with a desktop browser user agent; timeouts and HTTP errors surface as
     * IOException. It is called with 8000 ms for listing pages and 4000 ms for iframes.
     */
    protected static Document fetchWebPage(String url, int timeoutMs) throws IOException {
        return Jsoup.connect(url).timeout(timeoutMs)
                .userAgent("Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.131 Safari/537.36")
                .get();
    }

    /**
     * Converts HTML in the description to plain text, then replaces two entity forms the
     * conversion left behind; a null description is passed through unchanged.
     */
    @Override
    protected WebGif createWebGifFromInfo(String src, String desc)
    {
        if (desc != null) {
            desc = Html.fromHtml(desc).toString()
                    .replace("&#8217;", "'")
                    .replace("&#8230", "...");
        }

        return super.createWebGifFromInfo(src, desc);
    }

    /**
     * Skips a page: from mCurrentPage 2 it becomes 3, and the load then fetches page 4. If the
     * load is refused, the counter stays advanced.
     */
    public void forceLoadFromNextPage() {
        // Force next load
        mCurrentPage++;
        loadMoreGifs();
    }

    /**
     * Holds the last page whose items were appended, not the one in flight.
     */
    public int getLastLoadedPageNum() {
        return mCurrentPage;
    }

    public String getLastLoadedPageUrl() {
        return mLastLoadedPageUrl;
    }

    /**
     * The combined selector returns gif and iframe elements together in document order, so results
     * keep page order. Elements whose tag is gifElementTag become items directly, and every other
     * match is treated as an iframe, fetched and parsed as a simple page. A failed iframe fetch is
     * printed and skipped, and the remaining elements are still processed.
     */
    protected void initGifListFromIframePage(Document doc, ArrayList<WebGif> gifList) {
        Elements gifElements =
                doc.select(info.gifElementSelector + ", " + info.gifIframeSelector);

        for (int i = 0; i < gifElements.size(); i++) {
            Element element = gifElements.get(i);
            String src = element.attr(info.gifElementAttrSrcTag);
            // Relative post paths are made absolute with info.name as the host.
            if (src.startsWith("/post/")) {
                src = "https://" + info.name + src;
            }
            if (element.tagName().equals(info.gifElementTag)) {
                Log.d(info.name, "Cpature GIFs from src = " + src);
                WebGif gif = createWebGifFromInfo(src, element.attr(info.gifElementAttrTxtTag));
                // createWebGifFromInfo may return null, and such entries are dropped.
                if (gif != null) {
                    gifList.add(gif);
                }
            }
            else {
                // iFrame page
                try {
                    Log.d(info.name, "Fetch iFrame from src = " + src);
                    Document iframe = fetchWebPage(src, 4000);
                    initGifListFromSimplePage(iframe, gifList);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each element matching gifElementSelector is read for its source and text attributes; null
     * results from createWebGifFromInfo are skipped.
     */
    protected void initGifListFromSimplePage(Document doc, ArrayList<WebGif> gifList)
    {
        Elements gifElements = doc.select(info.gifElementSelector);

        Log.d(info.name, "init Gif list from simple page = " + doc.baseUri() + ", num = " + gifElements.size());

        for (int i = 0; i < gifElements.size(); i++) {
            Element element = gifElements.get(i);
            WebGif gif = createWebGifFromInfo(element.attr(info.gifElementAttrSrcTag), element.attr(info.gifElementAttrTxtTag));
            if (gif != null) {
                gifList.add(gif);
            }
        }
    }

    protected void initGifListFromWebPage(Document doc, ArrayList<WebGif> gifList)
    {
        // A null or empty iframe selector means the GIF elements are read straight from the page.
        if (info.gifIframeSelector == null || info.gifIframeSelector.isEmpty())
            initGifListFromSimplePage(doc, gifList);
        else
            initGifListFromIframePage(doc, gifList);
    }



    @Override
    public synchronized void loadMoreGifs() {
        // Refuses with code -1 once mCurrentPage exceeds maxPage.
        if (mCurrentPage > info.maxPage) {
            onMoreGifsLoaded(0, -1, null);
            return;
        }

        // Both entry points are synchronized on this site and share this flag, so only one capture
        // thread runs at a time, and a second caller gets code -2.
        if (mRequestInProgress) {
            Log.w(info.name, "Previous loading/refreshing thread is still running... Abort.");
            onMoreGifsLoaded(0, -2, null);
            return;
        }

        // Cleared by the capture thread in its finally block, just before it reports.
        mRequestInProgress = true;
        new MoreGifsCaptureThrd(this).start();
        return;
    }

    @Override
    public synchronized void refreshNewGifs() {
        if (mRequestInProgress) {
            Log.w(info.name, "Previous loading/refreshing thread is still running... Abort.");
            onNewGifsRefreshed(0, -2, null);
            return;
        }

        mRequestInProgress = true;
        new NewGifsCaptureThrd(this).start();
        return;
    }





    /**
     * Shared base for the two capture threads; holds the site whose state they read and update.
     */
    protected static class GifCaptureThrd extends Thread
    {
        protected PageNumBasedGifWebSite mSite;
        public GifCaptureThrd(PageNumBasedGifWebSite site) {
            super();
            mSite = site;
        }

        /**
         * Fetches one listing page with an 8 s timeout and parses it through the site's selector
         * rules. An IOException propagates to the run method's catch, which turns it into code
         * -255.
         */
        protected ArrayList<WebGif> captureGifsFromWebPage(String pageUrl) throws IOException {
            Document doc = fetchWebPage(pageUrl, 8000);
            ArrayList<WebGif> gifs = new ArrayList<WebGif>();
            mSite.initGifListFromWebPage(doc, gifs);
            return gifs;
        }
    }

    protected static class MoreGifsCaptureThrd extends GifCaptureThrd
    {
        public MoreGifsCaptureThrd(PageNumBasedGifWebSite site) {
            super(site);
            this.setName("MoreGifsCaptureThrd-" + site.info.name);
        }

        @Override
        public void run() {
            int num = 0;
            int errorCode = 0;
            String errorMsg = null;
            // The flag is also set before start(), so a second call made before the thread runs
            // is refused by the mRequestInProgress check.
            mSite.mRequestInProgress = true;

            try {
                ArrayList<WebGif> gifs;
                ArrayList<WebGif> captured;
                String nextPageUrl;

                // The counter is read here but written only after every item is appended, so an
                // exception leaves it unchanged.
                int nextPage = mSite.mCurrentPage+1;
                nextPageUrl = mSite.info.baseUrl + nextPage;
                mSite.mLastLoadedPageUrl = nextPageUrl;

                gifs = captureGifsFromWebPage(nextPageUrl);

                captured = new ArrayList<WebGif>();
                for (int i = 0; i < gifs.size(); i++) {
                    boolean duplicate = false;

                    // Runs only while nothing has been captured, so only the leading run of page
                    // items is compared; once one item is kept, the rest go in unchecked.
                    if (captured.size() == 0) {
                        // Remove duplicates
                        int gifIdx = mSite.getCurrentGifCount() - 1;
                        while (gifIdx >= 0) {
                            // Limits the search to the newest mNumOfGifsOnScreen held items: with
                            // 20 held and 6 on screen, indices 19 down to 14 are compared.
                            if (gifIdx < (mSite.getCurrentGifCount() - mSite.mNumOfGifsOnScreen))
                                break;
                            // Equality is decided by WebGif.equals.
                            if (gifs.get(i).equals(mSite.getWebGif(gifIdx))) {
                                duplicate = true;
                                Log.w(this.getName(), "Found duplicate GIF : " + gifs.get(i).Url);
                                break;
                            }
                            gifIdx--;
                        }
                    }

                    if (duplicate == false)
                        captured.add(gifs.get(i));
                }

                for (WebGif gif : captured) {
                    mSite.addMoreGif(gif);
                    num++;
                }

                // Reached only if the fetch and every append succeed.
                mSite.mCurrentPage = nextPage;
            }
            catch (Exception e) {
                e.printStackTrace();
                errorCode = -255;
                errorMsg = mSite.info.name + "error when loading: " + e.toString();
            } finally {
                // Cleared before the callback so that the callback may start another request
                // without being refused.
                mSite.mRequestInProgress = false;
                mSite.onMoreGifsLoaded(num, errorCode, errorMsg);
            }
        }
    }




    protected static class NewGifsCaptureThrd extends GifCaptureThrd
    {
        public NewGifsCaptureThrd(PageNumBasedGifWebSite site) {
            super(site);
            this.setName("NewGifsCaptureThrd-" + site.info.name);
        }

        @Override
        public void run() {
            int num = 0;
            int errorCode = 0;
            String errorMsg = null;
            mSite.mRequestInProgress = true;

            try {
                ArrayList<WebGif> captured = new ArrayList<WebGif>();
                boolean foundDuplicate = false;

                int page = 0;
                // Pages are fetched from 1 until one holds the current first gif; if it never
                // appears, paging continues until a page comes back empty or a fetch throws. An
                // empty list makes getWebGif(0)
                // fail at once.
                do {
                    page++;
                    String pageUrl = mSite.info.baseUrl + page;
                    ArrayList<WebGif> gifs = captureGifsFromWebPage(pageUrl);
                    if (gifs.isEmpty())
                        break;

                    for (int i = 0; i < gifs.size(); i++) {
                        // Compared with WebGif.equals against the item currently at index 0.
                        if (gifs.get(i).equals(mSite.getWebGif(0))) {
                            Log.d(this.getName(), "Duplicate found" + " targetPage = " + page);
                            foundDuplicate = true;
                            break;
                        }
                        captured.add(gifs.get(i));
                    }
                }
                while (foundDuplicate == false);

                // If the current first item was found on page 3, the held content now begins two
                // pages later, so mCurrentPage grows by 2 and the next load continues from the
                // matching page.
                int targetPage = page;
                if (targetPage > 1)
                    mSite.mCurrentPage += targetPage-1;

                // Walked from last to first, so the first item on page 1 is the last one passed to
                // insertNewGif.
                for (int i = captured.size()-1; i >= 0; i--) {
                    num++;
                    mSite.insertNewGif(captured.get(i));
                    Log.d(this.getName(), "Add new gif: " + captured.get(i).Url);
                }
            }
            catch (Exception e) {
                // No stack trace is printed here; the message alone carries the exception text.
                errorCode = -255;
                errorMsg = mSite.info.name + "error when loading: " + e.toString();
            } finally {
                // Cleared before the callback, as in the load thread, so the callback may issue a
                // new request.
                mSite.mRequestInProgress = false;
                mSite.onNewGifsRefreshed(num, errorCode, errorMsg);
            }
        }
    }



}
