/*
 * Lets the user toggle two network preferences, stored as booleans under "reconnect" and
 * "foregroundService". init sets each checkbox from its stored value, defaulting to true when
 * nothing is saved yet. Every click on a checkbox writes its new checked state straight back to
 * preferences, so the stored value and the box stay in step without a save step.
 */
package com.lordevex.wx.home.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.utils.PreferenceUtils;
import com.wx.app.BaseLifeActivity;

/**
 * 网络设置：断线自动重连、后台常驻通知（WXService 读取）
 */
public class SettingNet extends BaseLifeActivity implements OnClickListener {
	AQuery query;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_net);
		init();
	}

	private void init() {
		query = new AQuery(this);
		query.id(R.id.reback_btn).clicked(this);
		query.id(R.id.setting_net_reconnect).clicked(this).checked(
				PreferenceUtils.getPrefBoolean(this, "reconnect", true));
		query.id(R.id.setting_net_foreground).clicked(this).checked(
				PreferenceUtils.getPrefBoolean(this, "foregroundService", true));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;
		// The checkbox has already toggled before its click listener runs, so isChecked returns
		// the new state, which is the value that gets stored.
		case R.id.setting_net_reconnect:
			PreferenceUtils.setPrefBoolean(this, "reconnect",
					query.id(R.id.setting_net_reconnect).isChecked());
			break;
		case R.id.setting_net_foreground:
			PreferenceUtils.setPrefBoolean(this, "foregroundService",
					query.id(R.id.setting_net_foreground).isChecked());
			break;
		}
	}
}
