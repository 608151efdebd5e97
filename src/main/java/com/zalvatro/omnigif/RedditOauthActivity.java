/*
 * Runs a Reddit authorization page in a web view and watches for the redirect URL. An error in the
 * redirect opens a dialog. A redirect with the expected state value has its code exchanged for an
 * access token over OkHttp while a progress dialog is shown. On success the token is stored,
 * result 3001 is set and the activity finishes. Every error dialog finishes the activity once it
 * is confirmed.
 */
package com.zalvatro.omnigif;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.zalvatro.omnigif.web.RedditOauth;
import com.zalvatro.omnigif.web.reddit.Oauth;

import com.google.gson.Gson;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

public class RedditOauthActivity extends WebViewActivity {

    private ProgressDialog progressDialog;

    /**
     * Pressing the button finishes the activity, so any error shown here ends the authorization
     * flow.
     */
    private void showErrorDialog(String msg) {
        new AlertDialog.Builder(this)
                .setTitle("Failed to refresh access token")
                .setMessage(msg)
                .setPositiveButton(StringResourceIds.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RedditOauthActivity.this.finish();
                    }
                }).create().show();
    }

    /**
     * Intercepts the OAuth redirect URL; every redirect URL is treated as handled.
     */
    @Override
    protected boolean handleUrl(WebView webView, final String url) {
        // Only URLs that begin with the redirect URI are inspected; any other URL, or null,
        // returns false.
        if ((url != null) && url.startsWith(RedditOauth.REDIRECT_URI)) {
            Uri uri = Uri.parse(url);

            // The error parameter is checked before the state, so an error redirect shows its
            // dialog even when it also carries a matching state.
            if (uri.getQueryParameter("error") != null) {
                showErrorDialog(uri.getQueryParameter("error"));
            } else if ("OMNIGIF_REDDIT_OATH".equals(uri.getQueryParameter("state"))) {
                // Exchange the returned authorization code for an access token.
                String auth_code = uri.getQueryParameter("code");
                RedditOauth.getAccessTokenViaUserCredentialOath(auth_code, new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        // OkHttp calls back on its own thread; the dialogs are changed on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                showErrorDialog(e.toString() + " : " + e.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            // An error status carries no token.
                            if (!response.isSuccessful()) {
                                response.close();
                                // Throwing sends the status into the catch block below, which
                                // passes it on to onFailure. For example, a 401 reply shows a
                                // message that begins with "401".
                                throw new IOException(response.code() + " " + response.message());
                            }
                            String body = response.body().string();
                            Oauth newOauth = new Gson().fromJson(body, Oauth.class);
                            Log.d("RedditOauthActivity", "Refresh new user credential oauth token: " + newOauth.access_token);

                            RedditOauth.setUserCredentialOauth(newOauth);
                            progressDialog.dismiss();

                            // The caller receives result 3001 only on this success path.
                            RedditOauthActivity.this.setResult(3001);
                            RedditOauthActivity.this.finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Non-IO exceptions, such as a body Gson cannot parse, are wrapped so
                            // that every failure reaches the same dialog path.
                            onFailure(call, e instanceof IOException ? (IOException) e : new IOException(e));
                        }
                    }
                });
                // Shown after the request is queued; either callback dismisses it.
                progressDialog = ProgressDialog.show(this, null, "Refreshing access token...");
            }
            // Also returned when the state does not match, so such a redirect starts no token
            // request and shows no dialog.
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Close the activity instead of navigating back in the web view.
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        setTitle("Reddit Authentication"); // change our title.
    }
}
