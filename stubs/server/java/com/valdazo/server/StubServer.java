/*
 * This program stands in for the app's HTTP backend, which cannot be had. It answers every request the app makes
 * (../shared/API.md) from state seeded from stubs/server/data.json and kept in memory while it runs.
 * It serves HTTPS on 127.0.0.1 with the key scripts/prepare.sh makes in target/stub-server.p12 (password stubserver).
 * Start: java -cp <classes>:<org.json> com.valdazo.server.StubServer <port, 0 = free> [data.json]
 */
package com.valdazo.server;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
	static final String DATA = "stubs/server/data.json";

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Store store;
	private final Api api;

	private StubServer(int port, String dataFile) throws Exception {
		store = new Store(dataFile);
		api = new Api(store);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls()));
		http = https;
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	private static SSLContext tls() throws Exception {
		char[] password = "stubserver".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("target/stub-server.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		return tls;
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : DATA);
		System.out.println("listening on https://127.0.0.1:" + s.port());
	}

	public static StubServer start(int port) throws Exception {
		return start(port, DATA);
	}

	static StubServer start(int port, String dataFile) throws Exception {
		return new StubServer(port, dataFile);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** One request as the handlers see it: path, merged query/body parameters, uploaded files, language and host. */
	static final class Req {
		String method, path, host;
		boolean zh;
		final Map<String, String> params = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
		final Map<String, String> fileNames = new HashMap<>();

		String p(String... names) {
			for (String n : names) {
				String v = params.get(n);
				if (v != null) return v.trim();
			}
			return "";
		}

		int i(String name, int def) {
			try {
				return Integer.parseInt(p(name));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/** Chinese or English text, after the request's Accept-Language. */
		String t(String zhText, String enText) {
			return zh ? zhText : enText;
		}

		String abs(String path) {
			return path.isEmpty() || path.startsWith("http") ? path : "https://" + host + path;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Req q = new Req();
			URI u = ex.getRequestURI();
			String path = u.getRawPath();
			q.method = ex.getRequestMethod();
			q.path = path.replaceAll("/+", "/");
			String h = ex.getRequestHeaders().getFirst("Host");
			q.host = h != null ? h : "127.0.0.1:" + port();
			String lang = ex.getRequestHeaders().getFirst("Accept-Language");
			q.zh = lang == null || lang.toLowerCase().startsWith("zh");
			parse(u.getRawQuery(), q);
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) multipart(body, type, q);
			else if (body.length > 0) parse(new String(body, StandardCharsets.UTF_8), q);

			if (q.path.startsWith("/data/")) {
				byte[] b;
				synchronized (store) { b = store.files.get(q.path); }
				send(ex, b == null ? 404 : 200, mime(q.path), b == null ? new byte[0] : b);
			} else if (q.path.startsWith("/http/")) {
				Object r;
				synchronized (store) { r = api.answer(q); }
				if (r == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else send(ex, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				String page;
				synchronized (store) { page = api.page(q); }
				send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}

	private static String mime(String path) {
		return path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") || path.endsWith(".jpeg") ? "image/jpeg"
				: path.endsWith(".wav") ? "audio/wav" : path.endsWith(".mp3") ? "audio/mpeg" : path.endsWith(".mp4") ? "video/mp4"
				: path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
		return b.toByteArray();
	}

	/** Adds "a=1&b=2" to the parameters; the first value of a name wins (the query comes before the body). */
	private static void parse(String s, Req q) {
		if (s == null) return;
		for (String part : s.split("&")) {
			if (part.isEmpty()) continue;
			int e = part.indexOf('=');
			q.params.putIfAbsent(decode(e < 0 ? part : part.substring(0, e)), e < 0 ? "" : decode(part.substring(e + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			return s;
		}
	}

	private static final Pattern NAME = Pattern.compile("(?<![a-z])name=\"([^\"]*)\""), FILE = Pattern.compile("filename=\"([^\"]*)\"");

	/** multipart/form-data: text parts become parameters, file parts go to files (e.g. "Filedata"). */
	private static void multipart(byte[] body, String type, Req q) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (!bm.find()) return;
		byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2;
			int next = indexOf(body, delim, start);
			int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || head < 0 || head > next) break;
			String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
			Matcher n = NAME.matcher(headers), f = FILE.matcher(headers);
			if (n.find()) {
				if (f.find()) {
					q.files.put(n.group(1), content);
					q.fileNames.put(n.group(1), f.group(1));
				} else {
					q.params.putIfAbsent(n.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}
}
