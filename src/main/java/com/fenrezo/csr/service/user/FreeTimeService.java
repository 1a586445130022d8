package com.fenrezo.csr.service.user;

import android.util.Log;

import com.google.common.collect.Maps;

import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class FreeTimeService extends AbstractRemoteService {
	/**
	 * 添加免打扰时间段
	 * 
	 * @param sessionid
	 *            用户标识
	 * @param targetid
	 *            目标用户标识(老人的userName)
	 * @param start
	 *            免打扰开始时间(以00：00格式表示)
	 * @param offset
	 *            免打扰时间段，以分钟为单位
	 * @param valid
	 *            7位字符，标识周一到周日是否需要打开此免打扰设置：0代表否 1代表是
	 * @return 结果：请求结果列表 { RESULT : 执行结果（1为成功 0为失败）, ErrMsg : 错误信息}
	 */
	public JSONObject addFreeTime(String sessionid, String targetid, String start, int offset, String valid) {
		JSONObject json = null;
		if (!StringUtils.isBlank(sessionid) && !StringUtils.isBlank(targetid) && !StringUtils.isBlank(start) && !StringUtils.isBlank(valid)
				&& valid.length() == 7) {
			Map<String, String> params = Maps.newHashMap();
			params.put(MSGID, "HBLE_ADDFREETIME");
			params.put(SESSIONID, sessionid);
			params.put("TARGETID", targetid);
			params.put("START", start);
			params.put("OFFSET", Integer.toString(offset));
			params.put("VALID", valid);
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
	 * 删除免打扰时间段
	 * 
	 * @param sessionid
	 *            用户标识
	 * @param targetid
	 *            目标用户标识(老人的userName)
	 * @param timeid
	 *            免打扰id
	 * @return 结果：请求结果列表 { RESULT : 执行结果（1为成功 0为失败）, ErrMsg : 错误信息}
	 */
	public JSONObject deleteFreeTime(String sessionid, String targetid, String timeid) {
		JSONObject json = null;
		if (!StringUtils.isBlank(sessionid) && !StringUtils.isBlank(targetid) && !StringUtils.isBlank(timeid)) {
			Map<String, String> params = Maps.newHashMap();
			params.put(MSGID, "HBLE_DELFREETIME");
			params.put(SESSIONID, sessionid);
			params.put("TARGETID", targetid);
			params.put("TIMEID", timeid);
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
	 * 获取免打扰时间段列表
	 * 
	 * @param sessionid
	 *            用户标识
	 * @param targetid
	 *            目标用户标识(老人的userName)
	 * @return RES:消息内容。 JSON数组[ { ID : 时间段id,Start : 免打扰开始时间, Offset : 免打扰时间段,
	 *         Valid : 7位字符，标识周一到周日是否需要打开此
	 */
	public JSONObject getFreeTimeList(String sessionid, String targetid) {
		JSONObject json = null;
		if (!StringUtils.isBlank(sessionid) && !StringUtils.isBlank(targetid)) {
			Map<String, String> params = Maps.newHashMap();
			params.put(MSGID, "HGETBLE_FREETIMELIST");
			params.put(SESSIONID, sessionid);
			params.put("TARGETID", targetid);
			try {
				String response = makeGetReuqest(url, params);
				json = JSONObject.fromObject(response);
			} catch (Exception ex) {
				Log.i("BLE", ex.getMessage());
			}
		}
		return json;
	}

	/**
	 * 更新免打扰时间段
	 * 
	 * @param sessionid
	 *            用户标识
	 * @param targetid
	 *            目标用户标识(老人的userName)
	 * @param timeid
	 *            免打扰id
	 * @param start
	 *            免打扰开始时间(以00：00格式表示)
	 * @param offset
	 *            免打扰时间段，以分钟为单位
	 * @param valid
	 *            7位字符，标识周一到周日是否需要打开此免打扰设置：0代表否 1代表是
	 * @return 结果：请求结果列表 { RESULT : 执行结果（1为成功 0为失败）, ErrMsg : 错误信息}
	 */
	public JSONObject updateFreeTime(String sessionid, String targetid, String timeid, String start, int offset, String valid) {
		JSONObject json = null;
		if (!StringUtils.isBlank(sessionid) && !StringUtils.isBlank(targetid) && !StringUtils.isBlank(timeid) && !StringUtils.isBlank(start)
				&& !StringUtils.isBlank(valid) && valid.length() == 7) {
			Map<String, String> params = Maps.newHashMap();
			params.put(MSGID, "HBLE_UPDATEFREETIME");
			params.put(SESSIONID, sessionid);
			params.put("TARGETID", targetid);
			params.put("TIMEID", timeid);
			params.put("START", start);
			params.put("OFFSET", Integer.toString(offset));
			params.put("VALID", valid);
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
	 * 开启或者关闭免打扰时间段设置
	 * 
	 * @param sessionid
	 *            用户标识
	 * @param targetid
	 *            目标用户标识(老人的userName)
	 * @param timeid
	 *            免打扰id
	 * @param isopen
	 *            开启或关闭（0关闭1：开启）
	 * @return 结果：请求结果列表 { RESULT : 执行结果（1为成功 0为失败）, ErrMsg : 错误信息}
	 */
	public JSONObject openFreeTime(String sessionid, String targetid, String timeid, int isopen) {
		JSONObject json = null;
		if (!StringUtils.isBlank(sessionid) && !StringUtils.isBlank(targetid) && !StringUtils.isBlank(timeid)) {
			Map<String, String> params = Maps.newHashMap();
			params.put(MSGID, "HBLE_UPDATEFREETIMESETTING");
			params.put(SESSIONID, sessionid);
			params.put("TARGETID", targetid);
			params.put("TIMEID", timeid);
			params.put("ISOPEN", Integer.toString(isopen));
			try {
				String response = makePostReuqest(url, params);
				json = JSONObject.fromObject(response);
			} catch (Exception ex) {
				Log.i("BLE", ex.getMessage());
			}
		}
		return json;
	}
}
