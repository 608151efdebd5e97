/*
 * Overlay panel that takes a WebGif from a site page to a saved item. begin shows the thumbnail
 * and title, then either uses the known URL or first scrapes the page with Jsoup for an .mp4
 * source. A URL ending in mp4 goes straight to OmniApp.startPlaylistFromWebItem; any other URL is
 * downloaded by UrlFileDownloadTask, and the downloaded file's path is used when the task
 * completes. While showing, the panel swallows touches and hides the host's refresh control. hide
 * and remove cancel both tasks and restore refresh.
 */
package com.zalvatro.omnigif;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalvatro.omnigif.web.GifWebSite;
import com.zalvatro.omnigif.web.WebGif;

import app.download.Analytics;
import app.download.UrlFileDownloadTask;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

public class WebGifDownloadView {

    /**
     * Fetches the page at params[0] and returns the src of the first source element whose src ends
     * in .mp4. Any failure, including the case where no element matches and get(0) throws, is
     * logged and returns null.
     */
    private class VideoUrlParser extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            org.jsoup.nodes.Document doc;
            try {
                // Uses an 8-second connection timeout and sends a desktop browser user-agent
                // string.
                doc = Jsoup.connect(params[0]).timeout( 8 * 1000 ).userAgent( "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.131 Safari/537.36" ).get();
                Elements allLinks = doc.select("source[src$=.mp4]" );
                String url = allLinks.get(0).attr( "src" );
                return url;
            } catch (Exception ex) {
                Analytics.logMessage("Parse simple video URL failed : " + ex.getMessage(), false);
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String url) {
            if (url != null && url.endsWith("mp4")) {
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    gif.Url = url;
                } else {
                    gif.Url = "http:" + url;
                }
                // Clears the flag so a later begin with the same gif skips parsing.
                gif.needParseUrl = false;
                // The URL now ends in mp4, so startDownload hands it straight to saveGif.
                startDownload(gif);
            } else {
                String errMsg = activity.getString(StringResourceIds.parsing_failed);
                OmniApp.makeSnackbar(rootView, errMsg, true);
                processText.setText(errMsg);
                closeButton.requestFocus();
            }
        }

        @Override
        protected void onPreExecute() {
            processText.setText(activity.getString(StringResourceIds.parsing));
        }
    }

    protected LicenseCheckActivity activity;
    private ViewGroup container;
    private GifWebSite site;
    private WebGif gif;
    private View rootView;
    private ImageView thumbnail;
    private TextView processText;
    private TextView titleView;
    private View progressBar;
    private Button closeButton;
    private VideoUrlParser parseTask;
    private UrlFileDownloadTask downloadTask;
    protected SiteExploreView host;

    public WebGifDownloadView(LicenseCheckActivity activity, GifWebSite site, ViewGroup container, SiteExploreView host) {
        this.activity = activity;
        this.site = site;
        this.container = container;
        this.host = host;

        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // Inflating with a root attaches the layout to container and returns container, so
        // findViewById finds the panel inside it.
        rootView = layoutInflater.inflate(LayoutIds.web_gif_download_layout, container).findViewById(ViewIds.gif_site_downloading_view);
        // Consumes every touch so that taps do not reach the views underneath the panel.
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        thumbnail = rootView.findViewById(ViewIds.gif_site_downloading_image);
        titleView = rootView.findViewById(ViewIds.gif_site_downloading_title);
        processText = rootView.findViewById(ViewIds.gif_site_downloading_process);
        progressBar = rootView.findViewById(ViewIds.gif_site_downloading_processbar);
        closeButton = rootView.findViewById(ViewIds.gif_site_downloading_closebtn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    /**
     * Cancels both tasks with interruption. The references are kept, and later starts replace
     * them.
     */
    private void cancelTasks() {
        if (parseTask != null) {
            parseTask.cancel(true);
        }
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
    }

    private UrlFileDownloadTask.UrlFileDownloadListener downloadCallback = new UrlFileDownloadTask.UrlFileDownloadListener() {

        @Override
        public void onDownloadProgress(String message) {
            processText.setText(message);
        }

        @Override
        public void onDownloadComplete(String filePath) {
            // The progress bar is hidden on both success and failure.
            progressBar.setVisibility(View.INVISIBLE);
            if (filePath != null) {
                // A downloaded file has no separate thumbnail URL, so an empty string is passed.
                saveGif(filePath, "");
            } else {
                String errMsg = activity.getString(StringResourceIds.download_failed);
                OmniApp.makeSnackbar(rootView, errMsg, true);
                processText.setText(errMsg);
                closeButton.requestFocus();
            }
        }
    };

    private void saveGif(String filePath, String thumbnailUrl) {
        OmniApp.getInstance().startPlaylistFromWebItem(activity, filePath, thumbnailUrl, gif.Title, site.getSaveDirectoryPathName());
        host.setRefreshVisible( true );
        // The panel hides 500 ms later while the refresh control comes back at once. new Handler()
        // binds to the looper of the calling thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rootView.setVisibility(View.INVISIBLE);
            }
        }, 500);
    }

    public void hide() {
        rootView.setVisibility( View.INVISIBLE );
        cancelTasks();
        host.setRefreshVisible( true );
    }

    public void remove() {
        hide();
        container.removeView(rootView);
    }

    protected void startDownload(WebGif gif) {
        processText.setText(activity.getString(StringResourceIds.downloading));
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
        // An mp4 link is not downloaded here; the URL itself is passed to saveGif as the path,
        // together with the gif's thumbnail URL.
        if (gif.Url.endsWith("mp4")) {
            saveGif(gif.Url, gif.getThumbnailUrl());
        } else {
            downloadTask = new UrlFileDownloadTask(activity, downloadCallback);
            // The task receives the URL, title and type in that order.
            downloadTask.execute(gif.Url, gif.Title, gif.Type);
        }
    }

    public boolean isShowing() {
        return rootView.getVisibility() == View.VISIBLE;
    }

    protected void startParsing(WebGif gif) {
        // Any earlier parse is cancelled before a new one starts.
        if (parseTask != null) {
            parseTask.cancel(true);
        }
        parseTask = new VideoUrlParser();
        parseTask.execute(gif.Url);
    }

    protected void showGifInfo(WebGif gif) {
        host.setRefreshVisible( false );
        rootView.setVisibility(View.VISIBLE);
        rootView.requestFocus();
        progressBar.setVisibility(View.VISIBLE);

        // Glide ties the load to the thumbnail view and shows the GIF file icon if the load fails.
        Glide.with(thumbnail).load(gif.getThumbnailUrl()).error(DrawableIds.file_type_gif).centerCrop().into(thumbnail);
        // An empty title hides the title view. A null title would throw here.
        if (gif.Title.length() == 0) {
            titleView.setVisibility(View.INVISIBLE);
        } else {
            titleView.setText(gif.Title);
            titleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the gif first, because the parser's callback and saveGif read this.gif.
     */
    public void begin(WebGif gif) {
        this.gif = gif;
        showGifInfo(gif);
        if (!gif.needParseUrl) {
            startDownload(gif);
        } else {
            startParsing(gif);
        }
    }
}
