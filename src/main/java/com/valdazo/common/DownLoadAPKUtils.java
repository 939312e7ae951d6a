/*
 * Runs as an IntentService, so onHandleIntent works off the main thread and handles queued intents
 * one at a time. The file goes to update.apk in the app's files, and only a download that finishes
 * without error reaches the install step.
 */
package com.valdazo.common;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads the APK at extra "path" into the app's files, then opens the package installer on it. */
public class DownLoadAPKUtils extends IntentService {
	private static final String TAG = "DownLoadAPKUtils";

	public DownLoadAPKUtils() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String path = intent == null ? null : intent.getStringExtra("path");
		// A missing or empty path ends the work silently.
		if (path == null || path.length() == 0) {
			return;
		}
		// The file name is the same every time, so each download overwrites the last one.
		File file = new File(getFilesDir(), "update.apk");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "download failed: " + conn.getResponseCode());
				return;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			conn.disconnect();
		} catch (Exception e) {
			Log.e(TAG, "download failed: " + path, e);
			return;
		}
		// The authority must match a FileProvider declared for this package, or getUriForFile
		// throws.
		Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(uri, "application/vnd.android.package-archive");
		// NEW_TASK is needed to start an activity from a service context; the read grant lets the
		// installer open the content Uri.
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(install);
	}
}
