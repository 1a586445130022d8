/*
 * Runs the forgotten-password flow end to end. An account is registered through the service layer,
 * and the login screen, with the number typed in, opens the forgot-password screen, which must
 * arrive prefilled. The test requests an SMS code, is refused once with a wrong code, then enters
 * the right one. On the reset screen it first gives two different passwords, then matching ones,
 * and returns to login. Finally it logs in straight against the server, checking that the new
 * password works and the old one is rejected.
 */
package com.fenrezo.csr.activity;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.fenrezo.csr.AppTest;
import com.fenrezo.csr.R;
import com.fenrezo.csr.util.JsonUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.fenrezo.csr.service.user.LoginRemoteService;
import com.fenrezo.csr.util.VersionType;

public class ForgetPasswordActivityTest extends AppTest {

	@Test
	public void resetWithTheSmsCodeThenOnlyTheNewPasswordLogsIn() {
		String mobile = "13800000104";
		registerAccount(mobile, "old-pw");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_number)).setText(mobile);
		login.findViewById(R.id.forget_password_btn).performClick();
		ActivityController<ForgetPasswordActivity> opened = openNext(ForgetPasswordActivity.class);
		ForgetPasswordActivity forget = opened.get();
		EditText number = forget.findViewById(R.id.register_phonenumber);
		assertEquals(mobile, number.getText().toString());

		forget.findViewById(R.id.get_verify_code).performClick();
		// The confirmation toast marks the request as done, so the stub server holds the code
		// before lastCode is read.
		waitForToast("已发送");
		String sent = server().lastCode(mobile);
		EditText code = forget.findViewById(R.id.verify_code);
		// Whichever code was sent, this picks one that differs from it: a sent 000000 gets 111111,
		// and anything else gets 000000.
		code.setText(sent.equals("000000") ? "111111" : "000000");
		forget.findViewById(R.id.next_btn).performClick();
		waitForToast("验证码输入错误");
		code.setText(sent);
		forget.findViewById(R.id.next_btn).performClick();

		ResetPasswordActivity reset = startNext(ResetPasswordActivity.class);
		((EditText) reset.findViewById(R.id.new_password)).setText("new-pw");
		((EditText) reset.findViewById(R.id.new_password_again)).setText("new-pw2");
		reset.findViewById(R.id.password_set_complete_btn).performClick();
		// The mismatch check answers without a server round trip, so the toast is read right after
		// the click with no wait.
		assertEquals("两次密码输入不一致", toast());
		((EditText) reset.findViewById(R.id.new_password_again)).setText("new-pw");
		reset.findViewById(R.id.password_set_complete_btn).performClick();
		// A successful reset must lead back to the login screen.
		startNext(LoginActivity.class);

		assertEquals("Success", loginStatus(mobile, "new-pw"));
		assertEquals("Pwd_Error", loginStatus(mobile, "old-pw"));
		opened.close(); // ends its code countdown, which would tick on into later tests
	}

	/**
	 * Uses the login service directly with the RSA-encrypted password, and falls back to "failed"
	 * when the answer has no Status.
	 */
	private static String loginStatus(String mobile, String password) {
		return JsonUtil.opt(new LoginRemoteService().login(mobile, encrypt(password), VersionType.ANDROID, "1.0"),
				"Status", "failed");
	}
}
