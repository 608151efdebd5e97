/*
 * Keeps the app-wide list of GIF sources a user can choose from, seeded with built-in entries, and
 * turns a list position into a GifWebSite instance. Each entry's baseUrl is the key that ties it
 * to a cached instance in mGifWebSites, and createGifWebSite reuses a cached instance before
 * building one by class name. addOrUpdateAddedGifWebSites and deleteGifWebSite change the list in
 * place and tell the registered listener. All state is static, so it is shared across the whole
 * process.
 */
package com.dalvenor.huangwei.omnigif.web;

import com.dalvenor.huangwei.omnigif.data.GifWebSiteInfo;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GifWebSiteFactory
{

	/**
	 * One row of the site list. Constructors chain, so each longer form fills the shorter form's
	 * fields first and then sets its own.
	 */
	public static class GifWebSiteListItem
	{
		public GifWebSiteInfo	info;
		/**
		 * The constructors leave this false; only entries created in the static block are set
		 * true.
		 */
		public boolean			isBuiltIn;

		public GifWebSiteListItem(GifWebSiteInfo info)
		{
			this.info = info;
		}

		public GifWebSiteListItem(String className, String baseUrl, String name)
		{
			info = new GifWebSiteInfo();
			info.className = className;
			info.baseUrl = baseUrl;
			info.name = name;
		}

		public GifWebSiteListItem(String className, String baseUrl, String name, int maxPage)
		{
			this(className, baseUrl, name);
			info.maxPage = maxPage;

		}

		public GifWebSiteListItem(String className, String baseUrl, String name, String gifIframeSelector, int maxPage)
		{
			this(className, baseUrl, name, maxPage);
			info.gifIframeSelector = gifIframeSelector;
		}

		public GifWebSiteListItem(String className, String baseUrl, String name, String gifElementSelector, String gifElementAttrSrcTag, String gifElementAttrTxtTag, int maxPage)
		{
			this(className, baseUrl, name, maxPage);
			info.gifElementSelector = gifElementSelector;
			info.gifElementAttrSrcTag = gifElementAttrSrcTag;
			info.gifElementAttrTxtTag = gifElementAttrTxtTag;

		}

		public GifWebSiteListItem(String className, String baseUrl, String name, String gifElementSelector, String gifElementAttrSrcTag, String gifElementAttrTxtTag, String gifElementTag,
				String gifIframeSelector, int maxPage)
		{
			this(className, baseUrl, name, gifElementSelector, gifElementAttrSrcTag, gifElementAttrTxtTag, maxPage);
			info.gifElementTag = gifElementTag;
			info.gifIframeSelector = gifIframeSelector;

		}

		/**
		 * Rendering an item by toString shows the site name.
		 */
		@Override
		public String toString()
		{
			return info.name;
		}

	}

	public static interface GifWebSiteListChangedListener
	{
		public void onGifWebSiteListChanged();
	}

	public static final String				KEY_SITE_INDEX		= "index";
	/**
	 * Order matters: createGifWebSite looks entries up by index, and new sites are inserted at
	 * index 0.
	 */
	public static final ArrayList<GifWebSiteListItem>	GifWebSiteListItems	= new ArrayList<GifWebSiteListItem>();
	private static GifWebSiteListChangedListener	mListener;

	/**
	 * Instances keyed by baseUrl. Nothing in this class removes entries, including
	 * deleteGifWebSite.
	 */
	private static HashMap<String, GifWebSite>	mGifWebSites		= new HashMap<String, GifWebSite>();

	/** predefined **/
	static
	{
		// r/gifs Reddit
		GifWebSiteListItems.add(new GifWebSiteListItem(RedditWebSite.class.getName(), "/r/gifs/", "Reddit.com/r/gifs"));

		// r/reactiongifs Reddit
		GifWebSiteListItems.add(new GifWebSiteListItem(RedditWebSite.class.getName(), "/r/reactiongifs/", "Reddit.com/r/reactiongifs"));

		// r/mechanical_gifs Reddit
		GifWebSiteListItems.add(new GifWebSiteListItem(RedditWebSite.class.getName(), "/r/mechanical_gifs/", "Reddit.com/r/mechanical_gifs"));

		// r/GifRecipes Reddit
		GifWebSiteListItems.add(new GifWebSiteListItem(RedditWebSite.class.getName(), "/r/GifRecipes/", "Reddit.com/r/GifRecipes"));

		// r/perfectloops Reddit
		GifWebSiteListItems.add(new GifWebSiteListItem(RedditWebSite.class.getName(), "/r/perfectloops/", "Reddit.com/r/perfectloops"));

		// r/educationalgifs Reddit
		GifWebSiteListItems.add(new GifWebSiteListItem(RedditWebSite.class.getName(), "/r/educationalgifs/", "Reddit.com/r/educationalgifs"));

		// r/chemicalreactiongifs Reddit
		GifWebSiteListItems.add(new GifWebSiteListItem(RedditWebSite.class.getName(), "/r/chemicalreactiongifs/", "Reddit.com/r/chemicalreactiongifs"));

		// r/HighQualityGifs Reddit
		GifWebSiteListItems.add(new GifWebSiteListItem(RedditWebSite.class.getName(), "/r/HighQualityGifs/", "Reddit.com/r/HighQualityGifs"));

		// GifAK.net tumblr
		GifWebSiteListItems.add(new GifWebSiteListItem(PageNumBasedGifWebSite.class.getName(), "http://gifaknet.tumblr.com/page/", "GifAK.net", 144));

		// OhmaGif.com
		GifWebSiteListItems.add(new GifWebSiteListItem(PageNumBasedGifWebSite.class.getName(), "http://www.ohmagif.com/tag/gifs/page/", "OhmaGif.com", "img[src$=.gif][alt][class*=size-full]", "src", "alt", 400));

		// ReactionGifs.com
		GifWebSiteListItems.add(new GifWebSiteListItem(
				PageNumBasedGifWebSite.class.getName(), "http://www.reactiongifs.com/page/", "ReactionGifs.com", 700));

		// Runs after all built-in adds, so only these entries get isBuiltIn; sites added later
		// keep false.
		for (GifWebSiteListItem item : GifWebSiteListItems)
		{
			item.isBuiltIn = true;
		}
	}
	/**
	 * Prepends without a duplicate baseUrl check and without notifying the listener, unlike
	 * addOrUpdateAddedGifWebSites.
	 */
	public static void addGifWebSiteAtFront(GifWebSiteInfo info)
	{
		GifWebSiteListItem itemTemp = new GifWebSiteListItem(info);
		GifWebSiteListItems.add(0, itemTemp);
	}

	/**
	 * Adds a list entry only when no existing entry shares the baseUrl, but always stores the
	 * instance in the cache, replacing any earlier one for that URL. Returns true when a new entry
	 * was added; the listener is called in both cases.
	 */
	public static boolean addOrUpdateAddedGifWebSites(GifWebSite gifWebSite)
	{
		boolean isUrlNotExisting = true;
		GifWebSiteListItem itemTemp = new GifWebSiteListItem(gifWebSite.info);
		Iterator<GifWebSiteListItem> iter = GifWebSiteListItems.iterator();
		while(iter.hasNext())
		{
			if(iter.next().info.baseUrl.equals(itemTemp.info.baseUrl))
			{
				isUrlNotExisting = false;
				break;
			}
		}
		if (isUrlNotExisting)
		{
			GifWebSiteListItems.add(0, itemTemp);
		}
		
		mGifWebSites.put(gifWebSite.info.baseUrl, gifWebSite);
		
		if (mListener != null)
		{
			mListener.onGifWebSiteListChanged();
		}
		
		return isUrlNotExisting;
	}

	/**
	 * Fetches the entry at pos, where a bad pos throws IndexOutOfBoundsException, and returns the
	 * cached instance for its baseUrl if there is one. Otherwise the two known classes are built
	 * through their GifWebSiteInfo constructor, sharing the entry's info object. Any other class
	 * name is loaded with Class.forName and built with its no-argument constructor, so that
	 * instance holds its own info rather than the entry's. A reflection failure is printed and
	 * null is returned.
	 */
	public static GifWebSite createGifWebSite(int pos)
	{
		/*
		 * get previous web site object if it exists
		 */
		GifWebSiteListItem item = GifWebSiteListItems.get(pos);
		GifWebSite gifWebSite = mGifWebSites.get(item.info.baseUrl);
		Class<?> webSiteClass;
		if (gifWebSite == null)
		{
			try
			{
				boolean isCreatedNew = false;
				String clsName = item.info.className;
				if (clsName.equals(PageNumBasedGifWebSite.class.getName()))
				{
					webSiteClass = PageNumBasedGifWebSite.class;
					Constructor<?> ctor = webSiteClass.getConstructor(GifWebSiteInfo.class);
					gifWebSite = (GifWebSite) ctor.newInstance(item.info);
					isCreatedNew = true;
				}
				else if (clsName.equals(RedditWebSite.class.getName()))
				{
					webSiteClass = RedditWebSite.class;
					Constructor<?> ctor = webSiteClass.getConstructor(GifWebSiteInfo.class);
					gifWebSite = (GifWebSite) ctor.newInstance(item.info);
				}
				else
				{
					Class<?> cls = Class.forName(item.info.className);
					Constructor<?> ctor = cls.getConstructor();
					gifWebSite = (GifWebSite) ctor.newInstance();
					isCreatedNew = true;
				}

				// Caches the instance under the list entry's baseUrl, so the next call for the
				// same entry returns this object.
				if (isCreatedNew)
				{
					mGifWebSites.put(item.info.baseUrl, gifWebSite);
				}
			}
			catch (Exception exp)
			{
				exp.printStackTrace();
			}
		}
		return gifWebSite;
	}

	/**
	 * Removes only the first entry with a matching baseUrl, and notifies only when something was
	 * removed.
	 */
	public static void deleteGifWebSite(String url)
	{
		for(int i = 0;i < GifWebSiteListItems.size();i++)
		{
			if(GifWebSiteListItems.get(i).info.baseUrl.equals(url))
			{
				GifWebSiteListItems.remove(i);
				if (mListener != null)
				{
					mListener.onGifWebSiteListChanged();
				}
				break;
			}
		}
	}

	/**
	 * Scans the site list linearly for an exact baseUrl match; the instance cache is not
	 * consulted.
	 */
	public static boolean isWebSiteAlreadySaved(String url)
	{
		boolean found = false;
		for(int i = 0; i < GifWebSiteListItems.size(); i++)
		{
			if(GifWebSiteListItems.get(i).info.baseUrl.equals(url))
			{
				found = true;
				break;
			}
		}
		return found;
	}
	
	public static void setGifWebSiteListChangedListener(GifWebSiteListChangedListener listener)
	{
		mListener = listener;
	}
	
}
