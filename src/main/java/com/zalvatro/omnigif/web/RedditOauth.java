/*
 * Obtains and keeps the one Reddit OAuth token that the static sOauth field shares across the app.
 * get() sends a blocking POST for an installed-client grant with the device id, and it reuses the
 * parsed token until that token is no longer valid. Because the network I/O blocks, RedditWebSite
 * calls get() from its worker threads. The user flow trades an authorization code for a token
 * through OkHttp. setUserCredentialOauth then starts a refresh loop on the main looper, and each
 * successful refresh arms the loop again.
 */
package com.zalvatro.omnigif.web;

import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.zalvatro.omnigif.OmniApp;
import com.zalvatro.omnigif.web.reddit.Oauth;

import com.google.gson.Gson;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class RedditOauth {
    private static final String TAG = "RedditOauth";
    public static final String REDDIT_OMNIGIF_CLIENT_ID = "YOUR_REDDIT_CLIENT_ID";
    /**
     * Sent as the state value in AUTH_URL, and the authorization redirect returns it unchanged.
     */
    public static final String STATE = "OMNIGIF_REDDIT_OATH";
    /**
     * The same value must appear in AUTH_URL and in the code exchange body built in
     * getAccessTokenViaUserCredentialOath, or the exchange does not match the authorization.
     */
    public static final String REDIRECT_URI = "http://www.redirect.example/reddit_oath_redirect";
    public static final String REDDIT_OAUTH_GRANT_TYPE = "grant_type";
    public static final String REDDIT_OAUTH_DEVICE_ID = "device_id";
    private static Oauth sOauth = null;
    /**
     * Grant type for an app-only token with no user involved; it is always sent together with
     * device_id.
     */
    public static final String REDDIT_OAUTH_GRANT_TYPE_APP_ONLY = "https://oauth.reddit.com/grants/installed_client";
    // The hosts are read through OmniApp.getRedditHost, so that a run can point them elsewhere.
    public static final String REDDIT_HOST = "https://www.reddit.com";
    public static final String REDDIT_OAUTH_HOST = "https://oauth.reddit.com";
    public static final String REDDIT_ACCESS_TOKEN_URL = "/api/v1/access_token";
    /**
     * The three %s take the client id, STATE and REDIRECT_URI, in that order.
     */
    public static final String AUTH_URL = "https://www.reddit.com/api/v1/authorize.compact?" +
            "client_id=%s&response_type=code&state=%s&redirect_uri=%s&duration=permanent&scope=read";

    public static Oauth get() {
        // A cached token is reused until isValid fails, so a network round trip happens only on
        // the first call or after expiry.
        if (sOauth == null || !sOauth.isValid()) {
            try {
                String deviceUuid = OmniApp.getDeviceUuid();
                //To convert URL to HttpURLConnection obj:
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(OmniApp.getRedditHost(REDDIT_HOST) + REDDIT_ACCESS_TOKEN_URL).openConnection();
                // Each timeout is 8 seconds; a slow connect or read throws into the catch below.
                urlConnection.setReadTimeout(8000);
                urlConnection.setConnectTimeout(8000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("User-Agent", RedditWebSite.REDDIT_USER_AGENT);
                // Basic auth uses the client id with an empty password, "id:". NO_WRAP keeps the
                // header value free of line breaks, which the connection refuses.
                urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((REDDIT_OMNIGIF_CLIENT_ID + ":").getBytes(), Base64.NO_WRAP));
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                // The builder is used only to produce a percent-encoded form body, such as
                // "grant_type=...&device_id=...", not a URL.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter(REDDIT_OAUTH_GRANT_TYPE, REDDIT_OAUTH_GRANT_TYPE_APP_ONLY)
                        .appendQueryParameter(REDDIT_OAUTH_DEVICE_ID, deviceUuid);
                String query = builder.build().getEncodedQuery();

                // Writing the body before reading the response is what sends the POST content; the
                // response code is read only after this.
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // write query parameters to request
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                urlConnection.connect();

                // A non-200 status is thrown so that it shares the fallback path in the catch.
                if (urlConnection.getResponseCode() == 200) {

                    StringBuilder sb = new StringBuilder();
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    // readLine removes line breaks, which does not change the JSON that Gson
                    // parses.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();
                    String result = sb.toString();
                    // This replaces whatever was cached, including a user-credential token that
                    // has expired.
                    sOauth = new Gson().fromJson(result, Oauth.class);

                    Log.d(TAG, "Refresh new app only oauth token");
                } else {
                    throw new IOException(urlConnection.getResponseMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure (network, status or parse) leaves a default Oauth in place of the
                // old one, so the next call checks isValid on that object.
                sOauth = new Oauth();
            }
        } else {
            Log.d(TAG, "Use still valid oauth token");
        }

        return sOauth;
    }

    /**
     * Sends the authorization code asynchronously, and the raw response goes to the caller's
     * callback on an OkHttp thread. Nothing is parsed or stored here; the caller hands the result
     * to setUserCredentialOauth.
     */
    public static void getAccessTokenViaUserCredentialOath(String code, final Callback callback) {
        Log.d(TAG, "getAccessToken() called");

        OkHttpClient client = new OkHttpClient();
        final String client_cred = Base64.encodeToString((REDDIT_OMNIGIF_CLIENT_ID + ":").getBytes(), Base64.NO_WRAP);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.addHeader("User-Agent", "Sample App");
        requestBuilder.addHeader("Authorization", "Basic " + client_cred);
        requestBuilder.url(OmniApp.getRedditHost(REDDIT_HOST) + REDDIT_ACCESS_TOKEN_URL);
        // The code is placed into the body as received, and redirect_uri repeats REDIRECT_URI.
        final String postBody = "grant_type=authorization_code&code=" + code + "&redirect_uri=" + REDIRECT_URI;
        final RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), postBody);
        requestBuilder.post(body);
        final Request request = requestBuilder.build();

        client.newCall(request)
                .enqueue(callback);
    }

    /**
     * True only while the cached token came from the user flow and has not expired. Once get()
     * replaces it with an app-only token, this returns false.
     */
    public static boolean hasValidUserCredentialOauth() {
        return sOauth != null && sOauth.is_user_credential && sOauth.isValid();
    }

    private static void refreshAccessToken() {
        // This guard is what ends the refresh loop: an app-only token, or one with no refresh
        // token, is not refreshed or rescheduled.
        if (sOauth == null || !sOauth.is_user_credential || sOauth.refresh_token == null || sOauth.refresh_token.isEmpty()) {
            Log.e(TAG, "refreshAccessToken: not a valid access toaken to be refreshed");
            return;
        }

        OkHttpClient client = new OkHttpClient();
        final String client_cred = Base64.encodeToString((REDDIT_OMNIGIF_CLIENT_ID + ":").getBytes(), Base64.NO_WRAP);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.addHeader("User-Agent", "Sample App");
        requestBuilder.addHeader("Authorization", "Basic " + client_cred);
        requestBuilder.url(OmniApp.getRedditHost(REDDIT_HOST) + REDDIT_ACCESS_TOKEN_URL);
        final String postBody = "grant_type=refresh_token&refresh_token=" + sOauth.refresh_token;
        final RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), postBody);
        requestBuilder.post(body);
        final Request request = requestBuilder.build();

        client.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A failed call does not reschedule, so the refresh chain stops here.
                        Log.d(TAG, "onFailure: refresh access token failed");
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            // A non-success status closes the response and returns without
                            // rescheduling, which also ends the chain.
                            if (!response.isSuccessful()) {
                                Log.e(TAG, "onResponse: refresh access token failed, code = " + response.code());
                                response.close();
                                return;
                            }
                            String data = response.body().string();
                            JSONObject jo = new JSONObject(data);
                            String token = jo.optString("access_token");
                            // When expires_in is missing, the value falls back to 3600.
                            int expire_at = jo.optInt("expires_in", 3600);
                            Log.d(TAG, "Refreshed access Token, expire = " + expire_at);
                            // Updates the shared sOauth in place from the OkHttp callback thread.
                            sOauth.refresh(token, expire_at);
                            // Arms the next refresh from the new expiry, so the loop keeps going
                            // while refreshes succeed.
                            rescheduleTokenRefresh();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Delays by the token's remaining milliseconds. The Handler on the main looper only starts
     * refreshAccessToken, whose request then runs on OkHttp's thread. A delay of zero or less runs
     * the refresh as soon as the looper reaches it.
     */
    private static void rescheduleTokenRefresh() {
        long remaining_ms = sOauth.getExpireMs();
        Log.d(TAG, "reschedule token refresh after " + remaining_ms);
        new Handler(OmniApp.getInstance().getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshAccessToken();
            }
        }, remaining_ms/*ms*/);
    }

    /**
     * The oauth argument must be non-null. Each call posts its own delayed refresh for the token
     * it installs.
     */
    public static void setUserCredentialOauth(Oauth oauth) {
        sOauth = oauth;
        sOauth.is_user_credential = true;
        rescheduleTokenRefresh();
    }
}
