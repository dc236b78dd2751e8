/*
 * Lists nearby places held as fastjson objects, reading either school fields or onzt fields
 * depending on a flag fixed at construction, and formats each row's distance in metres or
 * kilometres. Pages of results arrive through addData, which grows one shared array, and clearData
 * empties it. Both methods notify the list so it redraws. Tapping a row's map mark opens
 * MyMapActivity with that row's coordinates and name, so the context passed in must be an
 * Activity.
 */
package com.lordevex.wx.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.attention.activity.MyMapActivity;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.L;

import org.apache.http.message.BasicNameValuePair;

public class NearJGAdapter extends BaseAdapter {
	private boolean isSearchSchool=false;
	private String name;
	private Context context;
	private ImageOptions options;
	private float distance;
	/**
	 * These are per-row scratch values. The name, distance, jd and wd fields are overwritten on
	 * every getView call, so they only hold the last row that was bound.
	 */
	double jd,wd;

	public JSONArray data;

	public NearJGAdapter(Context context, boolean isSearchSchool) {
		super();
		this.context = context;
		this.isSearchSchool=isSearchSchool;

		options = new ImageOptions();
		options.fallback = R.drawable.default_load;
		options.preset = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.default_load);
		options.round = 20;

	}

	public void clearData() {
		if (data != null) {
			data.clear();
		}
		notifyDataSetChanged();
	}

	public void addData(JSONArray data) {
		// The first batch is adopted by reference, not copied, so a later clearData also empties
		// the caller's array. Later batches are appended element by element.
		if (this.data == null) {
			this.data = data;
		} else {
			for (int i = 0; i < data.size(); i++) {
				this.data.add(data.get(i));
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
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
	public View getView(final int position, View v, ViewGroup parent) {
		final ViewHolder holder;
		if (v == null) {
			holder = new ViewHolder();
			v = LayoutInflater.from(context).inflate(
					R.layout.item_school_listview_near, null);
			AQuery aq = new AQuery(v);
			holder.ll = (LinearLayout)v.findViewById(R.id.map_mark);
			holder.aq = aq;
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		JSONObject json = data.getJSONObject(position);
		
		if(isSearchSchool){
			name=json.getString("schoolName");
			holder.aq.id(R.id.img).image(
					"" + json.getString("schoolPic"), options);
			holder.aq.id(R.id.title).text(json.getString("schoolName"));
			holder.aq.id(R.id.time).text("建立时间："+json.getString("date"));
			// The distance arrives as a string and is parsed here. A non-numeric value makes
			// parseFloat throw.
			distance=Float.parseFloat(json.getString("distance"));
			
		}else{
			name=json.getString("onztName");
			holder.aq.id(R.id.img).image(
					"" + json.getString("onztPic"), options);
			holder.aq.id(R.id.title).text(json.getString("onztName"));
			holder.aq.id(R.id.time).text("建立时间："+json.getString("date"));
			distance=Float.parseFloat(json.getString("distance"));
			L.d("distance",distance+"");
			
		}
		jd=json.getDouble("jd");
		wd=json.getDoubleValue("wd");
		String str;
		// Example: 1534 becomes 1.534, then round(15.34)=15 gives 1.5公里. The value 87.46 stays in
		// metres as round(874.6)/10 = 87.5米. Because the unit is chosen before rounding, 999.96
		// shows as 1000.0米.
		if(distance>=1000){
			distance=(distance/1000);
			distance = Math.round(distance * 10) / 10f;
			str=distance+"公里";
		}else{
			distance = Math.round(distance * 10) / 10f;
			str=distance+"米";
		}
		holder.aq.id(R.id.distance).text(str);
				
		holder.ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The row's JSON is read again by position when the click happens rather than
				// captured at bind time. The name key is chosen by which field is present, not by
				// isSearchSchool.
				JSONObject json = data.getJSONObject(position);
				String mWd=json.getDoubleValue("wd")+"";
				String mJd=json.getDoubleValue("jd")+"";
				String mName;
				if(json.containsKey("schoolName")){
					mName=json.getString("schoolName");
				}else{
					if(json.containsKey("onztName")){
						mName=json.getString("onztName");
					}else{
						mName="error";
					}
				}
				
				L.v("json->"+data.toJSONString());
				IntentUtil.start_activity((Activity)context,
						MyMapActivity.class, new BasicNameValuePair("jd",
								mJd),
								new BasicNameValuePair("wd",
										mWd ),
								new BasicNameValuePair("text",mName ));
			}
		});

		return v;
	}

	public final class ViewHolder {
		public LinearLayout ll;
		public AQuery aq;
	}

}
