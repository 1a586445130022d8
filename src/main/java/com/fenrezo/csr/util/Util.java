/*
 * Static helpers for finding an int in an array, converting between a bare device number and a
 * colon-separated MAC string, and looking up Target or BleDevice entries case-insensitively by
 * device number or address. Lookups return the first match, or -1 or null when there is none. Two
 * more helpers read the app's version name and code from PackageManager.
 */
package com.fenrezo.csr.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fenrezo.csr.bluetooth.BleDevice;
import com.fenrezo.csr.global.Target;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class Util {
	/**
	 * 在数组中查找某个数字的位置
	 * 
	 * @param arr
	 * @param targetValue
	 * @return
	 */
	public static int findPosition(int[] arr, int targetValue) {
		// Stays -1 when the value is absent. With duplicates, the break keeps the first index.
		int pos = -1;

		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == targetValue) {
				pos = i;
				break;
			}
		}

		return pos;
	}

	/**
	 * 把字符转化为整型
	 * 
	 * @param str
	 */
	public static int changeStringToInteger(final String str) {
		// Throws NumberFormatException for null or non-numeric text such as "12a".
		return Integer.parseInt(str);
	}
	
	// 每两个字符之间插入":"，如 AABBCC -> AA:BB:CC
	public static String changeDevnoToMac(final String str){
		StringBuilder sb=new StringBuilder();
		// An odd length drops the last character: "AABBC" gives length 2 and so "AA:BB"; an empty
		// string gives "".
		int i,length=str.length()/2;
		for(i=0;i<length;i++){
			if(i!=0){
				sb.append(":");
			}
			sb.append(str.substring(i*2, i*2+2));
		}
		return sb.toString();
	}
	
	// 去掉MAC地址中的":"
	public static String changeMacToDevno(final String str){
		String[] devnos=str.split(":");
		if(devnos!=null&&devnos.length>0){
			// StringUtils.join with no separator concatenates the parts: "AA:BB:CC" splits into
			// AA, BB, CC and joins to "AABBCC". A string of only colons splits into an empty array
			// and takes the "" branch below.
			return StringUtils.join(devnos);
		}
		return "";
	}
	
	public static int FindPositonByDevno(ArrayList<Target> targetlist,String devno){
		int result=-1,i=0;
		if(targetlist.size()>0){
			for(Target e:targetlist){
				// The comparison ignores case, so "aabbcc" matches a stored "AABBCC", but devno is
				// used as given, so a colon-separated MAC never matches a bare device number.
				if(e.getDevNo().equalsIgnoreCase(devno)){
					result=i;
					break;
				}
				i++;
			}
		}
		return result;
	}
	
	public static Target FindTargetByDevno(ArrayList<Target> targetlist,String devno){
		if(targetlist.size()>0){
			for(Target e:targetlist){
				if(e.getDevNo().equalsIgnoreCase(devno)){
					return e;
				}
			}
		}
		return null;
	}
	
	public static int FindPositonByAddress(ArrayList<BleDevice> bledevicelist,String address){
		int result=-1,i=0;
		if(bledevicelist.size()>0){
			for(BleDevice e:bledevicelist){
				// Same first-match, case-insensitive search, but over BleDevice addresses instead
				// of device numbers.
				if(e.getAddress().equalsIgnoreCase(address)){
					result=i;
					break;
				}
				i++;
			}
		}
		return result;
	}
	
	public static BleDevice FindBleDeviceByAddress(ArrayList<BleDevice> bledevicelist,String address){
		if(bledevicelist.size()>0){
			for(BleDevice e:bledevicelist){
				if(e.getAddress().equalsIgnoreCase(address)){
					return e;
				}
			}
		}
		return null;
	}
	
	/**
	 * 获得当前app的版本号
	 * @param context
	 * @return
	 */
	public static String getVersion(Context context) {
		String version = "";
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			// Returns "" when the package lookup fails, just as getVersionCode returns 0 in that
			// case.
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
 
		return version;
	}

	// 返回版本号
	public static int getVersionCode(Context context) {
	    int versionCode = 0;
	    PackageManager pm = context.getPackageManager();
	    try {
	        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
	        versionCode = pi.versionCode;
	    } catch (PackageManager.NameNotFoundException e1) {
	        e1.printStackTrace();
	    }
	    return versionCode;
	}
}
