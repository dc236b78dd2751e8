/*
 * Lists courses from a list of maps given to the constructor. Each row has an image from trainCPic
 * with options from ImageTool.getRoundIO, a title from trainCName, a label chosen by type, and a
 * start-time line from date. The count is the list size taken at construction. Rows reuse inflated
 * views through a holder kept in the view tag.
 */
package com.lordevex.wx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.utils.ImageTool;

import java.util.List;
import java.util.Map;

public class MyCourseaAdapter extends BaseAdapter {
	private Context mContext;
	List<Map<String, Object>> list = null;
	/**
	 * A snapshot of list.size(). Later changes to the list do not affect getCount, and a null list
	 * throws in the constructor.
	 */
	int num = 0;

	public MyCourseaAdapter(Context mContext, List<Map<String, Object>> list) {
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
					R.layout.item_study_listview, null);
			viewHolder = new ViewHolder();
			viewHolder.adapterAQ = new AQuery(v);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}

		// ImageTool.getRoundIO is called again for every row bound, rather than once in the
		// constructor.
		viewHolder.adapterAQ.id(R.id.attention_head_image_btn).image(
				list.get(position).get("trainCPic").toString(),
				ImageTool.getRoundIO(mContext));
		viewHolder.adapterAQ.id(R.id.study_list_title).text(
				list.get(position).get("trainCName").toString());
		// Only the text "1" selects 参加培训课, and every other value, including "01", shows 试听培训课. A
		// missing type throws on toString.
		if (list.get(position).get("type").toString().equals("1")) {
			viewHolder.adapterAQ.id(R.id.study_list_signup).text("参加培训课");
		} else {
			viewHolder.adapterAQ.id(R.id.study_list_signup).text("试听培训课");
		}
		// The date value is shown after the fixed 开课时间: prefix without any formatting.
		viewHolder.adapterAQ.id(R.id.study_list_couserstime).text(
				"开课时间:" + list.get(position).get("date").toString());

		return v;
	}

	private class ViewHolder {
		private AQuery adapterAQ;
	}
}
