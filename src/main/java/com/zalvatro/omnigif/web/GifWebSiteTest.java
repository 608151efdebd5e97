/*
 * Simulates a GIF website for testing by serving slices of a fixed URL list instead of fetching
 * pages. Each loadMoreGifs call starts a thread that waits one second, advances the page counter,
 * appends the next four URLs as WebGif items to the shared list, and then reports the count
 * through onMoreGifsLoaded. Once mMaxPage loads have run, it reports code -1 at once.
 * refreshNewGifs never adds items: it waits one second on its own thread and reports zero new
 * gifs, or reports -2 without starting if a load thread is still alive. Starting a load interrupts
 * a running refresh, which then reports early.
 */
package com.zalvatro.omnigif.web;

import java.util.ArrayList;

public class GifWebSiteTest extends GifWebSite
{
    public final static String NAME = "TEST Gif WebSite";

    /**
     * Number of slices already served, incremented on the load thread: page 1 covers indices 0 to
     * 3, page 2 covers 4 to 7.
     */
    private int mCurrentPage = 0;
    /**
     * Cap checked before each load; with four items per load, eight pages reach at most index 31.
     */
    private int mMaxPage = 8;
    private static final int NUM_RESULTS_PER_LOAD = 4;
    /**
     * Appended to by the load thread and read through getCurrentGifCount and getWebGif; items are
     * only appended here, never removed.
     */
    private ArrayList<WebGif> mCurrentGifs = new ArrayList<WebGif>();

    /**
     * Kept so refreshNewGifs can tell whether a load is still alive.
     */
    private Thread mMoreGifLoadThrd;
    /**
     * Kept so loadMoreGifs can interrupt a refresh that is still sleeping.
     */
    private Thread mNewGifRefreshThrd;

    /**
     * Source for every WebGif this class creates, consumed in order, four entries per page.
     */
    public final static String [] imageUrls = {
            "http://33.media.tumblr.com/b7a5fbbcb8f9d52b1e6c23d35e28b68c/tumblr_naq4nioVme1tjo5lso1_250.gif",

            "http://gifus.ru/web/img/gif/prikoli/=GIFUS.RU=sel-nogu-4237.gif",
            "http://gifus.ru/web/img/gif/prikoli/=GIFUS.RU=smayli-budushego-4245.gif",

            "http://ww3.sinaimg.cn/bmiddle/62f87eb4jw1eczbwmmb2ng209307ex6p.gif",


            "http://att.newsmth.net/nForum/att/Picture/443421/err",
            "http://att.newsmth.net/nForum/att/Picture/443421/227",
            "http://att.newsmth.net/nForum/att/Picture/443482/308",
            "http://att.newsmth.net/nForum/att/Picture/443854/321",
            "http://att.newsmth.net/nForum/att/Picture/441616/200",

            "http://ww4.sinaimg.cn/bmiddle/62f87eb4jw1ecrj9lo5a5g207s073u0x.gif",

            "http://ww4.sinaimg.cn/bmiddle/6e7905a7jw1ecriguunb0g207s04ehc9.gif",
            "http://ww1.sinaimg.cn/bmiddle/6e7905a7jw1ecrf3viuwng209g064e81.gif",
            "http://ww2.sinaimg.cn/bmiddle/6e7905a7jw1ecrf3wd94og209g0641l0.gif",
            "http://ww3.sinaimg.cn/bmiddle/6e7905a7jw1ecrf3xy7bzg209g064hdv.gif",
            "http://ww1.sinaimg.cn/bmiddle/6e7905a7jw1ecrf3zyp38g209g064x6r.gif",
            "http://ww3.sinaimg.cn/bmiddle/6e7905a7jw1ecrf43ekc3g209g064qv8.gif",
            "http://ww1.sinaimg.cn/bmiddle/6e7905a7jw1ecrf46232rg208w0557wk.gif",
            "http://ww1.sinaimg.cn/bmiddle/6e7905a7jw1ecrf48dqvyg209g064kjo.gif",

            "http://25.media.tumblr.com/f69927f31acaa72378b51f3825350956/tumblr_mz9zyjvVtF1qdlh1io1_250.gif",
            "http://24.media.tumblr.com/a55a9fa47ccf03d84e8be5059ca43819/tumblr_mz9vr8Fq0J1qdlh1io1_400.gif",
            "http://25.media.tumblr.com/b18f13f47b06e3a61993a648550bcce2/tumblr_mz9vea5ciV1qdlh1io1_250.gif",
            "http://31.media.tumblr.com/f0f0e8d006580e79a889636a674879cd/tumblr_mz9eywRxHx1qdlh1io1_250.gif",

            "https://lh6.googleusercontent.com/-r22wrZxpSMg/UtYwsw8o6qI/AAAAAAABdj0/P5qWeXQf3KA/w426-h320/OMG%2Bthis%2Bguy%2Bis%2Blucky....gif",
            "https://lh3.googleusercontent.com/-fCVdANfS_Hw/UtYicfwnzUI/AAAAAAAAsrI/U9tR7gYxFvo/w426-h302/1405.gif",
            "https://lh4.googleusercontent.com/-JwPnnGaaZ4Y/UtYYMjhPgdI/AAAAAAAAJvE/dbSbKe3FAr8/w426-h239/65645645654.gif",
            "https://lh5.googleusercontent.com/-Z5NXEYFY7nQ/UtZpU8QhTzI/AAAAAAAAssg/FSMZPaHPo-U/w426-h240/1406.gif",
            "https://lh3.googleusercontent.com/-zeRYCjWMpHw/UtVcsBClwgI/AAAAAAABc40/_TG8_KWLXmw/w426-h428/Kitten+mistep+cute+and+funny+gif.gif",
            "https://lh5.googleusercontent.com/-17APR779oDU/UtV0YA-n4RI/AAAAAAAAJsE/a8jdVE7zNuU/w426-h261/8767676.gif",
            "https://lh4.googleusercontent.com/-Q43YXzfS8R4/UtTXZslNvXI/AAAAAAAAsmM/0Hgaw8w1yhk/w426-h348/1403.jpg",
            "https://lh4.googleusercontent.com/-Ob5X-5Yl6eE/UtTakL9X4-I/AAAAAAAAsm4/L9QKxak5tMc/w426-h348/1404.jpg",


            "https://lh4.googleusercontent.com/-uXzaK8FsaH4/UtOjB145e4I/AAAAAAAAsjI/PlhASJsZtkc/w426-h424/1402.gif",
            "https://lh3.googleusercontent.com/-tO_toFaNhHg/UtQQu_fv4uI/AAAAAAABcRk/Rh8-no0enj4/w426-h284/12.01.14+-+1.gif",
            "https://lh5.googleusercontent.com/-lMVtnyHZYVQ/UtQOrU7bKpI/AAAAAAACTJU/RBlrDb1a_Ks/w426-h273/1312218263_kia_stopmotion_finger_nail_art.gif",
            "https://lh3.googleusercontent.com/--6oBlo56uao/UtQl_41L0bI/AAAAAAAAJps/xJQpqbJCf-M/w426-h237/4656445645.gif",
            "https://lh5.googleusercontent.com/-_VUXVbBLpZY/UtNylPzB8iI/AAAAAAABqJI/vP9KQKBDMeE/w426-h390/427.gif",
            "https://lh3.googleusercontent.com/-JxRepaLJV90/Usr268cV_DI/AAAAAAAAKdk/2eSqQPwY6lE/w426-h240/science.gif",
            "https://lh6.googleusercontent.com/-lSzS5g5OTFo/UtKj3xtwwmI/AAAAAAABbm0/lFidBCw1J9I/w426-h315/goats-attacking-girl-funny-animated-gif-pictures.gif",


            "https://lh4.googleusercontent.com/-7h_-tcNQfls/UtNyU4etXXI/AAAAAAABqIk/BdXeoGDYFQU/w426-h249/426.gif",
            "https://lh3.googleusercontent.com/-rTUOywOdyIE/UtNN3ceKvOI/AAAAAAAAsiU/JEukoXxEmhY/w426-h240/1335.gif",

            "https://lh3.googleusercontent.com/-ZUQqW60jjIU/UtFnnI1R6kI/AAAAAAACSmI/_oSjbbOyr_Q/w426-h246/c1a22ab692ba094355da86ef096a5fb8.gif",
            "https://lh3.googleusercontent.com/-UoY7EVtbNBU/UtGvfgj7xHI/AAAAAAACSxU/alOMpu9pIkA/w426-h352/616115fd7fddb9db643a6f1dca544513.gif",

            "https://lh4.googleusercontent.com/-6HsR-ZnZ24M/UtDRzueRe1I/AAAAAAAAJkg/Nt5xiT9NQwI/s426/65464456.gif",
            "https://lh3.googleusercontent.com/-i23e4C2urNs/UtJlZGKQTgI/AAAAAAABp5M/fz52PSP5NvU/w426-h399/425.gif",



            "https://lh5.googleusercontent.com/-eYQ5R1bdP5I/UtGpOp8hzaI/AAAAAAACSvA/-NgGcQeohMo/w426-h238/2.gif",
            "https://lh4.googleusercontent.com/-wGBvxfvZX2g/UtDScnQVfWI/AAAAAAAAJmo/30UoZoaH5QU/w426-h314/756756756667.gif",
            "https://lh6.googleusercontent.com/-klzjD2DzWoE/UtIMXnk1M7I/AAAAAAAAsfs/4kcN55pI-iM/w426-h277/1341.gif",
            "https://lh4.googleusercontent.com/-Xj8aCE6qwL0/UtJlFeikQuI/AAAAAAABp4Q/nEWP1dxCvE4/w426-h237/423.gif",
            "https://lh3.googleusercontent.com/-D6E0hbV0dbg/UtEh9yUuC1I/AAAAAAABa4Y/2uU1stKXt-8/w426-h440/Those+mushrooms+really+work%E2%80%A6%EF%BB%BF.gif",
            "https://lh3.googleusercontent.com/-gpKft4QsAPM/UtDSO8ez8qI/AAAAAAAAJmU/jw2JuYvDfwY/w426-h240/657567555666.gif",
            "https://lh3.googleusercontent.com/-_BcoOxjBfyw/UtJlLNQMJGI/AAAAAAABp4o/sLcmbY_9YUw/w426-h281/424.gif",
            "https://lh4.googleusercontent.com/-8SB254lyM8w/UtE6mCQuxkI/AAAAAAAAseU/UwuoaIOtbWM/w426-h568/1340.jpg",
            "https://lh6.googleusercontent.com/-V4opocvYayY/Us-EayJDVYI/AAAAAAABZuo/-T3Lx8bWr6E/w426-h320/I%27ve+got+to+get+me+one+of+these%21.gif",

    };




    /**
     * Passes a zero max page to the base class; paging limits here come from mMaxPage instead.
     */
    public GifWebSiteTest()
    {
        super("TEST", "", 0);
    }

    /**
     * Counts only the items appended so far, so it grows by up to four each time a load thread
     * finishes.
     */
    @Override
    public int getCurrentGifCount() {
        if (mCurrentGifs == null)
            return 0;
        return mCurrentGifs.size();
    }

    /**
     * The index must be below getCurrentGifCount(); otherwise ArrayList.get throws
     * IndexOutOfBoundsException.
     */
    @Override
    public WebGif getWebGif(int index) {
        if (mCurrentGifs == null)
            return null;
        return mCurrentGifs.get(index);
    }



    @Override
    public void loadMoreGifs() {
        // Interrupt a still running refresh
        if (mNewGifRefreshThrd != null && mNewGifRefreshThrd.isAlive()) {
            // Interruption breaks the refresh thread out of its sleep, and its finally block still
            // reports a refresh of zero gifs.
            mNewGifRefreshThrd.interrupt();
        }

        // Checked on the calling thread before any thread starts, so once eight loads have
        // completed the caller gets code -1 immediately, with no delay.
        if (mCurrentPage >= mMaxPage) {
            onMoreGifsLoaded(0, -1, null);
            return;
        }

        mMoreGifLoadThrd = new Thread() {
            @Override
            public void run() {
                int num = 0;
                String errorMsg = null;

                try {
                    // Simulated latency; an interrupt only prints the trace and the load carries
                    // on.
                    sleep(1000);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Incremented before the bounds are computed: going from 2 to 3 gives indices 8 to
                // 11.
                mCurrentPage++;
                int loop_start = (mCurrentPage-1)*NUM_RESULTS_PER_LOAD;
                int loop_end = (mCurrentPage)*NUM_RESULTS_PER_LOAD;

                for (int i = loop_start; i < loop_end; i++) {
                    // Ends the slice once i reaches imageUrls.length - 1, so a late page may yield
                    // fewer than four items; num counts only those appended.
                    if (i >= imageUrls.length-1) {
                        break;
                    }
                    // The description carries the index, so each item's text differs.
                    WebGif gif = new WebGif(imageUrls[i], "WebGifDesc aaaaaaasdfsadfasdfafa" + i);
                    mCurrentGifs.add(gif);
                    num++;
                }

                // Runs on the load thread, not the caller's; errorMsg stays null, so a load here
                // reports code 0 with the number added.
                onMoreGifsLoaded(num, 0, errorMsg);
            }
        };

        mMoreGifLoadThrd.start();
    }

    @Override
    public void refreshNewGifs()
    {
        // Abort if a previous loading thread is still running
        if (mMoreGifLoadThrd != null && mMoreGifLoadThrd.isAlive())
        {
            // Code -2 tells the caller the refresh was refused because a load is still running.
            onNewGifsRefreshed(0, -2, null);
            return;
        }

        mNewGifRefreshThrd = new Thread() {
            @Override
            public void run() {
                try  {
                    // catch (Exception) also covers the InterruptedException raised when
                    // loadMoreGifs interrupts this sleep.
                    sleep(1000);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // Placed in finally so the refresh is reported even after an interrupt; it
                    // reports zero new gifs with code 0.
                    onNewGifsRefreshed(0, 0, null);
                }
            }
        };
        mNewGifRefreshThrd.start();
    }


}
