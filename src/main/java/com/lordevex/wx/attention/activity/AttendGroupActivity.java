/*
 * Offers two entries, one to create a new group and one to search for a group to join, each
 * opening its own activity through IntentUtil with no extra data. A back button closes this
 * screen.
 */
package com.lordevex.wx.attention.activity;

import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.message.activity.SearchGroupActivity;
import com.lordevex.wx.utils.IntentUtil;
import com.wx.app.BaseLifeActivity;

public class AttendGroupActivity extends BaseLifeActivity implements View.OnClickListener {
	private AQuery attendAQ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attend_group);
		init();
	}

	private void init() {
		attendAQ= new AQuery(this);
		attendAQ.id(R.id.create_group_linearlayout).clicked(this);
		attendAQ.id(R.id.attend_group_linearlayout).clicked(this);
		// All three views share this activity as listener, and onClick tells them apart by view
		// id.
		attendAQ.id(R.id.login_reback_btn).clicked(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_reback_btn:
			AttendGroupActivity.this.finish();
			break;
		case R.id.create_group_linearlayout:
			IntentUtil.start_activity(this, CreateGroupActivity.class, null);
			break;
		case R.id.attend_group_linearlayout:
			IntentUtil.start_activity(this, SearchGroupActivity.class, null);
			break;
		}
		
	}

}
