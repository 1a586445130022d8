/*
 * Shows a week of step counts as a bar chart for the "targetId" extra, with a text panel giving
 * the details of one day. onCreate configures the chart and finds the text views before initData
 * sends the GET request. On success, mMonths holds the date labels, yValues the bar heights and
 * dataList the per-day figures, all indexed alike. showData then builds the bars, and initView
 * shows entry 0 and highlights its bar. onValueSelected refreshes the panel whenever the user taps
 * another bar.
 */
package com.fenrezo.csr.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.global.Info;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class HistoryActivity extends DemoBase implements OnChartValueSelectedListener{

	protected BarChart mChart;
	private Typeface mTf;
	private TextView steps;
	private TextView totaTime;
	private TextView walkTime;
	private TextView runTime;
	private TextView energy;
	private TextView lengend;
	private TextView title;
	/**
	 * One map per day with keys step, distance, calorific, totalTime, walkTime and runTime, in
	 * WeekList order.
	 */
	private List<Map<String,Object>> dataList;
	/**
	 * Bar heights; index i matches mMonths[i] and dataList.get(i).
	 */
	private float[] yValues;
	private String targetId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_barchart);

		mChart = (BarChart) findViewById(R.id.chart1);
		// Selection events go to onValueSelected in this class.
		mChart.setOnChartValueSelectedListener(this);

		mChart.setDrawBarShadow(false);
		mChart.setDrawValueAboveBar(true);

		mChart.setDescription("");


		// Scaling and pinch zoom are both off, so the bars stay at their fitted size.
		mChart.setScaleEnabled(false);
		mChart.setPinchZoom(false);

		mChart.setDrawGridBackground(false);


		mTf = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");

		XAxis xAxis = mChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTypeface(mTf);
		xAxis.setTextColor(Color.rgb(255, 255, 255));
		xAxis.setDrawGridLines(false);
		xAxis.setSpaceBetweenLabels(2);

		Legend l = mChart.getLegend();
		l.setEnabled(false);

		mChart.getAxisRight().setEnabled(false);
		mChart.getAxisLeft().setEnabled(false);
		// Sets the hidden left axis to start at 0, so bars grow from zero.
		mChart.getAxisLeft().setAxisMinValue(0);
		
		runTime=(TextView)findViewById(R.id.tv_run_time);
		walkTime=(TextView)findViewById(R.id.tv_walk_time);
		totaTime=(TextView)findViewById(R.id.tv_time);
		energy=(TextView)findViewById(R.id.tv_energy);
		lengend=(TextView)findViewById(R.id.tv_lengend);
		steps=(TextView)findViewById(R.id.tv_steps);
		title=(TextView)findViewById(R.id.title);
		initData();

	}

	private void initData() {
		targetId=getIntent().getStringExtra("targetId");
		System.out.println("targetId="+targetId);
		
		HttpUtils httpGet = new HttpUtils();
		StringBuffer url = new StringBuffer("http://www.sport-server.example:8033/?MSGID=");
		url.append("HGETBLE_WEEK");
		url.append("&SESSIONID=").append(Info.sessionId);
		url.append("&TARGETID=").append(targetId);
		
		url.append("&temp=").append(new Date().getTime());
		httpGet.send(HttpRequest.HttpMethod.GET, url.toString(),new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(HistoryActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JSONObject data = JSONObject.fromObject(responseInfo.result);
				System.out.println("一周活动记录："+data.toString());
				String status = data.getString("Status");
				if ("Success".equals(status)) {
					dataList = new ArrayList<Map<String,Object>>();
					JSONObject content = data.getJSONObject("Content");
					JSONArray weekList = content.getJSONArray("WeekList");
					// Both arrays are sized to WeekList, so the chart, the labels and dataList all
					// hold one item per day.
					mMonths = new String[weekList.size()];
					yValues = new float[weekList.size()];
					for (int i = 0; i < weekList.size(); i++) {
						JSONObject json = weekList.getJSONObject(i);
						
						mMonths[i]=getParserDate(json.getString("Time"));
						// Stores the absolute value, so a step count of -350 draws a bar of 350.
						// The map below does the same, so the bar and the text always agree.
						yValues[i]= Math.abs(json.getInt("Step"));
						
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("step", Math.abs(json.getInt("Step")));
						map.put("distance", json.getInt("Distance"));
						map.put("calorific", json.getInt("Calorific"));
						map.put("totalTime", json.getInt("Total"));
						map.put("walkTime", json.getInt("Walk"));
						map.put("runTime", json.getInt("Run"));
						dataList.add(map);
					}
					// showData must run before initView, because initView highlights a bar that
					// only exists once setData has run.
					showData();
					initView();		
				}else if ("Session_Invalid".equals(status)) {
					Toast.makeText(HistoryActivity.this, "会话过期", Toast.LENGTH_SHORT).show();
				}else if ("Session_MultiLogin".equals(status)) {
					Toast.makeText(HistoryActivity.this, "账号已在其它设备登录", Toast.LENGTH_SHORT).show();
				}else if ("Target_Invalid".equals(status)) {
					Toast.makeText(HistoryActivity.this, "目标无效", Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(HistoryActivity.this, "出现未知错误", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	private void showData(){
		int count = mMonths.length;

		int mount = mMonths.length;
		// The largest step count of the week, also passed on as setData's range argument.
		int maxValue = getMaxSteps(dataList);
		mChart.setMaxVisibleValueCount(maxValue);
		setData(count, maxValue, mount);
	}
	/**
	 * Returns the largest "step" value, or 0 for an empty list; the cast requires each value to be
	 * an Integer, as initData stores them.
	 */
	private int getMaxSteps(List<Map<String, Object>> dataList){
		int maxStep=0;
		for(Map<String, Object> map:dataList){
			int step=(Integer)map.get("step");
			if(step>maxStep){
				maxStep=step;
			}
		}
		return maxStep;
	}

	/**
	 * Drops the first five characters, so a value shaped like "yyyy/MM/dd" becomes "MM/dd", which
	 * callers split on "/" into month and day.
	 */
	protected String getParserDate(String string) {
		return string.substring(5);
	}

	/**
	 * Fills the panel for entry 0 in the same way onValueSelected does for a tapped bar, then
	 * highlights bar 0 so the chart and the text start on the same day.
	 */
	private void initView(){
		String[] m = mMonths[0].split("/");
		title.setText(m[0] + "月" + m[1] + "日活动记录");
		Map<String, Object> item = dataList.get(0);
		steps.setText(""+(Integer)item.get("step"));;
		lengend.setText(""+(Integer)item.get("distance"));;
		energy.setText(""+(Integer)item.get("calorific"));;
		totaTime.setText(""+(Integer)item.get("totalTime"));;
		walkTime.setText(""+(Integer)item.get("walkTime"));;
		runTime.setText(""+(Integer)item.get("runTime"));;

		mChart.highlightValue(0,0);
	}
	private void setData(int count, float range, int mount) {

		ArrayList<String> xVals = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			// Because count and mount are both mMonths.length, i % mount is just i, and each label
			// pairs with its own bar.
			xVals.add(mMonths[i % mount]);
		}

		ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();

		for (int i = 0; i < count; i++) {
			// The second BarEntry argument is the x index, which onValueSelected later reads back
			// through getXIndex.
			yVals1.add(new BarEntry( yValues[i], i));
		}


		// When the chart already holds a data set, only its y-values are replaced and the chart is
		// refreshed. Otherwise a styled data set is built and shown with an 800 ms rise.
		if (mChart.getData() != null &&
				mChart.getData().getDataSetCount() > 0) {
			BarDataSet set1 = (BarDataSet) mChart.getData().getDataSetByIndex(0);
			set1.setYVals(yVals1);
			mChart.notifyDataSetChanged();
		} else {
			BarDataSet set1 = new BarDataSet(yVals1, "Data Set");
			// The highlight alpha is 230 and the normal bar alpha is 100, so the selected bar
			// stands out in near-opaque white.
			set1.setHighLightColor(Color.argb(230, 255, 255, 255));
			set1.setColor(Color.argb(100, 255, 255, 255));		
			set1.setBarSpacePercent(35f);
			set1.setDrawValues(false);

			ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
			dataSets.add(set1);

			BarData data = new BarData(xVals, dataSets);
			data.setValueTextSize(10f);
			data.setValueTypeface(mTf);

			mChart.setData(data);
			mChart.animateY(800);
		}
	}
	@SuppressLint("NewApi") @Override
	public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
		// The listener can be called with a null entry, which is ignored.
		if (e == null)
			return;
		Log.i("index", e.getXIndex() + "");
		Log.i("bottom", e.getVal() + "");
		// The x index is the day's position, which indexes mMonths and dataList alike.
		int index = e.getXIndex();
		String[] m = mMonths[index].split("/");
		title.setText(m[0] + "月" + m[1] + "日活动记录");
		Map<String, Object> item = dataList.get(index);
		steps.setText(""+(Integer)item.get("step"));;
		lengend.setText(""+(Integer)item.get("distance"));;
		energy.setText(""+(Integer)item.get("calorific"));;
		totaTime.setText(""+(Integer)item.get("totalTime"));;
		walkTime.setText(""+(Integer)item.get("walkTime"));;
		runTime.setText(""+(Integer)item.get("runTime"));;
	}

	@Override
	public void onNothingSelected() {
	}
	public void back(View v){
		finish();
	}
}
