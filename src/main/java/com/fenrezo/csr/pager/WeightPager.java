/*
 * Shows the signed-in user's weight history as a line chart with a detail panel for the selected
 * record, and lets the user delete that record or open another screen to add one. initData builds
 * the layout and fetches the history; a successful reply fills bmiList and weightList, which
 * parserData reverses into the parallel lists xList, yList and parserList before showData draws
 * the chart and the first record. Tapping a point sets the shared index and refreshes the panel.
 * delCurrentRecord posts the WeightID at that index and, on success, calls initData again to
 * rebuild and refetch.
 */
package com.fenrezo.csr.pager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.activity.WeightActivity;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.view.MyView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class WeightPager extends BasePager {
	private LineChart mChart;
	private Typeface mTf;
	private MyView myView;

	/**
	 * Rebuilt by parserData. Position i in yList, xList and parserList is the same record, and it
	 * is also that record's x index on the chart.
	 */
	private List<String> yList = new ArrayList<String>();
	private List<String> xList = new ArrayList<String>();
	/**
	 * 请求到的数据
	 */
	private JSONArray weightList = new JSONArray();
	/**
	 * 处理后的数据
	 */
	private JSONArray parserList = new JSONArray();

	/**
	 * Replaced by the response's BMIList on each successful load and handed to myView together
	 * with a weight.
	 */
	protected JSONArray bmiList = new JSONArray();

	private TextView bmi;

	private TextView weight;

	private TextView thanBefore;

	private TextView desc;

	private ImageView isAdd;

	/**
	 * Position of the selected chart point in parserList. ChartSelectListener sets it and
	 * delCurrentRecord reads it. It starts at 0 and is not reset when the data reloads.
	 */
	private int index = 0;

	private TextView currentDate;

	private ImageView delRecord;

	private ImageView addRecord;
	public WeightPager(Activity activity) {
		super(activity);
	}

	@Override
	public void initData() {
		title.setText(Info.User.getUserName()+"的体重");
		initView();
		HttpUtils httpGet = new HttpUtils();
		StringBuffer url = new StringBuffer(
				"http://www.weightserver.example:8033/?MSGID=HGETBLE_WEIGHTHISTORY");
		url.append("&SESSIONID=");
		url.append(Info.sessionId);
		url.append("&tmp=");
		// The current millisecond timestamp in tmp makes every request URL different.
		url.append(new Date().getTime());
		httpGet.send(HttpRequest.HttpMethod.GET, url.toString(),
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(mActivity, "网络错误", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> data) {
						JSONObject json = JSONObject.fromObject(data.result);
						String status = json.getString("Status");
						Log.e("体重", json.toString());
						// The Status string selects the branch; only "Success" replaces the stored
						// lists and redraws.
						if ("Success".equals(status)) {
							bmiList.clear();
							weightList.clear();
							JSONObject content = json.getJSONObject("Content");
							bmiList = content.getJSONArray("BMIList");
							weightList = content.getJSONArray("WeightList");
							parserData(weightList, bmiList);
						} else if ("Session_Invalid".equals(status)) {
							Toast.makeText(mActivity, "会话过期", Toast.LENGTH_SHORT)
									.show();
							// An expired or duplicated session broadcasts the "exit" action and
							// closes the host activity.
							Intent intent = new Intent("exit");
							mActivity.sendBroadcast(intent);
							mActivity.finish();
						} else if ("Session_MultiLogin".equals(status)) {
							Toast.makeText(mActivity, "账号在其它设备登录，请重新登录",
									Toast.LENGTH_SHORT).show();
							Intent intent = new Intent("exit");
							mActivity.sendBroadcast(intent);
							mActivity.finish();
						} else if ("Info_Imperfect".equals(status)) {
							Toast.makeText(mActivity, "信息不完善", Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(mActivity, "未知错误", Toast.LENGTH_SHORT)
									.show();
						}
					}
				});
	}
	private void showData() {
		// Uses the largest weight plus 10. For example, weights 60.2 and 72.8 give (int) 72.8 + 10
		// = 82.
		mChart.setMaxVisibleValueCount((int) getYMax()+10);
		mChart.setData(generateDataLine());
		// The panel below is filled by hand for position 0, with the change shown as 0 because it
		// has no earlier record.
		mChart.highlightValue(0, 0);
		if(parserList.size()>0){
			JSONObject json = parserList.getJSONObject(0);
			bmi.setText(json.optDouble("BMI", 0.0)+"");
			weight.setText(json.optDouble("Weight", 0.0)+"");
			thanBefore.setText(0+"");
			desc.setText(json.optString("Desc", "暂无数据"));
			currentDate.setText(xList.get(0));
		}
		if(bmiList.size()>0){
			myView.setData(bmiList,Double.parseDouble(yList.get(0)));
		}
	}

	/**
	 * Scans the raw weightList rather than yList. A missing Weight counts as 0, so an empty list
	 * yields 0.
	 */
	private double getYMax() {
		double max = 0;
		for (int i = 0; i < weightList.size(); i++) {
			double w = weightList.getJSONObject(i).optDouble("Weight", 0);
			if (w > max) {
				max = w;
			}
		}
		return max;
	}

	protected void parserData(JSONArray dataList,JSONArray bmiList) {
		yList = new ArrayList<String>();
		xList = new ArrayList<String>();
		parserList.clear();
		// Walks from the last index down to 0, so server order A, B, C becomes C, B, A in all
		// three lists.
		for (int i = dataList.size()-1; i >=0 ; i--) {
			JSONObject item = dataList.getJSONObject(i);
			yList.add(item.optDouble("Weight", 0) + "");
			String time = item.getString("Time");
			// Keeps the characters at positions 5 through 9 of Time. A Time shorter than 10
			// characters makes substring throw.
			xList.add(time.substring(5, 10));
			parserList.add(item);

		}
		showData();
	}

	/**
	 * 初始化系统，有控件变量的要进行初始化
	 */
	private void initView() {
		// Inflated again on every initData call, including the reload after a delete, so the
		// widget fields then point at the new views.
		View v = View.inflate(mActivity, R.layout.layout_weight, null);
		bmi = (TextView) v.findViewById(R.id.tv_bmi);
		weight = (TextView) v.findViewById(R.id.tv_weight);
		thanBefore = (TextView) v.findViewById(R.id.tv_than_before);
		desc = (TextView) v.findViewById(R.id.desc);
		isAdd = (ImageView) v.findViewById(R.id.is_add);
		addRecord = (ImageView) v.findViewById(R.id.add_record);
		addRecord.setOnClickListener(new BtnClickListener());
		delRecord = (ImageView) v.findViewById(R.id.del_record);
		delRecord.setOnClickListener(new BtnClickListener());
		myView = (MyView) v.findViewById(R.id.my_view);
		currentDate = (TextView) v.findViewById(R.id.current_date);
		mChart = (LineChart) v.findViewById(R.id.chart1);
		mChart.setOnChartValueSelectedListener(new ChartSelectListener());
		mChart.setDescription("");
		mChart.setPinchZoom(false);
		mChart.setDrawGridBackground(false);
		// Zooming and scaling are off, so every point stays at its index.
		mChart.setScaleEnabled(false);
		mTf = Typeface.createFromAsset(mActivity.getAssets(),
				"OpenSans-Regular.ttf");
		// x-axis
		XAxis xAxis = mChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTypeface(mTf);
		xAxis.setTextColor(Color.rgb(255, 255, 255));
		xAxis.setDrawGridLines(false);
		xAxis.setSpaceBetweenLabels(1);
		Legend l = mChart.getLegend();
		l.setEnabled(false);
		mChart.getAxisRight().setEnabled(false);
		YAxis leftAxis = mChart.getAxisLeft();
		leftAxis.setEnabled(false);
		// The left axis is hidden but fixed to start at 0, so the line is scaled from zero, not
		// from the lowest weight.
		leftAxis.setAxisMinValue(0f);
		// Clearing first keeps repeated initData calls from stacking copies of the layout.
		content.removeAllViews();
		content.addView(v);
	}

	/**
	 * 拼接数据
	 */
	private LineData generateDataLine() {
		ArrayList<Entry> e1 = new ArrayList<Entry>();

		for (int i = 0; i < yList.size(); i++) {
			// Each Entry takes the weight as its value and i as its x index, which ties chart
			// point i to parserList position i.
			e1.add(new Entry(Float.parseFloat(yList.get(i)), i));
		}
		LineDataSet d1 = new LineDataSet(e1, "");
		d1.setLineWidth(2.5f);
		d1.setCircleRadius(4.5f);
		d1.setHighLightColor(Color.rgb(244, 117, 117));
		d1.setDrawValues(false);

		ArrayList<ILineDataSet> sets = new ArrayList<ILineDataSet>();

		sets.add(d1);

		// The labels in xList pair with the entries by position.
		return new LineData(xList, sets);
	}

	class ChartSelectListener implements OnChartValueSelectedListener {

		@Override
		public void onNothingSelected() {

		}

		@Override
		public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
			// The x index is used directly as a position in parserList and xList.
			index = e.getXIndex();
			JSONObject item = parserList.getJSONObject(index);
			currentDate.setText(xList.get(index));
			bmi.setText(item.optDouble("BMI", 0.0)+"");
			double w1 = item.optDouble("Weight", 0);
			desc.setText(item.optString("Desc", "暂无数据"));
			weight.setText(w1 + "");
			// The first position has no predecessor, so the change is shown as 0 and the arrow
			// image is cleared.
			if (index == 0) {
				thanBefore.setText("0");
				isAdd.setImageDrawable(null);
			} else {
				JSONObject beforeItem = parserList.getJSONObject(index - 1);
				// Example: w1 72.4 and w2 71.9 give 0.5, shown as "0.5" with the up arrow. Equal
				// weights give 0 and fall to the else branch, shown as "0.0" with the down arrow.
				DecimalFormat df = new DecimalFormat("0.0");
				double w2 = beforeItem.optDouble("Weight", 0);
				double distinct = w1 - w2;
				if (distinct > 0) {
					thanBefore.setText(df.format(distinct) + "");
					isAdd.setImageResource(R.drawable.up);
				} else {
					thanBefore.setText(df.format(Math.abs(distinct)) + "");
					Log.e("than", df.format(Math.abs(distinct)));
					isAdd.setImageResource(R.drawable.down);
				}
			}
			if (bmiList.size() > 0) {
				// Unlike showData, this passes the selected record's weight rather than the first
				// one.
				myView.setData(bmiList,w1);
			}
		}

	}
	/**
	 * 删除当前记录
	 */
	public void delCurrentRecord() {
		// no record to delete when the list is empty
		if (index < 0 || index >= parserList.size()) {
			return;
		}
		// A record without WeightID yields an empty string, so no request is sent.
		String weightId = parserList.getJSONObject(index).optString("WeightID", "");
		if(StringUtils.isNotEmpty(weightId)){
			HttpUtils httpPost=new HttpUtils();
			RequestParams params=new RequestParams();
			params.addBodyParameter("MSGID", "HBLE_DELWEIGHTHISTORY");
			params.addBodyParameter("SESSIONID", Info.sessionId);
			params.addBodyParameter("WEIGHTID", weightId);
			// Sends the message id, session and record id as POST body parameters to the server
			// root, not as URL query parameters.
			httpPost.send(HttpRequest.HttpMethod.POST,"http://www.weightserver.example:8033/",params ,new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException error, String msg) {
					Toast.makeText(mActivity, "网络错误", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onSuccess(ResponseInfo<String> data) {
					JSONObject json=JSONObject.fromObject(data.result);
					String status = json.getString("Status");
					if("Success".equals(status)){
						Toast.makeText(mActivity, "删除记录成功", Toast.LENGTH_SHORT).show();
						// Reloads everything through initData, which re-inflates the layout and
						// refetches. index keeps its old value.
						initData();
					}else if("Session_Invalid".equals(status)){
						// Unlike initData, these session statuses only show a message; they do not
						// broadcast "exit".
						Toast.makeText(mActivity, "会话过期", Toast.LENGTH_SHORT).show();
					}else if("Session_MultiLogin".equals(status)){
						Toast.makeText(mActivity, "该账号已在其它设备登录，请重新登录", Toast.LENGTH_SHORT).show();
					}else if("Weight_Invaild".equals(status)){
						Toast.makeText(mActivity, "无效体重记录，请刷新记录", Toast.LENGTH_SHORT).show();
					}else if("Weight_Last".equals(status)){
						Toast.makeText(mActivity, "初始体重不可删除", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(mActivity, "出现未知错误", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
	
	
	/**
	 *按钮点击事件
	 */
	class BtnClickListener implements View.OnClickListener{
		
		@Override
		public void onClick(View v) {
			// Both buttons share this listener class and are told apart by view id.
			switch (v.getId()) {
			case R.id.del_record:
				delCurrentRecord();
				break;
			case R.id.add_record:
				// Opens WeightActivity; this pager does not refresh itself when that screen
				// closes.
				Intent intent=new Intent(mActivity,WeightActivity.class);
				mActivity.startActivity(intent);
				break;
			}
			
		}
		
	}
}
