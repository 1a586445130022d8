/*
 * Shows the signed-in user's avatar, name and phone number from the shared Info.User object and
 * routes taps to the profile, help, feedback, about, update-check and logout screens. The avatar
 * loads in onCreate and reloads in onResume only after an EventStateRefresh event with value 1
 * arrives through EventBus, which is registered in onCreate and unregistered in onDestroy. The
 * update check compares the installed versionCode with one fetched over HTTP and offers to open
 * the returned download URL.
 */
package com.fenrezo.csr.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.entity.EventStateRefresh;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.util.SharedPreferencesUtil;
import com.fenrezo.csr.widget.AlertDialogExitApp;
import com.fenrezo.csr.widget.CircleImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MoreInfoActivity extends Activity{
	private CircleImageView photo; 			/* 用户头像 */
	private TextView nickName;					/* 用户昵称 */
	private TextView phone;					/* 电话号码 */
	private AlertDialogExitApp mydialog;			/* 退出应用提示框*/
	/**
	 * Picks the reply when no update exists: it steps 1, 2, 3, 4, and on the fourth reply the
	 * default branch resets it to 0, so the increment brings it back to 1.
	 */
	private int clickCount = 1;				/*点击版本信息次数*/
	private String apkUrl;					/*安装包路径*/
	private int versionCode;					/*本地安装包版本号*/
	/**
	 * Set by onEventMainThread and consumed by onResume: it is 0 before any event and -1 after the
	 * first onResume, and only the value 1 triggers an avatar reload.
	 */
	private int isRefresh = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more_info);
		// Registered before initView and initData so that an event posted while this screen is
		// alive, including while a child screen is on top, reaches onEventMainThread.
		EventBus.getDefault().register(this);
		initView();
		initData();
	}
	
	private void initData() {
		if (StringUtils.isNotEmpty(Info.User.getUserImage())) {
			Log.e("imgpath", Info.User.getUserImage());
			Glide.with(this).load(Info.User.getUserImage()).asBitmap()
					.placeholder(R.drawable.logo_default_line).into(new BitmapImageViewTarget(photo){
						@Override
						protected void setResource(Bitmap resource) {
							RoundedBitmapDrawable circularBitmapDrawable =RoundedBitmapDrawableFactory.create(getResources(), resource);
							circularBitmapDrawable.setCircular(true);
							photo.setImageDrawable(circularBitmapDrawable);
						}
					});
		}
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		photo = (CircleImageView) findViewById(R.id.user_photo);
		nickName = (TextView) findViewById(R.id.nick_name);
		phone = (TextView) findViewById(R.id.phone);
		
		// Info.User must already be non-null here because its getters are called directly; an
		// empty user name falls back to a fixed logged-in label.
		if(TextUtils.isEmpty(Info.User.getUserName())){
			nickName.setText("已登录");
		}else{
			nickName.setText(Info.User.getUserName());
		}
		phone.setText(Info.User.getUserSimNo());
	}
	
	/**
	 * 返回上一个Activity
	 * @param v    返回键对应控件对象
	 */
	public void back(View v) {
		finish();
	}
	
	/**
	 * 跳转到个人信息Activity
	 * @param v      个人信息对应控件对象
	 */
	public void userInfo(View v) {
		startActivity(new Intent(this, UserInfoActivity.class));
	}

	/**
	 * 跳转到常见问题Activity
	 * @param v     常见问题对应控件对象
	 */
	public void problem(View v) {
		startActivity(new Intent(this, CommonProblemActivity.class));
	}

	/**
	 * 跳转到意见反馈Activity
	 * @param v          意见反馈对应控件对象
	 */
	public void suggest(View v) {
		startActivity(new Intent(this, AdviceActivity.class));
	}

	/**
	 * 跳转到关于我们Activity
	 * @param v     关于我们对应控件对象
	 */
	public void about(View v) {
		startActivity(new Intent(this, AboutUsActivity.class));
	}
	
	public void update(View v){
		versionCode = getVersion();
		HttpUtils httpGet = new HttpUtils();
		StringBuffer url = new StringBuffer("http://server.example:8033/");
		url.append("?");
		url.append("MSGID=");
		url.append("HGETAPPUPDATE");
		url.append("&VERSION=");
		url.append("2");
		httpGet.send(HttpRequest.HttpMethod.GET, url.toString(), new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String message) {
				Toast.makeText(MoreInfoActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> data) {
				JSONObject json = JSONObject.fromObject(data.result);
				String status = json.getString("Status");
				Log.e("update", json.toString());
				// Any status other than Success is ignored, with no message to the user.
				if (status.equals("Success")) {
					JSONObject update = json.getJSONObject("Content").getJSONObject("Update");
					int code = update.getInt("VersionCode");
					// For example, installed 5 and server 6 stores the URL and shows the dialog,
					// while installed 6 and server 6 falls through to the click-count toasts.
					if(versionCode < code){
						// Must be assigned before the dialog is shown, because the download button
						// reads this field when it is tapped.
						apkUrl = update.getString("Url");
						showAppUpdateDialog(MoreInfoActivity.this,"应用更新", "当前应用有新版本哦，需要下载更新吗？");
					}else{
						switch (clickCount) {
						case 1:
							Toast.makeText(MoreInfoActivity.this, "求不点，您已是最新版本", Toast.LENGTH_SHORT).show();
							break;
						case 2:
							Toast.makeText(MoreInfoActivity.this, "还点，说你呢！", Toast.LENGTH_SHORT).show();
							break;
						case 3:
							Toast.makeText(MoreInfoActivity.this, "你休息下呗！", Toast.LENGTH_SHORT).show();
							break;
						default:
							clickCount = 0;
							Toast.makeText(MoreInfoActivity.this, "不带这样的，都说了没有新版本了！", Toast.LENGTH_SHORT).show();
							break;
						}
						clickCount++;
					}
				}
			}
		});
	}
	
	/**
     * 获取版本号
     * @return 当前应用的版本号
     */
    public int getVersion() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            // When the package lookup fails the method returns 2000 instead, so the comparison in
            // update still runs.
            return 2000;
        }
    }
    
    /** 显示更新对话框 */
    private void showAppUpdateDialog(Context context,String tittle,String message) {
    	AlertDialog ad = new AlertDialog.Builder(context).setTitle("应用更新")
    	.setMessage("当前应用有新版本哦，需要下载更新吗？")
    	.setPositiveButton("下载", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			// Opens apkUrl with ACTION_VIEW, which hands the link to whichever app handles it;
    			// the cancel button only dismisses the dialog.
    			Uri uri = Uri.parse(apkUrl);  
    		    Intent it = new Intent(Intent.ACTION_VIEW, uri);  
    		    startActivity(it); 
    		}
    	})
    	.setNegativeButton("取消", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    		}
    	}).create();
    	ad.show();
    }

	/**
	 * 退出应用
	 * @param v    退出按钮对应控件对象
	 */
	public void exit(View v) {
		// The dialog is created once and reused on later taps, and the isShowing check keeps a
		// repeated tap from showing it twice.
		if(mydialog==null){
			mydialog = new AlertDialogExitApp(this) {
				@Override
				public void CancelClickCallBack() {}
				
				@Override
				public void ConfirmClickCallBack() {
					// 清空保存的数据，只保留手机号
					String phoneNumber = SharedPreferencesUtil.getString(MoreInfoActivity.this, "phoneNumber", "");
					SharedPreferencesUtil.clearAll(MoreInfoActivity.this);
					SharedPreferencesUtil.putString(MoreInfoActivity.this, "phoneNumber", phoneNumber);
					// Resets the shared session state: it empties the target list, nulls
					// Info.User, cancels the heartbeat timer when one exists and closes the device
					// connection, all before the login screen opens.
					Info.targetList.clear();
					Info.User = null;
					if(Info.heartTimer != null){
						Info.heartTimer.cancel();
					}
					ViewPagerActivity.disConnectEq();
					Intent intent = new Intent(MoreInfoActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
				}
			};
		}
		if(mydialog!=null&&!mydialog.isShowing()){
			mydialog.show();
		}
	}
	
	/**
	 * 接收个人信息更改状态
	 * @param event
	 */
	@Subscribe
	public void onEventMainThread(EventStateRefresh event){
		// Only stores the value; the reload waits until onResume, so it runs when this screen
		// comes back to the front.
		isRefresh = event.getIsRefresh();
	}
	
	@Override
	public void onResume() {
		// onCreate has already loaded the avatar, so the first onResume skips reloading unless an
		// event set 1. Resetting to -1 afterwards means each event causes at most one reload.
		if (isRefresh==1) {
			initData();
		}
		isRefresh = -1;
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
