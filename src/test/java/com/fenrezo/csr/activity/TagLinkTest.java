package com.fenrezo.csr.activity;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.fenrezo.csr.AppTest;
import com.fenrezo.csr.R;
import com.fenrezo.csr.bluetooth.BluetoothLeService;
import com.fenrezo.csr.entity.EquipLocationInfo;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.global.Target;
import com.fenrezo.csr.util.CommonUtils;
import com.fenrezo.csr.util.RSAUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

import net.sf.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import stubserver.StubServer;

/** The tag over Bluetooth LE, from the program's start to the main screen with BluetoothLeService bound; Robolectric's GATT is the tag. */
public class TagLinkTest extends AppTest {
	private static final String PLACE = "成都市天府大道";
	private static int serial;
	private final Application app = RuntimeEnvironment.getApplication();
	private String mobile, session;
	private String[] ids;
	private ActivityController<ViewPagerActivity> screen;
	private ViewPagerActivity main;

	@Before
	public void bluetoothOn() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(Info.mSoundPool).clearPlayed();
	}

	@After
	public void closeMainScreen() throws Exception {
		if (screen == null) {
			return;
		}
		for (Target t : Info.targetList) {
			t.setState(0); // ends the pages' signal threads
		}
		for (String name : new String[] { "timer", "batteryTimer" }) { // onDestroy leaves them running
			Field f = ViewPagerActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			((Timer) f.get(main)).cancel();
		}
		screen.pause().stop().destroy();
	}

	@Test
	public void connectsSignsAndShowsTheLinkState() {
		String mac = account(1)[0];
		login();
		waitFor(() -> "正在寻找".equals(text(R.id.connectState_tv)));
		BluetoothGatt gatt = gatt(mac);
		long start = System.currentTimeMillis();
		connect(gatt);
		assertTrue("0x23 comes 2 s later", System.currentTimeMillis() - start >= 2000);
		assertEquals("蓝牙已连接", text(R.id.connectState_tv));
		assertArrayEquals(new byte[] { 0x23 }, ch(gatt, 0x1802, 0x2A06).getValue());
		assertArrayEquals(new byte[] { (byte) 0xA1 }, ch(gatt, 0x180D, 0x2A39).getValue());
		assertEquals(1, post("MSGID", "HGETBLE_SESSIONINFO", "SESSIONID", Info.sessionId).getJSONObject("Content")
				.getJSONObject("Session").getJSONArray("TargetList").getJSONObject(0).getInt("Sign"));

		shadowOf(gatt).notifyDisconnection(mac);
		waitFor(() -> "失去联系".equals(text(R.id.connectState_tv)));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		main.findViewById(R.id.disconnect_iv).performClick();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextStarted().getAction());
	}

	@Test
	public void signalShowsTheDistanceAndDropsTheLinkBeyondTheSetLevel() {
		String mac = account(1)[0];
		post("MSGID", "HBLE_TARGETDISCONNECT", "SESSIONID", session, "TARGETID", ids[0], "DISCONNECT", "1");
		login();
		BluetoothGatt gatt = gatt(mac);
		connect(gatt);
		shadowOf(gatt).setRssi(-60);
		waitFor(() -> "距离很近".equals(text(R.id.connectState_tv)) && "信号：60 ".equals(text(R.id.signal)));
		// level 1 drops the link when the signal is weaker than 75
		shadowOf(gatt).setRssi(-80);
		waitFor(() -> "失去联系".equals(text(R.id.connectState_tv)));
	}

	@Test
	public void callButtonRingsTheConnectedTag() {
		String mac = account(1)[0];
		login();
		BluetoothGatt gatt = gatt(mac);
		main.findViewById(R.id.call_iv).performClick();
		assertNull("not connected yet", shadowOf(gatt).getLatestWrittenBytes());
		connect(gatt);
		main.findViewById(R.id.call_iv).performClick();
		assertArrayEquals(new byte[] { (byte) 0xCC }, ch(gatt, 0x180D, 0x2A39).getValue());
	}

	@Test
	public void sosNotificationRaisesTheAlarmUntilClosed() {
		String mac = account(1)[0];
		login();
		BluetoothGatt gatt = gatt(mac);
		connect(gatt);
		notify(gatt, 0x30);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "设备正在发送报警信息！".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertEquals(-1, shadowOf(Info.mSoundPool).getResourcePlaybacks(R.raw.sos_client).get(0).loop);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !dialog.isShowing());
	}

	@Test
	public void batteryIsReadEveryFiveSecondsAndWarnsAtTwentyOrLess() {
		String mac = account(1)[0];
		login();
		BluetoothGatt gatt = gatt(mac);
		connect(gatt);
		BluetoothGattCharacteristic level = ch(gatt, 0x180F, 0x2A19);
		byte[] skipped = "TFD10".getBytes(StandardCharsets.US_ASCII); // 5446443130, which the app skips
		level.setValue(skipped);
		waitFor(() -> shadowOf(gatt).getLatestReadBytes() == skipped);
		level.setValue(new byte[] { 18 });
		waitFor(() -> "电量：18%".equals(text(R.id.battery)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.warning).getVisibility());
	}

	@Test
	public void stepsAndSportTypeGoUpWithTheNextFixAndTheTagsBattery() {
		String mac = account(1)[0];
		login();
		BluetoothGatt gatt = gatt(mac);
		connect(gatt);
		notify(gatt, 0x01, 0x2C, 0x00, 0x02); // 300 steps, running: a new sport type
		fix();
		JSONObject today = waitForUpload("HGETBLE_TODAY", "TARGETID");
		assertEquals(300, today.getInt("CurrentStep"));
		assertEquals(2, today.getJSONArray("TodayList").getJSONObject(0).getInt("SportType"));
		JSONObject pos = waitForUpload("HGETBLE_POSS", "TARGETIDS").getJSONArray("PosList").getJSONObject(0);
		assertEquals(55, pos.getInt("Battery"));
		assertEquals("30.66", pos.getString("Latitude"));
		// the sport type's own upload, not the periodic one that stores the page's last place
		assertEquals("未知", text(R.id.loss_location_text));
	}

	@Test
	public void lostTagRingsNotifiesAndItsPlaceIsStoredAndUploaded() throws Exception {
		String mac = account(1)[0];
		login();
		BluetoothGatt gatt = gatt(mac);
		connect(gatt);
		shadowOf(gatt).notifyDisconnection(mac);
		waitFor(() -> shadowOf(Info.mSoundPool).wasResourcePlayed(R.raw.sos));
		Notification n = notifications().getNotification(1);
		assertEquals("断开提醒", n.extras.getString(Notification.EXTRA_TITLE));
		fix();
		assertEquals(PLACE, text(R.id.loss_location_text));
		assertEquals(0, DbUtils.create(app, "fenrezo").<EquipLocationInfo>findAll(Selector.from(EquipLocationInfo.class))
				.get(0).getStatus());
		JSONObject pos = waitForUpload("HGETBLE_POSS", "TARGETIDS").getJSONArray("PosList").getJSONObject(0);
		assertEquals("lost and alarmed", 1, pos.getInt("Status"));
	}

	@Test
	public void noAlarmBeforeTheFirstConnectOrInAQuietWifiArea() {
		String mac = account(1)[0];
		post("MSGID", "HBLE_ADDFREEAREA", "SESSIONID", session, "TARGETID", ids[0], "NAME", "家", "MACS", "HomeWifi");
		login();
		BluetoothGatt gatt = gatt(mac);
		shadowOf(gatt.getDevice()).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
		waitFor(() -> "失去联系".equals(text(R.id.connectState_tv)));
		ScanResult home = new ScanResult();
		home.SSID = "HomeWifi";
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(List.of(home));
		connect(gatt);
		shadowOf(gatt).notifyDisconnection(mac);
		waitFor(() -> "失去联系".equals(text(R.id.connectState_tv)));
		assertSilent();
	}

	@Test
	public void noAlarmInAQuietTime() {
		String mac = account(1)[0];
		Calendar start = Calendar.getInstance();
		start.add(Calendar.HOUR_OF_DAY, -1);
		post("MSGID", "HBLE_ADDFREETIME", "SESSIONID", session, "TARGETID", ids[0], "START", String.format("%tH:%<tM", start),
				"VALID", "1111111", "OFFSET", "2");
		login();
		BluetoothGatt gatt = gatt(mac);
		connect(gatt);
		shadowOf(gatt).notifyDisconnection(mac);
		waitFor(() -> "失去联系".equals(text(R.id.connectState_tv)));
		assertSilent();
	}

	@Test
	public void antiLostSwitchTurnsTheAlarmOffAndOn() {
		String[] macs = account(2);
		login();
		BluetoothGatt lost = gatt(macs[0]), near = gatt(macs[1]);
		connect(lost);
		connect(near);
		ImageView antiLost = main.findViewById(R.id.antilost_iv);
		antiLost.performClick();
		assertEquals("关", text(R.id.antilost_tv));
		assertEquals(R.drawable.main_alarm_checkbox_open, shadowOf(antiLost.getDrawable()).getCreatedFromResId());
		waitForToast("设置成功");
		shadowOf(lost).notifyDisconnection(macs[0]);
		waitFor(() -> Info.targetList.get(0).getState() == 0);
		// two battery rounds (lost tag first in each) pass with the switch off
		for (byte b : new byte[] { 40, 41 }) {
			ch(near, 0x180F, 0x2A19).setValue(new byte[] { b });
			waitFor(() -> Info.targetList.get(1).getBattery() == b);
		}
		assertSilent();
		antiLost.performClick();
		assertEquals("开", text(R.id.antilost_tv));
		waitFor(() -> notifications().size() == 1);
		assertTrue(shadowOf(Info.mSoundPool).wasResourcePlayed(R.raw.sos));
	}

	@Test
	public void lastPlaceShowsOnThePageAndOpensTheMap() {
		String mac = account(1)[0];
		login();
		connect(gatt(mac));
		fix();
		assertEquals(PLACE, text(R.id.loss_location_text));
		assertEquals("刚刚", text(R.id.loss_time_text));
		main.findViewById(R.id.loss_layout).performClick();
		LocationActivity map = startNext(LocationActivity.class);
		String name = Info.targetList.get(0).getTargetName();
		assertEquals("\"" + name + "\" 当前位置", ((TextView) map.findViewById(R.id.tittle_name_content)).getText().toString());
		Marker marker = ((MapView) map.findViewById(R.id.map)).getMap().getMapScreenMarkers().stream()
				.filter(m -> (name + "位置").equals(m.getTitle())).findFirst().get();
		assertEquals(30.66, marker.getPosition().latitude, 1e-6);
	}

	// ---- helpers

	/** Registers an account through the server's API with n tags bound; returns their MACs. */
	private String[] account(int n) {
		mobile = String.format("1305550%04d", ++serial);
		post("MSGID", "MOBILECODEREGISTER", "ACCOUNT", mobile);
		String seq = post("MSGID", "HREGSEQUENCE", "MOBILE", mobile, "MOBILECODE", server().lastCode(mobile))
				.getJSONObject("Content").getString("SequenceID");
		String pwd = RSAUtil.encrypt(app.getResources().openRawResource(R.raw.publickeystore), "tag123");
		session = post("MSGID", "HREG", "SEQUENCEID", seq, "PASSWORD", pwd).getJSONObject("Content").getString("SessionID");
		String[] macs = new String[n];
		ids = new String[n];
		for (int i = 0; i < n; i++) {
			macs[i] = String.format("C0:55:00:00:%02X:%02X", serial, i);
			server().addDevice(macs[i], StubServer.TAG_TYPE);
			ids[i] = post("MSGID", "HBLE_BINDTARGET", "SESSIONID", session, "BLEMAC", macs[i]).getJSONObject("Content")
					.getJSONObject("Target").getString("TargetID");
		}
		return macs;
	}

	/** From the program's start (guide seen) logs in and opens the main screen, BluetoothLeService bound when it asks. */
	private void login() {
		CommonUtils.setIsFirst(app, false);
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		LoginActivity login = startNext(LoginActivity.class);
		((EditText) login.findViewById(R.id.login_number)).setText(mobile);
		((EditText) login.findViewById(R.id.login_password)).setText("tag123");
		login.findViewById(R.id.login_btn).performClick();
		Intent start = nextStarted();
		assertEquals(ViewPagerActivity.class.getName(), start.getComponent().getClassName());
		BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				service.onBind(start));
		// on a device the first layout pass (which makes the pages) runs before the service connection arrives:
		// lay out, then resume (which binds)
		screen = Robolectric.buildActivity(ViewPagerActivity.class, start).create().start().postCreate(null).visible().resume();
		main = screen.get();
	}

	/** The GATT the app opened to mac, given the tag's services (battery 55 %, signal -20: very near). */
	private BluetoothGatt gatt(String mac) {
		List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts();
		waitFor(() -> !gatts.isEmpty());
		BluetoothGatt gatt = gatts.get(0);
		BluetoothGattCharacteristic heart = characteristic(0x2A37, PROPERTY_NOTIFY),
				level = characteristic(0x2A19, PROPERTY_READ);
		heart.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
		level.setValue(new byte[] { 55 });
		shadowOf(gatt).addDiscoverableService(service(0x1802, characteristic(0x2A06, PROPERTY_WRITE)));
		shadowOf(gatt).addDiscoverableService(service(0x180D, heart, characteristic(0x2A39, PROPERTY_WRITE)));
		shadowOf(gatt).addDiscoverableService(service(0x180F, level));
		shadowOf(gatt).setRssi(-20);
		return gatt;
	}

	/** The tag accepts the link; waits for the app's 0x23 (2 s later) and the first connect's signing (0xA1). */
	private void connect(BluetoothGatt gatt) {
		shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
		waitFor(() -> ch(gatt, 0x1802, 0x2A06).getValue() != null && ch(gatt, 0x180D, 0x2A39).getValue() != null);
	}

	/** The tag notifies these bytes on 0x2A37; the app's receiver gets them. */
	private static void notify(BluetoothGatt gatt, int... bytes) {
		BluetoothGattCharacteristic heart = ch(gatt, 0x180D, 0x2A37);
		byte[] value = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			value[i] = (byte) bytes[i];
		}
		heart.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, heart);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands a location fix to the app's AMap listener. */
	private void fix() {
		AMapLocation location = new AMapLocation("gps");
		location.setLatitude(30.66);
		location.setLongitude(104.06);
		location.setAddress(PLACE);
		location.setErrorCode(0);
		main.new locationListener().onLocationChanged(location);
	}

	/** The server's answer to msgId for the first tag, once it holds an upload. */
	private JSONObject waitForUpload(String msgId, String idName) {
		JSONObject[] content = new JSONObject[1];
		waitFor(() -> !(content[0] = post("MSGID", msgId, "SESSIONID", Info.sessionId, idName, ids[0])
				.getJSONObject("Content")).toString().contains("[]"));
		return content[0];
	}

	private void assertSilent() {
		assertFalse(shadowOf(Info.mSoundPool).wasResourcePlayed(R.raw.sos));
		assertEquals(0, notifications().size());
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static BluetoothGattCharacteristic ch(BluetoothGatt gatt, int service, int characteristic) {
		return gatt.getService(uuid(service)).getCharacteristic(uuid(characteristic));
	}

	private static BluetoothGattService service(int id, BluetoothGattCharacteristic... characteristics) {
		BluetoothGattService service = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (BluetoothGattCharacteristic c : characteristics) {
			service.addCharacteristic(c);
		}
		return service;
	}

	private static BluetoothGattCharacteristic characteristic(int id, int properties) {
		return new BluetoothGattCharacteristic(uuid(id), properties, 0);
	}

	private static UUID uuid(int id) {
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
	}

	/** One call to the server stand-in (form POST); returns its JSON answer. */
	private static JSONObject post(String... kv) {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
		}
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server().port() + "/").openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
			return JSONObject.fromObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
