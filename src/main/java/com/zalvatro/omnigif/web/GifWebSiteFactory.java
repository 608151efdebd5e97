/*
 * Keeps a static, process-wide registry of selectable sites. It holds a list of GifWebSiteListItem
 * entries seeded with built-in Reddit and page-number sites, plus a cache of GifWebSite instances
 * keyed by baseUrl. createGifWebSite(index) reads the list item, returns a cached instance if
 * there is one, and otherwise builds one reflectively from the item's className. baseUrl serves as
 * the identity across the list and the cache. addOrUpdateAddedGifWebSites and deleteGifWebSite
 * notify the single registered listener.
 */
package com.zalvatro.omnigif.web;

import com.zalvatro.omnigif.data.GifWebSiteInfo;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

public class GifWebSiteFactory {

    /**
     * Pairs a site configuration with a built-in flag; toString returns the display name.
     */
    public static class GifWebSiteListItem {

        public GifWebSiteInfo info;
        /**
         * Set to true only for entries created in the static initializer; entries added later keep
         * false.
         */
        public boolean isBuiltIn;

        public GifWebSiteListItem(GifWebSiteInfo info) {

            this.info = info;
        }

        public GifWebSiteListItem(String className, String baseUrl, String name) {

            this.info = new GifWebSiteInfo();
            this.info.className = className; // used to pick the constructor in createGifWebSite
            this.info.baseUrl = baseUrl;
            this.info.name = name;
        }

        public GifWebSiteListItem(String className, String baseUrl, String name, int maxPage) {
            this(className, baseUrl, name);

            this.info.maxPage = maxPage;
        }

        public GifWebSiteListItem(String className, String baseUrl, String name, String gifIframeSelector, int maxPage) {
            this(className, baseUrl, name, maxPage);

            this.info.gifIframeSelector = gifIframeSelector;
        }

        /**
         * Each constructor chains to a shorter one and fills more info fields; fields that are not
         * passed keep GifWebSiteInfo's defaults.
         */
        public GifWebSiteListItem(String className, String baseUrl, String name, String gifElementSelector, String gifElementAttrSrcTag, String gifElementAttrTxtTag, int maxPage) {
            this(className, baseUrl, name, maxPage);

            this.info.gifElementSelector = gifElementSelector;
            this.info.gifElementAttrSrcTag = gifElementAttrSrcTag;
            this.info.gifElementAttrTxtTag = gifElementAttrTxtTag;
        }

        public GifWebSiteListItem(String className, String baseUrl, String name, String gifElementSelector, String gifElementAttrSrcTag, String gifElementAttrTxtTag,
                                  String gifElementTag, String gifIframeSelector, int maxPage) {
            this(className, baseUrl, name, gifElementSelector, gifElementAttrSrcTag, gifElementAttrTxtTag, maxPage);

            this.info.gifElementTag = gifElementTag;
            this.info.gifIframeSelector = gifIframeSelector;
        }

        public String toString() {
            return info.name;
        }
    }

    public interface GifWebSiteListChangedListener {

        void onGifWebSiteListChanged();
    }

    public static final String KEY_SITE_INDEX = "index";
    public final static ArrayList<GifWebSiteListItem> GifWebSiteListItems;
    /**
     * Instance cache keyed by baseUrl; entries are added here by createGifWebSite and
     * addOrUpdateAddedGifWebSites.
     */
    private static HashMap<String, GifWebSite> mGifWebSites;
    /**
     * Holds only one listener; setting a new one replaces the previous one.
     */
    private static GifWebSiteListChangedListener mListener;

    static {

        GifWebSiteListItems = new ArrayList<>();
        mGifWebSites = new HashMap<>();

        // Add Default GifWebSites
        GifWebSiteListItems.add(new GifWebSiteListItem(RedditWebSite.class.getName(), "/r/gifs/", "Reddit.com/r/gifs"));
        GifWebSiteListItems.add(new GifWebSiteListItem(RedditWebSite.class.getName(), "/r/reactiongifs/", "Reddit.com/r/reactiongifs"));
        GifWebSiteListItems.add(new GifWebSiteListItem(RedditWebSite.class.getName(), "/r/mechanical_gifs/", "Reddit.com/r/mechanical_gifs"));
        GifWebSiteListItems.add(new GifWebSiteListItem(RedditWebSite.class.getName(), "/r/GifRecipes/", "Reddit.com/r/GifRecipes"));
        GifWebSiteListItems.add(new GifWebSiteListItem(RedditWebSite.class.getName(), "/r/perfectloops/", "Reddit.com/r/perfectloops"));
        GifWebSiteListItems.add(new GifWebSiteListItem(RedditWebSite.class.getName(), "/r/educationalgifs/", "Reddit.com/r/educationalgifs"));
        GifWebSiteListItems.add(new GifWebSiteListItem(RedditWebSite.class.getName(), "/r/chemicalreactiongifs/", "Reddit.com/r/chemicalreactiongifs"));
        GifWebSiteListItems.add(new GifWebSiteListItem(RedditWebSite.class.getName(), "/r/HighQualityGifs/", "Reddit.com/r/HighQualityGifs"));

        // Seven-argument form: element selector, src attribute, text attribute, and a maxPage of
        // 400.
        GifWebSiteListItems.add(new GifWebSiteListItem(PageNumBasedGifWebSite.class.getName(),
                "https://www.ohmagif.com/tag/gifs/page/",
                "OhmaGif.com",
                "img[src$=.gif][alt][class*=size-full]", "src", "alt", 400));

       // Four-argument form sets only maxPage, 700, and leaves the element selectors and tags
       // null.
       GifWebSiteListItems.add(new GifWebSiteListItem(PageNumBasedGifWebSite.class.getName(),
               "https://www.reactiongifs.com/page/",
               "ReactionGifs.com", 700));

        // Runs after all the defaults are added, so only they get the flag.
        for (GifWebSiteListItem item : GifWebSiteListItems) {

            item.isBuiltIn = true;
        }
    }

    /**
     * Prepends without a duplicate check and without notifying the listener.
     */
    public static void addGifWebSiteAtFront(GifWebSiteInfo info) {

        GifWebSiteListItem item = new GifWebSiteListItem(info);
        GifWebSiteListItems.add(0, item);
    }

    /**
     * Matches on baseUrl; an existing list item is kept as is, but the cached instance is always
     * replaced by gifWebSite. Returns true only when a new item was prepended, and the listener is
     * notified in both cases.
     */
    public static boolean addOrUpdateAddedGifWebSites(GifWebSite gifWebSite) {

        GifWebSiteListItem item = new GifWebSiteListItem(gifWebSite.info);

        boolean isNew = true;

        for (GifWebSiteListItem gifWebSiteListItem : GifWebSiteListItems) {

            if (gifWebSiteListItem.info.baseUrl.equals(item.info.baseUrl)) {
                isNew = false;
                break;
            }
        }

        if (isNew)
            GifWebSiteListItems.add(0, item);

        mGifWebSites.put(gifWebSite.info.baseUrl, gifWebSite);

        if (mListener != null)
            mListener.onGifWebSiteListChanged();

        return isNew;
    }

    /**
     * index must be valid or ArrayList throws; a cached instance for the item's baseUrl is
     * returned before any construction.
     */
    public static GifWebSite createGifWebSite(int index) {

        GifWebSiteListItem item = GifWebSiteListItems.get(index);

        GifWebSite gifWebSite = mGifWebSites.get(item.info.baseUrl);

        if (gifWebSite != null)
            return gifWebSite;

        boolean addToMGifWebSites = false;

        try {
            String clsName = item.info.className;

            // Both known classes get the item's own info object, so changes a site makes to info,
            // such as filteredUrls, are visible through the list item.
            if (clsName.equals(PageNumBasedGifWebSite.class.getName())) {
                Constructor ctor = PageNumBasedGifWebSite.class
                        .getConstructor(GifWebSiteInfo.class);
                gifWebSite = (GifWebSite) ctor.newInstance(item.info);

                addToMGifWebSites = true;
            } else if (clsName.equals(RedditWebSite.class.getName())){
                Constructor ctor = RedditWebSite.class
                        .getConstructor(GifWebSiteInfo.class);
                gifWebSite = (GifWebSite) ctor.newInstance(item.info);

                // Reddit instances are not cached here, so each call builds a new one unless
                // addOrUpdateAddedGifWebSites has stored one.
                addToMGifWebSites = false;
            } else {

                // Any other class needs a public no-argument constructor and receives nothing from
                // the item's info.
                Class cls = Class.forName(item.info.className);
                gifWebSite = (GifWebSite) cls.getConstructor().newInstance();

                addToMGifWebSites = true;

            }

            if (addToMGifWebSites)
                mGifWebSites.put(item.info.baseUrl, gifWebSite);

        } catch (Exception e) {
            // On any reflection failure gifWebSite is still null from the cache miss, so the
            // method returns null.
            e.printStackTrace();
        }

        return gifWebSite;
    }

    /**
     * Removes only the first item with this baseUrl and leaves any cached instance in
     * mGifWebSites, so a later item with the same baseUrl gets that old instance from
     * createGifWebSite.
     */
    public static void deleteGifWebSite(String baseUrl) {

        for (int i = 0; i < GifWebSiteListItems.size(); i++) {

            if (GifWebSiteListItems.get(i).info.baseUrl.equals(baseUrl)) {
                GifWebSiteListItems.remove(i);

                if (mListener != null)
                    mListener.onGifWebSiteListChanged();
                // Stops at the first match because removal shifts the later indices.
                break;
            }
        }
    }


    /**
     * Linear scan comparing baseUrl exactly.
     */
    public static boolean isWebSiteAlreadySaved(String baseUrl) {

        for (int i = 0; i < GifWebSiteListItems.size(); i++) {

            if (GifWebSiteListItems.get(i).info.baseUrl.equals(baseUrl)) {
                return true;
            }
        }

        return false;

    }

    public static void setGifWebSiteListChangedListener(GifWebSiteListChangedListener listener) {

        mListener = listener;
    }
}
