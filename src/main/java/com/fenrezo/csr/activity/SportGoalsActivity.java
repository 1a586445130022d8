/*
 * Edits the user's daily step target. The current value from Info.User fills the field, and submit
 * clamps the entry before posting it with the session id. The cached target in Info.User changes
 * only when the server's Status is Success, after which the screen closes. Other statuses and
 * network errors only show a toast.
 */
package com.fenrezo.csr.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class SportGoalsActivity extends Activity {

	private EditText steps;
	private String number;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_sport_goals);
		steps = (EditText) findViewById(R.id.steps);
		steps.setText(Info.User.getTargetSteps() + "");
	}

	public void submit(View v) {
		number = steps.getText().toString();

		// Empty, non-numeric or out-of-range input falls back to 2000 instead of being rejected.
		// NumberUtils.toInt returns 0 for "abc", so both "abc" and "1500" become "2000", while
		// "30000" is sent unchanged.
		if (StringUtils.isEmpty(number)
				|| NumberUtils.toInt(number) < 2000
				|| NumberUtils.toInt(number) > 30000) {
			number = "2000";
		}
		HttpUtils httpPost = new HttpUtils();
		// 把数据发送到服务器
		RequestParams params = new RequestParams();
		params.addBodyParameter("MSGID", "HBLE_UPDATETARGETSTEP");
		params.addBodyParameter("SESSIONID", Info.sessionId);
		params.addBodyParameter("STEP", number);
		// 异步发送数据
		httpPost.send(HttpRequest.HttpMethod.POST, "http://server.example:8033/", params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(SportGoalsActivity.this, "网络错误",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> data) {
						JSONObject json = JSONObject.fromObject(data.result);
						String status = json.getString("Status");
						if ("Success".equals(status)) {
							Toast.makeText(SportGoalsActivity.this, "设置成功",
									Toast.LENGTH_SHORT).show();
							// parseInt cannot throw here, because number is either the "2000"
							// default or text that NumberUtils already parsed to a value between
							// 2000 and 30000.
							Info.User.setTargetSteps(Integer.parseInt(number));
							finish();
						} else if ("Session_Invalid".equals(status)) {
							Toast.makeText(SportGoalsActivity.this, "会话过期，修改失败",
									Toast.LENGTH_SHORT).show();
						} else if ("Session_MultiLogin".equals(status)) {
							Toast.makeText(SportGoalsActivity.this,
									"该账号已在其它设备登录，请重新登录", Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(SportGoalsActivity.this, "修改失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	public void back(View v) {
		finish();
	}
}
