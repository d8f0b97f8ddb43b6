package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * Stand-in for the app's backend (the API server, the crash-report server and the cloud storage
 * upload and file hosts), which can't be had. One in-memory HTTP server on 127.0.0.1 serves every
 * host; state lives in memory and StubServer.reset() drops it back to the seed (seed.json).
 *
 * Wire conventions (shared with DTHttpClient):
 * - The app keeps its URLs; http.proxyHost/http.proxyPort point every host at this server, so a
 *   request line carries the absolute URL. Dispatch is on the Host header (port ignored), the
 *   verb and the URI's path:
 *     api.alarmsvc.example:7777      the API (Api.java) and the HTML pages /protocal,
 *                                    /share_sound?sound_id=N, /download
 *     devapi.alarmsvc.example:5656   POST /message: stores a crash report
 *     up.qiniu.com                   POST (any path), multipart/form-data with fields token, key,
 *                                    file: stores the bytes under the key the token was minted
 *                                    for (GET /qiniu), answers {"key":..,"hash":..}
 *     files.example, voice-cdn.example, media.example, cdn.alarmsvc.example
 *                                    GET /<key>: the stored bytes (query ignored); a key is
 *                                    stored once and never changes
 * - GET/DELETE parameters come in the query string, POST/PUT ones as an
 *   application/x-www-form-urlencoded UTF-8 body. search_user?search_info= carries the typed text
 *   form-encoded like any parameter.
 * - The caller is the session in the header "Cookie: session_id=<32 hex>" (sessions never
 *   expire). Without it every API call answers 401 {"status":401,"message":"请先登录"}, except
 *   POST /session, POST /user and the HTML pages.
 * - Success: 200, a JSON object (Content-Type application/json; charset=utf-8) with
 *   "status":200,"message":"ok". Failure: non-2xx with {"status":<code>,"message":"<text>"}, never
 *   a 200.
 * - JSON types as the app's models declare them: booleans true/false, is_privated an int,
 *   weekday a 7-character string (arrives as digits with the leading zeros dropped, padded back),
 *   nested objects as objects, times epoch seconds as doubles, every sound item with from_user.
 * - Paged lists: "page" arrives as text such as "2.0", a 0-based index; the answer holds that
 *   page and "page": index+1 (index when the page is empty). The chat thread and the replies on a
 *   voice use a send_time cursor instead. to_user_id_list arrives as JSON-array text such as "[3,5]".
 * - Every user has an absolute http avatar URL without '?' (new accounts get
 *   http://cdn.alarmsvc.example/avatar/default.png); seeded clips and banner pictures live on
 *   http://cdn.alarmsvc.example/ too.
 */
public final class StubServer {

	static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static final Object LOCK = new Object();
	private static StubServer running;
	private static State state;

	private StubServer() {
	}

	/** Starts the server once per class loader and points the JVM's HTTP proxy at it. */
	public static synchronized StubServer start() {
		if (running == null) {
			HttpServer http;
			try {
				http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			reset();
			http.createContext("/", StubServer::handle);
			http.start();
			running = new StubServer();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
			System.setProperty("http.nonProxyHosts", "");
		}
		return running;
	}

	/** Drops all state back to the seed. */
	public static void reset() {
		synchronized (LOCK) {
			state = State.seeded();
		}
	}

	/** The crash reports posted to the devapi host so far (for tests). */
	public static java.util.List<Map<String, String>> crashes() {
		synchronized (LOCK) {
			return new java.util.ArrayList<>(state.crashes);
		}
	}

	/** The push ids a user's device posted to /pushinfo so far (for tests). */
	public static Map<String, String> pushInfo(int userId) {
		synchronized (LOCK) {
			return new java.util.HashMap<>(state.users.get(userId).push);
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		Resp r;
		try {
			Req q = new Req(ex);
			synchronized (LOCK) {
				r = route(state, q);
			}
		} catch (Fail f) {
			r = Resp.json(f.code, obj("status", f.code, "message", f.getMessage()));
		} catch (RuntimeException e) {
			e.printStackTrace();
			r = Resp.json(500, obj("status", 500, "message", "服务器出错了"));
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(r.body);
		}
	}

	private static Resp route(State s, Req q) {
		switch (q.host) {
		case "api.alarmsvc.example":
			Object o = Api.handle(s, q);
			return o instanceof Resp ? (Resp) o : Resp.json(200, o);
		case "devapi.alarmsvc.example":
			if (q.verb.equals("POST") && q.path.equals("/message")) {
				s.crashes.add(q.params);
				return Resp.json(200, ok());
			}
			break;
		case "up.qiniu.com":
			if (q.verb.equals("POST")) {
				return Resp.json(200, upload(s, q));
			}
			break;
		case "files.example":
		case "voice-cdn.example":
		case "media.example":
		case "cdn.alarmsvc.example":
			byte[] file = s.files.get(q.path.substring(1));
			if (q.verb.equals("GET") && file != null) {
				return new Resp(200, contentType(q.path), file);
			}
			throw new Fail(404, "文件不存在");
		}
		throw new Fail(404, "地址不存在");
	}

	/** Storage form upload: the token names the one key it may store. */
	private static Map<String, Object> upload(State s, Req q) {
		Map<String, byte[]> form = multipart(q);
		String key = s.uploadTokens.get(text(form.get("token")));
		if (key == null) {
			throw new Fail(401, "上传凭证无效");
		}
		if (form.containsKey("key") && !key.equals(text(form.get("key")))) {
			throw new Fail(403, "上传凭证与文件名不符");
		}
		if (!form.containsKey("file")) {
			throw new Fail(400, "缺少文件");
		}
		s.uploadTokens.values().remove(key);
		s.files.put(key, form.get("file"));
		return obj("key", key, "hash", sha1(form.get("file")));
	}

	/** The parts of a multipart/form-data body by field name. */
	private static Map<String, byte[]> multipart(Req q) {
		int b = q.contentType.indexOf("boundary=");
		if (!q.contentType.startsWith("multipart/form-data") || b < 0) {
			throw new Fail(400, "需要 multipart/form-data");
		}
		byte[] sep = ("\r\n--" + q.contentType.substring(b + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = new byte[q.body.length + 2];
		body[0] = '\r';
		body[1] = '\n';
		System.arraycopy(q.body, 0, body, 2, q.body.length);
		Map<String, byte[]> parts = new HashMap<>();
		int at = indexOf(body, sep, 0);
		while (at >= 0) {
			int start = at + sep.length + 2; // past the boundary and its CRLF
			int next = indexOf(body, sep, start);
			int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || head < 0 || head > next) {
				break;
			}
			String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
			int n = headers.indexOf("name=\"");
			if (n >= 0) {
				parts.put(headers.substring(n + 6, headers.indexOf('"', n + 6)), Arrays.copyOfRange(body, head + 4, next));
			}
			at = next;
		}
		return parts;
	}

	private static int indexOf(byte[] in, byte[] what, int from) {
		outer: for (int i = from; i <= in.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (in[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static String text(byte[] b) {
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	private static String sha1(byte[] b) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("SHA-1").digest(b)) {
				sb.append(String.format("%02x", x));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String contentType(String path) {
		String ext = path.substring(path.lastIndexOf('.') + 1);
		switch (ext) {
		case "mp3":
			return "audio/mpeg";
		case "amr":
			return "audio/amr";
		case "jpg":
			return "image/jpeg";
		case "png":
			return "image/png";
		}
		return "application/octet-stream";
	}

	/** A JSON object (insertion order) from key, value pairs. */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static Map<String, Object> ok() {
		return obj("status", 200, "message", "ok");
	}

	/** An answer that is not 2xx. */
	static final class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	static final class Resp {
		final int code;
		final String type;
		final byte[] body;

		Resp(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		static Resp json(int code, Object o) {
			if (o instanceof Map && code == 200) {
				@SuppressWarnings("unchecked")
				Map<String, Object> m = (Map<String, Object>) o;
				m.putIfAbsent("status", 200);
				m.putIfAbsent("message", "ok");
			}
			return new Resp(code, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
		}

		static Resp html(String title, String body) {
			String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
					+ title + "</h3>" + body + "</body></html>";
			return new Resp(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** One request: host without port, verb, path, parameters, session cookie, body. */
	static final class Req {
		final String host;
		final String verb;
		final String path;
		final String[] seg;
		final Map<String, String> params = new LinkedHashMap<>();
		final String contentType;
		final byte[] body;
		final String session;

		Req(HttpExchange ex) throws IOException {
			String h = ex.getRequestHeaders().getFirst("Host");
			URI uri = ex.getRequestURI();
			host = (h != null ? h : String.valueOf(uri.getHost())).replaceFirst(":\\d+$", "").toLowerCase();
			verb = ex.getRequestMethod().toUpperCase();
			path = uri.getPath();
			seg = path.replaceAll("^/+|/+$", "").split("/");
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			contentType = ct == null ? "" : ct;
			body = ex.getRequestBody().readAllBytes();
			form(uri.getRawQuery());
			if (contentType.startsWith("application/x-www-form-urlencoded")) {
				form(new String(body, StandardCharsets.UTF_8));
			}
			String sid = null;
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			for (String c : cookie == null ? new String[0] : cookie.split(";")) {
				if (c.trim().startsWith("session_id=")) {
					sid = c.trim().substring(11);
				}
			}
			session = sid;
		}

		private void form(String text) {
			if (text == null || text.isEmpty()) {
				return;
			}
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				params.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}

		String opt(String key) {
			return params.get(key);
		}

		String opt(String key, String def) {
			String v = params.get(key);
			return v == null ? def : v;
		}

		String str(String key) {
			String v = params.get(key);
			if (v == null || v.isEmpty()) {
				throw new Fail(400, "缺少参数 " + key);
			}
			return v;
		}

		double dbl(String key) {
			try {
				return Double.parseDouble(str(key));
			} catch (NumberFormatException e) {
				throw new Fail(400, "参数格式不对: " + key);
			}
		}

		int num(String key) {
			return (int) dbl(key);
		}

		int num(String key, int def) {
			return params.get(key) == null ? def : num(key);
		}
	}
}
