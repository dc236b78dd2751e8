/*
 * Shows and submits teacher identity verification. On creation it posts the stored token and user
 * id to load the current verification record into the read-only teacher panel. The submit button
 * posts name, sex, school and up to three class/subject pairs. Every response returns to
 * onAccessComplete, and the flag string tells the two requests apart. After a successful submit,
 * when login credentials came in through the intent, startMain logs in to the chat service and
 * moves on to the main screen. A handler-driven timer is meant to abort a login that takes more
 * than 20 seconds.
 */
package com.lordevex.wx.main.activiy;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.wx.utils.DialogUtil;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.S;
import com.lordevex.wx.utils.T;
import com.wx.app.BaseLifeActivity;

import java.util.HashMap;
import java.util.Map;

public class AuthenticaitonActivity extends BaseLifeActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, NetAccess.NetAccessListener {

	private AQuery aq;
	private RadioGroup radioGroup;
	private Dialog mLoginDialog;
	private ConnectionOutTimeProcess mLoginOutTimeProcess;
	private Map<String, Object> data = null;
	/**
	 * 1 for the boy button, 0 otherwise. It starts at 1 and is sent as-is in the submit request.
	 */
	private int sex = 1;
	private final static int LOGIN_OUT_TIME = 0;
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Posted by ConnectionOutTimeProcess from its background thread. It stops the timer
			// and dismisses the dialog on the UI thread, then tells the user to try again.
			case LOGIN_OUT_TIME:
				if (mLoginOutTimeProcess != null && mLoginOutTimeProcess.isRunning) {
					mLoginOutTimeProcess.stop();
				}
				if (mLoginDialog != null && mLoginDialog.isShowing()) {
					mLoginDialog.dismiss();
				}
				T.showShort(AuthenticaitonActivity.this, R.string.timeout_try_again);

				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authentication);
		init();
		filterEditText();
	}

	private void init() {
		aq = new AQuery(this);
		aq.id(R.id.reback_btn).clicked(this);
		aq.id(R.id.sure).clicked(this);
		mLoginDialog = DialogUtil.getLoginDialog(this);
		radioGroup = (RadioGroup) findViewById(R.id.radio_group);
		radioGroup.setOnCheckedChangeListener(this);
		
		// userType is fixed at 3 here, so the verification record is always requested and the
		// teacher panel is always shown first.
		int userType = 3;
		if (userType == 3 || userType == 4) {
			data = new HashMap<String, Object>();
			data.put("accessToken", PreferenceUtils.getPrefString(this, "accessToken", ""));
			data.put("userId", PreferenceUtils.getPrefString(this, "userId", ""));
			NetAccess.requestByPost(AuthenticaitonActivity.this,
					"http://app-server.example/weixiaobao/recognitionserver/getRecotion", this, data, null,
					"Recogntion", true);
			// This layout stays until a failed response switches it back in onAccessComplete.
			aq.id(R.id.normal).gone();
			aq.id(R.id.isTeacher).visible();

		} else {
			aq.id(R.id.normal).visible();
			aq.id(R.id.isTeacher).gone();
		}

	}

	private void filterEditText() {
		// Applies the same input filter to the name field and to all six class and subject fields
		// before the user can type.
		S.filterEditText(aq.id(R.id.name).getEditText());
		S.filterEditText(aq.id(R.id.group_edittext_1).getEditText());
		S.filterEditText(aq.id(R.id.subject_edittext_1).getEditText());
		S.filterEditText(aq.id(R.id.group_edittext_2).getEditText());
		S.filterEditText(aq.id(R.id.subject_edittext_2).getEditText());
		S.filterEditText(aq.id(R.id.group_edittext_3).getEditText());
		S.filterEditText(aq.id(R.id.subject_edittext_3).getEditText());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;
		case R.id.sure:
			holder();
			break;
		default:
			break;
		}
	}

	private void holder() {
		// Builds a fresh map each time, so entries from the initial load request are not carried
		// over.
		data = new HashMap<String, Object>();
		data.put("accessToken", PreferenceUtils.getPrefString(this, "accessToken", ""));
		data.put("userName", aq.id(R.id.name).getText().toString().trim());
		data.put("userId", PreferenceUtils.getPrefString(this, "userId", ""));
		data.put("sex", sex);
		data.put("schoolId", PreferenceUtils.getPrefString(this, "schoolId", ""));
		// A course entry is only added when both its class and subject fields are non-empty. Empty
		// pairs are left out of the request entirely.
		if (aq.id(R.id.group_edittext_1).getText().toString().length() > 0
				&& aq.id(R.id.subject_edittext_1).getText().toString().length() > 0) {
			data.put(
					"course1",
					aq.id(R.id.group_edittext_1).getText().toString()
							+ (aq.id(R.id.subject_edittext_1).getText().toString()) != null ? (aq
							.id(R.id.group_edittext_1).getText().toString()
							+ (aq.id(R.id.subject_edittext_1).getText().toString())) : "无");
		}
		if (aq.id(R.id.group_edittext_2).getText().toString().length() > 0
				&& aq.id(R.id.subject_edittext_2).getText().toString().length() > 0) {
			data.put(
					"course2",
					aq.id(R.id.group_edittext_2).getText().toString()
							+ (aq.id(R.id.subject_edittext_2).getText().toString()) != null ? (aq
							.id(R.id.group_edittext_2).getText().toString()
							+ (aq.id(R.id.subject_edittext_2).getText().toString())) : "无");
		}
		if (aq.id(R.id.group_edittext_3).getText().toString().length() > 0
				&& aq.id(R.id.subject_edittext_3).getText().toString().length() > 0) {
			data.put(
					"course3",
					aq.id(R.id.group_edittext_3).getText().toString()
							+ (aq.id(R.id.subject_edittext_3).getText().toString()) != null ? (aq
							.id(R.id.group_edittext_3).getText().toString()
							+ (aq.id(R.id.subject_edittext_3).getText().toString())) : "无");
		}
		NetAccess.requestByPost(AuthenticaitonActivity.this,
				"http://app-server.example/weixiaobao/recognitionserver/teacherRecogntion", this, data, null,
				"TeacherRecogntion", true);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Reads the group's checked id instead of checkedId. Any button other than the boy button
		// counts as sex 0, and the opposite button is unchecked by hand.
		int id = group.getCheckedRadioButtonId();
		if (id == R.id.boy_radio_button) {
			sex = 1;
			aq.id(R.id.girl_radio_button).checked(false);
		} else {

			sex = 0;
			aq.id(R.id.boy_radio_button).checked(false);

		}

	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status, String flag) {
		if (object != null) {
			JSONObject jsonObject = JSONObject.parseObject(object);
			boolean isSuccess = jsonObject.getBoolean("success");
			if (isSuccess) {
				// The flag passed with each request picks the branch: "Recogntion" fills the
				// panel, and any other flag is treated as the submit reply.
				if (flag.equals("Recogntion")) {
					JSONObject jo = jsonObject.getJSONObject("date");
					aq.id(R.id.school).text(jo.getString("onztName"));
					aq.id(R.id.Tname).text(jo.getString("userName"));

					if (jo.getIntValue("userType") == 3) {
						aq.id(R.id.WhatTheFuck).text("老师");
					} else {
						aq.id(R.id.WhatTheFuck).text("班主任");
					}
					String course1 = jo.getString("course1");
					String course2 = jo.getString("course2");
					String course3 = jo.getString("course3");
					Integer sex = jo.getInteger("sex");
					// Indexed by the stored sex value, so 1 shows 男 and 0 shows 女, matching what
					// onCheckedChanged stores.
					String[] sexa = { "女", "男" };
					if (course1 != null) {
						aq.id(R.id.subject1).text(course1);
					}
					if (course2 != null) {
						aq.id(R.id.subject2).text(course2);
					}
					if (course3 != null) {
						aq.id(R.id.subject3).text(course3);
					}
					// A missing or out-of-range sex value leaves the field as it is instead of
					// indexing outside the array.
					if (sex != null && sex >= 0 && sex < sexa.length) {
						aq.id(R.id.sex).text(sexa[sex]);
					}

				} else {
					// Without a userName extra the screen was opened from inside the app and
					// simply closes. With one, it came from login and must log in before going on.
					if (getIntent().getStringExtra("userName") == null) {
						finish();
					} else {
						startMain();
						if (mLoginOutTimeProcess == null) {
						} else if (!mLoginOutTimeProcess.isRunning) {
							mLoginOutTimeProcess.start();
						}
						if (mLoginDialog == null) {
						} else if (!mLoginDialog.isShowing()) {
							mLoginDialog.show();
						}
					}
					// The server message is shown on both paths.
					String message = jsonObject.getString("message");
					LogUtil.showMessage(AuthenticaitonActivity.this, message);
				}
			} else {
				// An unsuccessful reply, to either request, switches back to the editable form.
				aq.id(R.id.normal).visible();
				aq.id(R.id.isTeacher).gone();
			}
		} else {
			LogUtil.showMessage(AuthenticaitonActivity.this, "访问网络失败");
		}
	}

	/**
	 * Timer on its own thread that checks the elapsed time every 10 ms. After 20000 ms it posts
	 * LOGIN_OUT_TIME on each pass until the handler's stop() clears isRunning and the loop exits.
	 * start() records a new start time, so restarting resets the 20-second window.
	 */
	class ConnectionOutTimeProcess implements Runnable {
		private Thread thread = null;
		private long startTime = 0;
		public boolean isRunning = false;

		public void start() {
			thread = new Thread(this);
			isRunning = true;
			startTime = System.currentTimeMillis();
			thread.start();
		}

		public void stop() {
			isRunning = false;
			thread = null;
			startTime = 0;
		}

		@Override
		public void run() {
			while (isRunning) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - startTime > 20000) {
					mHandler.sendEmptyMessage(LOGIN_OUT_TIME);
				}
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
			}

		}

	}

	/**
	 * Two independent checks. If the service exists but is not authenticated, it logs in with the
	 * phone and password passed as intent extras, saves the phone as the account and finishes. If
	 * it is already authenticated, it dismisses the dialog, stops the timer and opens
	 * MainActivity.
	 */
	private void startMain() {
		if (LoginActivity.wxService != null && !LoginActivity.wxService.isAuthenticated()) {
			String userPhone = getIntent().getStringExtra("userName");
			String pwd = getIntent().getStringExtra("pwd");
			LoginActivity.wxService.Login(userPhone, pwd);

			PreferenceUtils.setPrefString(AuthenticaitonActivity.this, "account", userPhone);
			finish();
		}
		if (LoginActivity.wxService != null && LoginActivity.wxService.isAuthenticated()) {
			if (mLoginDialog != null && mLoginDialog.isShowing()) {
				mLoginDialog.dismiss();
			}
			if (mLoginOutTimeProcess != null && mLoginOutTimeProcess.isRunning) {
				mLoginOutTimeProcess.stop();
				mLoginOutTimeProcess = null;
			}
			startActivity(new Intent(AuthenticaitonActivity.this, MainActivity.class));
			finish();
		}

	}
}
