/*
 * Draws a 7-by-7 timetable. setData places each course's name at data_real[day-1][ctime-1], so
 * columns are days and rows are time slots, both 1-based in the JSON. setWH turns the view size
 * into a cell size, and onDraw paints a coloured rounded box and the name for every non-empty
 * cell. Cells start at size 0, so nothing visible is drawn until setWH has been called.
 */
package com.lordevex.wx.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 课程表View
 */
public class KCBView extends View {
	private Context context;
	private JSONArray data;
	/**
	 * Indexed as [day-1][ctime-1]; null and empty entries are skipped when drawing.
	 */
	private String[][] data_real = new String[7][7];
	private final String[] colors = new String[] { "#3BAEDD", "#92C03C", "#9D85CF", "#E3759C", "#FBB281" };
	private int cellWidth = 0;
	private int cellHeight = 0;
	private Paint paint;

	public KCBView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
	}



	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int n = 0; n < 7; n++) {
			for (int m = 0; m < 7; m++) {
				if (data_real[n][m] != null && !data_real[n][m].equals("")) {
					// n selects the column and m the row, so with cellWidth 100, n = 2 spans x
					// from 200 to 300.
					this.drawRectF(canvas, n * cellWidth, m * cellHeight, (n + 1) * cellWidth, (m + 1) * cellHeight);
					paint.setColor(Color.WHITE);
					paint.setTextSize(20.0f);
					// Names of up to two characters take one line, and names of up to four split
					// after the second character onto two lines. Longer names show their first two
					// characters, then the third followed by "...". Each line starts 20 pixels
					// left of the cell centre.
					if(data_real[n][m].length()<=2){
						canvas.drawText(data_real[n][m], (n*cellWidth+(cellWidth)/2-20), (m*cellHeight+cellHeight/2+10),paint);
					}else if (data_real[n][m].length()<=4) {
						String s1 = data_real[n][m].substring(0, 2);
						String s2 = data_real[n][m].substring(2);
						Log.i("test", "s1"+s1+";s2="+s2);
						canvas.drawText(s1,(n*cellWidth+(cellWidth)/2-20), (m*cellHeight+cellHeight/2-5),paint);
						canvas.drawText(s2, (n*cellWidth+(cellWidth)/2-20), (m*cellHeight+cellHeight/2+18),paint);
					}else {
						String s1 = data_real[n][m].substring(0, 2);
						canvas.drawText(s1,(n*cellWidth+(cellWidth)/2-20), (m*cellHeight+cellHeight/2-5),paint);
						canvas.drawText(data_real[n][m].charAt(2)+"...", (n*cellWidth+(cellWidth)/2-20), (m*cellHeight+cellHeight/2+18),paint);											}
				}
			}
		}
	}

	public void setData(JSONArray course) {
		this.data = course;
		// Entries are only written here and never cleared, so a later call keeps any cells the new
		// array does not cover.
		for (int i = 0; i < course.size(); i++) {
			JSONObject kecheng = course.getJSONObject(i);
			int day = kecheng.getIntValue("day");
			int ctime = kecheng.getIntValue("ctime");
			data_real[day - 1][ctime - 1] = kecheng.getString("courseName");
		}
		invalidate();
	}

	public void setWH(int width, int height) {
		// Integer division drops the remainder: a width of 700 or 705 both give cells 100 wide.
		this.cellWidth = width / 7;
		this.cellHeight = height / 7;
		invalidate();
	}

	private void drawRectF(Canvas c, int left, int top, int right, int bottom) {
		c.save();
		// Math.random()*5 cast to int gives an index from 0 to 4, so a new colour is picked on
		// every redraw.
		paint.setColor(Color.parseColor(colors[(int) (Math.random() * 5)]));
		// Insetting each side by one or two pixels leaves a gap between neighbouring cells.
		RectF rect = new RectF(left + 2, top + 1, right - 1, bottom - 2);
		c.drawRoundRect(rect, 12, 12, paint);
		c.restore();
	}
}
