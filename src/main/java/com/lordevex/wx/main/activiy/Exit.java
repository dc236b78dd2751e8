/*
 * Shows one dialog-style screen in three modes, chosen from the launching intent's extras. Offline
 * mode is set by conflict or forceExit, and notice mode by isBreak or BeOutOfFlock; a plain exit
 * confirmation is shown when none of them is set. show fills the title, message and button labels
 * for the mode and records it in isOffline and isNotice. onClick reads those two flags to decide
 * what each button does, and the offline check wins if flags of both kinds are set.
 */
package com.lordevex.wx.main.activiy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.service.WXService;
import com.lordevex.wx.utils.L;
import com.lordevex.wx.utils.PreferenceUtils;
import com.wx.app.BaseLifeActivity;

/**
 * 退出提示框：用户主动退出，或服务器通知（账号在别处登录、被强制下线、群被解散、被移出群）
 */
public class Exit extends BaseLifeActivity implements View.OnClickListener {
	private AQuery aq;
	/** 账号在别处登录或被强制下线：可重新登录或退出 */
	private boolean isOffline;
	/** 群被解散或被移出群：只是通知 */
	private boolean isNotice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exit);
		aq = new AQuery(this);
		aq.id(R.id.exit_ok_btn).clicked(this);
		aq.id(R.id.exit_cancel_btn).clicked(this);
		show(getIntent());
	}

	private void show(Intent intent) {
		isOffline = intent.getBooleanExtra("conflict", false)
				|| intent.getBooleanExtra("forceExit", false);
		isNotice = intent.getBooleanExtra("isBreak", false)
				|| intent.getBooleanExtra("BeOutOfFlock", false);
		if (isOffline) {
			// conflict selects the other-device message. Otherwise forceExit must be the flag that
			// set isOffline.
			String message = intent.getBooleanExtra("conflict", false) ? "您的账号已在其他设备登录，您已被迫下线。"
					: "您已被服务器强制下线。";
			aq.id(R.id.exit_title_tv).text("下线通知");
			aq.id(R.id.exit_message_tv).text(message);
			aq.id(R.id.exit_ok_btn).text("重新登录");
			aq.id(R.id.exit_cancel_btn).text("退出").visible();
		} else if (isNotice) {
			String message = intent.getStringExtra("message");
			aq.id(R.id.exit_title_tv).text(
					intent.getBooleanExtra("isBreak", false) ? "群已解散" : "您已被移出群");
			// A missing message becomes an empty label rather than null.
			aq.id(R.id.exit_message_tv).text(message == null ? "" : message.trim());
			aq.id(R.id.exit_ok_btn).text("知道了");
			aq.id(R.id.exit_cancel_btn).gone();
		} else {
			aq.id(R.id.exit_title_tv).text("退出");
			aq.id(R.id.exit_message_tv).text("确定要退出微校吗？退出后将不再接收消息。");
			aq.id(R.id.exit_ok_btn).text("退出");
			aq.id(R.id.exit_cancel_btn).text("取消").visible();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.exit_ok_btn:
			if (isOffline) {
				reLogin();
			} else if (isNotice) {
				finish();
			} else {
				quit();
			}
			break;
		// Cancel is hidden in notice mode, so here it either quits (offline) or just closes this
		// screen (plain exit).
		case R.id.exit_cancel_btn:
			if (isOffline) {
				quit();
			} else {
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 回到登录页面，关闭其余页面
	 */
	private void reLogin() {
		// Auto-login is cleared so the login screen waits for input. The two flags start login as
		// a new task and clear the activities already in it.
		PreferenceUtils.setPrefBoolean(this, "isAutoLogin", false);
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * 退出登录，停止服务并结束程序
	 */
	private void quit() {
		L.i(Exit.class, "quit");
		// Logs out through the static service reference and then nulls it, so screens that check
		// wxService later see no session.
		if (LoginActivity.wxService != null) {
			LoginActivity.wxService.logout();
			LoginActivity.wxService = null;
		}
		stopService(new Intent(this, WXService.class));
		PreferenceUtils.setPrefBoolean(this, "isAutoLogin", false);
		ActivityManage.getInstance().exit();
	}
}
