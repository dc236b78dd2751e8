/*
 * Shows a row or column of ActionItem labels in a popup near an anchor view. Each addActionItem
 * inflates one TextView whose click reports its position and action id to the listener, then
 * dismisses the popup. show measures the track to size the popup, centers it on the anchor and
 * places it above, or below when it is too near the top.
 */
package com.selrelio.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lordevex.copycatwx.R;

/**
 * 长按弹出的操作条：把ActionItem排成一行（orientation 0）或一列（1），
 * 显示在anchor上方（上方放不下时在下方）。点一项即回调并关闭。
 */
public class QuickAction extends PopupWindow {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	/** setAnimStyle 的参数：从中间展开 */
	private static final int ANIM_GROW_FROM_CENTER = 3;

	private final LayoutInflater mInflater;
	private final LinearLayout mTrack;
	private OnActionItemClickListener mListener;

	public QuickAction(Context context, int orientation) {
		super(context);
		mInflater = LayoutInflater.from(context);
		mTrack = (LinearLayout) mInflater.inflate(R.layout.view_quickaction, null);
		// Only LinearLayout.VERTICAL, which is 1, gives a column; any other value gives a row.
		mTrack.setOrientation(orientation == LinearLayout.VERTICAL ? LinearLayout.VERTICAL
				: LinearLayout.HORIZONTAL);
		setContentView(mTrack);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 有背景才能点外面关闭
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(true);
		// Being focusable lets the popup take key events, so the back key dismisses it.
		setFocusable(true);
		setAnimationStyle(android.R.style.Animation_Toast);
	}

	public void addActionItem(final ActionItem action) {
		// The position is the child count at the time of adding, so items are numbered 0, 1, 2 in
		// the order they were added.
		final int pos = mTrack.getChildCount();
		TextView item = (TextView) mInflater.inflate(R.layout.view_quickaction_item, mTrack, false);
		item.setText(action.getTitle());
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onItemClick(QuickAction.this, pos, action.getActionId());
				}
				dismiss();
			}
		});
		mTrack.addView(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	/** 3 为从中间展开，其余为淡入淡出 */
	public void setAnimStyle(int animStyle) {
		setAnimationStyle(animStyle == ANIM_GROW_FROM_CENTER ? android.R.style.Animation_Dialog
				: android.R.style.Animation_Toast);
	}

	public void show(View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		mTrack.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int width = mTrack.getMeasuredWidth();
		int height = mTrack.getMeasuredHeight();
		int screenWidth = anchor.getResources().getDisplayMetrics().widthPixels;
		// The popup is centered on the anchor and then clamped to the screen. For example, an
		// anchor at 600 with width 100, a 300px popup and a 720px screen give 500, which clamps to
		// 420.
		int x = location[0] + (anchor.getWidth() - width) / 2;
		x = Math.max(0, Math.min(x, screenWidth - width));
		int y = location[1] - height;
		// The popup goes above the anchor first. If that runs off the top, as with an anchor at 50
		// and a 120px popup, it is placed just under the anchor.
		if (y < 0) {
			y = location[1] + anchor.getHeight();
		}
		showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}
}
