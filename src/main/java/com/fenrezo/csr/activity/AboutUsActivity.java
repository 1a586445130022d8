/*
 * Shows the app version and a pulsing logo, and offers a tap handler that spins a view three times
 * before the pulse resumes. The shared scale animation is started on the logo in initView. rotate
 * cancels it when the spin starts and restarts it on the spun view when the spin ends.
 */
package com.fenrezo.csr.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrezo.csr.R;
import com.fenrezo.csr.util.CommonUtils;

public class AboutUsActivity extends Activity {
	private TextView versionName;
	/**
	 * Shared by initView and rotate, so the spin's listener can stop this pulse and restart it
	 * afterwards.
	 */
	private ScaleAnimation scale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us_layout);
		initView();
	}

	private void initView() {

		versionName = (TextView) findViewById(R.id.version_name);
		versionName.setText("版本：" + CommonUtils.getVersionName(this));

		ImageView logo = (ImageView) findViewById(R.id.logo);

		// Grows from 80% to full size about the view's centre.
		scale = new ScaleAnimation(0.8f, 1, 0.8f, 1, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scale.setDuration(1500);
		scale.setFillAfter(true);
		// With 1500 ms per run, 40 repeats give 41 runs, about 61.5 seconds of pulsing. Fill-after
		// then holds the full-size frame.
		scale.setRepeatCount(40);
		logo.startAnimation(scale);

	}
	
	public void back(View v){
		finish();
	}
	
	public void rotate(final View v){
		// Turns from 0 to 1080 degrees, three full turns, about the centre over 2000 ms.
		RotateAnimation rotate = new RotateAnimation(0f, 3.0f * 360, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(2000);
		rotate.setFillAfter(true);
		rotate.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			    scale.cancel();
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Starting the scale on v replaces the finished rotation on that view.
				v.startAnimation(scale);
			}
		});
		v.startAnimation(rotate);
	}
}
