/*
 * Renders cursor rows with the item_my_collection layout, reading name, message, icon address and
 * a millisecond-style timestamp from columns 1 to 4 by position, so the query must supply them in
 * that order. getView moves the shared cursor to each row itself and keeps a per-view AQuery in a
 * tag keyed by a resource id.
 */
package com.lordevex.wx.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.utils.TimeUtil;

public class Myadapter extends SimpleCursorAdapter {
	private LayoutInflater mInflater;


	public Myadapter(Context context, Cursor c, String[] name) {
		super(context, 0, c, name, null);
		mInflater = LayoutInflater.from(context);
	}

	public void requery() {

	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		final String name = cursor.getString(1);
		final String meassge = cursor.getString(2);
		final String icon = cursor.getString(3);
		final String data = TimeUtil.getChatTime(cursor.getLong(4));
		
		Myadapter.ViewHolder viewHolder = null;
		// A recycled view that lacks this keyed tag was not built here, so it is inflated anew
		// rather than cast.
		if (view == null || view.getTag(R.drawable.ic_launcher) == null) {
			view = mInflater.inflate(R.layout.item_my_collection, parent, false);
			viewHolder = buildHolder(view);
			view.setTag(R.drawable.ic_launcher, viewHolder);
		} else {
			viewHolder = (Myadapter.ViewHolder) view
					.getTag(R.drawable.ic_launcher);
				
		}
		viewHolder.aq.id(R.id.icon).image("" + icon);
		// This runs after the URL load so that the default drawable wins whenever the icon column
		// is null or empty.
		if(icon==null||icon.equals("")){
			viewHolder.aq.id(R.id.icon).image(R.drawable.icon_dafaul);
		}
		viewHolder.aq.id(R.id.name).text(name);
		viewHolder.aq.id(R.id.date).text(data);
		viewHolder.aq.id(R.id.message).text(meassge);
		return view;
	}
	private ViewHolder buildHolder(View view) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.aq = new AQuery(view);
		return viewHolder;
	}

	private static class ViewHolder {
		AQuery aq;
	}

}
