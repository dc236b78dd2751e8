/*
 * Shows the user's feedback entries in a paged RefreshableListView. Three paths fetch the same
 * list endpoint with different flags. The first load uses "get". Pull-to-refresh resets to page 1
 * and uses "refresh". Load-more moves to the next page and uses "load". Refresh and load-more wait
 * one second before sending. onAccessComplete branches on the flag. It replaces or extends
 * arrayList, and it uses headerRefresh to decide which loading indicator to stop.
 */
package com.lordevex.wx.home.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.network.NetAccess.NetAccessListener;
import com.lordevex.network.NetWorkHelper;
import com.lordevex.wx.adapter.MyFeedbackAdapter;
import com.lordevex.wx.model.Feedback;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.selrelio.xlistview.RefreshableListView;
import com.selrelio.xlistview.RefreshableListView.OnLoadMoreListener;
import com.selrelio.xlistview.RefreshableListView.OnRefreshListener;
import com.wx.app.BaseLifeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyFeedbackActivity extends BaseLifeActivity implements
		OnRefreshListener, OnLoadMoreListener, NetAccessListener,
		OnClickListener {

	private RefreshableListView refreshlistview;
	/**
	 * Pages start at 1. Load-more raises the page before requesting and lowers it again when the
	 * request cannot be sent or fails, so it tracks the last page actually loaded.
	 */
	private int page = 1;// pageNo 当前页数
	/**
	 * The list the adapter displays. Load-more appends to it, so notifyDataSetChanged shows the
	 * new rows.
	 */
	private ArrayList<Feedback> arrayList;
	private Map<String, Object> data;// 传入参数
	private String accessToken;
	private String userId;
	private MyFeedbackAdapter adapter;
	private Handler mHandler;
	private AQuery query;
	/**
	 * Set inside the delayed runnables: true for refresh, false for load-more. The first "get"
	 * leaves it false, so its reply ends with onLoadMoreComplete.
	 */
	private boolean headerRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_setting_my_feedback);
		this.init();
	}

	private void init() {
		query = new AQuery(this);
		query.id(R.id.reback_btn).clicked(this);
		arrayList = new ArrayList<Feedback>();
		accessToken = PreferenceUtils.getPrefString(this, "accessToken", "");
		userId = PreferenceUtils.getPrefString(this, "userId", "");
		mHandler = new Handler();
		refreshlistview = (RefreshableListView) this
				.findViewById(R.id.my_feedback_listview);
		refreshlistview.setOnRefreshListener(this);
		refreshlistview.setOnLoadMoreListener(this);
		Holdre();
	}

	public void HolderRefreshGroup() {
		try {
			// Without a network, the refresh spinner is stopped at once and no request is sent.
			if (NetWorkHelper.isWifiandMobileNet(this)) {
				this.page = 1;
				data = this.setParams();
				NetAccess
						.requestByPost(
								this,
								"https://api.example/weixiaobao/backserver/getMyBackList",
								this, data, null, "refresh");
			} else {
				refreshlistview.onRefreshComplete();
			}
		} catch (Exception e) {
			LogUtil.showMessage(this, "访问网络失败");
			e.printStackTrace();
		}
	}

	public void HolderLoadMore() {
		try {
			if (NetWorkHelper.isWifiandMobileNet(this)) {
				data = this.setParams();
				NetAccess
						.requestByPost(
								this,
								"https://api.example/weixiaobao/backserver/getMyBackList",
								this, data, null, "load");
			} else {
				// Example: on page 1, load-more raises page to 2; with no network it drops back to
				// 1.
				page = page - 1;
				refreshlistview.onLoadMoreComplete();
			}
		} catch (Exception e) {
			LogUtil.showMessage(this, "访问网络失败");
			e.printStackTrace();
		}
	}

	private HashMap<String, Object> setParams() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("accessToken", accessToken);
		map.put("userId", userId);
		map.put("pageNo", page);
		// Page size is fixed at 10 for all three request paths.
		map.put("pageSize", 10);
		return map;
	}

	@Override
	public void onLoadMore() {
		// The page is raised now, but the request is sent only after a one-second delay.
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
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				headerRefresh = true;
				HolderRefreshGroup();
			}
		}, 1000);
	}

	private void Holdre() {
		try {
			// There is no else branch: with no network the first load sends nothing and shows
			// nothing.
			if (NetWorkHelper.isWifiandMobileNet(this)) {
				data = this.setParams();
				NetAccess
						.requestByPost(
								this,
								"https://api.example/weixiaobao/backserver/getMyBackList",
								this, data, null, "get");
			}
		} catch (Exception e) {
			LogUtil.showMessage(this, "访问网络失败");
			e.printStackTrace();
		}
	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		if (flag.equals("get")) {
			if (object != null) {
				JSONObject jsonObject = JSONObject.parseObject(object);
				boolean isSuccess = jsonObject.getBoolean("success");
				String dataString = jsonObject.getString("date");
				if (isSuccess) {
					arrayList = (ArrayList<Feedback>) JSONArray.parseArray(
							dataString, Feedback.class);
					// The first result creates the adapter and attaches it; later "get" replies
					// only notify it.
					if (adapter == null) {
						adapter = new MyFeedbackAdapter(this, arrayList);
						refreshlistview.setAdapter(adapter);
					}
					adapter.notifyDataSetChanged();
				} else {
					LogUtil.showMessage(this, jsonObject.getString("message"));
				}
			} else {
				LogUtil.showMessage(this, "访问网络失败");
			}
		}
		if (flag.equals("refresh")) {
			if (object != null) {
				JSONObject jsonObject = JSONObject.parseObject(object);
				boolean isSuccess = jsonObject.getBoolean("success");
				if (isSuccess) {
					String data = jsonObject.getString("date");
					arrayList.clear();
					// A refresh replaces arrayList and attaches a new adapter built on it, so
					// later load-more replies append to the list the new adapter holds.
					arrayList = (ArrayList<Feedback>) JSONArray.parseArray(
							data, Feedback.class);
					adapter = new MyFeedbackAdapter(this, arrayList);
					refreshlistview.setAdapter(adapter);
				} else {
					LogUtil.showMessage(this, jsonObject.getString("message"));
				}
			} else {
				LogUtil.showMessage(this, "访问网络失败");
			}
		}
		if (flag.equals("load")) {
			if (object != null) {
				JSONObject jsonObject = JSONObject.parseObject(object);
				boolean isSuccess = jsonObject.getBoolean("success");
				if (isSuccess) {
					String data = jsonObject.getString("date");
					ArrayList<Feedback> tempArray = (ArrayList<Feedback>) JSONArray
							.parseArray(data, Feedback.class);
					// An empty page leaves the list unchanged and shows a no-more toast.
					if (tempArray.size() > 0) {
						arrayList.addAll(tempArray);
					} else {
						LogUtil.showMessage(this, "没有更多!");
					}
					if (adapter == null) {
						adapter = new MyFeedbackAdapter(this, arrayList);
						refreshlistview.setAdapter(adapter);
					}
					adapter.notifyDataSetChanged();
				} else {
					// A failed load lowers page so the next load-more asks for the same page
					// again.
					page = page - 1;
					LogUtil.showMessage(this, jsonObject.getString("message"));
				}
			} else {
				page = page - 1;
				LogUtil.showMessage(this, "访问网络失败");
			}
		}
		// Runs after every reply, including errors and nulls, so the active indicator is always
		// stopped.
		if (headerRefresh) {
			refreshlistview.onRefreshComplete();
		} else {
			refreshlistview.onLoadMoreComplete();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.reback_btn:
			this.finish();
			break;

		default:
			break;
		}
	}
}
