package com.fenrezo.csr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrezo.csr.AppTest;
import com.fenrezo.csr.R;
import com.fenrezo.csr.bluetooth.BluetoothLeService;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.global.UserInfo;
import com.fenrezo.csr.util.SharedPreferencesUtil;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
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
		assertEquals("小明", ((TextView) more.findViewById(R.id.nick_name)).getText().toString());
		assertEquals("13800000801", ((TextView) more.findViewById(R.id.phone)).getText().toString());
		ImageView photo = more.findViewById(R.id.user_photo);
		waitFor(() -> photo.getDrawable() instanceof RoundedBitmapDrawable);

		((View) photo.getParent()).performClick();
		assertEquals(UserInfoActivity.class.getName(), nextStarted().getComponent().getClassName());
		click(more, "常见问题");
		assertEquals(CommonProblemActivity.class.getName(), nextStarted().getComponent().getClassName());
		click(more, "意见反馈");
		assertEquals(AdviceActivity.class.getName(), nextStarted().getComponent().getClassName());
		click(more, "关于我们");
		assertEquals(AboutUsActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void updateCheckAnswersEachTapThenOffersANewerVersion() {
		registerAccount("13800000802", "pw");
		logIn("13800000802", "pw");
		MoreInfoActivity more = Robolectric.buildActivity(MoreInfoActivity.class).setup().get();
		assertEquals("已登录", ((TextView) more.findViewById(R.id.nick_name)).getText().toString());

		click(more, "检查更新");
		waitForToast("求不点，您已是最新版本");
		click(more, "检查更新");
		waitForToast("还点，说你呢！");

		System.setProperty("stub.update.versionCode", "2");
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		click(more, "检查更新");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前应用有新版本哦，需要下载更新吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent download = nextStarted();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://127.0.0.1:" + server().port() + "/app.apk", download.getDataString());
	}

	@Test
	public void exitClosesTheTagsAndReturnsToLoginKeepingOnlyTheNumber() {
		registerAccount("13800000803", "pw");
		logIn("13800000803", "pw");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothLeService ble = Robolectric.buildService(BluetoothLeService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), BluetoothLeService.class), ble.onBind(null));
		Robolectric.buildActivity(ViewPagerActivity.class).setup();
		String mac = "C0:00:00:00:08:03";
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
		assertEquals("13800000803", ((EditText) login.findViewById(R.id.login_number)).getText().toString());
		assertNull(SharedPreferencesUtil.getString(login, "password", null));
	}

	private static void click(MoreInfoActivity more, String text) {
		ArrayList<View> found = new ArrayList<View>();
		more.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}
}
