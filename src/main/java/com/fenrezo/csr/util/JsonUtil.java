/*
 * Reads a value from nested JSON by a path such as "Data->User->Name". The path is split on "->"
 * with empty segments dropped, for example "a->->b" becomes a, b. Every segment but the last
 * selects a child object, and the last is read as a string or array. A missing intermediate object
 * returns the default, or null for arrays.
 */
package com.fenrezo.csr.util;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class JsonUtil {
	
	// path as key1->key2->key3
	public static String opt(JSONObject j, String keys, String defaultValue) {
		// An empty path leaves ks empty, so ks.get(-1) throws, and this overload lets that reach
		// the caller. A null j skips the walk and returns defaultValue.
		List<String> ks = Lists.newArrayList(Splitter.on("->").omitEmptyStrings().split(keys));
		if (j != null) {
			JSONObject jObj = j;		
			for (int i = 0; i < ks.size() - 1; i++) {
				jObj = jObj.optJSONObject(ks.get(i));
				if (jObj == null) return defaultValue;
			}
			defaultValue = jObj.optString(ks.get(ks.size() - 1), defaultValue);
		}
		return defaultValue;
	}
	
	// path as key1->key2->key3
	public static String opt(String j, String keys, String defaultValue) {
		try {
			List<String> ks = Lists.newArrayList(Splitter.on("->").omitEmptyStrings().split(keys));
			JSONObject jObj = JSONObject.fromObject(j);		
			for (int i = 0; i < ks.size() - 1; i++) {
				jObj = jObj.optJSONObject(ks.get(i));
				if (jObj == null) return defaultValue;
			}
			defaultValue = jObj.optString(ks.get(ks.size() - 1), defaultValue);
		} catch (Throwable e) {}
		return defaultValue;
	}
	
	// path as key1->key2->key3
	public static JSONArray opt(String j, String keys) {
		JSONArray jArray = null;
		try {
			List<String> ks = Lists.newArrayList(Splitter.on("->").omitEmptyStrings().split(keys));
			JSONObject jObj = JSONObject.fromObject(j);		
			for (int i = 0; i < ks.size() - 1; i++) {
				jObj = jObj.optJSONObject(ks.get(i));
				if (jObj == null) return jArray;
			}
			// optJSONArray gives null both for an absent key and for a value that is not an array.
			jArray = jObj.optJSONArray(ks.get(ks.size() - 1));
		} catch (Throwable e) {}
		return jArray;
	}
	
	/**
	 * Demo call that reads a key whose JSON value is null and prints what the string overload
	 * returns.
	 */
	public static void main(String[] args) {
		String temp = "{\"BabyList\":null,\"TargetList\":null}";
		String token1 = opt(temp, "BabyList", "[]");
		System.out.println("###################" + token1);
	};
}
