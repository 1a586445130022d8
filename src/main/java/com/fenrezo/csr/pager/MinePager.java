/*
 * Shows the user's profile page and lets each field be edited in its own activity. initData first
 * builds the view from values cached in Info.User, so the page has content at once. It then sends
 * a GET request and, when the reply succeeds, overwrites the shown text and writes several values
 * back into Info.User. Session errors show a toast, broadcast an "exit" action and finish the host
 * activity. Tapping a row or the photo opens the matching edit screen through one shared click
 * listener.
 */
package com.fenrezo.csr.pager;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.activity.BirthActivity;
import com.fenrezo.csr.activity.HeightActivity;
import com.fenrezo.csr.activity.NickNameActivity;
import com.fenrezo.csr.activity.SexActivity;
import com.fenrezo.csr.activity.SportGoalsActivity;
import com.fenrezo.csr.activity.UserPhotoSetActivity;
import com.fenrezo.csr.activity.WeightActivity;
import com.fenrezo.csr.activity.WeightGoalsActivity;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.util.FileUtils;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Date;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class MinePager extends BasePager {

	public MinePager(Activity activity) {
		super(activity);
	}

	/**
	 * The three statistics views are filled only from the server reply, with 0 used for any
	 * missing value; initView never sets them.
	 */
	private TextView totalLengend;

	private TextView goalsDays;

	/**
	 * The photo view both shows the user image and acts as the button that opens the photo screen.
	 */
	private ImageView photo;
	private TextView advSteps;

	private TextView nickName;
	private TextView sex;
	private TextView birth;
	private TextView height;
	private TextView weight;
	private TextView sportGoals;
	private TextView weightGoals;
	private RelativeLayout setNickName;
	private RelativeLayout setSex;
	private RelativeLayout setBirth;
	private RelativeLayout setHeight;
	private RelativeLayout setWeight;
	private RelativeLayout setSportGoals;

	private RelativeLayout setWeightGoals;

	/**
	 * utils and displayConfig are created in initBitmapUtils and must exist before the photo is
	 * loaded in initView.
	 */
	private BitmapUtils utils;
	private BitmapDisplayConfig displayConfig;

	@Override
	public void initData() {
		// initView must run first, because initListener attaches listeners to the views that
		// initView looks up; run in the other order, those fields would still be null.
		initView();
		initListener();
		// The request runs asynchronously, so the cached values from initView stay on screen until
		// onSuccess replaces them.
		HttpUtils httpGet = new HttpUtils();
		StringBuffer url = new StringBuffer(
				"http://www.tracker.example:8033/?MSGID=HGETBLE_USERINFO");
		url.append("&SESSIONID=");
		url.append(Info.sessionId);
		// Adding the current time in milliseconds makes each request URL different from the
		// previous one.
		url.append("&tmp=");
		url.append(new Date().getTime());
		httpGet.send(HttpRequest.HttpMethod.GET, url.toString(),
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						// On a network failure only a toast is shown, and the page keeps the
						// cached values from Info.User.
						Toast.makeText(mActivity, "网络错误", Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> data) {
						JSONObject json = JSONObject.fromObject(data.result);
						Log.e("个人中心", json.toString());
						String status = json.getString("Status");
						if ("Success".equals(status)) {
							JSONObject content = json.getJSONObject("Content");
							JSONObject session = content.getJSONObject("Session");
							// optInt returns 0 when a key is missing, so a partial reply still
							// fills every view.
							advSteps.setText(String.valueOf(session.optInt("Step", 0)));
							totalLengend.setText(String.valueOf(session.optInt("Distance", 0)));
							goalsDays.setText(String.valueOf(session.optInt("Days", 0)));

							JSONObject user = session.getJSONObject("User");
							// A name that is missing gets the default text from optString, and an
							// empty name gets the same text from the check below.
							String name = user.optString("UserName", "未设置");
							if (TextUtils.isEmpty(name))
								name = "未设置";
							nickName.setText(name);
							int sexCode = user.optInt("Sex", 0);
							// Only code 0 maps to the first label; any other value, including
							// unexpected codes, shows the second.
							sex.setText(sexCode == 0 ? "男" : "女");
							String birthday = user.optString("Birthday", "未设置");
							// A slashed date such as "1990/5/12" is cut at its last slash to
							// "1990/5" and split into "1990" and "5", which are shown as year and
							// month. Other values, such as the default text, are shown as they
							// are. Info.User is updated only in the slashed case.
							if (birthday.contains("/")) {
								Info.User.setBirthday(birthday);
								String[] tmps = birthday.substring(0,
										birthday.lastIndexOf("/")).split("/");
								birth.setText(tmps[0] + "年" + tmps[1] + "月");
							} else {
								birth.setText(birthday);
							}
							// Height, weight and both goals are written back to Info.User, so the
							// next initView starts from these values. The name and sex are shown
							// but not stored there.
							height.setText(user.optInt("Height", 0) + "cm");
							Info.User.setHeight(user.optInt("Height", 0));
							weight.setText(user.optDouble("Weight", 0) + "公斤");
							Info.User.setWeight(user.optDouble("Weight", 0));

							sportGoals.setText(user.optInt("TargetStep", 0) + "步");
							Info.User.setTargetSteps(user.optInt("TargetStep",
									0));
							weightGoals.setText(user.optDouble("TargetWeight", 0) + "公斤");
							Info.User.setTargetWeight(user.optDouble(
									"TargetWeight", 0));

						} else if ("Session_Invalid".equals(status)) {
							// An expired session and a login from another device are handled the
							// same way: a toast, an "exit" broadcast, and then the host activity
							// is finished.
							Toast.makeText(mActivity, "会话过期",
									Toast.LENGTH_SHORT).show();
							Intent intent = new Intent("exit");
							mActivity.sendBroadcast(intent);
							mActivity.finish();
						} else if ("Session_MultiLogin".equals(status)) {
							Toast.makeText(mActivity, "该账号已在其它设备登录，请重新登录",
									Toast.LENGTH_SHORT).show();
							Intent intent = new Intent("exit");
							mActivity.sendBroadcast(intent);
							mActivity.finish();
						} else {
							// Any other status only shows a generic error toast and leaves the
							// views as they are.
							Toast.makeText(mActivity, "出现未知错误",
									Toast.LENGTH_SHORT).show();
						}
					}
				});

	}

	private void initListener() {
		// Each view gets its own listener instance, but all of them share the same id switch in
		// MyClickListener.
		setNickName.setOnClickListener(new MyClickListener());
		setSex.setOnClickListener(new MyClickListener());
		setBirth.setOnClickListener(new MyClickListener());
		setHeight.setOnClickListener(new MyClickListener());
		setWeight.setOnClickListener(new MyClickListener());
		setSportGoals.setOnClickListener(new MyClickListener());
		setWeightGoals.setOnClickListener(new MyClickListener());
		photo.setOnClickListener(new MyClickListener());
	}

	private void initView() {
		// title and content are inherited from BasePager, and this layout replaces whatever
		// content held before.
		title.setText("个人信息");
		View v = View.inflate(mActivity, R.layout.layout_mine, null);
		photo = (ImageView) v.findViewById(R.id.iv_photo);
		advSteps = (TextView) v.findViewById(R.id.adv_steps);
		totalLengend = (TextView) v.findViewById(R.id.total_lengend);
		goalsDays = (TextView) v.findViewById(R.id.goals_days);
		nickName = (TextView) v.findViewById(R.id.nick_name);
		sex = (TextView) v.findViewById(R.id.sex);
		birth = (TextView) v.findViewById(R.id.birth);
		height = (TextView) v.findViewById(R.id.height);
		weight = (TextView) v.findViewById(R.id.weight);
		sportGoals = (TextView) v.findViewById(R.id.sport_goals);

		weightGoals = (TextView) v.findViewById(R.id.weight_goals);
		setNickName = (RelativeLayout) v.findViewById(R.id.set_nick_name);
		setSex = (RelativeLayout) v.findViewById(R.id.set_sex);
		setBirth = (RelativeLayout) v.findViewById(R.id.set_birth);
		setHeight = (RelativeLayout) v.findViewById(R.id.set_height);
		setWeight = (RelativeLayout) v.findViewById(R.id.set_weight);
		setSportGoals = (RelativeLayout) v.findViewById(R.id.set_sport_goals);
		setWeightGoals = (RelativeLayout) v.findViewById(R.id.set_weight_goals);

		// These values come from the last successful reply or from earlier profile loading, so
		// they can be stale until the request returns.
		nickName.setText(Info.User.getUserName());
		sex.setText(Info.User.getSex() == 0 ? "男" : "女");
		String birthday = Info.User.getBirthday();
		// The same date format as in onSuccess: the part after the last slash is dropped, and the
		// first two parts become year and month.
		if (!birthday.contains("/")) {
			birth.setText(birthday);
		} else {
			String[] tmps = birthday.substring(0, birthday.lastIndexOf("/")).split("/");
			birth.setText(tmps[0] + "年" + tmps[1] + "月");
		}
		height.setText(Info.User.getHeight() + "cm");
		weight.setText(Info.User.getWeight() + "公斤");
		sportGoals.setText(Info.User.getTargetSteps() + "步");
		weightGoals.setText(Info.User.getTargetWeight() + "公斤");
		// Removing the old children first keeps repeated calls from stacking copies of the layout.
		content.removeAllViews();
		content.addView(v);

		initBitmapUtils();
		String url = Info.User.getUserImage();
		// StringUtils.isNotEmpty is false for both null and "", so no image load is started
		// without an address.
		if (StringUtils.isNotEmpty(url))
			utils.display(photo, url, displayConfig);
	}

	private void initBitmapUtils() {
		// The memory cache gets one eighth of the heap limit; for example, a 64 MB limit gives
		// about 8 MB.
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		int cacheSize = maxMemory / 8;
		// The disk cache goes in the directory that FileUtils returns for the given folder name.
		FileUtils fileUtils = new FileUtils(mActivity, "fenrezo");
		utils = new BitmapUtils(mActivity, fileUtils.getCacheDir(), cacheSize);
		displayConfig = new BitmapDisplayConfig();
		// The loading drawable is shown while the image is being fetched, and decoded bitmaps are
		// capped at the screen size.
		displayConfig.setLoadingDrawable(mActivity.getResources().getDrawable(
				R.drawable.shebei));
		displayConfig.setBitmapMaxSize(BitmapCommonUtils
				.getScreenSize(mActivity));
	}

	/**
	 * Opens an edit activity chosen by the clicked view's id; an id not listed in the switch does
	 * nothing.
	 */
	class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.set_nick_name:
				Intent nickNameIntent = new Intent(mActivity,
						NickNameActivity.class);
				mActivity.startActivity(nickNameIntent);
				break;
			case R.id.set_sex:
				Intent sexIntent = new Intent(mActivity, SexActivity.class);
				mActivity.startActivity(sexIntent);
				break;
			case R.id.set_birth:
				Intent birthIntent = new Intent(mActivity, BirthActivity.class);
				mActivity.startActivity(birthIntent);
				break;

			case R.id.set_height:
				Intent heightIntent = new Intent(mActivity,
						HeightActivity.class);
				mActivity.startActivity(heightIntent);
				break;

			case R.id.set_weight:
				Intent weightIntent = new Intent(mActivity,
						WeightActivity.class);
				mActivity.startActivity(weightIntent);
				break;

			case R.id.set_sport_goals:
				Intent sportIntent = new Intent(mActivity,
						SportGoalsActivity.class);
				mActivity.startActivity(sportIntent);
				break;
			case R.id.set_weight_goals:
				Intent weightGoalsIntent = new Intent(mActivity,
						WeightGoalsActivity.class);
				mActivity.startActivity(weightGoalsIntent);
				break;
			// The photo view itself, not a row, opens the photo-setting screen.
			case R.id.iv_photo:
				Intent photoIntent = new Intent(mActivity,
						UserPhotoSetActivity.class);
				mActivity.startActivity(photoIntent);
				break;
			}

		}

	}

}
