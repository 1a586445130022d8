/*
 * Covers sign-up started from the login screen. The first test checks the number and code
 * validation, the SMS code countdown, a wrong code and then the right one. It ends by setting a
 * password, which logs the new account in under the same stored-credential checks as a normal
 * login. The second test starts at the welcome screen and picks an avatar through the system
 * picker. It follows that image from the head button to the server's user image and to the photo
 * Glide loads on the main page.
 */
package com.fenrezo.csr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.fenrezo.csr.AppTest;
import com.fenrezo.csr.R;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.service.user.LoginRemoteService;
import com.fenrezo.csr.util.CommonUtils;
import com.fenrezo.csr.util.JsonUtil;
import com.fenrezo.csr.util.SharedPreferencesUtil;
import com.fenrezo.csr.util.VersionType;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class RegisterActivityTest extends AppTest {

	@Test
	public void registerWithTheSmsCodeThenSetPasswordOpensMainScreen() {
		String mobile = "13800000101";
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.register_btn).performClick();
		ActivityController<RegisterActivity> opened = openNext(RegisterActivity.class);
		RegisterActivity register = opened.get();
		EditText number = register.findViewById(R.id.register_phonenumber);
		EditText code = register.findViewById(R.id.verify_code);
		View next = register.findViewById(R.id.next_btn);

		// With both fields empty only the number error shows. Once a number is entered, that error
		// hides and the code error shows instead.
		next.performClick();
		assertEquals(View.VISIBLE, register.findViewById(R.id.number_error).getVisibility());
		number.setText(mobile);
		next.performClick();
		assertEquals(View.GONE, register.findViewById(R.id.number_error).getVisibility());
		assertEquals(View.VISIBLE, register.findViewById(R.id.code_error).getVisibility());

		Button getCode = register.findViewById(R.id.get_verify_code);
		getCode.performClick();
		getCode.performClick(); // a second tap before the first tick: the countdown runs once
		// Waits until the server has recorded a code for this number and the button shows its
		// countdown label. The double tap above must not start two countdowns.
		waitFor(() -> server().lastCode(mobile) != null && getCode.getText().toString().startsWith("重新获取("));
		assertFalse(getCode.isClickable());
		String sent = server().lastCode(mobile);

		// Picks a six-digit code sure to differ from the one sent, so the wrong-code toast appears
		// whatever code the server generated.
		code.setText(sent.equals("000000") ? "111111" : "000000");
		next.performClick();
		waitForToast("验证码输入错误");

		code.setText(sent);
		next.performClick();
		SetPasswordActivity setPassword = startNext(SetPasswordActivity.class);
		opened.close(); // it finished itself: the host destroys it, which ends its code countdown
		// Saving with no password only shows a toast and stays on the screen.
		setPassword.findViewById(R.id.save_setting_btn).performClick();
		assertEquals("请设置登陆密码", toast());

		((EditText) setPassword.findViewById(R.id.password)).setText("pass1234");
		setPassword.findViewById(R.id.save_setting_btn).performClick();
		nextStarted(ViewPagerActivity.class);
		// A non-empty session id shows that registration logged the account in without going back
		// through the login screen.
		assertFalse(Info.sessionId.isEmpty());
		assertEquals(mobile, SharedPreferencesUtil.getString(setPassword, "phoneNumber", null));
		String saved = SharedPreferencesUtil.getString(setPassword, "password", null);
		assertFalse("kept only encrypted", saved.contains("pass1234"));
		assertEquals("Success", JsonUtil.opt(new LoginRemoteService().login(mobile, saved, VersionType.ANDROID, "1.0"),
				"Status", ""));
		assertTrue(SharedPreferencesUtil.getBoolean(setPassword, "isLogin", false));
	}

	@Test
	public void aPickedAvatarShowsOnTheHeadButtonAndBecomesTheNewAccountsImage() throws Exception {
		// Marks the app as already opened, so WelcomeActivity moves on to LoginActivity, which
		// startNext then expects.
		CommonUtils.setIsFirst(app(), false);
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		SetPasswordActivity setPassword = registerFrom(startNext(LoginActivity.class), "13800000105");
		setPassword.findViewById(R.id.head_img_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		DisplayMetrics display = app().getResources().getDisplayMetrics();
		// The picture dialog is sized to 80% of the screen width and 60% of its height, truncated
		// to whole pixels. For example, a 480-pixel-wide display gives a width of 384.
		assertEquals((int) (display.widthPixels * 0.8), dialog.getWindow().getAttributes().width);
		assertEquals((int) (display.heightPixels * 0.6), dialog.getWindow().getAttributes().height);
		dialog.findViewById(R.id.dailog_message_container_picture).performClick();
		assertEquals(Intent.ACTION_PICK, nextStarted().getAction());
		Uri picked = Uri.parse("content://media/external/images/media/3");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 40x30 image has a distinct width and height. The head-button check (width 40) and the
		// uploaded-image check (height 30) then show that the same picture reached each place.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
		ShadowActivity shadow = shadowOf(setPassword);
		// Answers the pick request with the registered content URI, as the gallery would.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(picked));
		ImageView head = setPassword.findViewById(R.id.head_img_btn);
		assertEquals(40, ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth());

		setPassword(setPassword, "pass1234");
		nextStarted(ViewPagerActivity.class);
		// The avatar upload finishes after the main screen opens, so the user image is polled
		// until it is set.
		waitFor(() -> !Info.User.getUserImage().isEmpty());
		String image = call("HGETBLE_SESSIONINFO", "SESSIONID", Info.sessionId).getJSONObject("Content")
				.getJSONObject("Session").getJSONObject("User").getString("Image");
		assertEquals(image, Info.User.getUserImage());
		assertEquals(30, BitmapFactory.decodeStream(new URL(image).openStream()).getHeight());
		HealthActivity health = Robolectric.buildActivity(HealthActivity.class).setup().get();
		health.findViewById(R.id.rb_mine).performClick();
		ImageView photo = health.findViewById(R.id.iv_photo);
		waitFor(() -> photo.getDrawable() instanceof TransitionDrawable); // Glide fades from the loading image
		// Layer 1 of the transition is the loaded bitmap, so the photo came from the account image
		// and not only the loading image.
		assertTrue(((TransitionDrawable) photo.getDrawable()).getDrawable(1) instanceof GlideBitmapDrawable);
	}
}
