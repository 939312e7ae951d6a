package com.valdazo.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UploadUtil {

	/**
	 * The file path of a picked image, audio or video, for the "Filedata" upload. A content Uri
	 * whose provider gives no readable path is copied into the cache folder under its own name.
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		String name = "upload";
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				int display = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				path = data < 0 ? null : cursor.getString(data);
				name = display < 0 || cursor.getString(display) == null ? name : cursor.getString(display);
			}
			cursor.close();
		}
		if (path != null && new File(path).canRead()) {
			return path;
		}
		File file = new File(context.getCacheDir(), new File(name).getName());
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			return null;
		}
		return file.getPath();
	}
}
