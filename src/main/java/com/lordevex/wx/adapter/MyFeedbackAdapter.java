/*
 * Binds a list of Feedback records to rows of the item_my_feedback_listview layout, showing each
 * record's date, content, accepted or pending status and, once accepted, the admin reply. getView
 * inflates a row only when no recycled view is passed in, and stores an AQuery for that row in a
 * ViewHolder tag so later calls can reuse it. The list given to the constructor is held by
 * reference, so getCount follows its current size.
 */
package com.lordevex.wx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.model.Feedback;

import java.util.ArrayList;

public class MyFeedbackAdapter extends BaseAdapter{

	private Context mContext;
	private ArrayList<Feedback> feedbackArray;

	public MyFeedbackAdapter(Context mContext,ArrayList<Feedback> feedbackArray) {
		this.mContext = mContext;
		this.feedbackArray = feedbackArray;
	}
	@Override
	public int getCount() {
		return feedbackArray.size();
	}
	@Override
	public Object getItem(int arg0) {
		return null;
	}
	@Override
	public long getItemId(int arg0) {
		return 0;
	}
	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		ViewHolder viewHolder = null;
		if(view == null){
			view = LayoutInflater.from(mContext).inflate(R.layout.item_my_feedback_listview, null);
			viewHolder = new ViewHolder();
			viewHolder.adapterAQ = new AQuery(view);
			view.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) view.getTag();
		}
		viewHolder.adapterAQ.id(R.id.feedback_time_textview).text(feedbackArray.get(position).getDate());
		// Only the exact string "1" counts as accepted. Any other value, including an empty
		// string, takes the pending branch, and getIsCheck must not return null or equals throws.
		if (feedbackArray.get(position).getIsCheck().equals("1")) {
			viewHolder.adapterAQ.id(R.id.feedback_done_textview).text("已受理");
			viewHolder.adapterAQ.id(R.id.feedback_done_textview).textColor(mContext.getResources().getColor(R.color.light_green));
			viewHolder.adapterAQ.id(R.id.reply_title_textview).visible();
			if (feedbackArray.get(position).getAdminBack() != null) {
				viewHolder.adapterAQ.id(R.id.reply_content_textview).visible();
				viewHolder.adapterAQ.id(R.id.reply_content_textview).text(feedbackArray.get(position).getAdminBack());
			} else {
				viewHolder.adapterAQ.id(R.id.reply_content_textview).gone();
			}
		} else {
			viewHolder.adapterAQ.id(R.id.feedback_done_textview).text("未受理");
			viewHolder.adapterAQ.id(R.id.feedback_done_textview).textColor(mContext.getResources().getColor(R.color.orange));
			// Both branches set the visibility of the reply views because a recycled row may still
			// show the reply from the feedback it displayed before.
			viewHolder.adapterAQ.id(R.id.reply_title_textview).gone();
			viewHolder.adapterAQ.id(R.id.reply_content_textview).gone();
		}
		viewHolder.adapterAQ.id(R.id.feedback_content_textview).text(feedbackArray.get(position).getBackContent());
		return view;
	}
	private class ViewHolder {
		private AQuery adapterAQ;
	}
}
