/*
 * Manages Bluetooth LE GATT connections to several devices at once, as a bound Android service,
 * keeping one BleDevice entry per address in bleList, each with its own BluetoothGatt and its own
 * callback instance. initialize() must succeed before connect(), which creates or replaces the
 * entry and starts an asynchronous connection. The callback updates the entry's state and reports
 * events by broadcast intents carrying the address under "ADDR". After connection it discovers
 * services, reads the battery level and then enables heart-rate notifications, one after the
 * other. Public read and write methods look the device up by address and only start GATT
 * operations, with results arriving later as broadcasts; unbinding closes every connection.
 */
package com.fenrezo.csr.bluetooth;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * service 用于和蓝牙设备进行交互
 */
@SuppressLint("NewApi")
public class BluetoothLeService extends Service {

	/** 操作结果消息 */
	public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_TO_DISCONNECTED = "ACTION_GATT_TO_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";

	/** 另外广播信息 */
	public static final String ACTION_SET_SOUNDS = "com.fenrezo.csr.ACTION_SET_SOUNDS";
	/**
	 * Sent when the battery characteristic read completes, with the value as uppercase hex in
	 * EXTRA_DATA.
	 */
	public static final String ACTION_GET_BATTERY = "com.fenrezo.csr.ACTION_GET_BATTERY";
	/**
	 * Used for heart-rate measurement values exactly 4 bytes long, decoded as two numbers joined
	 * by "--".
	 */
	public static final String ACTION_GET_STEPS = "com.fenrezo.csr.ACTION_GET_STEPS";
	/** Intent的数据信息 */
	public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

	/**
	 * 保存连接的BLE设备
	 */
	private ArrayList<BleDevice> bleList = new ArrayList<BleDevice>();

	private static final String TAG = BluetoothLeService.class.getSimpleName();
	/**
	 * Compared with a characteristic's UUID in broadcastUpdate and setCharacteristicNotification
	 * to select the heart-rate handling.
	 */
	public static final UUID UUID_HEART_RATE_MEASUREMENT = UUID
			.fromString(SampleGattAttributes.HEART_RATE_MEASUREMENT);
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * These values are stored in each BleDevice entry. CONNECTING is set when the GATT is created,
	 * and CONNECTED or DISCONNECTED by the callback; disconnect() reads the state to decide
	 * whether to close at once.
	 */
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	/**
	 * The one binder instance is returned from every onBind, so all bound clients reach the same
	 * service and the same device list.
	 */
	private final IBinder mBinder = new LocalBinder();


	/** 广播 */
	private void broadcastUpdate(final String action, String addr) {
		// Only the address and a "bluetooth" type tag are attached; connection and discovery
		// events carry no EXTRA_DATA.
		final Intent intent = new Intent(action);
		intent.putExtra("ADDR", addr);
		intent.putExtra("type", "bluetooth");
		sendBroadcast(intent);
	}

	/** 广播 data 值存储在intent的数据信息里 */
	private void broadcastUpdate(final String action, String addr,
			final BluetoothGattCharacteristic characteristic) {
		// The action is set later, per branch. The action argument is used only for
		// characteristics other than heart-rate, which always go out as ACTION_GET_STEPS or
		// ACTION_DATA_AVAILABLE.
		final Intent intent = new Intent();
		intent.putExtra("type", "bluetooth");
		intent.putExtra("ADDR", addr);
		intent.putExtra("mac", addr);

		// 如果是心跳
		if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
			byte[] value = characteristic.getValue();
			StringBuffer sb = new StringBuffer();
			// A 4-byte value is read as two big-endian signed 16-bit numbers. For bytes 01 2C 00
			// 50: (1<<8)|0x2C = 300 and 0x0050 = 80, giving "300--80". The & 0xff stops the low
			// byte from sign-extending; bytes FF FE give -2.
			if (value.length == 4) {
				intent.setAction(ACTION_GET_STEPS);
				short heartRate = (short) (value[0] << 8 | value[1] & 0xff);
				sb.append(heartRate).append("--");
				heartRate = (short) (value[2] << 8 | value[3] & 0xff);
				sb.append(heartRate);
				intent.putExtra(EXTRA_DATA, sb.toString());
			} else {
				// Heart-rate values of any other length are sent as lowercase hex from
				// bytesToHexString; an empty value adds no EXTRA_DATA.
				intent.setAction(ACTION_DATA_AVAILABLE);
				if (value != null && value.length > 0) {
					intent.putExtra(EXTRA_DATA, bytesToHexString(value));
				}
			}
		}
		// 其他特征
		else {
			// characteristic的值
			intent.setAction(action);
			final byte[] data = characteristic.getValue();
			if (data != null && data.length > 0) {
				final StringBuilder stringBuilder = new StringBuilder(
						data.length);
				// Two uppercase hex digits per byte, with negative bytes treated as unsigned:
				// {0x0A, (byte)0xFF} gives "0AFF". The heart-rate path gives lowercase instead.
				for (byte byteChar : data)
					stringBuilder.append(String.format("%02X", byteChar));
				intent.putExtra(EXTRA_DATA, stringBuilder.toString());
			}
		}
		sendBroadcast(intent);
	}

	/**
	 * 与 Activity 进行直接交互
	 */
	public class LocalBinder extends Binder {
		/**
		 * Lets a bound activity call the public methods directly, on its own thread.
		 */
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * 解绑时关闭所有连接
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Closes every GATT and empties the list when the last client unbinds, so a later bind
		// starts with no devices.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * 1.蓝牙硬件初始化 2.当connect()调用后消息将被报告回调广播
	 * 
	 * @return 如果获取BluetoothManager或BluetoothAdapter失败，则返回false。
	 */
	public boolean initialize() {
		// 通过BluetoothManager获得BluetoothAdapter
		if (mBluetoothManager == null) {
			// The manager is cached after the first success, but the adapter is fetched again on
			// every call.
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "不能初始化BluetoothManager.");
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "不能获取 BluetoothAdapter.");
			return false;
		}

		return true;
	}

	/**
	 * 连接到蓝牙设备上的GATT服务器。连接结果通过回调
	 * onConnectionStateChange 异步报告。
	 * 
	 * @param address
	 *            要连接的蓝牙设备地址。
	 * @return 如果连接成功发起则返回true，否则返回false。
	 * 
	 */
	public boolean connect(final String address) {
		// Fails if initialize() has not set the adapter.
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter未初始化或者地址为空!");
			return false;
		}
		// Looks for an existing entry with the same address, ignoring case. index follows the loop
		// position so the replacement can take the same slot.
		if (bleList.size() > 0) {
			int index = 0;
			for (BleDevice device : bleList) {
				BluetoothGatt gatt = device.getmBluetoothGatt();
				if (device.getAddress().equalsIgnoreCase(address)
						&& gatt != null) {
					// A device already in the list gets a fresh GATT object. The old one is
					// disconnected and closed, so it sends no further callbacks, and its list slot
					// is then overwritten. A failed lookup returns false and leaves the old entry in
					// place.
					gatt.disconnect();
					gatt.close();
					BleDevice bleDevice = getBleDevice(address);
					if (bleDevice != null) {
						bleList.set(index, bleDevice);
						return true;
					} else {
						return false;
					}
				}
				index++;
			}
		}
		// No entry with a live GATT was found, so a new entry is appended. An entry for this
		// address whose GATT is null is passed over and stays in the list beside the new one.
		BleDevice bleDevice = getBleDevice(address);
		if (bleDevice != null) {
			bleList.add(bleDevice);
			return true;
		}
		return false;
	}

	/**
	 * Builds an entry in STATE_CONNECTING, with a GATT opened with autoConnect false and a
	 * callback bound to this address. getRemoteDevice throws IllegalArgumentException for a
	 * malformed address, so such input does not reach the null return.
	 */
	private BleDevice getBleDevice(final String address) {
		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(address);
		if (device == null) {
			return null;
		}
		// autoConnect—Whether to directly connect to the remote device (false)
		// or to automatically connect as soon as the remote device becomes
		// available (true).
		BluetoothGatt mBluetoothGatt = device.connectGatt(this, false,
				new MyBluetoothGattCallback(address));
		BleDevice bleDevice = new BleDevice();
		bleDevice.setAddress(address);
		// Stays CONNECTING until onConnectionStateChange reports STATE_CONNECTED.
		bleDevice.setConnectionState(STATE_CONNECTING);
		bleDevice.setmBluetoothGatt(mBluetoothGatt);

		return bleDevice;
	}

	/**
	 * 断开指定设备的 GATT 连接并将其从列表中移除。断开结果通过回调
	 * onConnectionStateChange 异步报告。
	 */
	public void disconnect(final String address) {
		// Returns without effect when no entry exists for the address.
		BleDevice targetDevice = Util.FindBleDeviceByAddress(bleList, address);
		if (targetDevice == null) {
			return;
		}
		BluetoothGatt mBluetoothGatt = targetDevice.getmBluetoothGatt();
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter未初始化！");
			return;
		}
		mBluetoothGatt.disconnect();
		// A GATT that is not connected gets no disconnected callback, so it is closed here; a
		// connected one is closed by its STATE_DISCONNECTED callback.
		if (targetDevice.getConnectionState() != STATE_CONNECTED) {
			mBluetoothGatt.close();
		}
		// The entry is removed right after disconnect() is requested. The later STATE_DISCONNECTED
		// callback will find no entry, so it still broadcasts and closes the GATT but cannot update
		// the state.
		bleList.remove(targetDevice);
		// Prints the remaining entry count.
		System.out.println("BleDevice" + bleList.size());

	}

	/**
	 * 关闭所有设备的 GATT 连接并清空设备列表
	 */
	public void close() {
		// Closes every GATT without disconnect() first, and clears each entry's reference before
		// emptying the list.
		for (BleDevice device : bleList) {
			BluetoothGatt gatt = device.getmBluetoothGatt();
			if (gatt != null) {
				gatt.close();
				device.setmBluetoothGatt(null);
			}
		}
		bleList.clear();
	}

	/**
	 * 请求读取给定的 BluetoothGattCharacteristic，结果通过回调方法 onCharacteristicRead
	 * 异步报告。
	 * 
	 * @param characteristic
	 *            要读的特征。
	 */
	public void readCharacteristic(final String address,
			BluetoothGattCharacteristic characteristic) {
		// Only starts the read. The result comes back through onCharacteristicRead as
		// ACTION_GET_BATTERY or ACTION_DATA_AVAILABLE.
		BleDevice targetDevice = Util.FindBleDeviceByAddress(bleList, address);
		if (targetDevice == null) {
			return;
		}
		BluetoothGatt mBluetoothGatt = targetDevice.getmBluetoothGatt();
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter未初始化！");
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * 启用或禁用给定特征的通知。启用后，特征值变化时会回调
	 * onCharacteristicChanged。
	 * 
	 * @param characteristic
	 *            特征 使通知。
	 */
	public void setCharacteristicNotification(final String address,
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		BleDevice targetDevice = Util.FindBleDeviceByAddress(bleList, address);
		if (targetDevice == null) {
			return;
		}
		BluetoothGatt mBluetoothGatt = targetDevice.getmBluetoothGatt();
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter未初始化！");
			return;
		}
		// This enables delivery on the phone side only. For heart-rate the client configuration
		// descriptor is also written below, so the remote device starts sending notifications.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

		// 这是设置为心跳特征通知. 这是一个特殊的例子
		if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
			BluetoothGattDescriptor descriptor = characteristic
					.getDescriptor(UUID
							.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			if (descriptor != null) {
				descriptor
						.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
								: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				mBluetoothGatt.writeDescriptor(descriptor);
			}
		}

	}

	/**
	 * 检索所支持的服务在当前连接的设备。 被调用后connect,
	 * 这个功能只应在成功连接后调用。
	 * 
	 * @return 支持服务的列表。
	 */
	public List<BluetoothGattService> getSupportedGattServices(String address) {
		// Returns null for an unknown address or missing GATT. The list is only meaningful after
		// ACTION_GATT_SERVICES_DISCOVERED.
		BleDevice targetDevice = Util.FindBleDeviceByAddress(bleList, address);
		if (targetDevice == null) {
			return null;
		}
		BluetoothGatt mBluetoothGatt = targetDevice.getmBluetoothGatt();
		if (mBluetoothGatt == null)
			return null;
		return mBluetoothGatt.getServices();
	}

	/**
	 * 读取rssi
	 */
	public boolean readRemoteRssi(String address) {
		// The returned boolean only tells whether the request started. The value is stored later
		// by onReadRemoteRssi.
		BleDevice targetDevice = Util.FindBleDeviceByAddress(bleList, address);
		if (targetDevice == null) {
			return false;
		}
		BluetoothGatt mBluetoothGatt = targetDevice.getmBluetoothGatt();
		if (mBluetoothGatt == null)
			return false;
		return mBluetoothGatt.readRemoteRssi();
	}

	/**
	 * 自定义的 BluetoothGattCallback，每个设备地址对应一个实例。
	 */

	private class MyBluetoothGattCallback extends BluetoothGattCallback {

		/**
		 * Fixed per instance and used for list lookups and broadcasts, so events are reported
		 * under the address passed to connect().
		 */
		private String address;
		/** 服务发现后的电量读取完成时，再使能心率通知 */
		private boolean heartRatePending;

		public MyBluetoothGattCallback(String address) {
			this.address = address;
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			// Stores the RSSI as the level of the target found in Info.targetList from the GATT's
			// own device address. The status is not checked.
			Util.FindTargetByDevno(Info.targetList,
					Util.changeMacToDevno(gatt.getDevice().getAddress()))
					.setLevel(rssi);
			super.onReadRemoteRssi(gatt, rssi, status);
		}

		// 连接状态发生变化时调用
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {

			String intentAction;
			// On connect, the order is: mark CONNECTED, broadcast, then start service discovery on
			// the entry's GATT. Discovery is skipped if the entry is gone.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				intentAction = ACTION_GATT_CONNECTED;
				BleDevice bleDevice = Util.FindBleDeviceByAddress(bleList,
						address);
				if (bleDevice != null) {
					bleDevice.setConnectionState(STATE_CONNECTED);
				}
				broadcastUpdate(intentAction, address);
				if (bleDevice != null) {
					bleDevice.getmBluetoothGatt().discoverServices();
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				intentAction = ACTION_GATT_DISCONNECTED;
				BleDevice bleDevice = Util.FindBleDeviceByAddress(bleList,
						address);
				if (bleDevice != null && bleDevice.getmBluetoothGatt() != gatt) {
					// 该地址已换上新的连接：旧连接的断开不影响新连接，只关闭旧的 GATT
					gatt.close();
					return;
				}
				if (bleDevice != null) {
					bleDevice.setConnectionState(STATE_DISCONNECTED);
				} else {
					// disconnect() 已将其移出列表，断开完成后关闭
					gatt.close();
				}
				// The broadcast is sent both for a tracked entry and for one already removed by
				// disconnect().
				broadcastUpdate(intentAction, address);
			}

		}

		// 服务 发现 的时候
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery is only logged; listeners get no broadcast, and the battery and
			// heart-rate steps do not run.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				List<BluetoothGattService> gattList = gatt.getServices();
				if (gattList != null) {
					// Only one GATT operation may be pending: the battery read is issued first and
					// the heart-rate descriptor write follows when it completes (onCharacteristicRead).
					// A missing battery service 0x180F or heart-rate service 0x180D skips its step.
					heartRatePending = true;
					if (!getBattery(gatt)) {
						heartRatePending = false;
						getHeartRate(gatt);
					}
					// Sent after the battery read or heart-rate setup has been started.
					broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, address);
				}
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		// 读取特征值完成
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// UUID.toString() yields lowercase, which this literal must match.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (characteristic.getUuid().toString()
						.equals("00002a19-0000-1000-8000-00805f9b34fb")) {
					broadcastUpdate(ACTION_GET_BATTERY, address,
							characteristic);
				} else
					broadcastUpdate(ACTION_DATA_AVAILABLE, address,
							characteristic);

			}
			// Runs whatever the read status, so a failed battery read still moves on to heart-rate
			// setup. The flag is cleared, so later reads do not repeat it.
			if (heartRatePending) {
				heartRatePending = false;
				getHeartRate(gatt);
			}
		}

		// 特征的值已更改
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Notifications go through the same broadcast, so heart-rate values are decoded as in
			// broadcastUpdate.
			broadcastUpdate(ACTION_DATA_AVAILABLE, address, characteristic);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// Write results are not broadcast; callers know only whether the write was started.
			super.onCharacteristicWrite(gatt, characteristic, status);
		}

	}

	/**
	 * 识别设备
	 */
	public boolean write2MakeSound(String address, int order) {
		// Returns false for an unknown address, a missing GATT or a missing 0x180D service.
		// Otherwise it returns whether the write was started. The order is written as one unsigned
		// byte at offset 0; order 1 becomes 0x01.
		BleDevice targetDevice = Util.FindBleDeviceByAddress(bleList, address);
		if (targetDevice == null) {
			return false;
		}
		BluetoothGatt mBluetoothGatt = targetDevice.getmBluetoothGatt();
		if (mBluetoothGatt == null)
			return false;
		try {
			// Blocks the calling thread for two seconds, and a further second if the service is
			// not yet found.
			Thread.sleep(2000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		BluetoothGattService gattService = mBluetoothGatt
				.getService(UUID
						.fromString("0000180d-0000-1000-8000-00805f9b34fb"));
		System.out.println("服务是否为空：" + gattService);
		if (gattService == null) {
			// 服务可能尚未就绪，稍后重试一次
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			gattService = mBluetoothGatt
					.getService(UUID
							.fromString("0000180d-0000-1000-8000-00805f9b34fb"));
		}
		if (gattService != null) {
			BluetoothGattCharacteristic gattCharacteristic = gattService
					.getCharacteristic(UUID
							.fromString("00002a39-0000-1000-8000-00805f9b34fb"));
			gattCharacteristic.setValue(order,
					BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			return mBluetoothGatt.writeCharacteristic(gattCharacteristic);
		}
		return false;
	}

	/**
	 * 验证设备的连接性
	 */
	public boolean write2Vertify(String address, int order) {
		// Same lookup-and-write pattern as write2MakeSound, with no delay and no retry.
		BleDevice targetDevice = Util.FindBleDeviceByAddress(bleList, address);
		if (targetDevice == null) {
			return false;
		}
		BluetoothGatt mBluetoothGatt = targetDevice.getmBluetoothGatt();
		if (mBluetoothGatt == null)
			return false;
		BluetoothGattService gattService = mBluetoothGatt
				.getService(UUID
						.fromString("00001802-0000-1000-8000-00805f9b34fb"));
		System.out.println("服务是否为空：" + gattService);
		if (gattService != null) {
			BluetoothGattCharacteristic gattCharacteristic = gattService
					.getCharacteristic(UUID
							.fromString("00002a06-0000-1000-8000-00805f9b34fb"));
			gattCharacteristic.setValue(order,
					BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			return mBluetoothGatt.writeCharacteristic(gattCharacteristic);
		}
		return false;
	}

	/**
	 * 读取电池电量，结果通过 onCharacteristicRead 回调广播
	 */
	public boolean readBatteryValue(String address) {
		// Public battery read for an address. The result comes back as an ACTION_GET_BATTERY
		// broadcast from onCharacteristicRead.
		BleDevice targetDevice = Util.FindBleDeviceByAddress(bleList, address);
		if (targetDevice == null) {
			return false;
		}
		BluetoothGatt mBluetoothGatt = targetDevice.getmBluetoothGatt();
		if (mBluetoothGatt == null)
			return false;

		BluetoothGattService gattService = mBluetoothGatt.getService(UUID
				.fromString("0000180f-0000-1000-8000-00805f9b34fb"));
		if (gattService != null) {
			BluetoothGattCharacteristic gattCharacteristic = gattService
					.getCharacteristic(UUID
							.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
			return mBluetoothGatt.readCharacteristic(gattCharacteristic);
		}
		return false;
	}

	/**
	 * 获取设备的电池状态
	 */
	private boolean getBattery(BluetoothGatt mBluetoothGatt) {
		// Returns false when the battery service is absent, which makes onServicesDiscovered go
		// straight to heart-rate setup.
		BluetoothGattService bluetoothGattService = mBluetoothGatt
				.getService(UUID
						.fromString("0000180f-0000-1000-8000-00805f9b34fb"));
		if (bluetoothGattService == null) {
			return false;
		}
		BluetoothGattCharacteristic mBattrey = bluetoothGattService
				.getCharacteristic(UUID
						.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
		return mBluetoothGatt.readCharacteristic(mBattrey);
	}

	/**
	 * 获取设备心率
	 */
	private boolean getHeartRate(BluetoothGatt mBluetoothGatt) {
		// 得到设备的心率服务
		BluetoothGattService bluetoothGattService = mBluetoothGatt
				.getService(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"));
		// With no heart-rate service, nothing is enabled.
		if (bluetoothGattService == null) {
			return false;
		}
		BluetoothGattCharacteristic mHeartRate = bluetoothGattService
				.getCharacteristic(UUID
						.fromString("00002a37-0000-1000-8000-00805f9b34fb"));

		// The descriptors come from the heart-rate characteristic, so only its configuration
		// descriptor is changed.
		List<BluetoothGattDescriptor> descriptorList = mHeartRate
				.getDescriptors();
		// Only the client configuration descriptor gets the enable-notification value: one write,
		// as only one GATT operation may be pending.
		for (BluetoothGattDescriptor descriptor : descriptorList) {
			if (!UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG)
					.equals(descriptor.getUuid())) {
				continue;
			}
			// 写入 NOTIFY 使能值
			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			// The descriptor write is the one pending remote operation here. The
			// setCharacteristicNotification that follows is a local registration.
			mBluetoothGatt.writeDescriptor(descriptor);
		}
		// 开启通知监听
		return mBluetoothGatt.setCharacteristicNotification(mHeartRate, true);
	}

	// 字节转十六进制字符串
	public static String bytesToHexString(byte[] src) {
		// Returns null, not "", for null or empty input. Otherwise it gives two lowercase hex
		// digits per byte: {0x05, (byte)0xA0} gives "05a0".
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			// Masking gives 0..255; without it (byte)0xA0 would print as "ffffffa0".
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			// Pads single-digit values, so 0x05 gives "05" rather than "5".
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

}
