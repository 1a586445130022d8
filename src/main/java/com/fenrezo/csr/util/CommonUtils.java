/*
 * Static helpers for a first-use flag, date formatting and parsing, a connectivity check, the app
 * version name and relative time labels. The first-use flag lives in its own preferences file.
 * convert2SmartTime compares a millisecond timestamp with the current clock and with today's local
 * midnight to choose a label.
 */
package com.fenrezo.csr.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CommonUtils {

	// 首次使用标志单独存放，退出登录时 SharedPreferencesUtil.clearAll 不会清掉它
	private static final String FIRST_USE_FILE = "first_use";
	private static final String KEY_IS_FIRST = "isFirst";

	/** 是否第一次使用（是则显示引导页） */
	public static boolean getIsFirst(Context context) {
		// Defaults to true, so a fresh install counts as first use until setIsFirst(false) is
		// stored.
		return context.getSharedPreferences(FIRST_USE_FILE, Context.MODE_PRIVATE)
				.getBoolean(KEY_IS_FIRST, true);
	}

	public static void setIsFirst(Context context, boolean isFirst) {
		// commit writes synchronously and returns only after the file is saved.
		context.getSharedPreferences(FIRST_USE_FILE, Context.MODE_PRIVATE).edit()
				.putBoolean(KEY_IS_FIRST, isFirst).commit();
	}

	/** 日期按格式转为字符串 */
	public static String time2String(Date date, String pattern) {
		// A new SimpleDateFormat is made on every call, because that class is not safe to share
		// between threads.
		return new SimpleDateFormat(pattern).format(date);
	}

	/** 字符串按格式转为日期，格式不符时返回 null */
	public static Date time2Date(String time, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 网络是否连接 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** 应用版本名 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns an empty string when the package cannot be found.
			return "";
		}
	}

	/**
	 * 友好的时间显示：刚刚 / N分钟前 / N小时前(今天) / 昨天 HH:mm / yyyy-MM-dd HH:mm。
	 * 无记录时调用方传 0，显示“未知”。
	 */
	public static String convert2SmartTime(Long time) {
		if (time == null || time == 0) {
			return "未知";
		}
		long now = System.currentTimeMillis();
		// A future timestamp gives a negative diff, which falls into the 刚刚 branch.
		long diff = now - time;
		if (diff < 60 * 1000L) {
			return "刚刚";
		}
		if (diff < 60 * 60 * 1000L) {
			return diff / (60 * 1000L) + "分钟前";
		}
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(now);
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		long todayStart = today.getTimeInMillis();
		// Example: at 15:30, a time of 09:10 the same day gives a diff of 6h20m, and integer
		// division shows 6小时前.
		if (time >= todayStart) {
			return diff / (60 * 60 * 1000L) + "小时前";
		}
		// This covers yesterday from midnight on. Example: yesterday 23:50 seen at 00:30 is only
		// 40 minutes ago, so the minute branch has already returned 40分钟前.
		if (time >= todayStart - 24 * 60 * 60 * 1000L) {
			return "昨天 " + time2String(new Date(time), "HH:mm");
		}
		return time2String(new Date(time), "yyyy-MM-dd HH:mm");
	}
}
