/*
 * Collects free-text feedback and posts it to the service with the stored session id. The text
 * must be non-empty and at most 100 characters after trimming. The reply's JSON Status field
 * decides the outcome. Success closes the screen, and an invalid or multi-login session closes it
 * with the Constants.QUIT result. Any other status only shows an error toast.
 */
package com.fenrezo.csr.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.constant.Constants;
import com.fenrezo.csr.global.Info;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class AdviceActivity extends Activity {
	private EditText content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advice_layout);
		content = (EditText) findViewById(R.id.content);
	}

	public void back(View v) {
		finish();
	}

	public void submit(View v) {
		// Trimming first makes whitespace-only input count as empty, and keeps edge spaces out of
		// the length limit.
		String text = content.getText().toString().trim();
		// Emptiness is checked before length: 100 characters are accepted, 101 are rejected with a
		// toast.
		if (StringUtils.isEmpty(text))
			Toast.makeText(this, "请填您的写意见或建议", Toast.LENGTH_SHORT).show();
		else if (text.length() > 100)
			Toast.makeText(this, "文字数量超出字数限制", Toast.LENGTH_SHORT).show();
		else {
			HttpUtils httpPost = new HttpUtils();
			RequestParams params = new RequestParams();
			params.addBodyParameter("MSGID", "HUSERADVICE");
			params.addBodyParameter("SESSIONID", Info.sessionId);
			params.addBodyParameter("TEXT", text);

			httpPost.send(HttpRequest.HttpMethod.POST, "http://service.example:8033/", params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							Toast.makeText(AdviceActivity.this, "服务器连接错误",
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> data) {
							// The reply body is read as a JSON object that must carry a Status
							// string.
							JSONObject obj = JSONObject.fromObject(data.result);
							String status = obj.getString("Status");
							if (status.equals("Success")) {
								Toast.makeText(AdviceActivity.this, "谢谢反馈！",
										Toast.LENGTH_SHORT).show();
								AdviceActivity.this.finish();
							} else if (status.equals("Session_Invalid")) {
								Toast.makeText(AdviceActivity.this, "会话过期",
										Toast.LENGTH_SHORT).show();
								// QUIT is returned so the screen that opened this one can react to
								// the ended session.
								setResult(Constants.QUIT);
								finish();
							} else if (status.equals("Session_MultiLogin")) {
								Toast.makeText(AdviceActivity.this,
										"该账户已在其它设备登录", Toast.LENGTH_SHORT)
										.show();
								setResult(Constants.QUIT);
								finish();
							} else {
								Toast.makeText(AdviceActivity.this, "出现未知错误",
										Toast.LENGTH_SHORT).show();
							}
						}
					});

		}
	}
}
