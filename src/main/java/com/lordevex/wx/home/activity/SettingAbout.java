/*
 * Shows the about screen: a back button that closes it and a label filled with the installed
 * package's version name, read from the package manager when the activity is created.
 */
package com.lordevex.wx.home.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.wx.app.BaseLifeActivity;

/**
 * 关于微校
 */
public class SettingAbout extends BaseLifeActivity implements OnClickListener {
	AQuery aq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_about);
		aq = new AQuery(this);
		aq.id(R.id.reback_btn).clicked(this);
		// The lookup is for this app's own package name. If it fails, the trace is printed and the
		// label keeps whatever text the layout gave it.
		try {
			aq.id(R.id.setting_about_version_tv).text("版本：" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;
		}
	}
}
