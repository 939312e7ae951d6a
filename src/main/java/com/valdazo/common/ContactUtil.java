/*
 * Each public method picks one kind array and passes it to exists, insert or update, which build
 * the provider query from it, so a kind needs the same layout everywhere. exists and insert act on
 * the provider at once, while update only appends an operation to the caller's list, which the
 * caller must apply as a batch. The photo methods first fetch the image bytes over HTTP and do
 * nothing if that fails.
 */
package com.valdazo.common;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Reads and writes the data rows of one raw contact (the id passed in) in the contacts provider.
 * A kind is {mimetype, value column, then column/value pairs that tell the row apart}.
 */
public class ContactUtil {
	/**
	 * Every kind array has an even length (2, 4, 6 or 10 entries), which selection, selectionArgs
	 * and insert rely on to pair each column with its value.
	 */
	private static final String[] GIVEN_NAME = {StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME};
	private static final String[] MOBILE = {Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE)};
	private static final String[] PHONE = {Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, Phone.TYPE, String.valueOf(Phone.TYPE_WORK)};
	private static final String[] QQ = {Im.CONTENT_ITEM_TYPE, Im.DATA, Im.PROTOCOL, String.valueOf(Im.PROTOCOL_QQ)};
	/**
	 * WeChat has no built-in IM protocol, so it is stored as a custom-protocol row, told apart
	 * from other custom ones by its CUSTOM_PROTOCOL value.
	 */
	private static final String[] WECHAT = {Im.CONTENT_ITEM_TYPE, Im.DATA, Im.PROTOCOL, String.valueOf(Im.PROTOCOL_CUSTOM),
			Im.CUSTOM_PROTOCOL, "WeChat"};
	// the md5 of the tutor photo, read back by MarketingActivity.getContactFieldValueOfCustomIm
	private static final String[] MY_IM = {Im.CONTENT_ITEM_TYPE, Im.DATA, Im.TYPE, "0", Im.LABEL, "MyIm",
			Im.PROTOCOL, "-1", Im.CUSTOM_PROTOCOL, "MyIm"};
	private static final String[] PHOTO = {Photo.CONTENT_ITEM_TYPE, Photo.PHOTO};

	public static boolean exsitGivenName(Context context, String id) { return exists(context, id, GIVEN_NAME); }
	public static boolean exsitMobile(Context context, String id) { return exists(context, id, MOBILE); }
	public static boolean exsitPhone(Context context, String id) { return exists(context, id, PHONE); }
	public static boolean exsitQq(Context context, String id) { return exists(context, id, QQ); }
	public static boolean exsitWeChat(Context context, String id) { return exists(context, id, WECHAT); }
	public static boolean exsitMyIm(Context context, String id) { return exists(context, id, MY_IM); }
	public static boolean exsitPhoto(Context context, String id) { return exists(context, id, PHOTO); }

	public static void insertGivenName(Context context, String id, String value) { insert(context, id, GIVEN_NAME, value); }
	public static void insertMobile(Context context, String id, String value) { insert(context, id, MOBILE, value); }
	public static void insertPhone(Context context, String id, String value) { insert(context, id, PHONE, value); }
	public static void insertQq(Context context, String id, String value) { insert(context, id, QQ, value); }
	public static void insertWeChat(Context context, String id, String value) { insert(context, id, WECHAT, value); }
	public static void insertMyIm(Context context, String id, String value) { insert(context, id, MY_IM, value); }

	public static void updateGivenName(String id, String value, ArrayList<ContentProviderOperation> ops) { update(id, GIVEN_NAME, value, ops); }
	public static void updateMobile(String id, String value, ArrayList<ContentProviderOperation> ops) { update(id, MOBILE, value, ops); }
	public static void updatePhone(String id, String value, ArrayList<ContentProviderOperation> ops) { update(id, PHONE, value, ops); }
	public static void updateQq(String id, String value, ArrayList<ContentProviderOperation> ops) { update(id, QQ, value, ops); }
	public static void updateWeChat(String id, String value, ArrayList<ContentProviderOperation> ops) { update(id, WECHAT, value, ops); }
	public static void updateMyIm(String id, String value, ArrayList<ContentProviderOperation> ops) { update(id, MY_IM, value, ops); }

	/** Downloads the photo at url (the caller runs on a worker thread) and stores it as the contact photo. */
	public static void insertPhoto(Context context, String id, String url) {
		byte[] photo = download(url);
		if (photo != null) {
			insert(context, id, PHOTO, photo);
		}
	}

	public static void updatePhoto(Context context, String id, String url, ArrayList<ContentProviderOperation> ops) {
		byte[] photo = download(url);
		if (photo != null) {
			update(id, PHOTO, photo, ops);
		}
	}

	/**
	 * Takes every even index from 2 as a filter column and leaves out index 1, the value column;
	 * for MOBILE the result is RAW_CONTACT_ID=? AND MIMETYPE=? AND the Phone.TYPE column=?.
	 */
	private static String selection(String[] kind) {
		StringBuilder sb = new StringBuilder(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?");
		for (int i = 2; i < kind.length; i += 2) {
			sb.append(" AND ").append(kind[i]).append("=?");
		}
		return sb.toString();
	}

	private static String[] selectionArgs(String id, String[] kind) {
		// Two fixed arguments plus one per pair: MOBILE (4 entries) gives 3, namely id, the Phone
		// mimetype and TYPE_MOBILE as text; MY_IM (10) gives 6; GIVEN_NAME (2) gives just id and
		// mimetype.
		String[] args = new String[kind.length / 2 + 1];
		args[0] = id;
		args[1] = kind[0];
		// i walks the odd indices from 3, which hold the filter values, in the same order that
		// selection wrote their columns.
		for (int i = 3, j = 2; i < kind.length; i += 2, j++) {
			args[j] = kind[i];
		}
		return args;
	}

	private static boolean exists(Context context, String id, String[] kind) {
		Cursor c = context.getContentResolver().query(Data.CONTENT_URI, new String[]{Data._ID},
				selection(kind), selectionArgs(id, kind), null);
		// A null cursor from the provider counts as no row.
		if (c == null) {
			return false;
		}
		// Only the _ID column is requested, because the row count alone decides; duplicates still
		// give true.
		boolean ret = c.getCount() > 0;
		c.close();
		return ret;
	}

	private static void insert(Context context, String id, String[] kind, Object value) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, id);
		values.put(Data.MIMETYPE, kind[0]);
		// The filter pairs are written too, so the new row matches the selection that exists and
		// update use later.
		for (int i = 2; i < kind.length; i += 2) {
			values.put(kind[i], kind[i + 1]);
		}
		// A byte array is stored as a blob (the photo); anything else is cast to String.
		if (value instanceof byte[]) {
			values.put(kind[1], (byte[]) value);
		} else {
			values.put(kind[1], (String) value);
		}
		context.getContentResolver().insert(Data.CONTENT_URI, values);
	}

	private static void update(String id, String[] kind, Object value, ArrayList<ContentProviderOperation> ops) {
		// Nothing runs here. When the caller applies ops, the operation changes every row matching
		// the kind's selection, and none if no such row exists, which is why insert exists
		// alongside it.
		ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
				.withSelection(selection(kind), selectionArgs(id, kind))
				.withValue(kind[1], value)
				.build());
	}

	private static byte[] download(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Only the connect step is limited, to 6000 ms; the whole body is read into memory in
			// 8 KB chunks.
			conn.setConnectTimeout(6000);
			// A status other than 200 gives null, as does any exception, which is logged; callers
			// then write nothing.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			conn.disconnect();
			return out.toByteArray();
		} catch (Exception e) {
			Log.e("ContactUtil", "cannot fetch " + url, e);
			return null;
		}
	}
}
