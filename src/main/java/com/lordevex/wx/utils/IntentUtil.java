/*
 * Starts activities with string extras and slide animations. Both start_activity overloads copy
 * each name/value pair into an extra. The first always slides left, and the second picks its
 * animation from an ioStyle code that matches the static constants. The two startChatActivity
 * overloads open ChatActivity with the JID as the intent data and the chat and body types as
 * extras.
 */
package com.lordevex.wx.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lordevex.copycatwx.R;
import com.lordevex.wx.message.activity.ChatActivity;

import org.apache.http.message.BasicNameValuePair;

public class IntentUtil {
	/**
	 * The ioStyle values are 1 to 4, and they match the cases of the switch below.
	 */
	public static int LiRo = 1;// 左侧进入，左侧退出
	public static int bibo = 2;// 底部进入，底部退出
	public static int bito = 3;// 底部进入，顶部退出
	public static int tito = 4;// 顶部进入，顶部退出

	public static void start_activity(Activity activity, Class<?> cl,
			BasicNameValuePair... name) {
		L.d("startActiviy:" + cl.getName());
		Intent intent = new Intent();
		intent.setClass(activity, cl);
		// Calling with no pairs passes an empty array, so this check only matters when null is
		// passed on purpose.
		if (name != null) {
			for (int i = 0; i < name.length; i++) {

				// If two pairs share a name, the later one replaces the earlier extra.
				intent.putExtra(name[i].getName(), name[i].getValue());
			}
		}

		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}

	// 跳转
	public static void start_activity(Activity activity, Class<?> cl,
			int ioStyle, BasicNameValuePair... name) {

		Intent intent = new Intent();
		intent.setClass(activity, cl);
		if (name != null) {
			for (int i = 0; i < name.length; i++) {

				intent.putExtra(name[i].getName(), name[i].getValue());
			}
		}

		activity.startActivity(intent);
		// Any other code, for example 0 or 5, falls to default and keeps the system transition.
		switch (ioStyle) {
		case 1:
			activity.overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		case 2:
			activity.overridePendingTransition(R.anim.push_bottom_in,
					R.anim.push_bottom_out);
			break;
		case 3:
			activity.overridePendingTransition(R.anim.push_bottom_in,
					R.anim.push_top_out);
			break;
		case 4:
			activity.overridePendingTransition(R.anim.push_top_in,
					R.anim.push_top_out);
			break;
		default:
			break;
		}

	}

	public static void startChatActivity(Activity activity, String userJid,
			String title, String Headpic, int ChatType, int BodyType, String fuserId) {
		Intent chatIntent = new Intent(activity, ChatActivity.class);// 聊天
		L.i("jid", userJid);
		// The JID becomes the intent data, which identifies the conversation.
		Uri userNameUri = Uri.parse(userJid);
		chatIntent.putExtra("chat_type", ChatType);
		chatIntent.putExtra("body_type", BodyType);
		chatIntent.setData(userNameUri);

		chatIntent.putExtra("pic", Headpic);
		chatIntent.putExtra("fuserId", fuserId);
		chatIntent.putExtra("title", title);
		activity.startActivity(chatIntent);

	}

	/**
	 * This overload sends no "pic" or "fuserId" extras.
	 */
	public static void startChatActivity(Activity activity, String userJid,
			String title, int ChatType, int BodyType) {
		Intent chatIntent = new Intent(activity, ChatActivity.class);// 聊天
		L.i("jid", userJid);
		Uri userNameUri = Uri.parse(userJid);
		chatIntent.putExtra("chat_type", ChatType);
		chatIntent.putExtra("body_type", BodyType);
		chatIntent.setData(userNameUri);// Uri标识该会话的地址
		chatIntent.putExtra("title", title);
		activity.startActivity(chatIntent);

	}

}
