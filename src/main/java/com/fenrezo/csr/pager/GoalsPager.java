/*
 * Goals page: initData inflates its layout into the inherited content container, sets the title,
 * and sends an asynchronous GET tagged with the current session id. The callback parses the reply
 * as JSON and branches on its Status. On success it shows the day count and a month/day range
 * ending at the reply's Time. Either session error broadcasts an "exit" intent and finishes the
 * activity. A network failure or any other status only shows a toast.
 */
package com.fenrezo.csr.pager;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.util.CommonUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Calendar;
import java.util.Date;

import net.sf.json.JSONObject;

/**
 * 达标页面
 *
 */
public class GoalsPager extends BasePager {

    private TextView days;

    private TextView goalsTime;

    public GoalsPager(Activity activity) {
        super(activity);
    }

    @Override
    public void initData() {

        // A fresh view is inflated on every initData call, so the time label's text always starts
        // as the layout's own text before the reply is applied.
        View v = View.inflate(mActivity, R.layout.layout_goals, null);

        days = (TextView) v.findViewById(R.id.days);
        goalsTime = (TextView) v.findViewById(R.id.time);

        // Clears whatever an earlier call put in the container, so calling initData again swaps
        // the view instead of stacking a second one.
        content.removeAllViews();
        content.addView(v);

        // 显示标题
        title.setText("达标");

        HttpUtils httpGet = new HttpUtils();
        StringBuffer url = new StringBuffer("http://www.service.example:8033/?MSGID=HGETBLE_STEPHISTORY");
        // The request carries only the message id and Info.sessionId, which is appended unchanged
        // as a query value.
        url.append("&SESSIONID=");
        url.append(Info.sessionId);
        httpGet.send(HttpRequest.HttpMethod.GET, url.toString(), new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException error, String msg) {
                // Nothing is retried, and the days label keeps its layout text.
                Toast.makeText(mActivity, "网络错误，请检查网络", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> data) {
                // The whole body is parsed as one JSON object; Status decides which branch runs.
                JSONObject json = JSONObject.fromObject(data.result);
                Log.e("达标请求结果", json.toString());
                String status = json.getString("Status");
                if ("Success".equals(status)) {
                    JSONObject content = json.getJSONObject("Content");
                    int days = content.getInt("Days");
                    GoalsPager.this.days.setText(days + "");
                    // With zero or fewer days, no range is shown and the label is hidden but keeps
                    // its space in the layout.
                    if (days > 0) {
                        Date date = CommonUtils.time2Date(content.getString("Time"), "yyyy/MM/dd");
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        // Calendar.MONTH counts from 0, so 1 is added to get a calendar month
                        // number.
                        int endMonth = cal.get(Calendar.MONTH) + 1;
                        int endDay = cal.get(Calendar.DAY_OF_MONTH);
                        goalsTime.setVisibility(View.VISIBLE);
                        // Steps back Days days from Time, rolling over month ends. For example, 5
                        // days back from the 2nd of a month whose previous month has 31 days gives
                        // the 28th of that previous month.
                        cal.add(Calendar.DAY_OF_MONTH, -days);
                        int beforeMonth = cal.get(Calendar.MONTH) + 1;
                        int beforeDay = cal.get(Calendar.DAY_OF_MONTH);
                        // The label's own text sits between the start date and the end date.
                        String orignalText = goalsTime.getText().toString();
                        goalsTime.setText(beforeMonth + "月" + beforeDay + "日" + orignalText + endMonth + "月" + endDay + "日");
                    } else {
                        goalsTime.setVisibility(View.INVISIBLE);
                    }
                } else if ("Session_Invalid".equals(status)) {
                    Toast.makeText(mActivity, "会话过期", Toast.LENGTH_SHORT).show();
                    // Both session statuses broadcast the same "exit" action and then close this
                    // activity.
                    Intent intent = new Intent("exit");
                    mActivity.sendBroadcast(intent);
                    mActivity.finish();
                } else if ("Session_MultiLogin".equals(status)) {
                    Toast.makeText(mActivity, "该账号已在其它设备登录，请退出重新登录", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent("exit");
                    mActivity.sendBroadcast(intent);
                    mActivity.finish();
                } else {
                    Toast.makeText(mActivity, "出现未知错误", Toast.LENGTH_SHORT).show();
                }
            }

        });

    }
}
