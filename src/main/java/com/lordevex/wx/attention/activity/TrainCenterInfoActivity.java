/*
 * Loads one training center's profile using the "trainId" extra and fills the image, title, date,
 * head-count, description and rating views. Holder posts trainCId and the stored userId only when
 * NetWorkHelper reports a network connection. The reply goes to onAccessComplete. With no
 * connection nothing is sent, and the views keep their layout defaults.
 */
package com.lordevex.wx.attention.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.network.NetWorkHelper;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.wx.app.BaseLifeActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainCenterInfoActivity extends BaseLifeActivity implements
		View.OnClickListener, NetAccess.NetAccessListener {

	private String trainId;
	private AQuery AQ;
	/**
	 * The POST body, rebuilt on each Holder call.
	 */
	private Map<String, Object> date;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_center_info);
		init();
	}

	private void init() {
		trainId = getIntent().getStringExtra("trainId");
		AQ = new AQuery(this);
		Holder();
		AQ.id(R.id.login_reback_btn).clicked(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_reback_btn:
			finish();
			break;

		default:
			break;
		}
	}

	public void Holder() {
		try {
			// Any exception while building or sending the request is only printed, and the screen
			// stays unfilled.
			if (NetWorkHelper.isWifiandMobileNet(this)) {
				date = new HashMap<String, Object>();
				date.put("trainCId", trainId);
				date.put("userId",PreferenceUtils.getPrefString(this, "userId", ""));
				NetAccess.requestByPost(this,"http://api.campus.example/weixiaobao/traincserver/selectTrainC",this, date);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		if (object != null) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(object);
				if (jsonObject.getBoolean("success")) {
					// The center's fields sit in an object under "date".
					JSONObject jo = jsonObject.getJSONObject("date");
					AQ.id(R.id.add_friend).image(	"" + jo.getString("trainCPic"));
					AQ.id(R.id.train_title_tv).text(jo.getString("onztName"));
					// The date value is shown after the "建校日期：" label.
					AQ.id(R.id.train_date_tv).text("建校日期：" + jo.getString("date"));
					AQ.id(R.id.train_num_tv).text(
							jo.getString("peopNum") + "人");
					AQ.id(R.id.train_about_tv).text(jo.getString("trainCAbout"));
					// "rate" arrives as text, for example "4.5" becomes 4.5f. An empty or
					// non-numeric value throws NumberFormatException, which the handler below
					// catches too.
					AQ.id(R.id.ratingbar_Indicator).rating(Float.parseFloat( jo.getString("rate")));
				} else {
					LogUtil.showMessage(this, jsonObject.getString("message"));
				}
			} catch (JSONException | NumberFormatException e) {
				Log.e("JSON", e.getMessage());
				LogUtil.showMessage(this, "数据加载失败");
			}
		} else {
			// A null reply shows a toast, and the views are left as they are.
			LogUtil.showMessage(this, "访问网络失败");
		}
	}
}
