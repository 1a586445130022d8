/*
 * Picks a birth year and month on two cyclic wheels and posts them as "year/month/01" with the
 * session id. Year labels run from startYear (1916) through the current year, so a year's index is
 * year minus 1916. Month labels are 1 to 12, so a month's index is month minus 1. initView first
 * places both wheels on today. initData then moves them to the stored birthday when it splits into
 * three '/' parts. submit reads the last labels reported by the wheels' selection listeners.
 */
package com.fenrezo.csr.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.view.CycleWheelView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.sf.json.JSONObject;

public class BirthActivity extends Activity {

	private CycleWheelView month;
	private CycleWheelView year;
	/**
	 * Only the selection listeners assign these fields, so each stays null until its wheel has
	 * reported a label.
	 */
	private String mMonth;
	private String mYear;
	/**
	 * First year on the wheel; e.g. 1990 sits at index 1990 - 1916 = 74.
	 */
	private int startYear = 1916;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_birth);
		initView();
		initData();
	}

	private void initData() {
		// Expects "year/month/day", e.g. "1990/5/01", which selects year index 74 and month index
		// 4.
		String[] tmp = Info.User.getBirthday().split("/");
		// Any other shape keeps the wheels on the current year and month.
		if (tmp.length == 3) {
			year.setSelection(Integer.parseInt(tmp[0]) - startYear);
			month.setSelection(Integer.parseInt(tmp[1])-1);
		}
	}

	private void initView() {

		Calendar cal = Calendar.getInstance();
		int currentYear = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so it is already the month wheel index: January gives 0,
		// the label "1".
		int currentMonth = cal.get(Calendar.MONTH);

		// The current year is the last label, so its index equals the count of years minus one.
		int selectYear = currentYear - startYear;
		year = (CycleWheelView) findViewById(R.id.year);
		List<String> yearLabel = new ArrayList<String>();
		// The bound currentYear + 1 makes the current year the final label.
		for (int i = startYear; i < currentYear + 1; i++) {
			yearLabel.add("" + i);
		}

		year.setLabels(yearLabel);
		try {
			// Seven rows are shown. A rejected size is only printed, and setup goes on.
			year.setWheelSize(7);
		} catch (CycleWheelView.CycleWheelViewException e) {
			e.printStackTrace();
		}

		// Cycling lets the wheel wrap from its last label back to its first.
		year.setCycleEnable(true);
		year.setSelection(selectYear);
		year.setAlphaGradual(0.6f);
		year.setDivider(Color.parseColor("#abcdef"), 2);
		year.setSolid(Color.WHITE, Color.WHITE);
		year.setLabelColor(Color.BLUE);
		year.setLabelSelectColor(Color.RED);

		year.setOnWheelItemSelectedListener(new CycleWheelView.WheelItemSelectedListener() {
			@Override
			public void onItemSelected(int position, String label) {
				Log.d("test", label);
				mYear = label;
			}
		});

		month = (CycleWheelView) findViewById(R.id.month);
		List<String> monthLabel = new ArrayList<String>();
		for (int i = 1; i < 13; i++) {
			monthLabel.add("" + i);
		}

		month.setLabels(monthLabel);
		try {
			month.setWheelSize(7);
		} catch (CycleWheelView.CycleWheelViewException e) {
			e.printStackTrace();
		}

		month.setCycleEnable(true);
		month.setSelection(currentMonth);
		month.setAlphaGradual(0.6f);
		month.setDivider(Color.parseColor("#abcdef"), 2);
		month.setSolid(Color.WHITE, Color.WHITE);
		month.setLabelColor(Color.BLUE);
		month.setLabelSelectColor(Color.RED);

		month.setOnWheelItemSelectedListener(new CycleWheelView.WheelItemSelectedListener() {
			@Override
			public void onItemSelected(int position, String label) {
				Log.d("test", label);
				mMonth = label;
			}
		});
	}

	public void back(View v) {
		finish();
	}
	
	public void submit(View v){
		HttpUtils httpPost = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("MSGID", "HBLE_USERBIRTHDAY");
		params.addBodyParameter("SESSIONID", Info.sessionId);
		// The day is always "01", and the month is not zero-padded, e.g. "1990/5/01".
		params.addBodyParameter("BIRTHDAY", mYear+"/"+mMonth+"/"+"01");
		httpPost.send(HttpRequest.HttpMethod.POST, "http://service.example:8033/", params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(BirthActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> data) {
						JSONObject obj = JSONObject.fromObject(data.result);
						String status = obj.getString("Status");
						if ("Success".equals(status)){
							Toast.makeText(BirthActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
							finish();
						} else if ("Session_Invalid".equals(status)){
							Toast.makeText(BirthActivity.this, "会话过期，请重新登录", Toast.LENGTH_SHORT).show();
						} else if ("Session_MultiLogin".equals(status)) {
							Toast.makeText(BirthActivity.this, "账号已在其它设备登录，请重新登录", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(BirthActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
	}
}
