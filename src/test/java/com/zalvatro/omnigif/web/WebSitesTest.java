package com.zalvatro.omnigif.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;
import com.zalvatro.omnigif.AddSubredditByNameActivity;
import com.zalvatro.omnigif.DrawableIds;
import com.zalvatro.omnigif.GifMainActivity;
import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.PagerPlayerActivity;
import com.zalvatro.omnigif.ViewIds;
import com.zalvatro.omnigif.data.GifLocalSavedInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The scraped-site and reddit parsing rules, J32 (add a subreddit by name), J27/J28/J30 (site list,
 * scraped site, download to the player) and J29 (a subreddit's posts and sorts), against pages and
 * JSON served from loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSitesTest {
    private HttpServer server;
    private String host;
    private final Map<String, String> pages = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final LinkedBlockingQueue<int[]> results = new LinkedBlockingQueue<>();
    private Handler handler;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String key = exchange.getRequestURI().toString();
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + key + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            }
            String body = pages.get(key.startsWith("/api/v1/access_token") ? "/api/v1/access_token" : key);
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        HandlerThread thread = new HandlerThread("results");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                results.add(new int[]{msg.arg1, msg.arg2});
            }
        };
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs one load (or refresh) and returns {count, status} from the site's message. */
    private int[] run(GifWebSite site, boolean refresh) throws InterruptedException {
        site.setOnGifLoadedListener(handler);
        site.setOnGifRefreshedListener(handler);
        if (refresh)
            site.refreshNewGifs();
        else
            site.loadMoreGifs();
        return results.poll(20, TimeUnit.SECONDS);
    }

    private static String urls(GifWebSite site) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < site.getCurrentGifCount(); i++)
            sb.append(site.getWebGif(i).Url.replaceAll("^http://[^/]+", "")).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void pageSitePicksGifsBySelectorsDeduplicatesAndPages() throws Exception {
        pages.put("/page/1", "<img src='" + host + "/a.gif' alt='A &amp; B'><img src='" + host + "/b.gif'>"
                + "<img src='" + host + "/c.png'><img src='/rel.gif'>");
        pages.put("/page/2", "<img src='" + host + "/b.gif'><img src='" + host + "/d.gif'>");
        PageNumBasedGifWebSite site = new PageNumBasedGifWebSite("site", host + "/page/", 5);
        site.setNumOfGifsOnScreen(10);

        assertEquals(2, run(site, false)[0]);
        assertEquals("A & B", site.getWebGif(0).Title);
        int[] second = run(site, false);
        assertEquals(1, second[0]);
        assertEquals("/a.gif /b.gif /d.gif", urls(site));
        assertEquals(2, site.getLastLoadedPageNum());

        // A missing page is an error and the page number stays.
        assertEquals(-255, run(site, false)[1]);
        assertEquals(2, site.getLastLoadedPageNum());

        // Refresh reads from page 1 until the first known GIF and puts what is new in front.
        pages.put("/page/1", "<img src='" + host + "/n.gif'><img src='" + host + "/a.gif'>");
        assertEquals(1, run(site, true)[0]);
        assertEquals("/n.gif /a.gif /b.gif /d.gif", urls(site));

        // The element selector narrows what counts; an iframe selector fetches the frame pages.
        pages.put("/sel/1", "<img src='" + host + "/x.gif' class='size-full'><img src='" + host + "/y.gif'>"
                + "<iframe id='photoset_iframe_1' src='" + host + "/frame'></iframe>");
        pages.put("/frame", "<img src='" + host + "/f.gif'>");
        PageNumBasedGifWebSite narrow = new PageNumBasedGifWebSite(new GifWebSiteFactory.GifWebSiteListItem(
                PageNumBasedGifWebSite.class.getName(), host + "/sel/", "sel", "img[src$=.gif][class*=size-full]", "src", "alt", 5).info);
        run(narrow, false);
        assertEquals("/x.gif", urls(narrow));
        PageNumBasedGifWebSite tumblr = new PageNumBasedGifWebSite("tumblr", host + "/sel/", GifWebSite.DEFAULT_TUMBLR_GIF_IFRAME_SELECTOR, 5);
        run(tumblr, false);
        assertEquals("/x.gif /y.gif /f.gif", urls(tumblr));
    }

    /** Points the reddit host setting at the test server, which hands out the token "tok". */
    private void useLocalReddit() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(OmniApp.getLogTag(), Context.MODE_PRIVATE).edit().putString("reddit_host", host).commit();
        pages.put("/api/v1/access_token", "{\"access_token\":\"tok\",\"expires_in\":3600}");
    }

    /** Lets background work post to the main thread until the condition holds. */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String link(String id, String url, String domain, String thumbnail, boolean stickied) {
        return "{\"kind\":\"t3\",\"data\":{\"id\":\"" + id + "\",\"title\":\"T " + id + "\",\"url\":\"" + url
                + "\",\"domain\":\"" + domain + "\",\"thumbnail\":\"" + thumbnail + "\",\"stickied\":" + stickied + "}}";
    }

    @Test
    public void redditListingGivesGifAndVideoItemsWithoutStickied() throws Exception {
        useLocalReddit();
        pages.put("/r/gifs/hot/.json?count=0&after=", "{\"kind\":\"Listing\",\"data\":{\"after\":\"t3_e\",\"children\":["
                + link("s", "https://i.example/s.gif", "i.example", "https://t/s.jpg", true) + ","
                + link("a", "https://i.example/a.gif", "i.example", "nsfw", false) + ","
                + link("b", "https://i.imgur.com/b.gifv", "i.imgur.com", "https://t/b.jpg", false) + ","
                + link("c", "https://v.redd.it/c", "v.redd.it", "https://t/c.jpg", false) + ","
                + link("d", "https://news.example/d", "news.example", "default", false) + "]}}");
        pages.put("/r/gifs/hot/.json?count=5&after=t3_e", "{\"kind\":\"Listing\",\"data\":{\"after\":null,\"children\":["
                + link("e", "https://news.example/e", "news.example", "https://t/e.jpg", false) + "]}}");
        RedditWebSite site = new RedditWebSite("Reddit.com/r/gifs", "/r/gifs/");

        assertEquals(3, run(site, false)[0]);
        assertEquals("https://i.example/a.gif https://i.imgur.com/b.gifv https://v.redd.it/c", urls(site));
        assertEquals(DrawableIds.reddit_nsfw, ((RedditWebGif) site.getWebGif(0)).thumbnailRes);
        assertEquals("v.redd.it", ((RedditWebGif) site.getWebGif(2)).Domain);
        assertTrue(requests.contains("GET /r/gifs/hot/.json?count=0&after= bearer tok"));

        // With non-GIF links enabled the next page keeps the plain link; the end of the listing is -1.
        site.setNonGifLinkEnabled(true);
        assertEquals(1, run(site, false)[0]);
        assertEquals("https://news.example/e", site.getWebGif(3).Url);
        assertEquals(-1, run(site, false)[1]);
        assertEquals(host + "/r/gifs/comments/a", site.getCommentUrlForItem((RedditWebGif) site.getWebGif(0)));
    }

    @Test
    public void webGifTitleIsUnescapedOnOneLine() {
        assertEquals("Tom & Jerry \"hi\" it's", new WebGif("https://i.example/a.gif", "Tom &amp; Jerry\n&quot;hi&quot; it&#39;s").Title);
    }

    @Test
    public void subredditByNameIsCheckedThenSaved() throws Exception {
        useLocalReddit();
        pages.put("/r/loops/about", "{\"kind\":\"t5\",\"data\":{\"id\":\"2q\",\"url\":\"/r/loops/\"}}");
        AddSubredditByNameActivity activity = Robolectric.setupActivity(AddSubredditByNameActivity.class);
        ((EditText) activity.findViewById(ViewIds.edittext_subreddit_name)).setText("loops");
        activity.findViewById(ViewIds.button_add_gifsite).performClick();

        idleUntil(activity::isFinishing);
        assertEquals("Reddit.com/r/loops", GifLocalSavedInfo.loadOrCreate(activity).userAddedGifWebSites.get(0).name);
        assertEquals("/r/loops/", GifWebSiteFactory.GifWebSiteListItems.get(0).info.baseUrl);
    }

    @Test
    public void siteFromTheListShowsItsGifsAndATapDownloadsOneToThePlayer() throws Exception {
        pages.put("/page/1", "<img src='" + host + "/a.gif' alt='A'><img src='" + host + "/b.gif' alt='B'>");
        pages.put("/a.gif", "GIF89a");
        PageNumBasedGifWebSite site = new PageNumBasedGifWebSite("local", host + "/page/", 5);
        GifWebSiteFactory.addOrUpdateAddedGifWebSites(site);
        GifMainActivity main = Robolectric.buildActivity(GifMainActivity.class).setup().get();
        NavigationView nav = main.findViewById(ViewIds.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(ViewIds.nav_internet_explore));
        shadowOf(Looper.getMainLooper()).idle();
        ListView sites = main.findViewById(ViewIds.listview_gif_websites);
        sites.performItemClick(null, 0, 0);

        GridView grid = main.findViewById(ViewIds.web_gif_gridview);
        idleUntil(() -> site.getCurrentGifCount() == 2 && grid.getCount() >= 2);
        grid.performItemClick(null, 0, 0);
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(PagerPlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(requests.contains("GET /a.gif null"));
    }

    @Test
    public void subredditFromTheListPlaysAVideoPostAndReloadsForAnotherSort() throws Exception {
        useLocalReddit();
        pages.put("/r/gifs/hot/.json?count=0&after=", "{\"kind\":\"Listing\",\"data\":{\"after\":null,\"children\":["
                + link("b", "https://i.imgur.com/b.gifv", "i.imgur.com", "https://t/b.jpg", false) + "]}}");
        pages.put("/r/gifs/new/.json?count=0&after=", "{\"kind\":\"Listing\",\"data\":{\"after\":null,\"children\":["
                + link("n", "https://i.example/n.gif", "i.example", "https://t/n.jpg", false) + "]}}");
        GifMainActivity main = Robolectric.buildActivity(GifMainActivity.class).setup().get();
        NavigationView nav = main.findViewById(ViewIds.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(ViewIds.nav_internet_explore));
        shadowOf(Looper.getMainLooper()).idle();
        int index = 0;
        while (!GifWebSiteFactory.GifWebSiteListItems.get(index).info.baseUrl.equals("/r/gifs/"))
            index++;
        ((ListView) main.findViewById(ViewIds.listview_gif_websites)).performItemClick(null, index, 0);

        ListView posts = main.findViewById(ViewIds.web_gif_listview);
        idleUntil(() -> posts.getCount() == 3); // header, the post, footer
        posts.performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PagerPlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(ViewIds.reddit_list_header_1).performClick();
        idleUntil(() -> requests.contains("GET /r/gifs/new/.json?count=0&after= bearer tok") && posts.getCount() == 3);
        assertEquals("https://i.example/n.gif", ((WebGif) posts.getItemAtPosition(1)).Url);
    }
}
