package me.clock.core.http;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import me.clock.core.DTApplicationContext;
import me.clock.core.DTException;
import me.clock.db.DTSqlite;
import me.zenroria.R;

/**
 * Blocking HTTP calls. The first argument is the verb (get, delete, post, put); getinfo sends the
 * pairs as the query string, postinfo as a form body. Returns the response body; any failure
 * becomes a DTException with the text to show.
 */
public class DTHttpClient {

	public static String getinfo(String method, String url) throws DTException {
		return request(method, url, "", null);
	}

	public static String getinfo(String method, String url, String[] keys, String[] values)
			throws DTException {
		return request(method, url, encode(keys, values), null);
	}

	public static String postinfo(String method, String url) throws DTException {
		return request(method, url, "", "");
	}

	public static String postinfo(String method, String url, String[] keys, Object[] values)
			throws DTException {
		return request(method, url, "", encode(keys, values));
	}

	private static String encode(String[] keys, Object[] values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			if (values[i] == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(keys[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(String.valueOf(values[i]), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	private static String request(String method, String url, String query, String body)
			throws DTException {
		DTApplicationContext app = DTApplicationContext.getInstance();
		try {
			// The URL's own query is one name=value pair whose value the caller put in raw (typed
			// search text): encode that value fully, so '&', '+', '#' and '%' reach the server as typed.
			int own = url.indexOf('?');
			String target = own < 0 ? url : url.substring(0, url.indexOf('=', own) + 1)
					+ URLEncoder.encode(url.substring(url.indexOf('=', own) + 1), StandardCharsets.UTF_8);
			if (query.length() > 0) {
				target += (target.contains("?") ? "&" : "?") + query;
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
			conn.setRequestMethod(method.toUpperCase());
			if (url.startsWith(DTHttpUrl.WEBAUTH)) {
				String session = DTSqlite.getInstance().getSession();
				if (session != null) {
					conn.setRequestProperty("Cookie", "session_id=" + session);
				}
			}
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes(StandardCharsets.UTF_8));
				os.close();
			}
			int code = conn.getResponseCode();
			InputStream in = code / 100 == 2 ? conn.getInputStream() : conn.getErrorStream();
			String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			conn.disconnect();
			if (code / 100 != 2) {
				String msg = null;
				try {
					msg = new JSONObject(text).optString("message", null);
				} catch (Exception e) {
				}
				throw new DTException(code, msg != null ? msg : app.getString(R.string.server_error));
			}
			return text;
		} catch (IOException e) {
			throw new DTException(0, app.getString(R.string.net_error));
		}
	}
}
