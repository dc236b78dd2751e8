/*
 * Shows Flock records in the item_school_listview row layout, one row per element of the list
 * given to the constructor. getView inflates a row only when none is recycled, keeps its AQuery in
 * a ViewHolder tag, and writes the picture, name, site, rank and type of the element at that
 * position. getItem and getItemId return null and 0, so callers look rows up in their own list by
 * position.
 */
package com.lordevex.wx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.model.Flock;

import java.util.ArrayList;

public class SearchSchoolNewAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<Flock> flockArray;

	public SearchSchoolNewAdapter(Context c, ArrayList<Flock> flocks) {
		mContext = c;
		flockArray = flocks;
	}

	@Override
	public int getCount() {
		return flockArray.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		/****
		 * 如果convertView为空，则表示第一次显示该条目，需要创建一个View reBundle.inflate()方法，实例化一个布局文件，不会直接被显示  （仅仅是创建出一个View对象）
		 * **/
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_school_listview, null);
			holder = new ViewHolder();
			holder.adapterAQ = new AQuery(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();

		}
		(holder.adapterAQ.id(R.id.head_image_btn)).image(""+flockArray.get(position).getFlockPic(),true,true,50,AQuery.GONE);
		(holder.adapterAQ.id(R.id.school_name_tv)).text(flockArray.get(position).getFlockName());// 标题
		(holder.adapterAQ.id(R.id.message_content_tv)).text(flockArray.get(position).getFlockSite());
		(holder.adapterAQ.id(R.id.school_grade_tv)).text(flockArray.get(position).getFlockRank());
		(holder.adapterAQ.id(R.id.school_property_tv)).text(flockArray.get(position).getFlockType());

		// Every field is rewritten on each call, so a recycled row shows only the current Flock.
		return convertView;
	}

	private class ViewHolder {
		private AQuery adapterAQ;

	}
}
