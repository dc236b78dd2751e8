/*
 * Lists the activities of the group passed in the intent as "groupId". Holder posts the group id,
 * and onAccessComplete parses the reply into a list of maps, one per activity. It then binds that
 * list to a GroupActAdapter and registers this activity as the item listener. A tap uses the row
 * position to look up the activityId and opens ActDetailActivity with it. The item listener is
 * attached only after list is filled, so list is never null when onItemClick runs.
 */
package com.lordevex.wx.attention.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.network.NetAccess.NetAccessListener;
import com.lordevex.wx.adapter.GroupActAdapter;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.LogUtil;
import com.wx.app.BaseLifeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class GroupActActivity extends BaseLifeActivity implements
		OnItemClickListener, OnClickListener, NetAccessListener {

	private AQuery AQ;
	private String groupId;
	private Map<String, Object> date;

	/**
	 * Null until the first successful reply; replaced wholesale by each later one.
	 */
	private List<Map<String, Object>> list = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitys_act_listview);
		init();
	}

	private void init() {
		AQ = new AQuery(this);
		groupId = getIntent().getStringExtra("groupId");
		Holder();
		AQ.id(R.id.reback_btn).clicked(this);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes list directly, which works because the adapter was built from the
		// same list in the same order.
		IntentUtil.start_activity(GroupActActivity.this,
				ActDetailActivity.class,
				new BasicNameValuePair("activityId", list.get(position)
						.get("activityId").toString()));

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;
		default:
			break;
		}

	}

	public void Holder() {
		try {
			date = new HashMap<String, Object>();
			date.put("flockId", groupId);
			NetAccess
					.requestByPostCache(
							this,
							"http://server.example/weixiaobao/factivityserver/getFActivityList",
							this, date, null);
		} catch (Exception e) {
			AQ.id(R.id.test_listview).visibility(View.INVISIBLE);
			e.printStackTrace();
		}
	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {

		// A null body means the request failed, and the list is hidden.
		if (object != null) {

			// Parsed with fastjson here, whose getString returns null for a missing key; the
			// substitutions below depend on that.
			JSONObject jsonObject = JSON.parseObject(object);
			if (jsonObject.getBoolean("success")) {

				// A fresh list per reply, so activities from an earlier reply are never mixed in.
				list = new ArrayList<Map<String, Object>>();
				JSONArray jsonArray = jsonObject.getJSONArray("date");

				for (int i = 0; i < jsonArray.size(); i++) {
					JSONObject jo = jsonArray.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();

					map.put("activityId", jo.getString("activityId"));
					map.put("activityTitle", jo.getString("activityTitle"));
					// A missing date shows as "未知" and a missing picture becomes an empty string.
					// The other fields are stored as-is and may be null.
					map.put("date",
							jo.getString("date") == null ? "未知" : jo
									.getString("date"));
					map.put("userName", jo.getString("userName"));
					map.put("activityPic",
							jo.getString("activityPic") == null ? "" : jo
									.getString("activityPic"));

					list.add(map);
				}
				GroupActAdapter adapter = new GroupActAdapter(this, list);
				AQ.id(R.id.test_listview).adapter(adapter).itemClicked(this);
			} else {
				// Any unsuccessful reply is reported as the group having no activities, whatever
				// message the server sent.
				AQ.id(R.id.test_listview).visibility(View.INVISIBLE);
				LogUtil.showMessage(GroupActActivity.this, "没有群活动");
			}

		} else {
			AQ.id(R.id.test_listview).visibility(View.INVISIBLE);
			LogUtil.showMessage(GroupActActivity.this, "访问网络失败");
		}
	}

}
