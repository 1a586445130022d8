package com.fenrezo.csr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrezo.csr.AppTest;
import com.fenrezo.csr.R;
import com.fenrezo.csr.bluetooth.BluetoothLeService;
import com.fenrezo.csr.db.DbHandle;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.util.RSAUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** SettingActivity, opened as the main screen's settings button opens it, and the screens it opens. */
public class SettingActivityTest extends AppTest {
	private static final String SET_SOUNDS = "com.fenrezo.csr.ACTION_SET_SOUNDS";
	private static int accounts;

	@Test
	public void renamesWithPresetOrOwnNameAndRefusesAnEmptyOne() throws Exception {
		SettingActivity setting = settings();
		EditText name = setting.findViewById(R.id.namesetting);
		assertEquals(Info.targetList.get(0).getTargetName(), name.getText().toString());
		assertTrue("a name of its own: 其他, editable", ((RadioButton) setting.findViewById(R.id.other)).isChecked());

		click(setting, "钱包");
		assertFalse(name.isEnabled());
		click(setting, "保存");
		waitForToast("修改成功");
		assertEquals("钱包", serverTarget().getString("TargetName"));

		click(setting, "其他");
		assertEquals("", name.getText().toString());
		click(setting, "保存");
		assertEquals("请设置设备名称", toast());
		name.setText("雨伞");
		click(setting, "保存");
		waitFor(() -> "雨伞".equals(Info.targetList.get(0).getTargetName()));
		assertEquals("雨伞", serverTarget().getString("TargetName"));
	}

	@Test
	public void alarmSwitchTellsServerAndTagAndAlarmTimeOpensOnlyWhenOn() throws Exception {
		SettingActivity setting = settings();
		CompoundButton alarm = setting.findViewById(R.id.btn_alarm);
		assertTrue(alarm.isChecked());
		alarm.performClick();
		waitFor(() -> "0".equals(Info.targetList.get(0).getAlarm()));
		assertEquals("设置成功", toast());
		assertEquals("0", serverTarget().getString("Alarm"));
		assertEquals("alarm off", 0, lastOrder());
		click(setting, "报警时长");
		assertEquals("请先开启设备报警开关", toast());
		assertNull(shadowOf(app()).getNextStartedActivity());

		alarm.performClick();
		waitFor(() -> "1".equals(Info.targetList.get(0).getAlarm()));
		assertEquals("on again with the 24 s alarm", 243, lastOrder());
		click(setting, "报警时长");
		AlarmTimeActivity time = open(AlarmTimeActivity.class).get();
		assertTrue(((RadioButton) time.findViewById(R.id.twenty_four_seconds)).isChecked());
		click(time, "60秒");
		click(time, "确定");
		waitFor(time::isFinishing);
		assertEquals("时间设置成功", toast());
		assertEquals(246, lastOrder());
		assertEquals("60", Info.targetList.get(0).getAlarmTime());
		assertEquals("60", serverTarget().getString("AlarmTime"));
	}

	@Test
	public void disconnectDistanceIsSentToServer() throws Exception {
		SettingActivity setting = settings();
		click(setting, "断开距离");
		DisSettingActivity distance = open(DisSettingActivity.class).get();
		assertTrue(((RadioButton) distance.findViewById(R.id.default_distance)).isChecked());
		click(distance, "远距离");
		click(distance, "确定");
		waitForToast("断开连接方式设置成功");
		assertEquals(3, Info.targetList.get(0).getDisConnect());
		assertEquals(3, serverTarget().getInt("Disconnect"));
		assertTrue(distance.isFinishing());
	}

	@Test
	public void devicePictureIsTakenOrPickedCroppedAndUploadedAsJpeg() throws Exception {
		SettingActivity setting = settings();
		setting.findViewById(R.id.set_pic).performClick();
		EquipPicSetActivity pic = open(EquipPicSetActivity.class).get();
		assertEquals(Info.targetList.get(0).getTargetName(), ((TextView) pic.findViewById(R.id.eq_name)).getText().toString());
		click(pic, "上传");
		assertEquals("请选择上传的图片", toast());

		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		Intent camera = choose(pic, "拍照");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(pic).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(pic).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertTrue(crop.getData().toString(), crop.getData().getPath().matches(".*/photoapp/IMG_\\d{8}_\\d{6}\\.jpg"));

		Intent gallery = choose(pic, "从相册选择");
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(pic).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		crop = shadowOf(pic).getNextStartedActivity();
		assertEquals(picked, crop.getData());
		shadowOf(pic).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
		click(pic, "上传");
		waitForToast("上传成功");
		String url = Info.targetList.get(0).getImage();
		assertEquals(url, serverTarget().getString("Image"));
		byte[] jpeg = new URL(url).openStream().readAllBytes();
		assertEquals(0xFF, jpeg[0] & 0xFF);
		assertEquals(0xD8, jpeg[1] & 0xFF);
	}

	@Test
	public void unbindTellsServerAndTagAndMainScreenDropsThePage() throws Exception {
		Intent start = login();
		Intent service = new Intent(app(), BluetoothLeService.class);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(),
				Robolectric.setupService(BluetoothLeService.class).onBind(service));
		ActivityController<ViewPagerActivity> main = Robolectric.buildActivity(ViewPagerActivity.class, start).setup();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main.get()).getNextStartedActivity().getAction());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // the user lets Bluetooth on and comes back
		main.pause().resume();
		ViewPager pages = main.get().findViewById(R.id.vp);
		assertEquals("the tag and the add page", 2, pages.getAdapter().getCount());
		String mac = Info.targetList.get(0).getMac();

		main.get().findViewById(R.id.setting_linkdevice).performClick();
		Intent opened = shadowOf(main.get()).getNextStartedActivity();
		SettingActivity setting = setting(opened);
		setting.findViewById(R.id.unbindtarget).performClick();
		waitFor(setting::isFinishing);
		assertEquals("删除iNeed成功", toast());
		assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
		assertEquals(161, lastOrder());
		assertEquals(mac, last(SET_SOUNDS).getStringExtra("mac"));
		assertEquals(0, session().getJSONArray("TargetList").size());

		shadowOf(main.get()).receiveResult(opened, Activity.RESULT_OK, null);
		assertTrue(Info.targetList.isEmpty());
		assertEquals(1, pages.getAdapter().getCount());
		main.pause().stop().destroy();
	}

	/** SettingActivity loads the time and area lists off the main thread; the next opening counts the open times. */
	@Test
	public void dndLineCountsOpenTimesOnceTheListsHaveLoaded() throws Exception {
		login();
		String target = Info.targetList.get(0).getTargetId();
		addTime(target, "22:00", "8");
		addTime(target, "12:00", "2");
		post("MSGID", "HBLE_UPDATEFREETIMESETTING", "SESSIONID", Info.sessionId, "TARGETID", target, "TIMEID",
				addTime(target, "06:00", "1"), "ISOPEN", "0");
		addArea(target, "家", "home");
		setting();
		assertEquals(1, Info.freeAreaTBL.get(target).size());
		assertEquals("已开启2个勿扰时段", text(setting().getWindow().getDecorView(), R.id.dottime_tv));
	}

	@Test
	public void timesFromServerAreListedCachedAndAddedWithTheirWeekdays() throws Exception {
		SettingActivity setting = settings();
		String target = Info.targetList.get(0).getTargetId();
		addTime(target, "22:00", "8");
		setting.findViewById(R.id.dotdisturbtime).performClick();
		ActivityController<FreeTimeListActivity> times = open(FreeTimeListActivity.class);
		ListView list = times.get().findViewById(R.id.lv_time);
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("22:00至次日6:00", text(list.getChildAt(0), R.id.content));

		click(times.get(), "添加");
		TimeAddActivity add = open(TimeAddActivity.class).get();
		click(add, "保存");
		assertEquals("请设置起始时间", toast());
		pickTime(add, 8, 30);
		((Spinner) add.findViewById(R.id.offset)).setSelection(2);
		click(add, "周一");
		click(add, "周日");
		click(add, "保存");
		waitFor(add::isFinishing);
		JSONObject added = server("HGETBLE_FREETIMELIST", target, "TimeList").getJSONObject(1);
		assertEquals("08:30 3 1000001 1", added.getString("Start") + " " + added.get("Offset") + " " + added.getString("Valid")
				+ " " + added.get("Open"));

		times.pause().resume(); // back on the list, which shows the database's rows
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("08:30至11:30", text(list.getChildAt(1), R.id.content));
	}

	@Test
	public void timeIsEditedSwitchedOffAndDeletedAfterConfirming() throws Exception {
		SettingActivity setting = settings();
		String target = Info.targetList.get(0).getTargetId();
		addTime(target, "22:00", "8");
		setting.findViewById(R.id.dotdisturbtime).performClick();
		ActivityController<FreeTimeListActivity> times = open(FreeTimeListActivity.class);
		ListView list = times.get().findViewById(R.id.lv_time);
		waitFor(() -> list.getChildCount() == 1);

		shadowOf(list).performItemClick(0);
		TimeDetailActivity edit = open(TimeDetailActivity.class).get();
		assertEquals("22:00", ((EditText) edit.findViewById(R.id.start_time)).getText().toString());
		assertEquals("8", ((Spinner) edit.findViewById(R.id.offset)).getSelectedItem());
		assertTrue(((CompoundButton) edit.findViewById(R.id.friday)).isChecked());
		assertFalse(((CompoundButton) edit.findViewById(R.id.saturday)).isChecked());
		pickTime(edit, 7, 0);
		click(edit, "保存");
		waitFor(edit::isFinishing);
		assertEquals("07:00", server("HGETBLE_FREETIMELIST", target, "TimeList").getJSONObject(0).getString("Start"));
		times.pause().resume();
		waitFor(() -> list.getChildCount() == 1 && "07:00至15:00".equals(text(list.getChildAt(0), R.id.content)));

		list.getChildAt(0).findViewById(R.id.btn_switch).performClick();
		waitFor(() -> server("HGETBLE_FREETIMELIST", target, "TimeList").getJSONObject(0).getInt("Open") == 0);

		confirmLongPress(list);
		waitFor(() -> list.getChildCount() == 0);
		assertTrue(server("HGETBLE_FREETIMELIST", target, "TimeList").isEmpty());
	}

	@Test
	public void areasFromServerAreListedAndAddedFromTheWifiScan() throws Exception {
		SettingActivity setting = settings();
		String target = Info.targetList.get(0).getTargetId();
		closeArea(target, addArea(target, "家", "home"));
		wifi("office", "guest", "office");
		click(setting, "勿扰区域");
		NoTroubleAreaActivity areas = open(NoTroubleAreaActivity.class).get();
		ListView list = areas.findViewById(R.id.lv);
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("家", text(list.getChildAt(0), R.id.name));

		click(areas, "添加");
		NoTroubleAddActivity add = open(NoTroubleAddActivity.class).get();
		ListView ssids = add.findViewById(R.id.lv);
		waitFor(() -> ssids.getChildCount() == 2);
		click(add, "添加");
		assertEquals("请添加勿扰区域名称", toast());
		((EditText) add.findViewById(R.id.area_name)).setText("公司");
		click(add, "添加");
		assertEquals("请设置免打扰区域wifi", toast());
		row(ssids, "office").findViewById(R.id.check).performClick();
		click(add, "添加");
		waitFor(add::isFinishing);
		assertEquals("添加成功", toast());
		JSONObject added = server("HGETBLE_FREEAREALIST", target, "AreaList").getJSONObject(1);
		assertEquals("公司 office", added.getString("Name") + " " + added.getString("Macs"));
	}

	@Test
	public void areaNameAndWifiAreEditedThenSwitchedOnAndDeletedAfterConfirming() throws Exception {
		SettingActivity setting = settings();
		String target = Info.targetList.get(0).getTargetId();
		closeArea(target, addArea(target, "家", "home"));
		wifi("home", "cafe");
		click(setting, "勿扰区域");
		ActivityController<NoTroubleAreaActivity> areas = open(NoTroubleAreaActivity.class);
		ListView list = areas.get().findViewById(R.id.lv);
		waitFor(() -> list.getChildCount() == 1);

		shadowOf(list).performItemClick(0);
		NoTroubleEditActivity edit = open(NoTroubleEditActivity.class).get();
		EditText name = edit.findViewById(R.id.area_name);
		assertEquals("家", name.getText().toString());
		name.setText("老家");
		edit.findViewById(R.id.btn_modify).performClick();
		waitForToast("名称修改成功");
		ListView ssids = edit.findViewById(R.id.lv);
		waitFor(() -> ssids.getChildCount() == 2);
		assertTrue(((CompoundButton) row(ssids, "home").findViewById(R.id.check)).isChecked());
		row(ssids, "cafe").findViewById(R.id.check).performClick();
		row(ssids, "home").findViewById(R.id.check).performClick();
		click(edit, "保存");
		waitFor(edit::isFinishing);
		assertEquals("修改成功", toast());
		JSONObject area = server("HGETBLE_FREEAREALIST", target, "AreaList").getJSONObject(0);
		assertEquals("老家 cafe", area.getString("Name") + " " + area.getString("Macs"));
		areas.pause().resume();
		waitFor(() -> list.getChildCount() == 1 && "老家".equals(text(list.getChildAt(0), R.id.name)));

		list.getChildAt(0).findViewById(R.id.btn_switch).performClick();
		waitFor(() -> server("HGETBLE_FREEAREALIST", target, "AreaList").getJSONObject(0).getInt("Open") == 1);

		confirmLongPress(list);
		waitFor(() -> list.getChildCount() == 0);
		assertTrue(server("HGETBLE_FREEAREALIST", target, "AreaList").isEmpty());
	}

	// ---- helpers

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** One call to the server stand-in with the form fields the app sends; its JSON answer. */
	private static JSONObject post(String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server().port() + "/").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return JSONObject.fromObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** The server's list (TimeList/AreaList) for the target. */
	private static JSONArray server(String msgId, String target, String list) {
		try {
			return post("MSGID", msgId, "SESSIONID", Info.sessionId, "TARGETID", target).getJSONObject("Content").getJSONArray(list);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static JSONObject session() throws Exception {
		return post("MSGID", "HGETBLE_SESSIONINFO", "SESSIONID", Info.sessionId).getJSONObject("Content").getJSONObject("Session");
	}

	private static JSONObject serverTarget() throws Exception {
		return session().getJSONArray("TargetList").getJSONObject(0);
	}

	private static String addTime(String target, String start, String hours) throws Exception {
		return post("MSGID", "HBLE_ADDFREETIME", "SESSIONID", Info.sessionId, "TARGETID", target, "START", start, "OFFSET", hours,
				"VALID", "1111100").getJSONObject("Content").getString("TimeID");
	}

	private static String addArea(String target, String name, String ssids) throws Exception {
		return post("MSGID", "HBLE_ADDFREEAREA", "SESSIONID", Info.sessionId, "TARGETID", target, "NAME", name, "MACS", ssids)
				.getJSONObject("Content").getString("AreaID");
	}

	/** Closed areas show their switch off; an open one's switch fires a request when its row is first shown. */
	private static void closeArea(String target, String area) throws Exception {
		post("MSGID", "HBLE_UPDATEFREEAREASETTING", "SESSIONID", Info.sessionId, "TARGETID", target, "AREAID", area, "ISOPEN", "0");
	}

	/** A new account with a new tag bound to it, logged in through LoginActivity; the main screen's intent. */
	private static Intent login() throws Exception {
		new DbHandle(app()).init(); // as WelcomeActivity does first
		int n = ++accounts;
		String mobile = String.format("1360066%04d", n), mac = String.format("C0:66:00:00:%02X:%02X", n >> 8, n & 255);
		post("MSGID", "MOBILECODEREGISTER", "ACCOUNT", mobile);
		String seq = post("MSGID", "HREGSEQUENCE", "MOBILE", mobile, "MOBILECODE", server().lastCode(mobile))
				.getJSONObject("Content").getString("SequenceID");
		String pwd = RSAUtil.encrypt(app().getResources().openRawResource(R.raw.publickeystore), "secret");
		String sid = post("MSGID", "HREG", "SEQUENCEID", seq, "PASSWORD", pwd).getJSONObject("Content").getString("SessionID");
		server().addDevice(mac, StubServer.TAG_TYPE);
		post("MSGID", "HBLE_BINDTARGET", "SESSIONID", sid, "BLEMAC", mac);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_number)).setText(mobile);
		((EditText) login.findViewById(R.id.login_password)).setText("secret");
		login.findViewById(R.id.login_btn).performClick();
		return nextStarted();
	}

	/** Opens SettingActivity and waits for its list loads (one report each for times and areas). */
	private static SettingActivity setting(Intent intent) {
		int toasts = ShadowToast.shownToastCount();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
		return setting;
	}

	/** SettingActivity with the intent the main screen's settings button builds for its first page. */
	private static SettingActivity setting() {
		return setting(new Intent(app(), SettingActivity.class).putExtra("POSITION", 0));
	}

	private static SettingActivity settings() throws Exception {
		login();
		return setting();
	}

	private static <T extends Activity> ActivityController<T> open(Class<T> type) {
		Intent intent = nextStarted();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	private static void click(Activity a, String text) {
		find(a.getWindow().getDecorView(), text).performClick();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (find(list.getChildAt(i), text) != null)
				return list.getChildAt(i);
		throw new AssertionError("no row " + text);
	}

	/** Opens the picture menu and picks an entry; the intent it starts. */
	private static Intent choose(EquipPicSetActivity pic, String entry) {
		pic.findViewById(R.id.eq_pic).performClick();
		find(shadowOf(app()).getLatestPopupWindow().getContentView(), entry).performClick();
		return shadowOf(pic).getNextStartedActivity();
	}

	private static void pickTime(Activity a, int hour, int minute) {
		a.findViewById(R.id.start_time).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void confirmLongPress(ListView list) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void wifi(String... ssids) {
		List<ScanResult> results = new ArrayList<>();
		for (String ssid : ssids) {
			ScanResult r = new ScanResult();
			r.SSID = ssid;
			results.add(r);
		}
		shadowOf((WifiManager) app().getSystemService(WifiManager.class)).setScanResults(results);
	}

	/** The host's media store, which Robolectric lacks: starting the camera with a file to write scans that file. */
	public static class Media extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private static Intent last(String action) {
		Intent last = null;
		for (Intent i : shadowOf(app()).getBroadcastIntents())
			if (action.equals(i.getAction()))
				last = i;
		return last;
	}

	/** The order last sent towards the tag. */
	private static int lastOrder() {
		return last(SET_SOUNDS).getIntExtra("order", -1);
	}
}
