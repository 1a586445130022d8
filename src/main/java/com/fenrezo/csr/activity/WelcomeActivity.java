/*
 * Shows the splash screen, then on a background thread picks the next screen: the guide on first
 * use, the login screen when no saved login exists, or an automatic login with the saved phone
 * number and password. Each remote call turns the server's Status string into a StatusCode and
 * posts it to one of two handlers. A successful login starts another thread that fetches session
 * data, and it also starts a repeating heartbeat timer. The session fetch fills the shared
 * Info.targetList and Info.User before its handler opens ViewPagerActivity, while the failure
 * callbacks here open LoginActivity.
 */
package com.fenrezo.csr.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.constant.Constants;
import com.fenrezo.csr.db.DbHandle;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.global.Target;
import com.fenrezo.csr.global.UserInfo;
import com.fenrezo.csr.service.user.LoginRemoteService;
import com.fenrezo.csr.util.BleHandler;
import com.fenrezo.csr.util.CommonUtils;
import com.fenrezo.csr.util.JsonUtil;
import com.fenrezo.csr.util.SharedPreferencesUtil;
import com.fenrezo.csr.util.StatusCode;
import com.fenrezo.csr.util.Util;
import com.fenrezo.csr.util.VersionType;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Timer;
import java.util.TimerTask;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

@SuppressLint("DefaultLocale")
public class WelcomeActivity extends Activity implements Runnable {

	/**
	 * Set in run() from the first-use flag; true sends the user to GuideActivity.
	 */
	private boolean isFirstUse;

	/**
	 * Saved "isLogin" preference, read in run(); it is false when the preference is absent.
	 */
	private boolean isLogin;

	/**
	 * Receives the StatusCode posted by login(); its overrides choose the next step.
	 */
	private Handler mLoginHandler;

	/**
	 * Receives the StatusCode posted by getSessionInfo(); its overrides open the main pager or go
	 * back to login.
	 */
	private Handler getSessionInfoHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		// Screen size is stored in the shared Info fields.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		Info.screenWidth = metrics.widthPixels;
		Info.screenHeight = metrics.heightPixels;
		// Initialized on the main thread before the routing thread is started.
		DbHandle dbHandle = new DbHandle(getApplicationContext());
		dbHandle.init();

		// Runs this activity's run() on a new thread, so the 2 s wait and the blocking login call
		// stay off the main thread.
		new Thread(this).start();
		// Loads the SOS sound into the shared pool and keeps its id in Info.soundID.
		Info.soundID = Info.mSoundPool.load(
				getApplicationContext(), R.raw.sos,1);
		mLoginHandler = new BleHandler(this, "登录成功", "登录失败", true) {

			@Override
			public void Success() {
			// getSessionInfo makes a blocking remote call, so it runs on its own thread; it is
			// skipped when login left no session id.
			new Thread(new Runnable() {
					public void run() {
						if (Info.sessionId != null) {
							getSessionInfo(Info.sessionId);
						}
					}
				}).start();
			//发送给后台心跳包	
			if (Info.heartTimer != null)
				Info.heartTimer.cancel();
			// Cancelling the previous timer first keeps a single heartbeat running after repeated
			// logins.
			Info.heartTimer = new Timer();
			// The first beat comes after 60 s (60*1000 ms), then one every 3 minutes (180000 ms).
			Info.heartTimer.schedule(new TimerTask() {
					public void run() {
						HttpUtils httpPost = new HttpUtils();
						//定义post请求参数
						RequestParams params = new RequestParams();
						params.addBodyParameter("MSGID", "HHEARTBEAT");
						// An empty session id ends the heartbeat: the toast is posted to the UI
						// thread, and this.cancel() stops this TimerTask, not the Timer.
						if (StringUtils.isEmpty(Info.sessionId)) {
							// Toast 只能在主线程中显示
							WelcomeActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(WelcomeActivity.this,
											"会话过期", Toast.LENGTH_SHORT).show();
								}
							});
							this.cancel();
						}
						else {
							params.addBodyParameter("SESSIONID", Info.sessionId);
							// Sends MSGID and SESSIONID as form fields; a failed request is
							// ignored, and a reply is only acted on when its Status is Success.
							httpPost.send(HttpRequest.HttpMethod.POST,
									"http://service.example:8033/", params,
									new RequestCallBack<String>() {

										@Override
										public void onFailure(HttpException error,
												String msg) {
										}

										@Override
										public void onSuccess(
												ResponseInfo<String> responseInfo) {
											JSONObject HeartData = JSONObject
													.fromObject(responseInfo.result);
											String Status = HeartData
													.getString("Status");
											//连接成功处理
											if ("Success".equals(Status)) {
												System.out.println("心跳");
											}
										}
									});
						}
					}
				}, 60 * 1000, 3 * 60 * 1000);
			}
			
			@Override
			public void Failture() {
				// A login failure falls back to the manual login screen and finishes this activity
				// so it leaves the back stack.
				Intent intent = new Intent(WelcomeActivity.this,
						LoginActivity.class);
				startActivity(intent);
				finish();
			}
			
			@Override
			public void Extra(Message msg) {
				// Any other message is handled as a failure.
				Failture();
			}
		};
		// Success opens ViewPagerActivity; failure, invalid session, multi-login and extra
		// messages all open LoginActivity.
		getSessionInfoHandler = new BleHandler(this, "获取用户信息成功","获取用户信息失败") {
			@Override
			public void Success() {
				
				Intent intent = new Intent(WelcomeActivity.this,
						ViewPagerActivity.class);
				startActivity(intent);
				finish();
			}
			
			@Override
			public void Failture() {
				
				Intent intent = new Intent(WelcomeActivity.this,
						LoginActivity.class);
				startActivity(intent);
				finish();
			}
			@Override
			public void Session_Invalid() {
				Failture();
			}
			@Override
			public void Session_MultiLogin() {
				Failture();
			}
			
			@Override
			public void Extra(Message msg) {
				Failture();
			}
		};
	}

	@Override
	public void run() {
		try {
			// Keeps the splash screen visible for 2 seconds before routing.
			Thread.sleep(2000);
			isFirstUse = CommonUtils.getIsFirst(this);
			isLogin = SharedPreferencesUtil.getBoolean(this, "isLogin", false);
			if (isFirstUse) {
				// 第一次使用，跳到引导页面
				Intent intent = new Intent(this, GuideActivity.class);
				startActivity(intent);
				finish();
			} else {
				// 是否登陆了
				if (isLogin) {
					// Saved credentials; either may be null when its preference is missing, and
					// both are passed to login() as they are.
					String number = SharedPreferencesUtil.getString(this,
							"phoneNumber", null);
					String password = SharedPreferencesUtil.getString(this,
							"password", null);
					login(number, password);
				} else {
					Intent intent = new Intent(this, LoginActivity.class);
					startActivity(intent);
					finish();
				}
			}

		} catch (InterruptedException e) {
		}

	}


	/** 用保存的已用公钥加密的密码登录 */
	public void login(String number, String encryptPassword) {
		int result;
		LoginRemoteService loginRemoteService = new LoginRemoteService();
		JSONObject ret = loginRemoteService.login(number,
				encryptPassword, VersionType.ANDROID,
				Util.getVersion(this));
		Log.e("登录结果", JsonUtil.opt(ret, "Status", "failed"));
		// A missing Status defaults to "failed", so a missing or unknown status maps to
		// StatusCode.Failture; for example, "Pwd_Error" posts StatusCode.Pwd_Error.
		String loginResult = JsonUtil
				.opt(ret, "Status", "failed");
		if (loginResult.equals("Success")) {
			// Read from the nested path Content->SessionID with "" as fallback; an empty id is
			// non-null, so getSessionInfo still runs, but the heartbeat cancels itself on its
			// first beat.
			Info.sessionId = JsonUtil.opt(ret,
					"Content->SessionID", "");
			result = StatusCode.Success;
		} else if (loginResult.equals("Account_Invalid")) {
			result = StatusCode.Account_Invalid;
		} else if (loginResult.equals("Pwd_Error")) {
			result = StatusCode.Pwd_Error;
		} else {
			result = StatusCode.Failture;
		}
		mLoginHandler.sendEmptyMessage(result);
	}
	
	/**
	 * Fetches the current session, rebuilds Info.targetList and Info.User from it, then posts a
	 * StatusCode to getSessionInfoHandler, with the Status mapped as in login().
	 */
	public void getSessionInfo(String sessionId) {
		int result;
		LoginRemoteService loginRemoteService = new LoginRemoteService();
		JSONObject ret = loginRemoteService.getSessionMsg(sessionId);
		System.out.println("请求返回的结果："+JsonUtil.opt(ret, "Status", "failed"));
		String Result = JsonUtil.opt(ret, "Status",
				"failed");
		if (Result.equals("Success")) {
			// Cleared on every successful reply, so targets from an earlier session never remain,
			// even when the new list is empty.
			Info.targetList.clear();
			//解析数据
			String parseTargetList = JsonUtil.opt(ret, "Content->Session->TargetList",
					"[]");
			// 判断终端数据获取是否为空
			if (!parseTargetList.equals("[]") && !parseTargetList.equals("null")) {
				// Parsed only when TargetList is neither "[]" nor the text "null".
				JSONArray targetArray = JSONArray
						.fromObject(parseTargetList);
				for (Object object : targetArray) {
					JSONObject obj = JSONObject
							.fromObject(object);
					Target target = new Target();
					target.setTargetId(obj
							.optString("TargetID"));
					target.setTargetName(obj.optString(
							"TargetName"));
					target.setDevNo(obj.optString("Devno"));
					target.setDevTypeID(obj
							.optString("DevTypeID"));
					// A missing HeartBeat defaults to "0" and is converted to 0.
					target.setHeartBeat(Util
							.changeStringToInteger(obj.optString(
									"HeartBeat","0")));
					target.setImage(obj
							.optString("Image"));

					// Each target starts disconnected, with zero steps and sport type 0.
					target.setState(Constants.DISCONNECT);

					// Alarm, AlarmTime and Sign are read with get* and so must be present; the
					// other fields use opt* defaults.
					target.setAlarm(obj.getString("Alarm"));
					target.setAlarmTime(obj
							.getString("AlarmTime"));
					// The MAC is derived from Devno and upper-cased.
					String mac = Util.changeDevnoToMac(obj.optString("Devno")).toUpperCase();
					target.setMac(mac);
					target.setSteps(0);
					target.setSportType(0);
					target.setSign(obj.getInt("Sign"));
					target.setDisConnect(obj.optInt("Disconnect",0));
					target.setDisConnectAlarm(false);
					Info.targetList.add(target);
				}
			}
			String parseUserInfo = JsonUtil.opt(ret, "Content->Session->User",
					"{}");
			// Info.User is replaced only when a non-empty User object is present; otherwise it
			// keeps its previous value.
			if (!"{}".equals(parseUserInfo) && StringUtils.isNotEmpty(parseUserInfo)) {
				JSONObject json  = JSONObject.fromObject(parseUserInfo);
				UserInfo user = new UserInfo();
				user.setAlarm(json.getInt("Alarm"));
				// Any non-zero Alarm counts as enabled; for example, Alarm 2 sets isAlarm to true.
				if (json.getInt("Alarm") == 0) {
					user.setIsAlarm(false);
				}else {
					user.setIsAlarm(true);
				}
				user.setTrack(json.getInt("Track"));
				user.setUserID(json.getString("UserID"));
				user.setCode(json.getString("Code"));
				user.setUserImage(json.optString("Image",""));
				user.setUserName(json.getString("UserName"));
				user.setUserSimNo(json.getString("Simno"));
				user.setAlarmTime(json.getInt("AlarmTime"));
				//用户的身高 体重 生日 性别 目标步数 目标体重
				user.setHeight(json.optInt("Height",0));
				user.setWeight(json.optInt("Weight",0));
				user.setBirthday(json.optString("Birthday",""));
				user.setSex(json.optInt("Sex",0));
				user.setTargetSteps(json.optInt("TargetStep", 0));
				user.setTargetWeight(json.optDouble("TargetWeight",0));
				Info.User = user;
			}
			result = StatusCode.Success;
		} else if (Result.equals("Account_Invalid")) {
			result = StatusCode.Account_Invalid;
		} else if (Result.equals("Pwd_Error")) {
			result = StatusCode.Pwd_Error;
		} else {
			result = StatusCode.Failture;
		}
		getSessionInfoHandler.sendEmptyMessage(result);
	}
}
