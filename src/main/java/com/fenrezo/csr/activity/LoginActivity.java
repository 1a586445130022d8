/*
 * Signs a user in by phone number and password, then loads the account's session data before
 * opening the main pager screen. A click on the login button runs validate on the UI thread, then
 * login on a worker thread. login encrypts the password with a public key bundled as a raw
 * resource, calls the remote service and posts a status code to mLoginHandler. That handler's
 * Success saves the number, encrypted password and login flag in shared preferences and starts a
 * second worker that calls getSessionInfo. loadSessionInfo fills the static Info.targetList and
 * Info.User, and its code goes to getSessionInfoHandler, which opens ViewPagerActivity; the steps
 * share state through the encryptPassword field and the static Info.sessionId.
 */
package com.fenrezo.csr.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.constant.Constants;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.global.Target;
import com.fenrezo.csr.global.UserInfo;
import com.fenrezo.csr.service.user.LoginRemoteService;
import com.fenrezo.csr.util.BleHandler;
import com.fenrezo.csr.util.CommonUtils;
import com.fenrezo.csr.util.JsonUtil;
import com.fenrezo.csr.util.ProgressDialogUtils;
import com.fenrezo.csr.util.RSAUtil;
import com.fenrezo.csr.util.SharedPreferencesUtil;
import com.fenrezo.csr.util.StatusCode;
import com.fenrezo.csr.util.Util;
import com.fenrezo.csr.util.VersionType;

import java.io.IOException;
import java.io.InputStream;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

@SuppressLint("DefaultLocale")
public class LoginActivity extends Activity {

	private Button mLoginButton;
	private TextView mRegisterButton;
	private TextView mForgetPasswordButton;
	private EditText mPhoteNumberEditText;
	private EditText mPasswordEditText;

	private Handler mLoginHandler;
	private Handler getSessionInfoHandler;
	/* 用公钥加密后的登录密码 */
	private String encryptPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open as the screen starts.
		imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
		// 初始化控件
		initView();

		// 设置输入框默认帐号
		mPhoteNumberEditText.setText(SharedPreferencesUtil.getString(this,
				"phoneNumber", null));

		// When a saved number was filled in, the cursor moves to its end so the user can keep
		// typing.
		if (!StringUtils.isBlank(mPhoteNumberEditText.getText().toString()
				.trim())) {
			mPhoteNumberEditText.setSelection(mPhoteNumberEditText.getText()
					.toString().trim().length());
		}

		// 设置点击监听
		setOnClickListener();

		// 初始化handler
		initHandler();
	}

	private void setOnClickListener() {

		// 注册按钮
		mRegisterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent registerIntent = new Intent(LoginActivity.this,
						RegisterActivity.class);
				LoginActivity.this.startActivity(registerIntent);
			}
		});

		// 忘记密码按钮
		mForgetPasswordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent forIntent = new Intent(LoginActivity.this,
						ForgetPasswordActivity.class);
				Bundle bundle = new Bundle();
				// The trimmed number is passed under the key number so the next screen can start
				// from it.
				bundle.putString("number",mPhoteNumberEditText.getText()
				.toString().trim());
				forIntent.putExtras(bundle);

				LoginActivity.this.startActivity(forIntent);
			}
		});

		// 登录按钮
		mLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (validate()) {

					ProgressDialogUtils.showProgressDialog(LoginActivity.this,
							"登录中");

					// login does blocking network work, so it runs off the UI thread; its result
					// comes back through mLoginHandler.
					new Thread(new Runnable() {

						@Override
						public void run() {
							login(mPhoteNumberEditText.getText().toString()
									.trim(), mPasswordEditText.getText()
									.toString().trim());
						}
					}).start();
				}

			}
		});
	}

	private void initView() {
		this.mLoginButton = (Button) findViewById(R.id.login_btn);
		this.mRegisterButton = (TextView) findViewById(R.id.register_btn);
		this.mForgetPasswordButton = (TextView) findViewById(R.id.forget_password_btn);
		this.mPhoteNumberEditText = (EditText) findViewById(R.id.login_number);
		this.mPasswordEditText = (EditText) findViewById(R.id.login_password);
	}

	private void initHandler() {
		// Handles the status code that login posts from its worker thread; Success and Extra below
		// add to what BleHandler does for each code.
		mLoginHandler = new BleHandler(this, "登录成功", "登录失败", true) {

			@Override
			public void Success() {
				super.Success();

				// The number is saved so onCreate can prefill it next time; the saved password is
				// the encrypted form, never the typed text.
				SharedPreferencesUtil.putString(LoginActivity.this,
						"phoneNumber", mPhoteNumberEditText.getText()
								.toString().trim());
				// 只保存用公钥加密后的密码，供自动登录使用
				SharedPreferencesUtil.putString(LoginActivity.this, "password",
						encryptPassword);
				SharedPreferencesUtil.putBoolean(LoginActivity.this, "isLogin",
						true);

				ProgressDialogUtils.showProgressDialog(LoginActivity.this,
						"正在获取用户信息");
				// Loading session info is network work too, so it runs on another worker thread.
				new Thread(new Runnable() {

					@Override
					public void run() {
						if (Info.sessionId != null) {
							getSessionInfo(Info.sessionId);
						} else {
							Toast.makeText(LoginActivity.this, "获取用户信息失败！ ",
									Toast.LENGTH_SHORT).show();
						}

					}
				}).start();

			}

			@Override
			public void Extra(Message msg) {
				super.Extra(msg);
				// Only the two account errors get a specific message here; other codes are left to
				// BleHandler.
				switch (msg.what) {
				case StatusCode.Account_Invalid:
					Toast.makeText(LoginActivity.this, "账号不存在",
							Toast.LENGTH_SHORT).show();
					break;
				case StatusCode.Pwd_Error:
					Toast.makeText(LoginActivity.this, "密码错误",
							Toast.LENGTH_SHORT).show();
					break;
				}
			}

		};

		getSessionInfoHandler = new BleHandler(this, "获取用户信息成功",
				"获取用户信息失败", true) {

			@Override
			public void Success() {
				// finish removes the login screen so Back from the pager does not return to it.
				Intent intent = new Intent(LoginActivity.this,
						ViewPagerActivity.class);
				LoginActivity.this.startActivity(intent);
				LoginActivity.this.finish();
			}

			@Override
			public void Session_Invalid() {
				// Session_Invalid and Session_MultiLogin both show the same timeout message.
				Toast.makeText(LoginActivity.this, "超时，请重新登录",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void Session_MultiLogin() {
				Toast.makeText(LoginActivity.this, "超时，请重新登录",
						Toast.LENGTH_SHORT).show();
			}
		};

	}

	private boolean validate() {
		// Checks run in the order network, number, password; only the first failure is reported,
		// and the result is true only when all three pass.
		boolean validateSucesses = false;

		// 检验网络是否可用
		if (!CommonUtils.isNetworkConnected(this)) {
			Toast.makeText(getApplicationContext(), "网络不可用，请检查网络",
					Toast.LENGTH_LONG).show();
		} else if (mPhoteNumberEditText.getText().toString().trim()
				.equals("")) {
			Toast.makeText(getApplicationContext(), "手机号码为空",
					Toast.LENGTH_LONG).show();
		} else if (mPasswordEditText.getText().toString().trim().equals("")) {
			Toast.makeText(getApplicationContext(), "密码为空", Toast.LENGTH_LONG)
					.show();
		} else {
			validateSucesses = true;
		}

		return validateSucesses;
	}

	// 调用rsa 加密工具生成加密后的字符串
	public void login(String number, String password) {

		// Any Status other than the three named below, including a missing one read as failed,
		// keeps this failure code.
		int result = StatusCode.Failture;

		InputStream pubin = getResources().openRawResource(
				R.raw.publickeystore);
		// Kept in the field so mLoginHandler's Success can save it once the handler message
		// arrives.
		encryptPassword = RSAUtil.encrypt(pubin, password);
		try {
			// The key stream is closed once encryption has returned.
			pubin.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		LoginRemoteService loginRemoteService = new LoginRemoteService();
		JSONObject ret = loginRemoteService.login(number, encryptPassword,
				VersionType.ANDROID, Util.getVersion(this));

		String loginResult = JsonUtil.opt(ret, "Status", "failed");

		if (loginResult.equals("Success")) {

			// The session ID is published only on success; the later session-info step reads it
			// back from Info.
			Info.sessionId = JsonUtil.opt(ret, "Content->SessionID", "");

			result = StatusCode.Success;
		} else if (loginResult.equals("Account_Invalid")) {

			result = StatusCode.Account_Invalid;
		} else if (loginResult.equals("Pwd_Error")) {

			result = StatusCode.Pwd_Error;
		}

		// sendEmptyMessage carries the status code in the message's what field to the handler.
		this.mLoginHandler.sendEmptyMessage(result);

	}

	public void getSessionInfo(String sessionId) {
		// Runs the blocking load on the caller's thread and posts only the resulting code.
		this.getSessionInfoHandler.sendEmptyMessage(loadSessionInfo(sessionId));
	}

	/** 获取会话信息，填入 Info.targetList 与 Info.User；返回结果码 */
	public static int loadSessionInfo(String sessionId) {

		int result = StatusCode.Failture;

		LoginRemoteService loginRemoteService = new LoginRemoteService();
		JSONObject ret = loginRemoteService.getSessionMsg(sessionId);
		System.out.println("请求返回的结果：" + ret.toString());

		String Result = JsonUtil.opt(ret, "Status", "failed");

		if (Result.equals("Success")) {

			// The old target list is cleared only after a successful reply, so a failed load
			// leaves the previous targets in place.
			Info.targetList.clear();

			String parseTargetList = JsonUtil.opt(ret,
					"Content->Session->TargetList", "[]");

			// An empty or null TargetList leaves the list empty instead of being treated as an
			// error.
			if (!parseTargetList.equals("[]")
					&& !parseTargetList.equals("null")) {

				JSONArray targetArray = JSONArray.fromObject(parseTargetList);

				for (Object object : targetArray) {

					JSONObject obj = JSONObject
							.fromObject(object);

					Target target = new Target();

					target.setTargetId(obj.optString("TargetID"));
					target.setTargetName(obj.optString("TargetName"));
					target.setDevNo(obj.optString("Devno"));
					target.setDevTypeID(obj.optString("DevTypeID"));
					target.setHeartBeat(Util.changeStringToInteger(obj.optString("HeartBeat", "0")));
					target.setImage(obj.optString("Image"));
					// Every target starts as disconnected, with zero steps, sport type 0 and no
					// disconnect alarm, whatever its real link state.
					target.setState(Constants.DISCONNECT);
					// getString and getInt throw when a key such as Alarm, AlarmTime or Sign is
					// missing, so one incomplete target aborts the whole load; the opt fields fall
					// back to defaults instead.
					target.setAlarm(obj.getString("Alarm"));
					target.setAlarmTime(obj.getString("AlarmTime"));
					// The MAC is derived from Devno and upper-cased.
					target.setMac(Util.changeDevnoToMac(obj.optString("Devno")).toUpperCase());
					target.setSign(obj.getInt("Sign"));
					//初始化标签的步数为0
					target.setSteps(0);
					//设置校准的运动类型为 0 默认
					target.setSportType(0);
					target.setDisConnect(obj.optInt("Disconnect", 0));
					
					//默认没有处于断开连接报警状态
					target.setDisConnectAlarm(false);

					Info.targetList.add(target);
				}

			}

			String parseUserInfo = JsonUtil.opt(ret,
					"Content->Session->User", "{}");

			// Info.User is replaced only when a non-empty User object came back; otherwise the
			// previous value stays.
			if (!"{}".equals(parseUserInfo) && StringUtils.isNotEmpty(parseUserInfo)) {

				JSONObject json = JSONObject.fromObject(parseUserInfo);

				UserInfo user = new UserInfo();

				user.setAlarm(json.getInt("Alarm"));
				
				// Any non-zero Alarm, for example 2, sets isAlarm to true; only 0 gives false.
				if(json.getInt("Alarm")==0){
					
					user.setIsAlarm(false);
				}else{
					
					user.setIsAlarm(true);
				}
				
				user.setTrack(json.getInt("Track"));
				user.setUserID(json.getString("UserID"));
				user.setCode(json.getString("Code"));
				user.setUserImage(json.optString("Image", ""));
				user.setUserName(json.getString("UserName"));
				user.setUserSimNo(json.getString("Simno"));
				user.setAlarmTime(json.getInt("AlarmTime"));
				user.setHeight(json.optInt("Height",0));
				user.setWeight(json.optInt("Weight",0));
				user.setBirthday(json.optString("Birthday",""));
				user.setSex(json.optInt("Sex",0));
				user.setTargetSteps(json.optInt("TargetStep",0));
				user.setTargetWeight(json.optDouble("TargetWeight",0.0));
				
				Info.User = user;

			}

			// Success is reported even when the reply had no targets or no user.
			result = StatusCode.Success;

		} else if (Result.equals("Account_Invalid")) {
			result = StatusCode.Account_Invalid;
		} else if (Result.equals("Pwd_Error")) {
			result = StatusCode.Pwd_Error;
		}

		return result;

	}

}
