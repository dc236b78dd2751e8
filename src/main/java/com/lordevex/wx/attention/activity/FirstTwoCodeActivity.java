/*
 * Shows a group's QR code and details, and forwards those details to SecondTwoCodeActivity. init
 * reads groupId from the intent, starts the group lookup through Holder, and encodes "WXB;0;"
 * followed by groupId into a bitmap kept in the static zcode. onAccessComplete fills name, about
 * and picUrl and the matching views. The two_code button passes these fields as they stand at the
 * time of the tap, so a tap before the reply arrives passes empty strings.
 */
package com.lordevex.wx.attention.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.zxing.WriterException;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.network.NetAccess.NetAccessListener;
import com.lordevex.wx.utils.ImageTool;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.ZCode;
import com.wx.app.BaseLifeActivity;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstTwoCodeActivity extends BaseLifeActivity implements
		OnClickListener, NetAccessListener {

	/**
	 * Static, so it is shared by every instance, is overwritten by each new one, and stays
	 * reachable after this activity finishes.
	 */
	public static Bitmap zcode = null;

	private AQuery AQ;
	private Map<String, Object> date;

	private String groupId;

	/**
	 * Empty until a successful lookup, so forwarding before the reply sends empty values rather
	 * than null.
	 */
	private String name = "";
	private String picUrl = "";
	private String about = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_two_code_info_first);
		init();
	}

	private void init() {
		AQ = new AQuery(this);
		groupId = getIntent().getStringExtra("groupId");
		Holder();
		AQ.id(R.id.login_reback_btn).clicked(this);
		AQ.id(R.id.two_code_btn).clicked(this);

		try {
			// If encoding throws, zcode keeps its previous value, which is null or a bitmap left
			// by an earlier instance, and that value is still set as the background.
			zcode = ZCode.Create2DCode("WXB;0;" + groupId);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		AQ.id(R.id.zcode_img).getImageView()
				.setBackgroundDrawable(new BitmapDrawable(zcode));
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.login_reback_btn:
			finish();
			break;
		case R.id.two_code_btn:
			IntentUtil.start_activity(this, SecondTwoCodeActivity.class,
					new BasicNameValuePair("name", name), new BasicNameValuePair(
							"picUrl", picUrl), new BasicNameValuePair("about", about));
			break;
		default:
			break;

		}
	}

	public void Holder() {
		try {
			date = new HashMap<String, Object>();
			date.put("flockId", groupId);
			// The reply is delivered to onAccessComplete; the cached variant is used for this
			// lookup.
			NetAccess
					.requestByPostCache(
							this,
							"http://server.example/weixiaobao/flockserver/getFlockById",
							this, date, null);
		} catch (Exception e) {
			// On any failure the list view is hidden.
			AQ.id(R.id.test_listview).visibility(View.INVISIBLE);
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
					// The group record sits under the "date" key of the reply.
					JSONObject jo = jsonObject.getJSONObject("date");
					name = jo.getString("flockName");
					about = jo.getString("flockAbout");
					picUrl = "" + jo.getString("flockPic");

					AQ.id(R.id.group_title_tv).text(name);
					AQ.id(R.id.about).text(about);
					AQ.id(R.id.add_friend).image(picUrl, ImageTool.getRoundIO(this));
				} else {
					LogUtil.showMessage(FirstTwoCodeActivity.this,
							jsonObject.getString("message"));
				}
			} catch (JSONException e) {
				// The parse error is logged and the user sees a load-failure message; the fields
				// keep their previous values.
				AQ.id(R.id.test_listview).visibility(View.INVISIBLE);
				Log.e("JSON", e.getMessage());
				LogUtil.showMessage(FirstTwoCodeActivity.this, "数据加载失败");
			}
		} else {
			AQ.id(R.id.test_listview).visibility(View.INVISIBLE);
			LogUtil.showMessage(FirstTwoCodeActivity.this, "访问网络失败");
		}
	}

}
