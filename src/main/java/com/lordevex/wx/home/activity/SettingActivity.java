package com.lordevex.wx.home.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.utils.IntentUtil;
import com.umeng.update.UmengUpdateAgent;
import com.wx.app.BaseLifeActivity;

public class SettingActivity extends BaseLifeActivity implements OnClickListener{

	AQuery aq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_seting);
		init();
	}

	private void init(){
		aq =new AQuery(this);
		aq.id(R.id.reback_btn).clicked(this);
		aq.id(R.id.setting_system).clicked(this);
		aq.id(R.id.setting_abaut).clicked(this);
		aq.id(R.id.setting_feedback).clicked(this);
		aq.id(R.id.setting_suppose).clicked(this);
		aq.id(R.id.setting_help).clicked(this);
		aq.id(R.id.setting_copyRight).clicked(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		//退出此Activity
		case R.id.reback_btn:
			finish();
			break;
		//进入系统设置
		case R.id.setting_system:
			IntentUtil.start_activity(this, SettingSystemMain.class);
			break;
		case R.id.setting_help:
			IntentUtil.start_activity(this, SettingHelp.class);
			break;
		case R.id.setting_copyRight:
			UmengUpdateAgent.update(this);
			break;
		case R.id.setting_feedback:
			IntentUtil.start_activity(this, SettingFeedback.class);
			break;
		case R.id.setting_suppose:
			IntentUtil.start_activity(this, SettingZC.class);
			// Each entry opens a separate screen; this activity does no further work when it
			// returns.
			break;
		case R.id.setting_abaut:
			IntentUtil.start_activity(this, SettingAbout.class);
			break;
		}
	}
}
