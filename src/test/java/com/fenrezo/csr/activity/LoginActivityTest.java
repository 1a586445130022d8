package com.fenrezo.csr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.fenrezo.csr.AppTest;
import com.fenrezo.csr.R;
import com.fenrezo.csr.util.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProgressDialog;

public class LoginActivityTest extends AppTest {

	@Test
	public void opensWithSavedNumberAndRefusesEmptyFields() {
		SharedPreferencesUtil.putString(RuntimeEnvironment.getApplication(), "phoneNumber", "13800000001");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText number = login.findViewById(R.id.login_number);
		EditText password = login.findViewById(R.id.login_password);
		assertEquals("13800000001", number.getText().toString());

		password.setText("");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals("密码为空", toast());

		number.setText(" ");
		password.setText("secret");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals("手机号码为空", toast());
		assertNull("no request is sent", ShadowProgressDialog.getLatestDialog());
	}
}
