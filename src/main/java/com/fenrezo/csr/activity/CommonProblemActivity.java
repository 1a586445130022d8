/*
 * Static help screen showing a fixed layout; its only handler, back, closes it.
 */
package com.fenrezo.csr.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.fenrezo.csr.R;

public class CommonProblemActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_problem_layout);
	}
	
	public void back(View v){
		finish();
	}
}
