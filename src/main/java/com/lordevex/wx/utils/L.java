/*
 * Sends all logging through android.util.Log, under the fixed tag "WX", the caller's tag or the
 * class's simple name. Setting the public isDebug to false silences every method at once.
 */
package com.lordevex.wx.utils;

import android.util.Log;

/**
 * 日志工具：统一的标签，可整体关闭。
 */
public class L {
	public static boolean isDebug = true;
	private static final String TAG = "WX";

	public static void d(String msg) {
		// String.valueOf turns a null message into "null" instead of failing.
		if (isDebug)
			Log.d(TAG, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		if (isDebug)
			Log.d(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		if (isDebug)
			Log.e(TAG, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		if (isDebug)
			Log.e(tag, String.valueOf(msg));
	}

	public static void e(Class<?> clazz, String msg) {
		if (isDebug)
			Log.e(clazz.getSimpleName(), String.valueOf(msg));
	}

	public static void i(String msg) {
		if (isDebug)
			Log.i(TAG, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (isDebug)
			Log.i(tag, String.valueOf(msg));
	}

	public static void i(Class<?> clazz, String msg) {
		if (isDebug)
			Log.i(clazz.getSimpleName(), String.valueOf(msg));
	}

	public static void v(String msg) {
		if (isDebug)
			Log.v(TAG, String.valueOf(msg));
	}
}
