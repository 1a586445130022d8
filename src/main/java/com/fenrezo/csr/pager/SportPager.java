/*
 * Shows today's activity: a circular step counter, the day's maximum steps, and a list of activity
 * entries. initData builds the layout and then requests today's data for targetId. A successful
 * reply fills the progress view and replaces todayList. It then appends one extra entry that holds
 * the reply's distance and step totals, and the adapter draws it as the last row. Tapping that
 * last row opens the history screen. Any other row opens the detail screen with the raw list from
 * the stored reply, the Today object and the row position. Session and target errors exit the host
 * activity.
 */
package com.fenrezo.csr.pager;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.activity.HistoryActivity;
import com.fenrezo.csr.activity.TodayDetailActivity;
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

/**
 * 运动Page
 */
public class SportPager extends BasePager {
	private ListView list;
	private NoticeAdapter mNoticeAdapter;
	private DashedCircularProgress progress;
	private TextView maxStep;
	private TextView steps;
	/**
	 * todayList starts empty, so the adapter shows no rows and no clicks are possible before a
	 * successful reply.
	 */
	private JSONArray todayList = new JSONArray();
	private String targetId;
	/**
	 * The raw reply text is kept so the click handler can re-parse the server's own TodayList,
	 * without the appended totals entry.
	 */
	private String orginalResult = null;
	private JSONObject today = new JSONObject();

	public SportPager(Activity activity) {
		super(activity);
	}

	/**
	 * Only this constructor sets targetId; the one-argument form leaves it null.
	 */
	public SportPager(Activity activity, String targetId) {
		this(activity);
		this.targetId = targetId;
	}

	@Override
	public void initData() {
		// initView runs before the title is set and the request is sent, so progress, maxStep and
		// the adapter exist when onSuccess uses them.
		initView();
		title.setText("今日活动");
		HttpUtils httpGet = new HttpUtils();
		StringBuffer url = new StringBuffer("http://www.tracker.example:8033/?MSGID=");
		url.append("HGETBLE_TODAY");
		url.append("&SESSIONID=");
		url.append(Info.sessionId);
		url.append("&TARGETID=");
		// TARGETID selects whose data is requested.
		url.append(targetId);
		url.append("&temp=");
		url.append(new Date().getTime());
		httpGet.send(HttpRequest.HttpMethod.GET, url.toString(),
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(mActivity, "网络错误", Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> data) {
						JSONObject json = JSONObject.fromObject(data.result);
						System.out.println("计步请求返回数据："+json.toString());
						String status = json.getString("Status");
						if ("Success".equals(status)) {
							JSONObject content = json.getJSONObject("Content");
							int max = content.getInt("MaxStep");
							int step = content.getInt("CurrentStep");
							// Setting the value calls the change listener from initView, which
							// writes the integer part into steps.
							progress.setValue(step);
							maxStep.setText("最高" + max + "步");
							todayList = content.getJSONArray("TodayList");

							// The appended entry uses SportType 3, so getView draws it with the
							// totals text. Calorific is fixed at 0, so its row shows zero
							// calories.
							JSONObject week = new JSONObject();
							week.put("Time", "");
							week.put("SportType", 3);
							JSONObject pos = new JSONObject();
							pos.put("Distance", content.getInt("Distance"));
							pos.put("Step", content.getInt("Step"));
							pos.put("Calorific", 0);
							week.put("Pos", pos);

							// The appended entry is always last; the click handler depends on this
							// when it sends the last position to the history screen.
							todayList.add(week);
							orginalResult = data.result;
							today = content.getJSONObject("Today");

							// 通知更新,重绘item
							mNoticeAdapter.notifyDataSetChanged();
						} else if ("Session_Invalid".equals(status)) {
							Toast.makeText(mActivity, "会话过期",
									Toast.LENGTH_SHORT).show();
							Intent intent = new Intent("exit");
							mActivity.sendBroadcast(intent);
							mActivity.finish();
						} else if ("Session_MultiLogin".equals(status)) {
							Toast.makeText(mActivity, "账号已在其它设备登录",
									Toast.LENGTH_SHORT).show();
							Intent intent = new Intent("exit");
							mActivity.sendBroadcast(intent);
							mActivity.finish();
						} else if ("Target_Invalid".equals(status)) {
							Toast.makeText(mActivity, "目标无效", Toast.LENGTH_SHORT)
									.show();
							Intent intent = new Intent("exit");
							mActivity.sendBroadcast(intent);
							mActivity.finish();
						} else {
							Toast.makeText(mActivity, "出现未知错误",
									Toast.LENGTH_SHORT).show();
						}
					}
				});

	}

	private void initView() {
		// 添加布局
		View v = View.inflate(mActivity, R.layout.layout_sport, null);
		maxStep = (TextView) v.findViewById(R.id.max);
		steps = (TextView) v.findViewById(R.id.steps);
		progress = (DashedCircularProgress) v.findViewById(R.id.simple);
		// Converts each float value to an int and shows it as text, so the number follows the
		// progress view's updates.
		progress.setOnValueChangeListener(new DashedCircularProgress.OnValueChangeListener() {

			@Override
			public void onValueChange(float value) {
				int v = (int) value;
				steps.setText(String.valueOf(v));
			}
		});
		progress.setValue(0);
		list = (ListView) v.findViewById(R.id.lv_notice);
		mNoticeAdapter = new NoticeAdapter();
		list.setAdapter(mNoticeAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The last position is the appended totals entry, so it opens history for the same
				// targetId.
				if (position == todayList.size() - 1) {
					Intent intent = new Intent(mActivity, HistoryActivity.class);
					intent.putExtra("targetId", targetId);
					mActivity.startActivity(intent);
				} else {
					// The list sent to the detail screen comes from the raw reply, so it lacks the
					// appended entry. Every position below the last one is therefore a valid index
					// into it.
					JSONObject json = JSONObject.fromObject(orginalResult)
							.getJSONObject("Content");

					Intent intent = new Intent(mActivity,
							TodayDetailActivity.class);
					intent.putExtra("today", today.toString());
					intent.putExtra("position", position);
					intent.putExtra("tepList", json.getJSONArray("TodayList")
							.toString());
					mActivity.startActivity(intent);
				}
			}
		});
		content.removeAllViews();
		content.addView(v);
	}

	/**
	 * Shows the rows of todayList, the field that onSuccess replaces, so a data change only needs
	 * notifyDataSetChanged.
	 */
	class NoticeAdapter extends BaseAdapter {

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
			ViewHolder vh;
			JSONObject json = getItem(position);
			JSONObject pos = json.getJSONObject("Pos");
			// A recycled row reuses the ViewHolder in its tag and skips inflating and looking up
			// views again.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = View.inflate(mActivity, R.layout.notice_item,
						null);
				vh.title = (TextView) convertView.findViewById(R.id.tv_title);
				vh.des = (TextView) convertView.findViewById(R.id.tv_des);

				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			StringBuffer sbTitle = new StringBuffer();
			// SportType 2 is shown as running and 1 as walking, each with its time, steps and
			// meters. Type 3 is the weekly totals entry, with no time. Any other type shows the
			// no-activity text, and Pos is not read for it.
			if (json.getInt("SportType") == 2) {
				sbTitle.append(json.getString("Time"));
				sbTitle.append("跑了");
				sbTitle.append(pos.getInt("Step") + "步");
				sbTitle.append("," + pos.getInt("Distance") + "米");
			} else if (json.getInt("SportType") == 1) {
				sbTitle.append(json.getString("Time"));
				sbTitle.append("走了");
				sbTitle.append(pos.getInt("Step") + "步");
				sbTitle.append("," + pos.getInt("Distance") + "米");
			} else if (json.getInt("SportType") == 3) {
				sbTitle.append("上周共运动了");
				sbTitle.append(pos.getInt("Step") + "步");
				sbTitle.append("," + pos.getInt("Distance") + "米");
			} else {
				sbTitle.append("静止，没有运动");
			}

			vh.title.setText(sbTitle.toString());
			// The calorie line is shown for every type, so each entry needs Pos with a Calorific
			// value.
			vh.des.setText("消耗了" + pos.getInt("Calorific") + "卡路里能量");
			return convertView;
		}

		class ViewHolder {
			TextView title;
			TextView des;
		}
	}
}
