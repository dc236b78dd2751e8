/*
 * Logs the user in through two stages: an HTTP login with the phone number and the MD5Util value
 * of the password, then a chat-service login through WXService. onCreate starts and binds the
 * service, and its binder stores the instance in the static wxService. login validates the input
 * and posts the request. onAccessComplete saves the returned user fields to preferences and calls
 * wxService.Login, and connectionStatusChanged opens MainActivity once the service reports
 * CONNECTED. The login dialog stays up across both stages and is dismissed on every ending path.
 */
package com.lordevex.wx.main.activiy;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.wx.service.IConnectionStatusCallback;
import com.lordevex.wx.service.WXService;
import com.lordevex.wx.utils.DialogUtil;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.L;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.MD5Util;
import com.lordevex.wx.utils.PhoneUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.T;
import com.wx.app.BaseLifeActivity;
import com.wx.db.ChatProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录页面
 * 
 */
public class LoginActivity extends BaseLifeActivity implements
		View.OnClickListener, NetAccess.NetAccessListener,
		IConnectionStatusCallback {
	/**
	 * Register and AuthenticaitonActivity log in through this service after registering.
	 */
	public static WXService wxService;
	private AQuery aq;
	private Dialog mLoginDialog;
	/**
	 * Request parameters for the latest attempt; rebuilt on every call to login.
	 */
	private Map<String, Object> data = null;
	/**
	 * Kept from login so that onAccessComplete can store them and pass them on to the service
	 * login.
	 */
	private String userPhone;
	private String pwd;

	ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Sets the shared static reference and registers this screen for status changes, so
			// the results of Login arrive in connectionStatusChanged.
			wxService = ((WXService.XXBinder) service).getService();
			wxService.registerConnectionStatusCallback(LoginActivity.this);
		}

		public void onServiceDisconnected(ComponentName className) {
			wxService.unRegisterConnectionStatusCallback();
			wxService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		init();
		// Started as well as bound, so the session outlives this screen once it finishes.
		startService(new Intent(this, WXService.class));
		bindXMPPService();
	}

	private void init() {
		aq = new AQuery(this);
		aq.id(R.id.login_btn).clicked(this);
		aq.id(R.id.login_register_btn).clicked(this);
		aq.id(R.id.et_userPhone).text(
				PreferenceUtils.getPrefString(this, "account", ""));
		mLoginDialog = DialogUtil.getLoginDialog(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			login();
			break;
		case R.id.login_register_btn:
			IntentUtil.start_activity(this, Register.class);
			break;
		default:
			break;
		}
	}

	/**
	 * 检查输入并提交登录
	 */
	private void login() {
		// Both fields are trimmed, so a password of only spaces counts as empty and is rejected.
		userPhone = aq.id(R.id.et_userPhone).getText().toString().trim();
		pwd = aq.id(R.id.et_userPwd).getText().toString().trim();
		if ("".equals(userPhone) || !PhoneUtil.isPhoneNum(userPhone)) {
			LogUtil.showMessage(this, "请输入正确的手机号 ⊙_⊙");
			return;
		}
		if ("".equals(pwd)) {
			LogUtil.showMessage(this, "密码不能为空 ⊙_⊙");
			return;
		}
		// Shown only if it is not already up, so a second tap while waiting does not show it
		// again.
		if (mLoginDialog != null && !mLoginDialog.isShowing()) {
			mLoginDialog.show();
		}
		data = new HashMap<String, Object>();
		data.put("phoneNo", userPhone);
		// The request carries only the MD5Util result of the password; the raw value stays in pwd
		// for the service login.
		data.put("userPassword", MD5Util.MD5String(pwd));
		// The flag "login" is passed along, and the reply comes back in onAccessComplete.
		NetAccess.requestByPost(this, "https://api.example/weixiaobao/userserver/login", this, data,
				null, "login");
	}

	private void dismissDialog() {
		if (mLoginDialog != null && mLoginDialog.isShowing()) {
			mLoginDialog.dismiss();
		}
	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String falg) {
		// A null body means no response arrived, and it is reported as a timeout.
		if (object == null) {
			dismissDialog();
			T.showShort(this, R.string.timeout_try_again);
			return;
		}
		try {
			JSONObject jo = new JSONObject(object);
			// A missing success or message key throws JSONException, which the catch turns into
			// the generic failure message.
			Boolean isLogin = jo.getBoolean("success");
			String message = jo.getString("message");
			if (!isLogin) {
				dismissDialog();
				LogUtil.showMessage(this, message);
				return;
			}
			// The user object sits under the response's "date" key, not a key named for data.
			JSONObject user = jo.getJSONObject("date").getJSONObject("user");
			String phoneNo = user.getString("phoneNo");
			PreferenceUtils.setPrefString(this, "accessToken", user.getString("accessToken"));
			PreferenceUtils.setPrefString(this, "cityId", user.getString("cityId"));
			PreferenceUtils.setPrefString(this, "date", user.getString("date"));
			PreferenceUtils.setPrefString(this, "onztId", user.getString("onztId"));
			PreferenceUtils.setPrefString(this, "schoolId", user.getString("schoolId"));
			PreferenceUtils.setPrefString(this, "userId", user.getString("userId"));
			PreferenceUtils.setPrefString(this, "userName", user.getString("userName"));
			PreferenceUtils.setPrefString(this, "userPic", user.getString("userPic"));
			PreferenceUtils.setPrefString(this, "phoneNo", phoneNo);
			PreferenceUtils.setPrefString(this, "provinceId", user.getString("provinceId"));
			PreferenceUtils.setPrefString(this, "userType", user.getString("userType"));
			// WXService and SplashActivity log in again from these.
			PreferenceUtils.setPrefString(this, "account", phoneNo);
			PreferenceUtils.setPrefString(this, "password", pwd);
			PreferenceUtils.setPrefBoolean(this, "isAutoLogin", true);
			ChatProvider.setTable(phoneNo, getBaseContext());
			L.i("login", message);
			// If the reply comes back before onServiceConnected has run, there is no service to
			// log in with, and the attempt ends with the timeout message.
			if (wxService == null) {
				dismissDialog();
				T.showShort(this, R.string.timeout_try_again);
				return;
			}
			// An already authenticated session is logged out first, so Login starts fresh for this
			// account.
			if (wxService.isAuthenticated()) {
				wxService.logout();
			}
			// The answer arrives in connectionStatusChanged.
			wxService.Login(phoneNo, pwd);
		} catch (JSONException e) {
			e.printStackTrace();
			dismissDialog();
			LogUtil.showMessage(this, "登录失败");
		}
	}

	@Override
	public void connectionStatusChanged(int connectedState, String reason) {
		// The service keeps this callback after the screen is gone.
		if (isFinishing()) {
			return;
		}
		// CONNECTED swaps this screen for the main one. DISCONNECTED only closes the dialog and
		// shows any non-empty reason. Other states leave the dialog up while the service keeps
		// trying.
		switch (connectedState) {
		case WXService.CONNECTED:
			dismissDialog();
			startActivity(new Intent(this, MainActivity.class));
			finish();
			break;
		case WXService.DISCONNECTED:
			dismissDialog();
			if (!TextUtils.isEmpty(reason)) {
				T.showShort(this, reason);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissDialog();
		// Pairs with bindXMPPService in onCreate; dismissing the dialog first avoids leaving it
		// attached to a destroyed window.
		unbindXMPPService();
	}

	private void unbindXMPPService() {
		try {
			unbindService(mServiceConnection);
			L.i(LoginActivity.class, "[SERVICE] Unbind");
		} catch (IllegalArgumentException e) {
			L.e(LoginActivity.class, "Service wasn't bound!");
		}
	}

	private void bindXMPPService() {
		L.i(LoginActivity.class, "[SERVICE] Bind");
		Intent mServiceIntent = new Intent(this, WXService.class);
		mServiceIntent.setAction(Register.LOGIN_ACTION);
		// BIND_AUTO_CREATE creates the service if it is not running; BIND_DEBUG_UNBIND keeps extra
		// debugging information about unbind calls.
		bindService(mServiceIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
	}
}
