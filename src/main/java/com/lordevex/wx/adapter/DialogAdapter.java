/*
 * Renders an array of strings as a single-choice list. setData replaces the array and setSelection
 * moves the mark, and both refresh the list. In each row the selected index shows radio_select and
 * every other index shows radio_normal. The divider is hidden on the last row only.
 */
package com.lordevex.wx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;

public class DialogAdapter extends BaseAdapter{

	private Context context;
	private String[] data;
	/**
	 * Starts at 0, so the first row is marked before any setSelection call. An index outside the
	 * array marks no row.
	 */
	private int selection = 0;
	
	public DialogAdapter(Context context){
		this.context = context;
	}
	
	public void setData(String[] data){
		this.data = data;
		notifyDataSetChanged();
	}
	
	public void setSelection(int i){
		this.selection = i;
		notifyDataSetChanged();
	}
	public int getSelection(){
		return this.selection;
	}
	@Override
	public int getCount() {
		return data == null ? 0 : data.length;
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
	public View getView(int i, View v, ViewGroup parent) {
		if(v==null)
			v = LayoutInflater.from(context).inflate(R.layout.item_dialog_sx, null);
		
		// A new AQuery wraps the view on every call because no holder is kept.
		AQuery aq = new AQuery(v);
		if(data!=null)
			aq.id(R.id.title).text(data[i]);
		if(i==selection)
			aq.id(R.id.img).image(R.drawable.radio_select);
		else
			aq.id(R.id.img).image(R.drawable.radio_normal);
		// data is not null here, because getCount returns 0 for a null array and so no rows are
		// requested. Example: with three strings, row 2 hides the divider and rows 0 and 1 show
		// it.
		if(i==data.length-1)
			aq.id(R.id.divier).gone();
		else
			aq.id(R.id.divier).visible();
		
		return v;
	}
	

}
