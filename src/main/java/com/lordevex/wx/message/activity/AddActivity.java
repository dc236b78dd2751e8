/*
 * Shows the add menu: rows that open a code scanner, group search, school search and organisation
 * search, plus group creation for some user types. init binds the rows to onClick, which maps each
 * row id to the screen it starts.
 */
package com.lordevex.wx.message.activity;

import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.google.zxing.CaptureActivity;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.attention.activity.CreateGroupActivity;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.wx.app.BaseLifeActivity;

import org.apache.http.message.BasicNameValuePair;

public class AddActivity extends BaseLifeActivity implements View.OnClickListener {

	private AQuery addAQ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add);
		init();
	}

	/**
	 * Called from onCreate after setContentView, because the row ids must be in the layout before
	 * listeners are bound.
	 */
	private void init() {
		addAQ = new AQuery(this);
		addAQ.id(R.id.reback_btn).clicked(this);
		addAQ.id(R.id.search_group_relativelayout).clicked(this);
		addAQ.id(R.id.search_school_relativelayout).clicked(this);
		addAQ.id(R.id.search_orgnize_relativelayout).clicked(this);
		addAQ.id(R.id.search_zxing_relativelayout).clicked(this);
		String userType = PreferenceUtils.getPrefString(AddActivity.this,
				"userType", "");
		// Only a stored userType of "3" or "4" makes the create-group row visible and clickable.
		// With the empty default or any other value, the row keeps its layout visibility and gets
		// no listener.
		if(userType.equals("3")||userType.equals("4")){
			addAQ.id(R.id.create_group_relativelayout).visible()
					.clicked(this);
		}
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;
		case R.id.search_zxing_relativelayout:
			IntentUtil.start_activity(this, CaptureActivity.class);
			break;
		case R.id.search_group_relativelayout:
			IntentUtil.start_activity(this, SearchGroupActivity.class);
			break;
		case R.id.search_school_relativelayout:
			IntentUtil.start_activity(this, SearchSchoolActivity.class);
			break;
		case R.id.search_orgnize_relativelayout:
			// Opens the same screen as the school row and differs only by the extra pair orgnize
			// with the value true.
			IntentUtil.start_activity(this, SearchSchoolActivity.class,new BasicNameValuePair("orgnize", "true"));
			break;
		case R.id.create_group_relativelayout:
			IntentUtil.start_activity(this, CreateGroupActivity.class);
			break;

		}
	}
}
