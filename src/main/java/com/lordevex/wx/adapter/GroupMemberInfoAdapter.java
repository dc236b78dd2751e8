/*
 * Reports a fixed twenty rows, each using the item_group_member layout. No data is bound to the
 * views, so every row shows whatever the layout itself contains. Views are reused through a holder
 * kept in the view tag.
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

public class GroupMemberInfoAdapter extends BaseAdapter {
	private Context mContext;

	private ImageOptions options;

	public GroupMemberInfoAdapter(Context mContext) {
		this.mContext = mContext;

		// 设置图片显示常用配置
		options = new ImageOptions();
		options.fallback = R.drawable.default_load;
		options.preset = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.default_load);
		options.round = 24;
	}

	@Override
	public int getCount() {
		// The count is the constant 20 and does not depend on any data.
		return 20;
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

		// Only inflation and holder reuse happen here. No holder field is written after creation,
		// so recycled rows look the same as new ones.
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

		return v;
	}

	private class ViewHolder {
		private AQuery adapterAQ;
	}
}
