/*
 * Callback a main screen implements to refresh its unread-message count.
 */
package com.lordevex.wx.service;

/**
 * 主界面回调：未读消息数可能变化时调用
 */
public interface MainActivityCallback {

	public void unReadChanged();
}
