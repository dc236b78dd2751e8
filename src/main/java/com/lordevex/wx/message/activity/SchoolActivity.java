/*
 * Shows schools through SchoolHaoAdapter. Tapping a row opens SchoolDetailInfoActivity for that
 * school, the back button closes the screen, and the add button opens AddActivity.
 */
package com.lordevex.wx.message.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.adapter.SchoolHaoAdapter;
import com.lordevex.wx.utils.IntentUtil;
import com.wx.app.BaseLifeActivity;

import org.apache.http.message.BasicNameValuePair;

public class SchoolActivity extends BaseLifeActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private AQuery schoolAQ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.school_listview);

		init();
	}

	private void init() {
		schoolAQ = new AQuery(this);
		SchoolHaoAdapter adapter = new SchoolHaoAdapter(this);
		schoolAQ.id(R.id.test_listview).adapter(adapter);
		schoolAQ.id(R.id.test_listview).itemClicked(this);

		schoolAQ.id(R.id.reback_btn).clicked(this);
		schoolAQ.id(R.id.add_friends_btn).clicked(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Each adapter item must be a String[] whose third element (index 2) is the id passed as
		// "schoolId"; any other item type makes the cast throw.
		IntentUtil.start_activity(SchoolActivity.this,
				SchoolDetailInfoActivity.class, new BasicNameValuePair("schoolId",
						((String[]) parent.getItemAtPosition(position))[2]));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;
		case R.id.add_friends_btn:
			// Passing null sends no extra to AddActivity.
			IntentUtil.start_activity(this, AddActivity.class, null);
			break;

		default:
			break;
		}
	}

}
