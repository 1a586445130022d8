/*
 * Exercises the main device-pager screen, built through the shared login helper with zero or more
 * device addresses. It checks one page and dot per device plus a trailing add page. The title
 * popup menu is driven by index through menu(). Other tests cover the update offer steered by
 * system properties, logout and re-registration, and the exit dialog from a broadcast or a failed
 * heartbeat. Further tests cover QR binding, recreation, timer shutdown, a refused Bluetooth
 * request and unbinding. Tests that destroy the shared screen controller themselves set it to null
 * afterwards.
 */
package com.fenrezo.csr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenrezo.csr.AppTest;
import com.fenrezo.csr.R;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.qrcode.MipcaActivityCapture;
import com.fenrezo.csr.util.SharedPreferencesUtil;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

public class ViewPagerActivityTest extends AppTest {

	@Test
	public void showsAPagePerDeviceThenTheAddPage() {
		// Two devices plus the add page give three pages and three dots. The pager starts on item
		// 1, the second device, whose title ends with its address's last two bytes: 01:02 gives
		// "设备0102".
		ViewPagerActivity main = login("13900000401", "C0:00:00:04:01:01", "C0:00:00:04:01:02");
		ViewPager pager = main.findViewById(R.id.vp);
		TextView title = main.findViewById(R.id.eq_name);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, ((LinearLayout) main.findViewById(R.id.dot_layout)).getChildCount());
		assertEquals(R.drawable.dot_red_on, dot(main, 1));
		assertEquals(1, pager.getCurrentItem());
		assertEquals("设备0102", title.getText().toString());
		// No loss time has been recorded yet, so the text is "未知".
		assertEquals("未知", text(main, R.id.loss_time_text));
		// color(main, 0) reads the screen's own background; device pages use grey_context.
		assertEquals(color(main, R.color.grey_context), color(main, 0));

		main.findViewById(R.id.setting_linkdevice).performClick();
		// POSITION carries the current page index, here 1.
		assertEquals(1, nextStarted(SettingActivity.class).getIntExtra("POSITION", -1));

		View device = main.findViewById(R.id.device_layout);
		int width = pager.getWidth();
		pager.beginFakeDrag(); // swipe to the add page: the bottom bar slides away with the page
		// Halfway through the swipe the bottom bar's layout is expected to be two screen widths
		// wide; the second half then completes the move.
		pager.fakeDragBy(-width / 2);
		assertEquals(2 * main.getResources().getDisplayMetrics().widthPixels, device.getLayoutParams().width);
		pager.fakeDragBy(-width / 2);
		pager.endFakeDrag();
		assertEquals(2, pager.getCurrentItem());
		assertEquals("添加iNeed", title.getText().toString());
		// On the add page the background switches to scanning_background, the device dot turns off
		// and the last dot shows device_point_add_on.
		assertEquals(color(main, R.color.scanning_background), color(main, 0));
		assertEquals(R.drawable.dot_red_off, dot(main, 1));
		assertEquals(R.drawable.device_point_add_on, dot(main, 2));
		// On the add page the same button only shows a toast.
		main.findViewById(R.id.setting_linkdevice).performClick();
		assertEquals("请点击添加设备", toast());
	}

	@Test
	public void titleMenuOpensHelpAboutAndAdvice() {
		ViewPagerActivity main = login("13900000402", "C0:00:00:04:02:01");
		View arrow = main.findViewById(R.id.tittle_pop_down);
		menu(main, 1);
		assertEquals("opened and closed: down then up", 2, shadowOf(arrow).getAnimations().size());
		nextStarted(CommonProblemActivity.class);

		menu(main, 4);
		// The about screen shows the app's version name, "1.0".
		AboutUsActivity about = startNext(AboutUsActivity.class);
		assertEquals("版本：1.0", text(about, R.id.version_name));

		menu(main, 2);
		// The form is built from the intent the main screen started for result, so it receives the
		// same extras.
		AdviceActivity form = Robolectric.buildActivity(AdviceActivity.class, startedForResult(main, AdviceActivity.class).intent)
				.setup().get();
		TextView text = form.findViewById(R.id.content);
		// A lone space is expected to count as no content.
		text.setText(" ");
		click(form, "提交");
		assertEquals("请填您的写意见或建议", toast());
		// new char[101] holds 101 '\0' characters, each replaced by '好', giving 101 characters
		// that the form must reject as too long.
		text.setText(new String(new char[101]).replace('\0', '好'));
		click(form, "提交");
		assertEquals("文字数量超出字数限制", toast());
		text.setText("很好用");
		click(form, "提交");
		// The accepted text goes through the server, so the test waits for the thanks toast before
		// checking that the form finishes.
		waitForToast("谢谢反馈！");
		assertTrue(form.isFinishing());
	}

	@Test
	public void checkForUpdateOffersANewerVersionOnly() {
		ViewPagerActivity main = login("13900000403");
		// The properties are cleared in finally so that a failed assertion cannot leak them into
		// later tests in the same JVM.
		try {
			System.setProperty("stub.update.versionCode", "2");
			System.setProperty("stub.update.url", "http://example.invalid/app.apk");
			// A stub versionCode of 2 yields an offer whose URL acceptUpdate returns; a code of 1
			// yields the "latest version" toast instead.
			assertEquals("http://example.invalid/app.apk", acceptUpdate(() -> menu(main, 3)));

			System.setProperty("stub.update.versionCode", "1");
			menu(main, 3);
			waitForToast("求不点，您已是最新版本");
		} finally {
			System.clearProperty("stub.update.versionCode");
			System.clearProperty("stub.update.url");
		}
	}

	@Test
	public void moreOpensHealthOnlyForAConnectedBand() {
		// The second device is registered with the band type, so it alone offers health.
		ViewPagerActivity main = login("13900000404", "C0:00:00:04:04:01", "C0:00:00:04:04:02=" + StubServer.BAND_TYPE);
		ViewPager pager = main.findViewById(R.id.vp);
		menu(main, 5);
		assertEquals("请连接当前页面设备之后再操作", toast());

		// State 2 is treated as connected; page 1 shows the band, so Health opens with its
		// targetId.
		Info.targetList.get(0).setState(2);
		Info.targetList.get(1).setState(2);
		menu(main, 5);
		assertEquals(Info.targetList.get(1).getTargetId(), nextStarted(HealthActivity.class).getStringExtra("targetId"));

		// Page 0 is connected but is not a band, and page 2 is the add page; each gives its own
		// toast.
		pager.setCurrentItem(0, false);
		menu(main, 5);
		assertEquals("不具备该功能，请购买后续计步产品", toast());
		pager.setCurrentItem(2, false);
		menu(main, 5);
		assertEquals("请选择您要查看的设备", toast());
	}

	@Test
	public void logoutKeepsOnlyThePhoneNumberThenRegisteringOpensTheNewAccount() {
		ViewPagerActivity main = login("13900000405", "C0:00:00:04:05:01");
		menu(main, 6);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.dialog_positive_btn_confirm).performClick();
		LoginActivity login = startNext(LoginActivity.class);
		assertTrue(main.isFinishing());
		assertTrue(Info.targetList.isEmpty());
		// Logout keeps only the phone number: the password is removed and isLogin goes false.
		assertEquals("13900000405", SharedPreferencesUtil.getString(main, "phoneNumber", null));
		assertNull(SharedPreferencesUtil.getString(main, "password", null));
		assertFalse(SharedPreferencesUtil.getBoolean(main, "isLogin", false));

		shadowOf(app()).clearNextStartedActivities(); // the main screen's request to turn Bluetooth on
		setPassword(registerFrom(login, "13900000415"), "pass1234");
		// The shared controller is torn down before openMain takes over the newly started main
		// screen.
		screen.pause().stop().destroy();
		main = openMain(nextStarted(ViewPagerActivity.class));
		assertEquals("the new account's alarm setting (Alarm 1)", "开", text(main, R.id.antilost_tv));
		assertEquals("13900000415", Info.User.getUserSimNo());
	}

	@Test
	public void exitBroadcastAndFailedHeartbeatShowTheExitDialog() {
		ViewPagerActivity main = login("13900000406");
		main.sendBroadcast(new Intent("exit"));
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Cancel hides the dialog, so the heartbeat check that follows has to show it again.
		dialog.findViewById(R.id.dialog_positive_btn_cancel).performClick();
		assertFalse(dialog.isShowing());

		call("HLOGIN", "ACCOUNT", "13900000406", "PASSWORD", encrypt("secret1")); // a login elsewhere ends this session
		waitFor(dialog::isShowing); // the heartbeat runs every 10 s
	}

	@Test
	public void qrCodeOfADeviceBindsItAndOpensNaming() throws Exception {
		ViewPagerActivity main = login("13900000407", "C0:00:00:04:07:01");
		// The stub server learns a tag device, so that scanning its number can bind it.
		server().addDevice("C0:00:00:04:07:02", StubServer.TAG_TYPE);
		menu(main, 0);
		IntentForResult capture = startedForResult(main, MipcaActivityCapture.class);
		assertEquals(ViewPagerActivity.SCANNIN_GREQUEST_CODE, capture.requestCode);
		// The QR payload is the address without colons: C0:00:00:04:07:02 becomes "C00000040702".
		// Binding it appends it as the second target.
		MipcaActivityCapture camera = scanQrCode(capture.intent, "C00000040702");
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		assertEquals(2, Info.targetList.size());
		assertEquals("C00000040702", Info.targetList.get(1).getDevNo());

		// Handing the capture result back to the main screen opens naming for the new device at
		// position 1.
		shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertEquals(1, startedForResult(main, SettingNameActivity.class).intent.getIntExtra("POSITION", -1));
	}

	@Test
	public void aRecreatedScreenShowsItsDevicesAndTurnsPages() {
		login("13900000408", "C0:00:00:04:08:01", "C0:00:00:04:08:02");
		screen.recreate(); // e.g. turning the phone: the system restores the pages itself
		ViewPagerActivity main = screen.get();
		assertEquals("设备0802", text(main, R.id.eq_name));
		((ViewPager) main.findViewById(R.id.vp)).setCurrentItem(0, false);
		assertEquals("设备0801", text(main, R.id.eq_name));
	}

	@Test
	public void heartbeatWithoutASessionSaysSo() {
		login("13900000409");
		// With an empty session id the next heartbeat is expected to report "会话过期".
		Info.sessionId = "";
		waitForToast("会话过期"); // the heartbeat runs every 10 s
	}

	@Test
	public void closingTheScreenStopsItsTimers() throws Exception {
		ViewPagerActivity main = login("13900000410");
		screen.pause().stop().destroy();
		// The controller is already destroyed here.
		screen = null;
		// Timer.schedule throws IllegalStateException once a timer is cancelled, so each of the
		// three timers must have been cancelled by destroy.
		for (Object t : new Object[] { Info.heartTimer, field(main, "timer"), field(main, "batteryTimer") }) {
			assertThrows(IllegalStateException.class, () -> ((Timer) t).schedule(new TimerTask() {
				public void run() {
				}
			}, 0));
		}
	}

	@Test
	public void closingAfterBluetoothWasDeclinedUnbindsNothing() {
		ViewPagerActivity main = login("13900000411");
		// The first activity started for result is the request to turn Bluetooth on.
		IntentForResult enable = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		shadowOf(main).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
		assertEquals("未开启蓝牙！", toast());
		shadowOf(app()).setUnbindServiceShouldThrowIllegalArgument(true); // as Android does for a service never bound
		// With unbindService set to throw, this destroy passes only if the screen unbinds nothing
		// after the refusal.
		screen.pause().stop().destroy();
		screen = null;
	}

	@Test
	public void pausingAndResumingKeepsOneReceiverOfTheTagsBroadcasts() {
		login("13900000412");
		screen.pause().resume().pause().resume();
		// Two pause and resume rounds must leave exactly one receiver for "exit", so registrations
		// do not pile up.
		assertEquals(1, shadowOf(app()).getReceiversForIntent(new Intent("exit")).size());
	}

	@Test
	public void unbindingWithBluetoothOffDropsThePage() {
		ViewPagerActivity main = login("13900000413", "C0:00:00:04:13:01");
		shadowOf(main).getNextStartedActivityForResult(); // the request to turn Bluetooth on
		main.findViewById(R.id.setting_linkdevice).performClick();
		// Returning OK from settings with Bluetooth off drops the device, leaving only the add
		// page, a count of 1.
		shadowOf(main).receiveResult(startedForResult(main, SettingActivity.class).intent, Activity.RESULT_OK, null);
		assertTrue(Info.targetList.isEmpty());
		assertEquals(1, ((ViewPager) main.findViewById(R.id.vp)).getAdapter().getCount());
	}

	/** Taps the title, then the menu item; the menu closes. */
	private static void menu(ViewPagerActivity main, int item) {
		main.findViewById(R.id.popmenu_title).performClick();
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = popup.getContentView().findViewById(R.id.listView);
		// The item view comes from the adapter at the same index, and position and id both equal
		// item. The indices used here are: 0 QR scan, 1 common problems, 2 advice, 3 update check,
		// 4 about, 5 health, 6 logout.
		list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
		assertFalse(popup.isShowing());
	}

	private static Object field(ViewPagerActivity main, String name) throws Exception {
		// Reads a private field of the screen; a renamed field throws NoSuchFieldException.
		Field f = ViewPagerActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(main);
	}

	private static int dot(ViewPagerActivity main, int page) {
		// getCreatedFromResId gives the drawable resource the dot's background was made from, so
		// it can be compared with R.drawable ids.
		return shadowOf(((LinearLayout) main.findViewById(R.id.dot_layout)).getChildAt(page).getBackground()).getCreatedFromResId();
	}

	/** The main screen's background colour, or resource colour id's value. */
	private static int color(ViewPagerActivity main, int id) {
		// Id 0 selects the screen background, which must be a ColorDrawable or the cast fails.
		return id == 0 ? ((ColorDrawable) main.findViewById(R.id.main_layout).getBackground()).getColor()
				: main.getResources().getColor(id);
	}
}
