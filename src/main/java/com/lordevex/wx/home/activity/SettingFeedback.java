/*
 * Sends free-text feedback for the stored user to a server and reacts to the reply. The confirm
 * button runs HolderFeedback, which checks connectivity and non-empty input, builds a POST
 * parameter map and passes it to NetAccess with this activity as the listener. The result arrives
 * later in onAccessComplete, which reads the JSON success flag and message and closes the screen
 * only on success.
 */
package com.lordevex.wx.home.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.network.NetAccess.NetAccessListener;
import com.lordevex.network.NetWorkHelper;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.wx.app.BaseLifeActivity;

import java.util.HashMap;
import java.util.Map;

public class SettingFeedback extends BaseLifeActivity implements OnClickListener, NetAccessListener {
  
	AQuery query;
	/**
	 * Holds the request parameters and is rebuilt on every submission.
	 */
	private Map<String, Object> date;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_feedback);
		init();
	}
	
	private void init() {
		query = new AQuery(this);

		query.id(R.id.reback_btn).clicked(this);
		query.id(R.id.btn_confirm).clicked(this);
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

	
	public void HolderFeedback(){
		try {
			// When the connectivity check fails, no message is shown and the tap is ignored.
			if(NetWorkHelper.isWifiandMobileNet(SettingFeedback.this)){//判定网络状态		
				String backContent = query.id(R.id.et_FeedBackConcent).getText().toString();
					if(backContent.length()>0){
						date = new HashMap<String, Object>();
						
						date.put("backContent", backContent);	
						// An empty string is sent when no userId has been stored.
						date.put("userId", PreferenceUtils.getPrefString(this, "userId", ""));					
						NetAccess.requestByPost(SettingFeedback.this, "http://backend.example/weixiaobao/backserver/userBack", this, date);
					}else{
						LogUtil.showMessage(SettingFeedback.this, "请写下您的意见!");
					}			
			}	
		}
		catch (Exception e) {
			LogUtil.showMessage(SettingFeedback.this, "访问网络失败");
			e.printStackTrace();
		}
	}
	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		// A null body is treated as a network failure; otherwise the server's own message is shown
		// in both outcomes.
		if (object != null) {
			JSONObject jsonObject = JSONObject.parseObject(object);
			boolean isSuccess = jsonObject.getBoolean("success");
			if (isSuccess == true) {					
					LogUtil.showMessage(SettingFeedback.this, jsonObject.getString("message"));
			        finish();  				
			}
			else {
				LogUtil.showMessage(SettingFeedback.this, jsonObject.getString("message"));
			}					
		}
		else{
			LogUtil.showMessage(SettingFeedback.this, "访问网络失败");
		}
	}
}
