/*
 * Collects a text comment and two star ratings for the course named by the trainCId Intent extra,
 * then sends them to the comment endpoint. The isUp flag is set when a request goes out and
 * cleared in onAccessComplete, so extra taps on confirm send nothing while a submission is
 * pending. A long "submitting" toast stays up until the callback or onPause hides it.
 */
package com.lordevex.wx.study.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.T;
import com.wx.app.BaseLifeActivity;

import java.util.HashMap;
import java.util.Map;

public class MyCoursesPL extends BaseLifeActivity implements View.OnClickListener,
		NetAccess.NetAccessListener {

	private AQuery aq;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pxk_pl);
		aq = new AQuery(this);
		aq.id(R.id.reback_btn).clicked(this);

		aq.id(R.id.btn_confirm).clicked(this);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.reback_btn:
			finish();
			break;
		case R.id.btn_confirm:
			// Taps are ignored while an earlier submission is still pending.
			if (!isUp) {
				if (TextUtils.isEmpty(aq.id(R.id.content).getText().toString()
						.trim())) {
					T.show(MyCoursesPL.this, "评论不能为空", 500);
					return;
				} else {
					T.show(MyCoursesPL.this, "提交中...", 10000);
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("trainCId",
							getIntent().getStringExtra("trainCId"));
					params.put("userId",
							PreferenceUtils.getPrefString(MyCoursesPL.this,
									"userId", ""));
					params.put("userContent", aq.id(R.id.content)
							.getText().toString().trim());
					// Ratings are cut to whole numbers, so 3.5 stars is sent as 3.
					params.put("grade", (int) aq.id(R.id.r2)
							.getRatingBar().getRating());
					params.put("rate", (int) aq.id(R.id.r1)
							.getRatingBar().getRating());
					NetAccess.requestByGet(MyCoursesPL.this,
							"http://server.example/weixiaobao/traincpserver/commentTrainC",
							MyCoursesPL.this, params);
					// The flag is set after the request is dispatched and is cleared only in
					// onAccessComplete.
					isUp = true;

				}
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		if (object == null) {
			// Clearing the flag on a failed request lets the user submit again.
			isUp = false;
			T.hideToast();
			return;
		}
		JSONObject json = JSON.parseObject(object);
		if (json.getBooleanValue("success")) {
			T.showShort(MyCoursesPL.this, "评论成功");
			// The screen closes only on success; on failure the typed comment stays for another
			// try.
			finish();
		} else {
			T.showShort(MyCoursesPL.this, json.getString("message"));
		}
		isUp = false;
		T.hideToast();
	}

	private boolean isUp = false;

	@Override
	protected void onPause() {
		super.onPause();
		T.hideToast();

	}
}
