/*
 * Shows the groups the current user belongs to in a grid and opens a group's details on tap. init
 * starts Holder, which POSTs the stored userId only when a network is available. onAccessComplete
 * parses the "date" array into list, builds a ClassGroupAdapter over it and hides the progress
 * view. onItemClick reads list by position, so it relies on the grid being bound only after list
 * is filled.
 */
package com.lordevex.wx.attention.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.network.NetWorkHelper;
import com.lordevex.wx.adapter.ClassGroupAdapter;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.L;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.wx.app.BaseLifeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassGroupActivity extends BaseLifeActivity implements View.OnClickListener, AdapterView.OnItemClickListener, NetAccess.NetAccessListener {
	private AQuery AQ;
	/**
	 * Each map holds the flockId, flockName and flockPic of one group, in response order, which
	 * matches the grid positions.
	 */
	private List<Map<String, Object>> list = null;
	private Map<String, Object> date = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitys_class_group);
		init();
	}

	private void init() {
		AQ = new AQuery(this);
		Holder();
		AQ.id(R.id.reback_btn).clicked(this);
		AQ.id(R.id.add_group_btn).clicked(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			ClassGroupActivity.this.finish();
			break;
		case R.id.add_group_btn:
			IntentUtil.start_activity(this, AttendGroupActivity.class, null);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The group's flockId is passed on as the "groupId" extra.
		IntentUtil.start_activity(this, GroupDetailActivity.class, new BasicNameValuePair("groupId", list.get(position).get("flockId").toString()));
	}

	public void Holder() {
		try {
			// Without a network no request is made, so nothing hides the progress view.
			if (NetWorkHelper.isWifiandMobileNet(this)) {
				date = new HashMap<String, Object>();
				date.put("userId", PreferenceUtils.getPrefString(this, "userId", ""));
				NetAccess.requestByPost(this, "http://api.example/weixiaobao/flockserver/myFlock", this, date);
			}
		} catch (Exception e) {
			LogUtil.showMessage(this, "访问网络失败");
			e.printStackTrace();
		}
	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status, String flag) {
		if (object != null) {
			L.d("json", object);
			try {
				// org.json throws JSONException for malformed text or for a missing key such as
				// "success" or "flockPic", and that lands in the catch below.
				JSONObject jsonObject = new JSONObject(object);
				if (jsonObject.getBoolean("success")) {
					list = new ArrayList<Map<String, Object>>();
					JSONArray jsonArray = jsonObject.getJSONArray("date");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jo = jsonArray.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("flockId", jo.getString("flockId"));
						map.put("flockName", jo.getString("flockName"));
						map.put("flockPic", jo.getString("flockPic"));
						list.add(map);
					}
					ClassGroupAdapter adapter = new ClassGroupAdapter(this, list);
					// The grid gets its item click listener only at this point, and the button
					// listeners set in init are set again.
					AQ.id(R.id.gridview).adapter(adapter).itemClicked(this);
					AQ.id(R.id.add_group_btn).clicked(this);
					AQ.id(R.id.reback_btn).clicked(this);
					AQ.id(R.id.classGroup_progress).visibility(View.INVISIBLE);
				} else {
					AQ.id(R.id.classGroup_progress).visibility(View.INVISIBLE);
					AQ.id(R.id.gridview).visibility(View.INVISIBLE);
					LogUtil.showMessage(this, jsonObject.getString("message"));
				}
			} catch (JSONException e) {
				Log.e("JSON", e.getMessage());
				AQ.id(R.id.classGroup_progress).visibility(View.INVISIBLE);
				LogUtil.showMessage(this, "数据加载失败");					
			}
		} else {
			AQ.id(R.id.classGroup_progress).visibility(View.INVISIBLE);
			LogUtil.showMessage(this, "访问网络失败");
			AQ.id(R.id.gridview).visibility(View.INVISIBLE);
		}
	}
}
