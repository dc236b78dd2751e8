/*
 * Shows a group's timetable in KCBView and opens KCBEditActivity to add an entry. onResume runs
 * every time the screen returns, so it requests the courses for the fixed year, level and week
 * again, and coming back from the editor reloads the grid. The editor receives the same three
 * values as extras, so an entry it adds targets the week being shown.
 */
package com.lordevex.wx.attention.activity;

import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.T;
import com.lordevex.wx.view.KCBView;
import com.wx.app.BaseLifeActivity;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * 课程表
 * 
 * 
 */
public class KCBActivity extends BaseLifeActivity implements View.OnClickListener,
		NetAccess.NetAccessListener {
	AQuery aq;
	private KCBView kView;
	
	/**
	 * Fixed query values; nothing in this class changes them.
	 */
	private String year = "2013";
	private String level = "1";
	private String week = "12";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kcb);
		
		aq = new AQuery(this);
		aq.id(R.id.reback_btn).clicked(this);
		aq.id(R.id.btn_right).clicked(this);
		kView = (KCBView) aq.id(R.id.kView).getView();

		
		PreferenceUtils.getPrefString(this, "userType", "");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The request is built in onResume rather than onCreate, so it runs again each time the
		// screen comes back into view.
		Map<String, Object> params=new HashMap<String, Object>();
		params.put("flockId", getIntent().getStringExtra("groupId"));
		
		params.put("year", year);
		params.put("level", level);
		params.put("week", week);
		NetAccess.requestByGetCache(this, "http://campus.example/weixiaobao/tableserver/getTableCourse", this, params,
				null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;
		case R.id.btn_right:
			// The group id is forwarded as "flockId", the extra name KCBEditActivity reads.
			IntentUtil.start_activity(this, KCBEditActivity.class,
					new BasicNameValuePair("flockId", getIntent().getStringExtra("groupId")),
					new BasicNameValuePair("year", year),
					new BasicNameValuePair("level", level),
					new BasicNameValuePair("week", week));
			break;
		default:
			break;
		}
	}

	@Override
	public void onAccessComplete(String url, String results, AjaxStatus status,
			String type) {
		if (results == null) {
			T.showShort(this, "访问网络失败");
			return;
		}
		JSONObject json = JSON.parseObject(results);
		if (json.getBooleanValue("success")) {
			// The view's current width and height are passed to it before the course array.
			kView.setWH(kView.getWidth(), kView.getHeight());
			kView.setData(json.getJSONArray("date"));
			aq.id(R.id.tt).text(json.getString("title"));
		} else {
			T.showShort(this, json.getString("message"));
		}

	}

}
