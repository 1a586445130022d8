package com.fenrezo.csr.service.location;

/** 定位类型，getValue() 作为 CHANNELFLAG 参数发送（与 ViewPagerActivity 上传时的取值一致） */
public enum ChannelFlag {
	GPS(1), LBS(2), WIFI(3);

	private final int value;

	ChannelFlag(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
