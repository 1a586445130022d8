// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: form fields sent as a UTF-8 url-encoded body (POST) or query (GET).
package com.lidroid.xutils.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {

	private final Map<String, String> bodyParams = new LinkedHashMap<>();

	public void addBodyParameter(String name, String value) {
		bodyParams.put(name, value);
	}

	/** name=value pairs joined by '&'; a null value gives just the name, as xUtils 2 does. */
	public String encode() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : bodyParams.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8));
			if (e.getValue() != null)
				sb.append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}
}
