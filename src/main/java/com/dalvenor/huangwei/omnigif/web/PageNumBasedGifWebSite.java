/*
 * Scrapes GIFs from a site whose listing pages are addressed by appending a page number to
 * info.baseUrl, and parses each page with jsoup. refreshNewGifs and loadMoreGifs each start a
 * worker thread. The worker fetches pages through fetchWebPage and turns them into WebGif items
 * with initGifListFromWebPage, which follows iframes when info.gifIframeSelector is set. It then
 * hands the items to the site through insertNewGif or addMoreGif. mCurrentPage is shared between
 * the site and its workers: it records the last page consumed and decides which page the next load
 * fetches. Each worker ends by calling onNewGifsRefreshed or onMoreGifsLoaded once, whether it
 * succeeded or failed.
 */
package com.dalvenor.huangwei.omnigif.web;

import android.text.Html;
import android.util.Log;

import com.dalvenor.huangwei.omnigif.data.GifWebSiteInfo;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PageNumBasedGifWebSite extends GifWebSite
{
    public static final int DEFAULT_MAX_PAGE = 9999;

    /**
     * Last page whose gifs were taken in; it is 0 before any load, so the first load fetches page
     * 1.
     */
    protected int mCurrentPage = 0;
    /**
     * URL the more-gifs worker last tried. It is set before the fetch, so it still holds that URL
     * when the fetch fails.
     */
    protected String mLastLoadedPageUrl;

    /**
     * The last worker started by each entry point is kept so that isAlive() checks can refuse
     * overlapping runs.
     */
    protected NewGifsCaptureThrd mNewGifsRefreshThrd;
    protected MoreGifsCaptureThrd mMoreGifsLoadThrd;

    /**
     * Base for both workers: it holds the owning site and reads one page into a fresh list through
     * the site's parser.
     */
    protected static class GifCaptureThrd extends Thread
    {
        protected PageNumBasedGifWebSite mSite;

        public GifCaptureThrd(PageNumBasedGifWebSite site)
        {
            mSite = site;
        }

        protected ArrayList<WebGif> captureGifsFromWebPage(String url) throws IOException
        {
            // Uses an 8000 ms timeout. A network failure surfaces as an IOException in the
            // caller's run().
            Document doc = fetchWebPage(url, 8000);
            ArrayList<WebGif> results = new ArrayList<>();
            mSite.initGifListFromWebPage(doc, results);
            return results;
        }
    }

    /**
     * Walks pages upward from 1 and collects every gif that comes before the one currently at
     * position 0. It then passes the collected gifs to insertNewGif.
     */
    protected static class NewGifsCaptureThrd extends GifCaptureThrd
    {
        public NewGifsCaptureThrd(PageNumBasedGifWebSite site)
        {
            super(site);
            this.setName("NewGifsCaptureThrd-" + site.info.name);
        }

        @Override
        public void run()
        {
            ArrayList<WebGif> newGifs;
            int numOfRetrievedGifs = 0;
            int errCode = 0;
            String errMsg = null;

            try
            {
                newGifs = new ArrayList<>();

                int targetPage = 0;
                boolean duplicateFound = false;

                // Stops when a match for the current first gif shows up or maxPage is reached. A
                // page fetch that throws ends the loop early, and the catch then reports -255.
                do
                {
                    targetPage++;
                    // The page number is appended as text; for example, a baseUrl ending in
                    // "/page/" with targetPage 2 gives ".../page/2".
                    String targetUrl = mSite.info.baseUrl + targetPage;
                    ArrayList<WebGif> gifs = captureGifsFromWebPage(targetUrl);

                    for (int i=0; i<gifs.size(); i++)
                    {
                        // Each fetched gif is compared with getWebGif(0). The first equal gif ends
                        // both loops, and it and everything after it on that page are left out.
                        if (gifs.get(i).equals(mSite.getWebGif(0)))
                        {
                            duplicateFound = true;
                            Log.d(getName(), "Duplicate found targetPage = " + targetPage);
                            break;
                        }

                        newGifs.add(gifs.get(i));
                    }
                } while (!duplicateFound && targetPage < mSite.info.maxPage);

                // Shifts the page counter by the extra pages that had to be read: a match on page
                // 3 adds 2, and a match on page 1 adds 0. With no match, the loop stops at maxPage
                // and adds maxPage - 1.
                if (targetPage > 1) mSite.mCurrentPage += (targetPage - 1);

                // Refresh the timeline according to the new capture.
                for (int i=newGifs.size()-1; i>=0; i--)
                {
                    // Runs from the end of newGifs back to index 0, so the gif found first on page
                    // 1 is inserted last.
                    numOfRetrievedGifs++;
                    mSite.insertNewGif(newGifs.get(i));
                    Log.d(getName(), "Add new gif: " + newGifs.get(i).Url);
                }
            }
            catch (Exception e)
            {
                errMsg = mSite.info.name + "error when loading: " + e.toString();
                // -255 marks a failure. If it came from a page fetch, nothing was inserted,
                // because insertion starts only after all pages are read.
                errCode = -255;
            }
            finally
            {
                // Always report back, also when an error escapes.
                mSite.onNewGifsRefreshed(numOfRetrievedGifs, errCode, errMsg);
            }
        }
    }

    /**
     * Fetches the page after mCurrentPage and drops leading gifs that are already shown. It
     * appends the rest with addMoreGif and only then advances mCurrentPage.
     */
    protected static class MoreGifsCaptureThrd extends GifCaptureThrd
    {
        public MoreGifsCaptureThrd(PageNumBasedGifWebSite site)
        {
            super(site);
            this.setName("MoreGifsCaptureThrd-" + site.info.name);
        }

        @Override
        public void run()
        {
            ArrayList<WebGif> gifs;
            int numOfLoadedGifs = 0;
            int targetPage;
            int errCode = 0;
            String errMsg = null;

            try
            {
                try
                {
                    // If this fetch fails, mCurrentPage is unchanged, so the next call retries the
                    // same page.
                    targetPage = mSite.mCurrentPage + 1;
                    String targetUrl = mSite.info.baseUrl + targetPage;
                    mSite.mLastLoadedPageUrl = targetUrl;
                    gifs = captureGifsFromWebPage(targetUrl);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    errMsg = mSite.info.name + "error when loading: " + e.toString();
                    errCode = -255;
                    // Returning here still runs the outer finally, so the listener receives -255
                    // with a count of 0.
                    return;
                }

                try
                {
                    ArrayList<WebGif> newGifs = new ArrayList<>();;

                    // Filter out duplicate gifs here.
                    boolean foundDup = false;
                    for (int i=0; i<gifs.size(); i++)
                    {
                        // Duplicate checking stops once the first new gif is kept; later gifs on
                        // the page are added without comparison.
                        if (newGifs.size() == 0)
                        {   // Only check for duplicates until the first new gif is found.
                            for (int j = mSite.getCurrentGifCount()-1; j >= 0; j--)
                            {
                                // Only the most recent mNumOfGifsOnScreen stored gifs are
                                // compared. For example, with 30 stored and 10 on screen, j runs
                                // from 29 down to 20.
                                int last = mSite.getCurrentGifCount() - mSite.mNumOfGifsOnScreen;
                                if (j < last) break;

                                if (gifs.get(i).equals(mSite.getWebGif(j)))
                                {   // Duplicate found. Skip this gif.
                                    foundDup = true;
                                    Log.w(getName(), "Found duplicate GIF : " + gifs.get(i).Url);
                                    break;
                                }
                            }
                        }

                        // The flag is reset for each gif, so one duplicate does not cause the next
                        // gif to be dropped as well.
                        if (foundDup)
                            foundDup = false;
                        else
                            newGifs.add(gifs.get(i));
                    }

                    for (WebGif gif : newGifs)
                    {
                        mSite.addMoreGif(gif);
                        numOfLoadedGifs++;
                    }

                    // The counter advances only after every gif is added. An exception while
                    // adding leaves it where it was, so that page is fetched again.
                    mSite.mCurrentPage = targetPage;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    errMsg = mSite.info.name + "error when loading: " + e.toString();
                    errCode = -255;
                }
            }
            finally
            {
                // Always report back, also when an error escapes.
                mSite.onMoreGifsLoaded(numOfLoadedGifs, errCode, errMsg);
            }
        }
    }

    /**
     * Fetches and parses a page with jsoup while sending a desktop-browser user agent. The timeout
     * is in milliseconds, and get() throws IOException on failure.
     */
    protected static Document fetchWebPage(String url, int timeout) throws IOException
    {
        Connection connection = Jsoup.connect(url);
        connection.timeout(timeout).userAgent("Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.131 Safari/537.36");
        return connection.get();
    }

    /**
     * Turns each element matching info.gifElementSelector into a WebGif, reading the configured
     * source and text attributes in document order. Elements for which createWebGifFromInfo
     * returns null are skipped.
     */
    protected void initGifListFromSimplePage(Document document, ArrayList<WebGif> list)
    {
        Elements eles = document.select(info.gifElementSelector);

        Log.d(info.name, "init Gif list from simple page = " + document.baseUri() + ", num = " + eles.size());

        for (int i = 0; i < eles.size(); i++)
        {
            Element ele = eles.get(i);
            String src = ele.attr(info.gifElementAttrSrcTag);
            String txt = ele.attr(info.gifElementAttrTxtTag);
            WebGif gif = createWebGifFromInfo(src, txt);

            if (gif != null) list.add(gif);
        }
    }

    /**
     * Selects gif elements and iframes in one query so their document order is kept. Elements
     * whose tag equals info.gifElementTag become gifs directly. Any other match is treated as an
     * iframe: it is fetched with a 4000 ms timeout and parsed as a simple page.
     */
    protected void initGifListFromIframePage(Document document, ArrayList<WebGif> list)
    {
        Elements eles = document.select(info.gifElementSelector + ", " + info.gifIframeSelector);

        for (int i = 0; i < eles.size(); i++)
        {
            Element ele = eles.get(i);
            String src = ele.attr(info.gifElementAttrSrcTag);

            if (ele.tagName().equals(info.gifElementTag))
            {
                Log.d(info.name, "Cpature GIFs from src = " + src);
                String desc = ele.attr(info.gifElementAttrTxtTag);
                WebGif gif = createWebGifFromInfo(src, desc);

                if (gif != null) list.add(gif);
            }
            else
            {
                try
                {
                    Log.d(info.name, "Fetch iFrame from src = " + src);
                    Document iFrameDoc = fetchWebPage(src, 4000);
                    initGifListFromSimplePage(iFrameDoc, list);
                }
                catch (IOException e)
                {
                    // A failing iframe is skipped, so the page's remaining elements are still
                    // collected.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Takes the iframe-aware path only when info.gifIframeSelector is non-null and non-empty.
     */
    protected void initGifListFromWebPage(Document document, ArrayList<WebGif> list)
    {
        if (info.gifIframeSelector != null && !info.gifIframeSelector.isEmpty())
        {   // Iframe exists. Try to select it.
            initGifListFromIframePage(document, list);
        }
        else
            initGifListFromSimplePage(document, list);
    }

    /**
     * Converts markup in the description to plain text before the base class builds the gif. A
     * null desc is passed through unchanged.
     */
    @Override
    protected WebGif createWebGifFromInfo(String src, String desc)
    {
        // Convert HTML format text to string.
        if (desc != null)
        {
            desc = Html.fromHtml(desc).toString();

            // Remove the smart '
            desc = desc.replace("&#8217;", "'");
            // Also replaces the ellipsis entity text if it survives the conversion.
            desc = desc.replace("&#8230", "...");
        }

        return super.createWebGifFromInfo(src, desc);
    }

    public PageNumBasedGifWebSite(GifWebSiteInfo webSiteInfo)
    {
        super(webSiteInfo);
    }

    /** Note: don't forget to also check out method : initGifListFromWebPage() . */
    public PageNumBasedGifWebSite(String name, String baseUrl, int maxPage)
    {
        super(name, baseUrl, maxPage);
    }

    public PageNumBasedGifWebSite(String name, String baseUrl, String postUrl, int maxPage)
    {
        super(name, baseUrl, postUrl, maxPage);
    }

    /**
     * The increment stays even if loadMoreGifs aborts. The worker fetches mCurrentPage + 1, so
     * after page 2 this loads page 4.
     */
    public void forceLoadFromNextPage()
    {
        mCurrentPage++;
        loadMoreGifs();
    }

    /**
     * Returns the last page counted as consumed. This can be one behind the page in
     * mLastLoadedPageUrl after a failed load.
     */
    public int getLastLoadedPageNum()
    {
        return mCurrentPage;
    }

    public String getLastLoadedPageUrl()
    {
        return mLastLoadedPageUrl;
    }

    @Override
    public synchronized void loadMoreGifs()
    {
        // -1 reports that the page counter is past info.maxPage.
        if (mCurrentPage > info.maxPage)
        {
            onMoreGifsLoaded(0, -1, null);
            return;
        }

        // -2 reports busy. Both entry points are synchronized and check both workers, so a load is
        // not started while either worker is alive.
        if (mMoreGifsLoadThrd != null && mMoreGifsLoadThrd.isAlive())
        {
            Log.w(info.name, "Previous loading thread is still running... Abort.");
            onMoreGifsLoaded(0, -2, null);
            return;
        }

        if (mNewGifsRefreshThrd != null && mNewGifsRefreshThrd.isAlive())
        {
            Log.w(info.name, "Previous refreshing thread is still running... Abort.");
            onMoreGifsLoaded(0, -2, null);
            return;
        }

        mMoreGifsLoadThrd = new MoreGifsCaptureThrd(this);
        mMoreGifsLoadThrd.start();
    }

    @Override
    public synchronized void refreshNewGifs()
    {
        // Mirrors loadMoreGifs: it reports -2 when either worker is alive and otherwise starts a
        // new refresh worker.
        if (mNewGifsRefreshThrd != null && mNewGifsRefreshThrd.isAlive())
        {
            Log.w(info.name, "Previous refreshing thread is still running... Abort.");
            onNewGifsRefreshed(0, -2, null);
            return;
        }

        if (mMoreGifsLoadThrd != null && mMoreGifsLoadThrd.isAlive())
        {
            Log.w(info.name, "Previous loading thread is still running... Abort.");
            onNewGifsRefreshed(0, -2, null);
            return;
        }

        mNewGifsRefreshThrd = new NewGifsCaptureThrd(this);
        mNewGifsRefreshThrd.start();
    }
}
