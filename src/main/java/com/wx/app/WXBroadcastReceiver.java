package com.wx.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.lordevex.wx.utils.L;

import java.util.ArrayList;

/**
 * 网络变化广播：网络连接改变时通知所有登记的 EventHandler
 */
public class WXBroadcastReceiver extends BroadcastReceiver {

	public static ArrayList<EventHandler> mListeners = new ArrayList<EventHandler>();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
			return;
		}
		L.i(WXBroadcastReceiver.class, "network changed, listeners: " + mListeners.size());
		// a listener may remove itself while it is told, so a copy is walked
		for (EventHandler handler : new ArrayList<EventHandler>(mListeners)) {
			handler.onNetChange();
		}
	}

	public static interface EventHandler {

		public void onNetChange();
	}
}
