/*
 * Counts mobile data use. getCurrent reads the device's total mobile bytes received and sent, in
 * KB. saveLLTJ adds an amount to the running total kept in the "flow_lltj" preference, and reSet
 * sets that total back to zero.
 */
package com.lordevex.wx.utils;

import android.content.Context;
import android.net.TrafficStats;
import android.util.Log;

public class LLUtil {

	public static long getCurrentLLTJ(Context context) {

		long cur = PreferenceUtils.getPrefInt(context, "flow_lltj", 0);
		Log.i("llutil", "getCurrentLLTJ-->" + cur);
		return cur;
	}

	// 字节转kb
	public static long getCurrent(Context context) {
		// Integer division truncates, so 3,500 bytes gives 3.
		long cur = (TrafficStats.getMobileRxBytes() + TrafficStats
				.getMobileTxBytes()) / 1024;
		Log.i("llutil", "getCurrent-->" + cur);
		return cur;
	}

	public static void saveLLTJ(Context context, int i) {
		Log.i("llutil", "save-->" + i + ";Total-->"
				+ ((int) (i + getCurrentLLTJ(context))));
		// The stored total is read again here, and the sum is cast to int before saving.
		PreferenceUtils.setPrefInt(context, "flow_lltj",
				(int) (i + getCurrentLLTJ(context)));
	}

	public static void reSet(Context context) {
		PreferenceUtils.setPrefInt(context, "flow_lltj", 0);
		PreferenceUtils.setPrefBoolean(context, "flow_again", true);
	}

}
