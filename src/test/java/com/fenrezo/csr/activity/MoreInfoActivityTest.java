/*
 * Exercises the "more" screen. The first test checks that it shows the nickname, number and avatar
 * held on the server and that each menu row opens its page. The second test checks that repeated
 * update checks get different toasts until the stub reports a newer version code. The third test
 * checks that logging out closes an open GATT connection, clears the global user and targets, and
 * returns to login keeping only the number. The @After method restores Info.User and clears the
 * system property, because the exit test nulls the user and the update test sets the property.
 */
package com.fenrezo.csr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.fenrezo.csr.AppTest;
import com.fenrezo.csr.R;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.global.UserInfo;
import com.fenrezo.csr.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MoreInfoActivityTest extends AppTest {
	/** A 1x1 PNG. */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

	@After
	public void loggedOutUserBack() {
		Info.User = new UserInfo();
		System.clearProperty("stub.update.versionCode");
	}

	@Test
	public void showsNameNumberAndAvatarAndOpensItsPages() {
		String session = registerAccount("13800000801", "pw");
		call("HBLE_USERNAME", "SESSIONID", session, "NAME", "小明");
		call("HBLE_USERIMAGE", "SESSIONID", session, "IMAGETYPE", "2", "IMAGE", PNG);
		logIn("13800000801", "pw");
		MoreInfoActivity more = Robolectric.buildActivity(MoreInfoActivity.class).setup().get();
		assertEquals("小明", text(more, R.id.nick_name));
		assertEquals("13800000801", text(more, R.id.phone));
		ImageView photo = more.findViewById(R.id.user_photo);
		// The avatar loads asynchronously and ends up as a rounded drawable, so the test polls
		// instead of checking right after setup.
		waitFor(() -> photo.getDrawable() instanceof RoundedBitmapDrawable);

		((View) photo.getParent()).performClick();
		nextStarted(UserInfoActivity.class);
		click(more, "常见问题");
		nextStarted(CommonProblemActivity.class);
		click(more, "意见反馈");
		nextStarted(AdviceActivity.class);
		click(more, "关于我们");
		nextStarted(AboutUsActivity.class);
	}

	@Test
	public void updateCheckAnswersEachTapThenOffersANewerVersion() {
		registerAccount("13800000802", "pw");
		logIn("13800000802", "pw");
		MoreInfoActivity more = Robolectric.buildActivity(MoreInfoActivity.class).setup().get();
		// With no nickname set, the name field shows the logged-in label instead.
		assertEquals("已登录", text(more, R.id.nick_name));

		click(more, "检查更新");
		waitForToast("求不点，您已是最新版本");
		// A second tap gets a different toast from the first, so the screen tracks repeated
		// checks.
		click(more, "检查更新");
		waitForToast("还点，说你呢！");

		// Raising the stub's version code to 2 makes the third check offer an update. acceptUpdate
		// runs the tap and returns the download URL, which points at the local stub server.
		System.setProperty("stub.update.versionCode", "2");
		assertEquals("http://127.0.0.1:" + server().port() + "/app.apk", acceptUpdate(() -> click(more, "检查更新")));
	}

	@Test
	public void exitClosesTheTagsAndReturnsToLoginKeepingOnlyTheNumber() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		login("13800000803");
		String mac = "C0:00:00:00:08:03";
		// Connecting first leaves a GATT object that the exit flow must close.
		assertTrue(ble.connect(mac));
		BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts().get(0);

		MoreInfoActivity more = Robolectric.buildActivity(MoreInfoActivity.class).setup().get();
		click(more, "退出登录");
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn_confirm).performClick();
		LoginActivity login = startNext(LoginActivity.class);
		assertTrue(more.isFinishing());
		assertTrue(shadowOf(gatt).isClosed());
		assertNull(Info.User);
		assertTrue(Info.targetList.isEmpty());
		assertEquals("13800000803", text(login, R.id.login_number));
		assertNull(SharedPreferencesUtil.getString(login, "password", null));
	}
}
