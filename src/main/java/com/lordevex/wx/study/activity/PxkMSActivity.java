/*
 * A sign-up form for a course. The user enters their own name, a student's name and a phone
 * number. On confirm these are sent, together with the userId and trainCId from the Intent, to
 * either the join or the audition endpoint, chosen by the which extra. The flag passed with the
 * request, "join" or "listen", comes back to onAccessComplete, which uses it to choose the success
 * toast and then closes the screen.
 */
package com.lordevex.wx.study.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.wx.utils.PhoneUtil;
import com.lordevex.wx.utils.T;
import com.wx.app.BaseLifeActivity;

import java.util.HashMap;
import java.util.Map;

public class PxkMSActivity extends BaseLifeActivity implements View.OnClickListener,
		NetAccess.NetAccessListener, TextWatcher {

	/**
	 * 0 sends the join request and 1 sends the audition request; any other value still checks the
	 * form but sends nothing.
	 */
	private int which = 0;
	private AQuery aq;
	private String aToken;
	private String userId, name, stuName, contactWay;
	private String trainCid = "1";
	private CharSequence temp;
	private int selectionStart;
	private int selectionEnd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_study_pxk_qr);
		which = getIntent().getIntExtra("which", 0);
		userId = getIntent().getStringExtra("userId");
		// This replaces the default "1"; if the Intent has no trainCId extra, getStringExtra gives
		// null.
		trainCid = getIntent().getStringExtra("trainCId");
		aq = new AQuery(PxkMSActivity.this);
		aq.id(R.id.sure).clicked(this);
		aq.id(R.id.reback_btn).clicked(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;
		case R.id.sure:
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("userId", userId);
			params.put("trainCId", trainCid);
			name = aq.id(R.id.yourname).getEditText().getText().toString()
					.trim();
			stuName = aq.id(R.id.name2).getEditText().getText().toString()
					.trim();
			contactWay = aq.id(R.id.lxfs).getEditText().getText().toString()
					.trim();
			// These watchers are added on every confirm tap, so repeated taps stack listeners on
			// the same fields. Only beforeTextChanged does anything: it keeps the old text in
			// temp.
			aq.id(R.id.yourname).getEditText().addTextChangedListener(this);
			aq.id(R.id.name2).getEditText().addTextChangedListener(this);
			aq.id(R.id.lxfs).getEditText().addTextChangedListener(this);
			Log.i("b", name + stuName + contactWay);
			// Fields are checked in order and the first empty one stops the submission with a
			// shared message. The phone number format is checked only after all three fields are
			// non-empty.
			if (TextUtils.isEmpty(name)) {
				T.showLong(PxkMSActivity.this, "以上选项均为必填选项，不允许为空哦~");
				return;

			} else if (TextUtils.isEmpty(stuName)) {
				T.showLong(PxkMSActivity.this, "以上选项均为必填选项，不允许为空哦~");

				return;

			} else if (TextUtils.isEmpty(contactWay)) {
				T.showLong(PxkMSActivity.this, "以上选项均为必填选项，不允许为空哦~");

				return;

			} else if (!PhoneUtil.isPhoneNum(contactWay)) {
				T.showShort(PxkMSActivity.this, "请输入正确的手机号");
				return;
			}
			// The entered values are added to the request only once every check has passed.
			params.put("stuName", stuName);
			params.put("contactWay", contactWay);
			params.put("name", name);
			switch (which) {
			case 0:
				NetAccess.requestByGet(this,
						"http://server.example/weixiaobao/traincserver/joinTrainC",
						this, params, null, "join");
				break;
			case 1:
				NetAccess.requestByGet(this,
						"http://server.example/weixiaobao/traincserver/auditionTrainC",
						this, params, null, "listen");
				break;

			default:
				break;
			}
			break;
		}

	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		// A failed request returns without a message and leaves the form filled in for another
		// try.
		if (object == null) {
			return;
		}
		JSONObject json = JSON.parseObject(object);
		if (json.getBooleanValue("success")) {
			// Both requests sent from this screen carry a flag, so flag is non-null here.
			if (flag.equals("join")) {
				T.showShort(PxkMSActivity.this, "已报名参加");
			}
			if (flag.equals("listen")) {
				T.showShort(PxkMSActivity.this, "已报名试听");
			}
			finish();
		} else {
			T.showShort(PxkMSActivity.this, json.getString("message"));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		temp = s;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}
}
