/*
 * Shows a web page in an embedded WebView with JavaScript enabled, taking the URL from the
 * intent's data and the title from its "gif_title" extra. A chrome client drives the progress bar.
 * A view client hides the bar when the page finishes and sends every URL load through handleUrl,
 * which subclasses override to catch URLs. Pressing back steps through the page history before
 * leaving the activity.
 */
package com.zalvatro.omnigif;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

/**
 * A WebView based activity that loads the URL passed as the intent's data.
 */
public class WebViewActivity extends LicenseCheckActivity {
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Sub-classes override this to intercept URL loading; returns true when the URL was handled.
     */
    protected boolean handleUrl(WebView view, String url) {
        // Returning false lets the WebView load the URL itself.
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back moves through the WebView's history first, and the activity closes only once there
        // is no earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_web_view);
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressBar = findViewById(ViewIds.progressbar);

        webView = findViewById(ViewIds.webview);
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setWebViewClient(new PageLoadClient());
        webView.getSettings().setJavaScriptEnabled(true);

        Intent intent = getIntent();

        // If the extra is missing, the title is null.
        setTitle(intent.getStringExtra("gif_title"));
        Uri uri = intent.getData();
        // With no data, nothing is loaded and the view stays blank.
        if (uri != null) {
            webView.loadUrl(uri.toString());
        }
    }

    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Below 100 the bar is shown with the current value, for example 40; at 100 it is
            // hidden.
            if (newProgress < 100) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private class PageLoadClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // The bar is hidden again when the page finishes, whatever progress was last reported.
            progressBar.setVisibility(View.GONE);
        }

        /**
         * Delegates to handleUrl so that sub-classes can intercept URLs, e.g. an OAuth redirect.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, final String url) {
            // Returning true stops the WebView from loading the URL, and the decision is left to
            // handleUrl.
            return handleUrl(webView, url);
        }

    }
}
