package com.fenrezo.csr.service.user;

import android.util.Log;

import com.google.common.collect.Maps;

import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class FreeAreaService extends AbstractRemoteService {
	/**
	 * 获取免打扰区域列表
	 * 
	 * @param sessionid
	 *            用户标识
	 * @param targetid
	 *            目标用户标识(老人的userName)
	 * @return RES:消息内容。JSON数组：[{ID : 区域ID,Name : 区域名称, Macs : 模块的Mac地址,
	 *         IsOpen:(0关闭 1开启) },…]
	 */
	public JSONObject getFreeAreaList(String sessionid, String targetid) {
		JSONObject json = null;
		if (!StringUtils.isBlank(sessionid) && !StringUtils.isBlank(targetid)) {
			Map<String, String> params = Maps.newHashMap();
			params.put(MSGID, "HGETBLE_FREEAREALIST");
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
	 * 添加一个免打扰区域的周知工具
	 * 
	 * @param sessionid
	 *            用户标识
	 * @param targetid
	 *            目标用户标识(老人的userName)
	 * @param name
	 *            名称
	 * @param macs
	 *            模块Mac列表
	 * @return 结果：请求结果列表 { RESULT : 执行结果（1为成功 0为失败）, ErrMsg : 错误信息}
	 */
	public JSONObject addFreeArea(String sessionid, String targetid, String name, String macs) {
		JSONObject json = null;
		if (!StringUtils.isBlank(sessionid) && !StringUtils.isBlank(targetid) && !StringUtils.isBlank(name)) {
			Map<String, String> params = Maps.newHashMap();
			params.put(MSGID, "HBLE_ADDFREEAREA");
			params.put(SESSIONID, sessionid);
			params.put("TARGETID", targetid);
			params.put("NAME", name);
			params.put("MACS", macs);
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
	 * 更新一个免打扰区域的的周知工具
	 * 
	 * @param sessionid
	 *            用户标识
	 * @param targetid
	 *            目标用户标识(老人的userName)
	 * @param areaid
	 *            免打扰区域ID
	 * @param macs
	 *            模块Mac列表
	 * @return 结果：请求结果列表 { RESULT : 执行结果（1为成功 0为失败）, ErrMsg : 错误信息}
	 */
	public JSONObject updatFreeArea(String sessionid, String targetid, String areaid, String macs) {
		JSONObject json = null;
		if (!StringUtils.isBlank(sessionid) && !StringUtils.isBlank(targetid) && !StringUtils.isBlank(areaid)) {
			Map<String, String> params = Maps.newHashMap();
			params.put(MSGID, "HBLE_UPDATEFREEAREAMAC");
			params.put(SESSIONID, sessionid);
			params.put("TARGETID", targetid);
			params.put("AREAID", areaid);
			params.put("MACS", macs);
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
	 * 更新一个免打扰区域的名称
	 * 
	 * @param sessionid
	 *            用户标识
	 * @param targetid
	 *            目标用户标识(老人的userName)
	 * @param areaid
	 *            免打扰区域ID
	 * @param name
	 *            名称
	 * @return 结果：请求结果列表 { RESULT : 执行结果（1为成功 0为失败）, ErrMsg : 错误信息}
	 */
	public JSONObject updatFreeAreaName(String sessionid, String targetid, String areaid, String name) {
		JSONObject json = null;
		if (!StringUtils.isBlank(sessionid) && !StringUtils.isBlank(targetid) && !StringUtils.isBlank(areaid) && !StringUtils.isBlank(name)) {
			Map<String, String> params = Maps.newHashMap();
			params.put(MSGID, "HBLE_UPDATEFREEAREANAME");
			params.put(SESSIONID, sessionid);
			params.put("TARGETID", targetid);
			params.put("AREAID", areaid);
			params.put("NAME", name);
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
	 * 删除一个免打扰区域
	 * 
	 * @param sessionid
	 *            用户标识
	 * @param targetid
	 *            目标用户标识(老人的userName)
	 * @param areaid
	 *            免打扰区域ID
	 * @return 结果：请求结果列表 { RESULT : 执行结果（1为成功 0为失败）, ErrMsg : 错误信息}
	 */
	public JSONObject deleteFreeArea(String sessionid, String targetid, String areaid) {
		JSONObject json = null;
		if (!StringUtils.isBlank(sessionid) && !StringUtils.isBlank(targetid) && !StringUtils.isBlank(areaid)) {
			Map<String, String> params = Maps.newHashMap();
			params.put(MSGID, "HBLE_DELFREEAREA");
			params.put(SESSIONID, sessionid);
			params.put("TARGETID", targetid);
			params.put("AREAID", areaid);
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
	 * 开启或者关闭免打扰区域设置
	 * 
	 * @param sessionid
	 *            用户标识
	 * @param targetid
	 *            目标用户标识(老人的userName)
	 * @param areaid
	 *            免打扰区域ID
	 * @param isopen
	 *            开启或关闭（0关闭1：开启）
	 * @return 结果：请求结果列表 { RESULT : 执行结果（1为成功 0为失败）, ErrMsg : 错误信息}
	 */
	public JSONObject openFreeArea(String sessionid, String targetid, String areaid, int isopen) {
		JSONObject json = null;
		if (!StringUtils.isBlank(sessionid) && !StringUtils.isBlank(targetid) && !StringUtils.isBlank(areaid)) {
			Map<String, String> params = Maps.newHashMap();
			params.put(MSGID, "HBLE_UPDATEFREEAREASETTING");
			params.put(SESSIONID, sessionid);
			params.put("TARGETID", targetid);
			params.put("AREAID", areaid);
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
