package com.fenrezo.csr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import com.fenrezo.csr.activity.LoginActivity;
import com.fenrezo.csr.activity.ViewPagerActivity;
import com.fenrezo.csr.base.abst.ApiNotAvailableException;
import com.fenrezo.csr.db.DbHandle;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.service.user.RegisterRemoteService;
import com.fenrezo.csr.service.user.TargetService;
import com.fenrezo.csr.util.HttpClientUtil;
import com.fenrezo.csr.util.JsonUtil;
import com.fenrezo.csr.util.RSAUtil;
import com.fenrezo.csr.util.VersionType;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Base of the app's tests: the server stand-in on the port the JVM's proxy setting names, and waiting helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	private static StubServer server;

	protected static synchronized StubServer server() {
		if (server == null) {
			server = StubServer.start(Integer.getInteger("stub.port", 18033));
		}
		return server;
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

	/** Creates an account on the server through the app's own registration service calls; returns its session. */
	protected static String registerAccount(String mobile, String password) {
		RegisterRemoteService service = new RegisterRemoteService();
		service.askMobileCode(mobile);
		String sequenceId = JsonUtil.opt(service.checkMobileCode(server().lastCode(mobile), mobile),
				"Content->SequenceID", "");
		return JsonUtil.opt(service.register(encrypt(password), sequenceId, VersionType.ANDROID, "1.0"),
				"Content->SessionID", "");
	}

	/** Logs in on LoginActivity, which fills Info as the app does, up to its start of the main screen; returns the session. */
	protected static String logIn(String mobile, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_number)).setText(mobile);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		org.junit.Assert.assertEquals(ViewPagerActivity.class.getName(), nextStarted().getComponent().getClassName());
		return Info.sessionId;
	}

	/** Makes a tag with this MAC exist and binds it to the account; returns its TargetID. */
	protected static String bindTag(String session, String mac) {
		server().addDevice(mac, StubServer.TAG_TYPE);
		return JsonUtil.opt(new TargetService().requestBinding(session, mac.replace(":", "")), "Content->Target->TargetID", "");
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

	/** The password as the app sends it: RSA with the public key in res/raw/publickeystore. */
	protected static String encrypt(String password) {
		return RSAUtil.encrypt(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.publickeystore),
				password);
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

	/** Waits for the next activity the app starts and returns its intent. */
	protected static Intent nextStarted() {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits for the next started activity, checks its class and creates it. */
	protected static <T extends Activity> T startNext(Class<T> type) {
		Intent intent = nextStarted();
		org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void waitForToast(String text) {
		waitFor(() -> text.equals(toast()));
	}

	/** Registers an account through the server's HTTP API, binds the given devices to it ("MAC" for a tag,
	 * "MAC=DevTypeID" otherwise), logs in on LoginActivity and returns the main screen that login opens. */
	protected static ViewPagerActivity login(String mobile, String... devices) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		new DbHandle(app).init(); // as WelcomeActivity does at every start
		String sid = registerAccount(mobile, "secret1");
		for (String device : devices) {
			String[] d = device.split("=");
			server().addDevice(d[0], d.length > 1 ? d[1] : StubServer.TAG_TYPE);
			call("HBLE_BINDTARGET", "SESSIONID", sid, "BLEMAC", d[0]);
		}
		logIn(mobile, "secret1");
		return Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
	}
}
