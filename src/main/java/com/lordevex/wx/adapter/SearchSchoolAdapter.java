/*
 * Lists training courses from a JSON response in a ListView and can filter and reorder them.
 * setData stores the whole response, and rows come from its "date" array. refresh builds a
 * filtered, sorted array and switches the adapter to read from that array instead. The refresh
 * flag picks the source in getCount, getItem and getView alike, so all three read the same array.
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

public class SearchSchoolAdapter extends BaseAdapter {

	private Context mContext;
	private JSONObject json;
	private JSONArray data;
	/**
	 * Starts false. Once refresh runs it stays true, so later setData calls change json but rows
	 * keep coming from data until refresh runs again.
	 */
	private boolean refresh=false;

	public SearchSchoolAdapter(Context c) {
		mContext = c;

	}

	public void setData(JSONObject json) {
		this.json = json;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int size=0;
		if(refresh){
			 if(data!=null)size= data.size();
		}else{
			 if(json!=null)size= json.getJSONArray("date").size();
		}
		return size;
	}

	@Override
	public Object getItem(int position) {
		return refresh ? data.getJSONObject(position) : json.getJSONArray("date").getJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private class ViewHolder {
		private AQuery adapterAQ;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_pxk_listview, null);
			holder = new ViewHolder();
			holder.adapterAQ = new AQuery(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		JSONObject data=null;
		if(refresh){
			data=this.data.getJSONObject(position);
		}else{
			data=json.getJSONArray("date").getJSONObject(position);
		}
		
		(holder.adapterAQ.id(R.id.img)).image(data.getString("trainCPic")+"", ImageTool.getRoundIO(mContext));
		(holder.adapterAQ.id(R.id.t1)).text(data.getString("trainCName"));// 标题
		(holder.adapterAQ.id(R.id.t2)).text(data.getString("onztName"));// 开班单位
		(holder.adapterAQ.id(R.id.t3)).text("评分："+data.getString("rate"));// 评分
		(holder.adapterAQ.id(R.id.t4)).text(data.getString("date"));// 开学时间
		(holder.adapterAQ.id(R.id.t5)).text("评级："+data.getString("grade"));// 评级
		(holder.adapterAQ.id(R.id.t6)).text(data.getString("peopNum")+"/"+data.getString("maxPeopNum"));// 人数

		return convertView;
	}

	/**
	 * Requires setData to have supplied a response first. changeRule 0 sorts by "rate", 1 sorts by
	 * "grade", and any other value keeps the filtered order. shaixuan keeps only entries whose
	 * "rank" equals it, except the default label, which keeps all entries.
	 */
	public void refresh(int changeRule,String shaixuan) {
		data=new JSONArray();
		 JSONArray tmp = json.getJSONArray("date");
		 if(!shaixuan.equals("默认")){	 for(int i=0;i<tmp.size();i++){
				 JSONObject temp=tmp.getJSONObject(i);
				 String rank=temp.getString("rank");
				 if(rank.equals(shaixuan)){
					 data.add(temp);
				 }
			 }
		 }else{
			 // Here data is the same JSONArray object as the response's "date", so the sort below
			 // reorders that array too.
			 data=tmp;
		 }
		switch (changeRule) {
		// Descending swap sort in which a tracks the element now at i. For rates [3,5,4], i=0
		// swaps 3 and 5, then i=1 swaps 3 and 4, giving [5,4,3].
		case 0:
			// 按评分进行排序
			for (int i = 0; i < data.size(); i++) {
				JSONObject a = data.getJSONObject(i);
				for (int j = i + 1; j < data.size(); j++) {
					JSONObject b = data.getJSONObject(j);
					int r1 = a.getIntValue("rate");
					int r2 = b.getIntValue("rate");
					if (r1 < r2) {
						data.set(i, b);
						data.set(j, a);
						a = b;
					}
				}
			}
			break;
		case 1:
			// 按课程评级进行排序
			for (int i = 0; i < data.size(); i++) {
				JSONObject a = data.getJSONObject(i);
				for (int j = i + 1; j < data.size(); j++) {
					JSONObject b = data.getJSONObject(j);
					int g1 = a.getIntValue("grade");
					int g2 = b.getIntValue("grade");
					if (g1 < g2) {
						data.set(i, b);
						data.set(j, a);
						a = b;
					}
				}
			}
			break;

		default:
			break;
		}
		refresh = true;
		this.notifyDataSetChanged();
	}

}
