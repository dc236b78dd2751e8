/*
 * Callbacks that SwipeListView calls with the data position, after header rows are subtracted.
 */
package com.selrelio.swipelistview;

/**
 * SwipeListView 的点击回调：点了某行的前视图或（滑开后露出的）后视图。
 */
public abstract class BaseSwipeListViewListener {

	public abstract void onClickFrontView(int position);

	public abstract void onClickBackView(int position);
}
