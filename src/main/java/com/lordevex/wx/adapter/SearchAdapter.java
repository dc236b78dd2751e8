/*
 * Renders School objects as search result rows showing a picture, name, site, rank and school
 * type. The list is held by reference, so changes the caller makes to it appear after the view is
 * told to refresh. Each inflated row stores an AQuery holder in its tag, so recycled rows are
 * filled without being inflated again.
 */
package com.lordevex.wx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.model.School;

import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<School> schoolArray;

	public SearchAdapter(Context context,ArrayList<School> schoolArray) {
		mContext = context;
		// Kept by reference, not copied, so getCount always follows the caller's list.
		this.schoolArray=schoolArray;
	}

	public int getCount() {
		return schoolArray.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(int position, View v, ViewGroup arg2) {
		ViewHolder viewHolder=null;
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.item_school_listview, null);
            viewHolder=new ViewHolder();
            viewHolder.adapterAQ=new AQuery(v);
            v.setTag(viewHolder);        
        } else{
            viewHolder = (ViewHolder) v.getTag();        	
        }
        
        // The AQuery arguments cache the image in memory and on file, ask for a width of 60, and
        // use AQuery.GONE as the fallback, which hides the view when the image fails to load.
        viewHolder.adapterAQ.id(R.id.head_image_btn).image(""+schoolArray.get(position).getSchoolPic(),true,true,60,AQuery.GONE);
        // Each getter's value is shown as it is, with no formatting or null check.
        viewHolder.adapterAQ.id(R.id.school_name_tv).text(schoolArray.get(position).getSchoolName());
        viewHolder.adapterAQ.id(R.id.message_content_tv).text(schoolArray.get(position).getSchoolSite());
        viewHolder.adapterAQ.id(R.id.school_grade_tv).text(schoolArray.get(position).getSchoolRank());
        viewHolder.adapterAQ.id(R.id.school_property_tv).text(schoolArray.get(position).getSetUpSchoolType());
		return v;
	}
	
    private class ViewHolder {
        private AQuery adapterAQ;
    }
}
