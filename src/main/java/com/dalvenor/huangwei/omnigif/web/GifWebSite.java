/*
 * Keeps an in-memory list of WebGif items for one GIF source and reports load results to the UI
 * through Android Handlers. Subclasses implement loadMoreGifs and refreshNewGifs. They add items
 * with addMoreGif (append) or insertNewGif (prepend), then call onMoreGifsLoaded or
 * onNewGifsRefreshed, which post a Message with the count in arg1, a LoadError code in arg2 and an
 * optional payload in obj. URLs in info.filteredUrls are kept out of the list, and suspend stops
 * notifications until start is called.
 */
package com.dalvenor.huangwei.omnigif.web;

import android.os.Handler;
import android.os.Message;

import com.dalvenor.huangwei.omnigif.data.GifWebSiteInfo;

import java.util.ArrayList;

public abstract class GifWebSite
{
	/**
	 * Codes sent in Message.arg2: zero means success and each failure code is negative, so a
	 * receiver can test for a value below zero.
	 */
	public static final class LoadError
	{
		public static final int	NO_ERROR			= 0;
		public static final int	EXTERNAL			= -255;
		public static final int	ALREADY_LAST_PAGE	= -1;
		public static final int	LOADING_INPROGRESS	= -2;
	}

	public static final int		HTTP_TIMEOUT						= 8000;
	public static final String	DEFAULT_TUMBLR_GIF_IFRAME_SELECTOR	= "iframe[id^=photoset_iframe]";
	public static final String	DEFAULT_GIF_ELEMENT_TAG				= "img";
	public static final String	DEFAULT_GIF_ELEMENT_TXT_TAG			= "alt";
	public static final String	DEFAULT_GIF_ELEMENT_SRC_TAG			= "src";
	/**
	 * Expands to img[src$=.gif], a CSS selector matching img elements whose src attribute ends
	 * with .gif.
	 */
	public static final String	DEFAULT_GIF_ELEMENT_SELECTOR		= DEFAULT_GIF_ELEMENT_TAG + "[" + DEFAULT_GIF_ELEMENT_SRC_TAG + "$=.gif]";
	public static final String	USER_AGENT							= "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.131 Safari/537.36";
	private Handler				mGifRefreshedListener;
	private Handler				mGifLoadedListener;
	public GifWebSiteInfo		info;
	private boolean				mSuspended							= false;
	/**
	 * Replaced wholesale by applyFilterAndRemoveDuplicates rather than edited in place.
	 */
	private ArrayList<WebGif>	mGifs								= new ArrayList<WebGif>();
	/**
	 * Stays -1 until setNumOfGifsOnScreen is called.
	 */
	protected int				mNumOfGifsOnScreen					= -1;

	protected GifWebSite(GifWebSiteInfo info)
	{
		this.info = info;
	}

	public GifWebSite(String name, String baseURL, String iframeElementSelector, int maxPage)
	{
		info = new GifWebSiteInfo();
		// getClass() yields the concrete subclass name, which GifWebSiteFactory later reads to
		// choose the class to rebuild this site.
		info.className = getClass().getName();
		info.name = name;
		info.baseUrl = baseURL;
		info.gifIframeSelector = iframeElementSelector;
		info.maxPage = maxPage;

	}

	public GifWebSite(String name, String baseURL, int maxPage)
	{
		this(name, baseURL, (String) null, maxPage);
	}

	protected void addMoreGif(WebGif gif)
	{
		if (!shouldBeFilterred(gif))
		{
			mGifs.add(gif);
		}
	}

	/**
	 * Rebuilds the list without any gif whose Url exactly matches an entry of filteredUrls, then
	 * stores the array in info so later addMoreGif and insertNewGif calls skip the same URLs. A
	 * null array leaves both the list and the stored filter unchanged. Example: gifs a, b, c with
	 * filter {b} leave a, c.
	 */
	public void applyFilterAndRemoveDuplicates(String[] filteredUrls)
	{
		if (filteredUrls != null)
		{
			ArrayList<WebGif> filteredGifs = new ArrayList<WebGif>();
			for (int i = 0; i < mGifs.size(); i++)
			{
				boolean foundGif = false;
				for (String urlToFilter : filteredUrls)
				{
					// drop the existing gifs whose url is in the filter list
					if (mGifs.get(i).Url.equals(urlToFilter))
					{
						foundGif = true;
						break;
					}
				}
				if (!foundGif)
				{
					filteredGifs.add(mGifs.get(i));
				}
			}
			info.filteredUrls = filteredUrls;
			this.mGifs = filteredGifs;
		}
	}

	protected final void clearAllGifs()
	{
		this.mGifs.clear();
	}

	/**
	 * Returns null unless the address begins with http, a test that https also passes. For
	 * example, //host/x.gif gives null, so callers must check the result.
	 */
	protected WebGif createWebGifFromInfo(String gifAddr, String desc)
	{
		if (gifAddr != null && gifAddr.startsWith("http"))
		{
			/* make sure the gif url started with http */
			return new WebGif(gifAddr, desc);
		}
		return null;
	}

	public int getCurrentGifCount()
	{
		return mGifs == null ? 0 : mGifs.size();
	}

	public String getSaveDirectoryPathName()
	{
		return info.name;
	}

	public WebGif getWebGif(int pos)
	{
		// Returns null only for an empty list; on a non-empty list, a pos outside 0..size-1 throws
		// from ArrayList.get.
		return mGifs == null || mGifs.size() == 0 ? null : mGifs.get(pos);
	}

	/**
	 * Inserts without the filter check that addMoreGif and insertNewGif perform.
	 */
	protected void insertGifAtPos(WebGif gif, int pos)
	{
		mGifs.add(pos, gif);
	}

	protected void insertNewGif(WebGif gif)
	{
		if (!shouldBeFilterred(gif))
		{
			mGifs.add(0, gif);
		}
	}

	/**
	 * To be implemented by subclasses, load more gifs from the web site
	 */
	public abstract void loadMoreGifs();

	protected void onMoreGifsLoaded(int numOfMoreGifsLoaded, int errorCode, Object obj)
	{
		// When no Handler is set or the site is suspended, the result is dropped rather than
		// queued for later.
		if (mGifLoadedListener != null && !mSuspended)
		{
			Message msg = mGifLoadedListener.obtainMessage();
			msg.arg1 = numOfMoreGifsLoaded;
			msg.arg2 = errorCode;
			msg.obj = obj;
			mGifLoadedListener.sendMessage(msg);
		}
	}

	protected void onNewGifsRefreshed(int numOfNewLoaded, int errorCode, Object obj)
	{
		if (mGifRefreshedListener != null && !mSuspended)
		{
			Message msg = mGifRefreshedListener.obtainMessage();
			msg.arg1 = numOfNewLoaded;
			msg.arg2 = errorCode;
			msg.obj = obj;
			mGifRefreshedListener.sendMessage(msg);
		}
	}

	/**
	 * To be implemented by subclasses, refresh and load the new gifs
	 */
	public abstract void refreshNewGifs();

	public void setNumOfGifsOnScreen(int numOfGifsOnScreen)
	{
		this.mNumOfGifsOnScreen = numOfGifsOnScreen;
	}

	public void setOnGifLoadedListener(Handler listener)
	{
		mGifLoadedListener = listener;
	}

	public void setOnGifRefreshedListener(Handler listener)
	{
		mGifRefreshedListener = listener;
	}

	/**
	 * Uses exact string comparison; once a filter exists, gif.Url is read, so gif must not be
	 * null.
	 */
	public boolean shouldBeFilterred(WebGif gif)
	{
		if (info.filteredUrls != null)
		{
			for (String filteredGif : info.filteredUrls)
			{
				if (filteredGif.equals(gif.Url))
				{
					return true;
				}
			}
		}
		return false;
	}

	public void start()
	{
		mSuspended = false;
	}

	public void suspend()
	{
		mSuspended = true;
	}
}
