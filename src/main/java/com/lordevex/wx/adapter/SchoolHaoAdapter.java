/*
 * Loads every row of the local school table once, in _id order, into memory when constructed. It
 * serves the rows as list items showing a name and an image. Later changes to the table are not
 * seen by an existing adapter.
 */
package com.lordevex.wx.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.utils.ImageTool;
import com.lordevex.wx.utils.L;
import com.wx.db.MydbHelp;

import java.util.ArrayList;
import java.util.List;

/**
 * 学校号列表：本地"school"表（SchoolGroupActivity存下的已关注学校）的每一行，显示学校图片和名称。
 */
public class SchoolHaoAdapter extends BaseAdapter {

	private final Context mContext;
	/** 每项为 {name, pic, schoolId}（jid 为 schoolId@school.域名） */
	private final List<String[]> mSchools = new ArrayList<String[]>();

	public SchoolHaoAdapter(Context context) {
		mContext = context;
		MydbHelp dbhelp = new MydbHelp(context);
		SQLiteDatabase db = dbhelp.getReadableDatabase();
		Cursor cursor = null;
		try {
			// A failed query, such as one on a missing table, is logged and leaves the list empty
			// rather than ending construction.
			cursor = db.query("school", new String[] { "name", "pic", "jid" }, null, null, null, null, "_id");
			while (cursor.moveToNext()) {
				String jid = cursor.getString(2);
				mSchools.add(new String[] { cursor.getString(0), cursor.getString(1),
						jid.substring(0, jid.indexOf('@')) });
			}
		} catch (SQLiteException e) {
			L.e("school", "read school table failed: " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// Both the database and the helper are closed here, so the adapter holds no database
			// handle after construction.
			db.close();
			dbhelp.close();
		}
	}

	@Override
	public int getCount() {
		return mSchools.size();
	}

	@Override
	public Object getItem(int position) {
		return mSchools.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		AQuery aq;
		// The row's AQuery is kept in the view tag so recycled rows reuse it.
		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(R.layout.view_school_hao_item, parent, false);
			aq = new AQuery(v);
			v.setTag(aq);
		} else {
			aq = (AQuery) v.getTag();
		}
		String[] school = mSchools.get(position);
		aq.id(R.id.view_school_hao_name).text(school[0]);
		// A null or empty pic shows default_load; otherwise the picture loads with
		// ImageTool.getRoundIO options.
		if (school[1] == null || school[1].length() == 0) {
			aq.id(R.id.view_school_hao_pic).image(R.drawable.default_load);
		} else {
			aq.id(R.id.view_school_hao_pic).image(school[1], ImageTool.getRoundIO(mContext));
		}
		return v;
	}
}
