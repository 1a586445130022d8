/*
 * Drives the heart-rate screen against the stub server through the AppTest helpers. The single
 * test first registers an account, binds a target and posts two step reports, then logs in and
 * starts the screen for that target. It checks the step totals, the two-row list and the hand-off
 * to the history screen. Last, it starts the screen with an unknown target and expects it to close
 * with a toast. The order matters: the account, binding and step reports must exist on the server
 * before logIn and start.
 */
package com.fenrezo.csr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenrezo.csr.AppTest;
import com.fenrezo.csr.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HeartRateActivityTest extends AppTest {

	@Test
	public void showsTodaysStepsAndTheWeekThenOpensHistoryAndRefusesAForeignTarget() {
		String session = registerAccount("13800000821", "pw");
		String target = bind(session, "C0:00:00:00:08:21");
		// The assertions below expect 300, not 120 + 300 = 420, both for today and for the week,
		// so the later report replaces the earlier one.
		call("HBLE_GPSPOSSTEP", "SESSIONID", session, "TARGETID", target, "STEP", "120");
		call("HBLE_GPSPOSSTEP", "SESSIONID", session, "TARGETID", target, "STEP", "300");
		logIn("13800000821", "pw");
		HeartRateActivity heart = start(target);
		waitForText(heart, R.id.steps, "300");
		assertEquals("最高300步", text(heart, R.id.max));
		ListView list = heart.findViewById(R.id.lv_notice);
		ListAdapter adapter = list.getAdapter();
		assertEquals(2, adapter.getCount());
		View today = adapter.getView(0, null, list);
		assertTrue(text(today, R.id.tv_title).endsWith("走了300步,210米"));
		assertEquals("消耗了12卡路里能量", text(today, R.id.tv_des));
		View week = adapter.getView(1, null, list);
		assertEquals("上周共运动了300步,210米", text(week, R.id.tv_title));

		// Tapping the week row must start HistoryActivity with the same target id and finish this
		// screen.
		list.performItemClick(week, 1, 1);
		assertEquals(target, nextStarted(HistoryActivity.class).getStringExtra("targetId"));
		assertTrue(heart.isFinishing());

		HeartRateActivity foreign = start("no-such-target");
		waitForToast("目标无效");
		assertTrue(foreign.isFinishing());
	}

	/**
	 * setup() takes the screen through create, start and resume, with the target id passed as the
	 * "targetId" extra.
	 */
	private static HeartRateActivity start(String targetId) {
		Intent intent = new Intent(app(), HeartRateActivity.class).putExtra("targetId", targetId);
		return Robolectric.buildActivity(HeartRateActivity.class, intent).setup().get();
	}
}
