/*
 * Lets the user rename the tracked target at the list index given in the POSITION extra. The
 * screen shows that target's device number and current name, and offers preset names through a
 * radio group that overwrite the edit field. Pressing the confirm button shows a progress dialog
 * and runs modifyname on a new thread. modifyname posts a status code to mnameHandler, whose
 * overrides close the screen with RESULT_OK on success. The shared Info.targetList entry changes
 * only after the server reports Success, so position must stay a valid index into that list
 * throughout.
 */
package com.fenrezo.csr.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.service.user.TargetService;
import com.fenrezo.csr.util.BleHandler;
import com.fenrezo.csr.util.JsonUtil;
import com.fenrezo.csr.util.ProgressDialogUtils;
import com.fenrezo.csr.util.StatusCode;

public class SettingNameActivity extends Activity {

	private TextView serial;
	private EditText edittext;
	private RadioGroup radiogroup;
	private Button determine;
	private Handler mnameHandler;
	/**
	 * Preset names, indexed in the same order as the radio buttons in onCheckedChanged: the first
	 * button maps to NAME[0] and the last to NAME[6].
	 */
	private String[] NAME = {"钥匙","汽车","箱包","钱包","宠物","儿童","其它"};
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingname);

		Intent intent = getIntent();
		if (intent != null) {
			position = intent.getExtras().getInt("POSITION");
		} else {
			this.finish();
		}

		// initView must run before setOnClickListener, because the listeners are attached to the
		// views it looks up.
		initView();
		setOnClickListener();

		// Success sets RESULT_OK so the caller can tell the rename went through. Extra adds a
		// toast for StatusCode.Target_Invalid after the base Extra has run.
		mnameHandler = new BleHandler(this, "修改iNeed名称成功", "修改iNeed名称失败",
				true) {

			@Override
			public void Success() {
				super.Success();
				setResult(RESULT_OK);
				SettingNameActivity.this.finish();
			}

			@Override
			public void Extra(Message msg) {
				super.Extra(msg);
				switch (msg.what) {
				case StatusCode.Target_Invalid:
					Toast.makeText(SettingNameActivity.this, "iNeed未添加", Toast.LENGTH_LONG)
							.show();
					break;
				}
			}
		};
	}

	/**
	 * 给控件设置监听
	 */
	private void setOnClickListener() {
		// iNeed设备名称
		radiogroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Selecting a preset replaces whatever the user typed, and the field stays
						// editable afterwards.
						switch (checkedId) {
						case R.id.key:
							edittext.setText(NAME[0]);
							break;
						case R.id.sneaker:
							edittext.setText(NAME[1]);
							break;
						case R.id.workcard:
							edittext.setText(NAME[2]);
							break;
						case R.id.purse:
							edittext.setText(NAME[3]);
							break;
						case R.id.pet:
							edittext.setText(NAME[4]);
							break;
						case R.id.drug:
							edittext.setText(NAME[5]);
							break;
						case R.id.other:
							edittext.setText(NAME[6]);
							break;
						}
					}
				});
		// 设备名称设置
		determine.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ProgressDialogUtils.showProgressDialog(
						SettingNameActivity.this, "正在修改目标名称");
				// The network call runs off the main thread, and its result reaches the UI only
				// through mnameHandler.
				new Thread(new Runnable() {

					@Override
					public void run() {
						modifyname(
								Info.sessionId,
								Info.targetList.get(position)
										.getTargetId(), edittext.getText()
										.toString());

					}
				}).start();
			}
		});

	}

	/**
	 * 初始化view信息
	 */
	private void initView() {
		serial = (TextView) findViewById(R.id.serial_settingname);
		radiogroup = (RadioGroup) findViewById(R.id.radiogroup_settingname);
		edittext = (EditText) findViewById(R.id.ed_settingname);
		determine = (Button) findViewById(R.id.determine_settingname);

		serial.setText(Info.targetList.get(position).getDevNo());
		edittext.setText(Info.targetList.get(position).getTargetName());

	}

	/**
	 * 修改目标名称
	 * 
	 * @param sID
	 *            会话ID
	 * @param targetId
	 *            目标id
	 * @param name
	 *            要设置的目标名称
	 */
	public void modifyname(String sID, String targetId, String name) {
		// Starts as Failture, so any status other than the three matched strings is sent as a
		// failure, including the default "failed" when Status is absent.
		int result = StatusCode.Failture;
		TargetService updateTarget = new TargetService();

		String Result = JsonUtil.opt(
				updateTarget.UpdateTargetName(sID, targetId, name), "Status",
				"failed");
		if (Result.equals("Success")) {
			result = StatusCode.Success;
			// The cached name is changed only on Success, which keeps the list in step with the
			// server.
			Info.targetList.get(position).setTargetName(name);

		} else if (Result.equals("Session_Invalid")) {
			result = StatusCode.Session_Invalid;
		} else if (Result.equals("Session_MultiLogin")) {
			result = StatusCode.Session_MultiLogin;
		}
		mnameHandler.sendEmptyMessage(result);
	}
}
