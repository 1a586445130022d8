/*
 * Shows and edits the settings of one bound target, picked by the POSITION extra as an index into
 * Info.targetList. onCreate binds the views and fills them from the stored target before any
 * listener is attached. It then builds two BleHandler callbacks and starts a background thread
 * that loads the target's FreeTime and FreeArea lists into the shared Info tables. The alarm
 * switch and the name button post form requests through HttpUtils and change Info.targetList only
 * on success. Unbinding runs on a worker thread and reports a StatusCode to its handler. Three
 * child screens are opened for result, and the return of any of them closes this one.
 */
package com.fenrezo.csr.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.constant.Constants;
import com.fenrezo.csr.global.FreeArea;
import com.fenrezo.csr.global.FreeTime;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.service.user.FreeAreaService;
import com.fenrezo.csr.service.user.FreeTimeService;
import com.fenrezo.csr.service.user.TargetService;
import com.fenrezo.csr.util.BleHandler;
import com.fenrezo.csr.util.JsonUtil;
import com.fenrezo.csr.util.ProgressDialogUtils;
import com.fenrezo.csr.util.StatusCode;
import com.fenrezo.csr.widget.CheckSwitchButton;
import com.fenrezo.csr.widget.PopMenu;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Suppresses the lint warning for the toUpperCase and String.format calls below, which run without
 * an explicit Locale.
 */
@SuppressLint("DefaultLocale")
public class SettingActivity extends Activity {

    /**
     * Index into Info.targetList. Every lookup of the target in this class goes through it, so the
     * entry at this index must stay in place while the activity is alive.
     */
    private int position = 0;

    private ImageView btnPic;

    private CheckSwitchButton btnAlarm;

    private PopMenu popMenu;

    private Button unBindTargetBtn;

    private RelativeLayout dotdisturbtime;

    private LinearLayout back;

    private RadioGroup radiogroup;

    private EditText namesetting;

    private Handler mnameHandler;// 修改目标名称
    private Handler unBindTargetHandler;

    private Handler gettimehandler;

    /**
     * Upper-cased MAC of the target. It is put into the broadcast sent after a successful unbind.
     */
    private String mac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        if (getIntent() != null) {
            position = getIntent().getIntExtra("POSITION", -1);
            // Upper-casing here means the broadcast carries the MAC in one letter case, whatever
            // case the stored target uses.
            mac = Info.targetList.get(position).getMac().toUpperCase();
        } else {
            Toast.makeText(this, "目标无效", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
        // initView must come first because it binds the views that initData fills. initData runs
        // before setListener, so setting the initial radio check and switch state fires no
        // listener: the name text is not overwritten and no alarm POST is sent when the screen
        // opens.
        initView();// 控件初始化
        initData();
        setListener();
        
        // Receives the StatusCode that RequestUnBindTarget sends from the worker thread. The two
        // message strings and the flag are handed to the BleHandler base class.
        unBindTargetHandler = new BleHandler(SettingActivity.this,"删除iNeed成功","删除iNeed失败",true)
        {
        	public void Success()
        	{
        		super.Success();
				// After a successful unbind, broadcasts order 161 with this target's MAC on the
				// set-sounds action. It then returns RESULT_OK to the caller and closes the
				// screen.
				Intent intent = new Intent("com.fenrezo.csr.ACTION_SET_SOUNDS");
				intent.putExtra("order", 161);
				intent.putExtra("type", "setSounds");
				intent.putExtra("mac", mac);
				sendBroadcast(intent);
				setResult(RESULT_OK);
				finish();
        	}
        	
        	// Adds toasts for two status codes on top of the base handling. Any other code gets
        	// nothing extra here.
        	public void Extra(Message msg)
        	{
        		super.Extra(msg);
        		switch(msg.what)
    			{
    				case StatusCode.Target_Invalid:
    					Toast.makeText(SettingActivity.this, "iNeed已删除",
    	                        Toast.LENGTH_SHORT).show();
    					break;
    				case StatusCode.Overflow:
    					Toast.makeText(SettingActivity.this, "绑定iNeed超过限定数量",
    	                        Toast.LENGTH_SHORT).show();
    					break;
    			}
        	}
        };

        // Shared by both list loaders, so one onCreate produces two messages here. Each successful
        // one recounts the open FreeTime entries, and the recount gives the same text however
        // often it runs.
        gettimehandler = new BleHandler(this, "获取勿扰时段列表成功", "获取勿扰时段列表失败") {
            public void Success() {
                super.Success();
                showFreeTimeCount();
            }

            public void Extra(Message msg) {
                super.Extra(msg);
                switch (msg.what) {
                    case StatusCode.Target_Invalid:
                        Toast.makeText(SettingActivity.this, "iNeed已删除",
                                Toast.LENGTH_SHORT).show();
                        
                    default:
                        break;
                }
            }
        };
        // started once gettimehandler exists: the lists report to it
        new Thread(new Runnable() {
            @Override
            public void run() {
                getFreeTimeList(Info.sessionId, Info.targetList.get(position).getTargetId());
                getFreeAreaList(Info.sessionId, Info.targetList.get(position).getTargetId());
            }
        }).start();
    }

    /**
     * Selects the radio button that matches the stored name. Each of the six preset names has its
     * own button and locks the name field. Any other name selects "other" and leaves the field
     * editable.
     */
    private void initData() {
        namesetting.setEnabled(false);// 设置不可用
        String equipName = Info.targetList.get(position).getTargetName();
        if ("钥匙".equals(equipName)) {
            radiogroup.check(R.id.key);
        } else if ("汽车".equals(equipName)) {
            radiogroup.check(R.id.sneaker);
        } else if ("箱包".equals(equipName)) {
            radiogroup.check(R.id.workcard);
        } else if ("钱包".equals(equipName)) {
            radiogroup.check(R.id.purse);
        } else if ("宠物".equals(equipName)) {
            radiogroup.check(R.id.pet);
        } else if ("儿童".equals(equipName)) {
            radiogroup.check(R.id.drug);
        } else {// 其他
            radiogroup.check(R.id.other);
            namesetting.setEnabled(true);
        }
        namesetting.setText(equipName);
        // The switch is on for every stored value except "0"; a null alarm value also counts as
        // on.
        String alarm = Info.targetList.get(position).getAlarm();
        if ("0".equals(alarm)) {
            btnAlarm.setChecked(false);
        } else {
            btnAlarm.setChecked(true);
        }
    }

    private void setListener() {
        //设置勿扰时段
        dotdisturbtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, FreeTimeListActivity.class);
                intent.putExtra("targetId", Info.targetList.get(position).getTargetId());
                startActivity(intent);
            }
        });
        // 删除设备
        unBindTargetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ProgressDialogUtils.showProgressDialog(SettingActivity.this, "正在删除iNeed");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RequestUnBindTarget(Info.sessionId, Info.targetList.get(position).getTargetId(),Info.targetList.get(position).getMac());
                    }
                }).start();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 设备命名
        radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every selection first locks the field; only "other" clears and unlocks it for a
                // custom name. Choosing a button changes only the field text. Nothing is sent to
                // the server until btnSetName.
                namesetting.setEnabled(false);// 设置不可用
                switch (checkedId) {

                    case R.id.key:
                        namesetting.setText("钥匙");
                        break;
                    case R.id.sneaker:
                        namesetting.setText("汽车");
                        break;
                    case R.id.workcard:
                        namesetting.setText("箱包");
                        break;
                    case R.id.purse:
                        namesetting.setText("钱包");
                        break;
                    case R.id.pet:
                        namesetting.setText("宠物");
                        break;
                    case R.id.drug:
                        namesetting.setText("儿童");
                        break;
                    case R.id.other:
                        namesetting.setText("");
                        namesetting.setEnabled(true);// 设置可用
                        break;
                    default:
                        break;
                }
            }
        });
        btnAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            	// Runs on each toggle by the user and sends ALARM "1" when the switch is checked
            	// and "0" otherwise.
            	HttpUtils httpPost = new HttpUtils();// 修改目标报警开关
				String isOpen = "0";
				if (isChecked) {
					isOpen = "1";
				}
				RequestParams params = new RequestParams();
				params.addBodyParameter("MSGID", "HBLE_UPDATETARGETALARM");
				params.addBodyParameter("SESSIONID", Info.sessionId);
				params.addBodyParameter("TARGETID",Info.targetList.get(position).getTargetId());
				params.addBodyParameter("ALARM", isOpen);
				httpPost.send(HttpRequest.HttpMethod.POST, "http://server.example:8033/", params, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> data) {
						JSONObject jo = JSONObject.fromObject(data.result);
						String status = jo.getString("Status");
						if ("Success".equals(status)) {
							Toast.makeText(SettingActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
							// alarm is read before setAlarm below, so it still holds the old
							// state. An old "0" means the alarm is being turned on, and the order
							// comes from the stored alarm time through seconds2order; for example
							// "36" gives 244. Any other old value sends order 0. This broadcast
							// carries no MAC.
							String alarm = Info.targetList.get(position).getAlarm();
							String alarmTime = Info.targetList.get(position).getAlarmTime();
							Intent intent = new Intent("com.fenrezo.csr.ACTION_SET_SOUNDS");
							intent.putExtra("type", "setSounds");
							if ("0".equals(alarm)) {
								
								intent.putExtra("order",seconds2order(alarmTime));
							}
							else {
								intent.putExtra("order",0);
							}
							sendBroadcast(intent);
							// The stored state is written only after a Success status, and it
							// takes the value the switch was just set to.
							Info.targetList.get(position).setAlarm(isChecked ? "1" : "0");
						}else if ("Session_Invalid".equals(status)) {
							Toast.makeText(SettingActivity.this, "会话过期，请重新登录", Toast.LENGTH_SHORT).show();
							// Both session statuses broadcast the "exit" action and close this
							// screen; any other non-success status only shows a toast.
							Intent intent = new Intent("exit");
							sendBroadcast(intent);
							finish();
						}else if ("Session_MultiLogin".equals(status)) {
							Toast.makeText(SettingActivity.this, "当前账号已在其它设备登录", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent("exit");
							sendBroadcast(intent);
							finish();
						}else {
							Toast.makeText(SettingActivity.this, "出现未知错误", Toast.LENGTH_SHORT).show();
						}
					};

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(SettingActivity.this, "服务器响应失败", Toast.LENGTH_SHORT).show();
					}
				});
            }
        });
    }

    /**
     * 设备名称放接口、
     **/

    protected void setEquipName(final String name) {
    	// Posts the new name for this target asynchronously through HttpUtils, so it can be called
    	// on the UI thread. On Success the name in Info.targetList is replaced. Session and target
    	// errors set Constants.QUIT as the result and close the screen. Any other status shows
    	// nothing.
    	HttpUtils httpPost = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("MSGID", "HBLE_UPDATETARGETNAME");
		params.addBodyParameter("SESSIONID", Info.sessionId);
		params.addBodyParameter("TARGETID", Info.targetList.get(position).getTargetId());
		params.addBodyParameter("NAME", name);
		httpPost.send(HttpRequest.HttpMethod.POST, "http://server.example:8033/", params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> result) {
				JSONObject jo = JSONObject.fromObject(result.result);
				String status = jo.getString("Status");
				if ("Success".equals(status)) {
					Info.targetList.get(position).setTargetName(name);
					Toast.makeText(SettingActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
				} else if ("Session_Invalid".equals(status)) {
					Toast.makeText(SettingActivity.this, "会话过期，请重新登录", Toast.LENGTH_SHORT).show();
					setResult(Constants.QUIT);
					finish();
				} else if ("Session_MultiLogin".equals(status)) {
					Toast.makeText(SettingActivity.this, "该账号已在其它设备登录", Toast.LENGTH_SHORT).show();
					setResult(Constants.QUIT);
					finish();
				} else if ("Target_Invalid".equals(status)) {
					Toast.makeText(SettingActivity.this, "设备已不存在，请重新登录", Toast.LENGTH_SHORT).show();
					setResult(Constants.QUIT);
					finish();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(SettingActivity.this, "请求服务器无响应", Toast.LENGTH_SHORT).show();
			}
		});
    }

    private void initView() {
        btnAlarm = (CheckSwitchButton) findViewById(R.id.btn_alarm);
        dotdisturbtime = (RelativeLayout) findViewById(R.id.dotdisturbtime);
        unBindTargetBtn = (Button) findViewById(R.id.unbindtarget);
        back = (LinearLayout) findViewById(R.id.back_container);
        namesetting = (EditText) findViewById(R.id.namesetting);
        radiogroup = (RadioGroup) findViewById(R.id.radiogroup_settingname);
        // PopMenu receives seven drawable resource ids as decimal strings, in the order key, car,
        // bag, purse, pet, child, other.
        popMenu = new PopMenu(this);
        popMenu.addItems(new String[]{Integer.toString(R.drawable.radiobutton_key),
                Integer.toString(R.drawable.radiobutton_car),
                Integer.toString(R.drawable.radiobutton_bag),
                Integer.toString(R.drawable.radiobutton_purse),
                Integer.toString(R.drawable.radiobutton_pet),
                Integer.toString(R.drawable.radiobutton_child),
                Integer.toString(R.drawable.radiobutton_other),});
        btnPic = (ImageView) findViewById(R.id.set_pic);

        // Scales the picture from 30% to full size around its centre over 1.5 s. With 40 repeats
        // it plays 41 times, about 61.5 s in all. fillAfter keeps the final full size when it
        // stops.
        ScaleAnimation scale = new ScaleAnimation((float) 0.3, (float) 1.0,
                (float) 0.3, (float) 1.0, Animation.RELATIVE_TO_SELF,
                (float) 0.5, Animation.RELATIVE_TO_SELF, (float) 0.5);
        scale.setDuration(1500);
        scale.setFillAfter(true);
        scale.setRepeatCount(40);
        btnPic.startAnimation(scale);
    }

    /** 时段列表到达后显示已开启的勿扰时段数 */
    private void showFreeTimeCount() {
        TextView dottime_tv = (TextView) findViewById(R.id.dottime_tv);
        // Counts the entries whose getOpen() is true in this target's cached list. A target with
        // no entry in the table counts as 0 and gets the prompt text instead.
        int openCount = 0;
        if (Info.freeTimeTBL.containsKey(Info.targetList.get(position).getTargetId())) {
            for (FreeTime freeTime : Info.freeTimeTBL.get(Info.targetList.get(position).getTargetId())) {
                if (freeTime.getOpen()) {
                    openCount++;
                }
            }
        }
        if (openCount > 0) {
            // For example, three open entries produce "已开启3个勿扰时段".
            dottime_tv.setText(String.format("已开启%d个勿扰时段", openCount));
        } else {
            dottime_tv.setText("设置勿扰时段，在此期间手机将不会警报");
        }
    }

    /**
     * Blocking call, run on the worker thread started by the unbind button. It maps the response
     * Status to a StatusCode. A missing Status reads as "failed", and that or any unknown status
     * stays Failture. The result is always posted to the handler, never handled here.
     */
    private void RequestUnBindTarget(String sessionId, String targetId,String mac) {
        int result = StatusCode.Failture;
        TargetService targetService = new TargetService();
        String Result = JsonUtil.opt(targetService.requestUnBindTarget(sessionId, targetId), "Status", "failed");
        if (Result.equals("Success")) {
            result = StatusCode.Success;
        } else if (Result.equals("Session_Invalid")) {
            result = StatusCode.Session_Invalid;
        } else if (Result.equals("Session_MultiLogin")) {
            result = StatusCode.Session_MultiLogin;
        } else if (Result.equals("Target_Invalid")) {
            result = StatusCode.Target_Invalid;
        }
        unBindTargetHandler.sendEmptyMessage(result);
    }

    /**
     * 修改目标的名称
     **/
    public void modifyname(String sessionId, String targetid, String name) {
        int result = StatusCode.Failture;
        TargetService targetService = new TargetService();
        String status = JsonUtil.opt(targetService.UpdateTargetName(sessionId, targetid, name), "Status",
                "failed");
        if (status.equals("Success")) {
            result = StatusCode.Success;
        } else if (status.equals("Session_Invalid")) {
            result = StatusCode.Session_Invalid;
        } else if (status.equals("Session_MultiLogin")) {
            result = StatusCode.Session_MultiLogin;
        } else if (status.equals("Target_Invalid")) {
            result = StatusCode.Target_Invalid;
        }
        mnameHandler.sendEmptyMessage(result);
    }

    /**
     * Blocking call, run on the worker thread from onCreate. On Success it reuses the target's
     * existing list object after clearing it, so anyone holding that list sees the new contents;
     * otherwise it creates a new list. Each TimeList element then becomes a FreeTime, with Open
     * equal to 1 stored as true.
     */
    private void getFreeTimeList(String sessionId, String targetid) 
    {
        int result = StatusCode.Failture;
        FreeTimeService freeTimeService = new FreeTimeService();
        JSONObject ret = freeTimeService.getFreeTimeList(sessionId, targetid);
        String status = JsonUtil.opt(ret, "Status", "failed");
        if (status.equals("Success")) 
        {
            // The nested path is read with "[]" as the default. Both "[]" and the text "null" skip
            // parsing, which leaves an empty list that is still stored as Success.
            String timeListJson = JsonUtil.opt(ret, "Content->TimeList", "[]");    
            	List<FreeTime> timeList;
            	if(Info.freeTimeTBL.containsKey(Info.targetList.get(position).getTargetId()))
            	{
            		timeList = Info.freeTimeTBL.get(Info.targetList.get(position).getTargetId());
            		timeList.clear();
            	}
            	else
            	{
            		timeList = new ArrayList<FreeTime>();
            	}
            if(!(timeListJson.equals("[]")||timeListJson.equals("null")))
            {
                JSONArray timeArray = JSONArray.fromObject(timeListJson);
                for (Object object : timeArray) 
                {
                    JSONObject obj = JSONObject.fromObject(object);
                    FreeTime time = new FreeTime();
                    time.setTimeid(obj.optString("TimeID"));
                    time.setStart(obj.optString("Start"));
                    // optInt and optString fall back to 0 and an empty string when a field is
                    // missing, so a partial element still yields an entry.
                    time.setOffset(obj.optInt("Offset"));
                    time.setValid(obj.optString("Valid"));
                    time.setOpen(obj.optInt("Open") == 1);
                    timeList.add(time);
                }
            }
                result = StatusCode.Success;
                // When the list already existed, put stores the same object again; otherwise it
                // adds the new list under the target id.
                Info.freeTimeTBL.put(Info.targetList.get(position).getTargetId(),timeList);
        }
            else if (status.equals("Session_Invalid")) {
                result = StatusCode.Session_Invalid;
            } else if (status.equals("Session_MultiLogin")) {
                result = StatusCode.Session_MultiLogin;
            } else if (status.equals("Target_Invalid")) {
                result = StatusCode.Target_Invalid;
            }
            // Sends one message per call, whatever the status.
            gettimehandler.sendEmptyMessage(result);
    }

    /**
     * Works like getFreeTimeList, but for FreeArea entries stored in Info.freeAreaTBL. It also
     * reports to gettimehandler, so a successful area load triggers the FreeTime count refresh as
     * well.
     */
    private void getFreeAreaList(String sessionId, String targetid) {
        int result = StatusCode.Failture;
        FreeAreaService freeAreaService = new FreeAreaService();
        JSONObject ret = freeAreaService.getFreeAreaList(sessionId, targetid);
        String status = JsonUtil.opt(ret, "Status", "failed");
        if (status.equals("Success")) {
            String areaListJson = JsonUtil.opt(ret, "Content->AreaList", "[]");
            	List<FreeArea> areaList;
            	if(Info.freeAreaTBL.containsKey(Info.targetList.get(position).getTargetId()))
            	{
            		areaList = Info.freeAreaTBL.get(Info.targetList.get(position).getTargetId());
            		areaList.clear();
            	}
            	else
            	{
            		areaList = new ArrayList<FreeArea>();
            	}
            if (!(areaListJson.equals("[]") || areaListJson.equals("null"))) {
                JSONArray areaArray = JSONArray.fromObject(areaListJson);
                for (Object object : areaArray) {
                    JSONObject obj = JSONObject.fromObject(object);
                    FreeArea freeArea = new FreeArea();
                    freeArea.setAreaid(obj.optString("AreaID"));
                    freeArea.setName(obj.optString("Name"));
                    freeArea.setMacs(obj.optString("Macs"));
                    // Only an Open value of exactly 1 counts as open; a missing value reads as 0
                    // and counts as closed.
                    freeArea.setOpen(obj.optInt("Open") == 1);
                    areaList.add(freeArea);
                }
            }
                result = StatusCode.Success;
                Info.freeAreaTBL.put(Info.targetList.get(position).getTargetId(),areaList);
        } else if (status.equals("Session_Invalid")) {
                result = StatusCode.Session_Invalid;
            } else if (status.equals("Session_MultiLogin")) {
                result = StatusCode.Session_MultiLogin;
            } else if (status.equals("Target_Invalid")) {
                result = StatusCode.Target_Invalid;
            }
            gettimehandler.sendEmptyMessage(result);
    }

    /**
     * Opens the area screen for this target and passes its id, not the list index.
     */
    public void oneAreaList(View v) {
        Intent intent = new Intent(SettingActivity.this, NoTroubleAreaActivity.class);
        intent.putExtra("targetId", Info.targetList.get(position).getTargetId());
        startActivity(intent);
    }

    /**
     * Started for result with PIC_SET_REQ. When it returns, onActivityResult closes this screen.
     */
    public void setEquipPic(View v) {
        Intent intent = new Intent(this, EquipPicSetActivity.class);
        String targetId = Info.targetList.get(position).getTargetId();
        String targetName = Info.targetList.get(position).getTargetName();
        intent.putExtra("targetId", targetId);
        intent.putExtra("targetName", targetName);
        startActivityForResult(intent, Constants.PIC_SET_REQ);
    }

    /**
     * Maps the stored alarm time text to an order code for the set-sounds broadcast. "12", "24",
     * "36", "48", "60" and "72" give 242 to 247, one step apart. Any other value, null included,
     * gives 243, the same code as "24".
     */
    public int seconds2order(String seconds)
    {
    	int cmd;
    	if("12".equals(seconds))
    	{
    		cmd = 242;
    	}
    	else if("24".equals(seconds))
    	{
    		cmd = 243;
    	}
    	else if("36".equals(seconds))
    	{
    		cmd = 244;
    	}
    	else if("48".equals(seconds))
    	{
    		cmd = 245;
    	}
    	else if("60".equals(seconds))
    	{
    		cmd = 246;
    	}
    	else if("72".equals(seconds))
    	{
    		cmd = 247;
    	}
    	else
    	{
    		cmd = 243;
    	}
    	return cmd;
    }
    /**
     * Opens the alarm time screen only while the switch is on; otherwise it only shows a toast.
     */
    public void showAlarmTime(View v) {
        if (btnAlarm.isChecked()) {
            Intent intent = new Intent(this, AlarmTimeActivity.class);
            intent.putExtra("position", position);
            startActivityForResult(intent, Constants.ALARM_TIME_SET_REQ);
        } else {
            Toast.makeText(this, "请先开启设备报警开关", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passes the list index position, unlike the FreeTime and FreeArea screens, which get the
     * target id.
     */
    public void showDisSetting(View v) {
        Intent intent = new Intent(this, DisSettingActivity.class);
        intent.putExtra("position", position);
        startActivityForResult(intent, Constants.DIS_SET_REQ);
    }

    /**
     * Calls BluetoothDevice.removeBond through reflection, since that method is hidden from the
     * public SDK. Any exception is only logged.
     */
    private void unpairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e("error", e.getMessage());
        }
    }

    /**
     * Trims the field text first, so a name of only whitespace counts as empty and is not sent.
     */
    public void btnSetName(View v) {
        String name = namesetting.getText().toString().trim();
        if (StringUtils.isEmpty(name)) {
            Toast.makeText(this, "请设置设备名称", Toast.LENGTH_SHORT).show();
        } else {
            setEquipName(name);
        }
    }

    /**
     * Any of the three child screens started for result closes this one when it returns, whatever
     * its result code. Reopening this screen then re-reads Info through a fresh onCreate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Constants.DIS_SET_REQ:
            case Constants.ALARM_TIME_SET_REQ:
            case Constants.PIC_SET_REQ:
                finish();
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
