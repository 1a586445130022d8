/*
 * Builds URL-encoded form strings from a parameter map and sends them over HttpURLConnection,
 * either as a POST body or as a GET query string. It returns the response body as text. Both
 * public methods go through request, where a null form selects GET. Any non-2xx status or I/O
 * failure becomes ApiNotAvailableException, so callers handle a single checked exception type.
 */
package com.fenrezo.csr.util;

import com.fenrezo.csr.base.abst.ApiNotAvailableException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Synchronous HTTP for the service/* wrappers; runs on the caller's (worker) thread. */
public class HttpClientUtil {

	public static String makePost(String url, Map<String, String> params) throws ApiNotAvailableException {
		return request(url, encode(params));
	}

	public static String makeGet(String url, Map<String, String> params) throws ApiNotAvailableException {
		String query = encode(params);
		// A url that already contains ?x=1 gets &k=v appended, and one without ? gets ?k=v; with
		// no params the url is used unchanged.
		return request(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query, null);
	}

	private static String encode(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=');
			// A null value still emits key= with an empty value.
			if (e.getValue() != null)
				sb.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	/** POST when form is not null, else GET; returns the UTF-8 body. */
	private static String request(String url, String form) throws ApiNotAvailableException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (form != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			int code = conn.getResponseCode();
			// Integer division gives the status class: 204 gives 2 and passes, while 302 gives 3
			// and throws.
			if (code / 100 != 2)
				throw new ApiNotAvailableException("HTTP " + code, null);
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			// The message is the exception's toString, and the original IOException is kept as the
			// cause.
			throw new ApiNotAvailableException(String.valueOf(e), e);
		}
	}
}
