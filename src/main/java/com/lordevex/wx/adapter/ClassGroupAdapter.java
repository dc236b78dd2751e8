/*
 * Shows one row per map in the list given to the constructor. Each row has a rounded image from
 * flockPic and a title from flockName. Rows reuse inflated views through a holder kept in the view
 * tag. getCount reads list.size() on every call, so the count follows the list's current length,
 * and a null list throws there.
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

public class ClassGroupAdapter extends BaseAdapter {
	private Context mContext;
		
	//班级群列表
	List<Map<String, Object>> list = null;

	/**
	 * default_load is used as both fallback and preset image, and the corners are rounded by 24.
	 */
	private ImageOptions options;

	public ClassGroupAdapter(Context mContext,  List<Map<String, Object>> list) {
		this.mContext = mContext;
		this.list=list;
		
		
		options = new ImageOptions();
		options.fallback = R.drawable.default_load;
		options.preset = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.default_load);
		options.round = 24;
	}

	@Override
	public int getCount() {
			return list.size();
		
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
					R.layout.item_class_group, null);
			viewHolder = new ViewHolder();
			viewHolder.adapterAQ = new AQuery(v);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}

		// toString throws if flockPic or flockName is missing from the map. Both keys are needed
		// for every entry.
		String img = list.get(position).get("flockPic").toString();
		String text = list.get(position).get("flockName").toString();
		viewHolder.adapterAQ.id(R.id.school_icon_iv)
				.image("" + img, options);
		viewHolder.adapterAQ.id(R.id.attention_title_tv).text(text);

		return v;
	}

	private class ViewHolder {
		private AQuery adapterAQ;
	}
}
