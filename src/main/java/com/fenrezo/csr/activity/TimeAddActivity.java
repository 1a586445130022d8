/*
 * Adds a NoTroubleTime rule for the target whose id arrives in the targetId intent extra. The rule
 * has a start time chosen in a 24-hour time picker, an offset picked from the spinnername string
 * array, and the weekdays it applies to. save posts these with the session id. On Success it
 * stores the server's TimeID, with the same values, as a row in the local fenrezo database and
 * then closes. initView must run before initData, which attaches the adapter to the spinner that
 * initView looked up.
 */
package com.fenrezo.csr.activity;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.entity.NoTroubleTime;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.util.SharedPreferencesUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Calendar;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class TimeAddActivity extends Activity {

	private Spinner offset;
	private String[] mItems;
	private EditText startTime;
	private CheckBox monday;
	private CheckBox tuesday;
	private CheckBox wednesday;
	private CheckBox thursday;
	private CheckBox friday;
	private CheckBox saturday;
	private CheckBox sunday;
	/**
	 * Index into mItems of the chosen offset. It starts at 0, which matches the spinner's first
	 * item before any selection event arrives.
	 */
	private int currentSelectedId = 0;
	private String targetId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_add);

		initView();
		initData();
	}

	private void initData() {
		targetId = getIntent().getStringExtra("targetId");
		mItems = getResources().getStringArray(R.array.spinnername);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				TimeAddActivity.this, android.R.layout.simple_dropdown_item_1line,
				mItems);
		offset.setAdapter(adapter);
		offset.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the index is kept; save reads the item text through mItems.
				currentSelectedId = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}

		});
	}

	private void initView() {
		offset = (Spinner) findViewById(R.id.offset);
		startTime = (EditText) findViewById(R.id.start_time);
		monday = (CheckBox) findViewById(R.id.monday);
		tuesday = (CheckBox) findViewById(R.id.tuesday);
		wednesday = (CheckBox) findViewById(R.id.wednesday);
		thursday = (CheckBox) findViewById(R.id.thursday);
		friday = (CheckBox) findViewById(R.id.friday);
		saturday = (CheckBox) findViewById(R.id.saturday);
		sunday = (CheckBox) findViewById(R.id.sunday);
	}
	
	/**
	 * The picker opens on the current time, and its 24-hour flag matches the HH:mm text written
	 * back to the field.
	 */
	public void showTimePicker(View v){
		Calendar cal = Calendar.getInstance();
		new TimePickerDialog(TimeAddActivity.this, new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Hours and minutes are zero-padded to two digits, so 7 and 5 become "07:05" while
				// 14 and 30 become "14:30".
				String h;
				if(hourOfDay < 10){
					h = "0" + hourOfDay;
				}else {
					h = hourOfDay + "";
				}
				String s;
				if(minute < 10){
					s = "0" + minute;
				}else {
					s = minute + "";
				}
				startTime.setText(h + ":" + s);
			}
		},cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),true).show();
	}

	public void back(View v) {
		finish();
	}

	public void save(View v) {
		final String start = startTime.getText().toString();
		// The item text is sent as OFFSET and later parsed with Integer.parseInt, so every
		// spinnername entry must be an integer string.
		final String offsetHour = mItems[currentSelectedId];
		// Without a start time no request is sent and the screen stays open.
		if (StringUtils.isEmpty(start)) {
			Toast.makeText(TimeAddActivity.this, "请设置起始时间",
					Toast.LENGTH_SHORT).show();
		} else {
			HttpUtils httpPost = new HttpUtils();
			// 把数据发送到服务器
			RequestParams params = new RequestParams();
			params.addBodyParameter("MSGID", "HBLE_ADDFREETIME");
			params.addBodyParameter("SESSIONID", Info.sessionId);
			params.addBodyParameter("TARGETID", targetId);
			params.addBodyParameter("START", start);
			params.addBodyParameter("OFFSET", offsetHour);
			// validDay is called again in the success callback, so the stored week reflects the
			// checkboxes at that later moment.
			params.addBodyParameter("VALID", validDay());
			// 异步发送数据
			httpPost.send(HttpRequest.HttpMethod.POST, "http://server.example:8033/", params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> data) {
							JSONObject json = JSONObject.fromObject(data.result);
							String status = json.getString("Status");
							if ("Success".equals(status)) {
								JSONObject content = json
										.getJSONObject("Content");
								String timeId = content
										.getString("TimeID");
								// The mobile number comes from shared preferences; when none is
								// saved, the stored row uses the given default text.
								String mobile = SharedPreferencesUtil.getString(
										getApplicationContext(), "phoneNumber",
										"未知");
								DbUtils db = DbUtils.create(getApplicationContext(),
										"fenrezo");
								NoTroubleTime ntt = new NoTroubleTime();
								ntt.setMobile(mobile);
								ntt.setTargetId(targetId);
								ntt.setTimeID(timeId);
								ntt.setOffSet(Integer.parseInt(offsetHour));
								ntt.setOpen(true);
								ntt.setStartTime(start);
								ntt.setWeek(validDay());
								// A local save failure is only printed, and the screen still
								// closes because the server has already accepted the rule.
								try {
									db.save(ntt);
								} catch (DbException e) {
									e.printStackTrace();
								}
								finish();
							} else {
								// Every status other than Success, including the session errors,
								// gets the same generic failure toast.
								Toast.makeText(TimeAddActivity.this, "添加失败",
										Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							Toast.makeText(TimeAddActivity.this, "请求服务器失败",
									Toast.LENGTH_SHORT).show();
						}
					});
		}
	}

	/**
	 * @return 周几生效；格式：1：生效；0：未生效;
	 * 例如：1100000——表示周一、周二生效；周三至周日不生效
	 */
	private String validDay() {
		// Builds one character per day from Monday to Sunday, 1 for checked and 0 for unchecked.
		// Checking Monday and Wednesday yields "1010000", and the result always has seven
		// characters.
		StringBuffer valid = new StringBuffer();
		if (monday.isChecked()) {
			valid = valid.append("1");
		} else {
			valid = valid.append("0");
		}
		if (tuesday.isChecked()) {
			valid = valid.append("1");
		} else {
			valid = valid.append("0");
		}
		if (wednesday.isChecked()) {
			valid = valid.append("1");
		} else {
			valid = valid.append("0");
		}
		if (thursday.isChecked()) {
			valid = valid.append("1");
		} else {
			valid = valid.append("0");
		}
		if (friday.isChecked()) {
			valid = valid.append("1");
		} else {
			valid = valid.append("0");
		}
		if (saturday.isChecked()) {
			valid = valid.append("1");
		} else {
			valid = valid.append("0");
		}
		if (sunday.isChecked()) {
			valid = valid.append("1");
		} else {
			valid = valid.append("0");
		}
		return valid.toString();
	}
	
	public void cancel(View v){
		finish();
	}
}
