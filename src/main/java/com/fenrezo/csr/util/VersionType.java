/*
 * Client version kinds, each pairing an int code with a display description. The codes match
 * declaration order, 0 to 7, but getValue returns the stored field. Reordering the constants
 * therefore leaves the codes unchanged, while ordinal() would shift.
 */
package com.fenrezo.csr.util;

public enum VersionType {
	/** WEB客户端 */
	WEB(0, "WEB\u5ba2\u6237\u7aef"),
	/** 手机客户端 */
	PHONE(1, "\u624b\u673a\u5ba2\u6237\u7aef"),
	/** 安卓 */
	ANDROID(2, "Android"),
	/** IOS */
	IOS(3, "iOS"),
	/** Windows Phone */
	WP(4, "Windows Phone"),
	/** Server/Client架构 */
	CS(5, "C/S"),
	/** 安卓 */
	ANDROID_INTERNATION(6, "Android Internation"),
	/** IOS */
	IOS_INTERNATION(7, "IOS Internation");

	private int value;

	private String desc;

	VersionType(int value, String desc) {
		this.value = value;
		this.desc = desc;
	}

	public int getValue() {
		return value;
	}

	public String getDesc() {
		return desc;
	}
}
