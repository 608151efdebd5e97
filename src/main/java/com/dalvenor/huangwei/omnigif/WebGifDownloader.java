/*
 * Runs the download overlay for a web GIF picked in a site explorer. startDownload shows the
 * overlay and hides the explorer, then either uses the GIF's URL directly or first runs a
 * background page parse to find an .mp4 source link. URLs ending in mp4 go straight to the viewer;
 * other URLs are fetched by UrlFileDownloadTask, whose listener updates the progress text and
 * opens the viewer with the saved file path. mGifToDownload carries the current GIF across these
 * asynchronous steps. cancelDownloadAndHide cancels both tasks and shows the explorer again.
 */
package com.dalvenor.huangwei.omnigif;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.a.a.t;
import com.dalvenor.huangwei.omnigif.web.GifWebSite;
import com.dalvenor.huangwei.omnigif.web.WebGif;
import com.dalvenor.huangwei.util.GoogleAnalyticsHelper;
import com.dalvenor.huangwei.util.UrlFileDownloadTask;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class WebGifDownloader {
    private GfycatLinkParseTask mUrlParseTask;
    private WebGif mGifToDownload;
    protected GifBaseActivity mActivity;
    private GifWebSite mGifWebSite;
    private ViewGroup mContainer;
    private View mDownloadingViewRoot;
    private ImageView mDownloadingImage;
    private TextView mDownloadingTitle;
    private TextView mDownloadingProcess;
    private View mDownloadingPregressBar;
    private Button mCloseBtn;
    private UrlFileDownloadTask mDownloadFilesTask;

    protected GifWebSiteBaseExplorer mGifSiteExplorer;

    public WebGifDownloader(GifBaseActivity context, GifWebSite webSite, ViewGroup container, GifWebSiteBaseExplorer containerExplorer) {
        mActivity = context;
        mGifWebSite = webSite;
        mContainer = container;
        mGifSiteExplorer = containerExplorer;

        LayoutInflater inflater = context.getLayoutInflater();
        // Inflating with a container attaches the layout to it and returns the container, so the
        // overlay view itself has to be looked up afterwards.
        mDownloadingViewRoot = inflater.inflate(R.layout.web_gif_download_layout, container);
        mDownloadingViewRoot = mDownloadingViewRoot.findViewById(R.id.gif_site_downloading_view);
        // Returning true consumes every touch on the overlay, so taps are not passed to views
        // behind it.
        mDownloadingViewRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mDownloadingImage = (ImageView) mDownloadingViewRoot.findViewById(R.id.gif_site_downloading_image);
        mDownloadingTitle = (TextView) mDownloadingViewRoot.findViewById(R.id.gif_site_downloading_title);
        mDownloadingProcess = (TextView) mDownloadingViewRoot.findViewById(R.id.gif_site_downloading_process);
        mDownloadingPregressBar = mDownloadingViewRoot.findViewById(R.id.gif_site_downloading_processbar);
        mCloseBtn = (Button) mDownloadingViewRoot.findViewById(R.id.gif_site_downloading_closebtn);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDownloadAndHide();
            }
        });
    }

    public boolean isVisible() {
        return mDownloadingViewRoot.getVisibility() == View.VISIBLE;
    }

    public void cancelDownloadAndHide() {
        // INVISIBLE keeps the layout in place, and isVisible then reports false because it only
        // checks for VISIBLE.
        mDownloadingViewRoot.setVisibility(View.INVISIBLE);
        cancelCurrentDownloadTask();
        mGifSiteExplorer.setVisible(true);
    }

    public void destroy() {
        cancelDownloadAndHide();
        // After destroy the overlay is no longer in the container, so this object should not be
        // reused.
        mContainer.removeView(mDownloadingViewRoot);
    }

    private void cancelCurrentDownloadTask() {
        if(mUrlParseTask != null)
            mUrlParseTask.cancel(true);

        if(mDownloadFilesTask != null)
            mDownloadFilesTask.cancel(true);
    }

    public void startDownload(WebGif gif) {
        // The GIF is stored first, because both the parse result and startGifViewerActivity read
        // mGifToDownload later.
        mGifToDownload = gif;

        showDownloadUI(gif);

        if (!gif.needParseUrl) {
            downloadAndUpdateProgress(gif);
        } else {
            parseAndDownloadGif(gif);
        }
    }

    protected void showDownloadUI(WebGif gif) {
        mGifSiteExplorer.setVisible(false);
        mDownloadingViewRoot.setVisibility(View.VISIBLE);
        mDownloadingViewRoot.requestFocus();
        mDownloadingPregressBar.setVisibility(View.VISIBLE);
        t.a(mActivity)
                .a(gif.getThumbnailUrl())
                .b(R.drawable.file_type_gif)
                .a(mDownloadingImage);
        // An empty title hides the title view instead of showing blank text.
        if (gif.Title.length() == 0) {
            mDownloadingTitle.setVisibility(View.INVISIBLE);
        } else {
            mDownloadingTitle.setText(gif.Title);
            mDownloadingTitle.setVisibility(View.VISIBLE);
        }
    }

    protected void downloadAndUpdateProgress(WebGif gif) {
        mDownloadingProcess.setText(mActivity.getString(R.string.downloading));

        // Any earlier file download is cancelled, so at most one download task is tracked at a
        // time.
        if(mDownloadFilesTask != null ) {
            mDownloadFilesTask.cancel(true);
            mDownloadFilesTask = null;
        }

        // A URL ending in mp4 is handed to the viewer without downloading, along with its
        // thumbnail URL. Parsed links always land here, because onPostExecute only continues with
        // links that end in mp4.
        if(gif.Url.endsWith("mp4")) {
            startGifViewerActivity(gif.Url, gif.getThumbnailUrl());
        } else {
            mDownloadFilesTask = new UrlFileDownloadTask(mActivity, mUrlFileDownloadListener);
            // The task gets the URL, title and type, in that order.
            mDownloadFilesTask.execute(gif.Url, gif.Title, gif.Type);
        }
    }

    private UrlFileDownloadTask.IUrlFileDownloadListener mUrlFileDownloadListener = new UrlFileDownloadTask.IUrlFileDownloadListener() {
        @Override
        public void onUpdateProgress(String progressText) {
            mDownloadingProcess.setText(progressText);
        }

        @Override
        public void onDownloadFinished(String filePath) {
            mDownloadingPregressBar.setVisibility(View.INVISIBLE);
            // A null path means the download failed; the failure text replaces the progress text,
            // and focus moves to the close button.
            if(filePath != null)
                startGifViewerActivity(filePath, "");
            else {
                String failedMsg = mActivity.getString(R.string.download_failed);
                OmniApp.showSnackBarMsg(mDownloadingViewRoot, failedMsg, true);
                mDownloadingProcess.setText(failedMsg);
                mCloseBtn.requestFocus();
            }
        }
    };

    protected void parseAndDownloadGif(WebGif gif) {
        if(mUrlParseTask != null)
            mUrlParseTask.cancel(true);

        // A fresh task is created on every call, because an AsyncTask instance can only be
        // executed once.
        mUrlParseTask = new GfycatLinkParseTask();
        mUrlParseTask.execute(gif.Url);
    }

    private class GfycatLinkParseTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            mDownloadingProcess.setText(mActivity.getString(R.string.parsing));
        }

        @Override
        protected String doInBackground(String... params) {
            String link = params[0];
            String realLink = null;

            try {
                // The page is fetched with an 8 second timeout and a desktop browser user agent.
                // Only the first source element whose src ends in .mp4 is used; if there is none,
                // get(0) throws, and the catch leaves the result null.
                Document doc = Jsoup.connect(link).timeout(8000).userAgent("Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.131 Safari/537.36").get();
                Elements videoLink = doc.select("source[src$=.mp4]");
                realLink = videoLink.get(0).attr("src");
            } catch (Exception e) {
                GoogleAnalyticsHelper.reportException("Parse gfycat URL failed : " + e.getMessage(), false);
                e.printStackTrace();
            }

            return realLink;
        }

        @Override
        protected void onPostExecute(String link) {

            if(link == null || !link.endsWith("mp4")) {
                String failedMsg = mActivity.getString(R.string.parsing_failed);
                OmniApp.showSnackBarMsg(mDownloadingViewRoot, failedMsg, true);
                mDownloadingProcess.setText(failedMsg);
                mCloseBtn.requestFocus();
            } else {
                if(link.startsWith("http://") || link.startsWith("https://"))
                    mGifToDownload.Url = link;
                else
                    mGifToDownload.Url = "http:" + link;

                // Clearing the flag means that starting this same GIF again skips parsing and uses
                // the resolved link.
                mGifToDownload.needParseUrl = false;
                downloadAndUpdateProgress(mGifToDownload);
            }
        }
    }

    private void startGifViewerActivity(String filePath, String thumbnail) {

        // The site's save directory name is passed along, so the viewer knows where downloaded
        // content belongs.
        OmniApp.instance().startGifViewerActivityForDownloadedContent(mActivity, filePath, thumbnail, mGifToDownload.Title, mGifWebSite.getSaveDirectoryPathName());

        mGifSiteExplorer.setVisible(true);

        //Hide the downloader UI after half a second.
        Handler handler = new Handler();
        // The explorer is shown at once, but the overlay is hidden only after the delay; the
        // Handler posts to the calling thread's looper.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mDownloadingViewRoot.setVisibility(View.INVISIBLE);
            }
        }, 500);
    }

    public View getDownloadViewRoot() {
        return mDownloadingViewRoot;
    }
}
