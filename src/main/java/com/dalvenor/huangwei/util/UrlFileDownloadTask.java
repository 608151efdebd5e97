/*
 * Downloads the file at a URL on a background thread and saves it under a path chosen by FileUtil,
 * passing progress messages and the saved path to a listener on the UI thread. doInBackground sets
 * fileLength and fileLengthStr, which onProgressUpdate then reads to format each message. Nothing
 * reaches the listener once the task is cancelled. The result is the absolute path, or null when
 * the server answers with anything other than 200 or any exception is thrown.
 */
package com.dalvenor.huangwei.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlFileDownloadTask extends AsyncTask<String, Long, String> {

	private static final String TAG = "UrlFileDownloadTask";
	private Activity mActivity;
	private long fileLength;
	private String fileLengthStr;
	private IUrlFileDownloadListener mDownloadListener;

	/**
	 * Throws IllegalArgumentException on a null listener, since both callbacks use it without
	 * checking.
	 */
	public UrlFileDownloadTask(Activity activity, IUrlFileDownloadListener downloadListener) {
		mActivity = activity;
		mDownloadListener = downloadListener;
		if (mDownloadListener == null) {
			throw new IllegalArgumentException("UrlFileDownloadListener cannot be null");
		}
	}

	@Override
	protected String doInBackground(String... args) {
		OutputStream outputStream = null;
		InputStream input = null;
		HttpURLConnection urlConnection = null;
		try {
			long st = System.currentTimeMillis();
			// args[0] is the URL. Optional args[1] and args[2] give the file name and extension,
			// which default to "download" and "gif".
			URL fileUrl = new URL(args[0]);
			urlConnection = (HttpURLConnection) fileUrl.openConnection();
			// Connecting and reading each give up after 8000 ms; a timeout is caught below and the
			// task returns null.
			urlConnection.setConnectTimeout(8000);
			urlConnection.setReadTimeout(8000);
			urlConnection.connect();

			// expect HTTP 200 OK, so we don't mistakenly save error report
			// instead of the file
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "Server returned HTTP " + urlConnection.getResponseCode() + " "
						+ urlConnection.getResponseMessage());
				return null;
			}
			// this will be useful to display download percentage
			// might be -1: server did not report the length
			fileLength = urlConnection.getContentLength();
			fileLengthStr = StringUtils.friendlyLengthDisplay(fileLength);

			// download the file
			input = urlConnection.getInputStream();

			// Empties the activity's cache directory before every download.
			FileUtil.clearDirFiles(mActivity.getCacheDir());
			String fileName = "download";
			if (args.length >= 2) {
				fileName = args[1];
			}
			String fileExt = "gif";
			if (args.length >= 3) {
				fileExt = args[2];
			}
			File outputFile = new File(FileUtil.getLocalSavingPathForWebGif(mActivity, args[0], fileName, fileExt));
			outputStream = new FileOutputStream(outputFile);

			byte data[] = new byte[1024 * 8];
			long downloaded = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				// stop if the task was cancelled
				if (isCancelled()) {
					Log.i(TAG, "User canceled the downloading of " + fileUrl);
					break;
				}
				downloaded += count;
				// publishing the progress....
				if (fileLength > 0) {
					publishProgress(downloaded);
				}
				outputStream.write(data, 0, count);
			}
			outputStream.flush();

			if (!isCancelled()) {
				// The time in milliseconds since the request began is reported only when the task
				// was not cancelled.
				GoogleAnalyticsHelper.reportEvent("WebGif", "Download", "finish", System.currentTimeMillis() - st);
			}
			return outputFile.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The streams are closed before the connection is disconnected; a failure to close is
			// ignored, so disconnect still runs.
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (input != null) {
					input.close();
				}
			} catch (IOException ignored) {
			}

			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return null;
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected void onProgressUpdate(Long... progress) {
		if (!isCancelled()) {
			String percent;
			if (fileLength > 0) {
				// Example: 4096 of 16384 bytes gives 4096*100/16384 = 25, shown as "25% / 16.00
				// KB". Multiplying before dividing keeps the integer result from truncating to 0.
				percent = String.format("%d%% / %s", progress[0] * 100L / fileLength, fileLengthStr);
			} else {
				percent = progress[0] + "%d bytes";
			}
			mDownloadListener.onUpdateProgress(percent);
		}
	}

	@Override
	protected void onPostExecute(String rtnPath) {
		if (!isCancelled()) {
			mDownloadListener.onDownloadFinished(rtnPath);
		}
	}

	public interface IUrlFileDownloadListener {
		public void onUpdateProgress(String percentMsg);

		public void onDownloadFinished(String outFile);
	}

}
