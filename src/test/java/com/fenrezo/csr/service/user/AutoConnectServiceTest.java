/*
 * Checks the timed run of the auto-connect service. While Bluetooth is off it asks the main screen
 * once to turn it on. Once Bluetooth is on it opens a GATT connection only for the tag whose state
 * is not 2. After the service is destroyed it makes no further run.
 */
package com.fenrezo.csr.service.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;

import com.fenrezo.csr.AppTest;
import com.fenrezo.csr.activity.ViewPagerActivity;
import com.fenrezo.csr.bluetooth.BluetoothLeService;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.global.Target;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

public class AutoConnectServiceTest extends AppTest {

	@Test
	public void everyFiveSecondsAsksForBluetoothOrConnectsTheUnconnectedTags() throws Exception {
		ViewPagerActivity main = login("13800000841");
		ShadowActivity mainShadow = shadowOf(main);
		// Drains what the main screen started itself, so the next start seen comes from the
		// service.
		while (mainShadow.getNextStartedActivityForResult() != null) {
			// the main screen's own starts
		}
		// The state-0 tag should be connected, while the state-2 tag should be left alone.
		Info.targetList.add(tag("C00000000841", 0));
		Info.targetList.add(tag("C00000000842", 2));
		BluetoothLeService ble = Robolectric.buildService(BluetoothLeService.class).create().get();
		ble.initialize();
		ServiceController<AutoConnectService> service = Robolectric.buildService(AutoConnectService.class).create();

		((AutoConnectService.MyBinder) service.get().onBind(new Intent())).connectDev(main, ble);
		// The service runs on its own timing, so the test waits for the request to appear.
		waitFor(() -> mainShadow.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult ask = mainShadow.getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
		// The service asks with request code 1.
		assertEquals(1, ask.requestCode);
		// Waits past one five-second period; with Bluetooth still off no second request may
		// appear.
		Thread.sleep(5500);
		assertNull("asked once while Bluetooth stays off", mainShadow.getNextStartedActivityForResult());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The address is the device number with colons: C00000000841 becomes C0:00:00:00:08:41.
		List<BluetoothGatt> first = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:00:00:00:08:41"))
				.getBluetoothGatts();
		waitFor(() -> !first.isEmpty());
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:00:00:00:08:42")).getBluetoothGatts()
				.isEmpty());
		service.destroy();
		Thread.sleep(5500);
		// Another period after destroy must leave the single GATT connection opened earlier.
		assertEquals("no run after the service is destroyed", 1, first.size());
	}

	private static Target tag(String devNo, int state) {
		Target target = new Target();
		target.setDevNo(devNo);
		target.setState(state);
		return target;
	}
}
