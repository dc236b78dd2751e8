/*
 * Shows every member of a group from a list of maps. Each row has a rounded avatar from userPic
 * and a name from userFName. A group-owner mark is shown only when the userType text equals "4".
 * The count is the list size taken in the constructor, so a null list throws there. Rows reuse
 * inflated views through a holder kept in the view tag.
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

public class GroupMemberAllAdapter extends BaseAdapter {
	private Context mContext;

	private List<Map<String, Object>> list = null;

	/**
	 * A snapshot of list.size(). Later changes to the list do not change the count.
	 */
	int num = 0;

	private ImageOptions options;

	private String[] userTypeName = { "学生", "家长", "老师", "班主任/群主" };

	public GroupMemberAllAdapter(Context mContext, List<Map<String, Object>> list) {
		this.mContext = mContext;
		this.list = list;
		num = list.size();

		// 设置图片显示常用配置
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
					 R.layout.item_group_member_all, null);
			viewHolder = new ViewHolder();
			viewHolder.adapterAQ = new AQuery(v);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}

		// userType, userPic and userFName must be present, because calling toString on a missing
		// value throws. Type values are compared as text, so the number 4 and the string "4" both
		// show the mark.
		String userType = list.get(position).get("userType").toString();

		String img = list.get(position).get("userPic").toString();
		Log.i("test", "img="+img);
		// 群主显示标识，其他成员隐藏
		if (!userType.equals("4")) {
			// INVISIBLE keeps the mark's space. Both branches must set the value because recycled
			// rows keep their previous visibility.
			viewHolder.adapterAQ.id(R.id.group_owner_iv).visibility(View.INVISIBLE);
		} else {
			viewHolder.adapterAQ.id(R.id.group_owner_iv).visibility(View.VISIBLE);
		}
		// default_load stands in while the avatar loads or if it fails, and the corners are
		// rounded by 24.
		viewHolder.adapterAQ.id(R.id.attention_head_image_btn).image("" + img,
				options);
		viewHolder.adapterAQ
				.id(R.id.attention_title_tv)
				.text(list.get(position).get("userFName").toString());

		return v;
	}

	private class ViewHolder {
		private AQuery adapterAQ;
	}
}
