/*
 * Shows the message as a short toast and logs it under "LogUtil".
 */
package com.lordevex.wx.utils;

import android.content.Context;

/**
 * 给用户的提示：弹出短提示并记一条日志。
 */
public class LogUtil {
	public static void showMessage(Context context, String message) {
		L.i("LogUtil", message);
		T.showShort(context, message);
	}
}
