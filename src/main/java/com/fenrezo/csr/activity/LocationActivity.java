/*
 * Shows one tracked item's reported position on an AMap 2D map, with a header naming it and lines
 * giving the date and place text. onCreate reads coordinates, name, status, description and a
 * millisecond timestamp from the launching intent and fills the header through initView. initMap
 * then styles the my-location layer, registers this activity as the map's location source and adds
 * the markers. The MapView is created with the saved state in onCreate and is passed the
 * activity's save, resume, pause and destroy calls, so the map's own state follows the activity.
 */
package com.fenrezo.csr.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.fenrezo.csr.R;
import com.fenrezo.csr.constant.Constants;
import com.fenrezo.csr.util.CommonUtils;

import java.sql.Date;

public class LocationActivity extends Activity implements LocationSource,
		AMapLocationListener {

	/**
	 * Starting value only; onCreate always overwrites it with the intent's coordinates before any
	 * map code reads it. A static field may be used here even though it is declared below.
	 */
	private LatLng loc = BEIJING;
	private TextView title_tv;
	private TextView locTime;
	private TextView locPlace;
	private AMap aMap;
	private MapView mapView;
	private LinearLayout back_layout;
	private long time;
	private String date;
	private String name;
	private String desc;
	private int status;
	private OnLocationChangedListener mListener;
	public static final LatLng CHENGDU = new LatLng(30.679879, 104.064855);// 成都市经纬度
	public static final LatLng BEIJING = new LatLng(39.90923, 116.397428);// 北京市经纬度

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);

		double lat = getIntent().getDoubleExtra("lat", 39.90403);// 默认北京的经纬度
		double lng = getIntent().getDoubleExtra("lng", 116.397428);
		System.out.println("获取到的经纬度：经度：" + lng + "/纬度：" + lat);
		loc = new LatLng(lat, lng);
		name=getIntent().getStringExtra("name");
		status=getIntent().getIntExtra("status",Constants.UNKNOW);
		desc=getIntent().getStringExtra("desc");
		// Without a time extra this is 0, the epoch, which still formats as a date rather than
		// failing.
		time=getIntent().getLongExtra("time", 0);
		date=CommonUtils.time2String(new Date(time), "yyyy年MM月dd日");
		// initView reads date, desc, name and status, so it must run after they are assigned.
		initView();
		mapView = (MapView) findViewById(R.id.map);
		// getMap in initMap relies on the view having been created here first.
		mapView.onCreate(savedInstanceState);// 此方法必须重写
		initMap();
	}

	private void initView() {
		back_layout = (LinearLayout) findViewById(R.id.back_container);
		title_tv = (TextView) findViewById(R.id.tittle_name_content);
		locTime = (TextView) findViewById(R.id.map_tv_time);
		locPlace = (TextView) findViewById(R.id.map_tv_place);
		locTime.setText(date);
		locPlace.setText(desc);
		
		// Any other status, including the UNKNOW default used when the extra is absent, shows the
		// no-data title without the name.
		if(status==Constants.CONNECTED){
			title_tv.setText("\""+name+"\" 当前位置");
		}else if(status==Constants.DISCONNECT){
			title_tv.setText("\""+name+"\" 丢失位置");
		}else{
			title_tv.setText("没有定位数据");
		}
		
		back_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(); // 返回
			}
		});
	}

	/**
	 * 初始化AMap对象
	 */
	@SuppressWarnings("deprecation")
	private void initMap() {
		if (aMap == null) {
			aMap = mapView.getMap();
		}
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.strokeColor(Color.BLACK);// 设置圆形的边框颜色
		// Alpha 100 of 255 keeps the accuracy circle semi-transparent so the map shows through it.
		myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));// 设置圆形的填充颜色
		myLocationStyle.strokeWidth(1.0f);// 设置圆形的边框粗细
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		addMarkersToMap();
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
	}

	@Override
	public void deactivate() {
	}

	private void addMarkersToMap() {
		// Anchor 0.5, 0.5 puts the icon's centre, not its bottom tip, on the fixed Chengdu point.
		aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(CHENGDU)
				.title("成都市").snippet("成都市:30.679879, 104.064855"));
		Marker marker2 = aMap.addMarker(new MarkerOptions()
				.position(loc)
				.title(name+"位置")
				.icon(BitmapDescriptorFactory.defaultMarker(210.0f))
				.draggable(false));
		// Opens the info window so the title shows without a tap.
		marker2.showInfoWindow();
		// The camera is centred on the tracked position first and then zoomed to level 12, so the
		// Chengdu marker is only in view when the position is near it.
		aMap.moveCamera(CameraUpdateFactory.changeLatLng(loc));
		aMap.moveCamera(CameraUpdateFactory.zoomTo(12));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// Location fixes reach the map's blue dot only when a listener has been stored.
		if (mListener != null) {
			mListener.onLocationChanged(aLocation);// 显示系统小蓝点
		}
	}

}
