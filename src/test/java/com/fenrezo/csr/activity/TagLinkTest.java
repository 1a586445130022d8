/*
 * Plays the tag's side of a Bluetooth LE link with Robolectric's shadow GATT and checks how the
 * app answers. account() registers an account with its tags, login() opens the main screen and
 * returns the GATT the app opened to the first tag, and gatt() fills that GATT with the services
 * the app looks for. connect(), drop() and notify() then act as the tag, and each test checks what
 * the app wrote to characteristics, the main page's text, sounds on Info.mSoundPool,
 * notifications, the local database and server uploads. The instance fields carry state from
 * account() through login() to the assertions, so account() has to run first.
 */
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
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.fenrezo.csr.AppTest;
import com.fenrezo.csr.R;
import com.fenrezo.csr.bluetooth.BluetoothLeService;
import com.fenrezo.csr.entity.EquipLocationInfo;
import com.fenrezo.csr.fragment.TargetFragment;
import com.fenrezo.csr.global.Info;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** The tag over Bluetooth LE, from login to the main screen with BluetoothLeService bound; Robolectric's GATT is the tag. */
public class TagLinkTest extends AppTest {
	/**
	 * The address every location fix carries; the page and the map show it once a fix has come in.
	 */
	private static final String PLACE = "成都市天府大道";
	/**
	 * Static, so each account in the class run gets its own mobile number and tag addresses.
	 */
	private static int serial;
	/**
	 * Set by account(): the login number, the server session used to set things up, and each tag's
	 * mac and target id by index.
	 */
	private String mobile, session;
	private String[] macs, ids;
	private ViewPagerActivity main;

	@Before
	public void bluetoothOn() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(Info.mSoundPool).clearPlayed();
	}

	@Test
	public void connectsSignsAndShowsTheLinkState() {
		account(1);
		BluetoothGatt gatt = login();
		// Before any link, the page shows it is looking for the tag.
		waitForText(main, R.id.connectState_tv, "正在寻找");
		long start = System.currentTimeMillis();
		connect(gatt);
		// The app writes 0x23 to 0x2A06 no sooner than 2 s after the link comes up, so this
		// measures the wait connect() went through.
		assertTrue("0x23 comes 2 s later", System.currentTimeMillis() - start >= 2000);
		assertEquals("蓝牙已连接", text(main, R.id.connectState_tv));
		assertArrayEquals(new byte[] { 0x23 }, ch(gatt, 0x1802, 0x2A06).getValue());
		assertArrayEquals(new byte[] { (byte) 0xA1 }, ch(gatt, 0x180D, 0x2A39).getValue());
		// The first connect signs the tag, which the server records as Sign 1.
		assertEquals(1, serverTargets().getJSONObject(0).getInt("Sign"));

		drop(gatt);
		waitForText(main, R.id.connectState_tv, "失去联系");
		// With the adapter off, the disconnect icon asks to enable Bluetooth instead of
		// reconnecting.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		main.findViewById(R.id.disconnect_iv).performClick();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextStarted().getAction());
	}

	@Test
	public void signalShowsTheDistanceAndDropsTheLinkBeyondTheSetLevel() {
		account(1);
		// Level 1 is set on the server before login, so the app loads it with the tag.
		call("HBLE_TARGETDISCONNECT", "SESSIONID", session, "TARGETID", ids[0], "DISCONNECT", "1");
		BluetoothGatt gatt = login();
		connect(gatt);
		shadowOf(gatt).setRssi(-60);
		// RSSI -60 shows as "距离很近" and a signal of 60, without the sign and with a trailing space.
		waitFor(() -> "距离很近".equals(text(main, R.id.connectState_tv)) && "信号：60 ".equals(text(main, R.id.signal)));
		// level 1 drops the link when the signal is weaker than 75
		shadowOf(gatt).setRssi(-80);
		waitForText(main, R.id.connectState_tv, "失去联系");
		// A link dropped for a weak signal also closes its GATT.
		assertTrue("the dropped link's GATT is released", shadowOf(gatt).isClosed());
	}

	@Test
	public void tagWithoutBatteryServiceConnectsWithHeartRateNotifications() {
		account(1);
		// Logs in without login(), so the GATT can be built without the battery service.
		main = openMain(logIn(mobile, "tag123"));
		BluetoothGatt gatt = gatt(macs[0], false);
		connect(gatt);
		assertEquals(macs[0], lastBroadcast(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED).getStringExtra("ADDR"));
		// Writing 0x2902 on 0x2A37 switches on notifications, which the app still does when 0x180F
		// is absent.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
				ch(gatt, 0x180D, 0x2A37).getDescriptor(uuid(0x2902)).getValue());
	}

	@Test
	public void connectingAgainClosesTheOldLinkWhoseLateDropLeavesTheNewOneUp() {
		account(1);
		BluetoothGatt old = login();
		// Connecting the same address again makes the app close the GATT it already had.
		ble.connect(macs[0]);
		assertTrue(shadowOf(old).isClosed());
		BluetoothGatt now = gatt(macs[0]);
		connect(now);
		// The old GATT reports a late disconnect; idling the main looper lets the app handle it.
		shadowOf(old).getGattCallback().onConnectionStateChange(old, 0, BluetoothProfile.STATE_DISCONNECTED);
		shadowOf(Looper.getMainLooper()).idle();
		// The late drop of the closed link neither changes the page nor rings nor notifies.
		assertEquals("蓝牙已连接", text(main, R.id.connectState_tv));
		assertSilent();
	}

	@Test
	public void callButtonRingsTheConnectedTag() {
		account(1);
		BluetoothGatt gatt = login();
		main.findViewById(R.id.call_iv).performClick();
		// Before the link is up, the call button writes nothing.
		assertNull("not connected yet", shadowOf(gatt).getLatestWrittenBytes());
		connect(gatt);
		main.findViewById(R.id.call_iv).performClick();
		assertArrayEquals(new byte[] { (byte) 0xCC }, ch(gatt, 0x180D, 0x2A39).getValue());
	}

	@Test
	public void sosNotificationRaisesTheAlarmUntilClosed() {
		account(1);
		BluetoothGatt gatt = login();
		connect(gatt);
		// 0x30 on 0x2A37 is the tag's SOS; the app answers with a dialog and a sound.
		notify(gatt, 0x30);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "设备正在发送报警信息！".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// SoundPool's loop -1 repeats the sound until it is stopped, so it lasts until the dialog
		// is closed.
		assertEquals(-1, shadowOf(Info.mSoundPool).getResourcePlaybacks(R.raw.sos_client).get(0).loop);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !dialog.isShowing());
	}

	@Test
	public void batteryIsReadEveryFiveSecondsAndWarnsAtTwentyOrLess() {
		account(1);
		BluetoothGatt gatt = login();
		connect(gatt);
		BluetoothGattCharacteristic level = ch(gatt, 0x180F, 0x2A19);
		byte[] skipped = "TFD10".getBytes(StandardCharsets.US_ASCII); // 5446443130, which the app skips
		level.setValue(skipped);
		// The == waits until the app's own read returned this very array, so that value has been
		// read and skipped.
		waitFor(() -> shadowOf(gatt).getLatestReadBytes() == skipped);
		level.setValue(new byte[] { 18 });
		// 18 is at most 20, so besides the level text the warning view shows.
		waitForText(main, R.id.battery, "电量：18%");
		assertEquals(View.VISIBLE, main.findViewById(R.id.warning).getVisibility());
	}

	@Test
	public void stepsAndSportTypeGoUpWithTheNextFixAndTheTagsBattery() {
		account(1);
		BluetoothGatt gatt = login();
		connect(gatt);
		notify(gatt, 0x01, 0x2C, 0x00, 0x02); // 300 steps, running: a new sport type
		// A fix triggers the uploads; the steps and the sport type reach the server with it.
		fix();
		JSONObject today = waitForUpload("HGETBLE_TODAY", "TARGETID");
		assertEquals(300, today.getInt("CurrentStep"));
		assertEquals(2, today.getJSONArray("TodayList").getJSONObject(0).getInt("SportType"));
		JSONObject pos = waitForUpload("HGETBLE_POSS", "TARGETIDS").getJSONArray("PosList").getJSONObject(0);
		// 55 is the battery value gatt() put on 0x2A19.
		assertEquals(55, pos.getInt("Battery"));
		assertEquals("30.66", pos.getString("Latitude"));
		// the sport type's own upload, not the periodic one that stores the page's last place
		assertEquals("未知", text(main, R.id.loss_location_text));
	}

	@Test
	public void lostTagRingsNotifiesAndItsPlaceIsStoredAndUploaded() throws Exception {
		account(1);
		BluetoothGatt gatt = login();
		connect(gatt);
		drop(gatt);
		// A lost tag plays the sos sound and posts notification 1.
		waitFor(() -> shadowOf(Info.mSoundPool).wasResourcePlayed(R.raw.sos));
		Notification n = notifications().getNotification(1);
		assertEquals("断开提醒", n.extras.getString(Notification.EXTRA_TITLE));
		fix();
		assertEquals(PLACE, text(main, R.id.loss_location_text));
		// The local row keeps status 0, while the upload below reports the lost tag as alarmed.
		assertEquals(0, DbUtils.create(app(), "fenrezo").<EquipLocationInfo>findAll(Selector.from(EquipLocationInfo.class))
				.get(0).getStatus());
		JSONObject pos = waitForUpload("HGETBLE_POSS", "TARGETIDS").getJSONArray("PosList").getJSONObject(0);
		assertEquals("lost and alarmed", 1, pos.getInt("Status"));
	}

	@Test
	public void noAlarmBeforeTheFirstConnectOrInAQuietWifiArea() {
		account(1);
		call("HBLE_ADDFREEAREA", "SESSIONID", session, "TARGETID", ids[0], "NAME", "家", "MACS", "HomeWifi");
		BluetoothGatt gatt = login();
		// The link drops before it ever came up: the page shows the tag lost, yet dropsSilently
		// still expects no alarm later.
		shadowOf(gatt.getDevice()).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
		waitForText(main, R.id.connectState_tv, "失去联系");
		// HomeWifi matches the area added above, so the later drop happens inside a quiet area.
		wifi("HomeWifi");
		dropsSilently(gatt);
	}

	@Test
	public void noAlarmInAQuietTime() {
		account(1);
		Calendar start = Calendar.getInstance();
		start.add(Calendar.HOUR_OF_DAY, -1);
		// The start is one hour back and the offset two hours on every day, so now lies inside; at
		// 14:20 the time runs from 13:20 to 15:20.
		call("HBLE_ADDFREETIME", "SESSIONID", session, "TARGETID", ids[0], "START", String.format("%tH:%<tM", start),
				"VALID", "1111111", "OFFSET", "2");
		dropsSilently(login());
	}

	@Test
	public void antiLostSwitchTurnsTheAlarmOffAndOn() {
		account(2);
		// Two tags: the first will be lost, and the second stays linked to mark battery rounds.
		BluetoothGatt lost = login(), near = gatt(macs[1]);
		connect(lost);
		connect(near);
		ImageView antiLost = main.findViewById(R.id.antilost_iv);
		antiLost.performClick();
		assertEquals("关", text(main, R.id.antilost_tv));
		// With the switch off, the label reads 关 and the icon comes from main_alarm_checkbox_open.
		assertEquals(R.drawable.main_alarm_checkbox_open, shadowOf(antiLost.getDrawable()).getCreatedFromResId());
		waitForToast("设置成功");
		drop(lost);
		// The first tag's state falls to 0 once the drop is handled.
		waitFor(() -> Info.targetList.get(0).getState() == 0);
		// two battery rounds (lost tag first in each) pass with the switch off
		for (byte b : new byte[] { 40, 41 }) {
			ch(near, 0x180F, 0x2A19).setValue(new byte[] { b });
			// Each new value on the near tag's 0x2A19 shows that a battery round has run.
			waitFor(() -> Info.targetList.get(1).getBattery() == b);
		}
		assertSilent();
		antiLost.performClick();
		assertEquals("开", text(main, R.id.antilost_tv));
		// Switching back on alarms for the tag that was already lost, with one notification and
		// the sos sound.
		waitFor(() -> notifications().size() == 1);
		assertTrue(shadowOf(Info.mSoundPool).wasResourcePlayed(R.raw.sos));
	}

	@Test
	public void lastPlaceShowsOnThePageAndOpensTheMap() {
		account(1);
		connect(login());
		fix();
		assertEquals(PLACE, text(main, R.id.loss_location_text));
		// A fix that has just come in shows its time as 刚刚.
		assertEquals("刚刚", text(main, R.id.loss_time_text));
		main.findViewById(R.id.loss_layout).performClick();
		LocationActivity map = startNext(LocationActivity.class);
		String name = Info.targetList.get(0).getTargetName();
		assertEquals("\"" + name + "\" 当前位置", text(map, R.id.tittle_name_content));
		// The map holds more markers; the tag's marker is the one titled with its name and 位置.
		Marker marker = ((MapView) map.findViewById(R.id.map)).getMap().getMapScreenMarkers().stream()
				.filter(m -> (name + "位置").equals(m.getTitle())).findFirst().get();
		assertEquals(30.66, marker.getPosition().latitude, 1e-6);
	}

	@Test
	public void loggingOutDisconnectsTheConnectedTag() {
		account(1);
		BluetoothGatt gatt = login();
		connect(gatt);
		// The "exit" broadcast opens a confirm dialog; the tag is disconnected only after the
		// confirm.
		main.sendBroadcast(new Intent("exit"));
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn_confirm).performClick();
		assertFalse(shadowOf(gatt).isConnected());
	}

	@Test
	public void loggingInAgainFromFeedbackDisconnectsTheConnectedTag() {
		account(1);
		BluetoothGatt gatt = login();
		connect(gatt);
		main.findViewById(R.id.popmenu_title).performClick();
		ListView menu = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
		menu.performItemClick(null, 2, 2); // 意见反馈, which answers 6 when the session is gone
		// Result code 6 goes back to the main screen, which then disconnects the tag.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 6, null);
		assertFalse(shadowOf(gatt).isConnected());
	}

	@Test
	public void pausingAndResumingKeepsOneBatteryTimerOnThePage() {
		account(1);
		connect(login());
		// Timer threads show java.util.TimerThread as their bottom stack frame; those already
		// running are set aside.
		Set<Thread> before = threads(s -> s[s.length - 1].getClassName().equals("java.util.TimerThread"));
		screen.pause().resume().pause().resume();
		// Two pause and resume rounds may add at most one timer thread over the set taken before.
		waitFor(() -> {
			Set<Thread> added = threads(s -> s[s.length - 1].getClassName().equals("java.util.TimerThread"));
			added.removeAll(before);
			return added.size() <= 1;
		});
	}

	@Test
	public void closingTheScreenEndsThePagesSignalThread() {
		account(1);
		connect(login());
		// Any thread with a TargetFragment frame in its stack counts as the page's polling thread.
		Set<Thread> polling = threads(s -> Arrays.stream(s).anyMatch(f -> f.getClassName().equals(TargetFragment.class.getName())));
		assertFalse(polling.isEmpty());
		screen.pause().stop().destroy();
		// The controller is already destroyed, so the shared field no longer holds it.
		screen = null;
		waitFor(() -> polling.stream().noneMatch(Thread::isAlive));
	}

	// ---- helpers

	/** Registers an account with n tags bound (macs, ids). */
	private void account(int n) {
		mobile = String.format("1305550%04d", ++serial);
		session = registerAccount(mobile, "tag123");
		macs = new String[n];
		ids = new String[n];
		for (int i = 0; i < n; i++) {
			// Serial and tag index form the last two bytes; serial 3 with index 1 gives
			// C0:55:00:00:03:01.
			macs[i] = String.format("C0:55:00:00:%02X:%02X", serial, i);
			ids[i] = bind(session, macs[i]);
		}
	}

	/** Logs in and opens the main screen, which binds BluetoothLeService; the GATT of the first tag. */
	private BluetoothGatt login() {
		main = openMain(logIn(mobile, "tag123"));
		return gatt(macs[0]);
	}

	/** The GATT the app last opened to mac, given the tag's services (battery 55 %, signal -20: very near). */
	private BluetoothGatt gatt(String mac) {
		return gatt(mac, true);
	}

	private BluetoothGatt gatt(String mac, boolean battery) {
		// Robolectric keeps every GATT opened to this device, so the last one is the app's current
		// link.
		List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts();
		waitFor(() -> !gatts.isEmpty());
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		BluetoothGattCharacteristic heart = characteristic(0x2A37, PROPERTY_NOTIFY),
				level = characteristic(0x2A19, PROPERTY_READ);
		heart.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
		level.setValue(new byte[] { 55 });
		// The tag's services: 0x1802 with writable 0x2A06, 0x180D with notifying 0x2A37 and
		// writable 0x2A39, and 0x180F with readable 0x2A19 only when battery is true.
		shadowOf(gatt).addDiscoverableService(service(0x1802, characteristic(0x2A06, PROPERTY_WRITE)));
		shadowOf(gatt).addDiscoverableService(service(0x180D, heart, characteristic(0x2A39, PROPERTY_WRITE)));
		if (battery) {
			shadowOf(gatt).addDiscoverableService(service(0x180F, level));
		}
		shadowOf(gatt).setRssi(-20);
		return gatt;
	}

	/** The tag accepts the link; waits for the app's 0x23 (2 s later) and the first connect's signing (0xA1). */
	private void connect(BluetoothGatt gatt) {
		shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
		// Both written values are non-null only once the app sent 0x23 and the signing byte, so
		// this waits through the 2 s delay.
		waitFor(() -> ch(gatt, 0x1802, 0x2A06).getValue() != null && ch(gatt, 0x180D, 0x2A39).getValue() != null);
	}

	/** The tag notifies these bytes on 0x2A37; the app's receiver gets them. */
	private static void notify(BluetoothGatt gatt, int... bytes) {
		BluetoothGattCharacteristic heart = ch(gatt, 0x180D, 0x2A37);
		byte[] value = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// Each int is cast to a byte, so values up to 0xFF can be written as plain numbers.
			value[i] = (byte) bytes[i];
		}
		heart.setValue(value);
		// The changed callback is called straight away, and idling the main looper runs what the
		// app posted from it.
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
		// The listener is an inner class of the main screen, so it is built on main and hits the
		// same page.
		main.new locationListener().onLocationChanged(location);
	}

	/** The server's answer to msgId for the first tag, once it holds an upload. */
	private JSONObject waitForUpload(String msgId, String idName) {
		JSONObject[] content = new JSONObject[1];
		// Polls until the Content's JSON text holds no "[]", that is until no list in the answer
		// is empty.
		waitFor(() -> !(content[0] = call(msgId, "SESSIONID", Info.sessionId, idName, ids[0])
				.getJSONObject("Content")).toString().contains("[]"));
		return content[0];
	}

	/** The tag drops the link. */
	private static void drop(BluetoothGatt gatt) {
		shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress());
	}

	/** The linked tag drops the link: the page shows it lost, and nothing rings or notifies. */
	private void dropsSilently(BluetoothGatt gatt) {
		connect(gatt);
		drop(gatt);
		waitForText(main, R.id.connectState_tv, "失去联系");
		assertSilent();
	}

	private void assertSilent() {
		assertFalse(shadowOf(Info.mSoundPool).wasResourcePlayed(R.raw.sos));
		assertEquals(0, notifications().size());
	}

	/** The live threads whose stack matches. */
	private static Set<Thread> threads(Predicate<StackTraceElement[]> stack) {
		Set<Thread> found = new HashSet<>();
		Thread.getAllStackTraces().forEach((t, s) -> {
			// Threads with an empty stack are skipped, so the predicate can read the last frame
			// without a bounds check.
			if (s.length > 0 && stack.test(s))
				found.add(t);
		});
		return found;
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static BluetoothGattCharacteristic ch(BluetoothGatt gatt, int service, int characteristic) {
		// Returns null from getService when the GATT has no such service, as with 0x180F when
		// battery is false.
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
		// Puts the 16-bit id into the Bluetooth base UUID; 0x180F gives
		// 0000180f-0000-1000-8000-00805f9b34fb.
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
	}
}
