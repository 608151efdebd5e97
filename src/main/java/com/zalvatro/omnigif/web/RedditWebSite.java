/*
 * Pages through a subreddit listing on the OAuth host and turns its links into RedditWebGif items.
 * loadMoreGifs and refreshNewGifs each start a worker thread guarded by mRequestInProgress. The
 * worker builds the listing URL from the sort method, count and after cursor, then fetches JSON
 * with the token from RedditOauth.get. It filters the links and reports through onMoreGifsLoaded
 * or onNewGifsRefreshed. The after cursor holds the paging state: an empty cursor asks for the
 * first page and a null one marks the end.
 */
package com.zalvatro.omnigif.web;

import android.annotation.SuppressLint;
import android.util.Log;

import com.zalvatro.omnigif.DrawableIds;
import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.data.GifWebSiteInfo;
import com.zalvatro.omnigif.web.reddit.Link;
import com.zalvatro.omnigif.web.reddit.Oauth;
import com.zalvatro.omnigif.web.reddit.SubRedditLinkList;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The String.format calls format %d with the default locale.
 */
@SuppressLint("DefaultLocale")
public class RedditWebSite extends GifWebSite
{
	static final String REDDIT_USER_AGENT = "android:OmniGIF:3.8:dev@mail.example";
	private static final String REDDIT_R_COMMENTS_URL_FORMAT = "%s%scomments/%s";
	/**
	 * Produces the oauth host + base URL + sort + "/.json". count is the number of links already fetched, and after
	 * is the listing cursor; both are empty or zero for the first page.
	 */
	private static final String REDDIT_R_URL_FORMAT = "%s%s%s/.json?count=%d&after=%s";
	public static final int NumOfRedditListSortMethods = 3;
	/**
	 * mCurrentRedditListSortMethod indexes this array, so valid values are 0 to 2, matching
	 * NumOfRedditListSortMethods.
	 */
	public static final String[] RedditListSortMethods = new String[] { "hot", "new", "top" };
	public static final int REDDIT_DEFAULT_RESULT_COUNT = 25;
	private int mCurrentRedditListSortMethod = 0;
	private String mCurrentAfter = "";
	private int mCurrentCount = 0;
	private boolean mNonGifLinkEnabled;

	public RedditWebSite(String name, String url)
	{
		super(name, url, 99);
	}

	public RedditWebSite(GifWebSiteInfo info)
	{
		super(info);
	}


	/**
	 * Returns null when the link is filtered out. With non-GIF links enabled, every link is
	 * accepted; otherwise only links that isSupportedLink accepts are kept.
	 */
	private RedditWebGif createWebGifItemFromRedditLink(Link link)
	{
		RedditWebGif rslt = null;

		if (mNonGifLinkEnabled)
		{
			rslt = new RedditWebGif(link.url, link.title, link.thumbnail, link.id, link);
		}
		else if (isSupportedLink(link))
		{
			rslt = new RedditWebGif(link.url, link.title, link.thumbnail, link.id, link);
		}

		return rslt;
	}


	private ArrayList<RedditWebGif> extractRedditWebGifFromSubReddit(SubRedditLinkList subreddit)
	{
		ArrayList<RedditWebGif> rslt = new ArrayList<RedditWebGif>();

		for (int i = 0; i < subreddit.getNumOfLinks(); ++i)
		{
			Link link = subreddit.getLink(i);
			// Stickied posts are skipped, so a page can yield fewer items than its link count.
			if (!link.stickied)
			{
				RedditWebGif redditWebGif = createWebGifItemFromRedditLink(link);
				if (redditWebGif != null)
				{
					// A thumbnail that does not start with "http" is a marker and not a URL. Only
					// markers containing "nsfw" get the local drawable.
					if (!link.thumbnail.startsWith("http"))
					{
						// non-URL thumbnail marker: show the local nsfw image
						if (link.thumbnail.contains("nsfw")) {
							redditWebGif.thumbnailRes = DrawableIds.reddit_nsfw;
						}
					}

					rslt.add(redditWebGif);
				}
			}
		}

		return rslt;
	}


	private String getCurrentListSortMethodStr()
	{
		return RedditListSortMethods[mCurrentRedditListSortMethod];
	}


	private String getRedditRequestUrlBaseOnCurrentSettings()
	{
		return String.format(REDDIT_R_URL_FORMAT, OmniApp.getRedditHost(RedditOauth.REDDIT_OAUTH_HOST), info.baseUrl, getCurrentListSortMethodStr(), mCurrentCount, mCurrentAfter);
	}


	private boolean isSupportedLink(Link link)
	{
		// A URL that ends in "gif" qualifies directly, and everything else goes to the video
		// check.
		return link.url.endsWith("gif") || isSupportedVideoLink(link);
	}


	private void loadNextRedditPage()
	{
		try
		{
			// A null cursor reports zero items with status -1 and makes no request.
			if (mCurrentAfter == null) //end of list
			{
				onMoreGifsLoaded(0, -1, null);
				return;
			}
			SubRedditLinkList subreddit = requestSubReddit(getRedditRequestUrlBaseOnCurrentSettings());
			// The cursor and count advance by the raw page size, before filtering, so the next
			// request continues after every link on this page.
			mCurrentAfter = subreddit.getListAfterVal();
			mCurrentCount += subreddit.getNumOfLinks();
			ArrayList<RedditWebGif> list = extractRedditWebGifFromSubReddit(subreddit);
			for(RedditWebGif item : list)
			{
				addMoreGif(item);
			}
			onMoreGifsLoaded(list.size(), 0, null);
		} catch (Exception e)
		{
			Log.e(info.name, e.toString());
			// Any failure, including the IOException from a non-200 response, is reported as
			// status -255 with its message.
			onMoreGifsLoaded(0, -255, e.getMessage());
		}
	}


	private void refreshFirstPage()
	{
		try
		{
			// Resetting the cursor makes the request fetch the first page.
			mCurrentAfter = "";
			mCurrentCount = 0;
			SubRedditLinkList subreddit = requestSubReddit(getRedditRequestUrlBaseOnCurrentSettings());
			mCurrentAfter = subreddit.getListAfterVal();
			ArrayList<RedditWebGif> list = extractRedditWebGifFromSubReddit(subreddit);
			int numOfNewGifs = list.size();
			// Existing items are cleared only when the new page has results, so a refresh that
			// returns nothing keeps the current list.
			if (numOfNewGifs > 0)
			{
				clearAllGifs();
				for(RedditWebGif item : list)
				{
					addMoreGif(item);
				}
			}
			onNewGifsRefreshed(numOfNewGifs, 0, null);
		} catch (Exception e)
		{
			Log.e(info.name, e.toString());
			onNewGifsRefreshed(0, -255, e.getMessage());
		}
	}

	private SubRedditLinkList requestSubReddit(String url) throws IOException
	{
		Log.d(info.name, "Request url = " + url);
		String rslt = sendHttpRequest(url);
		return new Gson().fromJson(rslt, SubRedditLinkList.class);
	}


	public static String sendHttpRequest(String urlStr) throws IOException
	{
		// Fetching the token first may itself block on a token request.
		Oauth oauth = RedditOauth.get();
		//TO convert URL to HttpURLConnection obj:
		HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlStr).openConnection();
		urlConnection.setReadTimeout(8000);
		urlConnection.setConnectTimeout(8000);
		urlConnection.setRequestProperty("User-Agent", RedditWebSite.REDDIT_USER_AGENT);
		urlConnection.setRequestProperty("Authorization", "bearer " + oauth.access_token);
		urlConnection.connect();

		// Only status 200 returns a body; any other status throws, and the callers turn that into
		// -255.
		if (urlConnection.getResponseCode() == 200)
		{

			StringBuilder sb = new StringBuilder();
			String line;
			BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			while ((line = br.readLine()) != null)
			{
				sb.append(line);
			}
			br.close();

			String result = sb.toString();
			return result;
		}
		else
		{
			throw new IOException(urlConnection.getResponseMessage());
		}
	}

	public void addSpecialRedditGif(RedditWebGif gif, int position)
	{
		insertGifAtPos(gif, position);
	}

	public void clearAllLoadedGifs()
	{
		clearAllGifs();
		// Resetting the cursor and count makes the next load start again from the first page.
		mCurrentAfter = "";
		mCurrentCount = 0;
	}


	public String getCommentUrlForItem(RedditWebGif item)
	{
		return String.format(REDDIT_R_COMMENTS_URL_FORMAT, OmniApp.getRedditHost(RedditOauth.REDDIT_HOST), info.baseUrl, item.RedditLinkInfo.id);
	}


	public int getCurrentListSortMethod()
	{
		return mCurrentRedditListSortMethod;
	}


	@Override
	public String getSaveDirectoryPathName()
	{
		// For example, a path containing "/r/gifs/" becomes "/gifs/".
		return super.getSaveDirectoryPathName().replace("/r/", "/");
	}

	public boolean isLoadingInProgress()
	{
		return mRequestInProgress;
	}

	public boolean isSupportedVideoLink(Link link)
	{
		// The && binds tighter than ||, so imgur links must also end in ".gifv", while an "mp4"
		// URL or any of the three listed domains qualifies on its own.
		return (link.domain.endsWith("imgur.com") && link.url.endsWith(".gifv")
				|| link.url.endsWith("mp4")
				|| link.domain.equals("gfycat.com")
				|| link.domain.equals("redgifs.com")
				|| link.domain.equals("v.redd.it"));
	}


	/**
	 * A request is over once its result is reported (as in PageNumBasedGifWebSite), so a load that
	 * the result starts is not refused; only the "in progress" refusal leaves the flag alone.
	 */
	@Override
	protected void onMoreGifsLoaded(int count, int status, Object data)
	{
		if (status != LoadError.LOADING_INPROGRESS)
			mRequestInProgress = false;
		super.onMoreGifsLoaded(count, status, data);
	}

	@Override
	protected void onNewGifsRefreshed(int count, int status, Object data)
	{
		if (status != LoadError.LOADING_INPROGRESS)
			mRequestInProgress = false;
		super.onNewGifsRefreshed(count, status, data);
	}

	@Override
	public void loadMoreGifs()
	{
		if (mRequestInProgress)
		{
			// A request already running makes this report -2 and return without starting a second
			// thread.
			onMoreGifsLoaded(0, -2, null);
			return;
		}

		mRequestInProgress = true;

		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				OmniApp.crashlyticsLog("LoadRdt");

				loadNextRedditPage();

				// Clears the flag again when the worker exits, whatever status was reported.
				mRequestInProgress = false;
			}
		};

		t.start();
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

		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				refreshFirstPage();

				mRequestInProgress = false;
			}
		};

		t.start();
	}


	public void setCurrentListSortMethod(int currentRedditListSortMethod)
	{
		// The new index affects the next URL built; the cursor and count are not reset here.
		mCurrentRedditListSortMethod = currentRedditListSortMethod;
	}

	public void setNonGifLinkEnabled(boolean nonGifLinkEnabled)
	{
		// The new setting filters only pages fetched after this call.
		if (mNonGifLinkEnabled != nonGifLinkEnabled)
		{
			mNonGifLinkEnabled = nonGifLinkEnabled;
		}
	}

}
