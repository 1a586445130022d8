/*
 * Lets the user pick an alarm time in seconds for one target in Info.targetList, chosen by the
 * "position" extra (default 0). The stored value preselects a radio button. submit strips the 秒
 * suffix from the chosen label and posts it with the session and target id. On Success it
 * broadcasts a set-sounds intent carrying an order code derived from the seconds, then stores the
 * new time on the target. Session failures broadcast "exit" and finish with RESULT_OK.
 */
package com.fenrezo.csr.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.global.Info;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import net.sf.json.JSONObject;

public class AlarmTimeActivity extends Activity {
	private RadioGroup group;
	/**
	 * Index into Info.targetList, used both to read the current time and to write the confirmed
	 * one back.
	 */
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_time_layout);
		position = getIntent().getIntExtra("position", 0);
		group = (RadioGroup) findViewById(R.id.time_group);
		initData();
	}

	private void initData() {
		String alarmTime = Info.targetList.get(position).getAlarmTime();
		// Comparing from the literal side lets a null time fall through to the 24-second default,
		// like any unlisted value.
		if ("12".equals(alarmTime))
			group.check(R.id.twelve_seconds);
		else if ("24".equals(alarmTime))
			group.check(R.id.twenty_four_seconds);
		else if ("36".equals(alarmTime))
			group.check(R.id.thirty_six_seconds);
		else if ("48".equals(alarmTime))
			group.check(R.id.forty_eight_seconds);
		else if ("60".equals(alarmTime))
			group.check(R.id.sixty_seconds);
		else
			group.check(R.id.twenty_four_seconds);
	}

	public void submit(View v) {
		RadioButton radioButton = (RadioButton) findViewById(group
				.getCheckedRadioButtonId());
		// A label such as "36秒" becomes "36". The string is final so the callback can read it.
		final String time = radioButton.getText().toString().replace("秒", "");

		HttpUtils httpPost = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("MSGID", "HBLE_UPDATETARGETALARMTIME");
		params.addBodyParameter("SESSIONID", Info.sessionId);
		params.addBodyParameter("TARGETID",
				Info.targetList.get(position).getTargetId());
		params.addBodyParameter("TIME", time);

		httpPost.send(HttpRequest.HttpMethod.POST, "http://service.example:8033/", params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(AlarmTimeActivity.this, "请求服务器出错",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> data) {
						JSONObject obj = JSONObject.fromObject(data.result);
						String status = obj.getString("Status");
						if ("Success".equals(status)) {
							Toast.makeText(AlarmTimeActivity.this, "时间设置成功",
									Toast.LENGTH_SHORT).show();
							Intent intent = new Intent("com.fenrezo.csr.ACTION_SET_SOUNDS");
							intent.putExtra("type", "setSounds");
							// Maps the seconds to an order code, e.g. "36" gives 244.
							intent.putExtra("order", seconds2order(time));
							sendBroadcast(intent);
							Info.targetList.get(position).setAlarmTime(time);
							finish();
						} else if ("Session_Invalid".equals(status)) {
							Toast.makeText(AlarmTimeActivity.this, "会话过期",
									Toast.LENGTH_SHORT).show();
							// RESULT_OK plus the "exit" broadcast signal the ended session to the
							// caller and to any receiver of that action.
							setResult(RESULT_OK);
							Intent intent = new Intent("exit");
							sendBroadcast(intent);
							finish();
						} else if ("Session_MultiLogin".equals(status)) {
							Toast.makeText(AlarmTimeActivity.this, "该账号已在其它设备登录",
									Toast.LENGTH_SHORT).show();
							setResult(RESULT_OK);
							Intent intent = new Intent("exit");
							sendBroadcast(intent);
							finish();
						} else if ("Target_Invalid".equals(status)) {
							Toast.makeText(AlarmTimeActivity.this, "设备不存在",
									Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Toast.makeText(AlarmTimeActivity.this, "出现未知错误",
									Toast.LENGTH_SHORT).show();
							finish();
						}

					}
				});
	}

	/**
	 * Maps 12 to 72 seconds in steps of 12 onto codes 242 to 247. Any other value, including null,
	 * gives 243, the same code as 24 seconds.
	 */
	public int seconds2order(String seconds) {
		int order = 243;
		if ("12".equals(seconds))
			order = 242;
		else if ("24".equals(seconds)) {
			order = 243;
		} else if ("36".equals(seconds)) {
			order = 244;
		} else if ("48".equals(seconds)) {
			order = 245;
		} else if ("60".equals(seconds)) {
			order = 246;
		} else if ("72".equals(seconds)) {
			order = 247;
		}
		return order;
	}
}
