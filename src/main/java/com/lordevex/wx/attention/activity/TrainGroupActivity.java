/*
 * Lists the organizations the user follows in a grid. Holder posts the stored userId, and
 * onAccessComplete turns each element of "date" into a map with five fields. It then binds the
 * maps through GroupAdapter and enables item clicks. Tapping an item opens
 * SchoolDetailInfoActivity with "onzt" set to that item's onztId. The search button opens
 * SearchSchoolActivity with "orgnize" set to "true".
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
import com.lordevex.wx.adapter.GroupAdapter;
import com.lordevex.wx.message.activity.SchoolDetailInfoActivity;
import com.lordevex.wx.message.activity.SearchSchoolActivity;
import com.lordevex.wx.utils.IntentUtil;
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

public class TrainGroupActivity extends BaseLifeActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, NetAccess.NetAccessListener {

	private AQuery AQ;
	
	/**
	 * Holds one map per organization, and its index matches the grid position because the adapter
	 * shares this list.
	 */
	private List<Map<String, Object>> list;
	/**
	 * The POST body for Holder.
	 */
	private Map<String, Object> date;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_group);
		init();
	}

	private void init() {
		AQ = new AQuery(this);
		Holder();
		AQ.id(R.id.search_btn_ib).clicked(this);
		AQ.id(R.id.reback_btn).clicked(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_btn_ib:// 点击搜索按钮
			IntentUtil.start_activity(this, SearchSchoolActivity.class,
					new BasicNameValuePair("orgnize", "true"));
			break;
		case R.id.reback_btn:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes the list passed to GroupAdapter, so the tapped cell's onztId is what
		// gets sent.
		IntentUtil.start_activity(this, SchoolDetailInfoActivity.class,
				new BasicNameValuePair("onzt", list.get(position).get("onztId")
						.toString()));
	}

	private void Holder() {
		date = new HashMap<String, Object>();
		// userId falls back to "" when no value is stored.
		date.put("userId", PreferenceUtils.getPrefString(this, "userId", ""));
		NetAccess
				.requestByPost(
						this,
						"http://api.campus.example/weixiaobao/onztserver/getAttentionOnzt",
						this, date);
	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		if (object != null) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(object);
				if (jsonObject.getBoolean("success")) {
					// The list is replaced on every successful reply rather than added to.
					list = new ArrayList<Map<String, Object>>();
					JSONArray jsonArray = jsonObject.getJSONArray("date");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jo = jsonArray.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("onztId", jo.getString("onztId"));
						map.put("onztName", jo.getString("onztName"));
						map.put("setUpOnztType", jo.getString("setUpOnztType"));
						map.put("onztPic", jo.getString("onztPic"));
						// A missing key in any element makes getString throw JSONException, so
						// nothing is bound and the load-failed toast appears.
						map.put("onztRank", jo.getString("onztRank"));
						list.add(map);
					}
					GroupAdapter adapter = new GroupAdapter(this, list);
					// The click listener is set only after list is complete, so onItemClick can
					// index it.
					AQ.id(R.id.gridview).adapter(adapter).itemClicked(this);
				} else {
					LogUtil.showMessage(this, jsonObject.getString("message"));
				}
			} catch (JSONException e) {
				Log.e("JSON", e.getMessage());
				LogUtil.showMessage(this, "数据加载失败");
			}
		} else {
			// A null reply shows a toast, and the grid stays empty.
			LogUtil.showMessage(this, "访问网络失败");
		}
	}
}
