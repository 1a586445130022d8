/*
 * Covers the splash screen's three routes. On a first start it creates the database tables, loads
 * a sound and opens the guide after a delay. With the guide seen and no saved login it opens
 * login. With saved credentials it logs in by itself and opens the main screen, and a saved
 * password the server rejects sends it to login.
 */
package com.fenrezo.csr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrezo.csr.AppTest;
import com.fenrezo.csr.constant.Constants;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.util.CommonUtils;
import com.fenrezo.csr.util.SharedPreferencesUtil;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WelcomeActivityTest extends AppTest {

	@Test
	public void firstStartCreatesTablesLoadsSoundAndOpensGuide() {
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		Set<String> tables = new HashSet<String>();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath(Constants.DB_NAME).getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		// sqlite_master holds one row per table, so its names give the set of tables created.
		Cursor c = db.rawQuery("select name from sqlite_master where type='table'", null);
		while (c.moveToNext()) {
			tables.add(c.getString(0));
		}
		c.close();
		db.close();
		// containsAll lets other tables exist; the message prints what was found.
		assertTrue(tables.toString(), tables.containsAll(Set.of("EquipLocationInfo", "OneArea", "NoTroubleArea", "NoTroubleTime")));
		// A positive id shows the sound was registered.
		assertTrue(Info.soundID > 0);

		long start = System.currentTimeMillis();
		nextStarted(GuideActivity.class);
		// The limit of 1.5 s leaves a margin below the 2 s splash.
		assertTrue("splash lasts 2 s", System.currentTimeMillis() - start > 1500);
	}

	@Test
	public void startWithGuideSeenAndNobodyLoggedInOpensLogin() {
		CommonUtils.setIsFirst(app(), false);
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		// Starting again must not turn the first-start flag back on.
		assertFalse(CommonUtils.getIsFirst(app()));
		startNext(LoginActivity.class);
	}

	@Test
	public void savedCredentialsLogInByThemselvesAndAFailedAutoLoginLandsOnLogin() {
		// Registers the account and binds one device, so the automatic login has one target to
		// load.
		bind(registerAccount("13800000103", "auto-pw"), "C0:00:00:00:01:03");
		CommonUtils.setIsFirst(app(), false);
		SharedPreferencesUtil.putBoolean(app(), "isLogin", true);
		SharedPreferencesUtil.putString(app(), "phoneNumber", "13800000103");
		SharedPreferencesUtil.putString(app(), "password", encrypt("auto-pw")); // as login saves it
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		nextStarted(ViewPagerActivity.class);
		assertFalse(Info.sessionId.isEmpty());
		assertTrue("13800000103".equals(Info.User.getUserSimNo()));
		// the app opened again in the same process: its target once
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		nextStarted(ViewPagerActivity.class);
		// Still one target: the second automatic login must not add the same device again.
		assertEquals(1, Info.targetList.size());

		// The saved password no longer matches the server, so the automatic login fails and the
		// splash falls back to login.
		SharedPreferencesUtil.putString(app(), "password", encrypt("changed-elsewhere"));
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		startNext(LoginActivity.class);
	}
}
