/*
 * Lets the signed-in user change their display name. onCreate fills the edit box from the cached
 * Info.User, and submit posts the new name together with the current session ID as form fields to
 * the server through xUtils. On a Success reply the cached user name is updated and the screen
 * closes. Session errors and any other status only show a message and leave the screen open.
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

public class NickNameActivity extends Activity {

	private EditText name;
	private String nickName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_nick_name);

		name = (EditText) findViewById(R.id.nick_name);
		// Requires Info.User to be loaded already, which the session-info step after login does.
		name.setText(Info.User.getUserName());// 设置内容

	}

	/**
	 * submit and back take a View so they fit the signature Android expects for click handlers
	 * named in a layout.
	 */
	public void submit(View v) {
		// 转发到服务器更新
		nickName = name.getText().toString();
		// The text is not trimmed, so only a truly empty field is rejected; a name made of spaces
		// is sent.
		if (StringUtils.isEmpty(nickName)) {
			Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
		} else {
			HttpUtils httpPost = new HttpUtils();
			RequestParams params = new RequestParams();
			params.addBodyParameter("MSGID", "HBLE_USERNAME");
			params.addBodyParameter("SESSIONID", Info.sessionId);
			params.addBodyParameter("NAME", nickName);
			// send returns at once; the reply arrives later in one of the two callbacks below.
			httpPost.send(HttpRequest.HttpMethod.POST, "http://api.server.example:8033/",
					params, new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							Toast.makeText(NickNameActivity.this, "网络错误",
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> data) {
							JSONObject json = JSONObject.fromObject(data.result);
							// getString throws if the reply has no Status key.
							String status = json.getString("Status");
							if ("Success".equals(status)) {
								Toast.makeText(NickNameActivity.this, "修改昵称成功",
										Toast.LENGTH_SHORT).show();
								// The cached name changes only after the server confirms, so other
								// screens never show a name the server has not saved.
								Info.User.setUserName(nickName);
								finish();
							} else if ("Session_Invalid".equals(status)) {
								Toast.makeText(NickNameActivity.this, "会话过期，修改失败",
										Toast.LENGTH_SHORT).show();
							} else if ("Session_MultiLogin".equals(status)) {
								Toast.makeText(NickNameActivity.this,
										"该账号已在其它设备登录，请重新登录", Toast.LENGTH_SHORT)
										.show();
							}else {
								Toast.makeText(NickNameActivity.this, "修改失败",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
		}

	}

	public void back(View v) {
		finish();

	}

}
