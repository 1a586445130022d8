/*
 * Holds the standard heart-rate measurement and client-configuration UUIDs as non-final public
 * strings.
 */
package com.fenrezo.csr.bluetooth;

/** 用到的 GATT 特征 UUID */
public class SampleGattAttributes {
	public static String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
