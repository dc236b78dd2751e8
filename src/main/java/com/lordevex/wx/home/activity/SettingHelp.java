/*
 * Shows the help screen from its layout; the back button is the only wired view, and clicking it
 * finishes the activity.
 */
package com.lordevex.wx.home.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.wx.app.BaseLifeActivity;

/**
 * 使用帮助
 */
public class SettingHelp extends BaseLifeActivity implements OnClickListener {
	AQuery aq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_help);
		aq = new AQuery(this);
		aq.id(R.id.reback_btn).clicked(this);
	}

	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener, so no other id reaches this
		// switch.
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;
		}
	}
}
