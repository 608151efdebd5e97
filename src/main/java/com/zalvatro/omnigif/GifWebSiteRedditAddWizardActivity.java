/*
 * Runs a wizard that previews a subreddit before subscribing to it. A click asks for a name
 * through TextInputDialog, and trySubreddit turns that name into the path /r/name/. It stops if
 * the factory already holds that path; otherwise it builds a RedditWebSite, hooks up loadHandler
 * and loads one listing page. showResult fills the preview list with the item titles and relabels
 * the button. A later click with a non-zero count stores the info in the local file, registers the
 * site with the factory and closes the activity.
 */
package com.zalvatro.omnigif;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvatro.omnigif.data.GifLocalSavedInfo;
import com.zalvatro.omnigif.web.GifWebSiteFactory;
import com.zalvatro.omnigif.web.RedditWebSite;

import java.util.ArrayList;

/**
 * Adds a subreddit: the user names it, its first listing page is loaded once and previewed, and
 * the subreddit is saved the way AddSubredditByNameActivity saves one.
 */
public class GifWebSiteRedditAddWizardActivity extends LicenseCheckActivity implements View.OnClickListener {

    private TextView outputText;
    private Button actionButton;
    private View previewRoot;
    private ListView previewList;
    /**
     * Set back to null when the subreddit is already saved, so the next click prompts again rather
     * than subscribing.
     */
    private RedditWebSite site;

    // The site reports on this handler: arg1 is the count, arg2 is 0 or a negative error status.
    private final Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showResult(msg.arg1, msg.arg2);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_gif_web_site_reddit_add_wizard);

        outputText = findViewById(ViewIds.txtWizardOutput);
        outputText.setText(StringResourceIds.reddit_search_subreddit_input_hint);
        actionButton = findViewById(ViewIds.btnWizardAction);
        actionButton.setText(StringResourceIds.start_adding_site);
        actionButton.setOnClickListener(this);
        previewRoot = findViewById(ViewIds.add_reddit_wizard_preview_root);
        previewList = findViewById(ViewIds.add_reddit_wizard_listview);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (site != null)
            site.setOnGifLoadedListener(null);
    }

    @Override
    public void onClick(View v) {
        // Once a try gave items the button subscribes; otherwise it asks for a subreddit again.
        if (site != null && site.getCurrentGifCount() > 0) {
            addSubreddit();
            return;
        }
        new TextInputDialog(this, getString(StringResourceIds.reddit_search_subreddit_title), "", new TextInputDialog.TextEntryListener() {
            @Override
            public void onTextEntered(String srName) {
                trySubreddit(srName.trim());
            }
        }).show();
    }

    private void trySubreddit(String srName) {
        // For the name pics this gives /r/pics/, which is the key compared against the sites
        // already saved.
        String baseUrl = "/r/" + srName + "/";
        // Hides any earlier preview at the start of each try, so an old list never shows next to a
        // new result or message.
        previewRoot.setVisibility(View.GONE);
        if (GifWebSiteFactory.isWebSiteAlreadySaved(baseUrl)) {
            site = null;
            outputText.setText(StringResourceIds.reddit_already_subscribed);
            return;
        }
        site = new RedditWebSite("Reddit.com/r/" + srName, baseUrl);
        // Reads the app-wide setting on every try, so the preview follows the current choice about
        // video links.
        site.setNonGifLinkEnabled(OmniApp.isRedditVideoLinkEnabled());
        site.setOnGifLoadedListener(loadHandler);
        outputText.setText(StringResourceIds.loading);
        // Stays disabled until showResult, so no second search or subscribe can start while a page
        // is loading.
        actionButton.setEnabled(false);
        site.loadMoreGifs();
    }

    private void showResult(int count, int status) {
        actionButton.setEnabled(true);
        if (status == 0 && count > 0) {
            ArrayList<String> titles = new ArrayList<>();
            // Titles are taken in the site's own order, so row n of the preview is item n.
            for (int i = 0; i < site.getCurrentGifCount(); i++)
                titles.add(site.getWebGif(i).Title);
            previewList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
            previewRoot.setVisibility(View.VISIBLE);
            // Shows, for example, "Reddit.com/r/pics : 25" for a page with 25 items.
            outputText.setText(site.info.name + " : " + count);
            actionButton.setText(StringResourceIds.reddit_subscribe);
        } else {
            // On failure the site is kept but its count is zero, so the next click prompts for a
            // name again.
            outputText.setText(StringResourceIds.reddit_subreddit_search_no_result);
            actionButton.setText(StringResourceIds.start_adding_site);
        }
    }

    private void addSubreddit() {
        GifLocalSavedInfo gifInfo = GifLocalSavedInfo.loadOrCreate(this);
        // Both times get the same instant, because the subreddit is being added for the first
        // time.
        site.info.lastModifyTime = site.info.createTime = System.currentTimeMillis();
        gifInfo.addOrUpdateGifWebSite(site.info);
        gifInfo.writeIntoFile(this);

        GifWebSiteFactory.addOrUpdateAddedGifWebSites(site);
        finish();
    }
}
