/*
 * Runs RedditWebSite against a JDK HttpServer on loopback, whose address is written into the app's
 * shared preferences as reddit_host. The server answers from pages, keyed by path and query,
 * records each request together with its Authorization header, and returns 404 for anything it
 * doesn't know. The site posts its results to a Handler on a separate HandlerThread, which copies
 * arg1 and arg2 into a blocking queue that the test polls with a timeout. Two listing pages then
 * check which posts are kept, the nsfw thumbnail, the bearer token, the paging query and the
 * end-of-listing status.
 */
package com.zalvatro.omnigif.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;
import com.zalvatro.omnigif.DrawableIds;
import com.zalvatro.omnigif.OmniApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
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

/** RedditWebSite's listing rules on JSON that the test makes (the folder server has no stickied or nsfw posts). */
@RunWith(RobolectricTestRunner.class)
public class RedditListingTest {
    /**
     * Maps a path and query to a response body; requests is filled on the server's threads, so
     * writes to it are synchronized.
     */
    private final Map<String, String> pages = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    /**
     * Created inside the test, so tearDown relies on the test having reached that line.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Builds one listing child of kind t3 by string concatenation with no escaping, so the values
     * must not contain quotes or backslashes.
     */
    private static String link(String id, String url, String domain, String thumbnail, boolean stickied) {
        return "{\"kind\":\"t3\",\"data\":{\"id\":\"" + id + "\",\"title\":\"T " + id + "\",\"url\":\"" + url
                + "\",\"domain\":\"" + domain + "\",\"thumbnail\":\"" + thumbnail + "\",\"stickied\":" + stickied + "}}";
    }

    @Test
    public void listingGivesGifAndVideoItemsWithoutStickiedOnes() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String key = exchange.getRequestURI().toString();
            synchronized (requests) {
                requests.add(key + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            }
            // Every token request maps to the single token body, whatever its query string.
            String body = pages.get(key.startsWith("/api/v1/access_token") ? "/api/v1/access_token" : key);
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpExchange that there is no body, which is the case for the
            // 404; writing the empty array afterwards sends nothing.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Port 0 at creation picks a free port, which is read back here.
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the host is stored before the site reads it.
        context.getSharedPreferences(OmniApp.getLogTag(), Context.MODE_PRIVATE).edit().putString("reddit_host", host).commit();
        pages.put("/api/v1/access_token", "{\"access_token\":\"tok\",\"expires_in\":3600}");
        // The first page is requested with count 0 and an empty after. Of its five children, s is
        // stickied, a has the nsfw thumbnail, b and c are media links, and d is a plain link.
        pages.put("/r/gifs/hot/.json?count=0&after=", "{\"kind\":\"Listing\",\"data\":{\"after\":\"t3_e\",\"children\":["
                + link("s", "https://i.example/s.gif", "i.example", "https://t/s.jpg", true) + ","
                + link("a", "https://i.example/a.gif", "i.example", "nsfw", false) + ","
                + link("b", "https://i.imgur.com/b.gifv", "i.imgur.com", "https://t/b.jpg", false) + ","
                + link("c", "https://v.redd.it/c", "v.redd.it", "https://t/c.jpg", false) + ","
                + link("d", "https://news.example/d", "news.example", "default", false) + "]}}");
        // The second page is requested with count 5, the children seen so far, and the first
        // page's after value; its own after is null.
        pages.put("/r/gifs/hot/.json?count=5&after=t3_e", "{\"kind\":\"Listing\",\"data\":{\"after\":null,\"children\":["
                + link("e", "https://news.example/e", "news.example", "https://t/e.jpg", false) + "]}}");
        LinkedBlockingQueue<int[]> results = new LinkedBlockingQueue<>();
        HandlerThread thread = new HandlerThread("results");
        thread.start();
        RedditWebSite site = new RedditWebSite("Reddit.com/r/gifs", "/r/gifs/");
        // Messages are handled on their own thread, so they arrive while the test thread is
        // blocked in poll.
        site.setOnGifLoadedListener(new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                results.add(new int[]{msg.arg1, msg.arg2});
            }
        });

        site.loadMoreGifs();
        // 3 items: s is dropped as stickied and d as a non-GIF link, while a, b and c keep their
        // order.
        assertEquals(3, results.poll(20, TimeUnit.SECONDS)[0]);
        assertEquals("https://i.example/a.gif", site.getWebGif(0).Url);
        assertEquals("https://i.imgur.com/b.gifv", site.getWebGif(1).Url);
        assertEquals("https://v.redd.it/c", site.getWebGif(2).Url);
        assertEquals(DrawableIds.reddit_nsfw, ((RedditWebGif) site.getWebGif(0)).thumbnailRes);
        // The token was fetched first, and the listing request carried it as a bearer token.
        assertTrue(requests.contains("/r/gifs/hot/.json?count=0&after= bearer tok"));

        // With non-GIF links enabled the next page keeps the plain link; the end of the listing is -1.
        site.setNonGifLinkEnabled(true);
        site.loadMoreGifs();
        // Only e is new; it goes to index 3, after a, b and c, and d from the first page is not
        // added again.
        assertEquals(1, results.poll(20, TimeUnit.SECONDS)[0]);
        assertEquals("https://news.example/e", site.getWebGif(3).Url);
        site.loadMoreGifs();
        // With after now null, the third load reports -1 in arg2 instead of a count.
        assertEquals(-1, results.poll(20, TimeUnit.SECONDS)[1]);
    }
}
