/*
 * Registers a user in a chained flow. The captcha button checks the phone, requests a code and
 * runs a 60-second countdown on the button. The confirm button checks the form and posts the
 * registration. All three network calls reply through onAccessComplete, which tells them apart by
 * the flag passed to NetAccess.requestByPost: "send", "get" for registration, and "login". A
 * successful registration at once shows the login dialog, starts a 3-second timeout watcher and
 * posts a login with the same phone and hashed password. A successful login saves the returned
 * user fields in preferences and offers quick login or identity verification.
 */
package com.lordevex.wx.main.activiy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.wx.utils.DialogUtil;
import com.lordevex.wx.utils.L;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.MD5Util;
import com.lordevex.wx.utils.PhoneUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.T;
import com.wx.app.BaseLifeActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册页面
 * 
 */
public class Register extends BaseLifeActivity implements View.OnClickListener,
		NetAccess.NetAccessListener {
	public static final String LOGIN_ACTION = "com.lordevex.wx.action.LOGIN";
	private String userPhone = null;
	private String pwd = null;
	private String cpwd = null;
	private String userName = null;
	private String code;
	private AQuery aq;
	/**
	 * Request parameters, replaced by a fresh map before each request, so each request is built
	 * from empty.
	 */
	private Map<String, Object> data = null;
	private Handler handler;
	/**
	 * Id returned by a successful send-code reply and sent with the registration; it stays null if
	 * no code was requested or the send failed.
	 */
	private String codeId;
	/**
	 * Seconds left on the captcha countdown; onAccessComplete sets it to 0 after a failed send so
	 * that the next tick restores the button.
	 */
	private int time = 60;
	private Dialog mLoginDialog;
	private ConnectionOutTimeProcess mLoginOutTimeProcess;
	private static final int LOGIN_OUT_TIME = 0;
	/**
	 * Runs on the main thread, so the timeout watcher thread reaches the dialog and the toast
	 * through it; on LOGIN_OUT_TIME it stops the watcher, closes the dialog and asks the user to
	 * retry.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOGIN_OUT_TIME:
				if (mLoginOutTimeProcess != null
						&& mLoginOutTimeProcess.isRunning) {
					mLoginOutTimeProcess.stop();
				}
				if (mLoginDialog != null && mLoginDialog.isShowing()) {
					mLoginDialog.dismiss();
				}
				T.showShort(Register.this, R.string.timeout_try_again);
				break;

			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		aq = new AQuery(this);
		aq.id(R.id.reback_btn).clicked(this);
		aq.id(R.id.btn_confirm).clicked(this);
		aq.id(R.id.get_captcha_btn).clicked(this);
		// Created once here, then shown and dismissed again by the registration, login and timeout
		// paths.
		mLoginDialog = DialogUtil.getLoginDialog(this);
		mLoginOutTimeProcess = new ConnectionOutTimeProcess();
	}

	/**
	 * 按钮监听事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;
		case R.id.btn_confirm:
			// A check code of 0 means every field passed; any other code only shows a message in
			// btn_confirm.
			int checkState = isIntputCorrect();
			btn_confirm(checkState);
			break;
		case R.id.get_captcha_btn:
			sendCode();
			break;

		default:
			break;
		}
	}

	/**
	 * 判断输入是否正确
	 */
	public int isIntputCorrect() {
		// Reads and trims the four fields into the members that conmmitData and the login request
		// use later, then returns the first failing check: 1 bad phone, 2 a password empty, 3
		// mismatch, 4 empty name, 0 valid. For example, a valid phone with passwords "ab" and
		// "abc" returns 3 before the name is looked at.
		userPhone = aq.id(R.id.et_userPhone).getText().toString().trim();
		pwd = aq.id(R.id.et_userPwd).getText().toString().trim();
		cpwd = aq.id(R.id.et_userConfrimPwd).getText().toString().trim();
		userName = aq.id(R.id.et_userName).getText().toString().trim();
		// 判断手机号是否为空或手机号是否合法
		if ("".equals(userPhone) || !PhoneUtil.isPhoneNum(userPhone)) {
			return 1;
		}
		// 判断输入密码和确认密码是否为空
		if ("".equals(pwd) || "".equals(cpwd))
			return 2;
		// 两次密码输入不一致
		if (!pwd.equals(cpwd))
			return 3;
		// 姓名为空
		if ("".equals(userName))
			return 4;
		return 0;
	}

	/**
	 * 提交注册信息
	 */
	public void conmmitData() {
		data = new HashMap<String, Object>();
		// Overwrites pwd with the MD5 of the untrimmed password text, so the login sent after
		// registration carries this hash rather than the text compared in isIntputCorrect.
		pwd = MD5Util.MD5String(aq.id(R.id.et_userPwd).getText().toString());
		String code = aq.id(R.id.ed_captcha).getText().toString();
		data.put("phoneNo", userPhone);
		data.put("userName", userName);
		data.put("userPassword", pwd);
		String schoolId = getString(R.string.schoolid);
		boolean isSchool ;
		// The isschool string resource decides whether the one id goes out as schoolId or as
		// onztId; any value other than "1" selects onztId.
		if(getString(R.string.isschool).equals("1")){
			isSchool = true;
		}else{
			isSchool = false;
		}
		if (isSchool)
			data.put("schoolId", schoolId);
		else
			data.put("onztId", schoolId);
		data.put("cityId", 1);
		data.put("provinceId", 1);
		data.put("code", code);
		data.put("codeId", codeId);
		// The "get" flag sends the reply to the final else branch of onAccessComplete.
		NetAccess.requestByPost(this, "https://api.example/weixiaobao/userserver/register", this, data,
				null, "get");
	}

	/**
	 * 发送验证码
	 */
	private void sendCode() {
		data = new HashMap<String, Object>();
		userPhone = aq.id(R.id.et_userPhone).getText().toString().trim();
		if ("".equals(userPhone) || !PhoneUtil.isPhoneNum(userPhone)) {
			LogUtil.showMessage(this, "请输入正确的手机号码!");
			return;
		}else{
		// The button stays disabled until the countdown reaches 0, so a second code can't be
		// requested within 60 seconds.
		aq.id(R.id.get_captcha_btn).clickable(false);
		handler = new Handler();
		time = 60;
		// Each tick lowers time and either shows the remaining seconds and reschedules itself one
		// second later, or at 0 or below re-enables the button. Starting at 60, the first tick
		// after one second shows 59, and the button comes back about 60 seconds after the click.
		Runnable timeBack = new Runnable() {
			public void run() {
				time--;
				if(time <= 0){
					handler.removeCallbacks(this);
					aq.id(R.id.get_captcha_btn).text("点击获取验证码");
					aq.id(R.id.get_captcha_btn).clickable(true);
				}else{
					aq.id(R.id.get_captcha_btn).text(time + "秒后重新获取");
					handler.postDelayed(this, 1000l);
				}
			};
		};
		handler.postDelayed(timeBack, 1000l);
		data.put("phoneNo", userPhone);
		data.put("type", 1);
		NetAccess.requestByPost(this, "https://api.example/weixiaobao/notecodeserver/sendCode", this, data,
				null, "send");
		}
	}

	/**
	 * 根据输入检查结果,提交数据
	 * 
	 * @param checkResult
	 */
	public void btn_confirm(int checkResult) {
		switch (checkResult) {
		case 0:
			conmmitData();
			return;
		case 1:
			LogUtil.showMessage(this, "请输入正确的手机号 ⊙_⊙");
			break;
		case 2:
			LogUtil.showMessage(this, "密码不能为空 ⊙_⊙");
			break;
		case 3:
			LogUtil.showMessage(this, "两次输入密码不一致 ⊙_⊙");
			break;
		case 4:
			LogUtil.showMessage(this, "用户名不能为空 ⊙_⊙");
			break;
		default:
			break;
		}
	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String falg) {
		// Dispatches on the flag given to requestByPost. A malformed or incomplete reply throws
		// JSONException, which is only printed, so no message reaches the user in that case.
		if (falg.equals("send")) {// 发送验证码
			if (object != null) {
				try {
					JSONObject jo = new JSONObject(object);
					Boolean success = jo.getBoolean("success");
					String message = jo.getString("message");
					if (success) {
						codeId = jo.getString("codeId");
						LogUtil.showMessage(this, message);
					} else {
						time = 0;
						LogUtil.showMessage(this, message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				time = 0;
				LogUtil.showMessage(this, "访问网络失败⊙﹏⊙");
			}
		}else if(falg.equals("login")){
			// the answer, or its failure, ends the wait for the login
			if (mLoginOutTimeProcess != null
					&& mLoginOutTimeProcess.isRunning) {
				mLoginOutTimeProcess.stop();
			}
			if (mLoginDialog != null && mLoginDialog.isShowing()) {
				mLoginDialog.dismiss();
			}
			if (object != null) {
				try {
					JSONObject jo = new JSONObject(object);
					Boolean isLogin = jo.getBoolean("success");
					String message = jo.getString("message");
					if (isLogin) {
						// The user data is read under the "date" key; getJSONObject throws instead
						// of returning null when the key is missing, so that case ends in the
						// catch below.
						JSONObject data = jo.getJSONObject("date");
						if(data!=null){
							JSONObject user = data.getJSONObject("user");
							String accessToken = user.getString("accessToken");
							String cityId = user.getString("cityId");
							String date = user.getString("date");
							String onztId = user.getString("onztId");
							String phoneNo = user.getString("phoneNo");
							String provinceId = user.getString("provinceId");
							String schoolId = user.getString("schoolId");
							String userId = user.getString("userId");
							String userName = user.getString("userName");
							String userPic = user.getString("userPic");
							String userType = user.getString("userType");
							// These values feed SplashActivity: isAutoLogin sends it straight to
							// MainActivity, and account and password are read there to log the
							// service in.
							PreferenceUtils.setPrefString(this,
									"MySchool", "示例大学");
							PreferenceUtils.setPrefString(this,
									"accessToken", accessToken);
							PreferenceUtils.setPrefString(this,
									"cityId", cityId);
							PreferenceUtils.setPrefString(this,
									"date", date);
							PreferenceUtils.setPrefString(this,
									"onztId", onztId);
							PreferenceUtils.setPrefString(this,
									"schoolId", schoolId);
							PreferenceUtils.setPrefString(this,
									"userId", userId);
							PreferenceUtils.setPrefString(this,
									"userName", userName);
							PreferenceUtils.setPrefString(this,
									"userPic", userPic);
							PreferenceUtils.setPrefString(this,
									"phoneNo", phoneNo);
							PreferenceUtils.setPrefString(this,
									"provinceId", provinceId);
							PreferenceUtils.setPrefString(this,
									"userType", userType);
							PreferenceUtils.setPrefString(this,
									"account", userPhone);
							PreferenceUtils.setPrefString(this,
									"password", aq.id(R.id.et_userPwd).getText().toString().trim());
							PreferenceUtils.setPrefBoolean(this,
									"isAutoLogin", true);
						}
						createDialog();
						L.i("login", message);
					} else {

						LogUtil.showMessage(this, message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				T.showShort(this, R.string.timeout_try_again);
			}
		}
		
		else {
			// Registration reply ("get" flag). On success it shows the login dialog, starts the
			// 3-second watcher and posts a login with the phone and the hashed pwd from
			// conmmitData; the "login" branch stops the watcher and closes the dialog again.
			if (object != null) {
				try {
					JSONObject jo = new JSONObject(object);
					Boolean success = jo.getBoolean("success");
					String message = jo.getString("message");
					if (success) {
						LogUtil.showMessage(this, message);
						if (mLoginOutTimeProcess != null
								&& !mLoginOutTimeProcess.isRunning) {
							mLoginOutTimeProcess.start();
						}
						if (mLoginDialog != null && !mLoginDialog.isShowing()) {
							mLoginDialog.show();
						}
						data = new HashMap<String, Object>();
						data.put("phoneNo", userPhone);
						data.put("userPassword", pwd);
						NetAccess.requestByPost(this,"https://api.example/weixiaobao/userserver/login", this, data,
								null, "login");

					} else {
						LogUtil.showMessage(this, message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				LogUtil.showMessage(this, "访问网络失败⊙﹏⊙");
			}
		}
	}

	/**
	 * 显示注册成功的提示信息
	 */
	private void createDialog() {
		// Quick login calls startMain; identity verification opens AuthenticaitonActivity, passing
		// the phone as userName and the trimmed password as pwd, and closes this screen.
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("\t\t恭喜您注册成功!\n\t如果是老师可进行身份认证学生不需要认证,可直接登录.");
		builder.setPositiveButton("快速登录",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startMain();
					}
				});
		builder.setNegativeButton("身份认证",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 跳到身份认证页面
						Intent intent = new Intent(Register.this,
								AuthenticaitonActivity.class);
						intent.putExtra("userName", userPhone);
						intent.putExtra("pwd", aq.id(R.id.et_userPwd).getText()
								.toString().trim());
						startActivity(intent);
						finish();
					}
				});
		builder.create().show();
	}

	/**
	 * 快速登录
	 */
	private void startMain() {
		// Logs in through the service held by LoginActivity when it exists and isn't yet
		// authenticated, then checks again. Only an authenticated service leads to closing the
		// dialog, stopping and dropping the watcher and opening MainActivity. Otherwise this
		// screen stays as it is.
		if (LoginActivity.wxService != null
				&& !LoginActivity.wxService.isAuthenticated()) {
			LoginActivity.wxService.Login(userPhone, aq.id(R.id.et_userPwd)
					.getText().toString());
		}
		if (LoginActivity.wxService != null && LoginActivity.wxService.isAuthenticated()) {
			if (mLoginDialog != null && mLoginDialog.isShowing()) {
				mLoginDialog.dismiss();
			}
			if (mLoginOutTimeProcess != null && mLoginOutTimeProcess.isRunning) {
				mLoginOutTimeProcess.stop();
				mLoginOutTimeProcess = null;
			}
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
	}

	/**
	 * Timeout watcher: a background thread checks the clock every 10 ms while isRunning. Once more
	 * than 3000 ms have passed since start, it sends LOGIN_OUT_TIME to mHandler, whose handling
	 * calls stop. stop only clears the flag, and the thread leaves its loop on its next check.
	 */
	class ConnectionOutTimeProcess implements Runnable {
		public boolean isRunning = false;
		private Thread thread = null;
		private long startTime = 0L;

		public void start() {
			thread = new Thread(this);
			// Set before the thread starts so that the loop in run doesn't end at once.
			isRunning = true;
			startTime = System.currentTimeMillis();
			thread.start();
		}

		public void stop() {
			isRunning = false;
			thread = null;
			startTime = 0L;
		}

		public void run() {
			while (isRunning) {
				long endTime = System.currentTimeMillis();
				if (endTime - startTime > 3000) {
					mHandler.sendEmptyMessage(LOGIN_OUT_TIME);
				}
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
			}
		}
	}
}
