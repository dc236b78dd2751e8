/*
 * Adapts RefreshableListView to the IXListViewListener interface: pull-down refresh and load-more
 * both go to one listener, and stopRefresh maps to onRefreshComplete.
 */
package com.selrelio.xlistview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 聊天记录列表：在顶部下拉加载更早的消息（onRefresh），可选地在底部加载更多（onLoadMore）。
 */
public class MsgListView extends RefreshableListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public MsgListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 聊天记录不在底部加载更多：false 时去掉脚 */
	public void setPullLoadEnable(boolean enable) {
		// Passing true leaves the footer as it is; a footer that was removed is not added back.
		if (!enable) {
			removeFooterView(mFooter);
		}
	}

	public void setXListViewListener(final IXListViewListener listener) {
		// listener must not be null, because both wrappers call it directly.
		setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				listener.onRefresh();
			}
		});
		setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				listener.onLoadMore();
			}
		});
	}

	/** 下拉加载结束，收起顶部 */
	public void stopRefresh() {
		onRefreshComplete();
	}
}
