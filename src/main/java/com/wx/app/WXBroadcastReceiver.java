/*
 * Passes every received broadcast to all handlers in the static list by calling onNetChange from
 * onReceive.
 */
package com.wx.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * 网络变化广播：网络连接改变时通知所有登记的 EventHandler
 */
public class WXBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Shared and unsynchronized; callers add and remove themselves, and changing the list during
	 * onReceive's loop throws ConcurrentModificationException.
	 */
	public static ArrayList<EventHandler> mListeners = new ArrayList<EventHandler>();

	@Override
	public void onReceive(Context context, Intent intent) {
		for (EventHandler handler : mListeners) {
			handler.onNetChange();
		}
	}

	public static interface EventHandler {

		public void onNetChange();
	}
}
