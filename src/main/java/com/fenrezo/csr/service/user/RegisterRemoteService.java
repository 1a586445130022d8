/*
 * Wraps the registration requests: asking for a mobile code, checking it, registering with a
 * sequence id, and probing whether an account exists. The two probes return a bare string taken
 * from the reply's Status field. The other two methods return the whole parsed JSON.
 */
package com.fenrezo.csr.service.user;

import android.util.Log;

import com.fenrezo.csr.util.VersionType;
import com.google.common.collect.Maps;

import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class RegisterRemoteService extends AbstractRemoteService {
	/**
	 * 获取验证码
	 * 
	 * @param phoneNumber
	 *            手机号码
	 * @return 返回的Status字段，请求失败时为null
	 */
	public String askMobileCode(String phoneNumber) {
		// There are three outcomes: null when phoneNumber is blank or the request throws, an empty
		// string when the reply does not parse or has no Status, and otherwise the Status value.
		String result = null;
		if (!StringUtils.isBlank(phoneNumber)) {
			Map<String, String> params = Maps.newHashMap();
			params.put(MSGID, "MOBILECODEREGISTER");
			params.put("ACCOUNT", phoneNumber);
			try {
				String response = makePostReuqest(url, params);
				result = getStringFromJson(response, STATUS,"");
			} catch (Throwable ex) {
				Log.i("BLE", ex.getMessage());
			}
		}
		return result;
	}

	/**
	 * 检查手机验证码
	 * 
	 * @param verificationCode
	 *            验证码
	 * @param phoneNumber
	 *            手机号码
	 * @return 返回结果json。 { UserName : '用户名称',IsRepeat : '（是否重复 1重复 0不重复），Status:用户状态（0
	 *         登陆失败-错误的登陆信息，1 登陆成功 2 登陆失败-不存在的用户名 3登陆失败-密码错误，SEQUENCEID：序列号，GTIME：当前时间}
	 */
	public JSONObject checkMobileCode(String verificationCode, String phoneNumber) {
		JSONObject json = null;
		// Both the code and the number must be non-blank; otherwise null is returned and no
		// request is sent.
		if (!StringUtils.isBlank(verificationCode) && !StringUtils.isBlank(phoneNumber)) {
			Map<String, String> params = Maps.newHashMap();
			params.put(MSGID, "HREGSEQUENCE");
			params.put("MOBILE", phoneNumber);
			params.put("MOBILECODE", verificationCode);
			try {
				String response = makePostReuqest(url, params);
				json = JSONObject.fromObject(response);
			} catch (Throwable ex) {
				Log.i("BLE", ex.getMessage());
			}
		}
		return json;
	}

	/**
	 * 注册
	 * 
	 * @param password
	 *            密码
	 * @param sequenceId
	 *            序列号
	 * @param version
	 *            版本
	 * @param softver
	 *            客户端版本
	 * @return 结果。 {Status : (0 登陆失败-错误的登陆信息，1 登陆成功，2 登陆失败-不存在的用户名，3
	 *         登陆失败-密码错误 SessionId:用户token }
	 */
	public JSONObject register(String password, String sequenceId, VersionType version,String softver) {
		JSONObject json = null;
		// sequenceId is sent as SEQUENCEID, the field the checkMobileCode reply is documented to
		// carry.
		if (!StringUtils.isBlank(password) && !StringUtils.isBlank(sequenceId) && !StringUtils.isBlank(softver)) {
			Map<String, String> params = Maps.newHashMap();
			params.put(MSGID, "HREG");
			params.put("PASSWORD", password);
			params.put("SEQUENCEID", sequenceId);
			params.put("VERSION", String.valueOf(version.getValue()));
			params.put("CLIENTVER", softver);
			try {
				String response = makePostReuqest(url, params);
				json = JSONObject.fromObject(response);
			} catch (Throwable ex) {
				Log.i("BLE", ex.getMessage());
			}
		}
		return json;
	}

	/**
	 * 判断用户是否已经注册
	 * 
	 * @param account
	 *            登陆账号(手机号)
	 * @return 注册状态（未注册0，已注册1，错误-1）
	 */
	public String isRegister(String account) {
		String result = null;
		if (!StringUtils.isBlank(account)) {
			Map<String, String> params = Maps.newHashMap();
			params.put(MSGID, "HACCOUNTSTATE");
			params.put("ACCOUNT", account);
			try {
				String response = makePostReuqest(url, params);
				// Same three outcomes as askMobileCode: null for a blank account or a thrown
				// request, an empty string for an unreadable reply, and otherwise the server's
				// Status text.
				result = getStringFromJson(response, STATUS,"");
			} catch (Throwable ex) {
				Log.i("BLE", ex.getMessage());
			}
		}
		return result;
	}

}
