/*
 * Reads and writes string and boolean values in one private preferences file, fetching the file by
 * name on every call.
 */
package com.fenrezo.csr.util;

import android.content.Context;
import android.content.SharedPreferences;

/** 应用配置（登录状态、手机号、密码）保存在同一个 SharedPreferences 文件中 */
public class SharedPreferencesUtil {

	private static final String FILE_NAME = "config";

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defValue) {
		return getSp(context).getString(key, defValue);
	}

	/** value 为 null 时删除该项 */
	public static void putString(Context context, String key, String value) {
		// commit blocks until the value is written; putString with a null value removes the key.
		getSp(context).edit().putString(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return getSp(context).getBoolean(key, defValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		getSp(context).edit().putBoolean(key, value).commit();
	}

	public static void clearAll(Context context) {
		// Removes every key in this file only; values kept in other preference files, such as the
		// first-use flag, stay.
		getSp(context).edit().clear().commit();
	}
}
