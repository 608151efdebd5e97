/*
 * Drives the app's web-site features under Robolectric against a LocalWebServer that serves a
 * temporary folder, both by calling site objects directly and by clicking through the activities.
 * setUp starts the server and points the app's "reddit_host" preference at it, so reddit requests
 * reach the same folder. files() sets modification times, because the tests expect the order of
 * posts and pages to follow them. Site loads report through a Handler on its own thread into a
 * queue that run() reads. Activity work posts to the main looper, so the UI tests pump it with
 * idleUntil.
 */
package com.zalvatro.omnigif.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvatro.omnigif.AddSubredditByNameActivity;
import com.zalvatro.omnigif.GifMainActivity;
import com.zalvatro.omnigif.GifWebSiteAddWizardActivity;
import com.zalvatro.omnigif.GifWebSiteRedditAddWizardActivity;
import com.zalvatro.omnigif.RawResourceIds;
import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.PagerPlayerActivity;
import com.zalvatro.omnigif.RedditOauthActivity;
import com.zalvatro.omnigif.StringResourceIds;
import com.zalvatro.omnigif.ViewIds;
import com.zalvatro.omnigif.WebViewActivity;
import com.zalvatro.omnigif.data.GifLocalSavedInfo;
import com.zalvatro.omnigif.data.GifWebSiteInfo;

import localweb.LocalWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import app.download.StringUtils;

/**
 * The web jobs as a user runs them (the app starts behind its licence alert, which is closed after
 * 3 s), and the scraped-site and reddit rules, against the stubs' LocalWebServer over a folder of files.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSitesTest {
    /**
     * Written as the content of every served file; its length is compared with the downloaded
     * cache file in the subreddit test.
     */
    private static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0, ';'};
    /**
     * Each subfolder becomes a URL path: folder "site" is read as host + "/site/page/", folder
     * "gifs" as the subreddit "/r/gifs/".
     */
    private File root;
    private LocalWebServer server;
    private String host;
    /**
     * One int[]{arg1, arg2} per site message, in arrival order; run() takes the next one, and the
     * tests read index 0 as the count and index 1 as the status.
     */
    private final LinkedBlockingQueue<int[]> results = new LinkedBlockingQueue<>();
    /**
     * Runs on its own HandlerThread, so messages land in the queue without the main looper being
     * idled, and run() can block on the queue.
     */
    private Handler handler;

    @Before
    public void setUp() throws Exception {
        root = Files.createTempDirectory("web").toFile();
        server = new LocalWebServer(root, 0);
        server.start();
        // Read after start(), so every URL built from host points at the running server.
        host = server.getUrl();
        HandlerThread thread = new HandlerThread("results");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                results.add(new int[]{msg.arg1, msg.arg2});
            }
        };
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the preference is in place before any site or activity
        // reads it; the OAuth test overwrites it for each host it tries.
        context.getSharedPreferences(OmniApp.getLogTag(), Context.MODE_PRIVATE).edit().putString("reddit_host", host).commit();
    }

    @After
    public void tearDown() {
        // The snackbar queue is one for the process: the snackbars shown here time out before the next test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Stopped after the looper drain so that any requests still pending can reach the server
        // first.
        server.stop();
    }

    /** Writes the files into the folder, each one second newer than the files before. */
    private void files(String folder, String... names) throws Exception {
        File dir = new File(root, folder);
        dir.mkdirs();
        for (String name : names) {
            File file = new File(dir, name);
            Files.write(file.toPath(), GIF);
            // The time is the base plus the file count after the write times 1000 ms: in an empty
            // folder, names a and b get base+1000 and base+2000. Rewriting a name that already
            // exists does not raise the count, so it takes the time of the current count.
            file.setLastModified(1_000_000_000_000L + dir.list().length * 1000L);
        }
    }

    private static String[] numbered(String prefix, int from, int to, String suffix) {
        // Inclusive range, so numbered("g", 1, 12, ".gif") gives twelve names g01.gif to g12.gif;
        // %02d pads to two digits, so from 100 on the names gain a third digit.
        String[] names = new String[to - from + 1];
        for (int i = from; i <= to; i++)
            names[i - from] = String.format("%s%02d%s", prefix, i, suffix);
        return names;
    }

    /** Runs one load (or refresh) and returns {count, status} from the site's message. */
    private int[] run(GifWebSite site, boolean refresh) throws InterruptedException {
        // Both listeners get the same handler, so a load and a refresh each put their message in
        // the same queue.
        site.setOnGifLoadedListener(handler);
        site.setOnGifRefreshedListener(handler);
        if (refresh)
            site.refreshNewGifs();
        else
            site.loadMoreGifs();
        // Returns null if nothing arrives within 20 seconds, and the caller's [0] or [1] then
        // throws NullPointerException.
        return results.poll(20, TimeUnit.SECONDS);
    }

    private static String names(GifWebSite site) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < site.getCurrentGifCount(); i++)
            sb.append(site.getWebGif(i).Url.replaceAll(".*/", "")).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void pageSitePicksGifsDeduplicatesPagesAndRefreshes() throws Exception {
        // The PNG written after the GIFs is never counted; with newest first, g12 is the first GIF
        // taken.
        files("site", numbered("g", 1, 12, ".gif"));
        files("site", "still.png");
        PageNumBasedGifWebSite site = new PageNumBasedGifWebSite("site", host + "/site/page/", 5);
        site.setNumOfGifsOnScreen(20);

        assertEquals(10, run(site, false)[0]);
        assertEquals("g12.gif", site.getWebGif(0).Title);
        // A newer GIF moves g03 to page 2; it is not taken twice.
        files("site", "n.gif");
        // The two loads together hold all twelve older GIFs once each; n.gif is absent because it
        // is on page 1, which was already read.
        assertEquals(2, run(site, false)[0]);
        assertEquals("g12.gif g11.gif g10.gif g09.gif g08.gif g07.gif g06.gif g05.gif g04.gif g03.gif g02.gif g01.gif", names(site));
        assertEquals(2, site.getLastLoadedPageNum());

        // A missing page is an error and the page number stays.
        assertEquals(-255, run(site, false)[1]);
        assertEquals(2, site.getLastLoadedPageNum());

        // Refresh reads from page 1 until the first known GIF and puts what is new in front.
        assertEquals(1, run(site, true)[0]);
        assertTrue(names(site).startsWith("n.gif g12.gif"));

        // The element selector narrows what counts.
        PageNumBasedGifWebSite narrow = new PageNumBasedGifWebSite(new GifWebSiteFactory.GifWebSiteListItem(
                PageNumBasedGifWebSite.class.getName(), host + "/site/page/", "sel", "img[src$=.gif][alt^=g1]", "src", "alt", 5).info);
        run(narrow, false);
        assertEquals("g12.gif g11.gif g10.gif", names(narrow));
    }

    @Test
    public void redditListingPagesAndKeepsGifAndVideoLinksUnlessAllAreEnabled() throws Exception {
        // 26 posts in all: 24 GIFs, a.mp4 and z.html, the last two written last and so newest.
        files("gifs", numbered("g", 1, 24, ".gif"));
        files("gifs", "a.mp4", "z.html");
        RedditWebSite site = new RedditWebSite("Reddit.com/r/gifs", "/r/gifs/");

        // hot is by name: 25 posts, a.mp4 first; z.html is on the next page.
        assertEquals(25, run(site, false)[0]);
        assertEquals(host + "/gifs/a.mp4", site.getWebGif(0).Url);
        assertEquals("g01", site.getWebGif(1).Title);
        // The second page holds only z.html, which the filter drops, so 0 GIFs are added; the
        // third load reports status -1.
        assertEquals(0, run(site, false)[0]);
        assertEquals(-1, run(site, false)[1]);

        // With non-GIF links enabled the link is kept.
        site.clearAllLoadedGifs();
        site.setNonGifLinkEnabled(true);
        // Sort 1 puts the newest post, z.html, first, and with non-GIF links enabled it is kept.
        site.setCurrentListSortMethod(1);
        assertEquals(25, run(site, false)[0]);
        assertEquals("z", site.getWebGif(0).Title);
        // The last path segment is removed, so only the comments prefix is compared.
        assertEquals(host + "/r/gifs/comments/", site.getCommentUrlForItem((RedditWebGif) site.getWebGif(0)).replaceAll("[^/]*$", ""));
    }

    @Test
    public void webGifTitleIsUnescapedOnOneLine() {
        // Entities are decoded and the newline becomes a space.
        assertEquals("Tom & Jerry \"hi\" it's", new WebGif("https://i.example/a.gif", "Tom &amp; Jerry\n&quot;hi&quot; it&#39;s").Title);
    }

    /** Lets background work post to the main thread until the condition holds. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds: the real sleep lets background threads progress, and the 50 ms of
        // looper time runs what they posted; after that the final assert fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    /** The licence check refuses here: the user waits until Close is enabled (3 s) and taps it. */
    private static <T extends Activity> T closeLicenceAlert(T activity) {
        // Three seconds of looper time, so the delay before Close is enabled has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(StringResourceIds.apk_tampered_msg), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click that dismisses the alert.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static GifMainActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs the activity through create, start and resume before the alert is handled.
        return closeLicenceAlert(Robolectric.buildActivity(GifMainActivity.class, launch).setup().get());
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return closeLicenceAlert(Robolectric.buildActivity(type, intent).setup().get());
    }

    private static int index(String baseUrl) {
        // The position in the factory's list with that base URL, or -1 if none; list positions
        // match row positions in the site list view.
        for (int i = 0; i < GifWebSiteFactory.GifWebSiteListItems.size(); i++)
            if (GifWebSiteFactory.GifWebSiteListItems.get(i).info.baseUrl.equals(baseUrl))
                return i;
        return -1;
    }

    /** Saves a site as the add-site wizard does. */
    private static void addSite(GifWebSite site) {
        // Writes to the saved info first and then to the factory's list, so savedSite() and
        // index() both see the site.
        GifLocalSavedInfo info = GifLocalSavedInfo.loadOrCreate(RuntimeEnvironment.getApplication());
        info.addOrUpdateGifWebSite(site.info);
        info.writeIntoFile(RuntimeEnvironment.getApplication());
        GifWebSiteFactory.addOrUpdateAddedGifWebSites(site);
    }

    private static String savedName(String baseUrl) {
        for (GifWebSiteInfo info : GifLocalSavedInfo.loadOrCreate(RuntimeEnvironment.getApplication()).userAddedGifWebSites)
            if (info.baseUrl.equals(baseUrl))
                return info.name;
        return null;
    }

    private static boolean savedSite(String baseUrl) {
        return savedName(baseUrl) != null;
    }

    /** The GIFs in the grid, without the footer's cells. */
    private static int gifs(GridView grid) {
        // The grid's adapter wraps the GIF adapter, and the footer's cells are added only by the
        // wrapper, so the wrapped count is the GIFs alone.
        return ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter().getCount();
    }

    private static boolean shows(View view, String text) {
        // Depth-first; a TextView counts only while it is shown and its text matches exactly.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private static EditText editText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        // Returns the first EditText found depth-first, or null when the view holds none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (editText(((ViewGroup) view).getChildAt(i)) != null)
                return editText(((ViewGroup) view).getChildAt(i));
        return null;
    }

    private static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, such as the dialog's dismissal and whatever the button
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void siteListShowsBuiltInAndAddedSitesTheDisclaimerAndDeletesAnAddedSite() throws Exception {
        String baseUrl = host + "/mine/page/";
        addSite(new PageNumBasedGifWebSite("Mine", baseUrl, 5));
        GifMainActivity main = launch();
        ListView sites = main.findViewById(ViewIds.listview_gif_websites);
        assertEquals(GifWebSiteFactory.GifWebSiteListItems.size(), sites.getCount());
        // An added site comes first, at position 0, ahead of the built-in sites.
        assertEquals(0, index(baseUrl));
        assertTrue(index("https://www.ohmagif.com/tag/gifs/page/") > 0 && index("/r/gifs/") > 0);

        shadowOf(main).clickMenuItem(ViewIds.menu_item_about_gif_site);
        AlertDialog disclaimer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(disclaimer.isShowing());
        assertEquals(StringUtils.readRawResource(main, RawResourceIds.about_gif_site), ((TextView) disclaimer.findViewById(android.R.id.message)).getText().toString());
        positive();

        // The row's delete indicator asks first; confirming removes the site from the list and the saved info.
        int before = sites.getCount();
        // Child 0 is the row at position 0, the added site, as long as the list is scrolled to the
        // top.
        sites.getChildAt(0).findViewById(ViewIds.gif_website_item_op_indicator).performClick();
        positive();
        assertEquals(-1, index(baseUrl));
        assertEquals(before - 1, sites.getAdapter().getCount());
        assertFalse(savedSite(baseUrl));
    }

    @Test
    public void addedSiteLoadsPagesRefreshesAndATapDownloadsAGifToThePlayer() throws Exception {
        files("site", numbered("g", 1, 12, ".gif"));
        String baseUrl = host + "/site/page/";
        addSite(new PageNumBasedGifWebSite("local", baseUrl, 5));
        GifMainActivity main = launch();
        ((ListView) main.findViewById(ViewIds.listview_gif_websites)).performItemClick(null, index(baseUrl), 0);

        // The first page, then the next one from the footer.
        GridView grid = main.findViewById(ViewIds.web_gif_gridview);
        // First page: 10 GIFs.
        idleUntil(() -> gifs(grid) == 10);
        // Position 10 is the first footer cell after the 10 GIFs; tapping it loads the next page.
        grid.performItemClick(null, 10, 0);
        idleUntil(() -> gifs(grid) == 12);

        // A pull on the grid (the layout calls its listener) finds a new GIF.
        files("site", "new.gif");
        // The private listener is read by reflection and called directly, as a pull gesture would;
        // the grid's parent is the SwipeRefreshLayout.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(grid.getParent())).onRefresh();
        idleUntil(() -> gifs(grid) == 13);

        // Past the last page the app shows its error.
        grid.performItemClick(null, 13, 0);
        idleUntil(() -> shows(main.getWindow().getDecorView(), main.getString(StringResourceIds.err_load_webpage)));

        // Closing the overlay cancels; a tap that is let run downloads (the refreshed GIF, first) into the cache
        // and opens the player.
        grid.performItemClick(null, 1, 0);
        main.findViewById(ViewIds.gif_site_downloading_closebtn).performClick();
        // Real time for the background download to see the cancel before the looper runs what it
        // posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.findViewById(ViewIds.gif_site_downloading_view).isShown());

        // After the refresh, position 0 holds new.gif.
        grid.performItemClick(null, 0, 0);
        TextView progress = main.findViewById(ViewIds.gif_site_downloading_process);
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(progress.getText().toString().startsWith("100% / "));
        // The cache file's name starts with the GIF's own name and ends in .gif.
        File[] cached = main.getCacheDir().listFiles((dir, name) -> name.startsWith("new.gif") && name.endsWith(".gif"));
        assertEquals(1, cached.length);
        PagerPlayerActivity player = start(PagerPlayerActivity.class, shadowOf(main).getNextStartedActivity());
        assertTrue(player.findViewById(ViewIds.btn_save).isShown());
    }

    @Test
    public void subredditListsSortsPagesFiltersAndOpensPostsAndComments() throws Exception {
        files("gifs", numbered("g", 1, 24, ".gif"));
        files("gifs", "a.mp4", "z.html");
        GifMainActivity main = launch();
        ((ListView) main.findViewById(ViewIds.listview_gif_websites)).performItemClick(null, index("/r/gifs/"), 0);

        // hot: 25 posts, the footer loads the next page (only z.html, left out by the filter).
        ListView posts = main.findViewById(ViewIds.web_gif_listview);
        // 27 rows = 1 header + 25 posts + 1 footer.
        idleUntil(() -> posts.getCount() == 27); // header, posts, footer
        main.findViewById(ViewIds.loading_footer_load_button).performClick();
        idleUntil(() -> shows(main.getWindow().getDecorView(), main.getString(StringResourceIds.reddit_no_gif_loaded_notice)));
        assertEquals(27, posts.getCount());
        // A click on the header row or the footer row opens no post.
        posts.performItemClick(null, 0, 0);
        // Position 26 is the footer row.
        posts.performItemClick(null, 26, 0);
        assertNull(shadowOf(main).getNextStartedActivity());

        // Another sort reloads (new: newest first); the filter toggle warns, then non-GIF links show.
        main.findViewById(ViewIds.reddit_list_header_1).performClick();
        // With z.html dropped by the filter, row 1 is a and there are 24 posts, so 26 rows.
        idleUntil(() -> posts.getCount() == 26 && ((WebGif) posts.getItemAtPosition(1)).Title.equals("a"));
        shadowOf(main).clickMenuItem(ViewIds.menu_reddit_link_filter_toggle);
        assertEquals(main.getString(StringResourceIds.reddit_link_filter_off_warning),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Confirming the warning turns the filter off, so z.html comes back as row 1 and the count
        // returns to 27.
        positive();
        idleUntil(() -> posts.getCount() == 27 && ((WebGif) posts.getItemAtPosition(1)).Title.equals("z"));
        assertTrue(OmniApp.isRedditVideoLinkEnabled());

        // A finger's tap on a post: a non-GIF link and the comments open the web view; a video streams in the
        // player, a GIF downloads to it.
        tap(posts, 1);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(host + "/gifs/z.html", web.getDataString());
        View row = posts.getAdapter().getView(1, null, posts);
        // The comments view reacts to ACTION_UP on its own, without a preceding ACTION_DOWN.
        row.findViewById(ViewIds.reddit_list_item_content_comments).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent comments = shadowOf(main).getNextStartedActivity();
        assertTrue(comments.getDataString().startsWith(host + "/r/gifs/comments/"));
        assertEquals("z", comments.getStringExtra("gif_title"));

        // Turning the filter back on shows no warning, and the list reloads without z.html.
        shadowOf(main).clickMenuItem(ViewIds.menu_reddit_link_filter_toggle);
        idleUntil(() -> posts.getCount() == 26 && ((WebGif) posts.getItemAtPosition(1)).Title.equals("a"));
        tap(posts, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PagerPlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The video's URL is played as it stands, not downloaded to a file first.
        assertEquals(host + "/gifs/a.mp4", OmniApp.getInstance().getCurrentPlaylist().getGifPath(0));
        // The GIF's file name without its directory or .gif; the cached file's name must start
        // with it.
        String gif = ((WebGif) posts.getItemAtPosition(2)).Url.replaceAll(".*/|\\.gif$", "");
        tap(posts, 2);
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(PagerPlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        File cached = new File(OmniApp.getInstance().getCurrentPlaylist().getGifPath(0));
        // Same length as the served bytes, so the whole file was downloaded.
        assertTrue(cached.getName().startsWith(gif) && cached.length() == GIF.length);
    }

    /** A finger's tap on the list's row at the position: down, then up. */
    private static void tap(ListView list, int position) {
        // getChildAt counts only the visible rows, so the position is offset by the first visible
        // one.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // Up at 50 ms and the same point as the down, so the row sees a tap, not a drag or a long
        // press.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 20, 20, 0));
    }

    /** Answers each of the wizard's prompts in turn, then waits for its try and saves the site. */
    private static void runWizard(Activity wizard, String... answers) throws InterruptedException {
        // The first click starts the prompts; each answer goes into the EditText of the latest
        // dialog.
        wizard.findViewById(ViewIds.btnWizardAction).performClick();
        for (String answer : answers) {
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText text = editText(prompt.getWindow().getDecorView());
            text.setText(answer);
            positive();
        }
        // The button is enabled again once the wizard's trial load of the site has finished; the
        // second click saves it.
        idleUntil(() -> wizard.findViewById(ViewIds.btnWizardAction).isEnabled());
        wizard.findViewById(ViewIds.btnWizardAction).performClick();
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void addSiteWizardsNeedTheTermsAndAddWorkingSites() throws Exception {
        files("site", "a.gif", "b.gif");
        files("loops", "c.gif");
        GifMainActivity main = launch();
        main.findViewById(ViewIds.primary_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accept stays disabled until the agree box is checked.
        assertFalse(terms.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        terms.findViewById(ViewIds.web_site_add_terms_agree).performClick();
        positive();
        String[] options = main.getResources().getStringArray(com.zalvatro.omnigif.ArrayResources.add_gif_site_options);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, options.length - 1, 0);
        Intent generic = shadowOf(main).getNextStartedActivity();
        assertEquals(GifWebSiteAddWizardActivity.class.getName(), generic.getComponent().getClassName());

        runWizard(start(GifWebSiteAddWizardActivity.class, generic), host + "/site/page/", "Local");
        // The tumblr wizard asks a third question, the iframe selector.
        runWizard(start(GifWebSiteAddWizardActivity.class, new Intent(main, GifWebSiteAddWizardActivity.class).putExtra("tumblr", true)),
                host + "/loops/page/", "Blog", GifWebSite.DEFAULT_TUMBLR_GIF_IFRAME_SELECTOR);
        // The reddit wizard takes only a subreddit name, saved as /r/loops/.
        runWizard(start(GifWebSiteRedditAddWizardActivity.class, new Intent(main, GifWebSiteRedditAddWizardActivity.class)), "loops");
        assertTrue(savedSite(host + "/site/page/") && savedSite(host + "/loops/page/") && savedSite("/r/loops/"));

        // Each added site works from the list.
        ListView sites = main.findViewById(ViewIds.listview_gif_websites);
        sites.performItemClick(null, index(host + "/loops/page/"), 0);
        GridView grid = main.findViewById(ViewIds.web_gif_gridview);
        // The loops folder holds only c.gif, so the grid shows exactly one GIF.
        idleUntil(() -> gifs(grid) == 1);
    }

    @Test
    public void subredditByNameIsCheckedThenSavedOrRefused() throws Exception {
        files("funny", "a.gif");
        AddSubredditByNameActivity activity = start(AddSubredditByNameActivity.class, new Intent());
        EditText name = activity.findViewById(ViewIds.edittext_subreddit_name);
        name.setText("missing");
        activity.findViewById(ViewIds.button_add_gifsite).performClick();
        // The check ends before the screen has shown its progress dialog: the dialog still closes.
        Field thread = AddSubredditByNameActivity.class.getDeclaredField("verifyThread");
        thread.setAccessible(true);
        ((Thread) thread.get(activity)).join();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Something wrong happened"));
        // ProgressDialog is a subclass of the platform AlertDialog, so it is checked by type.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        assertFalse(activity.isFinishing());

        name.setText("funny");
        activity.findViewById(ViewIds.button_add_gifsite).performClick();
        idleUntil(activity::isFinishing);
        // The name in the saved info matches the name shown in the site list.
        assertEquals(savedName("/r/funny/"), GifWebSiteFactory.GifWebSiteListItems.get(index("/r/funny/")).info.name);
    }

    @Test
    public void oauthRedirectShowsTheErrorOfARefusedOrFailedTokenRequest() throws Exception {
        // A redirect carrying the expected state and a code, which starts the token request.
        String redirect = RedditOauth.REDIRECT_URI + "?state=" + RedditOauth.STATE + "&code=abc";
        // The server refuses the code with an error status; then the server can't be reached.
        for (String tokenHost : new String[]{host, "http://127.0.0.1:1"}) {
            RuntimeEnvironment.getApplication().getSharedPreferences(OmniApp.getLogTag(), Context.MODE_PRIVATE).edit()
                    .putString("reddit_host", tokenHost).commit();
            RedditOauthActivity activity = start(RedditOauthActivity.class, new Intent());
            WebView webView = activity.findViewById(ViewIds.webview);
            // true means the activity handles the redirect itself instead of loading it.
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
            // The error dialog is the showing platform AlertDialog that is not a ProgressDialog.
            Supplier<android.app.AlertDialog> error = () -> (android.app.AlertDialog) ShadowDialog.getShownDialogs().stream()
                    .filter(d -> d instanceof android.app.AlertDialog && !(d instanceof ProgressDialog) && d.isShowing())
                    .findFirst().orElse(null);
            idleUntil(() -> error.get() != null);
            error.get().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idleUntil(activity::isFinishing);
            // Both a refused and an unreachable token request end the activity with
            // RESULT_CANCELED.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
    }

    @Test
    public void webViewOpensTheUrlWithItsTitleAndBackGoesBackInTheHistory() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .setData(Uri.parse(host + "/r/gifs/comments/x")).putExtra("gif_title", "A post");
        WebViewActivity activity = start(WebViewActivity.class, intent);
        assertEquals("A post", activity.getTitle().toString());
        WebView webView = activity.findViewById(ViewIds.webview);
        assertEquals(host + "/r/gifs/comments/x", shadowOf(webView).getLastLoadedUrl());

        // History entries are pushed by hand, since the shadow WebView records URLs without
        // loading them.
        shadowOf(webView).pushEntryToHistory(host + "/r/gifs/comments/x");
        // The user follows a link on the page.
        webView.loadUrl(host + "/gifs/a.gif");
        shadowOf(webView).pushEntryToHistory(host + "/gifs/a.gif");
        // With two entries, Back moves to the earlier page and the activity stays open.
        activity.onBackPressed();
        assertEquals(host + "/r/gifs/comments/x", webView.getUrl());
        assertFalse(activity.isFinishing());
        // With one entry left, Back closes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
