/*
 * Shows the user's stored sex as a checked radio button and posts a change to the server.
 * Info.User is updated only after the server answers Success. Sex is encoded as 0 for the male
 * button and 1 for the female button. submit sends it as the SEX body field together with the
 * session id, and the response callback maps the Status string to a toast.
 */
package com.fenrezo.csr.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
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

public class SexActivity extends Activity {

	private RadioGroup rgSex;
	private int sex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_sex);
		rgSex = (RadioGroup) findViewById(R.id.rg_sex);
		sex = Info.User.getSex();
		// Only 0 and 1 preselect a button; any other stored value leaves the group unchecked.
		if(sex == 0){
			rgSex.check(R.id.male);
		}
		if(sex == 1){
			rgSex.check(R.id.female);
		}
	}

	public void submit(View v) {
		// Any id other than male is sent as 1, including -1 when nothing is checked.
		int sexId = rgSex.getCheckedRadioButtonId();
		sex = 0;
		if (sexId == R.id.male) {
			sex = 0;
		} else {
			sex = 1;
		}
		HttpUtils httpPost = new HttpUtils();
		// 把数据发送到服务器
		RequestParams params = new RequestParams();
		params.addBodyParameter("MSGID", "HBLE_USERSEX");
		params.addBodyParameter("SESSIONID", Info.sessionId);
		params.addBodyParameter("SEX", sex + "");
		// 异步发送数据
		httpPost.send(HttpRequest.HttpMethod.POST, "http://server.example:8033/", params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(SexActivity.this, "网络错误", Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> data) {
						JSONObject json = JSONObject.fromObject(data.result);
						String status = json.getString("Status");
						if ("Success".equals(status)) {
							Toast.makeText(SexActivity.this, "设置性别成功",
									Toast.LENGTH_SHORT).show();
							// The value is stored locally only here, after the server confirms,
							// and then the screen closes. Every other status leaves the screen
							// open.
							Info.User.setSex(sex);
							finish();
						} else if ("Session_Invalid".equals(status)) {
							Toast.makeText(SexActivity.this, "会话过期，修改失败",
									Toast.LENGTH_SHORT).show();
						} else if ("Session_MultiLogin".equals(status)) {
							Toast.makeText(SexActivity.this,
									"该账号已在其它设备登录，请重新登录", Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(SexActivity.this, "修改失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	public void back(View v) {
		finish();
	}
}
