package com.fenrezo.csr.service.location;

import android.util.Log;

import com.fenrezo.csr.service.user.AbstractRemoteService;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class LocationRemoteService extends AbstractRemoteService {
	/**
	 * 获取用户的所有用户当前位置
	 * 
	 * @param sessionID
	 *            用户标识
	 * @param targetids
	 *            用户名字列表
	 * @param mapType
	 *            地图类型
	 * @return RES:消息内容。 {Status : 当前状态（0离线 1在线），GTime : 上次心跳包时间,
	 *         LocationFlag : 最新一次定位的是否是GPS定位(分为‘GPS’、“WIFI”、“LBS”三种), Alarm:
	 *         当前是否报警（0不报警 1报警）, NewLocationTime:
	 *         最新一次定位的时间，最新一次定位的经度，最新一次定位的纬度，最新一次定位的位置描述 }
	 */

	public JSONObject requestLocationInfo(String sessionID, List<String> targetids, MapType mapType) {
		JSONObject json = null;
		if (!StringUtils.isBlank(sessionID) && !CollectionUtils.isEmpty(targetids)) {
			Map<String, String> params = Maps.newHashMap();
			params.put(MSGID, "HGETBLE_POSS");
			params.put(SESSIONID, sessionID);
			String ids = StringUtils.join(targetids, ",");
			params.put("TARGETIDS", ids);
			params.put("MAP", String.valueOf(mapType.getValue()));
			try {
				String response = makeGetReuqest(url, params);
				json = JSONObject.fromObject(response);
			} catch (Throwable ex) {
				Log.i("BLE", ex.getMessage());
			}
		}
		return json;
	}

	/**
	 * 提交用户当前位置到服务器
	 * 
	 * @param sessionid
	 *            用户标识
	 * @param targetid
	 * @param gtime
	 *            GPS时间
	 * @param Lng
	 *            经度
	 * @param Lat
	 *            纬度
	 * @param starNum
	 *            卫星数
	 * @param channelFlag
	 *            定位类型（GPS,LBS,WIFI)
	 * @param battery
	 *            电量
	 * @param addr
	 *            定位的地址
	 * @param type
	 *            地图类型
	 * @return RES:消息内容。 { SessionID : 用户TOKEN,MsgID : HPOSS_RES，状态为成功}
	 */
	public JSONObject commitLocation(String sessionid, String targetid, String gtime, Double Lng, Double Lat, int starNum, ChannelFlag channelFlag,
			int battery, String addr, MapType type) {
		JSONObject json = null;
		Map<String, String> params = Maps.newHashMap();
		params.put(MSGID, "HPOSS");
		params.put(SESSIONID, sessionid);
		params.put("TARGETID", targetid);
		params.put("GTIME", gtime);
		params.put("LONGITUDE", Lng.toString());
		params.put("LATITUDE", Lat.toString());
		params.put("SPEED",  "0");
		params.put("STARNUM", String.valueOf(starNum));
		params.put("DIR",  "0");
		params.put("HEIGHT", "0");
		params.put("CHANNELFLAG", String.valueOf(channelFlag.getValue()));
		params.put("BATTERY", String.valueOf(battery));
		params.put("POSDESC", addr);
		params.put("MAP", String.valueOf(type.getValue()));
		try {
			String response = makePostReuqest(url, params);
			json = JSONObject.fromObject(response);
		} catch (Throwable ex) {
			Log.i("BLE", ex.getMessage());
		}

		return json;
	}
}
