/*
 * Reports the active network as NONE, WIFI or MOBILE. No manager, no active network or one not yet
 * connected all count as NONE.
 */
package com.lordevex.wx.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 当前网络：0 无网络，1 WIFI，2 移动网络（及其它连接）。
 */
public class myNetUtil {
	public static final int NONE = 0;
	public static final int WIFI = 1;
	public static final int MOBILE = 2;

	public static int getNetworkState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NONE;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return WIFI;
		}
		// Any other connected type, such as Ethernet, also reports MOBILE.
		return MOBILE;
	}
}
