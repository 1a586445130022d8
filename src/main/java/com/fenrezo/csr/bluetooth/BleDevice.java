/*
 * Holds one Bluetooth LE device's address, a connection state number and its GATT connection
 * object, set and read through plain accessors that apply no checks.
 */
package com.fenrezo.csr.bluetooth;

import android.bluetooth.BluetoothGatt;

public class BleDevice {
    private String address;
    private int connectionState;
    private BluetoothGatt mBluetoothGatt;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Stores the value as given; callers decide what each number means.
     */
    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

	public BluetoothGatt getmBluetoothGatt() {
		return mBluetoothGatt;
	}

	public void setmBluetoothGatt(BluetoothGatt mBluetoothGatt) {
		this.mBluetoothGatt = mBluetoothGatt;
	}
    
}
