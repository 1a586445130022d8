/*
 * Lets the user build a no-disturb area by ticking scanned Wi-Fi networks and sends it to the
 * server. On start the local OneArea table is wiped and each distinct scanned SSID is listed
 * unticked. Ticking or unticking a row inserts or deletes a OneArea row for the stored phone
 * number and that SSID, then updateData rescans and re-marks rows from the table. add joins the
 * stored SSIDs for that phone number, posts them with the typed name and the intent's targetId,
 * and on a "Success" status caches a NoTroubleArea with the returned AreaID and closes. The
 * OneArea table is the only state shared between the row checkboxes and add.
 */
package com.fenrezo.csr.activity;

import android.app.Activity;
import android.content.Context;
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
 * 添加免扰区域
 * 
 */
public class NoTroubleAddActivity extends Activity {

	private EditText areaName;
	private ListView lv;
	/**
	 * One map per distinct SSID, with keys "ssid" (String) and "isNoTrouble" (Boolean); getView
	 * casts both values, so every entry must carry both keys.
	 */
	private ArrayList<Map<String, Object>> dataList;
	private MyAdapter mAdapter;
	private WifiManager wifiManager;
	private List<ScanResult> list;
	private List<OneArea> oaList;
	/**
	 * Passed back in the add request and copied into the cached NoTroubleArea so it can be found
	 * by target later.
	 */
	private String targetId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.no_trouble_add);

		targetId = getIntent().getStringExtra("targetId");

		initView();
		initData();
	}

	private void initData() {
		DbUtils db = DbUtils.create(getApplicationContext(), "fenrezo");
		try {
			// Clears rows for every phone number, so each visit starts with nothing ticked and add
			// only sees SSIDs ticked on this screen.
			db.deleteAll(OneArea.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		// 获取wifi热点
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiManager.startScan();
		// getScanResults returns the latest completed scan, which may not yet include the scan
		// requested on the line above.
		list = wifiManager.getScanResults();
		dataList = new ArrayList<Map<String, Object>>();
		for (ScanResult sr : list) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("ssid", sr.SSID);
			item.put("isNoTrouble", false);
			// Several access points can share one SSID; only the first is kept, so three results
			// named "Office" give one row.
			boolean isExist = false;
			for (Map map : dataList) {
				if (map.get("ssid").equals(sr.SSID)) {
					isExist = true;
					break;
				}
			}
			if (!isExist) {
				dataList.add(item);
			}
		}
		mAdapter = new MyAdapter();
		lv.setAdapter(mAdapter);
	}

	private void initView() {
		areaName = (EditText) findViewById(R.id.area_name);
		lv = (ListView) findViewById(R.id.lv);
	}

	/**
	 * Runs after each checkbox change: rebuilds dataList from a fresh scan, ticking each SSID that
	 * has a stored OneArea row for the current phone number.
	 */
	protected void updateData() {
		// 获取wifi热点
		wifiManager.startScan();
		// 获取缓存数据
		String mobile = SharedPreferencesUtil.getString(
				getApplicationContext(), "phoneNumber", "未知");
		DbUtils db = DbUtils.create(getApplicationContext(), "fenrezo");
		try {
			oaList = db.findAll(Selector.from(OneArea.class).where("mobile",
					"=", mobile));
			// The clear sits inside the try, so after a DbException the old rows stay and only
			// SSIDs not already listed are appended.
			dataList.clear();
		} catch (DbException e) {
			e.printStackTrace();
		}
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiManager.startScan();
		list = wifiManager.getScanResults();
		for (ScanResult sr : list) {
			Map<String, Object> item = new HashMap<String, Object>();
			boolean flag = false;
			// With no rows found (or the query failing) every SSID is shown unticked.
			if (oaList != null) {
				for (OneArea oa : oaList) {
					if (oa.getSsid().equals(sr.SSID)) {
						flag = true;
						break;
					}
				}
			}
			item.put("ssid", sr.SSID);
			item.put("isNoTrouble", flag);
			boolean isExist = false;
			for (Map map : dataList) {
				if (map.get("ssid").equals(sr.SSID)) {
					isExist = true;
					break;
				}
			}
			if (!isExist) {
				dataList.add(item);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	public void add(View v) {
		final String name = areaName.getText().toString();
		// isEmpty is true for null or ""; a name made only of spaces still passes.
		if (StringUtils.isEmpty(name)) {
			Toast.makeText(this, "请添加勿扰区域名称", Toast.LENGTH_SHORT).show();
		} else {
			final String mobile = SharedPreferencesUtil.getString(
					getApplicationContext(), "phoneNumber", "未知");
			DbUtils db = DbUtils.create(getApplicationContext(), "fenrezo");
			try {
				List<OneArea> list = db.findAll(Selector.from(OneArea.class)
						.where("mobile", "=", mobile));
				if (list != null && list.size() > 0) {
					// Final so the callback below can copy the same string into the cached record.
					final StringBuffer macs = new StringBuffer();
					for (int i = 0; i < list.size(); i++) {
						// Comma-joins the stored SSIDs without a trailing comma: rows "A" and "B"
						// give "A,B". These SSIDs are what the MACS parameter carries.
						if (i == 0) {
							macs.append(list.get(i).getSsid());
						} else {
							macs.append("," + list.get(i).getSsid());
						}
					}
					HttpUtils httpPost = new HttpUtils();
					RequestParams params = new RequestParams();
					params.addBodyParameter("MSGID", "HBLE_ADDFREEAREA");
					params.addBodyParameter("SESSIONID", Info.sessionId);
					params.addBodyParameter("TARGETID", targetId);
					params.addBodyParameter("NAME", name);
					params.addBodyParameter("MACS", macs.toString());
					httpPost.send(HttpRequest.HttpMethod.POST,
							"http://www.server.example:8033/", params,
							new RequestCallBack<String>() {

								@Override
								public void onSuccess(ResponseInfo<String> data) {
									JSONObject json = JSONObject
											.fromObject(data.result);
									String status = json.getString("Status");
									System.out.println("请求结果：" + json.toString());
									// Any Status other than exactly "Success" is treated as
									// failure and the screen stays open.
									if ("Success".equals(status)) {
										String areaId = json.getJSONObject(
												"Content").getString("AreaID");
										DbUtils db = DbUtils.create(
												getApplicationContext(),
												"fenrezo");
										NoTroubleArea nta = new NoTroubleArea();
										nta.setAreaId(areaId);
										nta.setTargetId(targetId);
										nta.setName(name);
										nta.setMobile(mobile);
										nta.setMacs(macs.toString());
										nta.setOpen(true);
										// A failed local save only shows a toast; the success
										// toast and finish still follow because the server already
										// has the area.
										try {
											db.save(nta);
										} catch (DbException e) {
											Toast.makeText(
													NoTroubleAddActivity.this,
													"缓存数据失败", Toast.LENGTH_SHORT)
													.show();
										}
										Toast.makeText(
												NoTroubleAddActivity.this,
												"添加成功", Toast.LENGTH_SHORT)
												.show();
										// Returning to NoTroubleAreaActivity reloads its list from
										// the local table in onResume, so the cached row appears
										// there.
										finish();
									} else {
										Toast.makeText(
												NoTroubleAddActivity.this,
												"添加勿扰区域失败",
												Toast.LENGTH_SHORT).show();
									}
								}

								@Override
								public void onFailure(HttpException exception,
										String message) {
									Toast.makeText(NoTroubleAddActivity.this,
											"连接服务器失败", Toast.LENGTH_SHORT).show();
								}
							});
				} else {
					// With nothing ticked for this phone number no request is sent.
					Toast.makeText(this, "请设置免打扰区域wifi", Toast.LENGTH_SHORT)
							.show();
				}
			} catch (DbException e) {
				e.printStackTrace();
			}

		}
	}

	public void cancel(View v) {
		finish();
	}

	/**
	 * Renders dataList with one checkbox per SSID; the checkbox drives the OneArea table rather
	 * than the map.
	 */
	class MyAdapter extends BaseAdapter {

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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Map<String, Object> data = dataList.get(position);
			final String ssid = (String) data.get("ssid");
			boolean isNoTrouble = (Boolean) data.get("isNoTrouble");
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = View.inflate(NoTroubleAddActivity.this,
						R.layout.area_item, null);
				vh.name = (TextView) convertView.findViewById(R.id.ssid);
				vh.check = (CheckBox) convertView.findViewById(R.id.check);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			vh.name.setText(ssid);
			// Ticking saves a OneArea row only when none exists for this phone number and SSID, so
			// repeats add no duplicates; unticking deletes every matching row. Both branches then
			// call updateData so the list mirrors the table.
			vh.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					String mobile = SharedPreferencesUtil.getString(
							getApplicationContext(), "phoneNumber", "未知");
					DbUtils db = DbUtils.create(getApplicationContext(),
							"fenrezo");
					if (isChecked) {
						try {
							List<OneArea> list = db.findAll(Selector.from(
									OneArea.class).where("mobile", "=", mobile)
									.and("ssid", "=", ssid));
							if (list == null || list.size() == 0) {
								OneArea oa = new OneArea();
								oa.setSsid(ssid);
								oa.setMobile(mobile);
								db.save(oa);
							}
						} catch (DbException e) {
							e.printStackTrace();
						}
						updateData();
					} else {
						try {
							List<OneArea> list = db.findAll(Selector.from(
									OneArea.class).where("mobile", "=", mobile)
									.and("ssid", "=", ssid));
							if (list.size() > 0) {
								for (OneArea oa : list) {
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
			// The tick comes from the map's isNoTrouble flag, which updateData derives from the
			// table.
			if (isNoTrouble) {
				vh.check.setChecked(true);
			} else {
				vh.check.setChecked(false);
			}

			return convertView;
		}

		/**
		 * Stored on the row with setTag so a recycled row reuses its child views without another
		 * findViewById.
		 */
		class ViewHolder {
			TextView name;
			CheckBox check;
		}
	}
}
