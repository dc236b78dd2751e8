/*
 * Fetches the current user's earlier feedback entries from a server and shows them in a
 * refreshable list. init reads the stored access token and finds the list view. The confirm button
 * calls HolderFeedback, which posts the token, page number and user id through NetAccess when a
 * connection is available. The reply comes back to onAccessComplete, which parses the JSON and, on
 * success, builds a MyFeedbackAdapter from the entries under "date".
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

public class SettingMyFeedback extends BaseLifeActivity implements
		OnClickListener, NetAccessListener, OnRefreshListener,
		OnLoadMoreListener {

	AQuery query;
	private Handler mHandler;
	/**
	 * Read once in init, so a token stored later is not seen until the activity is created again.
	 */
	private String accessToken;
	/**
	 * Sent as pageNo in the request; it starts at 1.
	 */
	private int page = 1;
	private Map<String, Object> date;
	private RefreshableListView refreshlistview;
	private boolean headerRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_my_feedback);

		init();
	}

	private void init() {
		query = new AQuery(this);

		query.id(R.id.reback_btn).clicked(this);
		query.id(R.id.btn_confirm).clicked(this);
		mHandler = new android.os.Handler();
		// An empty token is sent when none is stored.
		accessToken = PreferenceUtils.getPrefString(this, "accessToken", "");
		refreshlistview = (RefreshableListView) findViewById(R.id.my_feedback_listview);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;

		case R.id.btn_confirm:
			HolderFeedback();
			break;
		}
	}

	public void HolderFeedback() {
		try {
			// Without a connection the tap does nothing and no message is shown.
			if (NetWorkHelper.isWifiandMobileNet(SettingMyFeedback.this)) {// 判定网络状态
				String backContent = query.id(R.id.et_FeedBackConcent).getText()
						.toString();
				date = new HashMap<String, Object>();
				date.put("accessToken", accessToken);
				date.put("pageNo", page);
				// An empty string is sent when no userId has been stored.
				date.put("userId", PreferenceUtils.getPrefString(this, "userId", ""));
				NetAccess.requestByPost(SettingMyFeedback.this,
						"https://backend.example/weixiaobao/backserver/getMyBackList", this, date);
			}
		} catch (Exception e) {
			// Exceptions from reading the field or starting the request become a generic failure
			// toast.
			LogUtil.showMessage(SettingMyFeedback.this, "访问网络失败");
			e.printStackTrace();
		}
	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		// A null body counts as a network failure; the server's message is shown for both success
		// and failure.
		if (object != null) {
			JSONObject jsonObject = JSONObject.parseObject(object);
			boolean isSuccess = jsonObject.getBoolean("success");
			if (isSuccess == true) {
				LogUtil.showMessage(SettingMyFeedback.this,
						jsonObject.getString("message"));
				// Each successful reply installs a new adapter, so the list shows only the entries
				// from the latest reply instead of adding to earlier ones.
				refreshlistview.setAdapter(new MyFeedbackAdapter(this, (ArrayList<Feedback>) JSONArray
						.parseArray(jsonObject.getString("date"), Feedback.class)));
			} else {
				LogUtil.showMessage(SettingMyFeedback.this,
						jsonObject.getString("message"));
			}
		} else {
			LogUtil.showMessage(SettingMyFeedback.this, "访问网络失败");
		}
	}

	@Override
	public void onLoadMore() {
		
	}

	@Override
	public void onRefresh() {
		
	}
}
