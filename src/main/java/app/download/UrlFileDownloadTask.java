/*
 * Downloads the URL given as the first argument on a background thread into a file in the
 * activity's cache directory, and reports to a required listener. doInBackground opens the HTTP
 * connection with 8-second timeouts, clears the cache directory, and copies the body in 8 KB
 * chunks to a file whose path is built from the URL, title and suffix, publishing the running byte
 * count. onProgressUpdate turns that count into a percentage string using mTotalBytes and
 * mFileSize, which doInBackground sets before it publishes anything. onPostExecute passes the file
 * path, or null on failure, to the listener unless the task was cancelled.
 */
package app.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlFileDownloadTask extends AsyncTask<String, Long, String>{
    private static final String TAG = "UrlFileDownloadTask";

    /**
     * Used only to reach the cache directory and to build the output file path.
     */
    private Activity mActivity;

    private UrlFileDownloadListener mListener;
    public interface UrlFileDownloadListener {

        void onDownloadProgress(String progress);

        void onDownloadComplete(String filePath);
    }

    /**
     * The listener is checked after assignment, so the callbacks can call mListener without a null
     * check.
     */
    public UrlFileDownloadTask(Activity activity, UrlFileDownloadListener listener) {
        mActivity = activity;
        mListener = listener;
        if (mListener == null) {
            throw new IllegalArgumentException("UrlFileDownloadListener cannot be null");
        }
    }

    /**
     * Taken from Content-Length, so it is -1 when the server sends no length, and progress is then
     * never published.
     */
    private long mTotalBytes;
    private String mFileSize;
    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        InputStream input = null;
        FileOutputStream output = null;
        long startTime = 0L;
        try {
            startTime = System.currentTimeMillis();
            URL url = new URL(params[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(8_000);
            connection.connect();
            // Any status other than 200 returns null, which onPostExecute passes to
            // onDownloadComplete.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                return null;
            }

            mTotalBytes = connection.getContentLength();
            mFileSize = StringUtils.formatFileSize(mTotalBytes);
            input = connection.getInputStream();
            // The cache directory is cleared before the new file is created in it.
            FileUtils.clearDirectory(mActivity.getCacheDir());
            // With execute(url) both defaults apply; with execute(url, "cat") the title is "cat"
            // and the suffix stays "gif".
            String title = params.length >= 2 ? params[1] : "download";
            String suffix = (params.length >= 3) ? params[2] : "gif";
            File file = new File(FileUtils.cacheFilePath(mActivity, params[0], title, suffix));
            output = new FileOutputStream(file);

            byte data[] = new byte[8_192];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                if (isCancelled()) {
                    Log.i(TAG, "User canceled the downloading of " + url);
                    // The partially written file is still flushed and its path returned
                    break;
                }
                total += count;
                // Publishing only with a known length keeps the divisor in onProgressUpdate
                // positive.
                if (mTotalBytes > 0) {
                    publishProgress(total);
                }
                output.write(data, 0, count);
            }
            output.flush();
            // Elapsed milliseconds are logged only for downloads that were not cancelled.
            if (!isCancelled()) {
                Analytics.logEvent("WebGif", "Download", "finish", System.currentTimeMillis() - startTime);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            }
            catch (IOException ignored) {
            }
            // The connection is disconnected whether or not the streams closed cleanly.
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // A cancelled task never calls onDownloadComplete.
        if (!isCancelled()) {
            mListener.onDownloadComplete(result);
        }
    }

    @Override
    @SuppressLint("DefaultLocale")
    protected void onProgressUpdate(Long... progress) {
        if (!isCancelled()) {
            // Integer division truncates: 3,000 of 12,000 bytes gives 3000 * 100 / 12000 = 25,
            // shown as "25% / " followed by the formatted size.
            String info = mTotalBytes > 0 ? String.format("%d%% / %s",
                    progress[0] * 100 / mTotalBytes, mFileSize) : progress[0] + "%d bytes";
            mListener.onDownloadProgress(info);
        }
    }
}
