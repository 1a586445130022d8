/*
 * Walks the app's own screen flow under Robolectric and reports where it ends. WelcomeActivity is
 * built first; then next() repeatedly idles the main looper and takes the application's next
 * started activity, and each one found is built and set up in turn. A screen that starts nothing
 * within four seconds is taken as the landing screen. Its visible texts are collected depth first
 * and printed, and its view tree is laid out at 480×800 and drawn into an ARGB bitmap that is
 * written out as a PNG.
 */
package com.fenrezo.csr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrezo.csr.activity.WelcomeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (README): the server stand-in, then WelcomeActivity as the host launches it; follows the
 * screens the app opens by itself and prints the one it lands on, saving it as target/screen.png.
 * Run with: mvn -B test -Dtest=Start (not part of the test suite: the name matches no test pattern).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

	@Test
	public void start() throws Exception {
		System.out.println("stub server on port " + server().port());
		Activity screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent next;
		// Each pass waits up to 4000 ms, so the loop ends only after a screen has stayed put that
		// long.
		while ((next = next(4000)) != null) {
			// The target class comes from the intent's component; asSubclass throws
			// ClassCastException if it is not an Activity.
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			screen = Robolectric.buildActivity(type, next).setup().get();
		}
		StringBuilder texts = new StringBuilder();
		View root = screen.getWindow().getDecorView();
		collect(root, texts);
		System.out.println("screen: " + screen.getClass().getName());
		System.out.println("texts:" + texts);
		// An explicit exact measure and layout give the tree a fixed 480×800 size, so the bitmap
		// matches the size it is drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + png.getAbsolutePath());
	}

	private static Intent next(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// Polls every 50 ms; each pass runs queued main-looper work first so posted startActivity
		// calls get made.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// Intents without a component, such as implicit ones, are taken off the queue and
			// skipped, so only explicit activity starts are followed.
			if (next != null && next.getComponent() != null) {
				return next;
			}
			Thread.sleep(50);
		}
		return null;
	}

	private static void collect(View view, StringBuilder texts) {
		// An invisible or gone view is skipped along with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out; each text is appended as " [text]".
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
