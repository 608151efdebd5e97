/*
 * Lets the user add a subreddit by typing its name. A button click starts a background thread that
 * fetches the subreddit's about data and parses it with Gson. It then either shows an error toast,
 * or saves a new Reddit site entry and closes the screen. The worker never touches views directly:
 * the progress dialog, the toasts and the saving are posted to the UI thread through
 * runOnUiThread. The verifyThread field allows only one verification at a time.
 */
package com.zalvatro.omnigif;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.zalvatro.omnigif.data.GifLocalSavedInfo;
import com.zalvatro.omnigif.data.GifWebSiteInfo;
import com.zalvatro.omnigif.web.GifWebSiteFactory;
import com.zalvatro.omnigif.web.RedditOauth;
import com.zalvatro.omnigif.web.RedditWebSite;
import com.zalvatro.omnigif.web.reddit.SubRedditInfoPack;

public class AddSubredditByNameActivity extends LicenseCheckActivity implements View.OnClickListener {

  private class VerifySubredditThread extends Thread {

    @Override
    public void run() {
      try {
        showVerifyingDialog();
        String srName = subredditNameInput.getText().toString();
        // The URL is the host followed by /r/<name>/about, with the name inserted as typed; for
        // example, the name gifs gives <host>/r/gifs/about.
        String data = RedditWebSite.sendHttpRequest(String.format("%s/r/%s/about", OmniApp.getRedditHost(RedditOauth.REDDIT_OAUTH_HOST), srName));
        SubRedditInfoPack srp = new com.google.gson.Gson().fromJson(data, SubRedditInfoPack.class);
        // A response without data, id or url counts as a missing subreddit rather than as an
        // error.
        if ((srp.data == null) || (srp.data.id == null) || (srp.data.url == null)) {
          showToast(String.format("Subreddit [%s] does not exist!", srName));
        } else {
          addSubreddit(srName);
        }
      } catch (final Exception e) {
        e.printStackTrace();
        showToast("Something wrong happened, please try again. " + e.toString());
      } finally {
        // Runs on both paths, so the verifying dialog is closed whatever the outcome.
        dismissProgressDialog();
      }
    }
  }

  private ProgressDialog progressDialog;
  private EditText subredditNameInput;

  private VerifySubredditThread verifyThread;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_add_subreddit_by_name);
    Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
    setSupportActionBar(toolbar);
    androidx.appcompat.app.ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ab.setDisplayHomeAsUpEnabled(true);
    }

    subredditNameInput = (EditText) findViewById(ViewIds.edittext_subreddit_name);
    findViewById(ViewIds.button_add_gifsite).setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    // A new thread starts only if none exists yet or the previous one has finished; a click during
    // verification just shows a toast.
    if ((verifyThread == null) || !verifyThread.isAlive()) {
      verifyThread = new VerifySubredditThread();
      verifyThread.start();
    } else {
      showToast("Working in progress, wait...");
    }
  }

  private void showVerifyingDialog() {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        progressDialog = ProgressDialog.show(AddSubredditByNameActivity.this, null, "Verifying subreddit " + subredditNameInput.getText().toString() + "...");
      }
    });
  }

  private void dismissProgressDialog() {
    // Queued after the show, so a dialog that was only queued to show is dismissed too.
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (progressDialog != null) {
          progressDialog.dismiss();
          progressDialog = null;
        }
      }
    });
  }

  private void showToast(final String message) {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(AddSubredditByNameActivity.this, message, Toast.LENGTH_LONG).show();
      }
    });
  }

  private void addSubreddit(final String srName) {
    this.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        // Loads the saved site list, or creates one, then adds or updates this subreddit's entry
        // and writes the list back to file before the factory is told about the site.
        GifLocalSavedInfo gifInfo = GifLocalSavedInfo.loadOrCreate(AddSubredditByNameActivity.this);

        GifWebSiteInfo srInfo = new GifWebSiteInfo();
        srInfo.className = RedditWebSite.class.getName();
        // For the name gifs, this gives the name Reddit.com/r/gifs and the base URL /r/gifs/.
        srInfo.name = "Reddit.com/r/" + srName;
        srInfo.baseUrl = "/r/" + srName + "/";
        // Creation and modification times get the same current millisecond value.
        srInfo.lastModifyTime = srInfo.createTime = System.currentTimeMillis();
        gifInfo.addOrUpdateGifWebSite(srInfo);
        gifInfo.writeIntoFile(AddSubredditByNameActivity.this);

        GifWebSiteFactory.addOrUpdateAddedGifWebSites(new RedditWebSite(srInfo.name, srInfo.baseUrl));
        // Closes the screen only after a successful add; on failure the user stays and can edit
        // the name.
        finish();
      }
    });
  }
}
