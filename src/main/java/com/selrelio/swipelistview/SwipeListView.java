/*
 * Lets one row at a time be dragged sideways to show its back view. onInterceptTouchEvent records
 * the down point and row, and wires that row's click listeners. Once a move passes the slop more
 * horizontally than vertically, startSwipeIfNeeded claims the gesture and onTouchEvent drags the
 * front view within the allowed range. On release the front either snaps to a full offset,
 * recorded in mOpenedPosition and mOpenedTranslation, or goes back to zero. layoutChildren
 * reapplies that state to recycled row views after each layout, and closeOpenedItems resets it.
 */
package com.selrelio.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.lordevex.copycatwx.R;

/**
 * 行可以横向滑开的ListView。每行的布局里，id为front的前视图盖在id为back的后视图上，
 * 把前视图横向滑开SWIPE_OFFSET_DP即露出后视图（如删除按钮）。同一时间只开一行。
 */
public class SwipeListView extends ListView {

	public static final int SWIPE_MODE_NONE = 0;
	public static final int SWIPE_MODE_BOTH = 1;
	public static final int SWIPE_MODE_RIGHT = 2;
	public static final int SWIPE_MODE_LEFT = 3;
	/** 前视图滑开的距离 */
	private static final int SWIPE_OFFSET_DP = 80;
	private static final int ANIMATION_TIME = 200;

	private int mSwipeMode = SWIPE_MODE_BOTH;
	private boolean mCloseAllWhenMoveList = true;
	private BaseSwipeListViewListener mListener;
	private final int mTouchSlop;
	/**
	 * Swipe distance in pixels; at density 2 the 80 dp become 160 px.
	 */
	private final int mOffset;
	/**
	 * List position of the open row as given by pointToPosition, so header rows are counted;
	 * INVALID_POSITION when no row is open.
	 */
	private int mOpenedPosition = INVALID_POSITION;
	/**
	 * Offset of the open row, either +mOffset or -mOffset, so the side it was opened to survives
	 * row recycling.
	 */
	private float mOpenedTranslation;
	private float mDownX;
	private float mDownY;
	private int mDownPosition = INVALID_POSITION;
	private View mFront;
	/**
	 * Translation of the front view when the drag began, so dragging a row that is already open
	 * continues from its current offset instead of jumping to the finger.
	 */
	private float mStartTranslation;
	private boolean mSwiping = false;

	private final View.OnClickListener mFrontClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The position is looked up at click time because row views are recycled, and the
			// listener stays on whichever view it was attached to.
			int position = getPositionForView(v);
			// 有行开着时，点一下只是把它收起
			if (mOpenedPosition != INVALID_POSITION) {
				closeOpenedItems();
				return;
			}
			if (position != INVALID_POSITION && mListener != null) {
				mListener.onClickFrontView(position - getHeaderViewsCount());
			}
		}
	};

	private final View.OnClickListener mBackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = getPositionForView(v);
			if (position != INVALID_POSITION && mListener != null) {
				mListener.onClickBackView(position - getHeaderViewsCount());
			}
		}
	};

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mOffset = (int) (SWIPE_OFFSET_DP * getResources().getDisplayMetrics().density);
	}

	/** SWIPE_MODE_NONE 不能滑，BOTH 左右都可，RIGHT 只向右，LEFT 只向左 */
	public void setSwipeMode(int swipeMode) {
		mSwipeMode = swipeMode;
	}

	/** 上下滚动列表时是否收起开着的行 */
	public void setSwipeCloseAllItemsWhenMoveList(boolean close) {
		mCloseAllWhenMoveList = close;
	}

	public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
		mListener = listener;
	}

	/** 收起所有滑开的行 */
	public void closeOpenedItems() {
		// Clearing the position first also makes layoutChildren reset rows that are off screen now
		// and come back later; only attached children are animated here.
		mOpenedPosition = INVALID_POSITION;
		for (int i = 0; i < getChildCount(); i++) {
			View front = getChildAt(i).findViewById(R.id.front);
			if (front != null && front.getTranslationX() != 0) {
				front.animate().translationX(0).setDuration(ANIMATION_TIME);
			}
		}
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// 行会被复用：只有开着的那一行的前视图保持滑开
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			View front = getChildAt(i).findViewById(R.id.front);
			// The front being dragged is left alone, or a layout during the drag would snap it
			// back; pending animations are cancelled so they cannot overwrite the value set here.
			if (front != null && !(mSwiping && front == mFront)) {
				front.animate().cancel();
				front.setTranslationX(first + i == mOpenedPosition ? mOpenedTranslation : 0);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mSwiping = false;
			mDownX = ev.getX();
			mDownY = ev.getY();
			mFront = null;
			mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
			if (mDownPosition != INVALID_POSITION) {
				// Child indexes count from the first visible row, so the adapter position is
				// shifted down to find the row view.
				View row = getChildAt(mDownPosition - getFirstVisiblePosition());
				mFront = row.findViewById(R.id.front);
				View back = row.findViewById(R.id.back);
				if (mFront != null) {
					// Listeners are attached on every down because the row under the finger may be
					// a freshly recycled view.
					mFront.setOnClickListener(mFrontClick);
				}
				if (back != null) {
					back.setOnClickListener(mBackClick);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (startSwipeIfNeeded(ev)) {
				return true;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	/** 横向移动超过触摸阈值且大于纵向移动时开始滑动这一行；纵向移动时按设置收起开着的行 */
	private boolean startSwipeIfNeeded(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (mFront != null && mSwipeMode != SWIPE_MODE_NONE
				&& Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
			// Starting a drag on a different row first closes the open one, so at most one row is
			// open.
			if (mOpenedPosition != INVALID_POSITION && mOpenedPosition != mDownPosition) {
				closeOpenedItems();
			}
			mSwiping = true;
			mStartTranslation = mFront.getTranslationX();
			// Once the drag has begun, ancestors such as a ViewPager can no longer take the rest
			// of the gesture.
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		}
		// A vertical move past the slop counts as list scrolling, and it closes the open row when
		// that setting is on.
		if (mCloseAllWhenMoveList && Math.abs(dy) > mTouchSlop
				&& mOpenedPosition != INVALID_POSITION) {
			closeOpenedItems();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mSwiping) {
			// 没有子视图接住按下时，移动直接来到这里
			if (ev.getActionMasked() != MotionEvent.ACTION_MOVE || !startSwipeIfNeeded(ev)) {
				return super.onTouchEvent(ev);
			}
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Clamp range by mode: RIGHT allows 0..mOffset, LEFT allows -mOffset..0, BOTH allows
			// -mOffset..mOffset. With mOffset 160, a start of 0 and the finger 200 px to the
			// right, BOTH gives 160.
			float min = mSwipeMode == SWIPE_MODE_RIGHT ? 0 : -mOffset;
			float max = mSwipeMode == SWIPE_MODE_LEFT ? 0 : mOffset;
			float t = mStartTranslation + ev.getX() - mDownX;
			mFront.setTranslationX(Math.max(min, Math.min(max, t)));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float translation = mFront.getTranslationX();
			float target = 0;
			// 滑过一半即打开，否则弹回
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(translation) > mOffset / 2) {
				target = translation > 0 ? mOffset : -mOffset;
				mOpenedPosition = mDownPosition;
				mOpenedTranslation = target;
			} else if (mOpenedPosition == mDownPosition) {
				mOpenedPosition = INVALID_POSITION;
			}
			mFront.animate().translationX(target).setDuration(ANIMATION_TIME);
			mSwiping = false;
			// 让ListView自己的触摸状态复位，不把这次滑动当成点击
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		// Other actions during a drag, such as extra pointers, are consumed so the list does not
		// react to them.
		return true;
	}
}
