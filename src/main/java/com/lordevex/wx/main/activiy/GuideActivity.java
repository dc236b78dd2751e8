/*
 * Builds the first-run guide as one inflated page for each index of the parallel TITLES, TEXTS and
 * BACKGROUNDS arrays, and hands the pages to a ViewPager adapter. Only the last page shows the
 * start button; it opens the login screen and finishes the guide, so back does not return to it.
 */
package com.lordevex.wx.main.activiy;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.adapter.FacePageAdeapter;
import com.lordevex.wx.utils.IntentUtil;
import com.wx.app.BaseLifeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 第一次运行时的引导页，最后一页进入登录
 */
public class GuideActivity extends BaseLifeActivity implements View.OnClickListener {
	private static final String[] TITLES = { "校园聊天", "班群管理", "培训学习" };
	/**
	 * Must keep the same length and order as TITLES and BACKGROUNDS, because init indexes all
	 * three arrays with the same i and loops over TITLES.length.
	 */
	private static final String[] TEXTS = {
			"和老师、同学一对一聊天，\n发送文字、语音和图片。",
			"创建和加入班群，发布活动、\n编辑课程表、管理群成员。",
			"关注学校和培训机构，\n搜索、收藏喜欢的课程。" };
	private static final int[] BACKGROUNDS = { R.drawable.scr_guide_bg1,
			R.drawable.scr_guide_bg2, R.drawable.scr_guide_bg3 };

	private ViewPager mViewPager;
	private List<View> mPages = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		init();
	}

	private void init() {
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < TITLES.length; i++) {
			View page = inflater.inflate(R.layout.item_guide_page, null);
			AQuery pageAQ = new AQuery(page);
			pageAQ.id(R.id.guide_page).background(BACKGROUNDS[i]);
			pageAQ.id(R.id.guide_title_tv).text(TITLES[i]);
			pageAQ.id(R.id.guide_text_tv).text(TEXTS[i]);
			// Page counter; with three titles the first page reads 1/3 and the last 3/3.
			pageAQ.id(R.id.guide_index_tv).text((i + 1) + "/" + TITLES.length);
			// Only the final page registers the click handler; earlier pages hide the button
			// entirely.
			if (i == TITLES.length - 1) {
				pageAQ.id(R.id.guide_start_btn).visible().clicked(this);
			} else {
				pageAQ.id(R.id.guide_start_btn).gone();
			}
			mPages.add(page);
		}
		mViewPager = (ViewPager) findViewById(R.id.guide_viewpager);
		mViewPager.setAdapter(new FacePageAdeapter(mPages));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.guide_start_btn:
			IntentUtil.start_activity(this, LoginActivity.class);
			finish();
			break;
		default:
			break;
		}
	}
}
