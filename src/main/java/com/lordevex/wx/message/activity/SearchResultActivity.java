/*
 * Shows the training list for a province, city and area passed in by the starting intent, and
 * opens a detail screen for a tapped row. onCreate wires the views through init, then posts the
 * region ids with the stored access token. onAccessComplete later hands the whole reply to the
 * adapter and keeps its "date" array in data. onItemClick reads data to find the trainCId of the
 * tapped row.
 */
package com.lordevex.wx.message.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.wx.adapter.SearchSchoolAdapter;
import com.lordevex.wx.study.activity.Pxk_DetailActivity;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.T;
import com.selrelio.xlistview.RefreshableListView;
import com.wx.app.BaseLifeActivity;

import java.util.HashMap;
import java.util.Map;

public class SearchResultActivity extends BaseLifeActivity implements View.OnClickListener, AdapterView.OnItemClickListener, NetAccess.NetAccessListener {

	private AQuery resultAQ;

	private Map<String, Object> date;
	private RefreshableListView refreshlistview;
	private int page = 1;

	private SearchSchoolAdapter adapter;
	private JSONArray data;
	private Handler mHandler;

	private boolean headerRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitys_search_school_listview);

		init();

		Intent intent = getIntent();
		String provinceId = intent.getStringExtra("provinceId");
		String cityId = intent.getStringExtra("cityId");
		String areaId = intent.getStringExtra("areaId");
		// The token comes from preferences and falls back to an empty string when none was stored.
		String aToken = PreferenceUtils.getPrefString(SearchResultActivity.this, "accessToken", "");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("accessToken", aToken);
		params.put("provinceId", provinceId);
		params.put("cityId", cityId);
		params.put("areaId", areaId);

		NetAccess.requestByPost(this, "https://server.example/weixiaobao/traincserver/getTranCList", this, params);
	}

	private void init() {

		resultAQ = new AQuery(this);

		resultAQ.id(R.id.reback_btn).clicked(this);
		resultAQ.id(R.id.search_group_btn).clicked(this);
		adapter = new SearchSchoolAdapter(this);
		resultAQ.id(R.id.test_listview).adapter(adapter);
		resultAQ.id(R.id.test_listview).itemClicked(this);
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(SearchResultActivity.this, Pxk_DetailActivity.class);
		// The row position is shifted down by one and floored at zero, so positions 0 and 1 both
		// open data entry 0, and position 5 opens entry 4.
		int index = position - 1;
		index = index < 0 ? 0 : index;
		i.putExtra("trainCId", data.getJSONObject(index).getString("trainCId"));
		startActivity(i);

	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status, String flag) {
		// A null body is treated as a network failure and leaves the adapter and data unchanged.
		if (object == null) {
			T.showShort(this, "访问网络失败");
			return;
		}
		JSONObject json = JSON.parseObject(object);
		if (json.getBooleanValue("success")) {
			// The adapter receives the whole reply object, while data keeps only its "date" array
			// for item lookups.
			adapter.setData(json);
			data = json.getJSONArray("date");
		} else {
			T.showShort(this, json.getString("message"));
		}
	}
}
