/*
 * Main screen that pages through the user's bound Bluetooth tags and keeps them connected, located
 * and watched for loss. There is one page per tag plus a trailing scan page. onCreate wires the
 * views, the BLE service binding, the location client, the cached quiet-area and quiet-time lists,
 * and three timers: session heartbeat, periodic location, and battery read with disconnect check.
 * Broadcasts from the Bluetooth service reach updateConnectionState, which changes the tag's state
 * in Info.targetList, may raise a disconnect alarm, and requests a location fix. The location
 * listener then stores each tag's position locally and posts it to the server. fragmentList,
 * colorList and the dot_layout children are index-aligned with Info.targetList and must be changed
 * together.
 */
package com.fenrezo.csr.activity;

import android.animation.ArgbEvaluator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.fenrezo.csr.R;
import com.fenrezo.csr.abst.OnActivityScanListener;
import com.fenrezo.csr.abst.OnActivityTargetListener;
import com.fenrezo.csr.abst.OnTargetFragmentListener;
import com.fenrezo.csr.bluetooth.BluetoothLeService;
import com.fenrezo.csr.constant.Constants;
import com.fenrezo.csr.entity.EquipLocationInfo;
import com.fenrezo.csr.entity.NoTroubleArea;
import com.fenrezo.csr.entity.NoTroubleTime;
import com.fenrezo.csr.fragment.ScanFragment;
import com.fenrezo.csr.fragment.TargetFragment;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.global.Target;
import com.fenrezo.csr.qrcode.MipcaActivityCapture;
import com.fenrezo.csr.service.location.LocationInfo;
import com.fenrezo.csr.service.location.LocationRemoteService;
import com.fenrezo.csr.service.location.MapType;
import com.fenrezo.csr.service.user.SettingService;
import com.fenrezo.csr.util.BleHandler;
import com.fenrezo.csr.util.CommonUtils;
import com.fenrezo.csr.util.JsonUtil;
import com.fenrezo.csr.util.SharedPreferencesUtil;
import com.fenrezo.csr.util.StatusCode;
import com.fenrezo.csr.util.Util;
import com.fenrezo.csr.widget.AlertDialogExitApp;
import com.fenrezo.csr.widget.PopMenu;
import com.google.common.collect.Lists;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class ViewPagerActivity extends FragmentActivity implements
		OnActivityScanListener, OnActivityTargetListener {
	// Pager adapter over fragmentList; notifyDataSetChanged on it must follow every insert or
	// remove in that list so the pager rebuilds its pages.
	private MyFragmentPagerAdapter mAdpter;
	public static final int REQ_SETTINGNAME = 3;
	private static final int REQ_UNBIND = 4;
	public static final int SCANNIN_GREQUEST_CODE = 2;
	private ViewPager mPager;
	private TextView name;
	// One TargetFragment per entry of Info.targetList in the same order, followed by a single
	// ScanFragment as the last page, so its size is always target count plus one after initView.
	private ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
	// Colour resource for each page, index-aligned with fragmentList; the last entry belongs to
	// the scan page and target entries are taken from MAIN_BG in rotation.
	private ArrayList<Integer> colorList = new ArrayList<Integer>();

	private BluetoothAdapter mBluetoothAdapter;
	// Static so disConnectEq can close the service without an activity instance; set when the
	// binding connects and cleared on unbind or destroy, so callers check it for null first.
	private static BluetoothLeService mBluetoothLeService;
	private static final int REQUEST_ENABLE_BT = 1;
	private static final String TAG = ViewPagerActivity.class.getSimpleName();
	// Set only in onServiceConnected and cleared in onServiceDisconnected; onResume and onDestroy
	// use it to bind at most once and to unbind only when bound.
	private boolean isBindService;

	// Index of the page currently shown. removeFragment sets it to -1 briefly so
	// myOnPageSelectedLogic skips restyling a dot that has already been removed.
	private int currentPosition = 0;
	private PopMenu popMenu;
	private LinearLayout dot_layout;
	private ImageView tittle_pop_down_iv;
	private RelativeLayout popmenu_title_layout;
	private LinearLayout setting_layout;
	private LinearLayout main_layout;
	private ImageView antilost_iv;
	private ImageView call_iv;
	private AMapLocationClient locationClient = null;
	private AMapLocationClientOption locationOption = null;
	private Timer timer;
	private Timer batteryTimer;
	// True between a disconnect event and the next location callback; it makes saveLocationInfo
	// record the fix as the disconnect position instead of updating connected tags.
	private boolean isAlarmLocation = false;
	// MAC of the tag that most recently disconnected, written by the receiver and by
	// updateConnectionState and read by saveLocationInfo.
	private String currentAlarmMac = null;
	private Handler isAlarmHandler;
	private LinearLayout target_layout;
	private RelativeLayout device_layout;
	// Height given to device_layout whenever at least one tag exists; computed once in initView
	// and reused when the first tag is added.
	private int sourceHeight;
	private int windowWidth;
	private AlertDialogExitApp mydialog;
	private final String ALARM_OPEN = "开";
	private final String ALARM_CLOSE = "关";
	private TextView antilost_tv;

	private Handler handler;
	private String isOpen;
	// Counts repeated "already up to date" results in checkForUpdate so each repeat shows the next
	// message, cycling back after the fourth.
	private int clickCount = 1;
	// Tag whose sport type changed; the location listener uses it once, when isSportTypeChange is
	// set, to upload that tag alone.
	private Target changedTarget;
	private boolean isSportTypeChange = false;
	// True while the SOS dialog is on screen so repeated SOS packets do not stack more dialogs or
	// sounds.
	private boolean isSos = false;
	private int versionCode;
	private String apkUrl;
	// Latest "steps--sportType" string per MAC from the steps broadcast; sendLocation2Server
	// copies it into the matching Target before uploading.
	private Map<String, String> equipData = new HashMap<String, String>();
	// Page colours in rotation order; Util.findPosition maps a colour back to its index so the
	// matching pair in DOT_BG can be chosen.
	private final int[] MAIN_BG = new int[] { R.color.dot_yellow,
			R.color.dot_red, R.color.dot_orange, R.color.dot_blue,
			R.color.dot_green, R.color.dot_pink };
	// Dot drawables per MAIN_BG index: element 0 is the selected dot and element 1 the unselected
	// one.
	private final int[][] DOT_BG = new int[][] {
			new int[] { R.drawable.dot_yellow_on, R.drawable.dot_yellow_off },
			new int[] { R.drawable.dot_red_on, R.drawable.dot_red_off },
			new int[] { R.drawable.dot_orange_on, R.drawable.dot_orange_off },
			new int[] { R.drawable.dot_blue_on, R.drawable.dot_blue_off },
			new int[] { R.drawable.dot_green_on, R.drawable.dot_green_off },
			new int[] { R.drawable.dot_pink_on, R.drawable.dot_pink_off }, };

	// Without BLE support or an adapter the activity toasts and finishes. Otherwise it loads the
	// two alarm sounds, builds the UI, starts location, fetches quiet rules, registers for service
	// broadcasts and starts the timers. initView must run before setlistener, because the
	// listeners are attached to views and to the PopMenu created there.
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viewpager);
		// Use this check to determine whether BLE is supported on the device.
		// Then
		// you can selectively disable BLE-related features.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
					.show();
			finish();
		}
		// Initializes a Bluetooth adapter. For API level 18 and above, get a
		// reference to
		// BluetoothAdapter through BluetoothManager.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported,
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// The sound IDs are kept in Info so alarmAndSendNotification and showSosDialg can play
			// them later; SoundPool loads asynchronously, so an immediate play may be silent.
			Info.soundID = Info.mSoundPool.load(getApplicationContext(),
					R.raw.sos, 1);
			Info.soundClientID = Info.mSoundPool.load(getApplicationContext(),
					R.raw.sos_client, 1);
			initView();
			setlistener();
			initHandler();
			initMap();
			initData();
			// Registered here and unregistered in onDestroy; all connection, data, battery, steps,
			// sound and exit events reach this activity through this receiver.
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

			// Session heartbeat: first after 10 s, then every 10 s on the timer's thread. An empty
			// session stops the task. A failed request or any Status other than "Success" shows
			// the exit dialog.
			Info.heartTimer = new Timer();
			Info.heartTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					HttpUtils httpPost = new HttpUtils();
					RequestParams params = new RequestParams();
					params.addBodyParameter("MSGID", "HHEARTBEAT");
					// Toasts must be posted to the UI thread because TimerTask.run executes on the
					// Timer's background thread.
					if (StringUtils.isEmpty(Info.sessionId)) {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(ViewPagerActivity.this, "会话过期",
										Toast.LENGTH_SHORT).show();
							}
						});
						cancel();
					} else {
						params.addBodyParameter("SESSIONID", Info.sessionId);
						httpPost.send(HttpRequest.HttpMethod.POST,
								"http://api.service.example:8033/", params,
								new RequestCallBack<String>() {

									@Override
									public void onFailure(HttpException error,
											String msg) {
										showExitDialog();
									}

									@Override
									public void onSuccess(
											ResponseInfo<String> data) {
										String status = JSONObject.fromObject(
												data.result).getString("Status");
										if (!"Success".equals(status)) {
											// Cancelling only this TimerTask leaves
											// Info.heartTimer itself alive until cancelTimers
											// runs.
											cancel();
											showExitDialog();
										} else {
											System.out.println("心跳");
										}
									}
								});
					}

				}
			}, 10 * 1000, 10 * 1000);

			// Periodic location: first fix 13 s after start, then every 60 s; each fix is recorded
			// for all connected tags by the location listener.
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					beginLocation();
				}
			}, 13 * 1000, 60 * 1 * 1000);

			// Every 5 s after a 3 s delay: requests a battery read for each connected tag. For
			// each disconnected tag not yet alarmed, it retries the alarm while the user's alarm
			// switch is on.
			batteryTimer = new Timer();
			batteryTimer.schedule(new TimerTask() {
				@Override
				public void run() {

					for (Target t : Info.targetList) {
						if (t.getState() == Constants.CONNECTED) {
							String mac = Util.changeDevnoToMac(t.getDevNo())
									.toUpperCase();
							if (mBluetoothLeService != null)
								mBluetoothLeService.readBatteryValue(mac);
						}
						// Because alarmAndSendNotification sets disConnectAlarm to true only when
						// it actually alarms, a tag suppressed by a quiet rule is re-checked every
						// 5 s and alarms once the rule no longer applies.
						if (t.getState() == Constants.DISCONNECT && !t.isDisConnectAlarm() && Info.User.getIsAlarm()) {
							alarmAndSendNotification(t);
						}
					}
				}
			}, 3 * 1000, 5 * 1000);
		}
	}

	/**
	 * 数据上传服务器
	 * 
	 * @param data
	 *            步数--运动类型
	 * @param mac
	 */
	protected void uploadSteps2Server(String data, final String mac) {
		// data has the form "steps--sportType", e.g. "1200--3". For a tag whose stored sport type
		// is 2, "3" differs, so the tag is remembered and a location fix is started. The listener
		// then uploads that tag immediately instead of running the normal save path. mac must
		// already be upper case, since it is compared with the upper-cased Target MAC.
		for (Target t : Info.targetList) {
			if (t.getMac().toUpperCase().equals(mac)) {
				int sportType = t.getSportType();
				if (!data.split("--")[1].equals(sportType + "")) {
					System.out.println("执行检查状态改变");
					isSportTypeChange = true;
					changedTarget = t;
					beginLocation();
				}
			}
		}

	}

	// Refreshes the local quiet-area and quiet-time tables for every tag; both are read later by
	// the alarm checks.
	private void initData() {
		initAreaData();
		initTimeDate();
	}

	// For each tag, GETs its quiet-time list and replaces that user's rows for the tag in the
	// local "fenrezo" database. The phone number from preferences scopes rows per account.
	// Requests run in parallel and each callback handles only its own targetId.
	private void initTimeDate() {
		for (Target t : Info.targetList) {
			final String targetId = t.getTargetId();
			HttpUtils httpGet = new HttpUtils();
			StringBuffer url = new StringBuffer("http://api.service.example:8033/");
			url.append("?MSGID=");
			url.append("HGETBLE_FREETIMELIST");
			url.append("&SESSIONID=");
			url.append(Info.sessionId);
			url.append("&TARGETID=");
			url.append(targetId);
			url.append("&tem=");
			// A current timestamp is appended so each request URL is distinct.
			url.append(CommonUtils.time2String(new Date(), "yyyyMMddHHmmss"));

			httpGet.send(HttpRequest.HttpMethod.GET, url.toString(),
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> data) {
							JSONObject json = JSONObject.fromObject(data.result);
							String status = json.getString("Status");
							if ("Success".equals(status)) {
								DbUtils db = DbUtils.create(
										getApplicationContext(), "fenrezo");
								String mobile = SharedPreferencesUtil
										.getString(getApplicationContext(),
												"phoneNumber", "未知");
								// Old rows are deleted before the new list is saved, so a tag
								// whose server list became empty ends with no local rows.
								try {
									db.delete(
											NoTroubleTime.class,
											WhereBuilder
													.b("mobile", "=", mobile)
													.and("targetId", "=",
															targetId));
								} catch (DbException e1) {
									e1.printStackTrace();
								}
								// The response text is searched for "TimeID" to detect a non-empty
								// list before parsing TimeList; with no entries nothing is
								// inserted after the delete.
								if (json.toString().contains("TimeID")) {
									JSONArray timeList = json.getJSONObject(
											"Content").getJSONArray("TimeList");
									for (int i = 0; i < timeList.size(); i++) {
										JSONObject item = timeList
												.getJSONObject(i);
										NoTroubleTime ntt = new NoTroubleTime();
										ntt.setMobile(mobile);
										ntt.setTargetId(targetId);
										ntt.setTimeID(item.getString("TimeID"));
										ntt.setStartTime(item
												.getString("Start"));
										// "Valid" is stored as the week string read by
										// checkIsInNoTroubleTime, one character per weekday;
										// "Open" equal to 1 marks the rule active, which is the
										// only kind isInNotroubleTime queries.
										ntt.setWeek(item.getString("Valid"));
										ntt.setOffSet(item.getInt("Offset"));
										ntt.setOpen(item.getInt("Open") == 1);
										try {
											db.save(ntt);
										} catch (DbException e) {
											e.printStackTrace();
										}
									}
								}
							} else {
								Toast.makeText(ViewPagerActivity.this,
										"获取时间列表失败", Toast.LENGTH_SHORT).show();
								showExitDialog();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							Toast.makeText(ViewPagerActivity.this, "服务器连接错误",
									Toast.LENGTH_SHORT).show();
						}
					});
		}
	}

	// Same refresh pattern as initTimeDate, for quiet areas. Each area's "Macs" text is later
	// searched for Wi-Fi network names by isInNoTroubleArea. A non-success Status is treated as an
	// expired session and offers the exit dialog.
	private void initAreaData() {

		for (Target t : Info.targetList) {
			final String targetId = t.getTargetId();
			HttpUtils httpGet = new HttpUtils();
			StringBuffer url = new StringBuffer("http://api.service.example:8033/");
			url.append("?MSGID=");
			url.append("HGETBLE_FREEAREALIST");
			url.append("&SESSIONID=");
			url.append(Info.sessionId);
			url.append("&TARGETID=");
			url.append(targetId);
			url.append("&tmp=");
			url.append(CommonUtils.time2String(new Date(), "yyyy/MM/dd"
					+ "HH:mm:ss"));
			httpGet.send(HttpRequest.HttpMethod.GET, url.toString(),
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> data) {
							JSONObject json = JSONObject.fromObject(data.result);
							String status = json.getString("Status");
							if ("Success".equals(status)) {
								JSONArray list = json.getJSONObject("Content")
										.getJSONArray("AreaList");
								String mobile = SharedPreferencesUtil
										.getString(getApplicationContext(),
												"phoneNumber", "未知");
								DbUtils db = DbUtils.create(
										getApplicationContext(), "fenrezo");
								// Delete-then-save keeps exactly the server's current list for
								// this user and tag.
								try {
									db.delete(
											NoTroubleArea.class,
											WhereBuilder
													.b("mobile", "=", mobile)
													.and("targetId", "=",
															targetId));
								} catch (DbException e1) {
									e1.printStackTrace();
								}
								for (int i = 0; i < list.size(); i++) {
									NoTroubleArea nta = new NoTroubleArea();
									JSONObject item = (JSONObject) list.get(i);
									nta.setAreaId(item.getString("AreaID"));
									nta.setTargetId(targetId);
									nta.setMobile(mobile);
									nta.setName(item.getString("Name"));
									nta.setMacs(item.getString("Macs"));
									nta.setOpen(item.getInt("Open") == 1);
									try {
										db.save(nta);
									} catch (DbException e) {
										Toast.makeText(
												ViewPagerActivity.this,
												"缓存数据到本地失败",
												Toast.LENGTH_SHORT).show();
									}
								}
							} else {
								Toast.makeText(ViewPagerActivity.this,
										"会话失效，请退出后重新登录",
										Toast.LENGTH_SHORT).show();
								showExitDialog();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							Toast.makeText(ViewPagerActivity.this, "网络请求错误",
									Toast.LENGTH_SHORT).show();
						}
					});
		}
	}

	// Configures a high-accuracy, GPS-first client with address lookup. The listener stops the
	// client after each callback, so every startLocation yields roughly one fix even with a 1000
	// ms interval.
	private void initMap() {
		locationClient = new AMapLocationClient(getApplicationContext());
		locationOption = new AMapLocationClientOption();
		locationOption
				.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		locationClient.setLocationListener(new locationListener());
		locationOption.setNeedAddress(true);
		locationOption.setGpsFirst(true);
		locationOption.setInterval(1000);
		locationClient.setLocationOption(locationOption);
		// Started here so a first position is taken at launch, before the 13 s timer fires.
		locationClient.startLocation();
	}

	// Results: Bluetooth enable refusal only toasts. A successful QR scan opens naming for the
	// newly appended tag. Naming success adds its page. EXIT_REQ with QUIT logs out. A confirmed
	// unbind disconnects and removes the current tag.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, "未开启蓝牙！", Toast.LENGTH_SHORT).show();
			}
			break;
		case SCANNIN_GREQUEST_CODE:
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(this, SettingNameActivity.class);
				// After a successful scan the new tag is the last element of Info.targetList, so
				// its index is size minus one.
				intent.putExtra("POSITION", Info.targetList.size() - 1);
				startActivityForResult(intent, REQ_SETTINGNAME);
			}
			break;
		case REQ_SETTINGNAME:
			if (resultCode == RESULT_OK)
				addFragment();
		case Constants.EXIT_REQ:
			if (resultCode == Constants.QUIT)
				reLogin();
			break;
		case REQ_UNBIND:
			if (resultCode == RESULT_OK) {
				// The MAC is taken before the Target is removed, and the Target is removed before
				// its page so that the lists line up again after removeFragment.
				disConnect(Util
						.changeDevnoToMac(Info.targetList.get(currentPosition)
								.getDevNo()));
				Info.targetList.remove(currentPosition);
				removeFragment(currentPosition);
			}
			if (resultCode == Constants.QUIT)
				showExitDialog();
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 断开所有已连接的标签（退出登录时调用） */
	public static void disConnectEq() {
		// Static so it can be called during logout from elsewhere; closing the service drops every
		// GATT connection it holds.
		if (mBluetoothLeService != null)
			mBluetoothLeService.close();
	}

	// Clears the stored login flag and password, stops the heartbeat and location timers,
	// disconnects connected tags, empties the tag list and returns to the login screen.
	private void reLogin() {
		SharedPreferencesUtil.putBoolean(this, "isLogin", false);
		SharedPreferencesUtil.putString(this, "password", null);
		Info.User = null;
		if (Info.heartTimer != null)
			Info.heartTimer.cancel();
		if (timer != null)
			timer.cancel();
		for (Target t : Info.targetList) {
			if (t.getState() == Constants.CONNECTED)
				mBluetoothLeService.disconnect(t.getMac());
		}
		Info.targetList.clear();
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	// In alarm mode the fix is written as a DISCONNECT record for currentAlarmMac. It is written
	// only if the stored status is not already DISCONNECT, so only the first fix after a
	// disconnect is kept and uploaded. Tags that changed state within the last 10 s also get the
	// record. Otherwise every connected tag's record is upserted as CONNECTED and uploaded. Both
	// paths end by clearing the alarm flag and refreshing the current page.
	public void saveLocationInfo(String desc, Double lng, Double lat,
			AMapLocation location) {
		DbUtils db = DbUtils.create(this, "fenrezo");
		if (isAlarmLocation) {
			String mobile = SharedPreferencesUtil.getString(
					getApplicationContext(), "phoneNumber", "未知");
			final String mac = currentAlarmMac;
			// The Target is looked up by device number, which is the MAC with its colons removed.
			Target tt = Util.FindTargetByDevno(Info.targetList,
					mac.replace(":", ""));
			Long updateTime = new Date().getTime();
			// Each EquipLocationInfo row is keyed by account phone number and MAC; the first match
			// is updated and a new row is saved when none exists.
			if (StringUtils.isNotEmpty(currentAlarmMac)) {
				try {
					List<EquipLocationInfo> list = db.findAll(Selector
							.from(EquipLocationInfo.class)
							.where("mobile", "=", mobile).and("mac", "=", mac));

					if (list.size() > 0) {
						EquipLocationInfo info = list.get(0);
						if (info.getStatus() != Constants.DISCONNECT) {
							info.setLocationDesc(desc);
							info.setLng(String.valueOf(lng));
							info.setLat(String.valueOf(lat));
							info.setStatus(Constants.DISCONNECT);
							info.setUpdateTime(updateTime);
							db.update(info);
							sendLocation2Server(location, mac, tt.getSteps(),
									tt.getSportType());
						}
					} else {
						EquipLocationInfo info = new EquipLocationInfo();
						info.setMobile(mobile);
						info.setMac(mac);
						info.setLocationDesc(desc);
						info.setLng(String.valueOf(lng));
						info.setLat(String.valueOf(lat));
						info.setUpdateTime(updateTime);
						info.setStatus(Constants.DISCONNECT);
						db.save(info);
						sendLocation2Server(location, mac, tt.getSteps(),
								tt.getSportType());
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
			}

			// 其它刚断开的设备也记录当前位置
			for (Target t : Info.targetList) {
				// Catches other tags that dropped within 10 s of this fix, e.g. two tags leaving
				// range together. The alarmed MAC is excluded because it was handled above.
				if (t.getStatusChangeTime() != null
						&& (updateTime - t.getStatusChangeTime() < 10 * 1000)
						&& !t.getMac().equals(mac)) {
					try {
						List<EquipLocationInfo> list = db.findAll(Selector
								.from(EquipLocationInfo.class)
								.where("mobile", "=", mobile)
								.and("mac", "=", t.getMac()));

						if (list.size() > 0) {
							EquipLocationInfo info = list.get(0);
							info.setLocationDesc(desc);
							info.setLng(String.valueOf(lng));
							info.setLat(String.valueOf(lat));
							info.setStatus(Constants.DISCONNECT);
							db.update(info);
							sendLocation2Server(location, t.getMac(), t.getSteps(),
									t.getSportType());
						} else {
							EquipLocationInfo info = new EquipLocationInfo();
							info.setMobile(mobile);
							info.setMac(t.getMac());
							info.setLocationDesc(desc);
							info.setLng(String.valueOf(lng));
							info.setLat(String.valueOf(lat));
							info.setUpdateTime(updateTime);
							info.setStatus(Constants.DISCONNECT);
							db.save(info);
							sendLocation2Server(location, t.getMac(), t.getSteps(),
									t.getSportType());
						}
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// Normal mode: every connected tag gets the same position, since the tags are near the
			// phone while connected.
			for (Target target : Info.targetList) {
				if (target.getState() == Constants.CONNECTED) {
					String mobile = SharedPreferencesUtil.getString(
							getApplicationContext(), "phoneNumber", "未知");
					String mac = target.getMac();
					Long updateTime = new Date().getTime();
					try {
						List<EquipLocationInfo> list = db.findAll(Selector
								.from(EquipLocationInfo.class)
								.where("mobile", "=", mobile)
								.and("mac", "=", mac));
						if (list.size() > 0) {
							EquipLocationInfo info = list.get(0);
							info.setLocationDesc(desc);
							info.setLng(String.valueOf(lng));
							info.setLat(String.valueOf(lat));
							info.setUpdateTime(updateTime);
							info.setStatus(Constants.CONNECTED);
							db.update(info);
							sendLocation2Server(location, mac,
									target.getSteps(), target.getSportType());
						} else {
							EquipLocationInfo info = new EquipLocationInfo();
							info.setMobile(mobile);
							info.setMac(mac);
							info.setLocationDesc(desc);
							info.setLng(String.valueOf(lng));
							info.setLat(String.valueOf(lat));
							info.setUpdateTime(updateTime);
							info.setStatus(Constants.CONNECTED);
							db.save(info);
							sendLocation2Server(location, mac,
									target.getSteps(), target.getSportType());
						}
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Reset here and again in the listener so the next periodic fix is treated as a normal
		// one.
		isAlarmLocation = false;
		upDateLocationInfo();
	}

	// Builds one position report for a tag. Cached steps data from equipData first overwrites the
	// Target's steps and sport type, e.g. "1200--3" gives steps 1200 and sport type 3. The report
	// combines the Target's current state, battery, steps and sport type with the fix's
	// coordinates, speed, altitude, address and source.
	private void sendLocation2Server(AMapLocation location, String mac,
			int step, int sportType) {
		// 获取数据中的步数和运动类型
		System.out.println("步数：" + step);
		System.out.println("运动类型：" + sportType);
		// equipData keys come from the broadcast's "mac" extra, and the lookup uses the
		// upper-cased MAC, so the cache is found only when the two spellings match.
		String data = equipData.get(mac.toUpperCase());
		if (!TextUtils.isEmpty(data)) {
			String[] d = data.split("--");
			for (Target t : Info.targetList) {
				if (t.getMac().toUpperCase().equals(mac.toUpperCase())) {
					t.setSportType(Integer.parseInt(d[1]));
					t.setSteps(Integer.parseInt(d[0]));
				}
			}
		}

		Integer position = Util.FindPositonByDevno(Info.targetList,
				Util.changeMacToDevno(mac));
		HttpUtils httpPost = new HttpUtils();
		RequestParams params = new RequestParams();

		params.addBodyParameter("MSGID", "HBLE_GPSPOSSTEP");
		params.addBodyParameter("SESSIONID", Info.sessionId);
		params.addBodyParameter("TARGETID",
				Info.targetList.get(position).getTargetId());
		// DISCONNECT is "0" when connected, "1" when disconnected and alarmed, and "2" when
		// disconnected without an alarm; a tag that is still connecting sends no DISCONNECT field.
		if (Info.targetList.get(position).getState() == Constants.CONNECTED) {
			params.addBodyParameter("DISCONNECT", "0");
		} else if (Info.targetList.get(position).getState() == Constants.DISCONNECT) {
			if (Info.targetList.get(position).isDisConnectAlarm()) {
				params.addBodyParameter("DISCONNECT", "1");
			} else {
				params.addBodyParameter("DISCONNECT", "2");
			}
		}
		params.addBodyParameter("GTIME",
				CommonUtils.time2String(new Date(), "yyyy/MM/dd HH:mm:ss"));
		params.addBodyParameter("LONGITUDE",
				String.valueOf(location.getLongitude()));
		params.addBodyParameter("LATITUDE",
				String.valueOf(location.getLatitude()));
		// Speed and altitude are truncated to whole numbers, e.g. 3.8 becomes "3".
		params.addBodyParameter("SPEED", String.valueOf((int) location
				.getSpeed()));
		params.addBodyParameter("STARNUM", "0");
		params.addBodyParameter("DIR", "0");
		params.addBodyParameter("HEIGHT",
				String.valueOf((int) location.getAltitude()));
		int flag;
		// CHANNELFLAG is 1 for a GPS fix, 3 for a Wi-Fi fix, and 2 for any other source.
		if (location.getLocationType() == AMapLocation.LOCATION_TYPE_GPS) {
			flag = 1;
		} else if (location.getLocationType() == AMapLocation.LOCATION_TYPE_WIFI) {
			flag = 3;
		} else {
			flag = 2;
		}
		params.addBodyParameter("CHANNELFLAG", flag + "");
		params.addBodyParameter("BATTERY",
				String.valueOf(Info.targetList.get(position).getBattery()));
		params.addBodyParameter("POSDESC", location.getAddress());
		params.addBodyParameter("MAP", "2");
		params.addBodyParameter("STEP",
				Info.targetList.get(position).getSteps() + "");
		params.addBodyParameter("SPORTTYPE",
				Info.targetList.get(position).getSportType() + "");

		httpPost.send(HttpRequest.HttpMethod.POST, "http://api.service.example:8033/", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> data) {
						JSONObject json = JSONObject.fromObject(data.result);
						String status = json.getString("Status");
						System.out.println("定位结果：" + json.toString());
						// Any non-success Status is reported as a login on another device. The
						// exit dialog opens and the periodic location timer is cancelled.
						if (!"Success".equals(status)) {
							Toast.makeText(ViewPagerActivity.this, "定位数据上传失败！",
									Toast.LENGTH_SHORT).show();
							Toast.makeText(ViewPagerActivity.this,
									"账号已在其它设备登录，请退出重新登录！", Toast.LENGTH_SHORT)
									.show();
							showExitDialog();
							timer.cancel();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(ViewPagerActivity.this, "网络错误！",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void upDateLocationInfo() {
		// Nothing is refreshed while no page is selected (-1) or when the scan page, whose index
		// equals the tag count, is shown; otherwise the current TargetFragment reloads its last
		// location.
		if (currentPosition == -1 || currentPosition == Info.targetList.size()) {

		} else {
			TargetFragment tf = (TargetFragment) fragmentList
					.get(currentPosition);
			tf.UpdateLastLocation();
		}
	}

	// Each time the screen returns it asks the user to turn Bluetooth on, or binds the BLE service
	// once Bluetooth is on. It reconnects any tags that are not connected and sets the title for
	// the current page.
	@Override
	protected void onResume() {
		super.onResume();
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		} else if (!isBindService) {
			bindService();
		}
		if (mBluetoothLeService != null) {
			connectDeviceListAddress();
		}
		// The last colour entry is the scan page, which shows the add-device title instead of a
		// tag name.
		if (currentPosition == colorList.size() - 1) {
			name.setText("添加iNeed");
		} else {
			String eqName = Info.targetList.get(currentPosition)
					.getTargetName();
			name.setText(eqName);
		}
	}

	// BIND_AUTO_CREATE starts the service if needed; mServiceConnection then initializes it and
	// connects the saved tags.
	private void bindService() {
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	// isAlarmHandler receives the status codes posted by updateAlarmSetting and updateAlarmTime.
	// handler stops the location client whenever it handles a message.
	@SuppressLint("HandlerLeak")
	private void initHandler() {
		isAlarmHandler = new BleHandler(this, "开启警报成功", "开启警报失败") {
			@Override
			public void Success() {
			}

			@Override
			public void Failture() {
			}
		};
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				locationClient.stopLocation();
				super.handleMessage(msg);
			}
		};
	}

	// Wires the settings, anti-loss switch, title menu and ring buttons. The menu positions match
	// the item order given to PopMenu in initView.
	private void setlistener() {
		setting_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The settings page applies only to tag pages; on the scan page the index equals
				// the tag count, so a hint is shown instead.
				if (currentPosition < Info.targetList.size()) {
					Intent intent = new Intent(ViewPagerActivity.this,
							SettingActivity.class);
					intent.putExtra("POSITION", currentPosition);
					startActivityForResult(intent, REQ_UNBIND);
				} else {
					Toast.makeText(ViewPagerActivity.this, "请点击添加设备",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		antilost_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSwitchStatus();
			}

		});
		popmenu_title_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation animation = AnimationUtils.loadAnimation(
						ViewPagerActivity.this, R.anim.pop_down_arrow);
				tittle_pop_down_iv.startAnimation(animation);
				popMenu.showAsDropDown(v);
			}
		});
		popMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				Animation animation = AnimationUtils.loadAnimation(
						ViewPagerActivity.this, R.anim.pop_up_arrow);
				tittle_pop_down_iv.startAnimation(animation);
			}
		});
		popMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				// Item 0 scans a QR code; a successful result starts the naming and page-adding
				// chain in onActivityResult.
				case 0:
					Intent intent = new Intent(ViewPagerActivity.this,
							MipcaActivityCapture.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
					break;
				case 1:
					startActivity(new Intent(ViewPagerActivity.this,
							CommonProblemActivity.class));
					break;
				case 2:
					// The feedback page is started with EXIT_REQ so it can report QUIT and trigger
					// reLogin.
					startActivityForResult(new Intent(ViewPagerActivity.this,
							AdviceActivity.class), Constants.EXIT_REQ);
					break;
				case 3:
					checkForUpdate();
					break;
				case 4:
					startActivity(new Intent(ViewPagerActivity.this,
							AboutUsActivity.class));
					break;
				case 5:
					// The health page opens only for a connected tag whose device type ID matches
					// the one literal in this check; other cases toast the reason.
					if (currentPosition < Info.targetList.size()) {
						if (Info.targetList.get(currentPosition).getState() == Constants.CONNECTED) {
							String equipType = Info.targetList
									.get(currentPosition).getDevTypeID();
							if ("a754b95e-7096-4262-ba02-1dd25fa0b8b5".equals(equipType)) {
								Intent rateIntent = new Intent(
										ViewPagerActivity.this,
										HealthActivity.class);
								rateIntent
										.putExtra(
												"targetId",
												Info.targetList
														.get(currentPosition)
														.getTargetId());
								startActivity(rateIntent);
							} else {
								Toast.makeText(ViewPagerActivity.this,
										"不具备该功能，请购买后续计步产品",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(ViewPagerActivity.this,
									"请连接当前页面设备之后再操作",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(ViewPagerActivity.this, "请选择您要查看的设备",
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 6:
					showExitDialog();
					break;
				}
				// The menu is dismissed after every item, which also runs the dismiss listener's
				// arrow animation.
				popMenu.dismiss();
			}
		});
		call_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ring command: only sent when the current tag is connected, using the upper-cased
				// MAC that the BLE service keys connections by.
				if (Info.targetList.get(currentPosition).getState() == Constants.CONNECTED) {
					System.out.println("执行发送命令");
					mBluetoothLeService.write2MakeSound(Info.targetList
							.get(currentPosition).getMac().toUpperCase(), 0xcc);
				}
			}
		});
	}

	// Compares the installed versionCode with the server's VersionCode and offers the download
	// link when the server's is higher. Otherwise it shows one of four "already latest" messages
	// chosen by clickCount.
	protected void checkForUpdate() {
		versionCode = getVersion();
		HttpUtils httpGet = new HttpUtils();
		StringBuffer url = new StringBuffer("http://api.service.example:8033/");
		url.append("?");
		url.append("MSGID=");
		url.append("HGETAPPUPDATE");
		url.append("&VERSION=");
		url.append("2");
		httpGet.send(HttpRequest.HttpMethod.GET, url.toString(),
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(ViewPagerActivity.this, "请检查网络",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> data) {
						JSONObject json = JSONObject.fromObject(data.result);
						String status = json.getString("Status");
						Log.e("update", json.toString());
						if (status.equals("Success")) {
							JSONObject update = json.getJSONObject("Content")
									.getJSONObject("Update");
							int code = update.getInt("VersionCode");
							// apkUrl must be set before the dialog opens, because the dialog's
							// download button reads this field.
							if (versionCode < code) {
								apkUrl = update.getString("Url");
								showAppUpdateDialog(ViewPagerActivity.this,
										"应用更新", "当前应用有新版本哦，需要下载更新吗？");
							} else {
								// clickCount cycles: messages for 1, 2 and 3, then the default
								// message resets it to 0 and the increment makes it 1. The fifth
								// tap therefore shows the first message again.
								switch (clickCount) {
								case 1:
									Toast.makeText(ViewPagerActivity.this,
											"求不点，您已是最新版本", Toast.LENGTH_SHORT)
											.show();
									break;
								case 2:
									Toast.makeText(ViewPagerActivity.this,
											"还点，说你呢！", Toast.LENGTH_SHORT)
											.show();
									break;
								case 3:
									Toast.makeText(ViewPagerActivity.this,
											"你休息下呗！", Toast.LENGTH_SHORT)
											.show();
									break;
								default:
									clickCount = 0;
									Toast.makeText(ViewPagerActivity.this,
											"不带这样的，都说了没有新版本了！",
											Toast.LENGTH_SHORT).show();
									break;
								}
								clickCount++;
							}
						}
					}
				});

	}

	// The download button opens apkUrl with ACTION_VIEW so the system browser or downloader
	// fetches the package; Cancel just closes the dialog.
	private void showAppUpdateDialog(Context context, String tittle,
			String message) {
		AlertDialog ad = new AlertDialog.Builder(context).setTitle("应用更新")
				.setMessage("当前应用有新版本哦，需要下载更新吗？")
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse(apkUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		ad.show();
	}

	// Tag pages show their own colour only while connected and grey otherwise. Positions at or
	// past the tag count, that is the scan page, always use their list colour.
	private int getMainBgColor(int postion) {
		int color = 0;
		if (postion >= Info.targetList.size()
				|| Info.targetList.get(postion).getState() == Constants.CONNECTED) {
			color = colorList.get(postion);
		} else {
			color = R.color.grey_context;
		}
		return color;
	}

	/**
	 * fragement视图添加
	 */
	@Override
	public void addFragment() {
		// iNeed图标卡位算法
		int i = 0;
		// The new colour follows the last tag's colour in MAIN_BG rotation. With yellow and red
		// already used, red is found at index 1, so orange at index 2 is chosen. With no tags,
		// index 0 (yellow) is used. The new dot, colour and page are all inserted just before the
		// scan entries.
		if (colorList.size() > 1) {
			int position = Util.findPosition(MAIN_BG,
					colorList.get(fragmentList.size() - 2));
			if (position != -1) {
				i = (position + 1) % MAIN_BG.length;
			}
		}
		int resId = DOT_BG[i][0];
		// selected is the scan page's current index, which becomes the new tag's index once the
		// insert pushes the scan page one to the right.
		int selected = fragmentList.size() - 1;
		dot_layout.addView(InitDot(resId), selected);
		colorList.add(selected, MAIN_BG[i]);
		// Info.targetList already holds the new Target at its end, so size minus one is both its
		// index and the slot where its colour was just inserted.
		fragmentList.add(selected, TargetFragment.newInstance(
				Info.targetList.get(Info.targetList.size() - 1),
				colorList.get(Info.targetList.size() - 1)));
		mAdpter.notifyDataSetChanged();
		// A zero height means device_layout was collapsed because there were no tags, so it is
		// restored to sourceHeight. Otherwise leftover translation from the scan-page swipe is
		// cleared.
		if (device_layout.getHeight() == 0) {
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					device_layout.getLayoutParams());
			layoutParams.height = sourceHeight;
			layoutParams.gravity = Gravity.BOTTOM;
			device_layout.setLayoutParams(layoutParams);
		} else {
			device_layout.setTranslationX(0);
			device_layout.setTranslationY(0);
		}
		// 卡位结束
		boolean isSamePage = false;
		// When the scan page was showing, its index shifts by one, so currentPosition follows it.
		// The pager index itself does not change, so the selection logic is run directly below.
		if (selected == currentPosition) {
			isSamePage = true;
			currentPosition++;
		}
		main_layout.setBackgroundColor(getResources().getColor(
				getMainBgColor(selected)));
		if (selected != 0 && !isSamePage) {
			mPager.setCurrentItem(selected, false);
		} else {
			myOnPageSelectedLogic(selected);
		}
	}

	/**
	 * 移除发生的目标Target所对应的Fragment
	 */
	@Override
	public void removeFragment(int position) {
		// The page, dot and colour at position are removed together to keep the three lists
		// aligned; the caller removes the Target first.
		fragmentList.remove(position);
		dot_layout.removeViewAt(position);
		colorList.remove(position);
		mAdpter.notifyDataSetChanged();
		// With only the scan page left, device_layout collapses to zero height.
		if (fragmentList.size() == 1) {
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					device_layout.getLayoutParams());
			layoutParams.height = 0;
			layoutParams.gravity = Gravity.BOTTOM;
			device_layout.setLayoutParams(layoutParams);
		}
		int selected = currentPosition;
		// If the shown page was removed, the pager moves to the last remaining tag, or to the
		// previous page when the removed tag was last. With four pages showing page 1 and page 1
		// removed, three remain and page 1 is selected. currentPosition becomes -1 so the removed
		// dot is not restyled.
		if (currentPosition == position) {
			if (currentPosition > 0) {
				if (fragmentList.size() - currentPosition > 1) {
					selected = fragmentList.size() - 2;
				} else {
					selected = currentPosition - 1;
				}
			}
			currentPosition = -1;
		} else if (currentPosition > position) {
			selected = --currentPosition;
		}
		main_layout.setBackgroundColor(getResources().getColor(
				getMainBgColor(selected)));
		mPager.setCurrentItem(selected, false);
		// For page 0 the selection logic is run directly so dot, title and button colours are
		// refreshed.
		if (selected == 0)
			myOnPageSelectedLogic(selected);
	}

	/**
	 * 描述：动态初始化圆点.
	 * 
	 * @return the imageview
	 */
	private ImageView InitDot(int resId) {
		// Builds an unselected-size dot with 3 px margins; the caller chooses the drawable and the
		// position in dot_layout.
		ImageView dot = new ImageView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(3, 3, 3, 3);
		dot.setLayoutParams(lp);
		dot.setBackgroundResource(resId);
		return dot;
	}

	// Builds dots, colours and pages for every saved tag plus the scan page. It sizes
	// device_layout, selects the last tag page (or the scan page when there are none), and
	// installs the page-change listener that recolours the background while swiping.
	private void initView() {
		name = (TextView) findViewById(R.id.eq_name);
		tittle_pop_down_iv = (ImageView) findViewById(R.id.tittle_pop_down);
		popmenu_title_layout = (RelativeLayout) findViewById(R.id.popmenu_title);
		popMenu = new PopMenu(this);
		popMenu.addItems(new String[] { "添加iNeed", "常见问题", "意见反馈", "检查更新",
				"关于我们", "更多", "退出登陆" });

		// 点的部分
		dot_layout = (LinearLayout) findViewById(R.id.dot_layout);
		// One dot per tag plus a final add dot. Only the last tag's dot starts selected, and the
		// add dot starts selected only when there are no tags, matching the initial page chosen
		// below.
		for (int j = 0, count = Info.targetList.size() + 1; j < count; j++) {
			ImageView imageview;
			if (j == Info.targetList.size()) {
				colorList.add(R.color.scanning_background);
				imageview = InitDot((Info.targetList.size() == 0) ? R.drawable.device_point_add_on
						: R.drawable.device_point_add_off);
			} else {
				int i = j % MAIN_BG.length;
				colorList.add(MAIN_BG[i]);
				imageview = InitDot((j == Info.targetList.size() - 1) ? (DOT_BG[i][0])
						: DOT_BG[i][1]);
			}
			dot_layout.addView(imageview);
		}

		// 点的结束
		setting_layout = (LinearLayout) findViewById(R.id.setting_linkdevice);
		call_iv = (ImageView) findViewById(R.id.call_iv);
		antilost_iv = (ImageView) findViewById(R.id.antilost_iv);
		antilost_tv = (TextView) findViewById(R.id.antilost_tv);
		setSwitchStatus(true);
		target_layout = (LinearLayout) findViewById(R.id.target_layout);
		device_layout = (RelativeLayout) findViewById(R.id.device_layout);
		Point p = new Point();
		getWindowManager().getDefaultDisplay().getSize(p);
		windowWidth = p.x;
		// Three eighths of the screen height after removing two title bars; e.g. 1920 px tall with
		// a 150 px title gives (1920 - 300) * 3 / 8 = 607 px.
		sourceHeight = (int) ((p.y - (2 * getResources().getDimension(
				R.dimen.tittle_height))) * 3 / 8);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				device_layout.getLayoutParams());
		// The device panel is hidden at zero height until at least one tag exists.
		layoutParams.height = (Info.targetList.size() > 0) ? sourceHeight : 0;
		layoutParams.gravity = Gravity.BOTTOM;
		device_layout.setLayoutParams(layoutParams);
		main_layout = (LinearLayout) findViewById(R.id.main_layout);
		mPager = (ViewPager) findViewById(R.id.vp);
		fragmentList = new ArrayList<Fragment>();

		// 圖標卡位算法
		if (Info.targetList.size() > 0) {
			int i = 0;
			for (Target target : Info.targetList) {
				Fragment targetFragment = TargetFragment.newInstance(target,
						colorList.get(i));
				fragmentList.add(targetFragment);
				i++;
			}
		}
		Fragment scanFragment = new ScanFragment();
		fragmentList.add(scanFragment);
		// 卡位结束
		mAdpter = new MyFragmentPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mAdpter);

		// Starts on the last tag page (size minus two); with no tags the scan page at index 0 is
		// shown.
		if (fragmentList.size() > 1) {
			currentPosition = fragmentList.size() - 2;
		} else {
			currentPosition = 0;
		}
		mPager.setCurrentItem(currentPosition);
		main_layout.setBackgroundColor(getResources().getColor(
				getMainBgColor(currentPosition)));
		antilost_iv.setBackgroundResource(Info.User.getIsAlarm() ? colorList
				.get(currentPosition) : 0);
		call_iv.setBackgroundResource(colorList.get(currentPosition));
		// The ArgbEvaluator blends the two neighbouring page colours by the scroll fraction.
		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			/**
			 * 获取2个fragement之间的渐变色
			 */
			ArgbEvaluator evaluator = new ArgbEvaluator();

			@Override
			public void onPageSelected(int position) {
				myOnPageSelectedLogic(position);
				upDateLocationInfo();
				loadEquipImage();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// A zero pixel offset means the page is at rest, so its colour is applied
				// directly.
				if (positionOffsetPixels == 0) {
					main_layout.setBackgroundColor(getResources().getColor(
							getMainBgColor(position)));
				} else {
					int first;
					int last;
					// On the last page the blend runs from the previous page's colour to this one;
					// otherwise it runs to the next page's colour.
					if (position == colorList.size() - 1) {
						first = getResources()
								.getColor(getMainBgColor(position - 1));
						last = getResources().getColor(getMainBgColor(position));
					} else {
						first = getResources().getColor(getMainBgColor(position));
						last = getResources().getColor(
								getMainBgColor(position + 1));
					}
					int evaluate = (Integer) evaluator.evaluate(positionOffset, first,
							last);
					main_layout.setBackgroundColor(evaluate);
					// While swiping from the last tag page to the scan page, device_layout is
					// widened to two screen widths. It moves left by the swipe distance and down
					// by its height times the offset, so the panel slides away with the page.
					// target_layout is held at one screen width.
					if (position == colorList.size() - 2) {
						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
								device_layout.getLayoutParams());
						layoutParams.width = windowWidth * 2;
						layoutParams.gravity = Gravity.BOTTOM;
						device_layout.setLayoutParams(layoutParams);
						device_layout.setTranslationX(-positionOffsetPixels);
						device_layout.setTranslationY(device_layout
								.getHeight() * positionOffset);
						RelativeLayout.LayoutParams target_layoutParams = new RelativeLayout.LayoutParams(
								target_layout.getLayoutParams());
						target_layoutParams.width = windowWidth;
						target_layout.setLayoutParams(target_layoutParams);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	protected void loadEquipImage() {
		// Skipped while no page is selected or on the scan page, since only TargetFragments have
		// equipment images.
		if (currentPosition >= Info.targetList.size() || currentPosition == -1) {

		} else {
			TargetFragment tf = (TargetFragment) fragmentList
					.get(currentPosition);
			tf.loadEquipImageNew();
		}
	}

	/**
	 * 
	 * 描述：整个逻辑如下：改变原位置的颜色-->改变当前位置的颜色-->改变antilost的颜色-->改变call的颜色-->改变eq_name
	 * 注意：initview阶段不能调用该逻辑。
	 * 
	 * @param selectedPosition
	 */
	private void myOnPageSelectedLogic(int selectedPosition) {
		// 处理原有位置颜色
		if (currentPosition != -1) {
			// When currentPosition is -1 the old page no longer exists, so only the new page is
			// styled. The add dot uses its own off drawable and tag dots use their colour's off
			// drawable.
			if (currentPosition == colorList.size() - 1) {
				dot_layout.getChildAt(currentPosition).setBackgroundResource(
						R.drawable.device_point_add_off);
			} else {
				int position = Util.findPosition(MAIN_BG,
						colorList.get(currentPosition));
				if (position != -1) {
					dot_layout.getChildAt(currentPosition)
							.setBackgroundResource(DOT_BG[position][1]);
				}
			}
		}
		// 结束
		if (selectedPosition == colorList.size() - 1) {
			// The scan page hides the settings entry and shows the add-device title; tag pages
			// restore the settings entry and colour the alarm and ring buttons.
			name.setText("添加iNeed");
			setting_layout.setVisibility(View.INVISIBLE);
			dot_layout.getChildAt(selectedPosition).setBackgroundResource(
					R.drawable.device_point_add_on);
		} else {
			setting_layout.setVisibility(View.VISIBLE);
			int position = Util.findPosition(MAIN_BG, colorList.get(selectedPosition));
			if (position != -1) {
				dot_layout.getChildAt(selectedPosition).setBackgroundResource(
						DOT_BG[position][0]);
				antilost_iv.setBackgroundResource(Info.User.getIsAlarm() ? colorList
						.get(selectedPosition) : 0);
				call_iv.setBackgroundResource(colorList.get(selectedPosition));
			}
			// The name comes from Info.targetList, so any index below the scan page must have a
			// matching Target.
			String eqName = Info.targetList.get(selectedPosition).getTargetName();
			name.setText(eqName);
		}
		// Updated last, because the restyling above still needs the previous index.
		currentPosition = selectedPosition;
	}

	// Redirects to login before the screen starts whenever no session ID is held.
	@Override
	protected void onStart() {
		if (StringUtils.isBlank(Info.sessionId)) {
			Toast.makeText(this, "Session为空！" + Info.sessionId,
					Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// Undoes onCreate and the binding: unregisters the receiver, unbinds if bound, drops the
	// static service reference, stops all timers and destroys the location client.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mGattUpdateReceiver);
		if (isBindService)
			unbindService(mServiceConnection);
		mBluetoothLeService = null;
		cancelTimers();
		locationClient.onDestroy();
	}

	/** 停止心跳、定时定位和电量读取定时器 */
	private void cancelTimers() {
		// Each Timer is checked for null; cancel on an already cancelled Timer has no further
		// effect, so this is also safe to call from logout.
		if (Info.heartTimer != null)
			Info.heartTimer.cancel();
		if (timer != null)
			timer.cancel();
		if (batteryTimer != null)
			batteryTimer.cancel();
	}

	/**
	 * 
	 * 描述：更新Fragment的显示
	 * 
	 * @param position
	 *            the position
	 * @param resourceId
	 *            the resource id
	 */
	private void updateConnectionState(final int position, final int resourceId) {
		// Runs on the UI thread because it is also reached from the receiver and other call paths.
		// position indexes both Info.targetList and fragmentList, so that slot must hold a
		// TargetFragment. The state change always updates Info.targetList, while the fragment is
		// notified only when its page is shown.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				OnTargetFragmentListener listener = (OnTargetFragmentListener) fragmentList
						.get(position);
				if (resourceId == R.string.connected) {
					Info.targetList.get(position).setState(Constants.CONNECTED);
					Info.targetList.get(position).setDisConnectAlarm(false);
					if (position == currentPosition)
						listener.onConnected();
					if (currentPosition == position) {
						main_layout.setBackgroundColor(getResources().getColor(
								getMainBgColor(position)));
					}
					// Marks the tag as connected at least once; isFirstConnect then returns false,
					// so later disconnects can alarm.
					SharedPreferencesUtil.putBoolean(getApplication(),
							Info.targetList.get(position).getTargetId(), false);
					// The verification command is sent 2 s after connecting, from a one-shot Timer
					// that cancels itself after writing.
					final Timer vertifyTimer = new Timer();
					vertifyTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							mBluetoothLeService.write2Vertify(Info.targetList
									.get(position).getMac().toUpperCase(), 0x23);
							vertifyTimer.cancel();
						}
					}, 2000);
					// A normal fix is requested so the connected position is stored and uploaded.
					isAlarmLocation = false;
					signAndClearSteps(Info.targetList.get(position));
					beginLocation();
				} else if (resourceId == R.string.connecting) {
					Info.targetList.get(position).setState(Constants.CONNECTING);
					if (position == currentPosition)
						listener.onConnecting();
				} else {
					// The disconnect time lets saveLocationInfo attach the next fix to other tags
					// that dropped within 10 s.
					Info.targetList.get(position).setState(Constants.DISCONNECT);
					Info.targetList.get(position).setStatusChangeTime(
							new Date().getTime());
					if (position == currentPosition)
						listener.onDisConnect();
					if (currentPosition == position) {
						main_layout.setBackgroundColor(getResources().getColor(
								getMainBgColor(position)));
					}
					currentAlarmMac = Info.targetList.get(position).getMac();
					if (Info.User.getIsAlarm()) {
						String mobile = SharedPreferencesUtil.getString(
								getApplicationContext(), "phoneNumber", "未知");
						DbUtils db = DbUtils.create(ViewPagerActivity.this,
								"fenrezo");
						try {
							List<EquipLocationInfo> list = db
									.findAll(Selector
											.from(EquipLocationInfo.class)
											.where("mobile", "=", mobile)
											.and("mac", "=", currentAlarmMac));
							// Alarms only if the last stored status for this MAC is not already
							// DISCONNECT, or if no record exists, so a tag already recorded as
							// lost does not alarm again here.
							if (list.size() > 0) {
								EquipLocationInfo info = list.get(0);
								if (info.getStatus() != Constants.DISCONNECT) {
									alarmAndSendNotification(Info.targetList
											.get(position));
								}
							} else {
								alarmAndSendNotification(Info.targetList
										.get(position));
							}
						} catch (DbException e) {
							e.printStackTrace();
						}
					}
					// Set after the alarm check so the next fix is saved as this tag's disconnect
					// position.
					isAlarmLocation = true;
					beginLocation();
				}
			}
		});
	}

	// On a tag's first connection in this session (sign 0), registers it with the server. On
	// success it plays a tone command and sets sign to 1, so later reconnects skip the request.
	protected void signAndClearSteps(final Target target) {
		final String mac = target.getMac().toUpperCase();
		int sign = target.getSign();
		if (sign == 0) {
			HttpUtils httpPost = new HttpUtils();
			RequestParams params = new RequestParams();
			params.addBodyParameter("MSGID", "HBLE_TARGETSIGN");
			params.addBodyParameter("SESSIONID", Info.sessionId);
			params.addBodyParameter("TARGETIDS", target.getTargetId());
			httpPost.send(HttpRequest.HttpMethod.POST, "http://api.service.example:8033/",
					params, new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							Toast.makeText(ViewPagerActivity.this, "网络错误",
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> data) {
							JSONObject json = JSONObject.fromObject(data.result);
							String status = json.getString("Status");
							if ("Success".equals(status)) {
								mBluetoothLeService.write2MakeSound(mac, 0xa1);
								target.setSign(1);
							} else if ("Session_Invalid".equals(status)) {
								Toast.makeText(ViewPagerActivity.this, "会话过期",
										Toast.LENGTH_SHORT).show();
								showExitDialog();
							} else if ("Session_MultiLogin".equals(status)) {
								Toast.makeText(ViewPagerActivity.this,
										"该账号已在其它设备登录", Toast.LENGTH_SHORT)
										.show();
								showExitDialog();
							} else {
								Toast.makeText(ViewPagerActivity.this,
										"出现未知错误", Toast.LENGTH_SHORT).show();
							}
						}
					});
		}
	}

	// No alarm is raised when the phone is in one of the tag's quiet areas, inside a quiet time,
	// or the tag has never connected; disConnectAlarm is then cleared. Otherwise it plays the
	// alarm sound, marks the tag alarmed and posts a notification that reopens this screen.
	protected void alarmAndSendNotification(Target target) {
		String targetId = target.getTargetId();
		if (isInNoTroubleArea(targetId)
				|| isInNotroubleTime(targetId, new Date())
				|| (isFirstConnect(targetId))) {
			target.setDisConnectAlarm(false);
			return;
		}
		// A loop count of 1 makes SoundPool play the clip twice.
		Info.mSoundPool.play(Info.soundID, 1.0f, 1.0f, 0, 1, 1.0f);
		target.setDisConnectAlarm(true);
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent appIntent = new Intent(Intent.ACTION_MAIN);
		appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The launcher intent targets this activity by class name so tapping the notification
		// brings the existing task forward.
		ComponentName cn = new ComponentName(getPackageName(), getPackageName()
				+ "." + getLocalClassName());
		appIntent.setComponent(cn);
		appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				appIntent, 0);
		Notification notice = new Notification.Builder(this)
				.setContentTitle("断开提醒").setContentText("设备断开，谨防丢失！")
				.setAutoCancel(true).setSmallIcon(R.drawable.ic_launch)
				.setContentIntent(contentIntent).build();
		// A fixed notification ID of 1 makes each new alarm replace the previous one.
		nm.notify(1, notice);
	}

	// The phone is in a quiet area when any open area's Macs text contains the connected Wi-Fi
	// network name or any scanned network name. A missing table, no open areas or a database error
	// all give false.
	private boolean isInNoTroubleArea(String targetId) {
		boolean ret = true;
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> srList = wm.getScanResults();
		WifiInfo info = wm.getConnectionInfo();
		String ssid = info.getSSID();
		String mobile = SharedPreferencesUtil.getString(getApplicationContext(),
				"phoneNumber", "未知");
		DbUtils db = DbUtils.create(getApplicationContext(), "fenrezo");
		try {
			List<NoTroubleArea> list = db
					.findAll(Selector.from(NoTroubleArea.class)
							.where("mobile", "=", mobile)
							.and("targetId", "=", targetId)
							.and("isOpen", "=", true));
			if (list == null) {
				ret = false;
			} else {
				if (list.size() > 0) {
					for (NoTroubleArea nta : list) {
						// A plain substring test: for an area with Macs "HomeNet,Office", the
						// names "HomeNet" and "Office" both match.
						if (nta.getMacs().contains(ssid)) {
							return true;
						} else {
							if (srList != null && srList.size() > 0) {
								if (!nta.getMacs().contains(ssid)) {
									for (ScanResult sr : srList) {
										if (nta.getMacs().contains(sr.SSID)) {
											return true;
										}
									}
									ret = false;
								}
							}
							ret = false;
						}
					}
				} else {
					ret = false;
				}
			}
		} catch (DbException e) {
			ret = false;
		}
		return ret;
	}

	// True when any open quiet-time rule for this tag covers now; with no rows or on a database
	// error the alarm is not suppressed.
	private boolean isInNotroubleTime(String targetId, Date now) {
		String mobile = SharedPreferencesUtil.getString(getApplicationContext(),
				"phoneNumber", "未知");
		DbUtils db = DbUtils.create(getApplicationContext(), "fenrezo");
		try {
			List<NoTroubleTime> list = db
					.findAll(Selector.from(NoTroubleTime.class)
							.where("mobile", "=", mobile)
							.and("targetId", "=", targetId)
							.and("open", "=", true));
			if (list == null || list.size() <= 0)
				return false;
			for (NoTroubleTime ntt : list) {
				String startTime = ntt.getStartTime();
				int offset = ntt.getOffSet();
				String week = ntt.getWeek();
				boolean result = checkIsInNoTroubleTime(startTime, offset, week,
						now);
				if (result)
					return true;
			}
		} catch (DbException e) {
			return false;
		}

		return false;
	}

	// Builds today's start from startTime ("HH:mm") and adds offset hours, e.g. start 22:00 and
	// offset 8 gives 22:00 to 06:00 the next day. The week string holds Monday to Sunday at
	// indexes 0 to 6. A window started yesterday is also checked by shifting both ends back one
	// day, e.g. 03:00 on Tuesday falls in Monday's 22:00 to 06:00 window when index 0 is '1'.
	private boolean checkIsInNoTroubleTime(String startTime, int offset,
			String week, Date now) {
		Calendar cal = Calendar.getInstance();
		int y = cal.get(Calendar.YEAR);
		int m = cal.get(Calendar.MONTH) + 1;
		int d = cal.get(Calendar.DATE);
		String mm;
		if (m < 10) {
			mm = "0" + m;
		} else {
			mm = m + "";
		}
		// The date is taken from the current calendar, and the start string gets ":00" seconds so
		// it parses with the full pattern.
		String setTime = y + "/" + mm + "/" + d + " " + startTime + ":00";
		Date date = CommonUtils.time2Date(setTime, "yyyy/MM/dd HH:mm:ss");
		Long start = date.getTime();
		Long OneDay = new Long(24 * 60 * 60 * 1000);
		// Offset is in whole hours; e.g. 8 gives 28,800,000 ms.
		Long offSet = new Long(offset * 60 * 60 * 1000);
		Long end = start + offSet;
		Long current = now.getTime();
		// Calendar.DAY_OF_WEEK is 1 for Sunday and 2 for Monday, hence Sunday maps to index 6 and
		// other days to day minus 2.
		int day = cal.get(Calendar.DAY_OF_WEEK);
		char todayFlag;
		if (day == 1) {
			todayFlag = week.charAt(6);
		} else {
			todayFlag = week.charAt(day - 2);
		}
		boolean inNoTroubleTime;
		// Both ends are exclusive: a time exactly at the start or end is outside the window.
		if (todayFlag == '1') {
			if (current < end && current > start) {
				inNoTroubleTime = true;
			} else {
				// Yesterday's index: Sunday uses Saturday (5), Monday uses Sunday (6), Tuesday
				// uses Monday (0), and later days use day minus 3.
				char yesterdayFlag;
				if (day == 1) {
					yesterdayFlag = week.charAt(5);
				} else if (day == 2) {
					yesterdayFlag = week.charAt(6);
				} else if (day == 3) {
					yesterdayFlag = week.charAt(0);
				} else {
					yesterdayFlag = week.charAt(day - 3);
				}
				Long preEnd = end - OneDay;
				Long preStart = start - OneDay;
				if (yesterdayFlag == '1') {
					inNoTroubleTime = current < preEnd && current > preStart;
				} else {
					inNoTroubleTime = false;
				}
			}
		} else {
			// Even when today is not enabled, yesterday's window may still run past midnight into
			// today.
			char yesterdayFlag;
			if (day == 1) {
				yesterdayFlag = week.charAt(5);
			} else if (day == 2) {
				yesterdayFlag = week.charAt(6);
			} else if (day == 3) {
				yesterdayFlag = week.charAt(0);
			} else {
				yesterdayFlag = week.charAt(day - 3);
			}
			Long preEnd = end - OneDay;
			Long preStart = start - OneDay;
			if (yesterdayFlag == '1') {
				inNoTroubleTime = current < preEnd && current > preStart;
			} else {
				inNoTroubleTime = false;
			}
		}

		return inNoTroubleTime;
	}

	// Defaults to true for a tag never stored, so a tag that has never connected does not raise a
	// disconnect alarm.
	private boolean isFirstConnect(String targetId) {
		return SharedPreferencesUtil
				.getBoolean(getApplication(), targetId, true);
	}

	// Starts a location request; the listener stops the client after the first callback, and that
	// callback decides how the fix is used.
	protected void beginLocation() {
		locationClient.startLocation();
		handler.postDelayed(null, 12 * 1000);
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void displayGattServices(List<BluetoothGattService> gattServices) {

	}

	// Data "30" from a tag is treated as an SOS press and opens the alarm dialog unless one is
	// already showing.
	private void displayData(String data, String mac, String type) {
		System.out.println("蓝牙数据。。。" + data + "/mac--->" + mac);
		if ("bluetooth".equals(type)) {
			if (data.equals("30")) {
				if (!isSos)
					showSosDialg();
			}
		}
	}

	private void handleBatteryData(String data, String mac, String type) {
		System.out.println("电量值：" + data + "/" + mac);
		if ("bluetooth".equals(type)) {
			// One particular reply string is skipped. Other values are hexadecimal battery levels,
			// e.g. "5A" is stored as 90.
			if (!data.equals("5446443130")) {
				Target t = Util.FindTargetByDevno(Info.targetList,
						Util.changeMacToDevno(mac));
				t.setBattery(Integer.parseInt(data, 16));
				Log.e("电量", t.getBattery() + "/" + data);
			}
		}
	}

	private void showSosDialg() {
		// A loop count of -1 repeats the clip until the dialog's button pauses it.
		final int signal = Info.mSoundPool.play(Info.soundClientID, 1.0f, 1.0f,
				0, -1, 1.0f);
		new AlertDialog.Builder(this)
				.setTitle("报警")
				.setMessage("设备正在发送报警信息！")
				.setPositiveButton("关闭报警", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Info.mSoundPool.pause(signal);
						isSos = false;
					}
				}).setCancelable(false).create().show();
		// Set after show so displayData ignores further SOS packets until the user closes this
		// non-cancelable dialog.
		isSos = true;
	}

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device.
	// This can be a result of read or notification operations.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		// "exit" and the set-sounds action need no tag lookup. All other actions resolve the tag
		// from the "ADDR" device address and are ignored when no tag matches.
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String type = intent.getStringExtra("type");
			if ("exit".equals(action)) {
				showExitDialog();
			} else if ("com.fenrezo.csr.ACTION_SET_SOUNDS".equals(action)
					&& "setSounds".equals(type)) {
				int order = intent.getIntExtra("order", 0);
				System.out.println("发送的命令：" + order);
				// The sound command goes to the MAC in the intent if present, otherwise to the
				// current tag, but only while the current tag is connected.
				if (Info.targetList.get(currentPosition).getState() == Constants.CONNECTED) {
					String mac;
					if (!TextUtils.isEmpty(intent.getStringExtra("mac"))) {
						mac = intent.getStringExtra("mac");
					} else {
						mac = Info.targetList.get(currentPosition).getMac();
					}
					mBluetoothLeService.write2MakeSound(mac, order);
				}
			} else {
				String mac = intent.getStringExtra("ADDR");
				int position = -1;
				if (Info.targetList.size() > 0) {
					position = Util.FindPositonByDevno(Info.targetList,
							Util.changeMacToDevno(mac));
				}
				// An unknown address or an empty tag list leaves position out of range, and the
				// event is dropped.
				if (position < 0 || position >= Info.targetList.size()) {
				} else {
					if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED"
							.equals(action)) {
						updateConnectionState(position, R.string.connected);
					} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
							.equals(action)) {
						// Set before updateConnectionState so the alarm and location paths use the
						// MAC that just dropped.
						currentAlarmMac = mac;
						updateConnectionState(position, R.string.disconnected);
					} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
							.equals(action)) {
						displayGattServices(mBluetoothLeService
								.getSupportedGattServices(mac));
					} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE"
							.equals(action)) {
						displayData(intent
								.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"),
								intent.getStringExtra("mac"),
								intent.getStringExtra("type"));
					} else if ("com.fenrezo.csr.ACTION_GET_BATTERY".equals(action)) {
						// 获取电量报告
						handleBatteryData(
								intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"),
								intent.getStringExtra("mac"),
								intent.getStringExtra("type"));
					} else if ("com.fenrezo.csr.ACTION_GET_STEPS".equals(action)) {
						// 获取数据 运动类型和步数
						String data = intent
								.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
						System.out.println("传递数据1：" + data);
						// The raw "steps--sportType" string is cached for the next upload, then
						// checked for a sport type change.
						equipData.put(intent.getStringExtra("mac"), data);
						uploadSteps2Server(data, intent.getStringExtra("mac"));

					}
				}
			}
		}
	};

	// Lists every action the receiver handles; an action missing here would never reach onReceive.
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.fenrezo.csr.ACTION_SET_SOUNDS");
		intentFilter.addAction("com.fenrezo.csr.ACTION_GET_STEPS");
		intentFilter.addAction("com.fenrezo.csr.ACTION_GET_BATTERY");
		intentFilter.addAction("exit");
		return intentFilter;
	}

	/**
	 * 从社区服务器请求位置信息
	 * 
	 * @param session
	 *            会话ID
	 * @param targetid
	 *            目标物ID
	 * @return 错误码
	 */
	public int RequestLocationInfo(String session, String targetid) {
		// Maps the server Status to a StatusCode: Success only when PosList is non-empty, the two
		// session errors to their own codes, and anything else, including a missing Status (read
		// as "failed"), to Failture.
		int result = StatusCode.Failture;
		LocationRemoteService locationRemoteService = new LocationRemoteService();
		List<String> targetids = Lists.newArrayList(targetid);
		JSONObject ret = locationRemoteService.requestLocationInfo(session,
				targetids, MapType.GAODE);
		String Result = JsonUtil.opt(ret, "Status", "failed");
		if (Result.equals("Success")) {
			JSONArray array = JSONArray.fromObject(JsonUtil.opt(ret,
					"Content->PosList", "[]"));
			// The array is compared through its text form, so an empty PosList gives Failture even
			// with Status "Success".
			if (!array.toString().equals("[]")) {
				for (Object object : array) {

					JSONObject obj = JSONObject.fromObject(object);
					LocationInfo mLocationInfo = new LocationInfo();
					mLocationInfo.setLat(obj.optString("Latitude"));
					mLocationInfo.setLng(obj.optString("Longitude"));
					mLocationInfo.setPosDescribe(obj.optString("PosDescribe"));
					mLocationInfo.setStarNum(obj.optString("StarNum"));
					mLocationInfo.setChannelFlag(obj.optString("ChannelFlag"));
					mLocationInfo.setDistance(obj.optInt("Distance"));
					mLocationInfo.setStep(obj.optInt("Step"));
					mLocationInfo.setStatus(obj.optInt("Status"));
					mLocationInfo.setBattery(obj.optInt("Battery"));
				}
				result = StatusCode.Success;
			} else {
				result = StatusCode.Failture;
			}
		} else if (Result.equals("Session_Invalid")) {
			result = StatusCode.Session_Invalid;
		} else if (Result.equals("Session_MultiLogin")) {
			result = StatusCode.Session_MultiLogin;
		}
		return result;
	}

	/**
	 * 描述：蓝牙服务
	 * 
	 * @see BluetoothLeService
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		// Keeps the service in the static field, finishes the activity if Bluetooth initialization
		// fails, and otherwise connects every saved tag at once.
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			isBindService = true;
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				Toast.makeText(ViewPagerActivity.this, "mBluetool;kl;kl;   thLeService不为空",
						Toast.LENGTH_LONG).show();
				finish();
			}
			connectDeviceListAddress();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
			isBindService = false;
		}
	};

	// An empty devno means the newest tag, the last page before the scan page; otherwise the tag
	// is found by device number. Connected tags are left alone, and others get a connect attempt
	// and a connecting state.
	private void connectDeviceAddress(String devno) {
		int position;
		if (StringUtils.isEmpty(devno)) {
			position = fragmentList.size() - 2;
		} else {
			position = Util.FindPositonByDevno(Info.targetList, devno);
		}
		if (position != -1) {
			Target target = Info.targetList.get(position);
			if (target.getState() != Constants.CONNECTED) {
				String mac = Util.changeDevnoToMac(target.getDevNo())
						.toUpperCase();
				final boolean ret = mBluetoothLeService.connect(mac);
				if (ret) {
					Toast.makeText(this, "尝试连接设备" + mac + "成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "尝试连接设备" + mac + "失败",
							Toast.LENGTH_SHORT).show();
				}
				updateConnectionState(position, R.string.connecting);
			}
		}
	}

	// Starts a connect for each tag not yet connected and marks its page as connecting. When
	// fragmentList does not have one page per tag, e.g. after a scan added a tag before its page,
	// the loop stops before the last tag. updateConnectionState is therefore never given an index
	// whose page is the scan page.
	private void connectDeviceListAddress() {
		if (fragmentList.size() > 1) {
			int index = 0;
			Info.is_auto_connect = true;
			for (Target target : Info.targetList) {
				if (target.getState() != Constants.CONNECTED) {
					String mac = Util
							.changeDevnoToMac(target.getDevNo())
							.toUpperCase();
					mBluetoothLeService.connect(mac);
					updateConnectionState(index, R.string.connecting);
				}
				index++;
				if (fragmentList.size() - 1 == Info.targetList.size()) {
				} else if (index == Info.targetList.size() - 1) {
					break;
				}
			}
		}
	}

	// FragmentStatePagerAdapter backed by fragmentList, so inserts and removals there become page
	// changes after notifyDataSetChanged.
	private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentList.get(position);
		}

		/**
		 * 系统重建界面时恢复的Fragment替换列表中同位置的Fragment，之后的调用作用于显示中的页面。
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment f = (Fragment) super.instantiateItem(container, position);
			fragmentList.set(position, f);
			return f;
		}

		/**
		 * 让FragmentStatePagerAdapter的数据刷新。
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}

	}

	// Dispatches each fix: after a sport type change only that tag is uploaded; otherwise
	// saveLocationInfo stores and uploads according to the alarm mode. Errors are only logged.
	class locationListener implements AMapLocationListener {
		@SuppressLint("SimpleDateFormat")
		@Override
		public void onLocationChanged(AMapLocation location) {
			if (location != null) {
				if (location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
					if (isSportTypeChange) {
						isSportTypeChange = false;
						sendLocation2Server(
								location,
								changedTarget.getMac().toUpperCase(),
								changedTarget.getSteps(),
								changedTarget.getSportType());
					} else {
						saveLocationInfo(location.getAddress(),
								location.getLongitude(), location.getLatitude(),
								location);
					}
				} else {
					Log.e("AmapError", "location Error, ErrCode:"
							+ location.getErrorCode() + ", errInfo:"
							+ location.getErrorInfo());
				}
				isAlarmLocation = false;

			}
			// The client is stopped after every callback, successful or not, so each startLocation
			// produces one fix.
			if (locationClient != null) {
				locationClient.stopLocation();
			}
			isAlarmLocation = false;
		}
	}

	@Override
	public void disConnect(String address) {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect(address);
		}
	}

	// Exact string match against each Target's MAC, so the case must match how the MAC is stored.
	private boolean isAddressExist(String address) {
		boolean flag = false;
		for (Target t : Info.targetList) {
			if (address.equals(t.getMac())) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	// Asks the service for a signal-strength read only when the service is bound and the address
	// belongs to a saved tag; the result arrives through the service.
	@Override
	public void getRSSI(String address) {
		if (mBluetoothLeService != null && Info.targetList.size() > 0
				&& isAddressExist(address)) {
			System.out.println("地址：" + address);

			if (!mBluetoothLeService.readRemoteRssi(address)) {
				System.out.println(String.format("读取设备%s信号值失败", address));
			}
		}
	}

	@Override
	public void connect(String devno) {
		connectDeviceAddress(devno);
	}

	// Reports the alarm-switch update result to isAlarmHandler as a StatusCode; any unrecognized
	// status is sent as Failture.
	public void updateAlarmSetting(String sessionId, boolean isAlarm) {
		int result = StatusCode.Failture;
		SettingService settingService = new SettingService();
		JSONObject ret = settingService.updateAlarmSetting(sessionId, isAlarm);
		String Result = JsonUtil.opt(ret, "Status", "failed");
		if (Result.equals("Success")) {
			result = StatusCode.Success;
		} else if (Result.equals("Session_Invalid")) {
			result = StatusCode.Session_Invalid;
		} else if (Result.equals("Session_MultiLogin")) {
			result = StatusCode.Session_MultiLogin;
		}
		isAlarmHandler.sendEmptyMessage(result);
	}

	public void updateAlarmTime(String sessionId, int alarmTime) {
		int result = StatusCode.Failture;
		SettingService settingService = new SettingService();
		JSONObject ret = settingService.updateAlarmTime(sessionId, alarmTime);
		String Result = JsonUtil.opt(ret, "Status", "failed");
		if (Result.equals("Success")) {
			result = StatusCode.Success;
		} else if (Result.equals("Session_Invalid")) {
			result = StatusCode.Session_Invalid;
		} else if (Result.equals("Session_MultiLogin")) {
			result = StatusCode.Session_MultiLogin;
		}
		isAlarmHandler.sendEmptyMessage(result);
	}

	// Called by the alarm button: flips the switch display and sends the change to the server.
	public void setSwitchStatus() {
		setSwitchStatus(false);
	}

	// With true, it only shows the stored setting. When the alarm is off, the "open" checkbox
	// image and ALARM_CLOSE text are shown; when on, the "close" image and ALARM_OPEN text. With
	// false, it shows the opposite state and requests that change. Info.User changes only after
	// the server confirms.
	public void setSwitchStatus(boolean isInitStatus) {
		if (isInitStatus) {
			if (!Info.User.getIsAlarm()) {
				antilost_iv
						.setImageResource(R.drawable.main_alarm_checkbox_open);
				antilost_tv.setText(ALARM_CLOSE);
			} else {
				antilost_iv
						.setImageResource(R.drawable.main_alarm_checkbox_close);
				antilost_tv.setText(ALARM_OPEN);
			}
		} else {
			// isOpen is the requested new value: "0" when the alarm is currently on, "1" when it
			// is off.
			isOpen = "0";
			if (Info.User.getIsAlarm()) {
				antilost_iv
						.setImageResource(R.drawable.main_alarm_checkbox_open);
				antilost_tv.setText(ALARM_CLOSE);
				isOpen = "0";
			} else {
				antilost_iv
						.setImageResource(R.drawable.main_alarm_checkbox_close);
				antilost_tv.setText(ALARM_OPEN);
				isOpen = "1";
			}
			HttpUtils httpPost = new HttpUtils();
			RequestParams params = new RequestParams();
			params.addBodyParameter("MSGID", "HBLE_UPDATEALARMSETTING");
			if (StringUtils.isEmpty(Info.sessionId)) {
				Toast.makeText(this, "会话不存在", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				finish();
			} else {
				params.addBodyParameter("SESSIONID", Info.sessionId);
				params.addBodyParameter("ISOPEN", isOpen);
				httpPost.send(HttpRequest.HttpMethod.POST, "http://api.service.example:8033/",
						params, new RequestCallBack<String>() {

							@Override
							public void onSuccess(ResponseInfo<String> result) {
								int code = JSONObject.fromObject(result.result)
										.getInt("StatusCode");
								// On success the requested value is copied into Info.User and the
								// alarm button recoloured; any other StatusCode restores the
								// display from the unchanged user and offers the exit dialog.
								if (code == StatusCode.Success) {
									Toast.makeText(ViewPagerActivity.this,
											"设置成功", Toast.LENGTH_SHORT).show();
									if (isOpen.equals("0")) {
										Info.User.setAlarm(0);
										Info.User.setIsAlarm(false);
									} else {
										Info.User.setAlarm(1);
										Info.User.setIsAlarm(true);
									}
									antilost_iv
											.setBackgroundResource(Info.User
													.getIsAlarm() ? colorList
													.get(currentPosition) : 0);

								} else {
									Toast.makeText(
											ViewPagerActivity.this,
											Constants
													.getStatusCodeDesc(Integer
															.valueOf(code)),
											Toast.LENGTH_SHORT).show();
									setSwitchStatus(true);
									showExitDialog();
								}
							}

							@Override
							public void onFailure(HttpException error,
									String msg) {
								Toast.makeText(ViewPagerActivity.this, "请求失败",
										Toast.LENGTH_SHORT).show();
								// A network failure restores the display and button colour from
								// the unchanged setting.
								setSwitchStatus(true);
								antilost_iv
										.setBackgroundResource(Info.User
												.getIsAlarm() ? colorList
												.get(currentPosition) : 0);
							}
						});
			}
		}
	}

	// One dialog is created lazily and reused, and shown only when not already visible, so several
	// session errors at once open it a single time. Confirming clears all preferences except the
	// phone number, stops timers, disconnects tags and returns to login.
	private void showExitDialog() {
		if (mydialog == null) {
			mydialog = new AlertDialogExitApp(this) {

				@Override
				public void CancelClickCallBack() {
				}

				@Override
				public void ConfirmClickCallBack() {
					// The phone number is read before clearAll and written back, so local rows
					// keyed by it still match after logging in again.
					String phoneNumber = SharedPreferencesUtil.getString(
							ViewPagerActivity.this, "phoneNumber", "");
					SharedPreferencesUtil.clearAll(ViewPagerActivity.this);
					SharedPreferencesUtil.putString(ViewPagerActivity.this,
							"phoneNumber", phoneNumber);
					Info.User = null;
					cancelTimers();
					for (Target t : Info.targetList) {
						if (t.getState() == Constants.CONNECTED)
							mBluetoothLeService.disconnect(t.getMac());
					}
					Info.targetList.clear();
					Intent intent = new Intent(ViewPagerActivity.this,
							LoginActivity.class);
					startActivity(intent);
					finish();
				}
			};
		}
		if (mydialog != null && !mydialog.isShowing())
			mydialog.show();
	}

	public static void sendKeyEvent(int KeyCode) {
		// Instrumentation's synchronous key injection cannot run on the main thread, so it runs on
		// a new thread.
		new Thread() {
			@Override
			public void run() {
				try {
					Instrumentation inst = new Instrumentation();
					inst.sendKeyDownUpSync(KeyCode);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public int getVersion() {
		// 2000 is returned when the package lookup fails, so the update check still has a number
		// to compare.
		int versionCode = 2000;
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}
}
