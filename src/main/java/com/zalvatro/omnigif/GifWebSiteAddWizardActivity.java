/*
 * Runs a small wizard that tests a page-numbered GIF site before saving it. A click chains text
 * prompts for the base URL and the name, plus the iframe selector for Tumblr, and then trySite
 * builds the site, points its load listener at loadHandler and loads one page. showResult reports
 * that page and relabels the button. The site field is the shared state: once its GIF count is
 * above zero, the next click calls addSite, which writes the site's info to the saved-info file,
 * registers the site with the factory and closes the activity.
 */
package com.zalvatro.omnigif;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zalvatro.omnigif.data.GifLocalSavedInfo;
import com.zalvatro.omnigif.web.GifWebSite;
import com.zalvatro.omnigif.web.GifWebSiteFactory;
import com.zalvatro.omnigif.web.PageNumBasedGifWebSite;

import app.download.StringUtils;

/**
 * Adds a page-numbered GIF site, or a Tumblr blog when started with the extra "tumblr": the user
 * gives the base URL that the page number is appended to, a name and, for Tumblr, the iframe
 * selector; the first page is loaded once, and the site is saved when that page gave GIFs.
 */
public class GifWebSiteAddWizardActivity extends LicenseCheckActivity implements View.OnClickListener {

    /**
     * Read once from the intent extra in onCreate. It picks the help text and decides whether a
     * selector prompt follows the name prompt.
     */
    private boolean tumblr;
    private TextView outputText;
    private Button actionButton;
    /**
     * Null until the first try and replaced on every new try. Its GIF count decides whether a
     * click saves the site or starts the prompts again.
     */
    private PageNumBasedGifWebSite site;

    // The site reports on this handler: arg1 is the count, arg2 is 0 or a negative error status.
    private final Handler loadHandler = new Handler() {
        // The no-argument Handler uses the looper of the thread that builds the activity, so
        // showResult can touch the views.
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
        outputText.setText(StringUtils.readRawResource(this, tumblr ? RawResourceIds.add_gif_site_tumblr_wizard : RawResourceIds.add_gif_site_wizard));
        actionButton = findViewById(ViewIds.btnWizardAction);
        actionButton.setText(StringResourceIds.start_adding_site);
        actionButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches loadHandler, so that a page which finishes loading after the activity is gone
        // is not reported to it.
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
        prompt(StringResourceIds.input_base_url, "https://", url -> {
            // Only the prefix is checked, so both http and https pass. Anything else shows a toast
            // and ends the chain without the name prompt.
            if (!url.startsWith("http")) {
                Toast.makeText(this, StringResourceIds.base_url_must_start_with_http, Toast.LENGTH_LONG).show();
                return;
            }
            // Suggests the host part of the entered URL as the name.
            prompt(StringResourceIds.input_blog_name, Uri.parse(url).getHost(), name -> {
                if (tumblr)
                    prompt(StringResourceIds.gif_site_config, GifWebSite.DEFAULT_TUMBLR_GIF_IFRAME_SELECTOR, selector -> trySite(name, url, selector));
                else
                    trySite(name, url, null);
            });
        });
    }

    /**
     * Asks for one line of text; the listener gets it trimmed when it is confirmed and not empty.
     */
    private void prompt(int title, String text, TextInputDialog.TextEntryListener listener) {
        final EditText editText = new EditText(this);
        editText.setSingleLine();
        editText.setText(text);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(editText)
                .setPositiveButton(StringResourceIds.confirm, (dialog, which) -> {
                    // Trimming comes before the empty check, so a blank entry closes the dialog
                    // without a callback. That ends the whole prompt chain, as Cancel does.
                    String entered = editText.getText().toString().trim();
                    if (!entered.isEmpty())
                        listener.onTextEntered(entered);
                })
                .setNegativeButton(StringResourceIds.cancel, null)
                .show();
    }

    private void trySite(String name, String baseUrl, String iframeSelector) {
        // A fresh site object is built on every try, so an earlier failed try leaves no pages
        // behind. The iframe selector is null outside the Tumblr flow.
        site = new PageNumBasedGifWebSite(name, baseUrl, iframeSelector, PageNumBasedGifWebSite.DEFAULT_MAX_PAGE);
        site.setOnGifLoadedListener(loadHandler);
        outputText.setText(StringResourceIds.loading);
        // The button stays disabled until showResult runs, so a second click cannot start another
        // load or a save while this one is running.
        actionButton.setEnabled(false);
        site.loadMoreGifs();
    }

    private void showResult(int count, int status, Object error) {
        actionButton.setEnabled(true);
        // The header shows the name and the page URL that was actually fetched, whether or not it
        // gave GIFs.
        StringBuilder text = new StringBuilder(site.info.name).append('\n').append(site.getLastLoadedPageUrl()).append("\n\n");
        // Success needs both a status of 0 and at least one GIF. The save label then appears, and
        // the next onClick sees a non-zero count and saves.
        if (status == 0 && count > 0) {
            text.append(count).append(" GIFs\n");
            for (int i = 0; i < site.getCurrentGifCount(); i++)
                text.append(site.getWebGif(i).Url).append('\n');
            actionButton.setText(StringResourceIds.alright_add_this_site);
        } else {
            text.append(getString(StringResourceIds.no_more_gif_loaded_try_again));
            // The message object, when there is one, is appended through its toString.
            if (error != null)
                text.append('\n').append(error);
            actionButton.setText(StringResourceIds.start_adding_site);
        }
        outputText.setText(text);
    }

    private void addSite() {
        GifLocalSavedInfo gifInfo = GifLocalSavedInfo.loadOrCreate(this);
        // Both times get the same instant, because the site is created and first changed at this
        // moment.
        site.info.lastModifyTime = site.info.createTime = System.currentTimeMillis();
        gifInfo.addOrUpdateGifWebSite(site.info);
        gifInfo.writeIntoFile(this);

        // The site is also registered with the factory, after its info has been written to the
        // file and before the activity closes.
        GifWebSiteFactory.addOrUpdateAddedGifWebSites(site);
        finish();
    }
}
