/*
 * Shows and manages the no-disturb areas of one target, whose id comes from the intent, for the
 * phone number kept in shared preferences. initData fetches the server list, replaces the cached
 * NoTroubleArea rows for that phone number and target, and fills areaList; onResume refills
 * areaList from that cache, so an area added in NoTroubleAddActivity shows on return. A tap opens
 * NoTroubleEditActivity; a long press asks for confirmation, deletes on the server and, on
 * success, from the cache and list. Each row's switch posts the new open state and, on success,
 * writes it through updateSwitch to the cache and to areaList. areaList and the local table are
 * kept in step and both are keyed by mobile and targetId.
 */
package com.fenrezo.csr.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.entity.NoTroubleArea;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.util.CommonUtils;
import com.fenrezo.csr.util.SharedPreferencesUtil;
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
 * 免打扰区域设置
 * 
 */
public class NoTroubleAreaActivity extends Activity {

	private ListView lv;
	private MyAdapter mAdapter;
	/**
	 * Backs the adapter and is read by position in both click listeners and in every server
	 * callback.
	 */
	private List<NoTroubleArea> areaList;
	private String targetId;
	/**
	 * Phone number from shared preferences; it is the key of every cached query and delete in this
	 * class.
	 */
	private String mobile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.no_trouble_area);

		// initView builds the adapter before initData creates areaList, which is why the adapter
		// guards against a null list.
		initView();
		initData();
		initListener();
	}

	private void initListener() {
		// On confirmation the area is deleted on the server first; the cached row and the list
		// entry are removed only when the reply status is "Success".
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				new AlertDialog.Builder(NoTroubleAreaActivity.this)
						.setTitle("删除")
						.setMessage("确认删除该条数据吗？")
						.setPositiveButton("确认",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										RequestParams params = new RequestParams();
										params.addBodyParameter("MSGID",
												"HBLE_DELFREEAREA");
										params.addBodyParameter("SESSIONID",
												Info.sessionId);
										params.addBodyParameter("TARGETID",
												targetId);
										params.addBodyParameter("AREAID",
												areaList.get(position)
														.getAreaId());
										HttpUtils httpPost = new HttpUtils();
										httpPost.send(
												HttpRequest.HttpMethod.POST,
												"http://www.server.example:8033/",
												params,
												new RequestCallBack<String>() {

													@Override
													public void onSuccess(
															ResponseInfo<String> data) {
														JSONObject json = JSONObject
																.fromObject(data.result);
														String status = json
																.getString("Status");
														if ("Success"
																.equals(status)) {
															DbUtils db = DbUtils
																	.create(getApplicationContext(),
																			"fenrezo");
															try {
																// Matches the single cached row by phone number,
																// target and area id, so other areas of the same
																// target are kept.
																WhereBuilder builder = WhereBuilder
																		.b("mobile",
																				"=",
																				mobile)
																		.and("targetId",
																				"=",
																				targetId);
																db.delete(
																		NoTroubleArea.class,
																		builder.and(
																				"areaId",
																				"=",
																				areaList
																						.get(position)
																						.getAreaId()));
															} catch (DbException e) {
																e.printStackTrace();
															}
															// Removed from the list even if the cache delete
															// failed, because the server has already dropped the
															// area.
															areaList.remove(position);
															mAdapter.notifyDataSetChanged();
														} else {
															Toast.makeText(
																	NoTroubleAreaActivity.this,
																	"删除勿扰区域失败",
																	Toast.LENGTH_SHORT)
																	.show();
														}
													}

													@Override
													public void onFailure(
															HttpException exception,
															String message) {
														Toast.makeText(
																NoTroubleAreaActivity.this,
																"请求服务器失败",
																Toast.LENGTH_SHORT)
																.show();
													}
												});
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).create().show();
				// Returning true consumes the long press.
				return true;
			}
		});

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(NoTroubleAreaActivity.this,
						NoTroubleEditActivity.class);
				// The edit screen gets the area id and target id to identify the area.
				String areaId = areaList.get(position).getAreaId();
				intent.putExtra("areaId", areaId);
				intent.putExtra("targetId", targetId);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		// Shows the cached rows first; on the first start the GET in initData later replaces them
		// with the server list. areaList and mobile are set in onCreate, which Android runs before
		// onResume.
		areaList.clear();
		DbUtils db = DbUtils.create(getApplicationContext(), "fenrezo");
		try {
			List<NoTroubleArea> dataList = db.findAll(Selector.from(
					NoTroubleArea.class).where("mobile", "=", mobile).and(
					"targetId", "=", targetId));
			// A null or empty result leaves the list empty.
			if (dataList != null && dataList.size() > 0) {
				for (NoTroubleArea nta : dataList) {
					areaList.add(nta);
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		mAdapter.notifyDataSetChanged();
		super.onResume();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// Must be set before the URL below is built and before onResume queries by it.
		targetId = getIntent().getStringExtra("targetId");
		areaList = new ArrayList<NoTroubleArea>();
		mobile = SharedPreferencesUtil.getString(getApplicationContext(),
				"phoneNumber", "未知");
		HttpUtils httpGet = new HttpUtils();
		StringBuffer url = new StringBuffer("http://www.server.example:8033/");
		url.append("?MSGID=").append("HGETBLE_FREEAREALIST");
		url.append("&SESSIONID=").append(Info.sessionId);
		url.append("&TARGETID=").append(targetId);
		// Appends the current time to the second, so requests made in different seconds use
		// different URLs.
		url.append("&tmp=").append(
				CommonUtils.time2String(new Date(), "yyyy/MM/ddHH:mm:ss"));
		httpGet.send(HttpRequest.HttpMethod.GET, url.toString(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> data) {
						JSONObject json = JSONObject.fromObject(data.result);
						String status = json.getString("Status");
						if ("Success".equals(status)) {
							JSONArray list = json.getJSONObject("Content")
									.getJSONArray("AreaList");
							mobile = SharedPreferencesUtil.getString(
									getApplicationContext(), "phoneNumber",
									"未知");
							DbUtils db = DbUtils.create(getApplicationContext(),
									"fenrezo");
							try {
								// Every cached row for this phone number and target is deleted
								// before saving the server's rows, so the cache ends up equal to
								// the server list and areas removed elsewhere disappear.
								db.delete(
										NoTroubleArea.class,
										WhereBuilder.b("mobile", "=", mobile)
												.and("targetId", "=", targetId));
							} catch (DbException e1) {
								e1.printStackTrace();
							}
							areaList.clear();
							for (int i = 0; i < list.size(); i++) {
								NoTroubleArea nta = new NoTroubleArea();
								JSONObject item = (JSONObject) list.get(i);
								nta.setAreaId(item.getString("AreaID"));
								nta.setTargetId(targetId);
								nta.setMobile(mobile);
								nta.setName(item.getString("Name"));
								nta.setMacs(item.getString("Macs"));
								// Open 1 means on; 0 or any other number means off.
								nta.setOpen(item.getInt("Open") == 1 ? true
										: false);
								try {
									db.save(nta);
								} catch (DbException e) {
									// A failed save only shows a toast; the area is still added to
									// the list below and shown.
									Toast.makeText(NoTroubleAreaActivity.this,
											"缓存数据到本地失败", Toast.LENGTH_SHORT)
											.show();
								}
								areaList.add(nta);
							}
							mAdapter.notifyDataSetChanged();
						} else {
							Toast.makeText(NoTroubleAreaActivity.this, "获取数据失败",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(HttpException exception,
							String message) {
						Toast.makeText(NoTroubleAreaActivity.this, "网络请求错误",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void initView() {
		lv = (ListView) findViewById(R.id.lv);
		mAdapter = new MyAdapter();
		lv.setAdapter(mAdapter);
	}

	public void back(View v) {
		finish();
	}

	public void add(View v) {
		Intent intent = new Intent(this, NoTroubleAddActivity.class);
		intent.putExtra("targetId", targetId);
		startActivity(intent);
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Guards the window where the adapter is attached before initData creates areaList.
			return areaList == null ? 0 : areaList.size();
		}

		@Override
		public NoTroubleArea getItem(int position) {
			return areaList == null ? null : areaList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = View.inflate(NoTroubleAreaActivity.this,
						R.layout.no_trouble_item, null);
				vh.name = (TextView) convertView.findViewById(R.id.name);
				vh.btn = (CheckSwitchButton) convertView
						.findViewById(R.id.btn_switch);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			vh.name.setText(getItem(position).getName());
			// Detaching the previous listener first keeps setChecked on a recycled row from firing
			// a request for the area that row showed before.
			vh.btn.setOnCheckedChangeListener(null);
			vh.btn.setChecked(getItem(position).isOpen());
			vh.btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						final boolean isChecked) {
					RequestParams params = new RequestParams();
					params.addBodyParameter("MSGID",
							"HBLE_UPDATEFREEAREASETTING");
					params.addBodyParameter("SESSIONID", Info.sessionId);
					params.addBodyParameter("TARGETID", targetId);
					params.addBodyParameter("AREAID", getItem(position)
							.getAreaId());
					// The server takes the open state as "1" or "0".
					if (isChecked) {
						params.addBodyParameter("ISOPEN", "1");
					} else {
						params.addBodyParameter("ISOPEN", "0");
					}
					HttpUtils httpPost = new HttpUtils();
					httpPost.send(HttpRequest.HttpMethod.POST,
							"http://www.server.example:8033/", params,
							new RequestCallBack<String>() {

								@Override
								public void onSuccess(
										ResponseInfo<String> data) {
									JSONObject json = JSONObject
											.fromObject(data.result);
									String status = json
											.getString("Status");
									// On success the new state goes to the cache and to areaList,
									// so the redraw keeps the switch where the user put it.
									if ("Success".equals(status)) {
										updateSwitch(isChecked,
												getItem(position)
														.getAreaId(),
												targetId);
										areaList.get(position)
												.setOpen(isChecked);
									} else {
										Toast.makeText(
												NoTroubleAreaActivity.this,
												"切换开关状态失败",
												Toast.LENGTH_SHORT).show();
									}
									// Runs on failure too: getView then re-applies the stored
									// isOpen, flipping the switch back to its previous position.
									mAdapter.notifyDataSetChanged();
								}

								@Override
								public void onFailure(
										HttpException exception,
										String message) {
									Toast.makeText(
											NoTroubleAreaActivity.this,
											"请求服务器失败",
											Toast.LENGTH_SHORT).show();
								}
							});
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView name;
			CheckSwitchButton btn;
		}
	}

	/**
	 * Sets open on the first cached row matching phone number, target and area and saves it; if no
	 * row matches nothing changes.
	 */
	private void updateSwitch(boolean isChecked, String areaId, String targetId) {
		String mobile = SharedPreferencesUtil.getString(
				getApplicationContext(), "phoneNumber", "未知");
		DbUtils db = DbUtils.create(getApplicationContext(), "fenrezo");
		try {
			List<NoTroubleArea> list = db.findAll(Selector
					.from(NoTroubleArea.class).where("mobile", "=", mobile)
					.and("targetId", "=", targetId)
					.and("areaId", "=", areaId));
			if (list != null && list.size() > 0) {
				NoTroubleArea nta = list.get(0);
				nta.setOpen(isChecked);
				db.update(nta);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
}
