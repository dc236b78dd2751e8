/*
 * Shows a paged list of schools that match the search filters passed in the starting intent, and
 * opens a school's detail screen when a row is tapped. init reads the filters and the stored
 * access token, then sends the first request tagged "get". Pull-to-refresh sends a delayed request
 * tagged "refresh", and load-more sends one tagged "loadmore". Every response comes back to
 * onAccessComplete, which branches on that tag to replace or append to schoolArray. The shared
 * page and headerRefresh fields tie the request builders to that callback.
 */
package com.lordevex.wx.message.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.network.NetWorkHelper;
import com.lordevex.wx.adapter.SearchAdapter;
import com.lordevex.wx.model.School;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.selrelio.xlistview.RefreshableListView;
import com.wx.app.BaseLifeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

//学校号搜索结果展示
public class SearchSchoolResultActivity extends BaseLifeActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		RefreshableListView.OnLoadMoreListener,
		RefreshableListView.OnRefreshListener, NetAccess.NetAccessListener {
	private AQuery resultAQ;
	private RefreshableListView refreshlistview;
	private ArrayList<School> schoolArray;// 存放数据的集合
	private String flockName;
	private String provinceId;
	private String cityId;
	private String areaId;
	private String schoolRank;
	private String setUpSchoolType;
	private SearchAdapter adapter;
	private Handler mHandler;
	/**
	 * Last parameter map sent; setParams rebuilds it for every request.
	 */
	private Map<String, Object> date;
	/**
	 * Sent as pageNo. It starts at 1, refresh resets it to 1, and onLoadMore increments it. A
	 * failed load-more decrements it, so a failed load of page 3 leaves it at 2.
	 */
	private int page = 1;
	private String accessToken;
	/**
	 * Tells onAccessComplete which list indicator to close. It is false for the initial "get"
	 * load, so that response closes the load-more indicator.
	 */
	private boolean headerRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitys_search_school_listview);
		init();
	}

	private void init() {
		resultAQ = new AQuery(this);
		resultAQ.id(R.id.reback_btn).clicked(this);
		resultAQ.id(R.id.search_group_btn).clicked(this);
		resultAQ.id(R.id.title_name_tv).text("学校号列表");
		schoolArray = new ArrayList<School>();
		mHandler = new Handler();
		Intent data = getIntent();
		accessToken = PreferenceUtils.getPrefString(this, "accessToken", "");
		provinceId = data.getStringExtra("provinceId");
		cityId = data.getStringExtra("cityId");
		areaId = data.getStringExtra("areaId");
		flockName = data.getStringExtra("flockName");
		schoolRank = data.getStringExtra("schoolRank");
		setUpSchoolType = data.getStringExtra("setUpSchoolType");

		HolderSearchGroup();
		refreshlistview = (RefreshableListView) findViewById(R.id.test_listview);
		refreshlistview.setOnRefreshListener(this);
		refreshlistview.setOnLoadMoreListener(this);
		refreshlistview.setOnItemClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;
		}
	}

	public void HolderSearchGroup() {
		try {
			// With no network the initial load does nothing at all. Unlike refresh and load-more,
			// it does not route a failure into onAccessComplete.
			if (NetWorkHelper.isWifiandMobileNet(this)) {
				date = setParams();
				NetAccess.requestByPost(this, "https://api.example/weixiaobao/schoolserver/getSchoolList", this, date, null, "get");
			}
		} catch (Exception e) {
			LogUtil.showMessage(this, "访问网络失败");
			e.printStackTrace();
		}
	}

	public void HolderRefreshGroup() {
		try {
			if (NetWorkHelper.isWifiandMobileNet(this)) {
				// Refresh always restarts from the first page, before setParams reads the page
				// number.
				page = 1;
				date = setParams();
				NetAccess.requestByPost(this, "https://api.example/weixiaobao/schoolserver/getSchoolList", this, date, null,
						"refresh");
			} else {
				// Feeds a null response into the callback so the failure message is shown and the
				// refresh indicator is closed.
				onAccessComplete(null, null, null, "refresh");
			}
		} catch (Exception e) {
			LogUtil.showMessage(this, "访问网络失败");
			e.printStackTrace();
		}
	}

	public void HolderLoadMore() {
		try {
			if (NetWorkHelper.isWifiandMobileNet(this)) {
				date = setParams();
				NetAccess.requestByPost(this, "https://api.example/weixiaobao/schoolserver/getSchoolList", this, date, null,
						"loadmore");
			} else {
				// The null response makes the callback show the failure and undo the page
				// increment made by onLoadMore.
				onAccessComplete(null, null, null, "loadmore");
			}
		} catch (Exception e) {
			LogUtil.showMessage(this, "访问网络失败");
			e.printStackTrace();
		}
	}

	/**
	 * Each filter is added only when the intent supplied it, while accessToken and the current
	 * page are always sent.
	 */
	private HashMap<String, Object> setParams() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (cityId != null)
			params.put("cityId", cityId);
		if (provinceId != null)
			params.put("provinceId", provinceId);
		if (areaId != null)
			params.put("areaId", areaId);
		if (schoolRank != null)
			params.put("schoolRank", schoolRank);
		if (setUpSchoolType != null)
			params.put("setUpSchoolType", setUpSchoolType);
		// The flockName extra is sent under the key schoolName.
		if (flockName != null)
			params.put("schoolName", flockName);
		params.put("accessToken", accessToken);
		params.put("pageNo", page);
		return params;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list counts one row before the first school, so position 1 maps to schoolArray index
		// 0.
		BasicNameValuePair param = new BasicNameValuePair("schoolId",
				schoolArray.get(position - 1).getSchoolId());
		IntentUtil.start_activity(this, SchoolDetailInfoActivity.class,
				new BasicNameValuePair[] { param });
	}

	@Override
	public void onRefresh() {
		// Waits one second before sending. headerRefresh is set inside the runnable, just before
		// the request, so it describes the request that is in flight.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				headerRefresh = true;
				HolderRefreshGroup();// 下拉完毕之后要进行的操作，可以再onAccessComplete进行
			}
		}, 1000);
	}

	@Override
	public void onLoadMore() {
		// The page is advanced at once, before the delayed request reads it in setParams.
		page = page + 1;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				headerRefresh = false;
				HolderLoadMore();
			}
		}, 1000);
	}

	@Override
	public void onAccessComplete(String url, String object,
			AjaxStatus status, String flag) {
		// The flag strings must match those passed to requestByPost. A null flag would throw here.
		if (flag.equals("get")) {
			if (object != null) {
				JSONObject jsonObj = JSONObject.parseObject(object);
				boolean isSuccess = jsonObj.getBoolean("success");
				if (isSuccess) {
					String data = jsonObj.getString("date");
					// The first page replaces the list. An adapter is created only if none exists
					// yet, and it is bound to the list parsed at that moment.
					schoolArray = (ArrayList<School>) JSONArray.parseArray(
							data, School.class);
					if (adapter == null) {
						adapter = new SearchAdapter(this, schoolArray);
						refreshlistview.setAdapter(adapter);
					}
					adapter.notifyDataSetChanged();
				} else {
					LogUtil.showMessage(this, jsonObj.getString("message"));
				}
			} else {
				LogUtil.showMessage(this, "访问网络失败");
			}

		}

		if (flag.equals("refresh")) {
			if (object != null) {
				JSONObject jsonObj = JSONObject.parseObject(object);
				boolean isSuccess = jsonObj.getBoolean("success");
				if (isSuccess) {
					String data = jsonObj.getString("date");
					// Refresh builds a new adapter over the freshly parsed list, so later
					// load-more appends go to the list the adapter displays.
					schoolArray.clear();
					schoolArray = (ArrayList<School>) JSONArray.parseArray(
							data, School.class);
					adapter = new SearchAdapter(this, schoolArray);
					refreshlistview.setAdapter(adapter);
				} else {
					LogUtil.showMessage(this, jsonObj.getString("message"));
				}
			} else {
				LogUtil.showMessage(this, "访问网络失败");
			}
		}

		if (flag.equals("loadmore")) {
			if (object != null) {
				JSONObject jsonObj = JSONObject.parseObject(object);
				boolean isSuccess = jsonObj.getBoolean("success");
				if (isSuccess) {
					String data = jsonObj.getString("date");
					ArrayList<School> tempArray = (ArrayList<School>) JSONArray
							.parseArray(data, School.class);
					// An empty page keeps the existing rows and tells the user there is nothing
					// more. The page number is not rolled back in this case.
					if (tempArray.size() > 0) {
						schoolArray.addAll(tempArray);
					} else {
						LogUtil.showMessage(this, "没有更多!");
					}
					if (adapter == null) {
						adapter = new SearchAdapter(this, schoolArray);
						refreshlistview.setAdapter(adapter);
					}
					adapter.notifyDataSetChanged();
				} else {
					LogUtil.showMessage(this, jsonObj.getString("message"));
					// Undoes the onLoadMore increment so the next attempt asks for the same page
					// again.
					page--;
				}
			} else {
				LogUtil.showMessage(this, "访问网络失败");
				page--;
			}
		}
		// Every path ends by closing exactly one indicator, chosen by the flag the last delayed
		// runnable set.
		if (headerRefresh) {
			refreshlistview.onRefreshComplete();
		} else {
			refreshlistview.onLoadMoreComplete();
		}
	}
}
