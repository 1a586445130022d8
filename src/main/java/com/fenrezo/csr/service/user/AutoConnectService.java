package com.fenrezo.csr.service.user;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.fenrezo.csr.activity.ViewPagerActivity;
import com.fenrezo.csr.bluetooth.BluetoothLeService;
import com.fenrezo.csr.constant.Constants;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.global.Target;
import com.fenrezo.csr.util.Util;

import java.util.Timer;
import java.util.TimerTask;

public class AutoConnectService extends Service {
	public static final String TAG = "AutoConnectService";
	public MyBinder mBinder = new MyBinder();
	private Timer timer;
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
	
	public class MyBinder extends Binder {
		// Every 5 seconds, tries to connect all targets whose state is DISCONNECT, or asks once to enable Bluetooth
		@SuppressLint("DefaultLocale")
		public void connectDev(final ViewPagerActivity activity,final BluetoothLeService mBluetoothLeService) {
			System.out.println("执行连接设备服务");
			Thread thread = new Thread(new Runnable() {
				public void run() {
					// A timer of an earlier call is replaced; onDestroy cancels the timer.
					if (timer != null) {
						timer.cancel();
					}
					timer = new Timer();
					// The first run is 5000 ms after scheduling, then every 5000 ms.
					timer.schedule(new TimerTask() {
						/** 蓝牙保持关闭期间只请求一次开启 */
						private boolean asked;

						public void run() {
							System.out.println("执行连接设备服务" );
							// The adapter state is read again on every tick, so turning Bluetooth
							// on takes effect on the next run.
							BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
							BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
							if (!mBluetoothAdapter.isEnabled()) {
								Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
								// Request code 1 is sent once while Bluetooth stays off.
								if (!asked) {
									asked = true;
									activity.startActivityForResult(enableBtIntent, 1);
								}
							} else {
								asked = false;
								for (Target target : Info.targetList) {
									// Only targets in state DISCONNECT are connected; the device number is
									// converted to an upper-case MAC first.
									if (target.getState() == Constants.DISCONNECT) {
										String mac = Util.changeDevnoToMac(target.getDevNo()).toUpperCase();
										mBluetoothLeService.connect(mac);
									}
								} 
							}
						}
					} , 5000, 5000);
				}
			});
			thread.start();
		}
	}
}
