/*
 * The values match the ordinals: 0 for CLOSE and 1 for OPEN.
 */
package com.fenrezo.csr.util;

/** 轨迹设置，getValue() 作为 TRACK 参数发送 */
public enum TrackType {
	CLOSE(0), OPEN(1);

	private final int value;

	TrackType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
