/*
 * Calls FreeAreaListActivity's private addFreeArea by reflection on an account with one bound tag.
 * A valid session and target must store the named area on the server and raise no toast. An
 * unknown target and then an unknown session must each surface the server's refusal as a toast.
 */
package com.fenrezo.csr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenrezo.csr.AppTest;
import com.fenrezo.csr.service.user.FreeAreaService;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FreeAreaListActivityTest extends AppTest {

	/** addFreeArea is private and nothing calls it, not even its own class: the test calls it by reflection. */
	@Test
	public void addFreeAreaStoresTheAreaAndToastsTheRefusals() throws Exception {
		String session = registerAccount("13800000831", "pw");
		// A MAC with no type suffix binds as a tag.
		String target = bind(session, "C0:00:00:00:08:31");
		FreeAreaListActivity areas = Robolectric.buildActivity(FreeAreaListActivity.class).setup().get();
		Method add = FreeAreaListActivity.class.getDeclaredMethod("addFreeArea", String.class, String.class,
				String.class, String.class);
		add.setAccessible(true);

		add.invoke(areas, session, target, "家", "AA:BB:CC:DD:EE:FF");
		// The area list is read straight after the call, so the stored area must already be there
		// when addFreeArea returns.
		assertEquals("家", new FreeAreaService().getFreeAreaList(session, target).getJSONObject("Content")
				.getJSONArray("AreaList").getJSONObject(0).getString("Name"));
		// An always-true condition runs the main looper once, so any toast posted by the call is
		// shown before the null check.
		waitFor(() -> true);
		assertNull(toast());

		// The second and third calls each wait for their own toast text, so the two refusals
		// cannot be confused.
		add.invoke(areas, session, "no-such-target", "家", "AA:BB:CC:DD:EE:FF");
		waitForToast("目标不存在或者目标不属于当前宝贝或者用户");
		add.invoke(areas, "no-such-session", target, "家", "AA:BB:CC:DD:EE:FF");
		waitForToast("会话超时无效或者从未生成过");
	}
}
