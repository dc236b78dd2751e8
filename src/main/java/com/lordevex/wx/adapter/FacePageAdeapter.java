/*
 * Pages through a fixed list of prebuilt views. Each page's view serves as its own key object, is
 * added to the container when the pager instantiates it, and is removed when the page is
 * destroyed.
 */
package com.lordevex.wx.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 表情面板的翻页：每页是一个已建好的View（表情网格）。
 */
public class FacePageAdeapter extends PagerAdapter {

	private final List<View> mViews;

	public FacePageAdeapter(List<View> views) {
		mViews = views;
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the very view it added.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViews.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
