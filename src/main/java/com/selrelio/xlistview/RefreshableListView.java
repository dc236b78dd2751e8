/*
 * ListView with a pull-down header and a load-more footer. onTouchEvent grows the header while the
 * list sits at its top, and starts a refresh when the finger is released past the header's full
 * height. Tapping the footer or scrolling to the end calls startLoadMore. mRefreshing and mLoading
 * block repeats until the caller reports completion through onRefreshComplete or
 * onLoadMoreComplete.
 */
package com.selrelio.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordevex.copycatwx.R;

/**
 * 带下拉刷新头和加载更多脚的ListView。
 * 刷新头是第0行（不可点击），所以列表项的position要减1才是数据的下标。
 * 在顶部下拉超过刷新头的高度后松手即刷新；点击脚或滑到底部即加载更多。
 * 数据回来后调用onRefreshComplete或onLoadMoreComplete收起。
 */
public class RefreshableListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	/** 刷新头随手指下拉的比例 */
	private static final float DRAG_RATE = 0.5f;

	private OnRefreshListener mRefreshListener;
	private OnLoadMoreListener mLoadMoreListener;
	private View mHeaderContent;
	private TextView mHeaderHint;
	private ProgressBar mHeaderProgress;
	/**
	 * Package-private so MsgListView can remove it.
	 */
	View mFooter;
	private TextView mFooterHint;
	private ProgressBar mFooterProgress;
	/** 刷新头完全露出时的高度 */
	private int mHeaderHeight;
	/**
	 * Last raw Y of the gesture; -1 means none has been recorded yet.
	 */
	private float mLastY = -1;
	/**
	 * True while the current gesture is resizing the header, so the release is handled here and
	 * not passed on as a click.
	 */
	private boolean mPulling = false;
	private boolean mRefreshing = false;
	private boolean mLoading = false;

	public RefreshableListView(Context context) {
		this(context, null);
	}

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		// 刷新头放在一个容器里，改变内容的高度来露出或收起它
		LinearLayout header = new LinearLayout(context);
		mHeaderContent = inflater.inflate(R.layout.view_refresh_header, header, false);
		// The full height comes from the inflated layout, and it must be read before addView below
		// replaces the params with a height of 0.
		mHeaderHeight = mHeaderContent.getLayoutParams().height;
		header.addView(mHeaderContent, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
		mHeaderHint = (TextView) mHeaderContent.findViewById(R.id.view_refresh_hint);
		mHeaderProgress = (ProgressBar) mHeaderContent.findViewById(R.id.view_refresh_progress);
		// Not selectable, so it does not take clicks or focus as a data row.
		addHeaderView(header, null, false);

		mFooter = inflater.inflate(R.layout.view_refresh_footer, this, false);
		mFooterHint = (TextView) mFooter.findViewById(R.id.view_more_hint);
		mFooterProgress = (ProgressBar) mFooter.findViewById(R.id.view_more_progress);
		mFooter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(mFooter, null, false);
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		mLoadMoreListener = listener;
	}

	/** 刷新结束，收起刷新头 */
	public void onRefreshComplete() {
		mRefreshing = false;
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderHint.setText("下拉刷新");
		setHeaderHeight(0);
	}

	/** 加载更多结束，脚恢复为可点击 */
	public void onLoadMoreComplete() {
		mLoading = false;
		mFooterProgress.setVisibility(View.GONE);
		mFooterHint.setText("点击加载更多");
	}

	private int getHeaderHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
		// Negative heights from an upward drag are clamped to 0.
		lp.height = Math.max(height, 0);
		mHeaderContent.setLayoutParams(lp);
	}

	private void startRefresh() {
		mRefreshing = true;
		setHeaderHeight(mHeaderHeight);
		mHeaderProgress.setVisibility(View.VISIBLE);
		mHeaderHint.setText("正在刷新…");
		// Only reached from a pull, and a pull requires mRefreshListener to be set.
		mRefreshListener.onRefresh();
	}

	private void startLoadMore() {
		// Refresh and load-more never run together, and a second load waits for
		// onLoadMoreComplete.
		if (mLoading || mRefreshing || mLoadMoreListener == null) {
			return;
		}
		mLoading = true;
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterHint.setText("正在加载…");
		mLoadMoreListener.onLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A move with no recorded down, for instance when a child took the down, starts
			// tracking here.
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			// The header is driven by the delta between consecutive moves, not by the distance
			// from the down point.
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// 只在列表停在顶部时拉出刷新头
			if (!mRefreshing && mRefreshListener != null && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				// Once the header is partly open the pull continues in both directions, so
				// dragging back up shrinks it.
				mPulling = true;
				// Half of the finger travel is applied and truncated: a 3 px move adds 1 px, and a
				// 1 px move adds nothing.
				setHeaderHeight(getHeaderHeight() + (int) (deltaY * DRAG_RATE));
				mHeaderHint.setText(getHeaderHeight() > mHeaderHeight ? "松开刷新" : "下拉刷新");
				// Keeps the list pinned at its first row while the header grows.
				setSelection(0);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (mPulling) {
				mPulling = false;
				// Releasing exactly at full height is not enough; the header must be taller than
				// that.
				if (getHeaderHeight() > mHeaderHeight) {
					startRefresh();
				} else {
					setHeaderHeight(0);
				}
				// 下拉不算点击：让ListView取消这次触摸
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滑到底部、脚露出来时自动加载更多
		if (scrollState == SCROLL_STATE_IDLE && getFooterViewsCount() > 0
				&& getLastVisiblePosition() == getCount() - 1) {
			// getCount includes header and footer, so the test holds once the footer is the last
			// visible row; it is skipped when the footer was removed.
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
}
