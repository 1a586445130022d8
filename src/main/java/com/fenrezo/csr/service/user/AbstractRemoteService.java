/*
 * Base class for the remote services. It holds the server address and the shared parameter and
 * reply key names, and sends a parameter map to that address by GET or POST through
 * HttpClientUtil. It also reads one field out of a JSON reply text. Subclasses fill a map with
 * MSGID and their own keys, then call a request method.
 */
package com.fenrezo.csr.service.user;

import android.util.Log;

import com.fenrezo.csr.base.abst.ApiNotAvailableException;
import com.fenrezo.csr.util.HttpClientUtil;

import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class AbstractRemoteService {
	protected static final String url = "http://www.service.example:8033/";
	protected static final String CONTENT = "Content";
	protected static final String ERROR = "Error";
	protected static final String STATUS = "Status";
	protected static final String MSGID = "MSGID";
	protected static final String SESSIONID = "SESSIONID";

	/**
	 * Returns the named int field, or defval when the field is absent or the text does not parse;
	 * every Throwable is swallowed, so a null or malformed reply never escapes to the caller.
	 */
	public int getIntegerFromJson(String json, String name, int defval) {
		try {
			JSONObject content = JSONObject.fromObject(json);
			defval = content.optInt(name, defval);
		} catch (Throwable ex) {
		}
		return defval;
	}

	/**
	 * Same fallback rule as getIntegerFromJson, for a string field.
	 */
	public String getStringFromJson(String json, String name, String defval) {
		try {
			JSONObject content = JSONObject.fromObject(json);
			defval = content.optString(name, defval);
		} catch (Throwable ex) {
		}
		return defval;
	}

	/**
	 * Returns null without any network call when url is blank or params is empty; otherwise
	 * returns whatever HttpClientUtil.makePost gives back.
	 */
	public String makePostReuqest(String url, Map<String, String> params) throws ApiNotAvailableException {
		String text = null;
		if (!StringUtils.isBlank(url) && !MapUtils.isEmpty(params)) {
			// only parameter names are logged, values may hold passwords or session tokens
			Log.i("BLE", "REQ:" + params.keySet().toString());
			text = HttpClientUtil.makePost(url, params);
			Log.i("BLE", "RSP:" + text);
		} else {
			Log.i("BLE", "HTTP请求参数为空");
		}
		return text;
	}

	/**
	 * Same rules as makePostReuqest, but the request goes through makeGet.
	 */
	public String makeGetReuqest(String url, Map<String, String> params) throws ApiNotAvailableException {
		String text = null;
		if (!StringUtils.isBlank(url) && !MapUtils.isEmpty(params)) {
			// only parameter names are logged, values may hold passwords or session tokens
			Log.i("BLE", "REQ:" + params.keySet().toString());
			text = HttpClientUtil.makeGet(url, params);
			Log.i("BLE", "RSP:" + text);
		} else {
			Log.i("BLE", "HTTP请求参数为空");
		}
		return text;
	}
}
