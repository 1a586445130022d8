/*
 * Drives the first step of sign-up: the user enters a phone number, asks for a verification code,
 * then submits the code. Asking for a code starts a once-per-second Timer whose task posts message
 * 1 to mCodeHandler, which counts the static TIME down from 60 and keeps the button disabled until
 * it reaches zero. Code requests and code checks run on background threads through
 * RegisterRemoteService. checkMobileCode posts its outcome to mRegisterNextHandler, which on
 * success opens SetPasswordActivity with the number and the returned sequenceID. onDestroy stops
 * the timer and resets TIME.
 */
package com.fenrezo.csr.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.service.user.RegisterRemoteService;
import com.fenrezo.csr.util.JsonUtil;
import com.fenrezo.csr.util.StatusCode;

import java.util.Timer;
import java.util.TimerTask;

import net.sf.json.JSONObject;

@SuppressLint("HandlerLeak")
public class RegisterActivity extends Activity {
	private Button mNextButton, mGetCodeButton;
	private EditText mRegistNumberEditText, mVerifyCodeEditText;
	private TextView mNumberErrorTextView, mCodeErrorTextView;
	private LinearLayout mNavigationBack;

	/**
	 * Static, so it outlives a single screen; it is reset to 60 when the countdown ends and in
	 * onDestroy so each countdown starts full.
	 */
	private static int TIME = 60;
	private Timer mCodeTimer;
	private Handler mCodeHandler;
	private Handler mRegisterNextHandler;
	private TimerTask mCodeTimerTask;

	private RegisterRemoteService registerRemoteService;
	/**
	 * Written on the background thread in checkMobileCode before the result message is sent, then
	 * read on the main thread when that message is handled.
	 */
	private String sequenceID;// 从验证码中返回

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		initView();
		setListener();

		HandlerMessage();
	}

	private void HandlerMessage() {
		// Timer tasks run on the Timer's own thread, so ticks are routed through this Handler,
		// created on the main thread, before views are touched. Example: with delay 0 the first
		// tick arrives at once and shows 59; the 60th tick brings TIME to 0, restores the button
		// and stops the timer.
		mCodeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					TIME = TIME - 1;
					if (TIME == 0) {
						mGetCodeButton.setText("获取验证码");
						mGetCodeButton.setBackgroundColor(Color
								.parseColor("#0085b8"));
						mGetCodeButton.setClickable(true);

						TIME = 60;
						stopTimer();
					} else {
						mGetCodeButton.setClickable(false);
						mGetCodeButton.setBackgroundColor(Color
								.parseColor("#e6e6e6"));

						mGetCodeButton.setText(String.format("重新获取(%s)", TIME));
					}
					break;
				}
			}
		};

		mRegisterNextHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case StatusCode.Success:
					Bundle b = new Bundle();
					b.putString("sequenceID", sequenceID);
					// The number is read again from the field when the message arrives and is
					// trimmed to match what was checked.
					b.putString("number", mRegistNumberEditText.getText()
							.toString().trim());
					Intent intent = new Intent(RegisterActivity.this,
							SetPasswordActivity.class);
					intent.putExtras(b);
					startActivity(intent);
					// Closing this screen means going back from the password step skips
					// registration.
					finish();
					break;
				case StatusCode.Failture:
					Toast.makeText(RegisterActivity.this, "验证码输入错误",
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
	}

	private void setListener() {
		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Validation runs on the main thread; the remote check runs on a new thread so the
				// network call does not block the UI.
				if (validate()) {
					Toast.makeText(RegisterActivity.this, "点击了下一步",
							Toast.LENGTH_SHORT).show();

					new Thread(new Runnable() {
						@Override
						public void run() {
							checkMobileCode(
									mVerifyCodeEditText.getText().toString()
											.trim(),
									mRegistNumberEditText.getText().toString()
											.trim());
						}
					}).start();
				}
			}
		});

		mNavigationBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mGetCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mCodeTimerTask stays non-null for the whole countdown because stopTimer only
				// clears it at zero, so repeated taps during the countdown send nothing.
				if (mCodeTimerTask != null) // 倒计时中，验证码已在发送
					return;
				// The countdown starts before the request so the button locks at once; the
				// request's outcome is not checked here.
				startTimer(0, 1000);
				new Thread(new Runnable() {
					@Override
					public void run() {
						registerRemoteService.askMobileCode(mRegistNumberEditText.getText().toString().trim());
					}
				}).start();
			}
		});
	}

	private void initView() {
		mNextButton = (Button) findViewById(R.id.next_btn);
		mGetCodeButton = (Button) findViewById(R.id.get_verify_code);
		mRegistNumberEditText = (EditText) findViewById(R.id.register_phonenumber);
		mVerifyCodeEditText = (EditText) findViewById(R.id.verify_code);

		mNumberErrorTextView = (TextView) findViewById(R.id.number_error);
		mCodeErrorTextView = (TextView) findViewById(R.id.code_error);

		mNavigationBack = (LinearLayout) findViewById(R.id.back_container);

		registerRemoteService = new RegisterRemoteService();
	}

	// 开始验证码定时器
	private void startTimer(int delay, int period) {
		if (mCodeTimer == null) {
			mCodeTimer = new Timer();
		}
		if (mCodeTimerTask == null) {
			mCodeTimerTask = new TimerTask() {
				@Override
				public void run() {
					Message mMessage = new Message();
					mMessage.what = 1;
					mCodeHandler.sendMessage(mMessage);
				}
			};
		}

		// delay 0 fires the first tick immediately, then once every period milliseconds.
		if (mCodeTimer != null && mCodeTimerTask != null)
			mCodeTimer.schedule(mCodeTimerTask, delay, period);
	}

	@Override
	protected void onDestroy() {
		// Stopping the timer and dropping queued ticks keeps late messages from touching this
		// destroyed screen; TIME is reset because it is static.
		stopTimer();
		mCodeHandler.removeMessages(1);
		TIME = 60;
		super.onDestroy();
	}

	// 验证手机验证码
	public void checkMobileCode(String code, String number) {
		// Defaults to failure: a missing Status reads as "failed", and only "Success" stores
		// sequenceID, with an empty default. The result is posted to the main-thread handler.
		int result = StatusCode.Failture;

		JSONObject ret = registerRemoteService.checkMobileCode(code, number);

		String status = JsonUtil.opt(ret, "Status", "failed");
		if (status.equals("Success")) {
			sequenceID = JsonUtil.opt(ret, "Content->SequenceID", "");
			result = StatusCode.Success;
		}

		mRegisterNextHandler.sendEmptyMessage(result);
	}

	// 停止验证码定时器
	public void stopTimer() {
		// Both are nulled because a cancelled java.util.Timer or TimerTask cannot be scheduled
		// again, so startTimer must build new ones.
		if (mCodeTimer != null) {
			mCodeTimer.cancel();
			mCodeTimer = null;
		}
		if (mCodeTimerTask != null) {
			mCodeTimerTask.cancel();
			mCodeTimerTask = null;
		}
	}

	/**
	 * Hides both error labels, then shows only the first problem found: an empty number is
	 * reported before an empty code, and text of only spaces counts as empty.
	 */
	private boolean validate() {
		boolean result = true;
		mNumberErrorTextView.setVisibility(View.GONE);
		mCodeErrorTextView.setVisibility(View.GONE);
		if (mRegistNumberEditText.getText().toString().trim().equals("")) {
			mNumberErrorTextView.setVisibility(View.VISIBLE);
			result = false;
		} else if (mVerifyCodeEditText.getText().toString().trim().equals("")) {
			mCodeErrorTextView.setVisibility(View.VISIBLE);
			result = false;
		}

		return result;
	}
}
