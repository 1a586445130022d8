/*
 * Tests the Bluetooth search list used to add a tag. The main screen opens the list for a result,
 * simulated LE scan hits fill it, and tapping an entry binds that device on the stub server. The
 * main screen then opens the naming screen and adds a page. A second path hands the result on
 * through the QR capture screen with a forwarded result. The last test checks the toasts for an
 * already bound device, for too many devices and for an unknown device. Results are delivered by
 * hand through receiveResult, so each step must follow the one that produced its result.
 */
package com.fenrezo.csr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.fenrezo.csr.AppTest;
import com.fenrezo.csr.R;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.qrcode.MipcaActivityCapture;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothDevice;

import stubserver.StubServer;

public class SearchResultsActivityTest extends AppTest {

	@Test
	public void addPageScansBindsNamesAndAddsThePage() {
		ViewPagerActivity main = login("13900000411");
		server().addDevice("C0:00:00:04:11:01", StubServer.TAG_TYPE);
		main.findViewById(R.id.scanning).performClick();
		IntentForResult search = startedForResult(main, SearchResultsActivity.class);
		// The main screen must use its scan request code so that its result handler treats the
		// reply as a found device.
		assertEquals(ViewPagerActivity.SCANNIN_GREQUEST_CODE, search.requestCode);
		SearchResultsActivity list = Robolectric.buildActivity(SearchResultsActivity.class, search.intent).setup().get();
		// The headset is dropped. The two kept names differ in case from "ecake" and "ineed", so
		// the filter ignores case.
		found(list, "Headset", "C0:00:00:04:11:09");
		found(list, "iNeed", "C0:00:00:04:11:01");
		found(list, "ECAKE-2", "C0:00:00:04:11:02");
		assertEquals("only names with ecake or ineed", 2, list.getListAdapter().getCount());

		// Row 0 is the first kept device, the one added to the server, so binding succeeds and the
		// list closes with RESULT_OK.
		tap(list, 0);
		waitFor(list::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		shadowOf(main).receiveResult(search.intent, Activity.RESULT_OK, null);
		IntentForResult naming = startedForResult(main, SettingNameActivity.class);
		SettingNameActivity name = Robolectric.buildActivity(SettingNameActivity.class, naming.intent).setup().get();
		// The serial is the MAC address without colons, the same form the bind calls in
		// refusedBindingsShowWhy send.
		assertEquals("C00000041101", text(name, R.id.serial_settingname));
		// Choosing the key preset sets the name that appears on the new page and is stored on the
		// server.
		name.findViewById(R.id.key).performClick();
		name.findViewById(R.id.determine_settingname).performClick();
		waitFor(name::isFinishing);
		shadowOf(main).receiveResult(naming.intent, shadowOf(name).getResultCode(), null);
		// The newly bound target adds a second page to the pager.
		assertEquals(2, ((ViewPager) main.findViewById(R.id.vp)).getAdapter().getCount());
		assertEquals("钥匙", text(main, R.id.eq_name));
		assertEquals("钥匙", serverTargets().getJSONObject(0).getString("TargetName"));
	}

	@Test
	public void scanCodeFromTheListHandsTheCaptureResultToTheMainScreen() throws Exception {
		ViewPagerActivity main = login("13900000413");
		server().addDevice("C0:00:00:04:13:01", StubServer.TAG_TYPE);
		main.findViewById(R.id.scanning).performClick();
		IntentForResult search = startedForResult(main, SearchResultsActivity.class);
		SearchResultsActivity list = Robolectric.buildActivity(SearchResultsActivity.class, search.intent).setup().get();
		list.findViewById(R.id.scan_code).performClick();
		// The list finishes as soon as it starts the capture screen, passing its reply target on.
		assertTrue(list.isFinishing());
		Intent capture = nextStarted(MipcaActivityCapture.class);
		assertTrue("the list hands its reply target on", (capture.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		MipcaActivityCapture camera = scanQrCode(capture, "C00000041301");
		// the host delivers the forwarded result to the main screen's request for the list
		shadowOf(main).receiveResult(search.intent, shadowOf(camera).getResultCode(), null);
		IntentForResult naming = startedForResult(main, SettingNameActivity.class);
		SettingNameActivity name = Robolectric.buildActivity(SettingNameActivity.class, naming.intent).setup().get();
		assertEquals("C00000041301", text(name, R.id.serial_settingname));
		name.findViewById(R.id.determine_settingname).performClick();
		waitFor(name::isFinishing);
		shadowOf(main).receiveResult(naming.intent, shadowOf(name).getResultCode(), null);
		assertEquals(2, ((ViewPager) main.findViewById(R.id.vp)).getAdapter().getCount());
	}

	@Test
	public void refusedBindingsShowWhy() {
		login("13900000412", "C0:00:00:04:12:01");
		// One target is bound at login and five more are bound directly on the server, six in all.
		// The seventh device is therefore refused, and the address ending 99 is never added to the
		// server.
		for (int i = 2; i <= 7; i++) {
			server().addDevice("C0:00:00:04:12:0" + i, StubServer.TAG_TYPE);
		}
		for (int i = 2; i <= 6; i++) {
			call("HBLE_BINDTARGET", "SESSIONID", Info.sessionId, "BLEMAC", "C0000004120" + i);
		}
		SearchResultsActivity list = Robolectric.buildActivity(SearchResultsActivity.class).setup().get();
		found(list, "iNeed", "C0:00:00:04:12:01");
		found(list, "iNeed", "C0:00:00:04:12:07");
		found(list, "iNeed", "C0:00:00:04:12:99");
		tap(list, 0);
		waitForToast("设备已经绑定");
		tap(list, 1);
		waitForToast("超过限定数量");
		tap(list, 2);
		waitForToast("设备不存在");
		// Each refusal leaves the list open, and the local target list keeps only the target bound
		// at login.
		assertFalse(list.isFinishing());
		assertEquals(1, Info.targetList.size());
	}

	/** The LE scan reports a device to the callback the screen passed to startLeScan. */
	private static void found(SearchResultsActivity list, String name, String mac) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
		shadowOf(device).setName(name);
		BluetoothAdapter adapter = ((BluetoothManager) list.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
	}

	/**
	 * performItemClick needs a row view, so one is built for the position through the adapter's
	 * getView.
	 */
	private static void tap(SearchResultsActivity list, int position) {
		ListView view = list.getListView();
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
	}
}
