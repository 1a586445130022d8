/*
 * Shows one day's activity records as hourly bars. The intent carries the raw records (tepList),
 * the day's totals (today) and the position of the tapped record. initData groups the records into
 * hourly buckets that sum steps, distance and active minutes, and fills mMonths with the hour
 * labels and yValues with the step totals. setData draws a bar for each bucket. The bar index
 * equals the bucket's index in dataList, so the selection callback can use the bar's x index
 * directly to show that hour's figures.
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

import com.fenrezo.csr.R;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

/**
 * 用户页面活动详情
 */
public class TodayDetailActivity extends DemoBase implements
		OnChartValueSelectedListener {

	private TextView currentStep;// 当前步数
	private TextView currentTime;// 当前活动时间，单位：分钟
	private TextView currentLengend;// 当前距离，单位：米

	private TextView runTime;// 跑步时间
	private TextView walkTime;// 行走时间
	private TextView totaTime;// 活动时间，单位：分钟

	private TextView lengend;// 距离
	private TextView steps;// 步数
	private TextView energy;// 卡路里
	private TextView title;// 标题
	protected BarChart mChart;// 柱状图
	/**
	 * Bucket index of the hour that holds the record at position. It sets the first title and the
	 * bar highlighted when the chart is built.
	 */
	private int index = 0;// 在柱状图中的索引号
	/**
	 * Parallel to mMonths: entry i is the step total of bucket i in dataList.
	 */
	private float[] yValues;// y轴数据，当前步数
	private Typeface mTf;

	/**
	 * Must be a valid index into todayList, because initData reads that record.
	 */
	private int position; // 选中记录在列表中的位置

	/**
	 * Each map holds "time" ("HH:00"), "step", "lengend" (distance) and "period" (minutes) as
	 * Integers. Buckets are kept in the order their hour first appears.
	 */
	private List<Map<String, Object>> dataList;// 按小时汇总的数据
	private JSONArray todayList;// 当天的各条活动记录
	private JSONObject today;// 保存今天的所有数据

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.today_detail);

		mChart = (BarChart) findViewById(R.id.chart1);
		mChart.setOnChartValueSelectedListener(this);
		mChart.setDrawBarShadow(false);
		mChart.setDrawValueAboveBar(true);
		mChart.setDescription("");
		mChart.setPinchZoom(false);// 禁止缩放
		mChart.setDrawGridBackground(false);// 背景网格

		mTf = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");

		XAxis xAxis = mChart.getXAxis();// X轴
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTypeface(mTf);
		xAxis.setTextColor(Color.rgb(255, 255, 255));
		xAxis.setDrawGridLines(false);// 设置函数设置X轴方向上是否有网格线
		xAxis.setSpaceBetweenLabels(2);
		
		Legend l = mChart.getLegend();// 图例
		l.setEnabled(false);
		
		mChart.getAxisRight().setEnabled(false);
		mChart.getAxisLeft().setEnabled(false);
		// The left axis is hidden, but its minimum of 0 keeps bars starting from zero height.
		mChart.getAxisLeft().setAxisMinValue(0f);

		currentStep = (TextView) findViewById(R.id.tv_current_step);// 当前步数
		currentTime = (TextView) findViewById(R.id.tv_current_time);// 当前运动时间
		currentLengend = (TextView) findViewById(R.id.tv_current_lengend);// 当前移动距离
		runTime = (TextView) findViewById(R.id.tv_run_time);// 跑步时间
		walkTime = (TextView) findViewById(R.id.tv_walk_time);// 行走时间
		totaTime = (TextView) findViewById(R.id.tv_time);// 运动时间
		energy = (TextView) findViewById(R.id.tv_energy);// 卡路里值
		lengend = (TextView) findViewById(R.id.tv_lengend);// 总距离
		steps = (TextView) findViewById(R.id.tv_steps);// 总步数
		title = (TextView) findViewById(R.id.title);
		initData();
		// initData already ends with showData, so this second call finds chart data present and
		// takes the branch in setData that replaces the entries.
		showData();
	}

	// 初始化数据
	private void initData() {
		position = getIntent().getIntExtra("position", 0);
		String data = getIntent().getStringExtra("tepList");
		todayList = JSONArray.fromObject(data);
		today = JSONObject.fromObject(getIntent().getStringExtra("today"));
		dataList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < todayList.size(); i++) {
			boolean flag = false;
			JSONObject item = todayList.getJSONObject(i);
			JSONObject pos = item.getJSONObject("Pos");
			// The first two characters of Time give the hour, so "08:10-08:25" falls into bucket
			// "08:00".
			String time = item.getString("Time").substring(0, 2) + ":00";
			int tempTime = getTime(item.getString("Time"));
			// Searches the existing buckets in order. A matching hour adds this record's step,
			// distance and minutes to that bucket; otherwise a new bucket is added below.
			for (Map<String, Object> m : dataList) {
				String t = (String) m.get("time");
				if (StringUtils.isNotEmpty(t) && t.equals(time)) {
					m.put("step", (Integer) m.get("step") + pos.getInt("Step"));
					m.put("lengend",(Integer) m.get("lengend")+ pos.getInt("Distance"));
					m.put("period", (Integer) m.get("period") + tempTime);
					flag = true;
					break;
				}
			}
			if (!flag) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("time", time);
				map.put("step", pos.getInt("Step"));
				map.put("lengend", pos.getInt("Distance"));
				map.put("period", tempTime);
				dataList.add(map);
			}
		}
		mMonths = new String[dataList.size()];// 将xAxis数据初始化
		yValues = new float[dataList.size()];// 将Y数据初始化
		for (int i = 0; i < dataList.size(); i++) {
			Map<String, Object> map = dataList.get(i);
			mMonths[i] = (String) map.get("time");
			yValues[i] = (Integer) map.get("step") + 0f;
		}
		// Every record produced a bucket, so the tapped record's hour is always found and index
		// points at its bar.
		JSONObject p = todayList.getJSONObject(position);
		String time = p.getString("Time").substring(0, 2) + ":00";
		for (int i = 0; i < dataList.size(); i++) {
			if (time.equals(dataList.get(i).get("time"))) {
				index = i;
				break;
			}
		}
		initView();
		showData();
	}

	// 计算两个时间相减，获得时间差，单位：分钟
	private int getTime(String time) {
		// Expects "HH:mm-HH:mm" and reads only the minute parts. "08:10-08:25" gives 15, and
		// "08:50-09:10" takes the else branch and gives 10 + 60 - 50 = 20. Hours are ignored, so
		// the result is always between 0 and 59.
		String[] t = time.split("-");
		String beforeTem = t[0].split(":")[1];
		String behindTem = t[1].split(":")[1];
		int before = Integer.parseInt(beforeTem);
		int behind = Integer.parseInt(behindTem);
		int minutes;
		if (behind >= before) {
			minutes = behind - before;
		} else {
			// 隔了一个小时
			minutes = behind + 60 - before;
		}
		return minutes;
	}

	// 显示数据
	private void showData() {
		int count = mMonths.length;// 数据点个数
		int mount = mMonths.length;
		// The largest hourly step total is passed to the chart as the visible-value limit and to
		// setData as its range argument.
		int maxValue = getMaxSteps(dataList);
		mChart.setMaxVisibleValueCount(maxValue);// 数据峰值
		setData(count, maxValue, mount);
	}

	// 获得最大步数
	private int getMaxSteps(List<Map<String, Object>> dataList) {
		// Returns 0 for an empty list.
		int maxStep = 0;
		for (Map<String, Object> map : dataList) {
			int step = (Integer) map.get("step");
			if (step > maxStep) {
				maxStep = step;
			}
		}
		return maxStep;
	}

	// 解析日期 2015-10-09 解析 10-09
	protected String getParserDate(String date) {
		// The date needs at least five characters; a shorter one makes substring throw.
		return date.substring(5);
	}

	// 初始化控件显示
	private void initView() {
		// Fills the day totals from the today object's keys and the current-hour figures from the
		// bucket at index. The list must not be empty.
		String hour = mMonths[index];
		title.setText(hour + "活动记录");

		steps.setText(today.getString("Step"));
		lengend.setText(today.getString("Distance"));
		energy.setText(today.getString("Calorific"));
		totaTime.setText(today.getString("Total"));
		walkTime.setText(today.getString("Walk"));
		runTime.setText(today.getString("Run"));

		System.out.println("索引：" + index);

		Map<String, Object> map = dataList.get(index);
		currentStep.setText((Integer) map.get("step") + "");
		currentTime.setText((Integer) map.get("period") + "");
		currentLengend.setText((Integer) map.get("lengend") + "");
	}

	// 绘制图表
	private void setData(int count, float range, int mount) {
		ArrayList<String> xVals = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			// count equals mount here, so each label is simply mMonths[i].
			xVals.add(mMonths[i % mount]);
		}
		ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();// 柱状图数据点
		for (int i = 0; i < count; i++) {
			BarEntry entry = new BarEntry(yValues[i], i);
			yVals1.add(entry);
		}
		//BarDataSet形成统计图的柱形图
		if (mChart.getData() != null && mChart.getData().getDataSetCount() > 0) {// 已经有数据了
			BarDataSet set1 = (BarDataSet) mChart.getData().getDataSetByIndex(0);
			set1.setYVals(yVals1);
			mChart.notifyDataSetChanged();
		} else {
			BarDataSet set1 = new BarDataSet(yVals1, "Data Set");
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
			mChart.highlightValue(index, 0);// 高亮第index个数据，显示数据
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
		if (e ==  null)
			return;
		Log.i("index", String.valueOf(e.getXIndex()));
		Log.i("bottom", String.valueOf(e.getVal()));

		// The bar's x index is the bucket index in dataList. This local variable shadows the
		// field, so the field index keeps its first value.
		int index = e.getXIndex();
		String hour = mMonths[index];
		title.setText(hour + "活动记录");

		Map<String, Object> map = dataList.get(index);
		currentStep.setText((Integer) map.get("step") + "");
		currentTime.setText((Integer) map.get("period") + "");
		currentLengend.setText((Integer) map.get("lengend") + "");

	}

	@Override
	public void onNothingSelected() {
	}

	public void back(View v) {
		finish();
	}
}
