/*
 * Checks the guide: four pages with one indicator dot each. Only the current page's dot is
 * enabled, and the enter buttons appear only on the last page. Entering starts LoginActivity and
 * finishes the guide. After that, a fresh WelcomeActivity goes straight to login.
 */
package com.fenrezo.csr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.fenrezo.csr.AppTest;
import com.fenrezo.csr.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GuideActivityTest extends AppTest {

	@Test
	public void fourPagesWithDotsEnterOnLastPageThenStraightToLogin() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		ViewPager pager = guide.findViewById(R.id.viewPager);
		LinearLayout points = guide.findViewById(R.id.points);
		View btns = guide.findViewById(R.id.btns);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(4, points.getChildCount());
		// Before any swipe the first page is current, so only dot 0 is enabled.
		assertTrue(points.getChildAt(0).isEnabled());
		assertFalse(points.getChildAt(1).isEnabled());
		assertEquals(View.INVISIBLE, btns.getVisibility());

		// setCurrentItem calls the page-change listener at once, so dot and button states can be
		// checked right away.
		pager.setCurrentItem(2);
		assertFalse(points.getChildAt(0).isEnabled());
		assertTrue(points.getChildAt(2).isEnabled());
		assertEquals(View.INVISIBLE, btns.getVisibility());
		// Only the last index, 3, makes the buttons visible; index 2 still keeps them invisible.
		pager.setCurrentItem(3);
		assertEquals(View.VISIBLE, btns.getVisibility());

		guide.findViewById(R.id.btn_enter).performClick();
		startNext(LoginActivity.class);
		assertTrue(guide.isFinishing());

		// A second launch of WelcomeActivity must start LoginActivity directly, without showing
		// the guide again.
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		startNext(LoginActivity.class);
	}
}
