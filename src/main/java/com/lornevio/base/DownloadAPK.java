/*
 * Downloads a URL on a background thread into the app's external files directory, or the cache
 * directory when that is unavailable, while a ProgressDialog shows the percent done. The dialog's
 * context also decides where the file goes, so the dialog must be set before execute. When the
 * task ends the dialog is dismissed and DownloadResult gets the file, or null after a non-200
 * response or an IOException.
 */
package com.lornevio.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件（如令牌App的安装包）到App的外部文件目录，显示进度，结束后在主线程回调
 */
public class DownloadAPK extends AsyncTask<String, Integer, File> {
	private ProgressDialog pBar;
	private DownloadResult result;

	public interface DownloadResult {
		/** @param file 下载的文件，下载失败时为null */
		void onEnd(File file);
	}

	public DownloadAPK(ProgressDialog pBar, DownloadResult result) {
		this.pBar = pBar;
		this.result = result;
	}

	@Override
	protected File doInBackground(String... params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// Only 200 counts as success; any other status ends the task with null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.i("DownloadAPK", "GMLog_下载失败，HTTP " + conn.getResponseCode());
				return null;
			}
			Context context = pBar.getContext();
			File dir = context.getExternalFilesDir(null);
			// The file takes the URL's last path segment, e.g. a URL ending in /app-1.apk saves
			// app-1.apk; a URL with no path falls back to download.apk.
			String name = Uri.parse(params[0]).getLastPathSegment();
			File file = new File(dir != null ? dir : context.getCacheDir(), name != null ? name : "download.apk");
			// -1 when the server sends no length, in which case no progress is published.
			int total = conn.getContentLength();
			long done = 0;
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					done += n;
					if (total > 0) {
						// long arithmetic keeps done*100 from overflowing: 5,000,000 of 10,000,000
						// bytes gives 50.
						publishProgress((int) (done * 100 / total));
					}
				}
			}
			return file;
		} catch (IOException e) {
			Log.i("DownloadAPK", "GMLog_下载失败：" + e);
			return null;
		} finally {
			if (conn != null) {
				// Disconnect runs on success, early return and failure alike.
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		pBar.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(File file) {
		// Runs on the main thread; the dialog closes before the callback receives the file.
		pBar.dismiss();
		result.onEnd(file);
	}
}
