/*
 * Binds comment JSON objects to list rows. setData replaces the whole array and refreshes the
 * list, and getCount reports 0 until data is set. Each row keeps its AQuery in the view tag, so
 * recycled rows reuse it.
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
import com.lordevex.wx.utils.ImageTool;

/**
 * 课程评论列表：traincpserver/getTrainCP 返回的每条评论，
 * 显示评论人头像(userPic)、名字(userName)、时间(date)、课程评分(rate)和内容(userContent)。
 */
public class PxkPlAdapter extends BaseAdapter {

	private final Context mContext;
	private JSONArray data;

	public PxkPlAdapter(Context context) {
		mContext = context;
	}

	public void setData(JSONArray data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.getJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		AQuery aq;
		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(R.layout.view_pl_item, parent, false);
			aq = new AQuery(v);
			v.setTag(aq);
		} else {
			aq = (AQuery) v.getTag();
		}
		JSONObject json = data.getJSONObject(position);
		String pic = json.getString("userPic");
		// A null or empty userPic shows the default icon; otherwise the picture loads with
		// ImageTool.getRoundIO options.
		if (pic == null || pic.length() == 0) {
			aq.id(R.id.view_pl_pic).image(R.drawable.icon_dafaul);
		} else {
			aq.id(R.id.view_pl_pic).image(pic, ImageTool.getRoundIO(mContext));
		}
		aq.id(R.id.view_pl_name).text(json.getString("userName"));
		aq.id(R.id.view_pl_date).text(json.getString("date"));
		// fastjson's getFloatValue gives 0 for a missing rate, so such rows show an empty rating
		// bar.
		aq.id(R.id.view_pl_rate).rating(json.getFloatValue("rate"));
		aq.id(R.id.view_pl_content).text(json.getString("userContent"));
		return v;
	}
}
