package com.lordevex.wx.service;

/**
 * 连接状态回调：WXService 在连接状态变化时调用（主线程）
 */
public interface IConnectionStatusCallback {

	/**
	 * @param connectedState WXService.CONNECTED, DISCONNECTED or CONNECTING
	 * @param reason 断开的原因，连接成功或连接中时为空串
	 */
	public void connectionStatusChanged(int connectedState, String reason);
}
