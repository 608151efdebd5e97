/*
 * Obtains and caches an application-only Reddit OAuth token shared by every caller in the process.
 * get() returns the cached Oauth while it reports itself valid. Otherwise it POSTs a form-encoded
 * installed-client grant with a device id to the access-token endpoint using HTTP Basic
 * credentials. It then parses the JSON reply into a new Oauth and caches it.
 */
package com.dalvenor.huangwei.omnigif.web;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import com.google.a.e;
import com.dalvenor.huangwei.omnigif.m;
import com.dalvenor.huangwei.omnigif.web.reddit.Oauth;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class RedditOauth
{
    private static final String TAG = "RedditOauth";

    private static final String REDDIT_API_OMNIGIF_APP_ID = "YOUR_REDDIT_APP_ID";
    private static final String REDDIT_API_OAUTH_URL = "https://www.reddit.com/api/v1/access_token";
    private static final String REDDIT_OAUTH_GRANT_TYPE = "grant_type";
    private static final String REDDIT_OAUTH_GRANT_TYPE_APP_ONLY = "https://oauth.reddit.com/grants/installed_client";
    private static final String REDDIT_OAUTH_DEVICE_ID = "device_id";

    /**
     * Shared cache; it is replaced on every refresh, including by an empty Oauth after a failure.
     */
    private static Oauth sOauth;

    /**
     * Never returns null: when any step fails, a default-constructed Oauth is cached and returned
     * instead.
     */
    @NonNull
    public static Oauth get()
    {
        if (sOauth != null && sOauth.isValid())
        {
            Log.d(TAG, "Use still valid oauth token");

            return sOauth;
        }

        try
        {
            String deviceId = m.P();

            URL url = new URL(REDDIT_API_OAUTH_URL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(8000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", RedditWebSite.REDDIT_USER_AGENT);
            // The Basic credentials are the app id followed by a colon and an empty password,
            // Base64-encoded without line breaks.
            connection.setRequestProperty("Authorization", "Basic " +
                    Base64.encodeToString((REDDIT_API_OMNIGIF_APP_ID + ":").getBytes(),
                            Base64.NO_WRAP));
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // Builds only a query string, so getEncodedQuery yields the URL-encoded form body
            // grant_type=...&device_id=....
            Uri build = new Uri.Builder()
                    .appendQueryParameter(REDDIT_OAUTH_GRANT_TYPE, REDDIT_OAUTH_GRANT_TYPE_APP_ONLY)
                    .appendQueryParameter(REDDIT_OAUTH_DEVICE_ID, deviceId)
                    .build();
            String query = build.getEncodedQuery();

            // The body is written and closed before connect() and getResponseCode(), which send
            // the request and read the status.
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            connection.connect();

            int HttpResult = connection.getResponseCode();

            // Any status other than 200 becomes an IOException and falls through to the catch.
            if (HttpResult != HttpURLConnection.HTTP_OK)
                throw new IOException(connection.getResponseMessage());

            StringBuilder sb = new StringBuilder();
            InputStreamReader in = new InputStreamReader(connection.getInputStream());
            BufferedReader br = new BufferedReader(in);
            String line;

            while ((line = br.readLine()) != null)
                sb.append(line);

            br.close();

            String result = sb.toString();
            sOauth = (new e()).a(result, Oauth.class);

            Log.d(TAG, "Refresh new oauth token");
        }
        catch (Exception e)
        {
            e.printStackTrace();

            sOauth = new Oauth();
        }

        return sOauth;
    }

}
