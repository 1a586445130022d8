/*
 * Sets how one target in Info.targetList, chosen by the "position" extra, handles disconnection,
 * as a code from 0 to 3 tied to four radio buttons. initData checks the button for the stored
 * code. submit maps the checked button back to its code and posts it with the session and target
 * id. Only a Success reply writes the code back to the target. Session failures broadcast "exit"
 * and finish with RESULT_OK, and any other reply just closes the screen.
 */
package com.fenrezo.csr.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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

public class DisSettingActivity extends Activity {
	private RadioGroup group;
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dis_setting_layout);
		position = getIntent().getIntExtra("position", 0);
		group = (RadioGroup) findViewById(R.id.time_group);
		initData();
	}

	private void initData() {
		int disType = Info.targetList.get(position).getDisConnect();
		// Codes 0 to 3 pick their button; any other stored code shows the default button, the same
		// as 0.
		if (disType == 0)
			group.check(R.id.default_distance);
		else if (disType == 1)
			group.check(R.id.near_distance);
		else if (disType == 2)
			group.check(R.id.middle_distance);
		else if (disType == 3)
			group.check(R.id.long_distance);
		else
			group.check(R.id.default_distance);
	}

	public void submit(View v) {
		int disStatus;
		// Inverse of initData. An id matching no button, such as when none is checked, sends 0.
		switch (group.getCheckedRadioButtonId()) {
		case R.id.default_distance:
			disStatus = 0;
			break;

		case R.id.near_distance:
			disStatus = 1;
			break;
		case R.id.middle_distance:
			disStatus = 2;
			break;
		case R.id.long_distance:
			disStatus = 3;
			break;

		default:
			disStatus = 0;
			break;
		}

		// Final copy so the anonymous callback can read the chosen code.
		final int dis = disStatus;

		HttpUtils httpPost = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("MSGID", "HBLE_TARGETDISCONNECT");
		params.addBodyParameter("SESSIONID", Info.sessionId);
		params.addBodyParameter("TARGETID",
				Info.targetList.get(position).getTargetId());
		// Sent as a decimal string, e.g. "2" for the middle button.
		params.addBodyParameter("DISCONNECT", disStatus + "");
		httpPost.send(HttpRequest.HttpMethod.POST, "http://service.example:8033/", params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(DisSettingActivity.this, "请求服务器出错",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> data) {
						JSONObject obj = JSONObject.fromObject(data.result);
						String status = obj.getString("Status");
						if ("Success".equals(status)) {
							Toast.makeText(DisSettingActivity.this,
									"断开连接方式设置成功", Toast.LENGTH_SHORT).show();
							// The local target keeps its old code until the server confirms the
							// change.
							Info.targetList.get(position).setDisConnect(dis);
							finish();
						} else if ("Session_Invalid".equals(status)) {
							Toast.makeText(DisSettingActivity.this, "会话过期",
									Toast.LENGTH_SHORT).show();
							setResult(RESULT_OK);
							Intent intent = new Intent("exit");
							sendBroadcast(intent);
							finish();
						} else if ("Session_MultiLogin".equals(status)) {
							Toast.makeText(DisSettingActivity.this, "该账号已在其它设备登录",
									Toast.LENGTH_SHORT).show();
							setResult(RESULT_OK);
							Intent intent = new Intent("exit");
							sendBroadcast(intent);
							finish();
						} else if ("Target_Invalid".equals(status)) {
							Toast.makeText(DisSettingActivity.this, "设备不存在",
									Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Toast.makeText(DisSettingActivity.this, "出现未知错误",
									Toast.LENGTH_SHORT).show();
							finish();
						}

					}
				});
	}
}
