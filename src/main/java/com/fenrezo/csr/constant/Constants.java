/*
 * Holds app-wide constants: connection state codes, request and photo codes, the database name,
 * two equipment identifier strings and a table from server status codes to Chinese messages. The
 * table is filled once by the static block when the class loads. getStatusCodeDesc reads that
 * table and substitutes a fixed fallback text for any code it lacks.
 */
package com.fenrezo.csr.constant;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Constants {
	public final static String BASE_URL = "http://www.service.example:8033/";

	public static final boolean IS_FORMAL = true;
	/**
	 * Connection state codes, compared with Target.getState() in TargetFragment. DISCONNECT shares
	 * 0 with TAKE_PHOTO, and CONNECTING shares 1 with REQ_NICK_NAME and SELECT_PHOTO, so values
	 * from different groups must not be compared with each other.
	 */
	public static final int DISCONNECT = 0;
	public static final int CONNECTING = 1;
	public static final int CONNECTED = 2;
	public static final int UNKNOW = 3;
	public static final int EXIT_REQ = 5;
	public static final int QUIT = 6;
	public static final int DIS_SET_REQ = 7;
	public static final int ALARM_TIME_SET_REQ = 8;
	public static final int PIC_SET_REQ = 9;
	public static final int REQ_SCCAN = 101;
	public static final int REQ_NICK_NAME = 1;
	public static final int TAKE_PHOTO = 0;
	public static final int SELECT_PHOTO = 1;
	public static final int PHOTO_CROP = 2;
	public static final int HANDLE_PHOTO = 3;
	public static final String ACTION_EXIT = "exit";
	public static final int SCANNIN_GREQUEST_CODE = 2;

	public static final String DB_NAME = "fenrezo";

	/*****************************设备ID********************************************/

	public static final String SPORT_EQUIPMENT = "a754b95e-7096-4262-ba02-1dd25fa0b8b5";
	public static final String COMMON_EQUIPMENT = "2031122b-2897-4783-b83f-d7bec56639f5";

	/*****************************返回码信息********************************************/
	@SuppressLint("UseSparseArrays")
	public static Map<Integer, String> map = new HashMap<Integer, String>();
	static {
		map.put(10000, "执行成功");
		map.put(10001, "会话超时无效或者从未生成过");
		map.put(10002, "重复登录");
		map.put(10003, "没有权限");
		map.put(10004, "服务器错误");
		map.put(10005, "该功能暂未开放");
		map.put(10006, "不能识别的消息标识符");
		map.put(10007, "已禁用的功能");
		map.put(10008, "数据库错误或平台关闭");
		map.put(10009, "参数不合法");
		map.put(10010, "数量超出限制");
	}

	/**
	 * A null or unlisted code makes HashMap.get return null, which StringUtils.isEmpty treats as
	 * empty, so the fallback text is returned; e.g. 10004 gives its table entry and 20000 gives
	 * the fallback.
	 */
	public static String getStatusCodeDesc(Integer statusCode) {
		String desc = map.get(statusCode);
		if (StringUtils.isEmpty(desc)) {
			desc = "未知错误";
		}
		return desc;
	}
}
