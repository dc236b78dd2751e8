/*
 * Shows group members from a list of maps. Each row has a rounded avatar from userPic and a name
 * from userFName. A null list gives zero rows, and getView is then never called. The count is
 * fixed at construction, and rows reuse inflated views through a holder kept in the view tag.
 */
package com.lordevex.wx.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.lordevex.copycatwx.R;

import java.util.List;
import java.util.Map;

public class GroupMemberAdapter extends BaseAdapter {
	private Context mContext;

	private List<Map<String, Object>> list = null;

	private ImageOptions options;

	private int num;

	public GroupMemberAdapter(Context mContext, List<Map<String, Object>> list) {
		this.mContext = mContext;
		this.list = list;
		// Treating a null list as empty keeps the later list.get calls from running on null.
		num = (list == null ? 0 : list.size());
		options = new ImageOptions();
		options.fallback = R.drawable.default_load;
		options.preset = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.default_load);
		options.round = 24;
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
					R.layout.item_group_member, null);
			viewHolder = new ViewHolder();
			viewHolder.adapterAQ = new AQuery(v);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}
		// toString throws if userPic or userFName is missing. The avatar URL is also logged at
		// info level under the tag "test".
		String img = list.get(position).get("userPic").toString();
		Log.i("test", "img url = " + img);
		viewHolder.adapterAQ.id(R.id.school_icon_iv).image("" + img, options);
		viewHolder.adapterAQ
				.id(R.id.attention_title_tv)
				.text(list.get(position).get("userFName").toString());

		return v;
	}

	private class ViewHolder {
		private AQuery adapterAQ;
	}
}
