/*
 * Shows a map in one of two modes chosen by the boolean extra sendLocation, which defaults to
 * true. In send mode the map's location layer uses this activity as its LocationSource: activate
 * starts a high-accuracy location client, each successful fix is passed to the map and kept in
 * myLocation, and the Send button returns that fix to the caller. In receive mode the coordinates
 * and address come from the launching intent, a reverse-geocode request is sent, and its callback
 * centers the map on the point and marks it.
 */
package com.quavenia.im_demo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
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
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.quavenia.im_demo.R;
import com.quavenia.im_demo.ui.views.LoadingDialog;
import com.quavenia.im_demo.utils.Logger;
import com.quavenia.im_demo.utils.ToastUtils;

/**
 * 此demo用于展示如何结合定位SDK实现定位并获取地理位置信息<br/>
 * 
 */
public class AmapActivity extends BaseActivity implements LocationSource,
		AMapLocationListener , GeocodeSearch.OnGeocodeSearchListener{

	/**
	 * The same keys are read from the launching intent in receive mode and written to the result
	 * intent in send mode.
	 */
	public static final String EXTRA_LATITUDE = "latitude";
	public static final String EXTRA_LONGITUDE = "longitude";
	public static final String EXTRA_ADDRESS = "address";
	/**
	 * 定位结果代码
	 */
	public static final int LOCATION_RESULT_CODE = 0x10;
	/**
	 * 定位失败代码
	 */
	public static final int LOCATION_ERROR_CODE = 0x11;

	private MapView mapView;
	private AMap aMap;
	private OnLocationChangedListener mListener;
	private AMapLocationClient mlocationClient;
	private AMapLocationClientOption mLocationOption;
	private boolean sendLocation; 	//发送位置为true，接收位置为false
	/**
	 * The last successful fix; it stays null until one arrives, and while it is null Send sets
	 * LOCATION_ERROR_CODE instead of returning a position.
	 */
	AMapLocation myLocation = null;
	/**
	 * Coordinates passed in for receive mode; each defaults to 0 when its extra is absent.
	 */
	private double lat,lon;
	private String address;
    private Marker regeoMarker;
    private GeocodeSearch geocoderSearch;
    private LoadingDialog progDialog = null;// 搜索时进度条
    private LatLonPoint  latLonPoint = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_amap);
		
		//设置actionbar界面
		actionbarLeftView.setImageResource(R.drawable.bg_back_arrow);
        actionbarTitleView.setText(getString(R.string.myloaction));
        actionbarRightView.setVisibility(View.GONE);
        actionbarRightTextView.setVisibility(View.VISIBLE);
        actionbarRightTextView.setText(getString(R.string.send));
        
		sendLocation = getIntent().getBooleanExtra("sendLocation", true);
		
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);// 此方法必须重写
		init();
	}

	/**
	 * 初始化AMap对象
	 */
	private void init() {
		// The null check keeps map setup to a single run per activity instance.
		if (aMap == null) {
			aMap = mapView.getMap();
			if (sendLocation) {
				setUpMap();
			} else { // 接收坐标
				// Receive mode has no Send action: the button is hidden and the map is not given
				// this activity as its location source.
				actionbarRightTextView.setVisibility(View.INVISIBLE);
		        regeoMarker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
		                .icon(BitmapDescriptorFactory
		                        .defaultMarker(0.0f)));
		        geocoderSearch = new GeocodeSearch(this);
		        geocoderSearch.setOnGeocodeSearchListener(this);
				progDialog = new LoadingDialog(this);
				lat = getIntent().getDoubleExtra(EXTRA_LATITUDE, 0);
				lon = getIntent().getDoubleExtra(EXTRA_LONGITUDE, 0);
				address = getIntent().getStringExtra(EXTRA_ADDRESS);
				latLonPoint = new LatLonPoint(lat, lon); 
				// Starts the asynchronous lookup; its answer arrives in onRegeocodeSearched.
				getAddress(latLonPoint);
			}

		}
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		// 自定义系统定位小蓝点
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.location_marker));// 设置小蓝点的图标
		myLocationStyle.strokeColor(0);// 设置圆形的边框颜色
		myLocationStyle.radiusFillColor(0);// 设置圆形的填充颜色
		myLocationStyle.strokeWidth(1.0f);// 设置圆形的边框粗细
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.moveCamera(CameraUpdateFactory.zoomTo(15f));
		// Registering this activity as the location source and enabling the location layer lets
		// the map call activate, which starts the location client.
		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
        // Stopping location here means no updates arrive while paused; deactivate also clears the
        // listener and the client.
        deactivate();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// dismissDialog checks for null because send mode never creates the dialog.
		dismissDialog();
		mapView.onDestroy();
	}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
		// The client is built only when none exists. deactivate nulls it, so the next activation
		// builds a fresh one with the same options: high accuracy and a 5000 ms interval.
		if (mlocationClient == null) {
			mlocationClient = new AMapLocationClient(this);
			mLocationOption = new AMapLocationClientOption();
			// 设置定位监听
			mlocationClient.setLocationListener(this);
			// 设置为高精度定位模式
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			// 设置定位间隔
			mLocationOption.setInterval(5000);
			// 设置定位参数
			mlocationClient.setLocationOption(mLocationOption);
			// 每隔固定时间发起一次定位请求
			mlocationClient.startLocation();
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		mListener = null;
		if (mlocationClient != null) {
			// Stops updates before releasing the client, and nulling the field afterwards lets
			// activate rebuild it.
			mlocationClient.stopLocation();
			mlocationClient.onDestroy();
		}
		mlocationClient = null;
	}

	/**
	 * 定位成功后回调函数
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Fixes are ignored once deactivate has cleared mListener; only a fix with the success
		// code is shown and stored, while others are logged with their error code and text.
		if (mListener != null && amapLocation != null) {
			if (amapLocation != null
					&& amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
				mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
				Logger.e("my location , lat = "
						+ amapLocation.getLatitude() + ", lon = "
						+ amapLocation.getLongitude() + " , address = "
						+ amapLocation.getAddress());
				// Keeps the newest fix, so Send returns the latest position rather than the first.
				myLocation = amapLocation;
			} else {
				String errText = "定位失败," + amapLocation.getErrorCode() + ": "
						+ amapLocation.getErrorInfo();
				Log.e("AmapErr", errText);
			}
		}
	}
	
	/**
	 * 响应逆地理编码
	 */
	public void getAddress(final LatLonPoint latLonPoint) {
		// Requires receive mode, where init has created both progDialog and geocoderSearch.
		showDialog();
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
				"autonavi");// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
		geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		dismissDialog();
		// CODE_AMAP_SUCCESS (1000) counts as success. CODE_AMAP_CLIENT_NETWORK_EXCEPTION is reported as a network error, CODE_AMAP_INVALID_USER_KEY as a key error, and anything
		// else with its code.
		if (rCode == AMapException.CODE_AMAP_SUCCESS) {
			// The geocoder's formatted address only decides success here; the toast shows the
			// address extra from the intent followed by "附近".
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				String addressName = address + "附近";
				LatLng latLng = new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
				// Zooms to level 17 on the received point and moves the marker there.
				aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
				regeoMarker.setPosition(latLng);
				ToastUtils.showShort(this, addressName);
			} else {
				ToastUtils.showShort(this, "no result");
			}
		} else if (rCode == AMapException.CODE_AMAP_CLIENT_NETWORK_EXCEPTION) {
			ToastUtils.showShort(this, getString(R.string.network_error));
		} else if (rCode == AMapException.CODE_AMAP_INVALID_USER_KEY) {
			ToastUtils.showShort(this, "error key");
		} else {
			ToastUtils.showShort(this, "other error" + rCode);
		}

	}

	/**
	 * 显示进度条对话框
	 */
	public void showDialog() {
		// Cancelable, so the user can close it before the lookup answers; onRegeocodeSearched
		// dismisses it otherwise.
		progDialog.setCancelable(true);
		progDialog.setMessage("正在获取地址");
		progDialog.show();
	}

	/**
	 * 隐藏进度条对话框
	 */
	public void dismissDialog() {
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}

	/**
	 * 返回结果处理
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_right: {
			// Without a fix yet, LOCATION_ERROR_CODE is set and the activity stays open; with one,
			// latitude, longitude and address go back under the EXTRA_ keys with
			// LOCATION_RESULT_CODE and the activity finishes.
			if (myLocation == null) {
				setResult(LOCATION_ERROR_CODE);
				ToastUtils.showShort(this, getResources().getString(R.string.locate_error));
			} else {
				Intent intent = new Intent();
				intent.putExtra(EXTRA_LATITUDE, myLocation.getLatitude());
				intent.putExtra(EXTRA_LONGITUDE, myLocation.getLongitude());
				intent.putExtra(EXTRA_ADDRESS, myLocation.getAddress());
				setResult(LOCATION_RESULT_CODE, intent);
				finish();
			}
			break;
		}
		case R.id.iv_left:
			finish();
			break;
		default:
			break;
		}
	}
}
