/*
 * Tests the health screen and its editors against the stub server. Each test makes a fresh account
 * with a sport band through HTTP calls (register), optionally uploads step samples (walk), logs in
 * on LoginActivity and opens HealthActivity for the first target (health). The fields mobile,
 * session and target are set by register and then read by walk, upload and health, so register
 * must run first. Results are read from view texts after waiting for worker threads, from charts
 * by synthetic taps on x slots, and from the BMI bar by recording its drawRect calls.
 */
package com.fenrezo.csr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenrezo.csr.AppTest;
import com.fenrezo.csr.R;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.view.CycleWheelView;
import com.fenrezo.csr.view.MyView;
import com.github.mikephil.charting.charts.BarLineChartBase;

import java.io.File;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas.ArcPaintHistoryEvent;
import org.robolectric.shadows.ShadowLegacyCanvas;

import stubserver.StubServer;

public class HealthActivityTest extends AppTest {
	/**
	 * JUnit makes a new instance for each test, so every test reads its own today.
	 */
	private final LocalDate today = LocalDate.now();
	private String mobile, session, target;

	@Test
	public void sportTabShowsTodayAndRowsOpenHourDetailAndWeek() throws Exception {
		register();
		walk();
		HealthActivity h = health();
		// Data arrives on worker threads; the maximum shown is yesterday's 3000 steps, which beats
		// today's 1600.
		waitForText(h, R.id.max, "最高3000步");
		// Today's 1600 is the 1000 walking steps plus the 600 running steps.
		assertEquals(List.of("今日活动", "1600"), texts(h, R.id.title, R.id.steps));
		Canvas ring = new Canvas();
		h.findViewById(R.id.simple).draw(ring);
		// Index 1 is the second arc drawn, the filled part whose sweep is checked.
		ArcPaintHistoryEvent filled = ((ShadowLegacyCanvas) shadowOf(ring)).getDrawnArc(1);
		// The expected sweep is 360 × 1600 / 10000 = 57.6 degrees.
		assertEquals("1600 of the layout's max 10000", 360f * 1600 / 10000, filled.sweepAngle, 0.01f);
		assertTrue("shows on the white page", filled.paint.getColor() != Color.WHITE);
		ListView list = h.findViewById(R.id.lv_notice);
		// Both rows work out to 0.7 m per step, 1000 → 700 and 600 → 420; the week row adds
		// yesterday, 3000 + 1600 = 4600 steps and 3220 m.
		assertEquals(List.of("08:00-08:30走了1000步,700米", "10:00-10:20跑了600步,420米", "上周共运动了4600步,3220米"),
				List.of(row(list, 0), row(list, 1), row(list, 2)));

		// Row 1 is the 10:00 running block, so the detail opens on it.
		list.performItemClick(null, 1, 1);
		TodayDetailActivity detail = startNext(TodayDetailActivity.class);
		// The day's 50 minutes split into 30 walking and 20 running, and its 1600 steps cover 1120
		// m.
		assertEquals(List.of("10:00活动记录", "600", "20", "420", "1600", "1120", "64", "50", "30", "20"),
				texts(detail, R.id.title, R.id.tv_current_step, R.id.tv_current_time, R.id.tv_current_lengend,
						R.id.tv_steps, R.id.tv_lengend, R.id.tv_energy, R.id.tv_time, R.id.tv_walk_time, R.id.tv_run_time));
		// Slot 0 is the earlier block, so tapping it switches the detail to 08:00.
		tap(detail.findViewById(R.id.chart1), 0);
		assertEquals(List.of("08:00活动记录", "1000", "30"), texts(detail, R.id.title, R.id.tv_current_step, R.id.tv_current_time));

		list.performItemClick(null, 2, 2);
		HistoryActivity week = startNext(HistoryActivity.class);
		// The week screen opens on its first day, six days ago, which has no steps.
		waitForText(week, R.id.title, day(today.minusDays(6)));
		assertEquals("0", text(week, R.id.tv_steps));
		// Slot 6 of the seven-day chart is today.
		tap(week.findViewById(R.id.chart1), 6);
		assertEquals(List.of(day(today), "1600", "1120", "64", "50", "30", "20"), texts(week, R.id.title, R.id.tv_steps,
				R.id.tv_lengend, R.id.tv_energy, R.id.tv_time, R.id.tv_walk_time, R.id.tv_run_time));
	}

	@Test
	public void weightTabShowsRecordChangeAndBmiBarAndOpensAdd() throws Exception {
		HealthActivity h = weighed();
		// 70.0 kg at 1.70 m gives 70 / 2.89 ≈ 24.2, and the first record has no change before it.
		assertEquals(List.of("小明的体重", "70.0", "24.2", "0"), texts(h, R.id.title, R.id.tv_weight, R.id.tv_bmi, R.id.tv_than_before));
		tap(h.findViewById(R.id.chart1), 1);
		// The second record: 68.5 / 2.89 ≈ 23.7 with a 1.5 kg drop, so the down arrow is expected.
		assertEquals(List.of("68.5", "23.7", "正常", "1.5"), texts(h, R.id.tv_weight, R.id.tv_bmi, R.id.desc, R.id.tv_than_before));
		assertEquals(R.drawable.down, shadowOf(((ImageView) h.findViewById(R.id.is_add)).getDrawable()).getCreatedFromResId());
		// four BMI bands (the last one yellow from the colour resource) and the marker
		List<int[]> rects = rects(h.findViewById(R.id.my_view));
		// Four band rectangles are drawn first, then the marker.
		assertEquals(List.of(Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW, Color.CYAN),
				rects.stream().map(r -> r[1]).toList());

		h.findViewById(R.id.add_record).performClick();
		startNext(WeightActivity.class);
	}

	@Test
	public void deletingKeepsTheFirstWeightAndRemovesALaterOne() throws Exception {
		HealthActivity h = weighed();
		// With no tap the first record is selected, and it is refused.
		h.findViewById(R.id.del_record).performClick();
		waitForToast("初始体重不可删除");
		tap(h.findViewById(R.id.chart1), 1);
		h.findViewById(R.id.del_record).performClick();
		waitForToast("删除记录成功");
		// The chart is reloaded in the background after the delete, so the test waits for data
		// before counting one x value left.
		waitFor(() -> ((BarLineChartBase<?>) h.findViewById(R.id.chart1)).getData() != null);
		assertEquals(1, ((BarLineChartBase<?>) h.findViewById(R.id.chart1)).getData().getXValCount());
	}

	@Test
	public void bmiMarkerForAWeightBelowTheFirstBoundSitsAtTheLeftEdge() {
		MyView view = new MyView(app());
		view.layout(0, 0, 400, 130);
		// Bounds at 50, 60, 75 and 85 with a value of 45, below the first bound.
		view.setData(JSONArray.fromObject("[{Item1:'a',Item2:50},{Item1:'b',Item2:60},{Item1:'c',Item2:75},{Item1:'d',Item2:85}]"), 45);
		int[] marker = rects(view).get(4);
		assertEquals(Color.CYAN, marker[1]);
		// The marker's left edge is clamped to 0 rather than going negative.
		assertEquals(0, marker[0]);
	}

	@Test
	public void bmiBarDrawsAFifthBand() {
		MyView view = new MyView(app());
		view.layout(0, 0, 500, 130);
		// Five bounds give five bands, and the marker makes six rectangles.
		view.setData(JSONArray.fromObject("[{Item1:'a',Item2:18.5},{Item1:'b',Item2:24},{Item1:'c',Item2:28},{Item1:'d',Item2:32},{Item1:'e',Item2:40}]"), 30);
		assertEquals("five bands and the marker", 6, rects(view).size());
	}

	@Test
	public void mineTabOpensWithNoBirthdaySet() throws Exception {
		register();
		HealthActivity h = health();
		Info.User.setBirthday(""); // what login keeps when the server sends none
		h.findViewById(R.id.rb_mine).performClick();
		waitForText(h, R.id.birth, "未设置");
	}

	@Test
	public void goalsTabShowsDaysTheGoalWasMetAndTheirDates() throws Exception {
		// With a goal of 1000 steps, yesterday's 3000 and today's 1600 both meet it, giving two
		// days.
		register("HBLE_UPDATETARGETSTEP", "STEP", "1000");
		walk();
		HealthActivity h = health();
		h.findViewById(R.id.rb_goal).performClick();
		waitForText(h, R.id.days, "2");
		LocalDate from = today.minusDays(2);
		// The expected range runs from two days before today to today, written as month and day.
		assertEquals(from.getMonthValue() + "月" + from.getDayOfMonth() + "日至" + today.getMonthValue() + "月"
				+ today.getDayOfMonth() + "日", text(h, R.id.time));
		assertEquals("达标", text(h, R.id.title));
	}

	@Test
	public void mineTabShowsProfileAndEachRowOpensAnEditorThatSavesIt() throws Exception {
		register("HBLE_USERNAME", "NAME", "小明", "HBLE_USERSEX", "SEX", "1", "HBLE_USERBIRTHDAY", "BIRTHDAY", "1990/05/01",
				"HBLE_USERHEIGHT", "HEIGHT", "170", "HBLE_UPDATEWEIGHT", "WEIGHT", "68.5", "HBLE_UPDATETARGETWEIGHT", "WEIGHT", "60",
				"HBLE_UPDATETARGETSTEP", "STEP", "1000");
		walk();
		HealthActivity h = health();
		h.findViewById(R.id.rb_mine).performClick();
		// 2300 is the week's 4600 steps over the two days that have any.
		waitForText(h, R.id.adv_steps, "2300");
		int[] shown = { R.id.total_lengend, R.id.goals_days, R.id.nick_name, R.id.sex, R.id.birth, R.id.height,
				R.id.weight, R.id.sport_goals, R.id.weight_goals };
		// SEX "1" shows as female, the birthday as year and month only, and the target weight with
		// one decimal.
		assertEquals(List.of("3220", "2", "小明", "女", "1990年05月", "170cm", "68.5公斤", "1000步", "60.0公斤"), texts(h, shown));

		EditText name = editor(h, R.id.set_nick_name, NickNameActivity.class).findViewById(R.id.nick_name);
		name.setText("大明");
		save(name);
		View sex = editor(h, R.id.set_sex, SexActivity.class).findViewById(R.id.male);
		sex.performClick();
		save(sex);
		// the stored birthday's year stays selected; only the month is turned
		CycleWheelView month = editor(h, R.id.set_birth, BirthActivity.class).findViewById(R.id.month);
		// Wheel index 7 selects the eighth month, so the birthday becomes 1990年08月.
		month.setSelection(7);
		save(month);
		CycleWheelView height = editor(h, R.id.set_height, HeightActivity.class).findViewById(R.id.height);
		// Height wheel indexes count from 30 cm, so index 145 is 175 cm.
		height.setSelection(175 - 30);
		save(height);
		// The whole-kilogram wheel counts from 3 kg and the decimal wheel gives tenths: 69 and 5
		// make 72.5.
		Activity weight = editor(h, R.id.set_weight, WeightActivity.class);
		((CycleWheelView) weight.findViewById(R.id.weight_d)).setSelection(72 - 3);
		((CycleWheelView) weight.findViewById(R.id.weight_f)).setSelection(5);
		save(weight.findViewById(R.id.weight_d));
		EditText steps = editor(h, R.id.set_sport_goals, SportGoalsActivity.class).findViewById(R.id.steps);
		steps.setText("99999999999"); // more than an int holds: out of range, the goal becomes 2000
		save(steps);
		// The editor is opened again to set a valid 8000 after the out-of-range value.
		steps = editor(h, R.id.set_sport_goals, SportGoalsActivity.class).findViewById(R.id.steps);
		steps.setText("8000");
		save(steps);
		// Index 55 and tenth 0 give 58.0 kg.
		Activity goal = editor(h, R.id.set_weight_goals, WeightGoalsActivity.class);
		((CycleWheelView) goal.findViewById(R.id.weight_d)).setSelection(58 - 3);
		((CycleWheelView) goal.findViewById(R.id.weight_f)).setSelection(0);
		save(goal.findViewById(R.id.weight_d));

		// Leaving the tab and coming back makes the profile tab show the saved values.
		h.findViewById(R.id.rb_goal).performClick();
		h.findViewById(R.id.rb_mine).performClick();
		waitForText(h, R.id.birth, "1990年08月");
		assertEquals(List.of("大明", "男", "175cm", "72.5公斤", "8000步", "58.0公斤"),
				texts(h, R.id.nick_name, R.id.sex, R.id.height, R.id.weight, R.id.sport_goals, R.id.weight_goals));
	}

	@Test
	public void photoEditorUploadsAPickedPictureAndRefusesNoneAndNameMustNotBeEmpty() throws Exception {
		register();
		HealthActivity h = health();
		h.findViewById(R.id.rb_mine).performClick();
		UserPhotoSetActivity photo = editor(h, R.id.iv_photo, UserPhotoSetActivity.class);
		// Uploading with no picture chosen is refused with a toast.
		click(photo, "上传");
		assertEquals("请选择上传的图片", toast());
		photo.findViewById(R.id.eq_pic).performClick();
		click(shadowOf(app()).getLatestPopupWindow().getContentView(), "从相册选择");
		ShadowActivity shadow = shadowOf(photo);
		// The first started-for-result activity, the album pick, answers with a content URI.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		// The next started-for-result activity answers with a 30×30 bitmap in the "data" extra,
		// which the upload then sends.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)));
		click(photo, "上传");
		waitForToast("上传成功");
		assertTrue(Info.User.getUserImage().contains("/image/"));
		// the screen is recreated while the camera takes a picture (Robolectric can't start the camera with a file):
		// the picture still goes to cropping
		ActivityController<UserPhotoSetActivity> again = Robolectric.buildActivity(UserPhotoSetActivity.class).setup();
		again.get().findViewById(R.id.eq_pic).performClick();
		Field tempFile = UserPhotoSetActivity.class.getDeclaredField("tempFile");
		tempFile.setAccessible(true);
		// The URI is taken before recreate, so it names the file that the first instance chose.
		Uri output = Uri.fromFile((File) tempFile.get(again.get()));
		again.recreate();
		// Request code 0 and null data stand for a camera result with no returned intent.
		shadowOf(again.get()).callOnActivityResult(0, Activity.RESULT_OK, null);
		assertEquals(output, shadowOf(again.get()).getNextStartedActivityForResult().intent.getData());

		NickNameActivity nick = editor(h, R.id.set_nick_name, NickNameActivity.class);
		((EditText) nick.findViewById(R.id.nick_name)).setText("");
		click(nick, "确定");
		assertEquals("昵称不能为空", toast());
		// An empty name keeps the editor open.
		assertFalse(nick.isFinishing());
	}

	// ---- setup through the server's HTTP API, then the app's own login

	/** Registers an account, binds a sport band to it and makes these (MSGID, name, value) settings. */
	private void register(String... settings) {
		// floorMod keeps the eight digits non-negative: a nanoTime ending in 123456789 gives
		// 13923456789, a new account on each run.
		mobile = "139" + String.format("%08d", Math.floorMod(System.nanoTime(), 100000000L));
		session = registerAccount(mobile, "secret1");
		// The band's MAC is "C" plus the mobile number, with the band device type after "=".
		target = bind(session, "C" + mobile + "=" + StubServer.BAND_TYPE);
		// Settings are read in threes: ("HBLE_UPDATETARGETSTEP", "STEP", "1000") becomes one call
		// with SESSIONID and STEP=1000.
		for (int i = 0; i < settings.length; i += 3)
			call(settings[i], "SESSIONID", session, settings[i + 1], settings[i + 2]);
	}

	/** Yesterday 3000 steps; today walking 08:00-08:30 (1000 steps) and running 10:00-10:20 (600). */
	private void walk() {
		// The STEP values climb 3000, 4000, 4600, and the counts the tests expect (3000, 1000,
		// 600) are the rises between them.
		upload(today.minusDays(1), "09:00", 0, 1);
		upload(today.minusDays(1), "09:40", 3000, 1);
		upload(today, "08:00", 0, 1);
		upload(today, "08:30", 4000, 1);
		upload(today, "10:00", 0, 1);
		// SPORTTYPE 2 on this sample marks the 10:00 block as running.
		upload(today, "10:20", 4600, 2);
	}

	private void upload(LocalDate day, String time, int step, int sport) {
		// GTIME is sent as yyyy/MM/dd HH:mm:00.
		call("HBLE_GPSPOSSTEP", "SESSIONID", session, "TARGETID", target, "GTIME",
				day.format(DateTimeFormatter.ofPattern("yyyy/MM/dd ")) + time + ":00", "STEP", "" + step, "SPORTTYPE", "" + sport);
	}

	/** Weights 70.0 then 68.5 at 170 cm; the weight tab shown. */
	private HealthActivity weighed() {
		register("HBLE_USERNAME", "NAME", "小明", "HBLE_USERHEIGHT", "HEIGHT", "170", "HBLE_UPDATEWEIGHT", "WEIGHT", "70.0",
				"HBLE_UPDATEWEIGHT", "WEIGHT", "68.5");
		HealthActivity h = health();
		h.findViewById(R.id.rb_weight).performClick();
		// The first record's BMI band text appears once the tab has loaded.
		waitForText(h, R.id.desc, "偏胖");
		return h;
	}

	/** Logs in on LoginActivity, then opens the health screen with the intent the main screen's menu builds. */
	private HealthActivity health() {
		logIn(mobile, "secret1");
		// The target list was filled by the login just above.
		Intent intent = new Intent(app(), HealthActivity.class).putExtra("targetId", Info.targetList.get(0).getTargetId());
		return Robolectric.buildActivity(HealthActivity.class, intent).setup().get();
	}

	// ---- screen helpers

	private static <T extends Activity> T editor(Activity h, int row, Class<T> type) {
		h.findViewById(row).performClick();
		return startNext(type);
	}

	/** Presses the editor's 确定 and waits until it closes. */
	private static void save(View inEditor) {
		Activity a = (Activity) inEditor.getContext();
		click(a, "确定");
		// Waiting for the editor to finish makes sure its save has been handled before the next
		// step.
		waitFor(a::isFinishing);
	}

	/** Taps the middle of a chart's x slot. */
	private static void tap(BarLineChartBase<?> chart, int index) {
		// The middle of the slot: a width of 700 with 7 slots and index 6 gives x = 650.
		float x = chart.getWidth() * (index + 0.5f) / chart.getData().getXValCount();
		// A single ACTION_UP at mid-height is all the tests send to select a slot.
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, chart.getHeight() / 2f, 0));
	}

	/** Draws the view and returns its rectangles as {left, colour}. */
	private static List<int[]> rects(View v) {
		List<int[]> rects = new ArrayList<>();
		// Only the float-coordinate drawRect is overridden, so rectangles drawn through other
		// overloads are not recorded.
		v.draw(new Canvas() {
			@Override
			public void drawRect(float l, float t, float r, float b, Paint p) {
				rects.add(new int[] { (int) l, p.getColor() });
			}
		});
		return rects;
	}

	private static String row(ListView list, int i) {
		// A fresh row view is built with no recycled view, and its title text is read.
		return text(list.getAdapter().getView(i, null, list), R.id.tv_title);
	}

	private static String day(LocalDate d) {
		// The same month-day title format the history screen shows.
		return d.format(DateTimeFormatter.ofPattern("MM月dd日活动记录"));
	}

	private static List<String> texts(Activity a, int... ids) {
		List<String> l = new ArrayList<>();
		for (int id : ids)
			l.add(text(a, id));
		return l;
	}
}
