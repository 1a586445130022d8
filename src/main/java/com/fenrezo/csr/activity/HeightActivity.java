/*
 * Lets the user pick a height from a cyclic wheel of labels "30" to "242" and posts the chosen
 * label to the server. initView fills the wheel and preselects its midpoint; initData then moves
 * the selection to the stored user height. The selection listener keeps the chosen label in
 * selectHeight, which submit sends. On success the screen closes. Every other status only shows a
 * toast and leaves the screen open.
 */
package com.fenrezo.csr.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.view.CycleWheelView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;

public class HeightActivity extends Activity{

	private CycleWheelView height;
	private String selectHeight;
	/**
	 * startHeight and endHeight are inclusive bounds, giving 242 - 30 + 1 = 213 labels; label
	 * index i stands for height startHeight + i.
	 */
	private int startHeight = 30;
	private int endHeight = 242;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //去处标题栏
		setContentView(R.layout.layout_height);
		initView();
		initData();
	}

	private void initData() {
		int h = Info.User.getHeight();
		// Converts the height to a label index, for example 170 → 140, which shows "170". Heights
		// below 30 keep the midpoint chosen in initView.
		if (h>=startHeight) {
			height.setSelection(h-startHeight);
		}
	}

	private void initView() {
		height = (CycleWheelView) findViewById(R.id.height);
		List<String> heightLabel = new ArrayList<String>();
		for (int i = startHeight; i < endHeight+1; i++) {
			heightLabel.add(i+"");
		}
		height.setLabels(heightLabel);
		try {
			// setWheelSize can throw CycleWheelViewException; the exception is printed and setup
			// goes on with the remaining settings.
			height.setWheelSize(7);
		} catch (CycleWheelView.CycleWheelViewException e) {
			e.printStackTrace();
		}
		height.setCycleEnable(true);
		// (242 - 30) / 2 = 106, so the default label is "136".
		height.setSelection((endHeight-startHeight)/2);
		height.setAlphaGradual(0.6f);
		height.setDivider(Color.parseColor("#abcdef"), 2);
		height.setSolid(Color.WHITE, Color.WHITE);
		height.setLabelColor(Color.BLUE);
		height.setLabelSelectColor(Color.RED);
		height.setOnWheelItemSelectedListener(new CycleWheelView.WheelItemSelectedListener() {
			
			@Override
			public void onItemSelected(int position, String label) {
				Log.d("test", label);
				// Keeps the label text exactly as shown, and submit sends it unchanged.
				selectHeight = label;
			}
		});
	}


	public void back(View v){
		finish();
	}
	public void submit(View v){
		HttpUtils httpPost = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("MSGID", "HBLE_USERHEIGHT");
		params.addBodyParameter("SESSIONID", Info.sessionId);
		// Sends the label last reported by the wheel listener.
		params.addBodyParameter("HEIGHT", String.valueOf(selectHeight));
		httpPost.send(HttpRequest.HttpMethod.POST, "http://www.sport-server.example:8033/", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(HeightActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JSONObject json = JSONObject.fromObject(responseInfo.result);
				String status = json.getString("Status");
				if ("Success".equals(status)) {
					Toast.makeText(HeightActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
					finish();
				}else if ("Session_Invalid".equals(status)) {
					Toast.makeText(HeightActivity.this, "会话过期，请重新登录", Toast.LENGTH_SHORT).show();
				}else if ("Session_MultiLogin".equals(status)) {
					Toast.makeText(HeightActivity.this, "账号已在其它设备登录，请重新登录", Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(HeightActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
