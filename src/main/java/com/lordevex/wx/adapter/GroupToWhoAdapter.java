/*
 * Collects pages of JSON members through addData and shows one row per element. Each row has a
 * rounded avatar from userPic and a name made of userFName followed by TypeUtil.getByType of
 * userType in full-width parentheses. getCount is zero until the first addData call, and each call
 * refreshes the list.
 */
package com.lordevex.wx.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.utils.TypeUtil;

public class GroupToWhoAdapter extends BaseAdapter {
	private Context mContext;

	private JSONArray data;

	private ImageOptions options;

	public GroupToWhoAdapter(Context mContext) {
		this.mContext = mContext;

		// 设置图片显示常用配置
		options = new ImageOptions();
		options.fallback = R.drawable.default_load;
		options.preset = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.default_load);
		options.round = 24;
	}
	
	/**
	 * The first call keeps the passed array itself, and later calls copy elements into it, so that
	 * caller's array grows too. Example: adding 10 elements and then 5 gives a count of 15.
	 * Passing null is kept as null the first time but throws on a later call.
	 */
	public void addData(JSONArray data){
		if(this.data==null)
			this.data = data;
		else
			for(int i=0; i<data.size(); i++)
				this.data.add(data.get(i));
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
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
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(
					R.layout.item_to_who_listview, null);
			viewHolder = new ViewHolder();
			viewHolder.adapterAQ = new AQuery(v);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}

		JSONObject json = data.getJSONObject(position);

	

		// Concatenating with "" turns a null userPic into the text "null" before the image
		// request.
		viewHolder.adapterAQ
				.id(R.id.img)
				.image("" + json.getString("userPic"),
						options);
		viewHolder.adapterAQ
				.id(R.id.name)
				.text(json
						.getString("userFName")
						+ "（"
						+ TypeUtil.getByType(json.getString("userType")) + "）");
		

		return v;
	}

	private class ViewHolder {
		private AQuery adapterAQ;
	}
}
