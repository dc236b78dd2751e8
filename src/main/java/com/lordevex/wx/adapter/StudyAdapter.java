/*
 * Lists a user's courses from a JSON response whose "date" array supplies one row each, showing
 * the title, start time, state and picture.
 */
package com.lordevex.wx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.utils.L;

public class StudyAdapter extends BaseAdapter {

	private Context mContext;
	private JSONArray data;
	private JSONObject json;
	public StudyAdapter(Context c) {
		mContext = c;

	}

	public void setData(JSONObject json) {
		// A null response only triggers a redraw; the previous json and rows stay in place.
		if(json==null){
			this.notifyDataSetChanged();
		}else{
			this.json = json;
			data = json.getJSONArray("date");
			this.notifyDataSetChanged();
		}
		
	}

	@Override
	public int getCount() {
		// Zero until setData has received a non-null response.
		return data == null ? 0 : data.size();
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
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_study_listview, null);
		}
		// Position indexes the same array that getCount measured, so it stays in range.
		JSONObject item = data.getJSONObject(position);
		L.d("item", item.toString());
		// No holder is cached, so a fresh AQuery wraps the row on every call, whether the row is
		// recycled or new.
		AQuery aq = new AQuery(convertView);
		aq.id(R.id.study_list_title).text(item.getString("trainCName"));
		aq.id(R.id.study_list_couserstime).text("开课时间："+item.getString("date"));
		aq.id(R.id.study_list_signup).text(item.getString("state"));
		aq.id(R.id.attention_head_image_btn).image(""+item.getString("trainCPic"));

		return convertView;
	}
}
