/*
 * Shows the user's nickname, sex, birth date, height and weight, fetched from the server on every
 * onResume, and opens a separate editing screen for each field. Because the fetch runs in
 * onResume, returning from any editing screen refreshes the shown values. Besides filling the
 * views, a successful response copies birthday, height and weight into the shared Info.User, while
 * the two session errors broadcast an exit action and close the screen.
 */
package com.fenrezo.csr.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.global.Info;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Date;

import net.sf.json.JSONObject;

public class UserInfoActivity extends Activity {
	private TextView userName;//昵称
	private TextView userSex;//性别
	private TextView userBirth;//出生日期
	private TextView userHeight;//身高
	private TextView userWeight;//体重

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_info);
		initView();
	}

	@Override
	protected void onResume() {
		initData();
		super.onResume();
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		userName = (TextView) findViewById(R.id.user_name);
		userSex = (TextView) findViewById(R.id.user_sex);
		userBirth = (TextView) findViewById(R.id.user_birth);
		userHeight = (TextView) findViewById(R.id.user_height);
		userWeight = (TextView) findViewById(R.id.user_weight);
	}

	private void initData() {// 初始化数据
		HttpUtils httpGet = new HttpUtils();
		StringBuffer url = new StringBuffer("http://server.example:8033/");
		url.append("?MSGID=HGETBLE_USERINFO");
		url.append("&SESSIONID=");
		url.append(Info.sessionId);
		url.append("&tmp=");
		// Appending the current time in milliseconds makes each request URL distinct.
		url.append(new Date().getTime());
		httpGet.send(HttpRequest.HttpMethod.GET, url.toString(),
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String message) {
						Toast.makeText(UserInfoActivity.this,
								R.string.request_failed, Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> data) {
						JSONObject json = JSONObject.fromObject(data.result);
						String status = json.getString("Status");
						// Only Success fills the views; the two session statuses force a re-login,
						// and any other status shows a generic error.
						if ("Success".equals(status)) {
							JSONObject content = json.getJSONObject("Content");
							JSONObject session = content.getJSONObject("Session");
							JSONObject user = session.getJSONObject("User");
							// 昵称
							String name = user.optString("UserName", "未设置");
							// An empty UserName string gets the same fallback label as a missing
							// key.
							if(TextUtils.isEmpty(name)){
								userName.setText("未设置");
							}else{
								userName.setText(name);
								
							}
							
							// 性别
							int sex = user.optInt("Sex", 0);
							// A value of 0, or a missing key, shows male; any other number shows
							// female.
							userSex.setText(sex == 0 ? "男" : "女");

							// 出生年月
							String birthday = user.optString("Birthday", "未设置");
							// Takes the text before the last slash and shows its first two parts:
							// 1990/5/12 becomes 1990/5, splits into 1990 and 5, and displays
							// 1990年5月. Info.User's birthday is updated only on this path.
							if(!"未设置".equals(birthday)&&birthday.contains("/")){
								Info.User.setBirthday(birthday);
								int lastSlash = birthday.lastIndexOf("/");
								String substring = birthday.substring(0, lastSlash);
								String[] split = substring.split("/");
								userBirth.setText(split[0] + "年" + split[1] + "月");
							}else{
								userBirth.setText("未设置");
							}
							// 身高
							userHeight.setText(user.optInt("Height", 0)+"cm");
							// A missing height is stored as 0 in Info.User, just as it is shown as
							// 0cm.
							Info.User.setHeight(user.optInt("Height", 0));
							// 体重
							userWeight.setText(String.valueOf(user.optDouble("Weight", 0))+"公斤");
							Info.User.setWeight(user.optDouble("Weight", 0));
						} else if ("Session_Invalid".equals(status)) {
							Toast.makeText(UserInfoActivity.this, "会话过期",
									Toast.LENGTH_SHORT).show();
							// 发送退出广播，重新登录
							Intent intent = new Intent("exit");
							sendBroadcast(intent);
							finish();
						} else if ("Session_MultiLogin".equals(status)) {
							Toast.makeText(UserInfoActivity.this, "账号已在其他设备登录，请重新登录",
									Toast.LENGTH_SHORT).show();
							// 发送退出广播，重新登录
							Intent intent = new Intent("exit");
							sendBroadcast(intent);
							finish();
						} else {
							Toast.makeText(UserInfoActivity.this, "出现未知错误",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * 返回上一个Activity
	 * @param v     对应控件对象
	 */
	public void back(View v) {
		finish();
	}

	/**
	 * 打开设置昵称Activity
	 * @param v     对应控件对象
	 */
	public void setNickName(View v) {
		// Each setter only starts its editing screen; the new value appears when onResume fetches
		// the profile again on return.
		Intent nickNameIntent = new Intent(this, NickNameActivity.class);
		startActivity(nickNameIntent);
	}

	/**
	 * 打开设置性别Activity
	 * @param v      对应控件对象
	 */
	public void setUserSex(View v) {
		Intent sexIntent = new Intent(this, SexActivity.class);
		startActivity(sexIntent);
	}

	/**
	 * 打开设置出生日期Activity
	 * @param v    对应控件对象
	 */
	public void setUserBirth(View v) {
		Intent birthIntent = new Intent(this, BirthActivity.class);
		startActivity(birthIntent);
	}

	/**
	 * 打开设置身高Activity
	 * @param v    对应控件对象
	 */
	public void setUserHeight(View v) {
		Intent heightIntent = new Intent(this, HeightActivity.class);
		startActivity(heightIntent);
	}

	/**
	 * 打开设置体重Activity
	 * @param v    对应控件对象
	 */
	public void setUserWeight(View v) {
		Intent weightIntent = new Intent(this, WeightActivity.class);
		startActivity(weightIntent);
	}

	/**
	 * 打开设置用户头像Activity
	 * @param v    对应控件对象
	 */
	public void setUserPhoto(View v){
		Intent photoIntent = new Intent(this, UserPhotoSetActivity.class);
		startActivity(photoIntent);
	}
}
