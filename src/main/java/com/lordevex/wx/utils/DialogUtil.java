/*
 * Builds the app's stock dialogs and reads the screen size in pixels. The dialogs are returned
 * unshown, so the caller shows and dismisses them.
 */
package com.lordevex.wx.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 常用对话框与屏幕尺寸。
 */
public class DialogUtil {

	/**
	 * 登录/注册时的等待框。
	 */
	public static Dialog getLoginDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage("登录中...");
		dialog.setIndeterminate(true);
		// The back key cancels the wait, but touches outside it do not.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * 显示一段介绍文字的对话框，如“学校简介”。
	 */
	public static Dialog getMyDialog(Context context, String content, String title) {
		// A null click listener still closes the dialog when 确定 is pressed.
		return new AlertDialog.Builder(context).setTitle(title).setMessage(content)
				.setPositiveButton("确定", null).create();
	}

	public static int getScreenWidth(Context context) {
		// Sizes come from the current display metrics, so width and height swap with orientation.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	public static int getScreenHeight(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}
}
