/*
 * Lists groups (Flock) matching the region, type and name filters passed in the intent, with
 * pull-to-refresh and paged loading. setParams builds the request map from these fields and the
 * current page. The three Holder methods send it to the same list endpoint, tagged "get",
 * "refresh" or "loadmore", and onAccessComplete handles each tag. page is shared state: refresh
 * resets it to 1, load more raises it before the request and lowers it on failure. headerRefresh
 * records which gesture is pending, so the callback ends the matching list indicator. Tapping a
 * row opens the group's detail page.
 */
package com.lordevex.wx.message.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.network.NetWorkHelper;
import com.lordevex.wx.adapter.SearchSchoolNewAdapter;
import com.lordevex.wx.attention.activity.GroupDetailActivity;
import com.lordevex.wx.model.Flock;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.selrelio.xlistview.RefreshableListView;
import com.wx.app.BaseLifeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 描述：群组搜索结果列表
 * 
 */
@SuppressWarnings("unused")
public class SearchGpResultActivity extends BaseLifeActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		RefreshableListView.OnLoadMoreListener,
		RefreshableListView.OnRefreshListener, NetAccess.NetAccessListener {
	private AQuery resultAQ;
	private String provinceId;
	private String cityId;
	private String areaId;
	private String accessToken;
	private String flockName;
	/**
	 * 0 means no type filter; setParams then omits the key.
	 */
	private int flockType;
	/**
	 * Backs the list and is indexed by onItemClick; "get" and "refresh" replace it, "loadmore"
	 * appends to it.
	 */
	private ArrayList<Flock> flockArray;

	private SearchSchoolNewAdapter adapter;
	private Handler mHandler;
	private RefreshableListView refreshlistview;
	/**
	 * 1-based page number, sent as "pageNo".
	 */
	private int page = 1;
	private Map<String, Object> date;
	/**
	 * True only while a pull-to-refresh is pending; otherwise the end of each callback finishes
	 * the load-more indicator.
	 */
	private boolean headerRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitys_search_school_listview);

		init();

		Intent intent = getIntent();
		// These locals shadow the fields of the same name, which init has already set from the
		// same extras.
		String provinceId = intent.getStringExtra("provinceId");
		String cityId = intent.getStringExtra("cityId");
		String areaId = intent.getStringExtra("areaId");

		String aToken = PreferenceUtils.getPrefString(
				SearchGpResultActivity.this, "accessToken", "");

		// 获取培训机构
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("accessToken", aToken);
		params.put("provinceId", provinceId);
		params.put("cityId", cityId);
		params.put("areaId", areaId);

		// Separate request for training organizations, made with the four-argument overload after
		// init has started the group search.
		NetAccess
				.requestByPost(
						SearchGpResultActivity.this,
						"https://api.campus-server.example/weixiaobao/traincserver/getTranCList",
						SearchGpResultActivity.this, params);

	}

	/**
	 * 方法：初始化
	 */
	private void init() {

		resultAQ = new AQuery(this);
		resultAQ.id(R.id.reback_btn).clicked(this);

		resultAQ.id(R.id.search_group_btn).clicked(this);
		flockArray = new ArrayList<Flock>();

		mHandler = new Handler();

		Intent intent = getIntent();
		accessToken = PreferenceUtils.getPrefString(
				SearchGpResultActivity.this, "accessToken", "");

		provinceId = intent.getStringExtra("provinceId");
		cityId = intent.getStringExtra("cityId");
		areaId = intent.getStringExtra("areaId");
		flockType = intent.getIntExtra("flockType", 0);
		flockName = intent.getStringExtra("flockName");

		// Initial search with page 1, sent with flag "get".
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
		case R.id.search_group_btn:
			break;
		}
	}

	public void HolderSearchGroup() {

		try {

			// Offline, the initial search sends nothing and shows no message, unlike refresh and
			// load more below.
			if (NetWorkHelper.isWifiandMobileNet(this) == true) {

				setParams();

				NetAccess
						.requestByPost(
								SearchGpResultActivity.this,
								"https://api.campus-server.example/weixiaobao/flockserver/getFlockList",
								SearchGpResultActivity.this, date, null, "get");

			}

		} catch (Exception e) {

			LogUtil.showMessage(SearchGpResultActivity.this, "访问网络失败");
			e.printStackTrace();
		}

	}

	public void HolderRefreshGroup() {

		try {

			if (NetWorkHelper.isWifiandMobileNet(this) == true) {
				// Reset before building params, so a refresh always asks for pageNo 1.
				page = 1;
				setParams();
				NetAccess
						.requestByPost(
								SearchGpResultActivity.this,
								"https://api.campus-server.example/weixiaobao/flockserver/getFlockList",
								SearchGpResultActivity.this, date, null,
								"refresh");

			} else {
				// Offline, a simulated null reply makes the callback show the failure message and
				// stop the refresh indicator.
				onAccessComplete(null, null, null, "refresh");
			}

		} catch (Exception e) {

			LogUtil.showMessage(SearchGpResultActivity.this, "访问网络失败");
			e.printStackTrace();
		}

	}

	public void HolderLoadMore() {

		try {

			if (NetWorkHelper.isWifiandMobileNet(this) == true) {

				setParams();

				NetAccess.requestByPost(SearchGpResultActivity.this,
						"https://api.campus-server.example/weixiaobao/flockserver/getFlockList",
						SearchGpResultActivity.this, date, null, "loadmore");

			} else {
				// The simulated null reply makes the callback undo the page increment from
				// onLoadMore.
				onAccessComplete(null, null, null, "loadmore");
			}

		} catch (Exception e) {

			LogUtil.showMessage(SearchGpResultActivity.this, "访问网络失败");

			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds the map on each call and leaves out null filters; pageNo is page at call time, e.g.
	 * 3 after two load-mores.
	 */
	private void setParams() {
		date = new HashMap<String, Object>();
		if (cityId != null) {
			date.put("cityId", cityId);
		}
		if (provinceId != null) {
			date.put("provinceId", provinceId);
		}
		if (areaId != null) {
			date.put("areaId", areaId);
		}
		if (flockType != 0) {// 为了默认值不能为0
			date.put("flockType", flockType);
		}
		if (flockName != null) {
			date.put("flockName", flockName);
		}
		date.put("accessToken", accessToken);
		date.put("pageNo", page);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent i = new Intent(SearchGpResultActivity.this,
				GroupDetailActivity.class);
		// The row at position 1 maps to flockArray index 0.
		i.putExtra("groupId", flockArray.get(position - 1).getFlockId());

		SearchGpResultActivity.this.startActivity(i);

	}

	@Override
	public void onRefresh() {
		// Refresh runs 1000 ms later on the main handler; headerRefresh is set only when the
		// runnable runs.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				headerRefresh = true;
				HolderRefreshGroup();
			}
		}, 1000);
	}

	@Override
	public void onLoadMore() {
		// Raised before the request and lowered again on failure; e.g. at page 2 this sends 3, and
		// a failure puts it back to 2.
		page++;
		headerRefresh = false;
		HolderLoadMore();

	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		// The three flags are checked independently, and the indicator handling at the end runs
		// for every flag.
		if (flag.equals("get")) {
			if (object != null) {
				com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject
						.parseObject(object);
				boolean isSuccess = jsonObject.getBoolean("success");
				if (isSuccess) {
					String data = jsonObject.getString("date");
					// The fastjson result is cast to ArrayList so it can back the adapter and
					// later appends.
					flockArray = (ArrayList<Flock>) (com.alibaba.fastjson.JSONArray
							.parseArray(data, Flock.class));
					// The first reply creates and attaches the adapter; later replies only notify
					// it.
					if (adapter == null) {
						adapter = new SearchSchoolNewAdapter(
								SearchGpResultActivity.this, flockArray);
						refreshlistview.setAdapter(adapter);
					}
					adapter.notifyDataSetChanged();
				} else {
					LogUtil.showMessage(SearchGpResultActivity.this,
							jsonObject.getString("message"));
				}

			} else {
				LogUtil.showMessage(SearchGpResultActivity.this, "访问网络失败");
			}

		}

		if (flag.equals("refresh")) {
			if (object != null) {
				com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject
						.parseObject(object);
				boolean isSuccess = jsonObject.getBoolean("success");
				if (isSuccess) {
					String data = jsonObject.getString("date");
					flockArray.clear();
					flockArray = (ArrayList<Flock>) (com.alibaba.fastjson.JSONArray
							.parseArray(data, Flock.class));

					// Refresh always builds a new adapter over the replaced list and attaches it;
					// a false "success" shows nothing.
					adapter = new SearchSchoolNewAdapter(
							SearchGpResultActivity.this, flockArray);
					refreshlistview.setAdapter(adapter);

				}

			} else {
				LogUtil.showMessage(SearchGpResultActivity.this, "访问网络失败");
			}

		}

		if (flag.equals("loadmore")) {
			if (object != null) {
				com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject
						.parseObject(object);
				boolean isSuccess = jsonObject.getBoolean("success");
				if (isSuccess) {
					String data = jsonObject.getString("date");
					ArrayList<Flock> tempArray = (ArrayList<Flock>) (com.alibaba.fastjson.JSONArray
							.parseArray(data, Flock.class));
					// An empty page tells the user there is no more. page is not lowered here, so
					// the next load more asks for the following number.
					if (tempArray.size() > 0) {
						flockArray.addAll(tempArray);
					} else {
						LogUtil.showMessage(SearchGpResultActivity.this,
								"没有更多!");
					}

					if (adapter == null) {
						adapter = new SearchSchoolNewAdapter(
								SearchGpResultActivity.this, flockArray);
						refreshlistview.setAdapter(adapter);
					}
					adapter.notifyDataSetChanged();
				} else {
					LogUtil.showMessage(SearchGpResultActivity.this,
							jsonObject.getString("message"));
					page--;
				}

			} else {
				LogUtil.showMessage(SearchGpResultActivity.this, "访问网络失败");
				page--;
			}

		}

		// Any reply other than a pending refresh, including "get", ends the load-more indicator.
		if (headerRefresh)
			refreshlistview.onRefreshComplete();
		else
			refreshlistview.onLoadMoreComplete();

	}

}
