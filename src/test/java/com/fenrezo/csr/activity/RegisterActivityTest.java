package com.fenrezo.csr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenrezo.csr.AppTest;
import com.fenrezo.csr.R;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.util.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegisterActivityTest extends AppTest {

	@Test
	public void registerWithTheSmsCodeThenSetPasswordOpensMainScreen() {
		String mobile = "13800000101";
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.register_btn).performClick();
		RegisterActivity register = startNext(RegisterActivity.class);
		EditText number = register.findViewById(R.id.register_phonenumber);
		EditText code = register.findViewById(R.id.verify_code);
		View next = register.findViewById(R.id.next_btn);

		next.performClick();
		assertEquals(View.VISIBLE, register.findViewById(R.id.number_error).getVisibility());
		number.setText(mobile);
		next.performClick();
		assertEquals(View.GONE, register.findViewById(R.id.number_error).getVisibility());
		assertEquals(View.VISIBLE, register.findViewById(R.id.code_error).getVisibility());

		Button getCode = register.findViewById(R.id.get_verify_code);
		getCode.performClick();
		waitFor(() -> server().lastCode(mobile) != null && getCode.getText().toString().startsWith("重新获取("));
		assertFalse(getCode.isClickable());
		String sent = server().lastCode(mobile);

		code.setText(sent.equals("000000") ? "111111" : "000000");
		next.performClick();
		waitForToast("验证码输入错误");

		code.setText(sent);
		next.performClick();
		SetPasswordActivity setPassword = startNext(SetPasswordActivity.class);
		setPassword.findViewById(R.id.save_setting_btn).performClick();
		assertEquals("请设置登陆密码", toast());

		((EditText) setPassword.findViewById(R.id.password)).setText("pass1234");
		setPassword.findViewById(R.id.save_setting_btn).performClick();
		nextStarted(ViewPagerActivity.class);
		assertFalse(Info.sessionId.isEmpty());
		assertEquals(mobile, SharedPreferencesUtil.getString(setPassword, "phoneNumber", null));
		assertEquals("pass1234", SharedPreferencesUtil.getString(setPassword, "password", null));
		assertTrue(SharedPreferencesUtil.getBoolean(setPassword, "isLogin", false));
	}
}
