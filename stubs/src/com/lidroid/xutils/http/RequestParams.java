// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: the form fields of a request.
package com.lidroid.xutils.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {

	private final Map<String, String> bodyParams = new LinkedHashMap<>();

	public void addBodyParameter(String name, String value) {
		bodyParams.put(name, value);
	}

	public Map<String, String> getBodyParams() {
		return bodyParams;
	}
}
