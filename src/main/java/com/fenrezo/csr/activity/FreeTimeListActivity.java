/*
 * Shows the do-not-disturb time slots of one target, named by the "targetId" intent extra, and
 * keeps them in step with the server and a local SQLite cache. On create it sends a GET for the
 * slot list; on success it replaces the cached rows for the current phone number and target and
 * refills dataList. onResume reloads dataList from the cache, so the list first shows cached rows
 * until the network reply arrives. A tap opens the slot's detail screen, a long press confirms and
 * POSTs a deletion, and a switch toggle POSTs the new on/off state. The database and dataList
 * change only after the server answers "Success". dataList is shared by the adapter, the network
 * callbacks and the database helpers.
 */
package com.fenrezo.csr.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.entity.NoTroubleTime;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.service.user.FreeTimeService;
import com.fenrezo.csr.util.CommonUtils;
import com.fenrezo.csr.util.JsonUtil;
import com.fenrezo.csr.util.SharedPreferencesUtil;
import com.fenrezo.csr.util.StatusCode;
import com.fenrezo.csr.widget.CheckSwitchButton;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 防打扰时间段
 */
@SuppressLint("HandlerLeak") public class FreeTimeListActivity extends Activity
{
	private ListView lv;
	private MyAdapter mAdapter;
    private Handler timehandler;
    /**
     * Backs the adapter. The initData callback, updateData and delItemInDb all change it, and each
     * then calls notifyDataSetChanged.
     */
    private List<NoTroubleTime> dataList;
    /**
     * Read once from the intent. It goes into every request and database query and is passed on to
     * the detail and add screens.
     */
    private String targetId;

	/**
	 * initView must run before initData, because initData sets the adapter on lv. initData must
	 * create mAdapter before onResume calls updateData, which uses it.
	 */
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dotdisturbtime);
		initView();
		initData();
		initListener();
	}

	private void initListener()
	{
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            // Passes the tapped row's timeId along with targetId, so the detail screen can find
            // the same slot.
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent(FreeTimeListActivity.this, TimeDetailActivity.class);
                intent.putExtra("targetId", targetId);
                intent.putExtra("timeId", dataList.get(position).getTimeID());
                startActivity(intent);
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {

            // Returning true consumes the long press, so the plain item click does not also fire.
            @Override public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
            {
                AlertDialog dialog = new AlertDialog.Builder(FreeTimeListActivity.this).setTitle("修改勿扰时间").setMessage("确定删除该条数据？").setPositiveButton("确定", new DialogInterface.OnClickListener()
                {

                    // The server delete comes first. The local row and list entry are removed only
                    // when the reply's Status is "Success".
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        // 请求服务器删除相应的时间段
                        RequestParams params = new RequestParams();
                        params.addBodyParameter("MSGID", "HBLE_DELFREETIME");
                        params.addBodyParameter("SESSIONID", Info.sessionId);
                        params.addBodyParameter("TARGETID", targetId);
                        params.addBodyParameter("TIMEID", dataList.get(position).getTimeID());

                        HttpUtils httpPost = new HttpUtils();
                        httpPost.send(HttpRequest.HttpMethod.POST, "http://www.csr-server.example:8033/", params, new RequestCallBack<String>()
                        {

                            @Override public void onSuccess(ResponseInfo<String> data)
                            {
                                String status = JSONObject.fromObject(data.result).getString("Status");
                                if ("Success".equals(status))
                                {
                                    // position is the index captured when the long press happened.
                                    delItemInDb(position, targetId, dataList.get(position).getTimeID());
                                } else
                                {
                                    Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override public void onFailure(HttpException error, String message)
                            {
                                Toast.makeText(getApplicationContext(), "请求服务器失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener()
                {

                    // Left empty: the dialog dismisses itself and nothing is deleted.
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                    }
                }).create();
                dialog.show();
                return true;
            }
        });
	}

	/**
	 * Builds the GET URL by hand from MSGID, SESSIONID and TARGETID query parameters. The "tem"
	 * parameter holds the current time as yyyyMMddHHmmss, so the URL differs from one call to the
	 * next.
	 */
	private void initData()
	{
        targetId = getIntent().getStringExtra("targetId");
        dataList = new ArrayList<NoTroubleTime>();
        // 请求服务器获取数据
        HttpUtils httpGet = new HttpUtils();

        StringBuffer urlBuffer = new StringBuffer("http://www.csr-server.example:8033/");
        urlBuffer.append("?MSGID=");
        urlBuffer.append("HGETBLE_FREETIMELIST");

        urlBuffer.append("&SESSIONID=");
        urlBuffer.append(Info.sessionId);

        urlBuffer.append("&TARGETID=");
        urlBuffer.append(targetId);
        urlBuffer.append("&tem=");
        urlBuffer.append(CommonUtils.time2String(new Date(), "yyyyMMddHHmmss"));

		httpGet.send(HttpRequest.HttpMethod.GET, urlBuffer.toString(), new RequestCallBack<String>()
		{

			@Override public void onSuccess(ResponseInfo<String> data)
			{
				JSONObject json = JSONObject.fromObject(data.result);
				String status = json.getString("Status");
				System.out.println("请求返回数据：" + json.toString());
				if ("Success".equals(status))
				{
                    // Cleared only on success. On failure the rows loaded from the cache stay on
                    // screen.
                    dataList.clear();

					// 清除数据库中该目标的旧时间段
					DbUtils db = DbUtils.create(getApplicationContext(), "fenrezo");

                    // Cache rows are keyed by this phone number plus targetId. If no number is
                    // saved, the default string is used as the key.
                    String mobile = SharedPreferencesUtil.getString(getApplicationContext(), "phoneNumber", "未知");

                    try
                    {
                        // Drops every cached slot for this user and target before saving the fresh
                        // ones, so slots removed on the server also disappear locally. A failed
                        // delete is only logged, and saving continues.
                        db.delete(NoTroubleTime.class, WhereBuilder.b("mobile", "=", mobile).and("targetId", "=", targetId));
                    } catch (DbException e1)
                    {
                        e1.printStackTrace();
                    }

					// Tests the raw JSON text for "TimeID" to decide whether any slots came back.
					// Without it, the list stays empty and the cache stays cleared.
					if (json.toString().contains("TimeID"))
					{
						JSONArray timeList = json.getJSONObject("Content").getJSONArray("TimeList");
						for (int i = 0; i < timeList.size(); i++)
						{
							JSONObject item = timeList.getJSONObject(i);
                            NoTroubleTime ntt = new NoTroubleTime();

                            ntt.setMobile(mobile);
                            ntt.setTargetId(targetId);
                            ntt.setTimeID(item.getString("TimeID"));
                            ntt.setStartTime(item.getString("Start"));
                            ntt.setWeek(item.getString("Valid"));
                            // Offset is added to the start hour by getContent, so it is treated as
                            // a number of hours.
                            ntt.setOffSet(item.getInt("Offset"));
                            // An Open value of 1 maps to true; any other value maps to false.
                            ntt.setOpen(item.getInt("Open") == 1 ? true : false);
                            dataList.add(ntt);
							
							try
							{
								// Each slot is saved on its own. If a save fails, it is logged and
								// the slot still shows in the list.
								db.save(ntt);
							} catch (DbException e)
							{
								e.printStackTrace();
							}
						}
					}
					mAdapter.notifyDataSetChanged();
				} else
				{
					Toast.makeText(FreeTimeListActivity.this, "获取时间列表失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override public void onFailure(HttpException error, String msg)
			{
				Toast.makeText(FreeTimeListActivity.this, "服务器连接错误", Toast.LENGTH_SHORT).show();
			}
		});
		// The adapter is created after the request is sent but before any callback or onResume can
		// call notifyDataSetChanged on it.
		mAdapter = new MyAdapter();
		lv.setAdapter(mAdapter);
	}

    /**
     * 更新当前用户有关某宝贝的指定时间段防打扰开关状态
     * 
     * @param isChecked
     *            开关状态
     * @param mobile
     *            手机号
     * @param targetId
     *            宝贝Id
     * @param timeID
     *            时间Id
     */
    private void updateSwitchInDb(boolean isChecked, String mobile, String targetId, String timeID)
    {
        // Looks up the row by mobile, targetId and timeId and updates only the first match. If
        // there is no match, nothing changes.
        DbUtils db = DbUtils.create(getApplicationContext(), "fenrezo");
        List<NoTroubleTime> list;
        try
        {
            list = db.findAll(Selector.from(NoTroubleTime.class).where("mobile", "=", mobile).and("targetId", "=", targetId).and("timeId", "=", timeID));
            if (list != null && list.size() > 0)
            {
                NoTroubleTime ntt = list.get(0);
                ntt.setOpen(isChecked);
                db.update(ntt);
            }
        } catch (DbException e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Maps four StatusCode values to toasts. Any other code, Success included, is ignored.
	 */
	private void handler()
	{
        timehandler = new Handler()
        {

            @Override public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                switch (msg.what)
                {
                    case StatusCode.Session_MultiLogin:
                        Toast.makeText(FreeTimeListActivity.this, "重复登录", Toast.LENGTH_SHORT).show();
                        break;
                    case StatusCode.Session_Invalid:
                        Toast.makeText(FreeTimeListActivity.this, "会话超时无效或者从未生成过", Toast.LENGTH_SHORT).show();
                        break;
                    case StatusCode.Overflow:
                        Toast.makeText(FreeTimeListActivity.this, "超过限定数量", Toast.LENGTH_SHORT).show();
                        break;
                    case StatusCode.Target_Invalid:
                        Toast.makeText(FreeTimeListActivity.this, "目标不存在或者目标不属于当前宝贝或者用户", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }

        };
    }

	/**
	 * Builds the "start至end" label by adding offset to the start hour and keeping the minutes. For
	 * "22:30" with offset 4: 22+4=26 ≥ 24, so the result is "22:30至次日2:30". For "08:15" with
	 * offset 1 the result is "08:15至9:15", since the end hour is not zero-padded. start must hold
	 * a numeric hour before a ':'.
	 */
	public String getContent(String start, int offset)
	{
		StringBuffer content = new StringBuffer(start + "至");
		String[] startArr = start.split(":");
		int hour = Integer.parseInt(startArr[0]);
		String min = startArr[1];

		if (hour + offset >= 24)
		{
			content.append("次日");
			int end = hour + offset - 24;
			content.append(end + ":" + min);
		} else
		{
			int end = hour + offset;
			content.append(end + ":" + min);
		}
		return content.toString();
	}
	private void initView()
	{
		lv = (ListView)findViewById(R.id.lv_time);
	}

	/**
	 * 调用服务器添加防打扰时间段
	 */
	private void addFreeTime(String sessionId, String targetid, String start, int offset, String valid)
	{
		int result = StatusCode.Failture;
		FreeTimeService freeTimeService = new FreeTimeService();
        String status = JsonUtil.opt(freeTimeService.addFreeTime(sessionId, targetid, start, offset, valid), "Status", "failed");

		if (status.equals("Success"))
		{
			result = StatusCode.Success;
		} else if (status.equals("Session_Invalid"))
		{
			result = StatusCode.Session_Invalid;
		} else if (status.equals("Session_MultiLogin"))
		{
			result = StatusCode.Session_MultiLogin;
		} else if (status.equals("Target_Invalid"))
		{
			result = StatusCode.Target_Invalid;
		} else if (status.equals("Overflow"))
		{
			result = StatusCode.Overflow;
		}
		timehandler.sendEmptyMessage(result);
	}

	public void back(View v)
	{
		finish();
	}

    /**
     * Runs after onCreate and again whenever this screen returns, so slots changed elsewhere are
     * reread from the cache.
     */
    @Override protected void onResume()
    {
        super.onResume();
        updateData();
    }

    /**
     * Replaces dataList with the cached rows for the current user and target. A null result leaves
     * the list empty. A database error leaves it cleared and does not notify the adapter.
     */
    private void updateData()
    {
        dataList.clear();
        String mobile = SharedPreferencesUtil.getString(getApplicationContext(), "phoneNumber", "未知");
        DbUtils db = DbUtils.create(getApplicationContext(), "fenrezo");
        List<NoTroubleTime> list;
        try
        {
            list = db.findAll(Selector.from(NoTroubleTime.class).where("mobile", "=", mobile).and("targetId", "=", targetId));
            if (list != null)
            {
                dataList.addAll(list);
            }
            mAdapter.notifyDataSetChanged();
        } catch (DbException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 在数据库中删除某条防打扰时间
     * 
     * @param position
     *            此条数据的位置(用以 dataList中删除)
     * @param targetId
     *            宝贝Id
     * @param timeId
     *            时间Id
     */
    private void delItemInDb(int position, String targetId, String timeId)
    {
        // Uses the same mobile and targetId key as the cache fill in initData.
        String mobile = SharedPreferencesUtil.getString(getApplicationContext(), "phoneNumber", "未知");
        DbUtils db = DbUtils.create(getApplicationContext(), "fenrezo");
        try
        {
            db.delete(NoTroubleTime.class, WhereBuilder.b("mobile", "=", mobile).and("targetId", "=", targetId).and("timeId", "=", timeId));
            // Removed from the list only after the database delete succeeds. If delete throws, the
            // row stays visible.
            dataList.remove(position);
            mAdapter.notifyDataSetChanged();
        } catch (DbException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Opens the add screen for this target. This list is reloaded from the database in onResume
     * when it returns.
     */
    public void add(View v) {     
        Intent intent = new Intent(FreeTimeListActivity.this, TimeAddActivity.class);
        intent.putExtra("targetId", targetId);
        startActivity(intent);
    }
	
	class MyAdapter extends BaseAdapter
	{
		@Override public int getCount()
		{
			return dataList.size();
		}

		@Override public NoTroubleTime getItem(int position)
		{
            return dataList.get(position);
		}

		@Override public long getItemId(int position)
		{
			// The position is used as the id, so ids shift when rows are removed.
			return position;
		}

		/**
		 * Reuses the row view and its ViewHolder when convertView is given, and inflates a new one
		 * only for the first use.
		 */
		@Override public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder = null;

			if (convertView == null)
			{
				viewHolder = new ViewHolder();
                convertView = View.inflate(FreeTimeListActivity.this.getApplicationContext(), R.layout.time_item, null);
				viewHolder.content = (TextView)convertView.findViewById(R.id.content);
				viewHolder.btnSwitch = (CheckSwitchButton)convertView.findViewById(R.id.btn_switch);
				convertView.setTag(viewHolder);
			} else
			{
				viewHolder = (ViewHolder)convertView.getTag();
			}
            String start = getItem(position).getStartTime();
            int offset = getItem(position).getOffSet();
			viewHolder.content.setText(getContent(start, offset));
            // The old listener is cleared before setChecked, so restoring a recycled switch's
            // state does not fire the previous row's listener and send a request.
            viewHolder.btnSwitch.setOnCheckedChangeListener(null);
            viewHolder.btnSwitch.setChecked(getItem(position).isOpen());
            viewHolder.btnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {

                @Override public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
                {
                    // The in-memory item changes at once. The database copy changes only after the
                    // server replies "Success".
                    getItem(position).setOpen(isChecked);
                    HttpUtils httpPost = new HttpUtils();
                    RequestParams params = new RequestParams();
                    params.addBodyParameter("MSGID", "HBLE_UPDATEFREETIMESETTING");
                    params.addBodyParameter("SESSIONID", Info.sessionId);
                    params.addBodyParameter("TARGETID", targetId);
                    params.addBodyParameter("TIMEID", getItem(position).getTimeID());
                    // The new state is sent as "1" for on and "0" for off, matching the Open
                    // encoding read in initData.
                    params.addBodyParameter("ISOPEN", isChecked ? "1" : "0");

                    httpPost.send(HttpRequest.HttpMethod.POST, "http://www.csr-server.example:8033/", params, new RequestCallBack<String>()
                    {

                        @Override public void onSuccess(ResponseInfo<String> data)
                        {
                            String status = JSONObject.fromObject(data.result).getString("Status");
                            if ("Success".equals(status))
                            {
                                // The item's own stored mobile is used as the database key rather
                                // than reading the preferences again.
                                updateSwitchInDb(isChecked, getItem(position).getMobile(), targetId, getItem(position).getTimeID());
                            } else
                            {
                                Toast.makeText(FreeTimeListActivity.this, "操作开关失败", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override public void onFailure(HttpException error, String msg)
                        {
                            Toast.makeText(FreeTimeListActivity.this, "服务器连接错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });

			return convertView;
		}

		class ViewHolder
		{
			TextView content;
			CheckSwitchButton btnSwitch;
		}

	}
}
