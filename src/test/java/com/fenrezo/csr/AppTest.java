package com.fenrezo.csr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrezo.csr.activity.LoginActivity;
import com.fenrezo.csr.activity.RegisterActivity;
import com.fenrezo.csr.activity.SetPasswordActivity;
import com.fenrezo.csr.activity.ViewPagerActivity;
import com.fenrezo.csr.base.abst.ApiNotAvailableException;
import com.fenrezo.csr.bluetooth.BluetoothLeService;
import com.fenrezo.csr.db.DbHandle;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.global.Target;
import com.fenrezo.csr.qrcode.MipcaActivityCapture;
import com.fenrezo.csr.service.user.RegisterRemoteService;
import com.fenrezo.csr.service.user.TargetService;
import com.fenrezo.csr.util.HttpClientUtil;
import com.fenrezo.csr.util.JsonUtil;
import com.fenrezo.csr.util.RSAUtil;
import com.fenrezo.csr.util.VersionType;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Base of the app's tests: the server stand-in on the port the JVM's proxy setting names, accounts, the main
 * screen, and waiting and screen helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	private static StubServer server;
	/** The main screen openMain built; closed after each test. */
	protected static ActivityController<ViewPagerActivity> screen;
	/** The BluetoothLeService that answers the main screen's binding. */
	protected static BluetoothLeService ble;

	protected static synchronized StubServer server() {
		if (server == null) {
			server = StubServer.start(Integer.getInteger("stub.port", 18033));
		}
		return server;
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Static state lives on between tests in one sandbox; a new process of the app would start without it. */
	@Before
	public void resetAppState() throws Exception {
		server();
		Field service = ViewPagerActivity.class.getDeclaredField("mBluetoothLeService");
		service.setAccessible(true);
		service.set(null, null);
		Info.sessionId = "";
		Info.targetList.clear();
		Info.freeTimeTBL.clear();
		Info.freeAreaTBL.clear();
		if (Info.heartTimer != null) {
			Info.heartTimer.cancel();
			Info.heartTimer = null;
		}
	}

	/** Closes the main screen, first ending the pages' signal threads and its timers. */
	@After
	public void closeMainScreen() throws Exception {
		if (screen == null) {
			return;
		}
		for (Target t : Info.targetList) {
			t.setState(0); // ends the pages' signal threads
		}
		for (String name : new String[] { "timer", "batteryTimer" }) {
			Field f = ViewPagerActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			((Timer) f.get(screen.get())).cancel();
		}
		screen.pause().stop().destroy();
		screen = null;
	}

	/** Creates an account on the server through the app's own registration service calls; returns its session. */
	protected static String registerAccount(String mobile, String password) {
		RegisterRemoteService service = new RegisterRemoteService();
		service.askMobileCode(mobile);
		String sequenceId = JsonUtil.opt(service.checkMobileCode(server().lastCode(mobile), mobile),
				"Content->SequenceID", "");
		return JsonUtil.opt(service.register(encrypt(password), sequenceId, VersionType.ANDROID, "1.0"),
				"Content->SessionID", "");
	}

	/** Makes the device exist ("MAC" a tag, "MAC=DevTypeID" otherwise) and binds it to the account; its TargetID. */
	protected static String bind(String session, String device) {
		String[] d = device.split("=");
		server().addDevice(d[0], d.length > 1 ? d[1] : StubServer.TAG_TYPE);
		return JsonUtil.opt(new TargetService().requestBinding(session, d[0].replace(":", "")),
				"Content->Target->TargetID", "");
	}

	/** From the program's start (the database WelcomeActivity makes) logs in on LoginActivity, which fills Info as
	 * the app does; returns the intent of the main screen it starts. */
	protected static Intent logIn(String mobile, String password) {
		new DbHandle(app()).init();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_number)).setText(mobile);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		return nextStarted(ViewPagerActivity.class);
	}

	/** From the login screen, asks for an SMS code for mobile on 注册 and enters it; the set-password screen. */
	protected static SetPasswordActivity registerFrom(LoginActivity login, String mobile) {
		login.findViewById(R.id.register_btn).performClick();
		ActivityController<RegisterActivity> opened = openNext(RegisterActivity.class);
		RegisterActivity register = opened.get();
		((EditText) register.findViewById(R.id.register_phonenumber)).setText(mobile);
		register.findViewById(R.id.get_verify_code).performClick();
		waitFor(() -> server().lastCode(mobile) != null);
		((EditText) register.findViewById(R.id.verify_code)).setText(server().lastCode(mobile));
		register.findViewById(R.id.next_btn).performClick();
		SetPasswordActivity setPassword = startNext(SetPasswordActivity.class);
		opened.close(); // it finished itself: the host destroys it, which ends its code countdown
		return setPassword;
	}

	protected static void setPassword(SetPasswordActivity setPassword, String password) {
		((EditText) setPassword.findViewById(R.id.password)).setText(password);
		setPassword.findViewById(R.id.save_setting_btn).performClick();
	}

	/** Opens the main screen with the intent login started, as on a BLE phone: BluetoothLeService answers the binding
	 * it makes when Bluetooth is on (off, Robolectric's default, it asks to turn it on instead), and, as on a device,
	 * the first layout comes before the service connects: setup() would resume first and connect it at the layout. */
	protected static ViewPagerActivity openMain(Intent start) {
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		ble = Robolectric.buildService(BluetoothLeService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BluetoothLeService.class),
				ble.onBind(start));
		screen = Robolectric.buildActivity(ViewPagerActivity.class, start).create().start().postCreate(null).visible()
				.resume();
		shadowOf(Looper.getMainLooper()).idle();
		return screen.get();
	}

	/** Registers an account, binds the given devices to it (see bind), logs in and returns the main screen. */
	protected static ViewPagerActivity login(String mobile, String... devices) {
		String session = registerAccount(mobile, "secret1");
		for (String device : devices) {
			bind(session, device);
		}
		return openMain(logIn(mobile, "secret1"));
	}

	/** Sends one call straight to the server (MSGID, then name/value pairs) as test setup; its JSON answer. */
	protected static JSONObject call(String msgId, String... nameValues) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("MSGID", msgId);
		for (int i = 0; i < nameValues.length; i += 2) {
			params.put(nameValues[i], nameValues[i + 1]);
		}
		try {
			return JSONObject.fromObject(HttpClientUtil.makePost("http://server.example:8033/", params));
		} catch (ApiNotAvailableException e) {
			throw new AssertionError(e);
		}
	}

	/** The logged-in account's targets as the server holds them. */
	protected static JSONArray serverTargets() {
		return call("HGETBLE_SESSIONINFO", "SESSIONID", Info.sessionId).getJSONObject("Content").getJSONObject("Session")
				.getJSONArray("TargetList");
	}

	/** The password as the app sends it: RSA with the public key in res/raw/publickeystore. */
	protected static String encrypt(String password) {
		return RSAUtil.encrypt(app().getResources().openRawResource(R.raw.publickeystore), password);
	}

	/** Opens the QR capture with its intent and shows its camera the QR code of devNo; waits until it closes. */
	protected static MipcaActivityCapture scanQrCode(Intent capture, String devNo) throws Exception {
		MipcaActivityCapture camera = Robolectric.buildActivity(MipcaActivityCapture.class, capture).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) camera.findViewById(R.id.preview_view))
				.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		Camera.Size size = Camera.open().getParameters().getPreviewSize(); // Robolectric's camera: every one alike
		camera.onPreviewFrame(frame(devNo, size.width, size.height), null);
		waitFor(camera::isFinishing);
		return camera;
	}

	/** A camera preview frame (NV21) showing the QR code of text. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height / 2, height / 2);
		byte[] nv21 = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int cx = x - (width - code.getWidth()) / 2, cy = y - (height - code.getHeight()) / 2;
				boolean dark = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
				nv21[y * width + x] = (byte) (dark ? 0 : 255);
			}
		}
		return nv21;
	}

	/** Runs the main looper until the condition holds (worker threads post their results to it). */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the activity's TextView id shows this text. */
	protected static void waitForText(Activity a, int id, String expected) {
		try {
			waitFor(() -> expected.equals(text(a, id)));
		} catch (AssertionError e) {
			assertEquals(expected, text(a, id));
		}
	}

	/** Waits for the next activity the app starts and returns its intent. */
	protected static Intent nextStarted() {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits for the next started activity and checks its class; its intent. */
	protected static Intent nextStarted(Class<?> type) {
		Intent intent = nextStarted();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The next activity the given one started for a result, checked to be of this class. */
	protected static IntentForResult startedForResult(Activity from, Class<?> type) {
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		return started;
	}

	/** Waits for the next started activity, checks its class and creates it. */
	protected static <T extends Activity> ActivityController<T> openNext(Class<T> type) {
		return Robolectric.buildActivity(type, nextStarted(type)).setup();
	}

	protected static <T extends Activity> T startNext(Class<T> type) {
		return openNext(type).get();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void waitForToast(String text) {
		waitFor(() -> text.equals(toast()));
	}

	/** The last broadcast the app sent with this action, or null. */
	protected static Intent lastBroadcast(String action) {
		Intent last = null;
		for (Intent i : shadowOf(app()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				last = i;
			}
		}
		return last;
	}

	/** The view under root (depth first) that shows exactly this text; null if none. */
	protected static View find(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	protected static void click(View root, String text) {
		find(root, text).performClick();
	}

	protected static void click(Activity a, String text) {
		click(a.getWindow().getDecorView(), text);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The Wi-Fi networks a scan finds. */
	protected static void wifi(String... ssids) {
		List<ScanResult> results = new ArrayList<>();
		for (String ssid : ssids) {
			ScanResult r = new ScanResult();
			r.SSID = ssid;
			results.add(r);
		}
		shadowOf(app().getSystemService(WifiManager.class)).setScanResults(results);
	}

	/** Runs an update check that finds a newer version, accepts the offer and returns the download's address. */
	protected static String acceptUpdate(Runnable check) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		check.run();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前应用有新版本哦，需要下载更新吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent download = nextStarted();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		return download.getDataString();
	}
}
