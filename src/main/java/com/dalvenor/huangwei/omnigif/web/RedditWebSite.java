/*
 * Loads a subreddit listing through Reddit's OAuth JSON API instead of scraping pages. Each
 * request URL combines info.baseUrl, the chosen sort order, a running count and the after cursor
 * from the previous reply. refreshFirstPage restarts the cursor and replaces the list, while
 * loadNextRedditPage follows the cursor and appends. Both run on a background thread guarded by
 * mRequestInProgress. They report through onNewGifsRefreshed or onMoreGifsLoaded with 0 for
 * success, -1 for no further page, -2 for busy and -255 for an error.
 */
package com.dalvenor.huangwei.omnigif.web;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.a.e;
import com.dalvenor.huangwei.omnigif.data.GifWebSiteInfo;
import com.dalvenor.huangwei.omnigif.r;
import com.dalvenor.huangwei.omnigif.web.reddit.Link;
import com.dalvenor.huangwei.omnigif.web.reddit.Oauth;
import com.dalvenor.huangwei.omnigif.web.reddit.SubRedditLinkList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class RedditWebSite extends GifWebSite
{
    public static final String REDDIT_USER_AGENT = "android:OmniGIF:3.5:contact@mail.example";
    public static final int REDDIT_DEFAULT_RESULT_COUNT = 25;
    public static final String[] RedditListSortMethods = {"hot", "new", "top"};
    public static final int NumOfRedditListSortMethods = RedditListSortMethods.length;
    public static final String REDDIT_R_COMMENTS_URL_FORMAT = "https://www.reddit.com%scomments/%s";
    public static final String REDDIT_R_URL_FORMAT = "https://oauth.reddit.com%s%s/.json?count=%d&after=%s";

    private int mCurrentRedditListSortMethod = 0;
    /**
     * Set before a worker thread starts and cleared when its work returns. Both loadMoreGifs and
     * refreshNewGifs check it.
     */
    private boolean mRequestInProgress;
    /**
     * Listing cursor: it is empty for the first page, and a null value makes loadNextRedditPage
     * report -1.
     */
    private String mCurrentAfter = "";
    /**
     * Number of links received so far, including stickied and filtered ones; it is sent as count.
     */
    private int mCurrentCount = 0;

    private boolean mNonGifLinkEnabled;

    public RedditWebSite(String name, String baseUrl)
    {
        super(name, baseUrl, 99);
    }

    public RedditWebSite(GifWebSiteInfo info)
    {
        super(info);
    }

    /**
     * Returns null for an unsupported link unless non-gif links are enabled.
     */
    private RedditWebGif createWebGifItemFromRedditLink(Link link)
    {
        RedditWebGif res = null;

        if (mNonGifLinkEnabled)
            res = new RedditWebGif(link.url, link.title, link.thumbnail, link.id, link);
        else
        {
            if (isSupportedLink(link))
                res = new RedditWebGif(link.url, link.title, link.thumbnail, link.id, link);
        }

        return res;
    }

    private ArrayList<RedditWebGif> extractRedditWebGifFromSubReddit(SubRedditLinkList subReddit)
    {
        ArrayList<RedditWebGif> result = new ArrayList<>();

        for (int i=0; i<subReddit.getNumOfLinks(); i++)
        {
            Link link = subReddit.getLink(i);

            if (link.stickied)
                continue; // Sticked Post is special. Ignore it.

            RedditWebGif gif = createWebGifItemFromRedditLink(link);

            if (gif != null)
            {
                // A thumbnail value that is not a URL but contains "nsfw" gets thumbnailRes set;
                // other gifs leave it at 0.
                if (!link.thumbnail.startsWith("http") && link.thumbnail.contains("nsfw"))
                    gif.thumbnailRes = r.f.reddit_nsfw;

                result.add(gif);
            }
        }

        return result;
    }

    private String getCurrentListSortMethodStr()
    {
        return RedditListSortMethods[mCurrentRedditListSortMethod];
    }

    private String getRedditRequestUrlBaseOnCurrentSettings()
    {
        return String.format(REDDIT_R_URL_FORMAT,
                info.baseUrl, getCurrentListSortMethodStr(), mCurrentCount, mCurrentAfter);
    }

    private void loadNextRedditPage()
    {
        try
        {
            // -1 means the previous reply carried no after cursor, so there is nothing more to
            // load.
            if (mCurrentAfter == null)
            {
                onMoreGifsLoaded(0, -1, null);
                return;
            }

            String requestUrl = getRedditRequestUrlBaseOnCurrentSettings();
            SubRedditLinkList subReddit = requestSubReddit(requestUrl);

            mCurrentAfter = subReddit.getListAfterVal();
            // count grows by every link in the reply, while the callback receives items.size(),
            // the number of links kept. For example, 25 links with 2 stickied and 3 unsupported
            // add 25 to count and report 20.
            mCurrentCount += subReddit.getNumOfLinks();
            ArrayList<RedditWebGif> items = extractRedditWebGifFromSubReddit(subReddit);

            for (RedditWebGif item : items)
                addMoreGif(item);

            onMoreGifsLoaded(items.size(), 0, null);
        } catch (Exception e)
        {
            Log.e(info.name, e.toString());
            // If the request itself fails, the cursor and count are unchanged, so the next load
            // asks for the same page.
            onMoreGifsLoaded(0, -255, e.getMessage());
        }
    }

    private SubRedditLinkList requestSubReddit(String requestUrl) throws IOException
    {
        Log.d(info.name, "Request url = " + requestUrl);

        String redditJsonStr = sendHttpRequest(requestUrl);
        SubRedditLinkList subReddit = (new e()).a(redditJsonStr, SubRedditLinkList.class);

        return subReddit;
    }

    /**
     * Performs an authenticated GET. It takes the shared token from RedditOauth.get() and sends it
     * as a bearer header. Any non-200 status becomes an IOException, and the body is returned with
     * its line breaks removed.
     */
    public static String sendHttpRequest(String requestUrl) throws IOException
    {
        Oauth oauth = RedditOauth.get();

        URL url = new URL(requestUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setReadTimeout(8000);
        connection.setRequestProperty("User-Agent", REDDIT_USER_AGENT);
        connection.setRequestProperty("Authorization", "bearer " + oauth.access_token);
        connection.connect();

        int HttpResult = connection.getResponseCode();

        if (HttpResult != HttpURLConnection.HTTP_OK)
            throw new IOException(connection.getResponseMessage());

        StringBuilder sb = new StringBuilder();
        InputStreamReader in = new InputStreamReader(connection.getInputStream());
        BufferedReader br = new BufferedReader(in);
        String line;

        while ((line = br.readLine()) != null)
            sb.append(line);

        br.close();

        return sb.toString();
    }

    private void refreshFirstPage()
    {
        try
        {
            mCurrentAfter = "";
            mCurrentCount = 0;

            String requestUrl = getRedditRequestUrlBaseOnCurrentSettings();
            SubRedditLinkList subReddit = requestSubReddit(requestUrl);

            mCurrentAfter = subReddit.getListAfterVal();
            ArrayList<RedditWebGif> list = extractRedditWebGifFromSubReddit(subReddit);
            int numOfNewGifLoaded = list.size();

            // The old list is cleared only when the reply yields at least one gif, so an empty
            // result keeps what is shown; the cursor is reset either way.
            if (numOfNewGifLoaded > 0)
            {
                clearAllGifs();

                for (RedditWebGif item : list)
                    addMoreGif(item);
            }

            onNewGifsRefreshed(numOfNewGifLoaded, 0, null);
        } catch (Exception e)
        {
            Log.e(info.name, e.toString());
            onNewGifsRefreshed(0, -255, e.getMessage());
        }
    }

    public void addSpecialRedditGif(RedditWebGif item, int position)
    {
        insertGifAtPos(item, position);
    }

    /**
     * Empties the list and rewinds the cursor, then reports a successful refresh of 0 gifs.
     */
    public void clearAllLoadedGifs()
    {
        clearAllGifs();

        mCurrentAfter = "";
        mCurrentCount = 0;

        onNewGifsRefreshed(0, 0, null);
    }

    public String getCommentUrlForItem(RedditWebGif item)
    {
        return String.format(REDDIT_R_COMMENTS_URL_FORMAT, info.baseUrl, item.RedditLinkInfo.id);
    }

    public int getCurrentListSortMethod()
    {
        return mCurrentRedditListSortMethod;
    }

    /** Override this method to get rid of one extra "/r/" in the path name. */
    @Override
    public String getSaveDirectoryPathName()
    {
        return super.getSaveDirectoryPathName().replace("/r/", "/");
    }

    public boolean isLoadingInProgress()
    {
        return mRequestInProgress;
    }

    /**
     * A URL ending in "gif" qualifies directly. One ending in ".gifv" does not, and must pass
     * isSupportedVideoLink.
     */
    public boolean isSupportedLink(Link link)
    {
        return link.url.endsWith("gif") || // direct gif link
                isSupportedVideoLink(link);
    }

    public boolean isSupportedVideoLink(Link link)
    {
        // FIXME: don't hard code these links.
        return link.domain.endsWith("imgur.com") && (link.url.endsWith(".gifv") || link.url.endsWith("mp4")) ||
                link.domain.equals("gfycat.com");
    }

    @Override
    public void loadMoreGifs()
    {
        if (mRequestInProgress)
        {
            onMoreGifsLoaded(0, -2, null);
            return;
        }

        mRequestInProgress = true;
        new Thread() {
            @Override
            public void run()
            {
                loadNextRedditPage();
                // Cleared only after loadNextRedditPage returns; that method catches its
                // exceptions and has already called the listener.
                mRequestInProgress = false;
            }
        }.start();
    }

    @Override
    public void refreshNewGifs()
    {
        if (mRequestInProgress)
        {
            onNewGifsRefreshed(0, -2, null);
            return;
        }

        mRequestInProgress = true;
        new Thread() {
            @Override
            public void run() {
                refreshFirstPage();
                mRequestInProgress = false;
            }
        }.start();
    }

    /**
     * v is not checked here. An index outside RedditListSortMethods throws when the next request
     * URL is built.
     */
    public void setCurrentListSortMethod(int v)
    {
        mCurrentRedditListSortMethod = v;
    }

    public void setNonGifLinkEnabled(boolean v)
    {
        if (mNonGifLinkEnabled != v) mNonGifLinkEnabled = v;
    }
}
