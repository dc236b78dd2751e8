/*
 * Lets the user change the phone number tied to the account, in two steps. The code button checks
 * that both entries match, disables itself, starts a one-second countdown on a Handler and posts a
 * send-code request flagged "get". The confirm button posts the update flagged "edit".
 * onAccessComplete routes each reply by that flag. The codeId from a successful "get" reply is
 * what the later "edit" request sends. The time field is shared between the countdown and the
 * reply handler.
 */
package com.lordevex.wx.home.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.network.NetAccess.NetAccessListener;
import com.lordevex.wx.utils.PhoneUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.T;
import com.wx.app.BaseLifeActivity;

import java.util.HashMap;
import java.util.Map;

public class EditPhone extends BaseLifeActivity implements OnClickListener,
		NetAccessListener {

	AQuery aq;
	EditText ed;
	private Handler handler;
	/**
	 * Set only by a successful "get" reply, so it stays null if confirm is pressed before a code
	 * has arrived.
	 */
	private String codeId;
	/**
	 * Seconds left in the countdown. It is reset to 60 for each code request, and a failed send
	 * sets it to 0 so the countdown stops on its next tick.
	 */
	private int time = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_editphone);
		init();
	}

	private void init() {
		aq = new AQuery(this);
		aq.id(R.id.reback_btn).clicked(this);
		aq.id(R.id.sure).clicked(this);
		aq.id(R.id.getYzm).clicked(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;
		case R.id.sure:
			// Both entries are trimmed before comparing. The match is checked before the number
			// format, so a mismatch always shows the mismatch message.
			if (aq.id(R.id.newPhone).getText().toString().trim()
					.equals(aq.id(R.id.newPhone2).getText().toString().trim())) {
				if (PhoneUtil.isPhoneNum(aq.id(R.id.newPhone).getText().toString().trim())){
					Map<String, Object> data = new HashMap<String, Object>();
					// The user id and the current number come from preferences; the current number
					// is sent as oldPhoneNo.
					String userId = PreferenceUtils.getPrefString(this, "userId", "");
					String oldPhoneNo = PreferenceUtils.getPrefString(this, "phoneNo", "");
					data.put("userId", userId);
					data.put("oldPhoneNo", oldPhoneNo);
					data.put("newPhoneNo",aq.id(R.id.newPhone).getText().toString());
					data.put("codeId", codeId);
					data.put("code", aq.id(R.id.yzm).getText().toString());
					// The "edit" flag sends the reply to the second branch of onAccessComplete.
					NetAccess.requestByPost(
							this,
							"http://api.example/weixiaobao/userserver/updatePhoneNo",
							this, data, null, "edit");
				}else{
					T.showShort(this, "请输入正确新手机号");
				}

			} else {
				T.showShort(this, "两次手机号不一致");
			}

			break;
		case R.id.getYzm:

			if (TextUtils.isEmpty(aq.id(R.id.newPhone).getText().toString().trim())) {
				T.showShort(this, "请输入正确新手机号");
				return;
			}
			// When the entries differ, the message depends on the first one: if it is a valid
			// number the toast reports a mismatch, otherwise it asks for a correct number. When
			// they match, no format check is made here.
			if (!aq.id(R.id.newPhone).getText().toString().trim()
					.equals(aq.id(R.id.newPhone2).getText().toString().trim())) {
				if (PhoneUtil.isPhoneNum(aq.id(R.id.newPhone).getText().toString().trim())){
					T.showShort(this, "两次手机号不一致");
				}else{
					T.showShort(this, "请输入正确新手机号");
				}

				return;
			}
			// The button stays disabled until the countdown re-enables it, so a second tap cannot
			// start a second Handler and runnable.
			aq.id(R.id.getYzm).clickable(false);
			handler = new Handler();
			time = 60;
			Runnable timeBack = new Runnable() {

				@Override
				public void run() {
					// Example: the first tick, one second after the tap, shows 59; the sixtieth
					// tick reaches 0, removes the pending post and restores the button text and
					// clickability.
					time--;
					aq.id(R.id.getYzm).text(time + "秒后重新获取");
					handler.postDelayed(this, 1000);

					// a failed send sets time to 0, so the countdown may already be past zero
					if (time <= 0) {
						handler.removeCallbacks(this);
						aq.id(R.id.getYzm).text("点击获取验证码");
						aq.id(R.id.getYzm).clickable(true);
					}
				}
			};
			handler.postDelayed(timeBack, 1000);

			Map<String, Object> params = new HashMap<String, Object>();
			String PhoneNo = aq.id(R.id.newPhone).getText().toString();
			params.put("phoneNo", PhoneNo);
			params.put("type", 3);
			NetAccess.requestByPost(this,"http://api.example/weixiaobao/notecodeserver/sendCode",
					this, params, null, "get");
			break;
		default:
			break;
		}
	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {

		// A null body means the request failed; for a code request this zeroes time so the
		// countdown ends early.
		if (object == null) {
			if (flag.equals("get")) {
				time = 0;
			}
			T.showShort(this, "访问网络失败");
			return;
		}
		JSONObject json = JSON.parseObject(object);
		if (flag.equals("get")) {
			if (json.getBooleanValue("success")) {
				T.showShort(this, "验证码已发送");
				codeId = json.getString("codeId");
			} else {
				time = 0;
				T.showShort(this, json.getString("message"));
			}
		}
		if (flag.equals("edit")) {
			if (json.getBooleanValue("success")) {
				T.showShort(this, "修改手机号码成功");
				// Stores the new number so that the next change sends it as oldPhoneNo.
				PreferenceUtils.setPrefString(this, "phoneNo", aq.id(R.id.newPhone).getText().toString());
				finish();

			} else {
				T.showShort(this, json.getString("message"));
			}
		}
	}
}
