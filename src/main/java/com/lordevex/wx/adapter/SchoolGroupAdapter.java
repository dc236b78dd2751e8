/*
 * Shows a list of school maps as rows, each with a picture from "schoolPic" and a title from
 * "schoolName". The list is given once, at construction, and is read live on every count and row.
 * Each inflated row keeps an AQuery holder in its tag so recycled views skip a fresh lookup.
 */
package com.lordevex.wx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;

import java.util.List;
import java.util.Map;

public class SchoolGroupAdapter extends BaseAdapter {
	private Context mContext;
	private List<Map<String, Object>> list;
	/**
	 * Holds the size only as it was at construction; getCount reads the live list instead.
	 */
	int num=0;

	public SchoolGroupAdapter(Context context, List<Map<String, Object>> list) {
		mContext = context;
		this.list=list;
		// The list must be non-null, or size() throws here.
		num=list.size();
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(int position, View v, ViewGroup arg2) {
		ViewHolder viewHolder=null;
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.item_class_group, null);
            viewHolder=new ViewHolder();
            viewHolder.adapterAQ=new AQuery(v);
            v.setTag(viewHolder);
        } else{
            viewHolder = (ViewHolder) v.getTag();
        }
        
		// toString on each value means a row whose map lacks "schoolPic" or "schoolName" throws
		// NullPointerException.
		String img=list.get(position).get("schoolPic").toString();
        viewHolder.adapterAQ.id(R.id.school_icon_iv).image(""+img);
        viewHolder.adapterAQ.id(R.id.attention_title_tv).text(list.get(position).get("schoolName").toString());

		return v;
	}
	
    private class ViewHolder {
        private AQuery adapterAQ;
    }
}
