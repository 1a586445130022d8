/*
 * Scans for Bluetooth LE devices, lists those with matching names, and binds a tapped, unbonded
 * device to the user's account on the server. onCreate and onResume start a scan, and a Handler
 * stops it after SCAN_PERIOD. The scan callback moves to the UI thread to add devices to the
 * adapter. Tapping an item stops any running scan and, for a device with BOND_NONE, calls
 * addDevice2Server. That method posts the session id and the MAC without colons, and on success
 * appends a Target to Info.targetList and finishes with RESULT_OK. RequestBinding is a synchronous
 * alternative that reports its status code through mBindingHandler.
 */
package com.fenrezo.csr.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.global.Target;
import com.fenrezo.csr.qrcode.MipcaActivityCapture;
import com.fenrezo.csr.service.user.TargetService;
import com.fenrezo.csr.util.BleHandler;
import com.fenrezo.csr.util.JsonUtil;
import com.fenrezo.csr.util.StatusCode;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

@SuppressLint({"NewApi", "DefaultLocale"})
public class SearchResultsActivity extends ListActivity implements View.OnClickListener {
	
	public final static int REQ_SETTINGNAME = 3;
	
	// Receives status codes from RequestBinding. Success sets RESULT_OK and finishes; Overflow,
	// Target_Invalid and Target_Repeat show their own toasts after the base Extra handling.
	private BleHandler mBindingHandler;
	
	private BluetoothAdapter mBluetoothAdapter;
	// True between startLeScan and the matching stop; onListItemClick reads it to decide whether a
	// scan must be stopped.
	private boolean mScanning;
	private Handler mHandler;

	// Scan length in milliseconds: 10000 ms, so each scan stops after 10 seconds unless it is
	// restarted.
	private static final long SCAN_PERIOD = 10000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchresults_activity);
		mHandler = new Handler();
	
		mBindingHandler = new BleHandler(this, "目标添加成功", "目标添加失败", true) {
			@Override
			public void Success() {
				super.Success();
				setResult(RESULT_OK);
				finish();
			}
			@Override
			public void Extra(Message msg) {
				super.Extra(msg);
				switch (msg.what) {
				case StatusCode.Overflow:
					Toast.makeText(SearchResultsActivity.this, "超过限定数量",
							Toast.LENGTH_SHORT).show();
					break;
				case StatusCode.Target_Invalid:
					Toast.makeText(SearchResultsActivity.this, "目标不存在",
							Toast.LENGTH_SHORT).show();
					break;
				case StatusCode.Target_Repeat:
					Toast.makeText(SearchResultsActivity.this, "目标已添加",
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
		
		// 获取蓝牙适配器的引用
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		LinearLayout back = (LinearLayout) findViewById(R.id.back_around);
		back.setOnClickListener(this);
		// The adapter must exist before scanLeDevice runs, because scan results are added to it.
		mLeDeviceListAdapter = new LeDeviceListAdapter();
		// 为ListActivity绑定Adapter,其实内部维护了一个ListView
		setListAdapter(mLeDeviceListAdapter);
		// 开始扫描蓝牙设备
		scanLeDevice(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_around:
			finish();
			break;
		// Restarts the scan; scanLeDevice cancels the pending stop first, so the new scan gets a
		// full period.
		case R.id.scan_code:
			// 扫描蓝牙设备
			scanLeDevice(true);
			break;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes the adapter's list directly, which matches getItemId returning the
		// position.
		final BluetoothDevice device = mLeDeviceListAdapter.getDevice(position);
		if (device == null)
			return;

		// 选中设备后停止扫描
		if (mScanning) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			mScanning = false;
		}
		
		System.out.println("绑定状态：" + device.getBondState());
		// Only devices with no local bond are sent to the server; bonding or bonded devices only
		// get a toast. The MAC is upper-cased first, e.g. aa:bb:cc:dd:ee:ff becomes
		// AA:BB:CC:DD:EE:FF.
		if (device.getBondState() == BluetoothDevice.BOND_NONE) {
			addDevice2Server(this, Info.sessionId, device.getAddress().toUpperCase());
		} else if(device.getBondState() == BluetoothDevice.BOND_BONDING) {
			Toast.makeText(this, "正在绑定，请稍后", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "该设备已经绑定", Toast.LENGTH_SHORT).show();
		}
		
	}
    
	/**
	 * 向服务器绑定新设备
	 * @param sessionId
	 * @param mac
	 */
	public static void addDevice2Server(final Activity activity, String sessionId, final String mac) {
		HttpUtils httpPost = new HttpUtils();
		RequestParams params = new RequestParams();
		// Colons are removed before sending, e.g. AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF, while
		// the stored Target keeps the upper-cased colon form.
		String address = mac.replace(":", "");
		params.addBodyParameter("MSGID", "HBLE_BINDTARGET");
		params.addBodyParameter("SESSIONID", sessionId);
		params.addBodyParameter("BLEMAC", address);
		
		httpPost.send(HttpRequest.HttpMethod.POST, 
			"http://www.server.example:8033/", params,
			new RequestCallBack<String>() {
 
			    @Override
			    public void onFailure(HttpException error, String msg) {
			    	Toast.makeText(activity, "请求错误" + msg, Toast.LENGTH_SHORT).show();
			    }
	
			    @Override
			    public void onSuccess(ResponseInfo<String> data) {
			    	// The body is parsed as JSON and its Status string chooses the branch; any
			    	// status other than the four named ones falls through to the device-not-found
			    	// message.
			    	JSONObject json = JSONObject.fromObject(data.result);
			    	String status = json.getString("Status");
			    	System.out.println("设备绑定结果：" + json.toString());
			    	if ("Success".equals(status)) {
			    		Target target = new Target();
			    		// Each field is read with JsonUtil.opt along an arrow-separated path into
			    		// Content.Target, with an empty string as the default.
			    		target.setTargetId(JsonUtil.opt(json, "Content->Target->TargetID", ""));
			    	    target.setTargetName(JsonUtil.opt(json, "Content->Target->TargetName", ""));
			    	    target.setDevNo(JsonUtil.opt(json, "Content->Target->Devno", ""));
			    	    target.setDevTypeID(JsonUtil.opt(json, "Content->Target->DevTypeID", ""));
			    	    // HeartBeat must be present and numeric: the empty default would make
			    	    // Integer.parseInt throw NumberFormatException.
			    	    target.setHeartBeat(Integer.parseInt(JsonUtil.opt(json, "Content->Target->HeartBeat", "")));
			    	    target.setImage(JsonUtil.opt(json, "Content->Target->Image", ""));
			    	    // Local counters and alarm settings start at zero or false for the newly
			    	    // bound target.
			    	    target.setMac(mac.toUpperCase());
			    	    target.setSign(0);
			    	    target.setSteps(0);
			    	    target.setSportType(0);
			    	    target.setDisConnect(0);
			    	    target.setDisConnectAlarm(false);
			    	    
			    	    // The new target is appended to the shared Info.targetList, and RESULT_OK
			    	    // tells the launching activity that a target was added.
			    	    Info.targetList.add(target);
			    		activity.setResult(RESULT_OK);
			    		activity.finish();
			    	} else if ("Target_Repeat".equals(status)) {
			    		Toast.makeText(activity, "设备已经绑定", Toast.LENGTH_SHORT).show();
			    	} else if ("Overflow".equals(status)) {
			    		Toast.makeText(activity, "超过限定数量", Toast.LENGTH_SHORT).show();
			    	} else if ("Session_MultiLogin".equals(status)) {
			    		Toast.makeText(activity, "会话异常，请退出重新登录", Toast.LENGTH_SHORT).show();
			    	} else {
			    		Toast.makeText(activity, "设备不存在", Toast.LENGTH_SHORT).show();
			    	}
			    }
		});
	}
	
	// Holds the scan results shown in the list; the scan callback adds to it on the UI thread and
	// onResume clears it.
	private class LeDeviceListAdapter extends BaseAdapter {
		private ArrayList<BluetoothDevice> mLeDevices;
		private LayoutInflater mInflator;

		public LeDeviceListAdapter() {
			super();
			mLeDevices = new ArrayList<BluetoothDevice>();
			mInflator = SearchResultsActivity.this.getLayoutInflater();
		}

		public void addDevice(BluetoothDevice device) {
			// A device is kept once, only if it has a non-empty name containing ecake or ineed in
			// any case. Duplicates are found by BluetoothDevice.equals, which compares addresses.
			// Example: "iNeed-01" is added; an unnamed device is skipped.
			if (!mLeDevices.contains(device)&&StringUtils.isNotEmpty(device.getName())) {
				if (device.getName().toLowerCase().contains("ecake")||
					device.getName().toLowerCase().contains("ineed")) {
					mLeDevices.add(device);
				}
			}
		}

		public BluetoothDevice getDevice(int position) {
			return mLeDevices.get(position);
		}

		public void clear() {
			mLeDevices.clear();
		}

		@Override
		public int getCount() {
			return mLeDevices.size();
		}

		@Override
		public Object getItem(int i) {
			return mLeDevices.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			// General ListView optimization code.
			if (view == null) {
				view = mInflator.inflate(R.layout.searchresults_item, null);
				viewHolder = new ViewHolder();
				viewHolder.deviceAddress = (TextView) view.findViewById(R.id.equipment_code);
				viewHolder.deviceName = (TextView) view.findViewById(R.id.item_top);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			BluetoothDevice device = mLeDevices.get(i);
			final String deviceName = device.getName();
			// Falls back to the unknown_device string when the name is null or empty.
			if (deviceName != null && deviceName.length() > 0)
				viewHolder.deviceName.setText(deviceName);
			else
				viewHolder.deviceName.setText(R.string.unknown_device);
			viewHolder.deviceAddress.setText(device.getAddress());
			return view;
		}
	}

	// 蓝牙搜索后台回调
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// onLeScan may arrive off the main thread, so the add and the notify are posted to the
			// UI thread, where the list is read.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mLeDeviceListAdapter.addDevice(device);
					mLeDeviceListAdapter.notifyDataSetChanged();
				}
			});
		}
	};

	public static class ViewHolder {
		TextView deviceName;
		TextView deviceAddress;

	}

	@Override
	protected void onResume() {
		// Clearing before scanning means each return to this screen starts from an empty list.
		mLeDeviceListAdapter.clear();
		scanLeDevice(true);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Stopping on pause keeps scan callbacks from arriving while the activity is not in the
		// foreground.
		scanLeDevice(false);
		super.onPause();
	}

	private LeDeviceListAdapter mLeDeviceListAdapter;

	// 扫描蓝牙
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// 扫描10秒后由handler停止扫描
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mScanning = false;
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					invalidateOptionsMenu();
				}
			}, SCAN_PERIOD);

			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		invalidateOptionsMenu();
	}

	// Synchronous variant of binding. It maps the Status string to a StatusCode, using Failture
	// when the status is missing or unrecognised, and sends that code to mBindingHandler. Unlike
	// addDevice2Server, it leaves the MAC and counters of the Target unset.
	public void RequestBinding(String session,String mac) {
		int result = StatusCode.Failture;
		TargetService targetService = new TargetService();
		JSONObject ret = targetService.requestBinding(session, mac);
		String Result = JsonUtil.opt(ret, "Status", "failed");
		if(Result.equals("Success")){
			Target target = new Target();
			target.setTargetId(JsonUtil.opt(ret, "Content->Target->TargetID", ""));
		    target.setTargetName(JsonUtil.opt(ret, "Content->Target->TargetName", ""));
		    target.setDevNo(JsonUtil.opt(ret, "Content->Target->Devno", ""));
		    target.setDevTypeID(JsonUtil.opt(ret, "Content->Target->DevTypeID", ""));
		    target.setHeartBeat(Integer.parseInt(JsonUtil.opt(ret, "Content->Target->HeartBeat", "")));
		    target.setImage(JsonUtil.opt(ret, "Content->Target->Image", ""));
		    Info.targetList.add(target);
			result = StatusCode.Success;
		}
		else if(Result.equals("Session_Invalid")){
			result = StatusCode.Session_Invalid;
		}
		else if(Result.equals("Session_MultiLogin")){
			result = StatusCode.Session_MultiLogin;
		}
		else if(Result.equals("Target_Invalid")){
			result = StatusCode.Target_Invalid;
		}
		else if(Result.equals("Target_Repeat")){
			result = StatusCode.Target_Repeat;
		}
		else if(Result.equals("Overflow")){
			result = StatusCode.Overflow;
		}
		// The status travels as the what field of an empty message, which the handler's Success
		// and Extra callbacks act on.
		mBindingHandler.sendEmptyMessage(result);
	}

	public void scanCode(View v) {
		Intent intent = new Intent(this, MipcaActivityCapture.class);
		// FORWARD_RESULT hands this activity's result target to the capture screen, and finish()
		// removes this screen from the stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(intent);
		finish();
	}

}
