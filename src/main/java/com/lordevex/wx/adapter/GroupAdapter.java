/*
 * Shows one row per map in the list given to the constructor. Each row has a rounded image from
 * onztPic and a name from onztName. The row count is the list size taken at construction. Rows
 * reuse inflated views through a holder kept in the view tag.
 */
package com.lordevex.wx.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.lordevex.copycatwx.R;

import java.util.List;
import java.util.Map;

public class GroupAdapter extends BaseAdapter {
	private Context mContext;

	private List<Map<String, Object>> list;

	/**
	 * A snapshot of list.size() from the constructor. Later list changes leave getCount unchanged,
	 * and a null list throws in the constructor.
	 */
	private int num = 0;

	private ImageOptions options;

	public GroupAdapter(Context mContext, List<Map<String, Object>> list) {
		this.mContext = mContext;
		this.list = list;
		num = list.size();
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

		// The loop acts only when i equals position, so it binds the same entry as a direct lookup
		// at position. A position outside 0 to num-1 leaves the view unbound.
		for (int i = 0; i < this.num; i++) {
			if (position == i) {
				String img = list.get(i).get("onztPic").toString();
				viewHolder.adapterAQ.id(R.id.school_icon_iv)
						.image("" + img, options);
				viewHolder.adapterAQ
						.id(R.id.attention_title_tv)
						.text(list.get(i).get("onztName").toString());
			}
		}

		return v;
	}

	private class ViewHolder {
		private AQuery adapterAQ;
	}
}
