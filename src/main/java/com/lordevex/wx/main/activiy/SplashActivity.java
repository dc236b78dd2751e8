/*
 * Shows the launch screen and then routes the user. If an earlier login saved isAutoLogin, it
 * opens MainActivity after 3 seconds; otherwise, after 1.8 seconds, it opens the guide on the
 * first run or LoginActivity after that. Meanwhile it binds WXService on every resume and unbinds
 * on destroy. When the binding connects and auto login is on, it logs the service in with the
 * account and password saved by the login flow.
 */
package com.lordevex.wx.main.activiy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.service.IConnectionStatusCallback;
import com.lordevex.wx.service.WXService;
import com.lordevex.wx.utils.L;
import com.lordevex.wx.utils.PreferenceUtils;
import com.wx.app.BaseLifeActivity;
import com.wx.db.ChatProvider;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Splash 启动界面
 * 
 */
public class SplashActivity extends BaseLifeActivity implements
		IConnectionStatusCallback {

	/**
	 * Replaced in onCreate before onResume binds the service, so the connection callback sees the
	 * saved value.
	 */
	private boolean isAutoLogin = true;
	protected WXService mXxService;
	private AQuery aq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		aq = new AQuery(SplashActivity.this);
		if (isNight()) {
			aq.id(R.id.launch).background(R.drawable.morning_pic);
		} else
			aq.id(R.id.launch).background(R.drawable.morning_pic);
		isAutoLogin = PreferenceUtils.getPrefBoolean(this,
				"isAutoLogin", false);
		mHandler = new Handler();
		if (isAutoLogin) {
			mHandler.postDelayed(gotoMainAct, 3000);
		} else
			mHandler.postDelayed(gotoLoginAct, 1800);
	}

	private Handler mHandler;

	/**
	 * Formats the current hour as 00 to 23 and treats 0–5 and 18–23 as night; at 19:30 the hour is
	 * "19" and the result is true.
	 */
	public boolean isNight() {
		SimpleDateFormat sdf = new SimpleDateFormat("HH");
		String hour = sdf.format(new Date());
		int hourValue = Integer.parseInt(hour);
		return (hourValue >= 0 && hourValue < 6) || (hourValue >= 18 && hourValue < 24);
	}

	Runnable gotoLoginAct = new Runnable() {
		@Override
		public void run() {
			// 检查程序是不是第一次被运行
			if (PreferenceUtils.getPrefBoolean(SplashActivity.this,
					"isFirstRun", true)) {
				// 如果是第一次运行,去引导页
				PreferenceUtils.setPrefBoolean(SplashActivity.this,
						"isFirstRun", false);
				Intent uI = new Intent(SplashActivity.this, GuideActivity.class);
				startActivity(uI);
			} else {
				// The phone saved by the last login selects the ChatProvider table before the
				// login screen opens; it is empty if none was saved.
				String phoneNo = PreferenceUtils.getPrefString(
						SplashActivity.this, "phoneNo", "");
				ChatProvider.setTable(phoneNo, getBaseContext());
				// 去登录页面
				startActivity(new Intent(SplashActivity.this,
						LoginActivity.class));
			}
			finish();
		}
	};

	Runnable gotoMainAct = new Runnable() {
		@Override
		public void run() {
			startActivity(new Intent(SplashActivity.this, MainActivity.class));
			finish();
		}
	};

	ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder from WXService exposes the service instance, which then reports
			// connection changes to this activity.
			mXxService = ((WXService.XXBinder) service).getService();
			mXxService.registerConnectionStatusCallback(SplashActivity.this);
			if (!mXxService.isAuthenticated() && isAutoLogin) {
				String usr = PreferenceUtils.getPrefString(SplashActivity.this,
						"account", "");
				String password = PreferenceUtils.getPrefString(
						SplashActivity.this, "password", "");
				mXxService.Login(usr, password);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mXxService.unRegisterConnectionStatusCallback();
			mXxService = null;
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		bindXMPPService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindXMPPService();
	}

	private void unbindXMPPService() {
		try {
			// unbindService throws IllegalArgumentException when nothing is bound, and that
			// exception is caught and logged.
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			L.e(MeActivity.class, "Service wasn't bound!");
		}
	}

	private void bindXMPPService() {
		L.i(MeActivity.class, "[SERVICE] Unbind");
		// BIND_AUTO_CREATE creates the service if it isn't running yet.
		bindService(new Intent(SplashActivity.this, WXService.class),
				mServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
	}

	@Override
	public void connectionStatusChanged(int connectedState, String reason) {
	}

}
