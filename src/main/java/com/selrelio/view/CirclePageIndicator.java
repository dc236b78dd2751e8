/*
 * Draws one dot for each page of the attached ViewPager and fills the dot of the selected page.
 * setViewPager makes this view the pager's page-change listener and takes that slot, so events are
 * passed on to the listener given through setOnPageChangeListener. onPageSelected stores the page
 * and redraws. onMeasure and onDraw both ask getPageCount, so the size follows the adapter's count
 * at layout time.
 */
package com.selrelio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager的页码圆点：每页一个灰点，当前页的点涂深。
 * setViewPager后由它接收翻页事件，调用者的监听用setOnPageChangeListener设置。
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	private final float mRadius;
	private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Dot radius of 3 dp; the distance between centers is four radii.
		mRadius = 3 * getResources().getDisplayMetrics().density;
		mPaintPage.setStyle(Paint.Style.FILL);
		mPaintPage.setColor(0xFFCCCCCC);
		mPaintFill.setStyle(Paint.Style.FILL);
		mPaintFill.setColor(0xFF666666);
	}

	public void setViewPager(ViewPager view) {
		mViewPager = view;
		mViewPager.setOnPageChangeListener(this);
		// Reads the pager's current item so the right dot is filled before any page change
		// arrives.
		mCurrentPage = view.getCurrentItem();
		// The measured width depends on the page count, so a new pager needs a layout pass, not
		// only a redraw.
		requestLayout();
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	private int getPageCount() {
		// Zero when there is no pager or no adapter; onDraw then draws nothing, and onMeasure asks
		// only for padding plus one pixel.
		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return 0;
		}
		return mViewPager.getAdapter().getCount();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0) {
			return;
		}
		float spacing = mRadius * 4;
		// left is the center of the first dot: the row of centers spans spacing*(count-1) and is
		// centered in the padded width. With radius 6 px, 3 pages and a content width of 61 px,
		// spacing is 24 and left is paddingLeft+6.5.
		float left = getPaddingLeft()
				+ (getWidth() - getPaddingLeft() - getPaddingRight() - spacing * (count - 1)) / 2;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * spacing, cy, mRadius, i == mCurrentPage ? mPaintFill : mPaintPage);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getPageCount();
		// Each dot takes 2r and each gap another 2r, plus one pixel of rounding slack; with r = 6
		// px and 3 pages that is 36+24+1 = 61 px.
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius
				+ Math.max(count - 1, 0) * 2 * mRadius + 1);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		invalidate();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
