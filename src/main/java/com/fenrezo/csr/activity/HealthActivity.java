/*
 * Hosts four tab pages in one FrameLayout and swaps them as the RadioGroup selection changes.
 * onCreate builds all four pagers once and passes the launching intent's targetId only to the
 * sport page. Each check change goes through showPager, which clears the container, attaches that
 * pager's root view and then calls its initData. check() is called only after the listener is
 * registered, so the first page is shown through the same path.
 */
package com.fenrezo.csr.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.fenrezo.csr.R;
import com.fenrezo.csr.pager.BasePager;
import com.fenrezo.csr.pager.GoalsPager;
import com.fenrezo.csr.pager.MinePager;
import com.fenrezo.csr.pager.SportPager;
import com.fenrezo.csr.pager.WeightPager;

/**
 * 健康：运动、体重、目标、我的 四个标签页
 */
public class HealthActivity extends Activity {

	private FrameLayout container;
	private BasePager[] pagers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_health);
		String targetId = getIntent().getStringExtra("targetId");
		pagers = new BasePager[] { new SportPager(this, targetId), new WeightPager(this),
				new GoalsPager(this), new MinePager(this) };
		container = (FrameLayout) findViewById(R.id.container);
		RadioGroup group = (RadioGroup) findViewById(R.id.rb_group);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_sport:
					showPager(pagers[0]);
					break;
				case R.id.rb_weight:
					showPager(pagers[1]);
					break;
				case R.id.rb_goal:
					showPager(pagers[2]);
					break;
				case R.id.rb_mine:
					showPager(pagers[3]);
					break;
				}
			}
		});
		group.check(R.id.rb_sport);
	}

	private void showPager(BasePager pager) {
		container.removeAllViews();
		container.addView(pager.mRootView);
		// This runs on every tab switch, not only the first, so a pager reloads its data each time
		// it is shown.
		pager.initData();
	}
}
