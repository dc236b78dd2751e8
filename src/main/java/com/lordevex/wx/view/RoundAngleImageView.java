/*
 * Clips the ImageView's drawing to a rounded rectangle the size of the view, using corner radii
 * given in pixels.
 */
package com.lordevex.wx.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片：四个角按setRound给的横、纵半径（像素）裁圆，默认6dp。
 */
public class RoundAngleImageView extends ImageView {

	private int mRoundWidth;
	private int mRoundHeight;
	private final Path mClip = new Path();
	private final RectF mRect = new RectF();

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The default radius is 6dp converted to pixels, for example 18 at density 3.
		mRoundWidth = mRoundHeight = (int) (6 * getResources().getDisplayMetrics().density);
	}

	public void setRound(int roundWidth, int roundHeight) {
		mRoundWidth = roundWidth;
		mRoundHeight = roundHeight;
		// invalidate makes the next onDraw rebuild the clip with the new radii.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mRect.set(0, 0, getWidth(), getHeight());
		mClip.reset();
		// The clip is rebuilt on every draw so it follows size changes, and save and restore keep
		// it from reaching later drawing.
		mClip.addRoundRect(mRect, mRoundWidth, mRoundHeight, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(mClip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
