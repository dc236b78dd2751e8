/*
 * Reports connectivity as any myNetUtil network state other than NONE.
 */
package com.lordevex.network;

import android.content.Context;

import com.lordevex.wx.utils.myNetUtil;

/**
 * 网络判断。
 */
public class NetWorkHelper {
	/**
	 * WIFI 或移动网络有一个已连上即为 true。
	 */
	public static boolean isWifiandMobileNet(Context context) {
		return myNetUtil.getNetworkState(context) != myNetUtil.NONE;
	}
}
