/*
 * Posts one status-bar notification per chat conversation for subclasses, and each one opens
 * MainActivity when tapped. onCreate must run first, because it fetches the NotificationManager.
 * On Android O and later it also registers the channel that notifyClient builds against.
 * notifyClient and clearNotification share the jid-to-id map, so a conversation keeps replacing
 * one notification until it is cleared.
 */
package com.lordevex.wx.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lordevex.copycatwx.R;
import com.lordevex.wx.main.activiy.MainActivity;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.TimeUtil;
import com.lordevex.wx.utils.XMPPHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 后台服务的基类：新消息通知（每个会话一条，点开进主界面）
 */
public abstract class BaseService extends Service {

	/**
	 * 前台服务通知的编号；会话通知从它之后编号
	 */
	public static final int SERVICE_NOTIFICATION = 1;

	/**
	 * Channel id used both when the channel is registered and when notifications are built on O
	 * and later.
	 */
	protected static final String NOTIFICATION_CHANNEL = "wx_message";

	private NotificationManager mNotificationManager;
	/** 会话 jid -> 通知编号 */
	private Map<String, Integer> mNotificationIds = new HashMap<String, Integer>();
	/**
	 * Holds the last id handed out. It starts at SERVICE_NOTIFICATION and is pre-incremented, so
	 * the first conversation gets 2 and none ever reuses the foreground notification's 1.
	 */
	private int mLastNotificationId = SERVICE_NOTIFICATION;

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mNotificationManager.createNotificationChannel(new NotificationChannel(
					NOTIFICATION_CHANNEL, "消息", NotificationManager.IMPORTANCE_DEFAULT));
		}
	}

	/**
	 * 为会话 fromJid 发出（或更新）新消息通知
	 *
	 * @param showNotification false 时（该会话的聊天界面开着）不发通知
	 */
	protected void notifyClient(String fromJid, String title, String message,
			boolean showNotification) {
		if (!showNotification) {
			return;
		}
		// A conversation already shown keeps its id, so its notification is replaced rather than
		// stacked; for example, two messages from one jid both post under id 2.
		Integer id = mNotificationIds.get(fromJid);
		if (id == null) {
			id = ++mLastNotificationId;
			mNotificationIds.put(fromJid, id);
		}
		// The text prefix is the user part of the jid; for example, "1380000@localhost/WX" with
		// "hello" shows "1380000: hello".
		String who = XMPPHelper.splitJidAndServer(fromJid);
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The notification id is also the request code, so each conversation gets its own
		// PendingIntent instead of all sharing one that FLAG_UPDATE_CURRENT would overwrite.
		PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// 新消息提醒的震动（SettingRemind 的 vibration_list），与铃声一样受提醒时段限制
		int defaults = Notification.DEFAULT_LIGHTS;
		// Lights are always on. Vibration needs the setting, which defaults to on, and also needs
		// TimeUtil.canDo to allow it at this hour.
		if (PreferenceUtils.getPrefBoolean(this, "vibration_list", true) && TimeUtil.canDo(this)) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(this, NOTIFICATION_CHANNEL)
				: new Notification.Builder(this);
		Notification notification = builder.setSmallIcon(R.drawable.login_default_avatar)
				.setTicker(who + ": " + message).setContentTitle(title)
				.setContentText(who + ": " + message).setContentIntent(contentIntent)
				.setAutoCancel(true).setWhen(System.currentTimeMillis())
				.setDefaults(defaults).build();
		// Auto-cancel removes the notification on tap, but the map keeps its id, so the next
		// message from that jid reuses the same id.
		mNotificationManager.notify(id, notification);
	}

	/**
	 * 清除会话 jid 的新消息通知
	 */
	protected void clearNotification(String jid) {
		// Removing the mapping means the next message from this jid gets a fresh, higher id; for
		// example, with 2 and 3 taken, clearing and then notifying again gives 4.
		Integer id = mNotificationIds.remove(jid);
		if (id != null) {
			mNotificationManager.cancel(id);
		}
	}
}
