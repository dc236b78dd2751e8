/*
 * Search entry screen that reads a "from" label from its intent, shows it with "搜索" appended as
 * the title, and passes the same label on to TrainActivity when the search button is tapped; the
 * back button closes it.
 */
package com.lordevex.wx.attention.activity;

import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.message.activity.TrainActivity;
import com.lordevex.wx.utils.IntentUtil;
import com.wx.app.BaseLifeActivity;

import org.apache.http.message.BasicNameValuePair;

public class SearchTrainActivity extends BaseLifeActivity implements View.OnClickListener{

	private AQuery searchAQ;
	private String titleText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_search_group);
		init();
	}

	private void init() {
		searchAQ = new AQuery(this);
		searchAQ.id(R.id.search_group_btn).clicked(this);
		searchAQ.id(R.id.reback_btn).clicked(this);
		titleText = getIntent().getStringExtra("from");
		// If the extra is absent, the layout's own title is left unchanged.
		if (titleText!=null) {
			searchAQ.id(R.id.navigation_title_tv).text(titleText+"搜索");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_group_btn:
			IntentUtil.start_activity(this, TrainActivity.class, new BasicNameValuePair("from", titleText));
			break;
		case R.id.reback_btn://点击返回按钮
			finish();
			break;
		default:
			break;
		}
	}
}
