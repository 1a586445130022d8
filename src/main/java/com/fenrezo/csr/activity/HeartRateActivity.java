/*
 * Shows today's step count and a list of today's activity records for the target passed in the
 * "targetId" extra, loaded with one GET request. onCreate runs initView first, because the
 * response callback writes to the progress view, the max label and the adapter that initView
 * creates. On success the callback replaces todayList with the server's TodayList and appends one
 * weekly-summary row. It also keeps the raw response and the "Today" object so row clicks can
 * forward them. The adapter and the click handler both read todayList, and clicks rely on the
 * summary row being last. Session or target errors send an "exit" broadcast and close the screen.
 */
package com.fenrezo.csr.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.global.Info;
import com.github.glomadrian.dashedcircularprogress.DashedCircularProgress;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Date;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class HeartRateActivity extends Activity{

	private DashedCircularProgress progress;
	private ListView list;
	private NoticeAdapter mNoticeAdapter;
	/**
	 * Starts as an empty array so the adapter reports zero rows until the response arrives.
	 */
	private JSONArray todayList = new JSONArray();
	private TextView steps;
	private TextView maxStep;
	/**
	 * Raw response text from the last successful request; row clicks re-parse it to get TodayList
	 * without the appended summary row.
	 */
	private String orginalResult = null;
	private String targetId;
	/**
	 * The "Today" object from the response, passed unchanged to the detail screen.
	 */
	private JSONObject today = new JSONObject();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //去处标题栏
		setContentView(R.layout.activity_heart_rate);
		initView();
		initData();
	}

	private void initData() {
		targetId=getIntent().getStringExtra("targetId");
		System.out.println("targetId="+targetId);
		
		HttpUtils postData = new HttpUtils();
		StringBuffer url = new StringBuffer("http://www.sport-server.example:8033/?MSGID=");
		url.append("HGETBLE_TODAY");
		url.append("&SESSIONID=").append(Info.sessionId);
		url.append("&TARGETID=").append(targetId);
		
		// Appends the current millisecond time so each request URL differs from the previous one.
		url.append("&temp=").append(new Date().getTime());
		postData.send(HttpRequest.HttpMethod.GET, url.toString(),new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(HeartRateActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The response body must be JSON with a "Status" field; the other fields are read
				// only when Status is "Success".
				JSONObject data = JSONObject.fromObject(responseInfo.result);
				System.out.println("计步请求返回数据："+data.toString());
				String status = data.getString("Status");
				if ("Success".equals(status)) {
					JSONObject content = data.getJSONObject("Content");
					int max = content.getInt("MaxStep");
					int step = content.getInt("CurrentStep");
					
					// Sets the progress value; the listener from initView copies it into the steps
					// label.
					progress.setValue(step);
					maxStep.setText("最高"+max+"步");
					
					/**今日运动记录*/
					todayList = content.getJSONArray("TodayList");
					
					/**最近一周运动记录*/
					JSONObject week = new JSONObject();
					// Builds a synthetic row with SportType 3, which getView renders as the weekly
					// total. Calorific is 0, so its description shows 0 calories. Distance and
					// Step come from the top-level Content fields rather than from TodayList.
					week.put("Time", "");
					week.put("SportType", 3);
					JSONObject pos = new JSONObject();
					pos.put("Distance", content.getInt("Distance"));
					pos.put("Step", content.getInt("Step"));
					pos.put("Calorific",0);
					week.put("Pos",pos);
					// Added after the server rows, so it is always the last position, which
					// onItemClick tests to open the history screen. With an empty TodayList the
					// list holds only this row, at position 0.
					todayList.add(week);
					
					orginalResult = responseInfo.result;
					// Both fields are set before notifyDataSetChanged, so any row the list then
					// shows can be clicked with them filled.
					today = content.getJSONObject("Today");
					/**更新列表*/
					mNoticeAdapter.notifyDataSetChanged();
				}else if ("Session_Invalid".equals(status)) {
					Toast.makeText(HeartRateActivity.this, "会话过期", Toast.LENGTH_SHORT).show();
					// Sends a broadcast whose action is "exit", then closes this activity; the
					// next two branches do the same.
					Intent intent = new Intent("exit");
					sendBroadcast(intent);
					finish();
				}else if ("Session_MultiLogin".equals(status)) {
					Toast.makeText(HeartRateActivity.this, "账号已在其它设备登录", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent("exit");
					sendBroadcast(intent);
					finish();
				}else if ("Target_Invalid".equals(status)) {
					Toast.makeText(HeartRateActivity.this, "目标无效", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent("exit");
					sendBroadcast(intent);
					finish();
				}else {
					Toast.makeText(HeartRateActivity.this, "出现未知错误", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	/**
	 * Adapts todayList to the ListView; every row reads its "Pos" object for steps, distance and
	 * calories.
	 */
	class NoticeAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return todayList.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return todayList.getJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject json = getItem(position);
			JSONObject pos = json.getJSONObject("Pos");
			ViewHolder vh;
			// Inflates a row only when no recycled view is offered; a recycled row reuses the
			// ViewHolder stored in its tag, which skips repeated findViewById calls.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = View.inflate(HeartRateActivity.this, R.layout.notice_item, null);
				vh.title = (TextView) convertView.findViewById(R.id.tv_title);
				vh.des = (TextView) convertView.findViewById(R.id.tv_des);
				convertView.setTag(vh);
			}else {
				vh = (ViewHolder) convertView.getTag();
			}
			StringBuffer sbTitle = new StringBuffer();
			// SportType 2 reads as running, 1 as walking, 3 as the weekly summary, and any other
			// value as not moving. For example, type 1 with Time "T", Step 1200 and Distance 900
			// gives "T走了1200步,900米".
			if (json.getInt("SportType")==2) {
				sbTitle.append(json.getString("Time"));
				sbTitle.append("跑了");
				sbTitle.append(String.valueOf(pos.getInt("Step"))+"步");
				sbTitle.append(","+pos.getInt("Distance")+"米");
			}else if (json.getInt("SportType")==1) {
				sbTitle.append(json.getString("Time"));
				sbTitle.append("走了");
				sbTitle.append(String.valueOf(pos.getInt("Step"))+"步");
				sbTitle.append(","+pos.getInt("Distance")+"米");
			}else if (json.getInt("SportType")==3) {
				sbTitle.append("上周共运动了");
				sbTitle.append(String.valueOf(pos.getInt("Step"))+"步");
				sbTitle.append(","+pos.getInt("Distance")+"米");
			}else {
				sbTitle.append("静止，没有运动");
			}
			vh.title.setText(sbTitle.toString());
			vh.des.setText("消耗了"+pos.getInt("Calorific")+"卡路里能量");
			return convertView;
		}
		class ViewHolder{
			TextView title;
			TextView des;
		}
	}
	private void initView() {
		steps = (TextView)findViewById(R.id.steps);
				// Attaches the listener before setValue(0), so every value change the widget
				// reports reaches the steps label.
				progress = (DashedCircularProgress) findViewById(R.id.simple);
		progress.setOnValueChangeListener(new DashedCircularProgress.OnValueChangeListener() {

			@Override
			public void onValueChange(float value) {
				// The cast truncates, so a reported 523.8 is shown as 523.
				int v = (int) value;
				steps.setText(String.valueOf(v));
			}
		});
		progress.setValue(0);
		
		maxStep = (TextView) findViewById(R.id.max);
		
		list = (ListView) findViewById(R.id.lv_notice);
		mNoticeAdapter = new NoticeAdapter();
		list.setAdapter(mNoticeAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The last row is the appended summary and opens the history screen; any other row
				// opens the detail screen.
				if (position==todayList.size()-1) {
					Intent intent = new Intent(HeartRateActivity.this,HistoryActivity.class);
					intent.putExtra("targetId", targetId);
					startActivity(intent);
					finish();
				}else{
					// Re-parses the stored raw response so the detail screen receives TodayList as
					// the server sent it, without the summary row. Server rows come first, so the
					// clicked position still indexes that list.
					JSONObject json = JSONObject.fromObject(orginalResult);
					JSONObject content = json.getJSONObject("Content");
					Intent intent = new Intent(HeartRateActivity.this,TodayDetailActivity.class);
					intent.putExtra("today", today.toString());
					intent.putExtra("position", position);
					intent.putExtra("tepList", content.getJSONArray("TodayList").toString());
					startActivity(intent);
					finish();
				}
			}

		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Opens the weekly history for the same target and closes this screen, the same as clicking
	 * the summary row.
	 */
	public void history(View v){
		Intent intent = new Intent(HeartRateActivity.this,HistoryActivity.class);
		intent.putExtra("targetId", targetId);
		startActivity(intent);
		finish();
	}
	public void back(View v){
		finish();
	}
}
