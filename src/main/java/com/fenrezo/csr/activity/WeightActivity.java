/*
 * Shows two cycling wheels for the user's weight: a whole-number wheel from 3 to 120 and a tenths
 * wheel from 0 to 9. initView builds the wheels, and initData then preselects them from
 * Info.User.getWeight(). Each wheel's listener stores the label it selected. submit joins the two
 * labels into one decimal string and posts it with MSGID HBLE_UPDATEWEIGHT. The screen closes only
 * when the server replies Success.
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

public class WeightActivity extends Activity {
	
	/**
	 * Offset between a whole-number value and its wheel index; for example, value 3 is index 0.
	 */
	private int startWeight = 3; //体重的起始值，以便滚轮赋值
	private int endWeight = 120; //体重的结尾值，以便滚轮赋值
	
	private CycleWheelView wd, wf;

	/**
	 * Filled only by the wheel listeners; submit joins them as selectD + "." + selectF.
	 */
	private String selectD, selectF;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_weight_inner);
		
		initView();
		
		// Runs after initView because it moves the wheels that initView creates.
		initData();
	}

	private void initData() {
		// The double is split at its decimal point; for example, 65.5 gives "65" and "5",
		// selecting index 62 on the whole wheel and index 5 on the tenths wheel. Values below 3
		// keep the default selections.
		double wt = Info.User.getWeight();
		String str = wt+"";
		Log.e("体重", str);
		String[] s= str.split("\\.");
		if (Integer.parseInt(s[0]) >= startWeight) {
			wd.setSelection(Integer.parseInt(s[0])-startWeight);
			wf.setSelection(Integer.parseInt(s[1]));
		}
		
	}

	private void initView() {
		wd = (CycleWheelView) findViewById(R.id.weight_d);
		List<String> dLabels = new ArrayList<String>();
        // The bound is endWeight + 1 so that 120 is included, giving 118 labels.
        for (int i = startWeight; i < endWeight + 1; i++) {
        	dLabels.add(i + "");
        }
        
        wd.setLabels(dLabels);
        
        try {
			wd.setWheelSize(7);
		} catch (CycleWheelView.CycleWheelViewException e) {
			e.printStackTrace();
		}
        wd.setCycleEnable(true);
        // The default index is (120 - 3) / 2 = 58, which shows the label 61.
        wd.setSelection((endWeight-startWeight)/2);
        wd.setAlphaGradual(0.6f);
        wd.setDivider(Color.parseColor("#abcdef"), 2);
        wd.setSolid(Color.WHITE, Color.WHITE);
        wd.setLabelColor(Color.BLUE);
        wd.setLabelSelectColor(Color.RED);
        wd.setOnWheelItemSelectedListener(new CycleWheelView.WheelItemSelectedListener() {
			
			@Override
			public void onItemSelected(int position, String label) {
				Log.d("test", label);
				selectD = label;
			}
		});
        
        
        wf = (CycleWheelView) findViewById(R.id.weight_f);
        List<String> fLabels = new ArrayList<String>();
        // One label per decimal digit, so the tenths wheel index equals the digit.
        for (int i = 0; i < 10; i++) {
        	fLabels.add(i + "");
        }
        
        wf.setLabels(fLabels);
        
        try {
			wf.setWheelSize(7);
		} catch (CycleWheelView.CycleWheelViewException e) {
			e.printStackTrace();
		}
        wf.setCycleEnable(true);
        // The default tenths digit is 6.
        wf.setSelection(6);
        wf.setAlphaGradual(0.6f);
        wf.setDivider(Color.parseColor("#abcdef"), 2);
        wf.setSolid(Color.WHITE, Color.WHITE);
        wf.setLabelColor(Color.BLUE);
        wf.setLabelSelectColor(Color.RED);
        wf.setOnWheelItemSelectedListener(new CycleWheelView.WheelItemSelectedListener() {
			
			@Override
			public void onItemSelected(int position, String label) {
				Log.d("test", label);
				selectF = label;
			}
		});
        
	}

	public void back(View v) {
		this.finish();
	}
	
	public void submit(View v) {
		HttpUtils httpPost = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("MSGID", "HBLE_UPDATEWEIGHT");
		params.addBodyParameter("SESSIONID", Info.sessionId);
		// For example, wheels at 61 and 6 send "61.6".
		params.addBodyParameter("WEIGHT", selectD+"."+selectF);
		httpPost.send(HttpRequest.HttpMethod.POST, "http://www.healthband.example:8033/", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(WeightActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> data) {
				JSONObject json = JSONObject.fromObject(data.result);
				String result = json.getString("Status");
				// Only Success closes the screen; session errors and other statuses show a message
				// and keep the wheels for another try.
				if ("Success".equals(result)) {
					Toast.makeText(WeightActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
					WeightActivity.this.finish();
				}else if("Session_Invalid".equals(result)){
					Toast.makeText(WeightActivity.this, "会话过期，请重新登录", Toast.LENGTH_SHORT).show();
				}else if("Session_MultiLogin".equals(result)){
					Toast.makeText(WeightActivity.this, "账号已在其它设备登录，请重新登录", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(WeightActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
	}
	
}
