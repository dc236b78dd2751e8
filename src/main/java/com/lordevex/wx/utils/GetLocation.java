/*
 * Wraps the Baidu LocationClient to get the device position every 30 minutes, keeping longitude,
 * latitude and address in static fields backed by the private "location" preferences file. The
 * constructor must run first because it sets the static context that the getters and senddata
 * read. start() builds and starts the client, and its listener passes each fix to senddata, which
 * saves only fixes whose values changed. The getters fall back to preferences while a value is
 * still zero or null. After more than ten callbacks senddata calls stop(), which drops the client.
 */
package com.lordevex.wx.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class GetLocation {
	private static final String FILENAME = "location";
	private MyLocationListenner myListener = new MyLocationListenner();
	private static LocationClient locClient = null;

	/**
	 * Static, so every instance and the static getters share one cached position.
	 */
	private static double lontitude, latitude;// 经纬度
	private static String address = null;
	private static Context context;
	private int getcount = 0;

	public GetLocation(Context context) {
		GetLocation.context = context;
		SharedPreferences sp = context
				.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		try {
			// A value that fails to parse leaves the field as it was, which is 0 on first load.
			lontitude = Double.valueOf(sp.getString("lontitude", "0"));
			latitude = Double.valueOf(sp.getString("latitude", "0"));
		} catch (Exception e) {

		}

	}

	// 获取地址
	public static String getAddress() {
		// The preference is read only once, so the placeholder default "未知位置" is cached too until
		// senddata stores a real address.
		if (address == null) {
			SharedPreferences sp = context.getSharedPreferences(FILENAME,
					Context.MODE_PRIVATE);
			address = sp.getString("address", "未知位置");
		}
		return address;
	}

	// 获取经度
	public static double getLontitude() {
		// Zero means "not loaded yet", so a cached value of exactly 0 makes every call read
		// preferences again.
		if (lontitude == 0) {
			try {
				SharedPreferences sp = context.getSharedPreferences(FILENAME,
						Context.MODE_PRIVATE);
				lontitude = Double.valueOf(sp.getString("lontitude", "0"));
			} catch (Exception e) {

			}

		}
		Log.v(FILENAME, "lontitude->" + lontitude);
		return lontitude;
	}

	// 获取纬度
	public static double getLatitude() {
		if (latitude == 0) {
			try {
				SharedPreferences sp = context.getSharedPreferences(FILENAME,
						Context.MODE_PRIVATE);
				latitude = Double.valueOf(sp.getString("latitude", "0"));
			} catch (Exception e) {

			}

		}
		Log.v(FILENAME, "latitude->" + latitude);
		return latitude;
	}

	// 停止获取
	public static boolean stop() {
		if (locClient == null) {
			return false;
		}
		L.i(FILENAME, "停止获取地理位置");
		locClient.stop();
		// Clearing the field lets the next start() build a fresh client.
		locClient = null;
		return true;
	}

	// 开始获取
	public boolean start() {
		// A client that exists but is not started is replaced by a new one.
		if (locClient != null && locClient.isStarted()) {
			return false;
		}
		L.i(FILENAME, "开始获取地理位置");
		locClient = new LocationClient(context); // 声明LocationClient类
		locClient.setAK("YOUR_BAIDU_API_KEY");
		locClient.registerLocationListener(myListener); // 注册监听函数

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 是否打开GPS
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setPriority(2); // 定位优先级
		option.setAddrType("all");// 返回的定位结果包含地址信息
		option.setProdName("BaiduLocation"); // 设置产品线名称
		// 30 × 60 × 1000 = 1,800,000 ms, so one timed fix every 30 minutes.
		option.setScanSpan(30 * 60 * 1000);// 设置定时定位的时间间隔。单位毫秒
		option.disableCache(false);// 不禁用缓存定位
		option.setPoiNumber(5); // 最多返回POI个数
		option.setPoiDistance(1000); // poi查询距离
		option.setPoiExtraInfo(true); // 是否需要POI的电话和地址等详细信息
		option.setServiceName("com.baidu.location.service_v2.9");
		locClient.setLocOption(option);
		locClient.start();
		return true;
	}

	// 释放资源
	public static void release() {
		// Code that reads context needs a new GetLocation to set it again.
		context = null;
	}

	/**
	 * 接受监听定位
	 * 
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null) {
				return;
			}

			senddata(location);

		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
			if (poiLocation == null) {
				return;
			}
			senddata(poiLocation);
		}
	}

	private void senddata(BDLocation location) {
		// Callbacks 1 to 10 pass through; the 11th stops the client and resets the count, but its
		// fix is still handled below.
		getcount += 1;
		if (getcount > 10) {
			stop();
			getcount = 0;
		}
		double temp_lontitude = location.getLongitude();
		double temp_latitude = location.getLatitude();
		String addr = location.getAddrStr();
		L.i(
				FILENAME,
				"获取到地理位置 addr:" + addr + ",lontitude=" + temp_lontitude
						+ ",latitude=" + temp_latitude);
		// 当地址为空或者经纬度不发生变化时 跳转
		if (addr == null || temp_lontitude == lontitude
				&& temp_latitude == latitude) {
			// && binds tighter than ||, so a fix is dropped when it has no address or when both
			// coordinates equal the cached ones; a change in either coordinate is stored.
			return;
		}
		// 保存经纬度和地址
		lontitude = temp_lontitude;
		latitude = temp_latitude;
		address = addr;
		SharedPreferences sp = context.getSharedPreferences(FILENAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("address", address);
		// Coordinates are stored as strings, which is why the readers parse them with
		// Double.valueOf.
		editor.putString("lontitude", "" + lontitude);
		editor.putString("latitude", "" + latitude);
		editor.commit();

	}

}
