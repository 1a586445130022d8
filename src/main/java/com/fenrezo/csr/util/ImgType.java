/*
 * The sent values start at 1, so they differ from the constants' ordinals.
 */
package com.fenrezo.csr.util;

/** 上传图片的类型，getValue() 作为 IMAGETYPE 参数发送 */
public enum ImgType {
	JPEG(1), PNG(2);

	private final int value;

	ImgType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
