/*
 * Edits one quiet period (do-not-disturb time) identified by the targetId and timeId passed in the
 * intent: a start time, an hour offset picked from a spinner, and seven weekday check boxes.
 * initView must run before initData, because initData fills those widgets from the first matching
 * NoTroubleTime row in the local "fenrezo" database. save posts the edited values to the server.
 * Only when the reply's Status is "Success" does it write the same values back to that local row
 * and close the screen. The weekday string uses one character per day from Monday to Sunday, and
 * validDay and setValidDay share that layout.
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
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Calendar;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 免打扰期编辑，系统设置免打扰期编辑，设备免打扰期编辑
 */
public class TimeDetailActivity extends Activity {

    /**
     * Holds the start time as "HH:mm" text, written by the time picker and sent unchanged as
     * START.
     */
    private EditText startTime;// 起始时间
    private String[] mItems;// 偏移量数组
    private Spinner offset;// 偏移量控件
    private CheckBox monday, tuesday, wednesday, thursday, friday, saturday,
            sunday;// 周一到周日
    /**
     * Index into mItems used by save. The spinner listener updates it, and it stays 0 if the user
     * never picks an item.
     */
    private int currentSelectedId = 0;// 当前选择的位置
    /**
     * Both come from the intent and, with the stored phone number, identify the row to read and
     * update. They are also sent as TARGETID and TIMEID.
     */
    private String timeId, targetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_edit);
        initView();
        initData();
    }

    /**
     * Sets up the spinner before loading the record, because restoring a saved offset calls
     * setSelection on that spinner.
     */
    private void initData() {
        // 得到从上一个Activity传过来的数据,targetId,timeId
        targetId = getIntent().getStringExtra("targetId");
        timeId = getIntent().getStringExtra("timeId");
        // 初始化偏移量
        mItems = getResources().getStringArray(R.array.spinnername);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, mItems);
        offset.setAdapter(adapter);
        offset.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                currentSelectedId = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 从数据库中获得信息，设置偏移量，起始时间，有效日期
        String mobile = SharedPreferencesUtil.getString(getApplicationContext(), "phoneNumber", "未知");
        DbUtils db = DbUtils.create(getApplicationContext(), "fenrezo");
        try {
            List<NoTroubleTime> nttList = db.findAll(Selector.from(NoTroubleTime.class).where("mobile", "=", mobile).and("targetId", "=", targetId).and("timeID", "=", timeId));
            // With no matching row the widgets keep their layout defaults, and save still sends a
            // request.
            if (nttList != null && nttList.size() > 0) {
                NoTroubleTime ntt = nttList.get(0);
                startTime.setText(ntt.getStartTime());
                // The spinner position is the stored offset minus one, so a stored offset of 1
                // selects the first item.
                offset.setSelection(ntt.getOffSet() - 1);
                setValidDay(ntt.getWeek());
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    // 设置日期选项
    private void setValidDay(String week) {
        // Reads the first seven characters in order: index 0 is Monday and index 6 (the else
        // branch) is Sunday. For example, "1000001" checks only Monday and Sunday.
        for (int i = 0; i < 7; i++) {
            char s = week.charAt(i);
            if (i == 0) {
                setWeekChecked(monday, s);
            } else if (i == 1) {
                setWeekChecked(tuesday, s);
            } else if (i == 2) {
                setWeekChecked(wednesday, s);
            } else if (i == 3) {
                setWeekChecked(thursday, s);
            } else if (i == 4) {
                setWeekChecked(friday, s);
            } else if (i == 5) {
                setWeekChecked(saturday, s);
            } else {
                setWeekChecked(sunday, s);
            }
        }
    }

    // 设置是星期几
    private void setWeekChecked(CheckBox checkBox, char s) {
        // Only '0' unchecks the box; any other character checks it.
        if (s == '0') {
            checkBox.setChecked(false);
        } else {
            checkBox.setChecked(true);
        }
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

    // 弹出时间选择框
    public void showTimePicker(View v) {
        // The 24-hour dialog opens at the current time, not at the time already in the field.
        final Calendar cal = Calendar.getInstance();
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                String h;
                // Pads hour and minute to two digits, so 9 h 5 min becomes "09:05", matching the
                // stored start-time format.
                if (hourOfDay < 10) {
                    h = "0" + hourOfDay;
                } else {
                    h = hourOfDay + "";
                }
                String s;
                if (minute < 10) {
                    s = "0" + minute;
                } else {
                    s = minute + "";
                }
                startTime.setText(h + ":" + s);
            }
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
    }

    public void back(View v) {
        finish();
    }

    // 修改
    public void save(View v) {
        final String start = startTime.getText().toString();
        // Uses the spinner item's own text as the offset sent to the server.
        final String offsetHour = mItems[currentSelectedId];
        // An empty start time only shows a toast; no request is sent and nothing is saved.
        if (StringUtils.isEmpty(start)) {
            Toast.makeText(this, "请设置起始时间", Toast.LENGTH_SHORT).show();
        } else {
            HttpUtils http = new HttpUtils();
            RequestParams params = new RequestParams();
            params.addBodyParameter("MSGID", "HBLE_UPDATEFREETIME");
            params.addBodyParameter("SESSIONID", Info.sessionId);
            params.addBodyParameter("TARGETID", targetId);
            params.addBodyParameter("TIMEID", timeId);
            params.addBodyParameter("START", start);
            params.addBodyParameter("OFFSET", offsetHour);
            // VALID is the seven-character Monday-to-Sunday string from validDay.
            params.addBodyParameter("VALID", validDay());
            http.send(HttpRequest.HttpMethod.POST, "http://server.example:8033/", params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> data) {
                    JSONObject json = JSONObject.fromObject(data.result);
                    System.out.println("修改请求：" + json.toString());
                    String status = json.getString("Status");
                    // The local row is changed only after the server accepts the edit, so a
                    // rejected request leaves the stored values as they were.
                    if ("Success".equals(status)) {
                        // 从手机本地获得手机号，并修改对应的值
                        String mobile = SharedPreferencesUtil.getString(getApplicationContext(), "phoneNumber", "未知");
                        DbUtils db = DbUtils.create(getApplicationContext(), "fenrezo");
                        try {
                            List<NoTroubleTime> list = db.findAll(Selector.from(NoTroubleTime.class).where("mobile", "=", mobile).and("targetId", "=", targetId).and("timeID", "=", timeId));
                            if (list != null && list.size() > 0) {
                                NoTroubleTime ntt = list.get(0);
                                // Parses the spinner text as an integer, so each spinner item must
                                // be numeric text for this update to succeed.
                                ntt.setOffSet(Integer.parseInt(offsetHour));
                                // Saving always marks the period as open, whatever its earlier
                                // state was.
                                ntt.setOpen(true);
                                ntt.setStartTime(start);
                                // validDay is rebuilt from the check boxes here, giving the same
                                // string that was sent as VALID.
                                ntt.setWeek(validDay());
                                db.update(ntt);
                            }
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        // Closes the screen after a successful reply even if the local lookup
                        // found no row or the update threw.
                        finish();
                    } else {
                        Toast.makeText(TimeDetailActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    Toast.makeText(TimeDetailActivity.this, "请求服务器失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Builds one character per day from Monday to Sunday, '1' for checked and '0' for unchecked.
     * For example, only Saturday and Sunday checked gives "0000011", which setValidDay reads back
     * the same way.
     */
    private String validDay() {
        StringBuffer valid = new StringBuffer();
        if (monday.isChecked()) {
            valid.append("1");
        } else {
            valid.append("0");
        }
        if (tuesday.isChecked()) {
            valid.append("1");
        } else {
            valid.append("0");
        }
        if (wednesday.isChecked()) {
            valid.append("1");
        } else {
            valid.append("0");
        }
        if (thursday.isChecked()) {
            valid.append("1");
        } else {
            valid.append("0");
        }
        if (friday.isChecked()) {
            valid.append("1");
        } else {
            valid.append("0");
        }
        if (saturday.isChecked()) {
            valid.append("1");
        } else {
            valid.append("0");
        }
        if (sunday.isChecked()) {
            valid.append("1");
        } else {
            valid.append("0");
        }
        return valid.toString();
    }

    public void cancel(View v) {
        finish();
    }
}
