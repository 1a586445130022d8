/*
 * Sends target binding, unbinding and renaming requests to a remote server as form POSTs and
 * parses each reply into a JSONObject. Each method checks that every argument is non-blank, builds
 * a map whose MSGID entry selects the server operation, posts it through the inherited
 * makePostReuqest, and parses the body. A null result means a blank argument or a failed request
 * or parse, and callers cannot tell these cases apart.
 */
package com.fenrezo.csr.service.user;

import android.util.Log;

import com.google.common.collect.Maps;

import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class TargetService extends AbstractRemoteService {
	
	public TargetService() {};
	
	public JSONObject requestBinding(String session_id,String mac) {
		JSONObject json = null;
		// Both the session and the BLE MAC must be non-blank, so an empty or whitespace-only mac
		// sends nothing and returns null.
		if (!StringUtils.isBlank(session_id) && !StringUtils.isBlank(mac)) {
			Map<String, String> args = Maps.newHashMap();
			args.put("MSGID", "HBLE_BINDTARGET");
			args.put("SESSIONID", session_id);
			args.put("BLEMAC", mac);
			try {
				String response = makePostReuqest("http://server.example:8033/",args);
				json = JSONObject.fromObject(response);
			} catch (Throwable e) {
				Log.i("BLE", e.getMessage());
			}
		}
		return json;
	}
	
	public JSONObject requestUnBindTarget(String session_id,String target_id) {
		JSONObject json = null;
		if (!StringUtils.isBlank(session_id) && !StringUtils.isBlank(target_id) ) {
			Map<String, String> args = Maps.newHashMap();
			args.put("MSGID", "HBLE_UNBINDTARGET");
			args.put("SESSIONID", session_id);
			args.put("TARGETID", target_id);
			try {
				String response = makePostReuqest("http://server.example:8033/",args);
				json = JSONObject.fromObject(response);
			} catch (Throwable e) {
				Log.i("BLE", e.getMessage());
			}
		}
		return json;
	}
	
	/**
	 * Catches Exception rather than Throwable, unlike the other two methods, so an Error from the
	 * request or parse reaches the caller.
	 */
	public JSONObject UpdateTargetName(String session_id,String target_id,String targetname) {
		JSONObject json = null;
		if (!StringUtils.isBlank(session_id) && !StringUtils.isBlank(target_id) && !StringUtils.isBlank(targetname)) {
			Map<String, String> args = Maps.newHashMap();
			args.put("MSGID", "HBLE_UPDATETARGETNAME");
			args.put("SESSIONID", session_id);
			args.put("TARGETID", target_id);
			args.put("NAME", targetname);
			try {
				String response = makePostReuqest("http://server.example:8033/",args);
				json = JSONObject.fromObject(response);
			} catch (Exception e) {
				Log.i("BLE", e.getMessage());
			}
		}
		return json;
	}
}
