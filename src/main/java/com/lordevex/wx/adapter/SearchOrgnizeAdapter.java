/*
 * Shows Orgnize records in a ListView, one row per element of the list given to the constructor.
 * getView inflates item_school_listview only when no row is recycled, keeps an AQuery over it in a
 * ViewHolder tag, and fills the picture and four text fields from the element at that position.
 * The list is kept by reference, so the caller must call notifyDataSetChanged after changing it.
 */
package com.lordevex.wx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.model.Orgnize;

import java.util.ArrayList;

public class SearchOrgnizeAdapter extends BaseAdapter{
	private Context mContext;
	private ArrayList<Orgnize> orgnizeArray;
	
	public SearchOrgnizeAdapter(Context c,ArrayList<Orgnize> data){
		mContext=c;
		orgnizeArray=data;
	}

	@Override
	public int getCount() {
		return orgnizeArray.size();
	}

	/**
	 * getItem and getItemId return null and 0 for every row, so click handlers must read
	 * orgnizeArray by position instead.
	 */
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
			// Inflated without a parent; the ViewHolder tag set below lets later calls with this
			// recycled view skip inflation and the AQuery setup.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_school_listview, null);
			holder = new ViewHolder();
			holder.adapterAQ = new AQuery(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();

		}
		(holder.adapterAQ.id(R.id.head_image_btn)).image(""+orgnizeArray.get(position).getOnztPic(),true,true,60,AQuery.GONE);
		(holder.adapterAQ.id(R.id.school_name_tv)).text(orgnizeArray.get(position).getOnztName());
		(holder.adapterAQ.id(R.id.message_content_tv)).text(orgnizeArray.get(position).getOnztSite());
		(holder.adapterAQ.id(R.id.school_grade_tv)).text(orgnizeArray.get(position).getOnztRank());
		(holder.adapterAQ.id(R.id.school_property_tv)).text(orgnizeArray.get(position).getSetUpOnztType());
		// All five fields are rewritten on every call, so a recycled row never keeps an earlier
		// organization's text or picture.
		return convertView;
	}
	private class ViewHolder {
		private AQuery adapterAQ;
	}
}
