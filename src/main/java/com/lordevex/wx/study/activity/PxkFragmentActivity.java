/*
 * Hosts two tabs, search and collect, each shown as a fragment inside R.id.study_contents. Each
 * tab tap swaps the fragment with a FragmentTransaction and swaps the pressed and normal
 * backgrounds of the two tab buttons. The activity registers itself with ActivityManage on create
 * and removes itself on destroy. Either of two back buttons finishes it.
 */
package com.lordevex.wx.study.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.main.activiy.ActivityManage;
import com.lordevex.wx.utils.IntentUtil;

public class PxkFragmentActivity extends FragmentActivity implements
		View.OnClickListener {
	private FragmentManager fm;
	private FragmentTransaction ft;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_study_trainingcourses);
		init();
		ActivityManage.getInstance().addActivity(PxkFragmentActivity.this);
	}

	AQuery aq;

	private void init() {
		aq = new AQuery(this);
		aq.id(R.id.reback_btn).clicked(this);
		aq.id(R.id.study_tab_search).clicked(this)
				.background(R.drawable.study_tab_pressed);
		aq.id(R.id.study_tab_collect).clicked(this);
		aq.id(R.id.login_reback_btn).clicked(this);
		fm = getSupportFragmentManager();
		// The search fragment is shown first, which matches the pressed background given to the
		// search tab above.
		ft = fm.beginTransaction();
		ft.replace(R.id.study_contents, new Fragment_search());
		ft.commit();
	}

	/**
	 * The View parameter gives this method the signature Android needs for a method named in a
	 * layout's onClick attribute; openCoursesDetail below follows the same pattern.
	 */
	public void training_activity_back(View v) {
		finish();
	}

	public void openCoursesDetail(View v) {
		IntentUtil.start_activity(PxkFragmentActivity.this,
				Courses_search_resultList.class);
	}

	@Override
	public void onClick(View v) {
		// A committed transaction cannot be reused, so each click begins a new one. It is
		// committed at the end whatever the button, empty for the back buttons.
		ft = fm.beginTransaction();
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;
		case R.id.login_reback_btn:
			finish();
			break;
		case R.id.study_tab_search:
			// Every tab switch creates a new fragment instance, so the tab being left keeps none
			// of its state.
			ft.replace(R.id.study_contents, new Fragment_search());
			aq.id(R.id.study_tab_search).background(
					R.drawable.study_tab_pressed);
			aq.id(R.id.study_tab_collect).background(
					R.drawable.study_tab_normal);
			break;
		case R.id.study_tab_collect:
			ft.replace(R.id.study_contents, new Fragment_collect());
			aq.id(R.id.study_tab_collect).background(
					R.drawable.study_tab_pressed);
			aq.id(R.id.study_tab_search).background(
					R.drawable.study_tab_normal);
			break;
		}
		ft.commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManage.getInstance().delActivity(this);
	}
}
