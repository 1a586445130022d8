/*
 * Sets the dotdisturbarea layout and a Handler that turns status codes into toasts. addFreeArea
 * passes the session, target, name and position to FreeAreaService. It converts the reply's Status
 * string into a StatusCode constant and sends that constant to the handler as the message code.
 */
package com.fenrezo.csr.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.service.user.FreeAreaService;
import com.fenrezo.csr.util.JsonUtil;
import com.fenrezo.csr.util.StatusCode;

import net.sf.json.JSONObject;

@SuppressLint("HandlerLeak")
public class FreeAreaListActivity extends Activity{
	private Handler areahandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dotdisturbarea_activity);
		this.handler();
		this.initView();
	}
	private void handler() {
		areahandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Only the four error codes raise a toast; Success and Failture match no case and
				// show nothing.
				switch (msg.what) {
				case StatusCode.Session_MultiLogin://重复登录
					Toast.makeText(FreeAreaListActivity.this, "重复登录", Toast.LENGTH_SHORT).show();
					break;
				case StatusCode.Session_Invalid://会话超时
					Toast.makeText(FreeAreaListActivity.this, "会话超时无效或者从未生成过", Toast.LENGTH_SHORT).show();
					break;
				case StatusCode.Overflow:
					Toast.makeText(FreeAreaListActivity.this, "超过限定数量", Toast.LENGTH_SHORT).show();
					break;
				case StatusCode.Target_Invalid://目标不存在
					Toast.makeText(FreeAreaListActivity.this, "目标不存在或者目标不属于当前宝贝或者用户", Toast.LENGTH_SHORT).show();
					break;
				}
				
			}
			
		};
	}
	private void initView(){
		
	}
	private void addFreeArea(String sessionid,String targetid,String freename,String longpos){
		FreeAreaService indexService = new FreeAreaService();
		JSONObject response = indexService.addFreeArea(sessionid, targetid, freename, longpos);
		// Any Status other than the five listed below, including the default failed, leaves
		// statusCode at Failture.
		String result = JsonUtil.opt(response, "Status", "failed");
		int statusCode = StatusCode.Failture;
		if (result.equals("Success")) {
			statusCode = StatusCode.Success;
		}else if (result.equals("Session_Invalid")) {
			statusCode = StatusCode.Session_Invalid;
		}else if (result.equals("Target_Invalid")) {
			statusCode = StatusCode.Target_Invalid;
		}else if (result.equals("Session_MultiLogin")) {
			statusCode = StatusCode.Session_MultiLogin;
		}else if (result.equals("Overflow")) {
			statusCode = StatusCode.Overflow;
		}
		// The handler runs on the thread that created it in onCreate, so the toast appears on the
		// main thread whichever thread calls this method.
		areahandler.sendEmptyMessage(statusCode);
		
	}
}
