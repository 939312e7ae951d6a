// Part of the replacement of the app's HTTP backend (see StubServer): the state, seeded from stubs/server/data.json.
package com.valdazo.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The stand-in backend's state: the seed data file, what the app changes while the server runs, and the files it serves. */
final class Store {
	final JSONObject d;
	final Map<String, String> sessions = new HashMap<>();     // session key -> username
	final Map<String, byte[]> files = new HashMap<>();        // "/data/..." path -> bytes
	private int counter = 10000;

	Store(String dataFile) throws IOException, JSONException {
		d = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		if (!d.has("feedback")) d.put("feedback", new JSONArray());
		for (JSONObject s : all("sellers")) {
			String p = s.optBoolean("hasPhoto") ? "/data/seller/" + s.getString("sellerCode") + ".png" : "";
			s.put("photo", p);
			hold(p);
		}
		for (JSONObject s : all("shows")) {
			int type = s.getInt("mediumTypeId");
			String base = "/data/ugc/show/" + s.getString("id");
			showFiles(s, base + (type == 1 ? ".png" : type == 2 ? ".wav" : ".mp4"));
			hold(s.getString("url"));
		}
		for (JSONObject u : all("users")) {
			u.put("photo", "");
			if (!u.has("mobile")) u.put("mobile", "");
		}
		JSONObject home = d.getJSONObject("home");
		for (JSONObject ad : list(home.getJSONArray("listAd"))) hold(ad.getString("imageUrl"));
		hold(home.getString("urlThumbnailCustomerWeChatQrcode"));
		hold(home.getString("urlCustomerWeChatQrcode"));
		hold(d.getJSONObject("share").getString("shareLogoUrl"));
		hold(d.getJSONObject("version").getString("fileUrl"));
		hold("/data/ugc/show/134.mp4"); // the demo video VideoActivity plays (API.md §4)
	}

	/** Sets a show's file url and its two thumbnails, generating the thumbnails of audio and video. */
	void showFiles(JSONObject s, String url) throws JSONException {
		s.put("url", url);
		if (s.getInt("mediumTypeId") == 1) {
			s.put("urlThumbnail", url);
			s.put("urlThumbnailWithoutPlay", url);
		} else {
			String base = url.substring(0, url.lastIndexOf('.'));
			s.put("urlThumbnail", base + "_play.png");
			s.put("urlThumbnailWithoutPlay", base + "_t.png");
			hold(base + "_play.png");
			hold(base + "_t.png");
		}
	}

	/** Makes the file behind a seed path: a solid PNG, a short tone, an empty movie or a small package. */
	void hold(String path) {
		int q = path.indexOf('?');
		if (q >= 0) path = path.substring(0, q);
		if (!path.startsWith("/data/") || files.containsKey(path)) return;
		byte[] b = path.endsWith(".wav") ? wav() : path.endsWith(".mp4") ? mp4() : path.endsWith(".apk") ? apk() : png(path.hashCode());
		files.put(path, b);
	}

	// ---- records ----

	static List<JSONObject> list(JSONArray a) {
		List<JSONObject> r = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) r.add(a.optJSONObject(i));
		return r;
	}

	List<JSONObject> all(String name) {
		return list(d.optJSONArray(name));
	}

	JSONObject find(String name, String key, Object value) {
		for (JSONObject o : all(name))
			if (o.optString(key).equals(String.valueOf(value))) return o;
		return null;
	}

	void add(String name, JSONObject o) throws JSONException {
		d.getJSONArray(name).put(o);
	}

	void remove(String name, JSONObject o) throws JSONException {
		JSONArray a = d.getJSONArray(name), b = new JSONArray();
		for (int i = 0; i < a.length(); i++) if (a.get(i) != o) b.put(a.get(i));
		d.put(name, b);
	}

	String next() {
		return String.valueOf(++counter);
	}

	String newSession(String username) {
		String key = UUID.randomUUID().toString().replace("-", "");
		sessions.put(key, username);
		return key;
	}

	JSONObject seller(String code) {
		return code == null || code.isEmpty() ? null : find("sellers", "sellerCode", code);
	}

	JSONObject city(String id) {
		return find("cities", "cityId", id);
	}

	/** The city a place name names ("北京市" and "北京" both match), or null. */
	JSONObject cityByName(String name) {
		name = name.trim().replaceAll("市$", "");
		if (name.isEmpty()) return null;
		for (JSONObject c : all("cities"))
			if (c.optString("cityName").equals(name)) return c;
		return null;
	}

	String subjectName(String id) {
		for (JSONObject t : all("subjectCategories")) {
			for (JSONObject s : list(t.optJSONArray("subjects")))
				if (s.optString("subjectId").equals(id)) return s.optString("subjectName");
		}
		return "";
	}

	/** The category a subject belongs to, or "" */
	String subjectType(String id) {
		for (JSONObject t : all("subjectCategories"))
			for (JSONObject s : list(t.optJSONArray("subjects")))
				if (s.optString("subjectId").equals(id)) return t.optString("typeId");
		return "";
	}

	String blockName(String id) {
		for (JSONObject dd : all("districts"))
			for (JSONObject b : list(dd.optJSONArray("blocks")))
				if (b.optString("id").equals(id)) return b.optString("name");
		return "";
	}

	String name(String list, String idKey, String id, String nameKey) {
		JSONObject o = find(list, idKey, id);
		return o == null ? "" : o.optString(nameKey);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	static String md5(String s) {
		return md5(s.getBytes(StandardCharsets.UTF_8));
	}

	static String md5(byte[] b) {
		try {
			StringBuilder r = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(b)) r.append(String.format("%02x", x & 0xff));
			return r.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Great-circle distance in metres. */
	static double metres(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	// ---- generated files ----

	static byte[] png(int seed) {
		try {
			int rgb = 0x303030 | (seed & 0xC0C0C0), w = 96;
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
				for (int y = 0; y < w; y++) {
					z.write(0);
					for (int x = 0; x < w; x++) { z.write(rgb >> 16); z.write(rgb >> 8); z.write(rgb); }
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
			ByteArrayOutputStream hdr = new ByteArrayOutputStream();
			new DataOutputStream(hdr).writeInt(w);
			new DataOutputStream(hdr).writeInt(w);
			hdr.write(new byte[] {8, 2, 0, 0, 0});
			chunk(out, "IHDR", hdr.toByteArray());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream o = new DataOutputStream(out);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		o.writeInt(data.length);
		o.write(t);
		o.write(data);
		o.writeInt((int) crc.getValue());
	}

	/** One second of a 440 Hz tone, 8 kHz 8-bit mono WAV. */
	static byte[] wav() {
		int n = 8000;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int[] h = {0x46464952, 36 + n, 0x45564157, 0x20746d66, 16, 0x00010001, 8000, 8000, 0x00080001, 0x61746164, n};
		for (int v : h) for (int i = 0; i < 4; i++) out.write(v >> (8 * i));
		for (int i = 0; i < n; i++) out.write(128 + (int) (60 * Math.sin(2 * Math.PI * 440 * i / 8000)));
		return out.toByteArray();
	}

	/** An MP4 container holding a one-second movie header and no tracks. */
	static byte[] mp4() {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(b);
			o.writeInt(20); o.writeBytes("ftypisom"); o.writeInt(0x200); o.writeBytes("isom");
			o.writeInt(116); o.writeBytes("moov");
			o.writeInt(108); o.writeBytes("mvhd");
			o.writeInt(0); o.writeInt(0); o.writeInt(0); o.writeInt(1000); o.writeInt(1000);
			o.writeInt(0x00010000); o.writeShort(0x0100); o.write(new byte[10]);
			int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
			for (int v : matrix) o.writeInt(v);
			o.write(new byte[24]);
			o.writeInt(1);
			return b.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The update package: a zip that says it stands in for the app's package. */
	static byte[] apk() {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(b)) {
				z.putNextEntry(new ZipEntry("README.txt"));
				z.write("Update package served by the stand-in backend (stubs/server).\n".getBytes(StandardCharsets.UTF_8));
				z.closeEntry();
			}
			return b.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
