/*
 * Runs the forgot-password flow. The user enters a mobile number and requests an SMS code, then
 * types the code in; a successful check opens ResetPasswordActivity with the server's sequence id.
 * Requesting a code starts a one-second Timer that counts total down from 60 and posts to a
 * main-thread Handler, which disables the button and shows the remaining seconds until the count
 * reaches zero. The code request and the check both validate the number with the same pattern
 * before any POST, and each server Status becomes a toast.
 */
package com.fenrezo.csr.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.widget.ClearEditText;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 忘记密码的页面
 * 
 */
@SuppressLint("HandlerLeak")
public class ForgetPasswordActivity extends Activity {
	private Button verify;
	private ClearEditText mobile;
	private Button next;
	private TextView verifyCode;
	private Timer timer;
	/**
	 * Seconds left before another code may be requested; decremented on the timer thread and read
	 * by the handler.
	 */
	private int total = 60;
	/**
	 * Created in onCreate on the main thread, so its messages update the button there rather than
	 * on the Timer thread.
	 */
	private Handler handler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		initHandler();
		initView();
		initListener();
	}

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The first tick runs at once, so the button first reads 59秒; after 59 further
				// ticks total is 0, the timer stops and the button becomes clickable again.
				if (total > 0) {
					verify.setClickable(false);
					verify.setText(total + "秒");
				} else {
					timer.cancel();
					verify.setClickable(true);
					verify.setText("重新发送");
				}
				super.handleMessage(msg);
			}
		};
	}

	private void initListener() {
		// 获取验证码点击事件
		verify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 短信验证码的倒计时
				total = 60;
				// Cancelling the old timer first keeps two timers from decrementing total at once
				// when the button is pressed again.
				if (timer != null)
					timer.cancel();
				timer = new Timer();
				// Delay 0 and period 1000 ms give one tick immediately, then one per second.
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						total--;
						handler.sendEmptyMessage(0x0111);
					}
				}, 0, 1000);
				// 发送验证码
				sendCode2mobile();
			}
		});

		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String mText = mobile.getText().toString().trim();
				String code = verifyCode.getText().toString().trim();
				// Empty and malformed numbers are rejected with a toast; a valid number with an
				// empty code sends nothing and shows nothing.
				if (StringUtils.isEmpty(mText)) {
					Toast.makeText(ForgetPasswordActivity.this, "请输入手机号",
							Toast.LENGTH_SHORT).show();
				} else {
					// Accepts 11 characters: a prefix of 13x, 145, 147, 15 followed by any digit
					// but 4, 170, 176, 177, 178 or 18x, then 8 digits; for example 13812345678
					// matches.
					Pattern p = Pattern
							.compile("^((13[0-9])|14[5,7]|(15[^4,\\D])|17[0,6,7,8]|(18[0-9]))\\d{8}$");
					Matcher m = p.matcher(mText);
					if (!m.matches()) {
						Toast.makeText(ForgetPasswordActivity.this, "请输入正确手机号",
								Toast.LENGTH_SHORT).show();
					} else {
						// 发送网络请求
						if (StringUtils.isNotEmpty(code)) {
							HttpUtils post = new HttpUtils();
							RequestParams params = new RequestParams();
							params.addBodyParameter("MSGID","HFOTSEQUENCE");
							params.addBodyParameter("MOBILE", mText);
							params.addBodyParameter("MOBILECODE", code);
							post.send(HttpRequest.HttpMethod.POST, "http://www.server.example:8033/",
									params,	new RequestCallBack<String>() {
										@Override
										public void onFailure(
												HttpException error, String msg) {
											Toast.makeText(ForgetPasswordActivity.this, "网络错误，请检查网络", Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onSuccess(
												ResponseInfo<String> data) {
											JSONObject json = JSONObject
													.fromObject(data.result);
											String status = json
													.getString("Status");
											if("Success".equals(status)){
												// Only the SequenceID from Content is passed on, as
												// the seqId extra of ResetPasswordActivity.
												String seqId = json.getJSONObject("Content").getString("SequenceID");
												Intent intent = new Intent(ForgetPasswordActivity.this,ResetPasswordActivity.class);
												intent.putExtra("seqId", seqId);
												startActivity(intent);
											}else if("Mobilecode_Erro".equals(status)){
												Toast.makeText(ForgetPasswordActivity.this, "验证码输入错误", Toast.LENGTH_SHORT).show();
											}else{
												Toast.makeText(ForgetPasswordActivity.this, "验证码超时", Toast.LENGTH_SHORT).show();
											}
										}
									});
						}
					}
				}

			}
		});
	}

	// 发送短信验证码
	protected void sendCode2mobile() {
		// Re-reads and re-validates the number itself, because it is called straight from the
		// verify click.
		String mText = mobile.getText().toString().trim();
		if (StringUtils.isEmpty(mText)) {
			Toast.makeText(ForgetPasswordActivity.this, "请输入手机号",
					Toast.LENGTH_SHORT).show();
		} else {
			Pattern p = Pattern
					.compile("^((13[0-9])|14[5,7]|(15[^4,\\D])|17[0,6,7,8]|(18[0-9]))\\d{8}$");
			Matcher m = p.matcher(mText);
			if (!m.matches()) {
				Toast.makeText(ForgetPasswordActivity.this, "请输入正确手机号",
						Toast.LENGTH_SHORT).show();
			} else {
				HttpUtils post = new HttpUtils();
				RequestParams params = new RequestParams();
				params.addBodyParameter("MSGID", "MOBILECODEFOTPWD");
				// The number is sent as ACCOUNT here but as MOBILE in the check request.
				params.addBodyParameter("ACCOUNT", mText);
				post.send(HttpRequest.HttpMethod.POST, "http://www.server.example:8033/", params,
						new RequestCallBack<String>() {
							@Override
							public void onFailure(HttpException error,
									String msg) {
								Toast.makeText(ForgetPasswordActivity.this,
										"验证码发送失败", Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onSuccess(ResponseInfo<String> data) {
								JSONObject json = JSONObject
										.fromObject(data.result);
								String status = json.getString("Status");
								if ("Success".equals(status)) {
									Toast.makeText(
											ForgetPasswordActivity.this, "已发送",
											Toast.LENGTH_SHORT).show();
									
								}else if ("NoAuthority".equals(status)) {
									Toast.makeText(
											ForgetPasswordActivity.this, "您没有权限进行操作",
											Toast.LENGTH_SHORT).show();
									
								} else {
									// Any status besides Success and NoAuthority is shown as an
									// invalid account.
									Toast.makeText(
											ForgetPasswordActivity.this, "账号非法",
											Toast.LENGTH_SHORT).show();
								}

							}
						});
			}
		}

	}

	private void initView() {
		verify = (Button) findViewById(R.id.get_verify_code);// 获取验证码按钮
		// 手机号输入框
		mobile = (ClearEditText) findViewById(R.id.register_phonenumber);
		// Pre-fills the number passed by the caller under the number extra; a null extra leaves
		// the field empty.
		mobile.setText(getIntent().getStringExtra("number"));
		next = (Button) findViewById(R.id.next_btn);
		verifyCode = (TextView) findViewById(R.id.verify_code);
	}
	
	@Override
	protected void onDestroy() {
		// Stops the countdown so the timer thread no longer posts to the handler of a destroyed
		// screen.
		if (timer != null)
			timer.cancel();
		super.onDestroy();
	}

	//返回键
	public void back(View v){
		finish();
	}

}
