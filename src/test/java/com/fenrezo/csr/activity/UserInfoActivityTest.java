/*
 * Checks the profile screen against data kept by the stub server. The first test stores each
 * profile field for a registered account, logs in, and expects the screen to format the values and
 * write the height back into Info.User. It then taps each row to open its editor. The second test
 * expects placeholder text for an empty profile. It also expects a second login from another
 * client to make the resumed screen toast, finish and broadcast "exit".
 */
package com.fenrezo.csr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fenrezo.csr.AppTest;
import com.fenrezo.csr.R;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.service.user.LoginRemoteService;
import com.fenrezo.csr.util.VersionType;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class UserInfoActivityTest extends AppTest {

	@Test
	public void showsTheProfileAndOpensItsEditors() {
		String session = registerAccount("13800000811", "pw");
		// Each call sets one profile field through the server API under the session from
		// registration, before the app itself logs in.
		call("HBLE_USERNAME", "SESSIONID", session, "NAME", "小红");
		// Sex "1" is expected to show as "女"; an account with no sex set shows "男" in the other
		// test.
		call("HBLE_USERSEX", "SESSIONID", session, "SEX", "1");
		call("HBLE_USERBIRTHDAY", "SESSIONID", session, "BIRTHDAY", "1990/5/20");
		call("HBLE_USERHEIGHT", "SESSIONID", session, "HEIGHT", "165");
		call("HBLE_UPDATEWEIGHT", "SESSIONID", session, "WEIGHT", "52.5");
		logIn("13800000811", "pw");
		// Zeroed so that the last assertion proves the screen copies the server's height into
		// Info.User rather than it being left from login.
		Info.User.setHeight(0);
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		waitFor(() -> "小红".equals(text(info, R.id.user_name)));
		assertEquals("女", text(info, R.id.user_sex));
		// "1990/5/20" is shown as year and zero-padded month only, giving "1990年05月".
		assertEquals("1990年05月", text(info, R.id.user_birth));
		assertEquals("165cm", text(info, R.id.user_height));
		assertEquals("52.5公斤", text(info, R.id.user_weight));
		assertEquals(165, Info.User.getHeight());

		// Rows and editors are paired by index, so both arrays must be reordered together.
		String[] rows = { "头像", "昵称", "性别", "出生年月", "身高", "体重" };
		Class<?>[] editors = { UserPhotoSetActivity.class, NickNameActivity.class, SexActivity.class,
				BirthActivity.class, HeightActivity.class, WeightActivity.class };
		for (int i = 0; i < rows.length; i++) {
			((View) find(info.getWindow().getDecorView(), rows[i]).getParent()).performClick();
			nextStarted(editors[i]);
		}
	}

	@Test
	public void unsetFieldsThenALoginElsewhereEndsTheScreen() {
		registerAccount("13800000812", "pw");
		logIn("13800000812", "pw");
		ActivityController<UserInfoActivity> controller = Robolectric.buildActivity(UserInfoActivity.class).setup();
		UserInfoActivity info = controller.get();
		// The test waits until the weight text is non-empty before reading the other fields.
		waitFor(() -> !text(info, R.id.user_weight).isEmpty());
		assertEquals("未设置", text(info, R.id.user_name));
		assertEquals("男", text(info, R.id.user_sex));
		assertEquals("未设置", text(info, R.id.user_birth));

		// A fresh login for the same account straight through the remote service replaces the
		// session the screen holds.
		new LoginRemoteService().login("13800000812", encrypt("pw"), VersionType.ANDROID, "1.0");
		// The stale session is expected to show only after a pause and resume, as a toast, a
		// finishing screen and an "exit" broadcast.
		controller.pause().resume();
		waitForToast("账号已在其他设备登录，请重新登录");
		assertTrue(info.isFinishing());
		assertNotNull(lastBroadcast("exit"));
	}
}
