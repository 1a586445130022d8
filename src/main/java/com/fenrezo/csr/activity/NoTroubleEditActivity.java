/*
 * Lets the user rename a saved no-disturb area and change which Wi-Fi networks belong to it,
 * keeping a local xUtils database in step with a server. On create, the intent's areaId and
 * targetId pick the stored NoTroubleArea row for the current phone number. Its comma-separated
 * macs are copied into the OneArea table, which serves as the working selection, and are merged
 * with the current scan results into dataList for the list view. Checking or unchecking a row adds
 * or removes OneArea rows and rebuilds dataList through updateData. modify posts the joined
 * selection and, on success, writes it back to the cached area and closes the screen; the rename
 * button posts only the name.
 */
package com.fenrezo.csr.activity;

import android.app.Activity;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.entity.NoTroubleArea;
import com.fenrezo.csr.entity.OneArea;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 修改勿扰区域界面
 */
public class NoTroubleEditActivity extends Activity {

	private EditText areaName;
	private TextView btnModify;
	private ListView lv;
	/**
	 * Latest Wi-Fi scan results, replaced on each rebuild of dataList.
	 */
	private List<ScanResult> list;
	/**
	 * Backing rows for the adapter: each map holds an "ssid" string and an "isNoTrouble" Boolean,
	 * with selected networks listed before unselected ones.
	 */
	private ArrayList<Map<String, Object>> dataList;
	private List<OneArea> oaList;
	private WifiManager wifiManager; // 获得wifi管理器
	private MyAdapter mAdapter;
	/**
	 * targetId and areaId come from the launching intent; aName is read from the cached area in
	 * initData and stays null if no row matches.
	 */
	private String targetId, areaId, aName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.no_trouble_edit);

		// initView must run first because initData attaches the adapter to lv, and aName is only
		// known after initData, so the name field is filled afterwards.
		initView();
		initData();

		areaName.setText(aName);
		initListener();
	}

	/*初始化事件*/
	private void initListener() {
		btnModify.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The name is not trimmed, so a value of only spaces passes the empty check and is
				// sent as is.
				final String name = areaName.getText().toString();
				if(StringUtils.isEmpty(name)){
					Toast.makeText(NoTroubleEditActivity.this, "请填写勿扰区域名称", Toast.LENGTH_SHORT).show();
				}else{
					HttpUtils httpPost = new HttpUtils();
					RequestParams params = new RequestParams();
					params.addBodyParameter("MSGID", "HBLE_UPDATEFREEAREANAME"); // 消息ID
					params.addBodyParameter("SESSIONID",Info.sessionId); // session
					params.addBodyParameter("TARGETID", targetId);
					params.addBodyParameter("AREAID", areaId); // 勿扰区域ID
					params.addBodyParameter("NAME", name); // 勿扰区域名
					
					httpPost.send(HttpRequest.HttpMethod.POST, "http://server.example:8033/",params, new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> data) {
							
							// Only a Status of exactly "Success" counts; any other value shows the
							// failure toast and leaves the local name unchanged.
							String status = JSONObject.fromObject(data.result).getString("Status");
							if("Success".equals(status)){
								
								// 修改数据库勿扰区域名
								updateNameInDb(name);
								
								Toast.makeText(NoTroubleEditActivity.this, "名称修改成功", Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(NoTroubleEditActivity.this, "名称修改失败", Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							Toast.makeText(NoTroubleEditActivity.this, "请求服务器失败", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}

	/**
	 * 更新数据库中的勿扰区域名
	 * @param name 
	 */
	private void updateNameInDb(String name) {
		// Rows are keyed by the stored phone number, with a fixed fallback when none is saved; the
		// same key is used by every query in this screen.
		String mobile = SharedPreferencesUtil.getString(getApplicationContext(), "phoneNumber", "未知");
		DbUtils db = DbUtils.create(getApplicationContext(), "fenrezo");
		try {
			// Only the first matching area is updated; with no match nothing changes. A
			// DbException is printed and swallowed, so the success toast still shows.
			List<NoTroubleArea> list = db.findAll(Selector.from(NoTroubleArea.class).where("mobile", "=", mobile).and("targetId", "=", targetId).and("areaId", "=", areaId));
			if(list != null && list.size() > 0){
				NoTroubleArea nta = list.get(0);
				nta.setName(name);
				db.update(nta);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/*初始化数据*/
	private void initData() {
		dataList = new ArrayList<Map<String, Object>>();
		areaId = this.getIntent().getStringExtra("areaId");
		targetId = this.getIntent().getStringExtra("targetId");
		
		// 已经选择的勿扰区域macs
		String mobile = SharedPreferencesUtil.getString(getApplicationContext(), "phoneNumber", "未知");
		DbUtils db = DbUtils.create(getApplicationContext(), "fenrezo");
		try {
			
			// 先清空勿扰区域关联wifi表
			db.deleteAll(OneArea.class);
			
			List<NoTroubleArea> list = db.findAll(Selector.from(NoTroubleArea.class).where("mobile", "=", mobile).and("targetId", "=", targetId).and("areaId", "=", areaId));
			if(list != null && list.size() > 0){
				aName = list.get(0).getName();
				// Example: macs "A,B" gives two OneArea rows and two checked entries; an empty
				// macs string still yields one empty entry, because split keeps it.
				String[] macArray = list.get(0).getMacs().split(",");
				
				// 把macs插入oneArea表
				for(String s : macArray){
					OneArea oa = new OneArea();
					oa.setMobile(mobile);
					oa.setSsid(s);
					db.save(oa);
					
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("ssid", s);
					item.put("isNoTrouble", true);
					dataList.add(item);
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Stays empty until updateData refills it from the database.
		oaList = new ArrayList<OneArea>();
		// 获得wifi管理器
		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		// 得到当前wifi list
		list = wifiManager.getScanResults();
		// Scanned SSIDs not already in dataList are appended unchecked. Example: saved "A" and
		// scan "A","B" give [A checked, B unchecked]. Because the inner loop also sees entries
		// added here, an SSID repeated in the scan is listed once.
		for(ScanResult sr : list){
			boolean isExist = false;
			String ssid = sr.SSID;
			for(Map<String, Object> map : dataList){
				String s = (String) map.get("ssid");
				if(ssid.equals(s)){
					isExist = true;
					break;
				}
			}
			if(!isExist){
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("ssid", ssid);
				item.put("isNoTrouble", false);
				dataList.add(item);
			}
		}
		
		// The adapter reads dataList directly, so later changes to that list only need
		// notifyDataSetChanged.
		mAdapter = new MyAdapter();
		lv.setAdapter(mAdapter);
	}

	private void initView() {
		areaName = (EditText) findViewById(R.id.area_name);
		btnModify = (TextView) findViewById(R.id.btn_modify);
		lv = (ListView) findViewById(R.id.lv);
	}

	/*修改*/
	public void modify(View v) {
		// Joins the SSIDs of the current selection with commas: rows A and B give "A,B"; an empty
		// selection sends an empty string.
		String mobile = SharedPreferencesUtil.getString(getApplicationContext(), "phoneNumber", "未知");
		DbUtils db = DbUtils.create(getApplicationContext(), "fenrezo");
		try {
			List<OneArea> mList = db.findAll(Selector.from(OneArea.class).where("mobile", "=", mobile));
			StringBuffer macs = new StringBuffer();
			if(mList != null && mList.size() > 0){
				for(int i=0; i<mList.size(); i++){
					if(i == 0){
						macs.append(mList.get(i).getSsid());
					}else{
						macs.append(","+mList.get(i).getSsid());
					}
				}
			}
			
			// 使用xutils发送post请求修改勿扰区域
			HttpUtils httpPost = new HttpUtils();
			RequestParams params = new RequestParams();
			params.addBodyParameter("MSGID", "HBLE_UPDATEFREEAREAMAC"); // 消息ID
			params.addBodyParameter("SESSIONID",Info.sessionId); // session
			params.addBodyParameter("TARGETID", targetId);
			params.addBodyParameter("AREAID", areaId); // 勿扰区域ID
			params.addBodyParameter("MACS", macs.toString()); // macs
			
			httpPost.send(HttpRequest.HttpMethod.POST, "http://server.example:8033/",params, new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> data) {
					JSONObject json = JSONObject.fromObject(data.result);
					String status = json.getString("Status");
					System.out.println("请求结果："+json.toString());
					if("Success".equals(status)){
						
						// 修改数据库缓存数据
						DbUtils db = DbUtils.create(getApplicationContext(), "fenrezo");
						try {
							List<NoTroubleArea> list = db.findAll(Selector.from(NoTroubleArea.class).where("mobile", "=", mobile).and("targetId", "=", targetId).and("areaId", "=", areaId));
							if(list != null && list.size() > 0){
								NoTroubleArea nta = list.get(0);
								nta.setMacs(macs.toString());
								db.update(nta);
							}
						} catch (DbException e) {
							// A cache write failure only adds a toast; the success toast and
							// finish still follow because the server already holds the new list.
							Toast.makeText(NoTroubleEditActivity.this, "修改缓存数据失败", Toast.LENGTH_SHORT).show();
						}
						
						Toast.makeText(NoTroubleEditActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
						// The screen closes only on success, so a rejected or failed request
						// leaves the user's selection in place to retry.
						NoTroubleEditActivity.this.finish();
					}else{
						Toast.makeText(NoTroubleEditActivity.this, "修改勿扰区域失败", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					Toast.makeText(NoTroubleEditActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
				}
			});
		} catch (DbException e) {
			// If reading the selection fails, no request is sent.
			e.printStackTrace();
			Toast.makeText(NoTroubleEditActivity.this, "修改勿扰区域失败", Toast.LENGTH_SHORT).show();
		}
		
	}

	/*取消*/
	public void cancel(View v) {
		finish();
	}

	/**
	 * 更新数据
	 */
	protected void updateData() {
		// Rebuilds dataList from scratch: every OneArea row for this phone number becomes a
		// checked entry, then unseen scan SSIDs are appended unchecked. If the query throws,
		// dataList is not cleared and oaList keeps its previous contents.
		String mobile = SharedPreferencesUtil.getString(getApplicationContext(), "phoneNumber", "未知");
		DbUtils db = DbUtils.create(getApplicationContext(), "fenrezo");
		// 从数据库oneArea表中查询已选择wifi数据
		try {
			oaList = db.findAll(Selector.from(OneArea.class).where("mobile", "=", mobile));
			dataList.clear();// 清理datalist
		} catch (DbException e) {
			e.printStackTrace();
		}
		for(OneArea oa : oaList){
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("ssid", oa.getSsid());
			item.put("isNoTrouble", true);
			dataList.add(item);
		}
		
		// startScan only requests a new scan; getScanResults returns the most recent completed
		// results, so new networks may only show on a later rebuild.
		wifiManager.startScan();
		list = wifiManager.getScanResults();// 获取wifi列表
		// The inner loop sets isExist on every comparison and breaks at the first match, so after
		// it true means the SSID is already listed.
		boolean isExist = false;
		for(ScanResult sr : list){
			String ssid = sr.SSID; // 扫描结果
			for(Map<String, Object> map : dataList){
				String s = (String) map.get("ssid");
				if(ssid.equals(s)){
					isExist = true;
					break;
				}else{
					isExist = false;
				}
			}
			if(!isExist){
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("ssid", ssid);
				item.put("isNoTrouble", false);
				dataList.add(item);
			}
		}
		
		// Redraws the list, which re-binds every visible row with the rebuilt check states.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Binds each dataList map to a row with the SSID and a check box; the item id is simply the
	 * position.
	 */
	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Map<String, Object> getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Map<String,Object> data = dataList.get(position);
			final String ssid = (String) data.get("ssid");
			boolean isNoTrouble = (Boolean) data.get("isNoTrouble");
			
			ViewHolder vh;
			
			if(convertView == null){
				vh = new ViewHolder();
				
				convertView = View.inflate(NoTroubleEditActivity.this, R.layout.area_item, null);
				vh.name = (TextView)convertView.findViewById(R.id.ssid);
				vh.check = (CheckBox)convertView.findViewById(R.id.check);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder) convertView.getTag();
			}
			
			vh.name.setText(ssid);
			
			// The old listener is removed first: recycled rows carry the previous row's listener,
			// and setChecked would otherwise fire it and write the wrong SSID to the database.
			vh.check.setOnCheckedChangeListener(null);
			if(isNoTrouble){
				vh.check.setChecked(true);
			}else{
				vh.check.setChecked(false);
			}
			
			// The listener captures this row's ssid. Checking saves a OneArea row only if none
			// exists for this phone number and SSID, which avoids duplicates; unchecking deletes
			// every match. Both paths then rebuild the list through updateData.
			vh.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					String mobile = SharedPreferencesUtil.getString(getApplicationContext(), "phoneNumber", "未知");
					DbUtils db = DbUtils.create(getApplicationContext(), "fenrezo");
					if(isChecked){// 选中状态
						try {
							List<OneArea> list = db.findAll(Selector.from(OneArea.class).where("mobile", "=", mobile).and("ssid", "=", ssid));
							
							if(list == null || list.size() == 0){
								OneArea oa = new OneArea();
								oa.setSsid(ssid);
								oa.setMobile(mobile);
								db.save(oa);
							}
						} catch (DbException e) {
							e.printStackTrace();
						}
						updateData();
					}else{// 取消选中状态
						try {
							List<OneArea> list = db.findAll(Selector.from(OneArea.class).where("mobile", "=", mobile).and("ssid", "=", ssid));
							if(list.size() > 0){
								for(OneArea oa : list){
									db.delete(oa);
								}
							}
						} catch (DbException e) {
							e.printStackTrace();
						}
						updateData();
					}
				}
			});
			
			return convertView;
		}
		
		/**
		 * Holds the views found once at inflate time, stored as the row's tag so recycled rows
		 * skip findViewById.
		 */
		class ViewHolder{
			TextView name;
			CheckBox check;
			TextView add;
			TextView cancel;
		}
	}

}
