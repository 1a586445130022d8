/*
 * Sends the login and session-lookup requests to the shared server. Each method returns the parsed
 * JSON reply, or null when a checked input is blank or the request or parse throws.
 */
package com.fenrezo.csr.service.user;

import android.util.Log;

import com.fenrezo.csr.util.VersionType;
import com.google.common.collect.Maps;

import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class LoginRemoteService extends AbstractRemoteService {
	/**
	 * 用户登录服务
	 * 
	 * @param account
	 *            用户名
	 * @param password
	 *            密码
	 * @param version
	 *            版本
	 * @param softver
	 *            客户端版本
	 * @return 登陆结果列表。 { IsSuc : '(结果（0为失败，1为成功，非0数字为待后续扩充的失败原因）',SessionId:用户TOKEN }
	 */
	public JSONObject login(String account, String password, VersionType version, String softver) {
		JSONObject json = null;
		// Only account, password and softver are checked; if any one is blank, null is returned
		// and no request is sent.
		if (!StringUtils.isBlank(account) && !StringUtils.isBlank(password) && !StringUtils.isBlank(softver)) {
			Map<String, String> params = Maps.newHashMap();
			params.put(MSGID, "HLOGIN");
			params.put("ACCOUNT", account);
			params.put("PASSWORD", password);
			params.put("VERSION", String.valueOf(version.getValue()));
			params.put("CLIENTVER", softver);
			// An exception from the request or the parse is logged and leaves json null, so
			// callers see failure only as a null result.
			try {
				String response = makePostReuqest(url, params);
				json = JSONObject.fromObject(response);
			} catch (Exception ex) {
				Log.i("BLE", ex.getMessage());
			}
		}
		return json;
	}

	/**
	 * 获取用户信息服务
	 * 
	 * @param sessionID
	 *            用户标识
	 * @return 结果。 { MsgID : '' UserName : '', SessionID : '',UserIcon:''}
	 */
	public JSONObject getSessionMsg(String sessionID) {
		JSONObject json = null;
		// A blank sessionID returns null without a request.
		if (!StringUtils.isBlank(sessionID)) {
			Map<String, String> params = Maps.newHashMap();
			params.put(MSGID, "HGETBLE_SESSIONINFO");
			params.put(SESSIONID, sessionID);
			try {
				// The session lookup goes by GET, unlike login, which uses POST.
				String response = makeGetReuqest(url, params);
				json = JSONObject.fromObject(response);
			} catch (Exception ex) {
				Log.i("BLE", ex.getMessage());
			}
		}
		return json;
	}

}
