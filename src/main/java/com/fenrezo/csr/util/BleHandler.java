/*
 * Turns Message.what status codes, matched against StatusCode, into user feedback. Success and
 * failure show the caller's toast text. An invalid or duplicate session sends the user back to the
 * login screen. Codes other than the four handled go to Extra, an empty hook that subclasses
 * override.
 */
package com.fenrezo.csr.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.fenrezo.csr.activity.LoginActivity;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.widget.AlertDialogMultiLogin;

public class BleHandler extends Handler {
	private Context context;
	private String success;
	private String failed;
	/**
	 * When true, the shared progress dialog is dismissed before the status is handled, so it
	 * closes on every outcome, not just on success.
	 */
	private boolean isDismiss;

	public BleHandler(Context context, String success, String failed) {
		this(context, success, failed, false);
	}

	public BleHandler(Context context, String success, String failed, boolean isDismiss) {
		this.context = context;
		this.success = success;
		this.failed = failed;
		this.isDismiss = isDismiss;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// 关闭“请求中”
		if (isDismiss) {	
			ProgressDialogUtils.dismissProgressDialog();
		}
		switch (msg.what) {
		case StatusCode.Success:
			Success();
			break;
		case StatusCode.Session_Invalid:
			Session_Invalid();
			break;
		case StatusCode.Session_MultiLogin:
			Session_MultiLogin();
			break;
		case StatusCode.Failture:
			Failture();
			break;
		default:
			Extra(msg);
			break;
		}
	}

	/**
	 * Success
	 */
	public void Success(){
		Toast.makeText(context, success,
				Toast.LENGTH_SHORT).show();		
	}
	
	/**
	 * Session_Invalid
	 */
	public void Session_Invalid() {
		Toast.makeText(context, "为确保安全，请重新登录！",
				Toast.LENGTH_SHORT).show();		
		// 转向登录页面
		Intent intent = new Intent(context, LoginActivity.class);
		// The cast on the next line requires this handler to be built with an Activity context; an
		// application context fails there.
		context.startActivity(intent);
		((Activity) context).finish();
	}

	/**
	 * Session_MultiLogin
	 */
	public void Session_MultiLogin() {
		// 用户单点登陆检测
		if (Info.alertDialogMultiLogin == null) {
			// Info.alertDialogMultiLogin is shared static state. While it is non-null, no second
			// dialog is created, and cancelling clears it so a later duplicate login can show one
			// again.
			Info.alertDialogMultiLogin = new AlertDialogMultiLogin(context) {
				@Override
				public void CancelClickCallBack() {
					Info.alertDialogMultiLogin=null;
				}
			};
			Info.alertDialogMultiLogin.show();
		}
		// The toast and the redirect run even when a dialog was already showing.
		Toast.makeText(context, "重复登陆",
				Toast.LENGTH_SHORT).show();
		// 转向登录页面
		Intent intent = new Intent(context, LoginActivity.class);
		context.startActivity(intent);
		((Activity) context).finish();
	}

	/**
	 * Failure
	 */
	public void Failture() {
		Toast.makeText(context, failed,
				Toast.LENGTH_SHORT).show();				
	}
	
	/**
	 * 其他信息
	 * @param msg
	 */
	public void Extra(Message msg) {
		
	}
}
