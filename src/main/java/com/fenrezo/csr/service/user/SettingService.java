package com.fenrezo.csr.service.user;

import android.util.Log;

import com.fenrezo.csr.util.TrackType;
import com.google.common.collect.Maps;

import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class SettingService extends AbstractRemoteService {
	/**
	 * 更新报警状态服务
	 * 
	 * @param sessionid
	 *            用户标识
	 * @param isAlarm
	 *            报警状态
	 * @return 返回结果json { RESULT : 执行结果（1为成功 0为失败）, ErrMsg : 错误信息}
	 */
	public JSONObject updateAlarmSetting(String sessionid, boolean isAlarm) {
		JSONObject json = null;
		if (!StringUtils.isBlank(sessionid)) {
			Map<String, String> params = Maps.newHashMap();
			params.put(MSGID, "HBLE_UPDATEALARMSETTING");
			params.put(SESSIONID, sessionid);
			params.put("ISOPEN", String.valueOf(isAlarm ? 1 : 0));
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
	 * 更新报警时长服务
	 * 
	 * @param sessionid
	 *            用户标识
	 * @param alarmTime
	 *            报警时长
	 * @return 返回结果json { RESULT : 执行结果（1为成功 0为失败）, ErrMsg : 错误信息}
	 */
	public JSONObject updateAlarmTime(String sessionid, int alarmTime) {
		JSONObject json = null;
		Map<String, String> params = Maps.newHashMap();
		params.put(MSGID, "HBLE_UPDATEALARMTIME");
		params.put(SESSIONID, sessionid);
		params.put("TIME", String.valueOf(alarmTime));
		try {
			String response = makePostReuqest(url, params);
			json = JSONObject.fromObject(response);
		} catch (Throwable ex) {
			Log.i("BLE", ex.getMessage());
		}
		return json;
	}

	/**
	 * 更新轨迹设置服务
	 * 
	 * @param sessionid
	 *            用户标识
	 * @param track
	 *            轨迹设置
	 * @return 返回结果json { RESULT : 执行结果（1为成功 0为失败）, ErrMsg : 错误信息}
	 */
	public JSONObject updateTrack(String sessionid, TrackType track) {
		JSONObject json = null;
		Map<String, String> params = Maps.newHashMap();
		params.put(MSGID, "HBLE_UPDATETRACKSETTING");
		params.put(SESSIONID, sessionid);
		params.put("TRACK", String.valueOf(track.getValue()));
		try {
			String response = makePostReuqest(url, params);
			json = JSONObject.fromObject(response);
		} catch (Throwable ex) {
			Log.i("BLE", ex.getMessage());
		}
		return json;
	}

}
