/*
 * Finds nearby schools or training organizations. init starts GetLocation, and the waitLocation
 * runnable polls its static coordinates once a second. HolderNear then posts the position to the
 * school or onzt list service. The reply's date array replaces the NearJGAdapter contents and
 * toggles the empty hint. A tapped row opens SchoolDetailInfoActivity with the matching id, and
 * onDestroy cancels pending polls and stops location updates.
 */
package com.lordevex.wx.attention.activity;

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
import com.lordevex.wx.adapter.NearJGAdapter;
import com.lordevex.wx.message.activity.SchoolDetailInfoActivity;
import com.lordevex.wx.utils.GetLocation;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.L;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.wx.app.BaseLifeActivity;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * 附近的学校号（which = "school"）或培训号（which = "jg"）
 */
public class NearSchoolActivity extends BaseLifeActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		NetAccess.NetAccessListener {
	/** 等待定位的次数，每次一秒 */
	private static final int MAX_WAIT = 10;

	private AQuery aq;
	private boolean isSearchSchool;
	private NearJGAdapter adapter;
	private GetLocation location;
	private Handler mHandler = new Handler();
	private int wait = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_near_school);
		init();
	}

	private void init() {
		aq = new AQuery(this);
		// Any which value other than school, including none, means training organizations.
		isSearchSchool = "school".equals(getIntent().getStringExtra("which"));
		aq.id(R.id.reback_btn).clicked(this);
		aq.id(R.id.navigation_title_tv).text(isSearchSchool ? "附近的学校号" : "附近的培训号");
		aq.id(R.id.near_status_tv).text("正在定位...");
		adapter = new NearJGAdapter(this, isSearchSchool);
		aq.id(R.id.near_listview).adapter(adapter);
		aq.id(R.id.near_listview).itemClicked(this);
		location = new GetLocation(this);
		location.start();
		mHandler.post(waitLocation);
	}

	/**
	 * 有了经纬度就请求附近的列表
	 */
	private Runnable waitLocation = new Runnable() {
		@Override
		public void run() {
			double jd = GetLocation.getLontitude();
			double wd = GetLocation.getLatitude();
			// A position of exactly 0,0 counts as not yet located. The first check runs at once
			// with wait 0, and checks repeat each second until wait reaches MAX_WAIT. With 10,
			// that makes eleven checks over about 10 seconds before the failure text shows.
			if (jd != 0 || wd != 0) {
				aq.id(R.id.near_status_tv).text("当前位置：" + GetLocation.getAddress());
				HolderNear(jd, wd);
			} else if (wait++ < MAX_WAIT) {
				mHandler.postDelayed(this, 1000);
			} else {
				aq.id(R.id.near_status_tv).text("定位失败，请稍后重试");
			}
		}
	};

	public void HolderNear(double jd, double wd) {
		try {
			// Without a connection no request is made, and only a message is shown.
			if (NetWorkHelper.isWifiandMobileNet(this)) {
				Map<String, Object> date = new HashMap<String, Object>();
				// Only the first page is requested, and the access token falls back to an empty
				// string.
				date.put("jd", jd);
				date.put("wd", wd);
				date.put("pageNo", 1);
				date.put("accessToken", PreferenceUtils.getPrefString(this, "accessToken", ""));
				if (isSearchSchool) {
					NetAccess.requestByPost(this, "http://api.example/weixiaobao/schoolserver/getSchoolList", this,
							date, null, "near");
				} else {
					NetAccess.requestByPost(this, "http://server.example/app/onztserver/getOnztList", this,
							date, null, "near");
				}
			} else {
				LogUtil.showMessage(this, "访问网络失败");
			}
		} catch (Exception e) {
			LogUtil.showMessage(this, "访问网络失败");
			e.printStackTrace();
		}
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// adapter.data is read directly, so the position must index the same array the adapter
		// displays.
		JSONObject json = adapter.data.getJSONObject(position);
		if (isSearchSchool) {
			// Schools pass their id under schoolId and organizations under onzt; the same detail
			// screen serves both.
			IntentUtil.start_activity(this, SchoolDetailInfoActivity.class,
					new BasicNameValuePair("schoolId", json.getString("schoolId")));
		} else {
			IntentUtil.start_activity(this, SchoolDetailInfoActivity.class,
					new BasicNameValuePair("onzt", json.getString("onztId")));
		}
	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		if (object == null) {
			LogUtil.showMessage(this, "访问网络失败");
			return;
		}
		L.i("near", object);
		JSONObject json = JSONObject.parseObject(object);
		if (json.getBooleanValue("success")) {
			// A missing date array is treated as an empty list, so the empty hint shows.
			JSONArray list = json.getJSONArray("date");
			// clearData before addData replaces the results rather than appending to them.
			adapter.clearData();
			adapter.addData(list == null ? new JSONArray() : list);
			if (adapter.getCount() == 0) {
				aq.id(R.id.near_empty_tv).visible();
			} else {
				aq.id(R.id.near_empty_tv).gone();
			}
		} else {
			LogUtil.showMessage(this, json.getString("message"));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the callback keeps a pending poll from running after destruction;
		// GetLocation.stop is static, matching the static getters the poll reads.
		mHandler.removeCallbacks(waitLocation);
		GetLocation.stop();
	}
}
