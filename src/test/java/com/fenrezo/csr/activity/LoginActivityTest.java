/*
 * Checks LoginActivity's validation and its round trip to the server. The first test expects the
 * number to be prefilled from preferences and blank fields to be refused with a toast before any
 * progress dialog opens. The second test walks through the replies for an unknown account and a
 * wrong password. It then makes a good login, which must fill Info with the user and the bound
 * target and save the number, an encrypted password and the logged-in flag.
 */
package com.fenrezo.csr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.fenrezo.csr.AppTest;
import com.fenrezo.csr.R;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.service.user.LoginRemoteService;
import com.fenrezo.csr.util.JsonUtil;
import com.fenrezo.csr.util.SharedPreferencesUtil;
import com.fenrezo.csr.util.VersionType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProgressDialog;

public class LoginActivityTest extends AppTest {

	@Test
	public void opensWithSavedNumberAndRefusesEmptyFields() {
		SharedPreferencesUtil.putString(app(), "phoneNumber", "13800000001");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText number = login.findViewById(R.id.login_number);
		EditText password = login.findViewById(R.id.login_password);
		assertEquals("13800000001", number.getText().toString());

		// An empty password is refused even though the saved number fills the other field.
		password.setText("");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals("密码为空", toast());

		// A single space must still count as an empty number. The password is filled so that only
		// the number check can fail.
		number.setText(" ");
		password.setText("secret");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals("手机号码为空", toast());
		assertNull("no request is sent", ShadowProgressDialog.getLatestDialog());
	}

	@Test
	public void logInLoadsTheSessionAndOpensMainScreen() {
		String session = registerAccount("13800000102", "right-pw");
		bind(session, "C0:00:00:00:01:02");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText number = login.findViewById(R.id.login_number);
		EditText password = login.findViewById(R.id.login_password);

		// A number that was never registered gets its own toast, distinct from the wrong-password
		// reply below.
		number.setText("13800000199");
		password.setText("right-pw");
		login.findViewById(R.id.login_btn).performClick();
		waitForToast("账号不存在");
		number.setText("13800000102");
		password.setText("wrong-pw");
		login.findViewById(R.id.login_btn).performClick();
		waitForToast("密码错误");

		password.setText("right-pw");
		login.findViewById(R.id.login_btn).performClick();
		nextStarted(ViewPagerActivity.class);
		assertEquals(1, Info.targetList.size());
		assertEquals("C0:00:00:00:01:02", Info.targetList.get(0).getMac());
		assertEquals("13800000102", Info.User.getUserSimNo());
		assertEquals("13800000102", SharedPreferencesUtil.getString(login, "phoneNumber", null));
		// The saved password must not contain the plain text, yet the server's login call must
		// accept it. So it is stored in the exact form the login service sends.
		String saved = SharedPreferencesUtil.getString(login, "password", null);
		assertFalse("kept only encrypted", saved.contains("right-pw"));
		assertEquals("Success", JsonUtil.opt(new LoginRemoteService().login("13800000102", saved, VersionType.ANDROID,
				"1.0"), "Status", ""));
		assertTrue(SharedPreferencesUtil.getBoolean(login, "isLogin", false));
	}
}
