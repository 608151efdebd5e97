package com.zalvatro.omnigif;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvatro.omnigif.data.GifLocalSavedInfo;
import com.zalvatro.omnigif.web.GifWebSite;
import com.zalvatro.omnigif.web.GifWebSiteFactory;
import com.zalvatro.omnigif.web.PageNumBasedGifWebSite;

import app.download.StringUtils;

/**
 * Adds a page-numbered GIF site, or a Tumblr blog when started with the extra "tumblr": the user
 * gives the base URL that the page number is appended to and a name, the first page is loaded
 * once, and the site is saved when that page gave GIFs.
 */
public class GifWebSiteAddWizardActivity extends LicenseCheckActivity implements View.OnClickListener {

    private boolean tumblr;
    private TextView outputText;
    private Button actionButton;
    private String baseUrl;
    private PageNumBasedGifWebSite site;

    // The site reports on this handler: arg1 is the count, arg2 is 0 or a negative error status.
    private final Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showResult(msg.arg1, msg.arg2, msg.obj);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_gif_web_site_add_wizard);
        tumblr = getIntent().getBooleanExtra("tumblr", false);

        outputText = findViewById(ViewIds.txtWizardOutput);
        outputText.setText(StringUtils.readRawResource(this, tumblr ? LayoutIds2.add_gif_site_tumblr_wizard : LayoutIds2.add_gif_site_wizard));
        actionButton = findViewById(ViewIds.btnWizardAction);
        actionButton.setText(StringResourceIds.start_adding_site);
        actionButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (site != null)
            site.setOnGifLoadedListener(null);
    }

    @Override
    public void onClick(View v) {
        // Once a try gave GIFs the button saves the site; otherwise it asks for the site again.
        if (site != null && site.getCurrentGifCount() > 0) {
            addSite();
            return;
        }
        new TextInputDialog(this, getString(StringResourceIds.input_base_url), "https://", new TextInputDialog.TextEntryListener() {
            @Override
            public void onTextEntered(String url) {
                if (!url.trim().startsWith("http")) {
                    Toast.makeText(GifWebSiteAddWizardActivity.this, StringResourceIds.base_url_must_start_with_http, Toast.LENGTH_LONG).show();
                    return;
                }
                baseUrl = url.trim();
                askName();
            }
        }).show();
    }

    private void askName() {
        new TextInputDialog(this, getString(StringResourceIds.input_blog_name), "", new TextInputDialog.TextEntryListener() {
            @Override
            public void onTextEntered(String name) {
                trySite(name.trim().isEmpty() ? Uri.parse(baseUrl).getHost() : name.trim());
            }
        }).show();
    }

    private void trySite(String name) {
        site = new PageNumBasedGifWebSite(name, baseUrl,
                tumblr ? GifWebSite.DEFAULT_TUMBLR_GIF_IFRAME_SELECTOR : null, PageNumBasedGifWebSite.DEFAULT_MAX_PAGE);
        site.setOnGifLoadedListener(loadHandler);
        outputText.setText(StringResourceIds.loading);
        actionButton.setEnabled(false);
        site.loadMoreGifs();
    }

    private void showResult(int count, int status, Object error) {
        actionButton.setEnabled(true);
        StringBuilder text = new StringBuilder(site.info.name).append('\n').append(site.getLastLoadedPageUrl()).append("\n\n");
        if (status == 0 && count > 0) {
            text.append(count).append(" GIFs\n");
            for (int i = 0; i < site.getCurrentGifCount(); i++)
                text.append(site.getWebGif(i).Url).append('\n');
            actionButton.setText(StringResourceIds.alright_add_this_site);
        } else {
            text.append(getString(StringResourceIds.no_more_gif_loaded_try_again));
            if (error != null)
                text.append('\n').append(error);
            actionButton.setText(StringResourceIds.start_adding_site);
        }
        outputText.setText(text);
    }

    private void addSite() {
        GifLocalSavedInfo gifInfo = GifLocalSavedInfo.loadOrCreate(this);
        site.info.lastModifyTime = site.info.createTime = System.currentTimeMillis();
        gifInfo.addOrUpdateGifWebSite(site.info);
        gifInfo.writeIntoFile(this);

        GifWebSiteFactory.addOrUpdateAddedGifWebSites(site);
        finish();
    }
}
