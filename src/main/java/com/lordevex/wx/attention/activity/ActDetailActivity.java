/*
 * Shows one activity's details, fetched by the "activityId" passed in the starting Intent. init
 * reads the id, starts the POST through Holder, and wires both back buttons to finish. The reply
 * arrives in onAccessComplete, which fills in the title, time, person in charge, picture and
 * description, or else shows the server message or a network failure note.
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
import com.lordevex.wx.utils.LogUtil;
import com.wx.app.BaseLifeActivity;

import java.util.HashMap;
import java.util.Map;

public class ActDetailActivity extends BaseLifeActivity implements View.OnClickListener, NetAccess.NetAccessListener {
	private AQuery AQ;
	private Map<String, Object> date;
	private String activityId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_act_detail);
		init();
	}

	private void init() {
		AQ= new AQuery(this);
		// This is null if the Intent lacks the extra, and it is sent as is.
		activityId=this.getIntent().getStringExtra("activityId");
		Holder();
		AQ.id(R.id.login_reback_btn).clicked(this);
		AQ.id(R.id.reback_btn).clicked(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			ActDetailActivity.this.finish();
			break;
		case R.id.login_reback_btn:
			ActDetailActivity.this.finish();
			break;
		}
		
	}
	public void Holder() {
		try{
			date = new HashMap<String, Object>();
			date.put("activityId", activityId);
			// The result arrives asynchronously in onAccessComplete, with this activity as the
			// listener.
			NetAccess.requestByPostCache(this, "http://api.example/weixiaobao/factivityserver/getFActivity", this, date, null);
		}catch (Exception e) {
			AQ.id(R.id.test_listview).visibility(View.INVISIBLE);
			e.printStackTrace();
		}
	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status, String flag) {
		// A null body means the request failed; test_listview is then hidden and a failure message
		// is shown.
		if (object != null) {
			JSONObject jsonObject = JSON.parseObject(object);
			if (jsonObject.getBoolean("success")) {
				// On success, the fields are read from the nested "date" object, not from the top
				// level.
				JSONObject jo = jsonObject.getJSONObject("date");
				AQ.id(R.id.gourp_name_tv).text(jo.getString("activityTitle"));
				AQ.id(R.id.group_date_tv).text("活动时间："+jo.getString("date"));
				AQ.id(R.id.group_principal_tv).text("负责人："+jo.getString("principal"));
				AQ.id(R.id.group_image_tv).image(""+jo.getString("activityPic"));
				AQ.id(R.id.group_creator_tv).text(jo.getString("activityAbout"));
			} else {
				LogUtil.showMessage(this,jsonObject.getString("message"));
			}
		} else {
			AQ.id(R.id.test_listview).visibility(View.INVISIBLE);
			LogUtil.showMessage(this, "访问网络失败");
		}		
	}
}
