/*
 * Binds a list whose first three rows are fixed headers and whose remaining rows come from a list
 * of maps passed to setList. Until setList runs, num stays at three, so only the headers appear.
 * After setList, num becomes the list size plus three and entry rows read element position minus
 * three. Each row reuses its inflated view through a holder kept in the view tag. Every branch
 * rewrites the icon, the title and the visibility of attention_iv, so a recycled row does not keep
 * another row's content.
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

public class AttentionAdapter extends BaseAdapter {
	private Context mContext;

	private List<Map<String, Object>> list;

	/**
	 * Row count reported to the list. The constructor sets it to 3 and setList resets it; nothing
	 * else changes it.
	 */
	int num = 0;
	/**
	 * Shared by every entry row: default_load as fallback and preset bitmap, with corners rounded
	 * by 24.
	 */
	private ImageOptions options;

	public AttentionAdapter(Context mContext) {
		this.mContext = mContext;
		num = 3;

		// 设置图片显示常用配置
		options = new ImageOptions();
		options.fallback = R.drawable.default_load;
		// The placeholder bitmap is decoded once here rather than on each getView call.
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
		// A null view means the list has no row to recycle, so the row is inflated and given a
		// holder; otherwise the holder stored in the tag is reused.
		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(
					R.layout.item_attention_listview, null);
			viewHolder = new ViewHolder();
			viewHolder.adapterAQ = new AQuery(v);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}

		if (position == 0) {
			viewHolder.adapterAQ.id(R.id.attention_head_image_btn).image(
					R.drawable.school);

			//判断是学校还是机构。学校返回true，机构返回false
			isSchool = mContext.getString(R.string.isschool).equals("1");
			// isSchool is true only when the string resource isschool is exactly "1"; any other
			// value takes the institution title.
			if(isSchool)
			{
				viewHolder.adapterAQ.id(R.id.attention_title_tv).text("本学校");
			}
			else
			{
				viewHolder.adapterAQ.id(R.id.attention_title_tv).text("本机构");
			}

			// View.INVISIBLE hides the view but keeps its space. Rows 1 and 2 set VISIBLE again,
			// because a recycled row keeps the last visibility set on it.
			viewHolder.adapterAQ.id(R.id.attention_iv).visibility(View.INVISIBLE);

		}

		if(position == 1){
			viewHolder.adapterAQ.id(R.id.attention_head_image_btn).image(
					R.drawable.school);
			viewHolder.adapterAQ.id(R.id.attention_title_tv).text("学校号");
			viewHolder.adapterAQ.id(R.id.attention_iv).visibility(View.VISIBLE);
		}
		if(position==2)
		{
			viewHolder.adapterAQ.id(R.id.attention_head_image_btn).image(
					R.drawable.school);
			viewHolder.adapterAQ.id(R.id.attention_title_tv).text("培训机构号");
			viewHolder.adapterAQ.id(R.id.attention_iv).visibility(View.VISIBLE);
		}

		// The list != null check covers the case where setList was never called. Example: with a
		// two-entry list num is 5, and positions 3 and 4 read entries 0 and 1. Concatenating with
		// "" turns a missing flockPic into the text "null".
		if (position >= 3 && list != null) {
			viewHolder.adapterAQ.id(R.id.attention_iv).visibility(View.INVISIBLE);
			viewHolder.adapterAQ
					.id(R.id.attention_head_image_btn)
					.image("" + list.get(position - 3).get("flockPic"), options);
			viewHolder.adapterAQ.id(R.id.attention_title_tv).text(
					(String) list.get(position - 3).get("flockName"));
		}

		return v;

	}

	public void setList(List<Map<String, Object>> list) {
		this.list = list;
		// A null list throws here before num or the list view is updated.
		num = list.size() + 3;
		notifyDataSetChanged();
	}

	/**
	 * Written and read only in the position-0 branch of getView.
	 */
	private boolean isSchool;

	private class ViewHolder {
		private AQuery adapterAQ;
	}
}
