/*
 * Only one constant exists, so every request sends the same map value.
 */
package com.fenrezo.csr.service.location;

/** 坐标所用地图类型，getValue() 作为 MAP 参数发送（高德为 2） */
public enum MapType {
	GAODE(2);

	private final int value;

	MapType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
