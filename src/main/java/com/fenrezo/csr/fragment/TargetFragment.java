/*
 * Shows one tracked Bluetooth device: its connection state, a distance estimate from the signal
 * level, a battery warning and the last location stored in the local database. The host activity
 * must implement OnActivityTargetListener. State changes arrive through the
 * OnTargetFragmentListener callbacks and onResume, and each one redraws the layout matching
 * target's current state. While connected, run() polls the signal every 2 seconds on a background
 * thread and posts the level to animationHandler, which relabels the distance and animates the
 * phone and device icons. run() also asks the listener to disconnect when the level passes the
 * anti-loss threshold. A Timer posts to handler every second to refresh the battery views.
 */
package com.fenrezo.csr.fragment;

import static com.fenrezo.csr.constant.Constants.CONNECTED;
import static com.fenrezo.csr.constant.Constants.CONNECTING;
import static com.fenrezo.csr.constant.Constants.DISCONNECT;
import static com.fenrezo.csr.constant.Constants.UNKNOW;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.abst.OnActivityTargetListener;
import com.fenrezo.csr.abst.OnTargetFragmentListener;
import com.fenrezo.csr.activity.LocationActivity;
import com.fenrezo.csr.constant.Constants;
import com.fenrezo.csr.entity.EquipLocationInfo;
import com.fenrezo.csr.global.Target;
import com.fenrezo.csr.util.CommonUtils;
import com.fenrezo.csr.util.FileUtils;
import com.fenrezo.csr.util.SharedPreferencesUtil;
import com.fenrezo.csr.util.Util;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

@SuppressLint("DefaultLocale")
public class TargetFragment extends Fragment implements OnTargetFragmentListener, Runnable {

	private OnActivityTargetListener mListener;
	/**
	 * Null after the system recreates the fragment; onCreateView then restores it and resId from
	 * the arguments.
	 */
	private Target target = null;
	/**
	 * Drawable resource used as the background of the location icon in loss_layout.
	 */
	private int resId;

	private TextView signal;
	private TextView battery;
	private ImageView warnImg;

	private RelativeLayout connected_layout;// 已连接
	private ImageView phone_iv;
	private ImageView target_iv;
	private TextView connectState_tv;// 连接的状态

	private ImageView connecting_iv;// 连接中
	private AnimationDrawable connecting_animationDrawable;

	private ImageView disconnect_iv;// 开启BT
	private RelativeLayout loss_layout;
	private ImageView loss_location_iv;
	private TextView loss_location_tv;
	private TextView loss_time_tv;
	/**
	 * Levels come from animationHandler as |signal / 25|; the change between previousLevel and
	 * currentLevel decides which animation MoveToImageAnimator runs.
	 */
	private int currentLevel = 0;// 当前信号等级
	private int previousLevel = 0;// 之前信号等级
	/**
	 * Built in onAttach on the main thread, so batteryTimer ticks, which run on the timer thread,
	 * reach the views through it.
	 */
	private Handler handler;// 电池电量提示更新UI
	private ObjectAnimator phoneanimator;// phone的移动动画
	private ObjectAnimator targetanimator;// target的目标动画
	private String lng;
	private String lat;
	/**
	 * Set from the stored record's update time, or 0 when no record exists, while time is then set
	 * to the current time.
	 */
	private Long updateTime;

	private String location;// 用于保存最近位置
	private Listener listener = new Listener();// 动画移动监听
	/**
	 * Status taken from the stored location record, UNKNOW when none exists; this is not
	 * target.getState().
	 */
	private int status;// 设备用于图标
	private String desc;// 地址描述
	private String name;// 设备名字
	private Long time;// 失联时间
	/**
	 * Non-null means a polling loop has been started; onDisConnect clears it so the next
	 * onConnected starts a new thread.
	 */
	private Thread animateThread;// 手机和设备图标动画线程
	private Handler animationHandler;// 动画线程handler
	private Timer batteryTimer;// 电量提示更新定时器

	/**
	 * The target is set on the field directly and also put into the arguments; a fragment recreated
	 * by the system has a null field, and onCreateView then reads both back from the arguments.
	 */
	public static TargetFragment newInstance(Target target, int resid) {
		TargetFragment f = new TargetFragment();
		f.target = target;
		f.resId = resid;

		Bundle args = new Bundle();
		// Target must be Parcelable for this argument.
		args.putParcelable("TARGET", target);
		args.putInt("RESID", resid);
		f.setArguments(args);

		return f;
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// 保证父Activity实现了定义的接口
		try {
			mListener = (OnActivityTargetListener) activity;
		} catch (ClassCastException e) {
			// Rethrows with a message naming the interface the activity must implement.
			throw new ClassCastException(activity.toString() + " 必须实现  OnActivityTargetListener");
		}
		// A Handler with no Looper argument binds to the calling thread, here the main thread.
		handler = new Handler() {
			@SuppressWarnings("static-access")
			public void handleMessage(android.os.Message msg) {
				// A value of 0 hides the warning just like values above 20; e.g. 15 shows it and 0
				// hides it.
				if (target.getBattery() <= 20 && target.getBattery() != 0) {
					warnImg.setVisibility(View.VISIBLE);
				} else {
					warnImg.setVisibility(View.INVISIBLE);
				}
				battery.setText("电量：" + target.getBattery() + "%");
				// The battery and signal texts are updated but kept INVISIBLE.
				battery.setVisibility(View.INVISIBLE);
				signal.setVisibility(View.INVISIBLE);
				super.handleMessage(msg);
			};
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (target == null) {
			target = getArguments().getParcelable("TARGET");
			resId = getArguments().getInt("RESID");
		}
		View rootView = inflater.inflate(R.layout.linkdevice, container, false);

		signal = (TextView) rootView.findViewById(R.id.signal);
		battery = (TextView) rootView.findViewById(R.id.battery);
		warnImg = (ImageView) rootView.findViewById(R.id.warning);

		connectState_tv = (TextView) rootView.findViewById(R.id.connectState_tv);
		// The device number is shown until setStatusInfo replaces it with a state text.
		connectState_tv.setText(target.getDevNo());
		phone_iv = (ImageView) rootView.findViewById(R.id.phone);
		target_iv = (ImageView) rootView.findViewById(R.id.target);
		connected_layout = (RelativeLayout) rootView.findViewById(R.id.connected_layout);

		connecting_iv = (ImageView) rootView.findViewById(R.id.connecting_iv);
		// The layout's drawable for connecting_iv must be an AnimationDrawable, or this cast
		// throws.
		connecting_animationDrawable = (AnimationDrawable) connecting_iv.getDrawable();

		disconnect_iv = (ImageView) rootView.findViewById(R.id.disconnect_iv);

		loss_layout = (RelativeLayout) rootView.findViewById(R.id.loss_layout);
		loss_location_iv = (ImageView) rootView.findViewById(R.id.loss_icon);
		loss_location_tv = (TextView) rootView.findViewById(R.id.loss_location_text);
		loss_time_tv = (TextView) rootView.findViewById(R.id.loss_time_text);

		loadEquipImage();

		// Fills the location fields that the loss_layout click handler passes on.
		setLocation();
		setStatusInfo();

		loss_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// UNKNOW means no stored record, so lng and lat are null and no map screen is
				// opened.
				if (status == UNKNOW) {
				} else {
					Intent intent = new Intent(getActivity(), LocationActivity.class);
					// lng and lat are kept as strings from the record and parsed here.
					intent.putExtra("lng", Double.parseDouble(lng));
					intent.putExtra("lat", Double.parseDouble(lat));
					intent.putExtra("name", name);
					intent.putExtra("status", status);
					intent.putExtra("desc", desc);
					intent.putExtra("time", time);
					startActivity(intent);
				}
			}
		});
		disconnect_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestOpenBluetooth();
			};
		});
		target_iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(android.view.View v) {
				Toast.makeText(getActivity(), "当前设备：" + target.getDevNo(), Toast.LENGTH_SHORT).show();
			};
		});

		loss_location_iv.setBackgroundResource(resId);

		// animationHandler receives the signal levels posted by run().
		initHandler();

		return rootView;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// Reloads the device image once the restored view state has been applied.
		loadEquipImage();
		super.onViewStateRestored(savedInstanceState);
	}

	// 加载到imageView
	public void loadEquipImage() {
		int maxMemory = (int) Runtime.getRuntime().maxMemory();// 获取最大的运行内存
		// One eighth of the maximum heap; e.g. a 256 MB heap gives a 32 MB bitmap cache.
		int cacheSize = maxMemory / 8;// 给图片缓存设定为运行内存大小的1/8
		FileUtils fileUtils = new FileUtils(getActivity(), Constants.DB_NAME);
		BitmapUtils utils = new BitmapUtils(getActivity(), fileUtils.getCacheDir(), cacheSize);
		BitmapDisplayConfig displayConfig = new BitmapDisplayConfig();
		displayConfig.setLoadingDrawable(getResources().getDrawable(R.drawable.shebei));
		displayConfig.setBitmapMaxSize(BitmapCommonUtils.getScreenSize(getActivity()));
		// With no image URL nothing is loaded, and target_iv keeps the drawable set by the layout.
		if (StringUtils.isNotEmpty(target.getImage())) {
			utils.display(target_iv, target.getImage(), displayConfig);
		}
	}

	// 加载到imageView
	public void loadEquipImageNew() {
		if (StringUtils.isNotEmpty(target.getImage())) {
			// Loads the image through Glide and draws it as a circle; onResume calls this version
			// after the view is built.
			Glide.with(getActivity()).load(target.getImage()).asBitmap().placeholder(R.drawable.shebei).into(new BitmapImageViewTarget(target_iv) {
				@Override
				protected void setResource(Bitmap resource) {
					RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getActivity()
							.getResources(), resource);
					circularBitmapDrawable.setCircular(true);
					target_iv.setImageDrawable(circularBitmapDrawable);
				}
			});
		}
	}

	private void setStatusInfo() {
		Log.e("执行设置状态信息", "11111");
		// This local variable hides the status field and reads the live connection state.
		int status = target.getState();
		if (status == CONNECTED) {// 如果蓝牙已经连接上
			connectState_tv.setText("蓝牙已连接");
			disconnect_iv.setVisibility(View.INVISIBLE);
			connecting_iv.setVisibility(View.INVISIBLE);
			connected_layout.setVisibility(View.VISIBLE);
			Log.e("执行设置状态信息", "2222" + ((LinearLayout.LayoutParams) phone_iv.getLayoutParams()).gravity);

			// Starts at most one polling thread while animateThread is set.
			if (animateThread == null) {
				animateThread = new Thread(this);// 这里实现了Runnable启动线程
				animateThread.start();
			}
		} else if (status == DISCONNECT) {
			connectState_tv.setText("失去联系");
			connected_layout.setVisibility(View.INVISIBLE);
			connecting_iv.setVisibility(View.INVISIBLE);
			disconnect_iv.setVisibility(View.VISIBLE);
			if (phoneanimator != null) {
				phoneanimator.cancel();
			}
			// Resets both icons to their rest position after the animators are cancelled.
			phone_iv.setTranslationX(0);
			if (targetanimator != null) {
				targetanimator.cancel();
			}
			target_iv.setTranslationX(0);
		} else {
			// Any state other than CONNECTED or DISCONNECT, including UNKNOW, shows the searching
			// view.
			connectState_tv.setText("正在寻找");
			connected_layout.setVisibility(View.INVISIBLE);
			disconnect_iv.setVisibility(View.INVISIBLE);
			connecting_iv.setVisibility(View.VISIBLE);
			connecting_animationDrawable.start();// 开始帧动画
		}
	}

	private void setLocation() {
		// 1.查询本地数据库中的最近位置信息
		String mac = target.getMac();
		// Stored locations are keyed by the saved phone number and the device MAC; "未知" is used
		// when no number is saved.
		String mobile = SharedPreferencesUtil.getString(getActivity(), "phoneNumber", "未知");
		DbUtils db = DbUtils.create(getActivity(), Constants.DB_NAME);
		try {
			List<EquipLocationInfo> list = db.findAll(Selector.from(EquipLocationInfo.class).where("mobile", "=", mobile)
					.and("mac", "=", mac));
			if (list.size() > 0) {
				// Only the first matching record is used.
				EquipLocationInfo info = list.get(0);
				location = info.getLocationDesc();
				lng = info.getLng();
				lat = info.getLat();
				updateTime = info.getUpdateTime();
				name = target.getTargetName();
				status = info.getStatus();
				desc = info.getLocationDesc();
				time = info.getUpdateTime();
			} else {
				// 无数据文本显示未知，updateTime赋值0
				location = "未知";
				lng = null;
				lat = null;
				// An update time of 0 is passed to convert2SmartTime for display.
				updateTime = 0L;
				name = "未知";
				status = UNKNOW;
				desc = "";
				time = new Date().getTime();
			}

			loss_location_tv.setText(location);
			loss_time_tv.setText(CommonUtils.convert2SmartTime(updateTime));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// 再次获取状态，刷新状态
		if (target.getState() == DISCONNECT) {
			onDisConnect();
		} else if (target.getState() == CONNECTING) {
			onConnecting();
		} else if (target.getState() == CONNECTED) {
			onConnected();
		}
		// The Glide load replaces the image shown by loadEquipImage.
		loadEquipImageNew();
	}

	@Override
	public void onDestroyView() {
		System.out.println("onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		System.out.println("onDestroy");
		// Stops the battery ticks; the polling thread ends on its own once the activity is
		// destroyed.
		if (batteryTimer != null)
			batteryTimer.cancel();
		super.onDestroy();
	}

	private void MoveToImageAnimator() {
		if (currentLevel != previousLevel) {
			// The offset is (5 - level) * 30 px, so a stronger signal (lower level) moves the
			// icons further toward each other; e.g. going from level 2 to 3 moves the phone from
			// 90 to 60 px, and level 0 gives 150 px.
			int currentOffset = (5 - currentLevel) * 30;
			int previousOffset = (5 - previousLevel) * 30;
			phoneanimator = ObjectAnimator.ofFloat(phone_iv, "translationX", previousOffset, currentOffset);
			// The device icon moves by the negated offset, mirroring the phone.
			targetanimator = ObjectAnimator.ofFloat(target_iv, "translationX", -previousOffset, -currentOffset);
			// Only the phone animator has the listener, so one sway follows when the level move
			// ends.
			phoneanimator.addListener(listener);
			phoneanimator.setDuration(2000);
			targetanimator.setDuration(2000);
			phoneanimator.start();
			targetanimator.start();
			Log.e("animation-if", "执行ifcurrentOffset:" + currentOffset + "previousOffset:" + previousOffset);
		} else {
			// When the level is unchanged, both icons sway twice: one run plus one repeat, 2
			// seconds each.
			StartImageAnimator(1);
		}
	}

	// 创建一个内部类去继承AnimatorListenerAdapter，并重写结束方法
	private class Listener extends AnimatorListenerAdapter {
		@Override
		public void onAnimationEnd(Animator animation) {
			// Starts one sway from wherever the level move left the icons.
			StartImageAnimator(0);
			super.onAnimationEnd(animation);
		}
	}

	/**
	 * Sways both icons dif pixels toward each other and back over 2 seconds; repeatCount is the
	 * number of extra repeats.
	 */
	private void StartImageAnimator(int repeatCount) {
		// The sway starts from the current offset, so it stays centred on the position set by the
		// level.
		float previousXPosioion_phone = phone_iv.getTranslationX();// 获取当前图标的水平偏移
		float previousXPosioion_target = target_iv.getTranslationX();// 获取当前图标的水平偏移
		int dif = 20;// 图标来回移动的距离
		phoneanimator = ObjectAnimator.ofFloat(phone_iv, "translationX", previousXPosioion_phone, previousXPosioion_phone + dif,
				previousXPosioion_phone);
		targetanimator = ObjectAnimator.ofFloat(target_iv, "translationX", previousXPosioion_target, previousXPosioion_target - dif,
				previousXPosioion_target);
		phoneanimator.setDuration(2000);
		targetanimator.setDuration(2000);
		phoneanimator.setRepeatCount(repeatCount);
		targetanimator.setRepeatCount(repeatCount);
		phoneanimator.start();
		targetanimator.start();
	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		animationHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				previousLevel = currentLevel;
				// Integer division truncates toward zero before abs; e.g. arg1 -80 gives -3, so
				// level 3 ("距离很远"), and -49 gives level 1.
				currentLevel = Math.abs(msg.arg1 / 25);
				if (currentLevel != previousLevel) {
					// The distance text changes only when the level changes.
					if (currentLevel <= 1)
						connectState_tv.setText("距离非常近");
					else if (currentLevel <= 2)
						connectState_tv.setText("距离很近");
					else if (currentLevel <= 3)
						connectState_tv.setText("距离很远");
					else {
						connectState_tv.setText("距离非常远");
					}
				}
				signal.setText("信号：" + Math.abs(msg.arg1) + " ");
				// Runs on every message, so the icons animate even when the level is unchanged.
				MoveToImageAnimator();
			};
		};
	}

	@Override
	public void run() {
		// Runs on a background thread and only reaches the UI through animationHandler. It stops
		// after the state leaves CONNECTED or the activity is destroyed, within one 2-second sleep.
		while (target.getState() == CONNECTED && !((Activity) mListener).isDestroyed()) {
			// Each poll posts a fresh message to the main thread; the views are not touched from
			// this thread.
			Message msg = animationHandler.obtainMessage();
			// 查询rssi
			mListener.getRSSI(Util.changeDevnoToMac(target.getDevNo()));
			msg.arg1 = target.getLevel();
			animationHandler.sendMessage(msg);
			// 防盗
			//一级
			if(target.getDisConnect() == 1 && Math.abs(target.getLevel()) > 75){
				mListener.disConnect(Util.changeDevnoToMac(target.getDevNo()));
			//二级
			} else if(target.getDisConnect() == 2 && Math.abs(target.getLevel()) > 90){
				mListener.disConnect(Util.changeDevnoToMac(target.getDevNo()));
			//三级
			} else if(target.getDisConnect() == 3 && Math.abs(target.getLevel()) > 100){
				mListener.disConnect(Util.changeDevnoToMac(target.getDevNo()));
			}
			try {
				// An interrupt from onDisConnect ends the sleep early, and the loop then checks
				// the state again.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onConnecting() {
		// Ignored unless target is really in this state, so a stale callback cannot redraw the
		// wrong layout.
		if (target.getState() == CONNECTING) {
			connectState_tv.setText("正在寻找");
			connected_layout.setVisibility(View.INVISIBLE);
			disconnect_iv.setVisibility(View.INVISIBLE);
			connecting_iv.setVisibility(View.VISIBLE);
			connecting_animationDrawable.start();// 开始帧动画
		}
	}

	@Override
	public void onConnected() {
		if (target.getState() == CONNECTED) {
			connectState_tv.setText("蓝牙已连接");
			disconnect_iv.setVisibility(View.INVISIBLE);
			connecting_iv.setVisibility(View.INVISIBLE);
			connected_layout.setVisibility(View.VISIBLE);

			// 每秒更新一次电池电量提示
			if (batteryTimer != null)
				batteryTimer.cancel();
			batteryTimer = new Timer();
			batteryTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// An int joined with "" is never empty, so the message is sent on every
					// 1-second tick, starting at once.
					if (StringUtils.isNotEmpty(target.getBattery() + "")) {
						// handler does not read the message's what value; any message refreshes
						// the battery views.
						handler.sendEmptyMessage(291);
					}
				}
			}, 0, 1000);

			((LinearLayout.LayoutParams) phone_iv.getLayoutParams()).gravity = android.view.Gravity.CENTER_VERTICAL;

			if (animateThread == null) {
				animateThread = new Thread(this);// 这里实现了Runnable启动线程
				animateThread.start();
			}
		}
	}

	@Override
	public void onDisConnect() {
		if (target.getState() == DISCONNECT) {
			connectState_tv.setText("失去联系");
			connected_layout.setVisibility(View.INVISIBLE);
			connecting_iv.setVisibility(View.INVISIBLE);
			disconnect_iv.setVisibility(View.VISIBLE);
			if (phoneanimator != null) {
				phoneanimator.cancel();
			}
			phone_iv.setTranslationX(0);
			if (targetanimator != null) {
				targetanimator.cancel();
			}
			target_iv.setTranslationX(0);

			// Only a thread sleeping in run() is interrupted; one that is awake exits at its next
			// loop check because the state is no longer CONNECTED.
			if (animateThread != null) {
				if (animateThread.getState() == Thread.State.TIMED_WAITING) {
					animateThread.interrupt();
				}
			}
			// Clearing the reference lets the next onConnected or setStatusInfo start a new
			// polling thread.
			animateThread = null;
		}
	}

	/************************** 返回码接口 *************************/
	private interface RESPONSE_TYPE {
		int Query_NoData = 1113;// 返回码对应信息
	}

	@Override
	public void UpdateLastLocation() {
		// Re-reads the stored location, then redraws the state and battery views.
		setLocation();
		setStatusInfo();
		setBatteryLevel();
	}

	private void setBatteryLevel() {
		int batteryLevel = target.getBattery();
		// Same warning rule as handler: the warning shows for 1 to 20 and is hidden for 0 or above
		// 20.
		if (batteryLevel <= 20 && batteryLevel != 0) {
			warnImg.setVisibility(View.VISIBLE);
		} else {
			warnImg.setVisibility(View.INVISIBLE);
		}
		battery.setText("电量：" + batteryLevel + "%");
		battery.setVisibility(View.INVISIBLE);
		signal.setVisibility(View.INVISIBLE);
	}

	/**
	 * 打开蓝牙
	 */
	public void requestOpenBluetooth() {
		BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
		// If Bluetooth is off, the system asks the user to enable it and the result returns to
		// onActivityResult with request code 1. Otherwise the listener connects to the device
		// number in upper case.
		if (!mBluetoothAdapter.isEnabled()) {
			// 调用系统界面给用户提示需要打开蓝牙
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, 1);// 用户操作后所在的Activity fragment会返回onActivityResult
		} else {
			// 调用方法实现自动连接
			mListener.connect(target.getDevNo().toUpperCase());
		}
	}

}
