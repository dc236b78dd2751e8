/*
 * Backs a list view with rows built from a fastjson array of user objects, each row showing the
 * "userPic" image, loaded with options from ImageTool.getRoundIO, and the "userFName" text. Data
 * comes in through setData, which replaces it, or addData, which appends to it; both make the view
 * redraw. getView reuses recycled rows through an AQuery holder kept in each row's tag.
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

public class SchoolAdapter extends BaseAdapter {
	private Context mContext;
	private JSONArray data;

	public SchoolAdapter(Context context) {
		mContext = context;
	}
	
	/**
	 * The first call keeps the passed array itself, so later appends also change the caller's
	 * array; after that, items are copied one by one onto the held array.
	 */
	public void addData(JSONArray data){
		if(this.data==null){
			this.data=data;
		}else{
			for(int i=0;i<data.size();i++)
				this.data.add(data.get(i));
		}
		this.notifyDataSetChanged();
	}
	
	public void setData(JSONArray data){
		this.data=data;
		this.notifyDataSetChanged();
	}

	public int getCount() {
		// Zero rows until data is set, so the list can be attached before anything has loaded.
		return data==null?0:data.size();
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
            v = LayoutInflater.from(mContext).inflate(R.layout.item_school_group, null);
            viewHolder=new ViewHolder();
            viewHolder.adapterAQ=new AQuery(v);
            v.setTag(viewHolder);        
        } else{
            viewHolder = (ViewHolder) v.getTag();        	
        }
        
        // Positions stay below getCount, so data is non-null whenever a row is built.
        JSONObject json=data.getJSONObject(position);
        // The "" prefix turns a null userPic into the string "null" instead of passing null on.
        viewHolder.adapterAQ.id(R.id.img).image(""+json.getString("userPic"),ImageTool.getRoundIO(mContext));
        viewHolder.adapterAQ.id(R.id.name).text(json.getString("userFName"));
		return v;
	}
	
    private class ViewHolder {
        private AQuery adapterAQ;
    }
}
