/*
 * Drives SettingActivity and the screens it opens through Robolectric, and checks each result in
 * three places: the toast shown, the shared Info state, and the server's own record fetched again
 * with call. Most tests first log in a fresh account with login(), then open settings with
 * setting(). setting() relies on Info.sessionId and Info.targetList set by that login, so the
 * order matters. Orders sent towards the tag are read back from the last SET_SOUNDS broadcast.
 * Times and areas are often added or changed straight on the server with call before a screen
 * opens, so the screen's load has data to show.
 */
package com.fenrezo.csr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.fenrezo.csr.AppTest;
import com.fenrezo.csr.R;
import com.fenrezo.csr.global.Info;

import java.net.URL;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** SettingActivity, opened as the main screen's settings button opens it, and the screens it opens. */
public class SettingActivityTest extends AppTest {
	/**
	 * Broadcast action whose last sent intent carries the "order" and "mac" extras that lastOrder
	 * and the unbind test read back.
	 */
	private static final String SET_SOUNDS = "com.fenrezo.csr.ACTION_SET_SOUNDS";
	/**
	 * Counts logins across the whole class, so each login registers its own mobile number and tag
	 * address and no test sees another's server data.
	 */
	private static int accounts;

	@Test
	public void renamesWithPresetOrOwnNameAndRefusesAnEmptyOne() throws Exception {
		// settings() logs a new account in before opening the screen, so the name field starts
		// from the tag that login bound.
		SettingActivity setting = settings();
		EditText name = setting.findViewById(R.id.namesetting);
		assertEquals(Info.targetList.get(0).getTargetName(), name.getText().toString());
		assertTrue("a name of its own: 其他, editable", ((RadioButton) setting.findViewById(R.id.other)).isChecked());

		click(setting, "钱包");
		// A preset name fills the field and locks it, so the saved name can only be the preset.
		assertFalse(name.isEnabled());
		click(setting, "保存");
		// The save reaches the server off the main thread, so the test waits for the toast before
		// reading the server.
		waitForToast("修改成功");
		assertEquals("钱包", serverTarget().getString("TargetName"));

		click(setting, "其他");
		// Going back to 其他 clears the field, so the next save has an empty name and is refused
		// with a toast.
		assertEquals("", name.getText().toString());
		click(setting, "保存");
		assertEquals("请设置设备名称", toast());
		name.setText("雨伞");
		click(setting, "保存");
		// Here the save is awaited through Info.targetList, since the list entry changes only
		// after the server answers.
		waitFor(() -> "雨伞".equals(Info.targetList.get(0).getTargetName()));
		assertEquals("雨伞", serverTarget().getString("TargetName"));
	}

	@Test
	public void alarmSwitchTellsServerAndTagAndAlarmTimeOpensOnlyWhenOn() throws Exception {
		SettingActivity setting = settings();
		CompoundButton alarm = setting.findViewById(R.id.btn_alarm);
		// A newly bound tag starts with its alarm switch on.
		assertTrue(alarm.isChecked());
		alarm.performClick();
		waitFor(() -> "0".equals(Info.targetList.get(0).getAlarm()));
		assertEquals("设置成功", toast());
		assertEquals("0", serverTarget().getString("Alarm"));
		assertEquals("alarm off", 0, lastOrder());
		// With the alarm off, the 报警时长 entry only shows a toast and starts no screen, which the
		// null next activity checks.
		click(setting, "报警时长");
		assertEquals("请先开启设备报警开关", toast());
		assertNull(shadowOf(app()).getNextStartedActivity());

		alarm.performClick();
		waitFor(() -> "1".equals(Info.targetList.get(0).getAlarm()));
		// Switching the alarm back on sends a different order from switching it off, so both
		// broadcasts are told apart.
		assertEquals("on again with the 24 s alarm", 243, lastOrder());
		click(setting, "报警时长");
		AlarmTimeActivity time = startNext(AlarmTimeActivity.class);
		// The alarm time screen preselects 24 s, the value the tag had before this test.
		assertTrue(((RadioButton) time.findViewById(R.id.twenty_four_seconds)).isChecked());
		click(time, "60秒");
		click(time, "确定");
		waitFor(time::isFinishing);
		assertEquals("时间设置成功", toast());
		// Confirming 60 s sends its own order and stores "60" both in Info and on the server.
		assertEquals(246, lastOrder());
		assertEquals("60", Info.targetList.get(0).getAlarmTime());
		assertEquals("60", serverTarget().getString("AlarmTime"));
	}

	@Test
	public void disconnectDistanceIsSentToServer() throws Exception {
		SettingActivity setting = settings();
		click(setting, "断开距离");
		DisSettingActivity distance = startNext(DisSettingActivity.class);
		// A new tag's distance screen preselects the default distance.
		assertTrue(((RadioButton) distance.findViewById(R.id.default_distance)).isChecked());
		click(distance, "远距离");
		click(distance, "确定");
		waitForToast("断开连接方式设置成功");
		// 远距离 is stored as 3 in the local list and on the server, and the screen finishes after
		// the success toast.
		assertEquals(3, Info.targetList.get(0).getDisConnect());
		assertEquals(3, serverTarget().getInt("Disconnect"));
		assertTrue(distance.isFinishing());
	}

	@Test
	public void devicePictureIsTakenOrPickedCroppedAndUploadedAsJpeg() throws Exception {
		SettingActivity setting = settings();
		setting.findViewById(R.id.set_pic).performClick();
		EquipPicSetActivity pic = startNext(EquipPicSetActivity.class);
		assertEquals(Info.targetList.get(0).getTargetName(), text(pic, R.id.eq_name));
		// Uploading before any picture is chosen is refused with a toast.
		click(pic, "上传");
		assertEquals("请选择上传的图片", toast());

		// Registers Media under the media store's authority, so the camera path gets a content Uri
		// back.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		Intent camera = choose(pic, "拍照");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera returns no data; the screen crops the file it asked the camera to write,
		// named with an eight-digit and a six-digit stamp under photoapp.
		shadowOf(pic).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(pic).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertTrue(crop.getData().toString(), crop.getData().getPath().matches(".*/photoapp/IMG_\\d{8}_\\d{6}\\.jpg"));

		Intent gallery = choose(pic, "从相册选择");
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// A gallery result passes the picked Uri on to the crop request unchanged.
		shadowOf(pic).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		crop = shadowOf(pic).getNextStartedActivity();
		assertEquals(picked, crop.getData());
		// The crop returns a 300×300 bitmap in the "data" extra; this is the picture that 上传
		// sends.
		shadowOf(pic).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
		click(pic, "上传");
		waitForToast("上传成功");
		String url = Info.targetList.get(0).getImage();
		assertEquals(url, serverTarget().getString("Image"));
		// The stored image URL is fetched, and its first two bytes must be 0xFF 0xD8, the JPEG
		// start-of-image marker.
		byte[] jpeg = new URL(url).openStream().readAllBytes();
		assertEquals(0xFF, jpeg[0] & 0xFF);
		assertEquals(0xD8, jpeg[1] & 0xFF);
	}

	@Test
	public void unbindTellsServerAndTagAndMainScreenDropsThePage() throws Exception {
		ViewPagerActivity main = openMain(login());
		// Bluetooth is off at first, so the main screen asks to enable it before showing its
		// pages.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // the user lets Bluetooth on and comes back
		// Pausing and resuming the main screen's controller stands for the user coming back from
		// the enable prompt.
		screen.pause().resume();
		ViewPager pages = main.findViewById(R.id.vp);
		assertEquals("the tag and the add page", 2, pages.getAdapter().getCount());
		String mac = Info.targetList.get(0).getMac();

		main.findViewById(R.id.setting_linkdevice).performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		// The settings intent is the one the main screen's button built, so the result it returns
		// goes back to the main screen.
		SettingActivity setting = setting(opened);
		setting.findViewById(R.id.unbindtarget).performClick();
		waitFor(setting::isFinishing);
		assertEquals("删除iNeed成功", toast());
		// Unbinding finishes settings with RESULT_OK, sends an order to the tag with that tag's
		// mac, and removes the tag from the server.
		assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
		assertEquals(161, lastOrder());
		assertEquals(mac, lastBroadcast(SET_SOUNDS).getStringExtra("mac"));
		assertEquals(0, serverTargets().size());

		// The main screen drops the tag and its page only when it gets this result, leaving just
		// the add page.
		shadowOf(main).receiveResult(opened, Activity.RESULT_OK, null);
		assertTrue(Info.targetList.isEmpty());
		assertEquals(1, pages.getAdapter().getCount());
	}

	/** SettingActivity loads the time and area lists off the main thread and counts the open times when they arrive;
	 * an empty list is stored as empty and is no failure. */
	@Test
	public void dndLineCountsOpenTimesWhenTheListsArriveAndEmptyListsAreStored() throws Exception {
		login();
		String target = target();
		// Three times are added and the morning one is closed, so two stay open, and settings must
		// count just those two.
		String night = addTime(target, "22:00", "8");
		String noon = addTime(target, "12:00", "2");
		String morning = addTime(target, "06:00", "1");
		call("HBLE_UPDATEFREETIMESETTING", "SESSIONID", Info.sessionId, "TARGETID", target, "TIMEID", morning, "ISOPEN", "0");
		String home = addArea(target, "家", "home");
		SettingActivity setting = setting();
		// setting() returns only after both lists loaded, so the area cache is already filled
		// here.
		assertEquals(1, Info.freeAreaTBL.get(target).size());
		assertEquals("已开启2个勿扰时段", text(setting, R.id.dottime_tv));

		// Deleting every time and area on the server makes the next load return empty lists.
		for (String time : new String[] { night, noon, morning })
			call("HBLE_DELFREETIME", "SESSIONID", Info.sessionId, "TARGETID", target, "TIMEID", time);
		call("HBLE_DELFREEAREA", "SESSIONID", Info.sessionId, "TARGETID", target, "AREAID", home);
		setting = setting();
		// An empty list still reports a successful load.
		assertEquals("获取勿扰时段列表成功", toast());
		assertTrue(Info.freeTimeTBL.get(target).isEmpty());
		assertTrue(Info.freeAreaTBL.get(target).isEmpty());
		// With no open time, the line falls back to its plain prompt.
		assertEquals("设置勿扰时段，在此期间手机将不会警报", text(setting, R.id.dottime_tv));
	}

	@Test
	public void aLostSessionWhileTheListsLoadGoesBackToLogin() {
		login();
		// An unknown session id makes the list loads fail, which sends the user back to
		// LoginActivity and finishes settings.
		Info.sessionId = "lost";
		SettingActivity setting = setting();
		assertEquals("为确保安全，请重新登录！", toast());
		assertTrue(setting.isFinishing());
		nextStarted(LoginActivity.class);
	}

	@Test
	public void timesFromServerAreListedCachedAndAddedWithTheirWeekdays() throws Exception {
		ActivityController<FreeTimeListActivity> times = times();
		ListView list = times.get().findViewById(R.id.lv_time);
		// 22:00 plus 8 hours passes midnight, so the row reads up to 6:00 of the next day.
		assertEquals("22:00至次日6:00", text(list.getChildAt(0), R.id.content));

		click(times.get(), "添加");
		TimeAddActivity add = startNext(TimeAddActivity.class);
		click(add, "保存");
		assertEquals("请设置起始时间", toast());
		// Without a start time, saving is refused; picking 08:30 sets one.
		pickTime(add, 8, 30);
		((Spinner) add.findViewById(R.id.offset)).setSelection(2);
		click(add, "周一");
		click(add, "周日");
		click(add, "保存");
		waitFor(add::isFinishing);
		JSONObject added = server("HGETBLE_FREETIMELIST", "TimeList").getJSONObject(1);
		// 周一 and 周日 give the first and the last digit of Valid, so "1000001", and a new time is
		// saved open.
		assertEquals("08:30 3 1000001 1", added.getString("Start") + " " + added.get("Offset") + " " + added.getString("Valid")
				+ " " + added.get("Open"));

		times.pause().resume(); // back on the list, which shows the database's rows
		waitFor(() -> list.getChildCount() == 2);
		// 08:30 plus the offset of 3 hours shows as 11:30.
		assertEquals("08:30至11:30", text(list.getChildAt(1), R.id.content));
	}

	@Test
	public void timeIsEditedSwitchedOffAndDeletedAfterConfirming() throws Exception {
		ActivityController<FreeTimeListActivity> times = times();
		ListView list = times.get().findViewById(R.id.lv_time);
		shadowOf(list).performItemClick(0);
		TimeDetailActivity edit = startNext(TimeDetailActivity.class);
		// The edit screen is filled from the row: start 22:00, offset 8, and Valid 1111100, so
		// Friday is checked and Saturday is not.
		assertEquals("22:00", ((EditText) edit.findViewById(R.id.start_time)).getText().toString());
		assertEquals("8", ((Spinner) edit.findViewById(R.id.offset)).getSelectedItem());
		assertTrue(((CompoundButton) edit.findViewById(R.id.friday)).isChecked());
		assertFalse(((CompoundButton) edit.findViewById(R.id.saturday)).isChecked());
		pickTime(edit, 7, 0);
		click(edit, "保存");
		waitFor(edit::isFinishing);
		assertEquals("07:00", server("HGETBLE_FREETIMELIST", "TimeList").getJSONObject(0).getString("Start"));
		times.pause().resume();
		// 07:00 plus the unchanged 8 hours shows as 15:00.
		waitFor(() -> list.getChildCount() == 1 && "07:00至15:00".equals(text(list.getChildAt(0), R.id.content)));
		// The time was saved open, so its switch closes it (0) before the delete.
		switchThenDelete(list, "HGETBLE_FREETIMELIST", "TimeList", 0);
	}

	/** Switching a row keeps the user's choice when the list is shown again without a reload (after a delete). */
	@Test
	public void aSwitchedTimeStaysAsSetWhenAnotherIsDeleted() throws Exception {
		SettingActivity setting = settings();
		// The first time is closed and the second stays open, so both switch states are on screen.
		String first = addTime(target(), "22:00", "8");
		call("HBLE_UPDATEFREETIMESETTING", "SESSIONID", Info.sessionId, "TARGETID", target(), "TIMEID", first, "ISOPEN", "0");
		addTime(target(), "12:00", "2");
		setting.findViewById(R.id.dotdisturbtime).performClick();
		ListView list = startNext(FreeTimeListActivity.class).findViewById(R.id.lv_time);
		waitFor(() -> list.getChildCount() == 2);
		list.getChildAt(0).findViewById(R.id.btn_switch).performClick();
		waitFor(() -> server("HGETBLE_FREETIMELIST", "TimeList").getJSONObject(0).getInt("Open") == 1);
		// The long press and its confirm delete the second row; the list is then shown again from
		// memory, not reloaded.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getChildCount() == 1);
		assertTrue(((CompoundButton) list.getChildAt(0).findViewById(R.id.btn_switch)).isChecked());
	}

	/** The list shows the database's time before the server answers (it holds its answer meanwhile); an empty list
	 * from the server then empties it. */
	@Test
	public void timesDeletedElsewhereLeaveTheListWhenTheServerAnswers() throws Exception {
		// times() leaves one time both in the database and in the list it opened.
		times();
		call("HBLE_DELFREETIME", "SESSIONID", Info.sessionId, "TARGETID", target(), "TIMEID",
				server("HGETBLE_FREETIMELIST", "TimeList").getJSONObject(0).getString("TimeID"));
		ListView list;
		// The new list must show its database row inside this block, before the server's empty
		// answer can reach it.
		synchronized (server()) {
			list = shown(Robolectric.buildActivity(FreeTimeListActivity.class,
					new Intent().putExtra("targetId", target())).setup(), R.id.lv_time).get().findViewById(R.id.lv_time);
		}
		// Once the adapter is empty, idling the main looper lets the list lay out, so its child
		// count also falls to 0.
		waitFor(() -> list.getAdapter().getCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void areasFromServerAreListedAndAddedFromTheWifiScan() throws Exception {
		// "office" is around twice, yet the add screen lists it once, which is why two rows are
		// awaited.
		NoTroubleAreaActivity areas = areas("office", "guest", "office").get();
		ListView list = areas.findViewById(R.id.lv);
		assertEquals("家", text(list.getChildAt(0), R.id.name));

		click(areas, "添加");
		NoTroubleAddActivity add = startNext(NoTroubleAddActivity.class);
		ListView ssids = add.findViewById(R.id.lv);
		waitFor(() -> ssids.getChildCount() == 2);
		click(add, "添加");
		// The name and then the Wi-Fi are each checked before the area is sent, one toast for
		// each.
		assertEquals("请添加勿扰区域名称", toast());
		((EditText) add.findViewById(R.id.area_name)).setText("公司");
		click(add, "添加");
		assertEquals("请设置免打扰区域wifi", toast());
		row(ssids, "office").findViewById(R.id.check).performClick();
		click(add, "添加");
		waitFor(add::isFinishing);
		assertEquals("添加成功", toast());
		assertEquals("公司 office", serverArea(1));
	}

	@Test
	public void areaNameAndWifiAreEditedThenSwitchedOnAndDeletedAfterConfirming() throws Exception {
		ActivityController<NoTroubleAreaActivity> areas = areas("home", "cafe");
		ListView list = areas.get().findViewById(R.id.lv);
		shadowOf(list).performItemClick(0);
		NoTroubleEditActivity edit = startNext(NoTroubleEditActivity.class);
		EditText name = edit.findViewById(R.id.area_name);
		assertEquals("家", name.getText().toString());
		name.setText("老家");
		edit.findViewById(R.id.btn_modify).performClick();
		waitForToast("名称修改成功");
		ListView ssids = edit.findViewById(R.id.lv);
		waitFor(() -> ssids.getChildCount() == 2);
		// The area was made with Macs "home", so that network is checked when the edit screen
		// opens.
		assertTrue(((CompoundButton) row(ssids, "home").findViewById(R.id.check)).isChecked());
		// Checking cafe and unchecking home leaves cafe alone as the area's Wi-Fi.
		row(ssids, "cafe").findViewById(R.id.check).performClick();
		row(ssids, "home").findViewById(R.id.check).performClick();
		click(edit, "保存");
		waitFor(edit::isFinishing);
		assertEquals("修改成功", toast());
		assertEquals("老家 cafe", serverArea(0));
		areas.pause().resume();
		waitFor(() -> list.getChildCount() == 1 && "老家".equals(text(list.getChildAt(0), R.id.name)));
		// The areas were made closed, so the switch opens the area (1) before the delete.
		switchThenDelete(list, "HGETBLE_FREEAREALIST", "AreaList", 1);
	}

	/** Rows scrolled out of sight are reused for other areas: showing an area switches none, a row's switch its own. */
	@Test
	public void aReusedAreaRowSwitchesOnlyTheAreaItShows() throws Exception {
		SettingActivity setting = settings();
		// Sixteen areas, of which the last eight (i from 8) are closed, giving the server
		// "1111111100000000".
		for (int i = 0; i < 16; i++) {
			String area = addArea(target(), "区" + i, "w" + i);
			if (i >= 8)
				call("HBLE_UPDATEFREEAREASETTING", "SESSIONID", Info.sessionId, "TARGETID", target(), "AREAID", area, "ISOPEN", "0");
		}
		click(setting, "勿扰区域");
		ListView list = startNext(NoTroubleAreaActivity.class).findViewById(R.id.lv);
		// Reaching 区15 scrolls rows out of sight, so the visible row for it has been reused.
		scrollTo(list, "区15");
		row(list, "区15").findViewById(R.id.btn_switch).performClick();
		waitFor(() -> !"1111111100000000".equals(openAreas()));
		// Only the last flag may change; any other flipped digit means a reused row switched an
		// area it no longer shows.
		assertEquals("1111111100000001", openAreas());
	}

	/** Scrolling the Wi-Fi list of an area only shows other rows: their checkboxes change no data. */
	@Test
	public void scrollingAnAreasWifiListChangesNoData() throws Exception {
		String[] ssids = new String[16];
		// Sixteen networks with "home" first, the Wi-Fi the area already uses.
		for (int i = 0; i < 16; i++)
			ssids[i] = i == 0 ? "home" : "w" + i;
		shadowOf((ListView) areas(ssids).get().findViewById(R.id.lv)).performItemClick(0);
		ListView list = startNext(NoTroubleEditActivity.class).findViewById(R.id.lv);
		// A one-element array lets the observer's method change the count.
		int[] changes = { 0 };
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				changes[0]++;
			}
		});
		scrollTo(list, "w15");
		assertEquals(0, changes[0]);
	}

	// ---- helpers

	private static String target() {
		return Info.targetList.get(0).getTargetId();
	}

	/** The server's list (TimeList/AreaList) for the first tag. */
	private static JSONArray server(String msgId, String list) {
		// The reply's Content holds the array named by list; msgId picks the time or area request.
		return call(msgId, "SESSIONID", Info.sessionId, "TARGETID", target()).getJSONObject("Content").getJSONArray(list);
	}

	/** The server's area i as "Name Macs". */
	private static String serverArea(int i) {
		JSONObject area = server("HGETBLE_FREEAREALIST", "AreaList").getJSONObject(i);
		return area.getString("Name") + " " + area.getString("Macs");
	}

	/** The server's areas' Open flags in order, as "1"/"0". */
	private static String openAreas() {
		StringBuilder open = new StringBuilder();
		for (Object area : server("HGETBLE_FREEAREALIST", "AreaList"))
			open.append(((JSONObject) area).getInt("Open"));
		return open.toString();
	}

	private static JSONObject serverTarget() {
		return serverTargets().getJSONObject(0);
	}

	private static String addTime(String target, String start, String hours) {
		// Valid "1111100" makes the time hold on Monday to Friday; the new TimeID is returned for
		// later updates or deletes.
		return call("HBLE_ADDFREETIME", "SESSIONID", Info.sessionId, "TARGETID", target, "START", start, "OFFSET", hours,
				"VALID", "1111100").getJSONObject("Content").getString("TimeID");
	}

	private static String addArea(String target, String name, String ssids) {
		// MACS carries the area's Wi-Fi names; the new AreaID is returned.
		return call("HBLE_ADDFREEAREA", "SESSIONID", Info.sessionId, "TARGETID", target, "NAME", name, "MACS", ssids)
				.getJSONObject("Content").getString("AreaID");
	}

	/** A new account with a new tag bound to it, logged in through LoginActivity; the main screen's intent. */
	private static Intent login() {
		int n = ++accounts;
		String mobile = String.format("1360066%04d", n);
		// n >> 8 and n & 255 split the counter into the last two address bytes; n = 300 gives
		// C0:66:00:00:01:2C.
		bind(registerAccount(mobile, "secret"), String.format("C0:66:00:00:%02X:%02X", n >> 8, n & 255));
		return logIn(mobile, "secret");
	}

	/** Opens SettingActivity and waits for its list loads (one report each for times and areas). */
	private static SettingActivity setting(Intent intent) {
		// The toast count is taken before the screen is built, so exactly two new toasts mark the
		// end of both list loads.
		int toasts = ShadowToast.shownToastCount();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
		return setting;
	}

	/** SettingActivity with the intent the main screen's settings button builds for its first page. */
	private static SettingActivity setting() {
		// POSITION 0 selects the first tag in Info.targetList.
		return setting(new Intent(app(), SettingActivity.class).putExtra("POSITION", 0));
	}

	private static SettingActivity settings() {
		login();
		return setting();
	}

	/** Settings of a new account whose tag has one time (22:00 for 8 h on weekdays); its list opened and shown. */
	private static ActivityController<FreeTimeListActivity> times() {
		SettingActivity setting = settings();
		// The time is added after settings loaded, so it reaches the list only through the list
		// screen's own load.
		addTime(target(), "22:00", "8");
		setting.findViewById(R.id.dotdisturbtime).performClick();
		return shown(openNext(FreeTimeListActivity.class), R.id.lv_time);
	}

	/** Settings of a new account whose tag has one closed area 家 (Wi-Fi "home"), these networks around; its area list
	 * opened and shown. */
	private static ActivityController<NoTroubleAreaActivity> areas(String... ssids) {
		SettingActivity setting = settings();
		String area = addArea(target(), "家", "home");
		// The area is closed right after it is added, so tests that switch it expect it to open.
		call("HBLE_UPDATEFREEAREASETTING", "SESSIONID", Info.sessionId, "TARGETID", target(), "AREAID", area, "ISOPEN", "0");
		// Sets the Wi-Fi networks around before any screen scans for them.
		wifi(ssids);
		click(setting, "勿扰区域");
		return shown(openNext(NoTroubleAreaActivity.class), R.id.lv);
	}

	/** Waits until the screen's list shows its one row. */
	private static <T extends Activity> ActivityController<T> shown(ActivityController<T> opened, int list) {
		// Tests built on times() or areas() count on this single row being laid out first.
		waitFor(() -> ((ListView) opened.get().findViewById(list)).getChildCount() == 1);
		return opened;
	}

	/** Waits for the list's rows, then scrolls it a row at a time, as a finger does, until the row shows. */
	private static void scrollTo(ListView list, String text) {
		waitFor(() -> list.getChildCount() > 0);
		while (find(list, text) == null)
			list.scrollListBy(list.getChildAt(0).getHeight());
	}

	private static View row(ListView list, String text) {
		// Only rows laid out on screen are searched; a row scrolled out of sight fails the lookup.
		for (int i = 0; i < list.getChildCount(); i++)
			if (find(list.getChildAt(i), text) != null)
				return list.getChildAt(i);
		throw new AssertionError("no row " + text);
	}

	/** Opens the picture menu and picks an entry; the intent it starts. */
	private static Intent choose(EquipPicSetActivity pic, String entry) {
		pic.findViewById(R.id.eq_pic).performClick();
		// The picture menu is a popup window, so its entry is found in the app's latest popup
		// rather than in the screen.
		click(shadowOf(app()).getLatestPopupWindow().getContentView(), entry);
		return shadowOf(pic).getNextStartedActivity();
	}

	private static void pickTime(Activity a, int hour, int minute) {
		a.findViewById(R.id.start_time).performClick();
		// The start field opens a TimePickerDialog; setting its time and pressing OK stands for
		// the user's pick.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The first row's switch turns the entry open (1) or closed (0) on the server; a confirmed long press deletes it. */
	private static void switchThenDelete(ListView list, String msgId, String name, int open) {
		// open is the state the switch must reach on the server: 0 closes an open entry, 1 opens a
		// closed one.
		list.getChildAt(0).findViewById(R.id.btn_switch).performClick();
		waitFor(() -> server(msgId, name).getJSONObject(0).getInt("Open") == open);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The confirmed delete empties the list screen and the server's list alike.
		waitFor(() -> list.getChildCount() == 0);
		assertTrue(server(msgId, name).isEmpty());
	}

	/** The host's media store, which Robolectric lacks: starting the camera with a file to write scans that file. */
	public static class Media extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Every call answers with the same content Uri under EXTRA_STREAM; the other methods
			// do nothing.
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

	/** The order last sent towards the tag. */
	private static int lastOrder() {
		// Gives -1 when the last broadcast carries no order.
		return lastBroadcast(SET_SOUNDS).getIntExtra("order", -1);
	}
}
