/*
 * Lists activities from a list of maps given to the constructor. Each row shows the title, the
 * person in charge, the date and an image loaded from activityPic without extra image options.
 * Rows reuse inflated views through a holder kept in the view tag.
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

public class GroupActAdapter extends BaseAdapter {
	private Context mContext;

	private List<Map<String, Object>> list = null;

	/**
	 * Holds the list size taken in the constructor. Entries added to or removed from the list
	 * later do not change the count. A null list throws in the constructor.
	 */
	int num = 0;

	public GroupActAdapter(Context mContext,
			List<Map<String, Object>> list) {
		this.mContext = mContext;
		this.list = list;
		num = list.size();

	}

	@Override
	public int getCount() {
		return num;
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
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(
					R.layout.item_act_listview, null);
			viewHolder = new ViewHolder();
			viewHolder.adapterAQ = new AQuery(v);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}

		// date, activityTitle, userName and activityPic must all be present, because calling
		// toString on a missing value throws.
		String reTime = list.get(position).get("date").toString();

		viewHolder.adapterAQ.id(R.id.act_title_tv).text(
				list.get(position).get("activityTitle").toString());
		viewHolder.adapterAQ.id(R.id.act_charger_content_tv).text(
				list.get(position).get("userName").toString());
		viewHolder.adapterAQ.id(R.id.act_time_content_tv).text(reTime);
		String img = list.get(position).get("activityPic").toString();

		viewHolder.adapterAQ.id(R.id.attention_head_image_btn)
				.image("" + img);

		return v;

	}

	private class ViewHolder {
		private AQuery adapterAQ;
	}
}
