/*
 * Displays a place's name with its longitude (jd) and latitude (wd) as text taken from the intent
 * extras; the only action is the back button.
 */
package com.lordevex.wx.attention.activity;

import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.wx.app.BaseLifeActivity;

/**
 * 显示一个学校或机构的位置（名称和经纬度）
 */
public class MyMapActivity extends BaseLifeActivity implements View.OnClickListener {
	private AQuery aq;
	private String jd;
	private String wd;
	private String text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_map);
		init();
	}

	private void init() {
		aq = new AQuery(this);
		jd = getIntent().getStringExtra("jd");
		wd = getIntent().getStringExtra("wd");
		text = getIntent().getStringExtra("text");
		aq.id(R.id.reback_btn).clicked(this);
		// A missing name shows as empty text, while missing coordinates are concatenated as the
		// text null.
		aq.id(R.id.map_name_tv).text(text == null ? "" : text);
		aq.id(R.id.map_jd_tv).text("经度：" + jd);
		aq.id(R.id.map_wd_tv).text("纬度：" + wd);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;
		default:
			break;
		}
	}
}
