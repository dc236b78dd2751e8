package com.wx.app;

import android.app.Activity;
import android.os.Bundle;

import com.lordevex.wx.main.activiy.ActivityManage;
import com.lordevex.wx.main.activiy.BaseActivity;

/**
 * 普通界面的基类：登记到 ActivityManage（退出时一起关闭），并把 onResume/onPause 告诉
 * BaseActivity.mListeners（WXService 据此判断程序是否在前台）
 */
public class BaseLifeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityManage.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (BaseActivity.BackPressHandler handler : new java.util.ArrayList<BaseActivity.BackPressHandler>(
				BaseActivity.mListeners)) {
			handler.activityOnResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (BaseActivity.BackPressHandler handler : new java.util.ArrayList<BaseActivity.BackPressHandler>(
				BaseActivity.mListeners)) {
			handler.activityOnPause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManage.getInstance().delActivity(this);
	}
}
