/*
 * Shows one row per conversation from the provider's RECENT_URI cursor. Whenever the cursor's data
 * changes, onContentChanged calls requery. Names and avatars come from profile, which picks local
 * tables by the jid's suffix. Results are cached in mProfiles until the next requery. Each row's
 * delete button removes that conversation's history through the content resolver.
 */
package com.lordevex.wx.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.utils.L;
import com.lordevex.wx.utils.TimeUtil;
import com.lordevex.wx.utils.XMPPHelper;
import com.wx.app.WXApp;
import com.wx.db.ChatProvider;
import com.wx.db.ChatProvider.ChatConstants;
import com.wx.db.MydbHelp;
import com.wx.smack.ChatTypeConstants;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 最近会话列表：每个会话最新的一条消息，按时间倒序。会话的名字和头像取自本地资料库
 * （群、学校、机构、联系人、群成员），没有时显示对方的号码。
 */
public class RecentChatAdapter extends CursorAdapter {

	private ContentResolver mContentResolver;
	private LayoutInflater mInflater;
	/** jid -> {名字, 头像} */
	private Map<String, String[]> mProfiles = new HashMap<String, String[]>();

	public RecentChatAdapter(Context context) {
		// Starts with no cursor, so requery must run before any rows appear.
		// FLAG_REGISTER_CONTENT_OBSERVER makes CursorAdapter call onContentChanged when the
		// cursor's data changes.
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
		mContentResolver = context.getContentResolver();
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * 重新读取最近会话
	 */
	public void requery() {
		Cursor cursor = mContentResolver.query(ChatProvider.RECENT_URI, null, null, null, null);
		// The profile cache is cleared on every requery, so changed names or avatars in the local
		// tables appear on the next reload.
		mProfiles.clear();
		changeCursor(cursor);
	}

	@Override
	protected void onContentChanged() {
		// 聊天记录变了（收发、删除、已读）
		requery();
	}

	/**
	 * 删除与 jid 的全部聊天记录
	 */
	public static void removeChatHistory(String jid) {
		L.i(RecentChatAdapter.class, "removeChatHistory " + jid);
		WXApp.getInstance().getContentResolver().delete(ChatProvider.CONTENT_URI,
				ChatConstants.JID + " = ?", new String[] { jid.toLowerCase(Locale.US) });
	}

	public String getTitle(int position) {
		return profileAt(position)[0];
	}

	public String getPic(int position) {
		return profileAt(position)[1];
	}

	private String[] profileAt(int position) {
		Cursor cursor = getCursor();
		// Moves the adapter's shared cursor, so calling this changes the cursor's current row.
		cursor.moveToPosition(position);
		return profile(cursor.getString(cursor.getColumnIndex(ChatConstants.JID)));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.item_recent_chat, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final String jid = cursor.getString(cursor.getColumnIndex(ChatConstants.JID));
		String message = cursor.getString(cursor.getColumnIndex(ChatConstants.MESSAGE));
		int bodyType = cursor.getInt(cursor.getColumnIndex(ChatConstants.BODY_TYPE));
		long date = cursor.getLong(cursor.getColumnIndex(ChatConstants.DATE));
		int unread = cursor.getInt(cursor.getColumnIndex(ChatConstants.UNREAD));
		String[] profile = profile(jid);

		AQuery aq = new AQuery(view);
		aq.id(R.id.recent_name).text(profile[0]);
		aq.id(R.id.recent_time).text(TimeUtil.getChatTime(date));
		aq.id(R.id.recent_message).text(preview(message, bodyType));
		// Counts above 99 show as 99+, and zero hides the badge.
		if (unread > 0) {
			aq.id(R.id.recent_unread).text(unread > 99 ? "99+" : String.valueOf(unread)).visible();
		} else {
			aq.id(R.id.recent_unread).gone();
		}
		// profile[1] is never null (profile defaults it to ""), so only avatars starting with http
		// load from the network; all others show icon_dafaul.
		if (profile[1].startsWith("http")) {
			aq.id(R.id.recent_icon).image(profile[1], true, true, 0, R.drawable.icon_dafaul);
		} else {
			aq.id(R.id.recent_icon).image(R.drawable.icon_dafaul);
		}
		aq.id(R.id.recent_del_btn).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeChatHistory(jid);
			}
		});
	}

	private CharSequence preview(String message, int bodyType) {
		// A null message gives an empty preview whatever its type. Voice, image and JSON messages
		// show a fixed label, HTML is reduced to plain text, and anything else is converted by
		// XMPPHelper.
		if (message == null) {
			return "";
		}
		switch (bodyType) {
		case ChatTypeConstants.MESSAGE_VOICE:
			return "[语音]";
		case ChatTypeConstants.MESSAGE_IMG:
			return "[图片]";
		case ChatTypeConstants.MESSAGE_JSON:
			return "[图文消息]";
		case ChatTypeConstants.MESSAGE_HTML:
			return Html.fromHtml(message).toString();
		default:
			return XMPPHelper.convertNormalStringToSpannableString(mContext, message, true);
		}
	}

	/**
	 * 会话 jid 的 {名字, 头像}
	 */
	private String[] profile(String jid) {
		String[] profile = mProfiles.get(jid);
		if (profile != null) {
			return profile;
		}
		// The default name is the result of XMPPHelper.splitJidAndServer(jid) and the avatar is
		// empty. A lookup hit overrides the name only when non-empty and always sets the avatar,
		// with null becoming "".
		profile = new String[] { XMPPHelper.splitJidAndServer(jid), "" };
		MydbHelp help = new MydbHelp(mContext);
		try {
			SQLiteDatabase db = help.getWritableDatabase();
			String[] found;
			// The jid suffix picks the table: group, school and onzt jids use their own tables.
			// Any other jid is a person, looked up first in solo and then in each group's member
			// table.
			if (jid.endsWith(ChatTypeConstants.FLOCK)) {
				found = lookup(db, MydbHelp.allGroupTable(mContext), jid);
			} else if (jid.endsWith(ChatTypeConstants.SCHOOL)) {
				found = lookup(db, "school", jid);
			} else if (jid.endsWith(ChatTypeConstants.ONZT)) {
				found = lookup(db, "onzt", jid);
			} else {
				found = lookup(db, "solo", jid);
				if (found == null) {
					found = lookupInFlocks(db, jid);
				}
			}
			if (found != null) {
				if (!TextUtils.isEmpty(found[0])) {
					profile[0] = found[0];
				}
				profile[1] = found[1] == null ? "" : found[1];
			}
		} finally {
			help.close();
		}
		// A fallback profile is cached too, so a missed lookup is not retried until requery clears
		// mProfiles.
		mProfiles.put(jid, profile);
		return profile;
	}

	/**
	 * Returns {name, pic} of the first row whose jid matches, or null when none matches or the
	 * query itself fails.
	 */
	private static String[] lookup(SQLiteDatabase db, String table, String jid) {
		Cursor c;
		try {
			c = db.query(table, new String[] { "name", "pic" }, "jid = ?",
					new String[] { jid }, null, null, null);
		} catch (Exception e) {
			// 群成员表不一定存在
			return null;
		}
		try {
			return c.moveToFirst() ? new String[] { c.getString(0), c.getString(1) } : null;
		} finally {
			c.close();
		}
	}

	/**
	 * 在自己各群的成员表 group&lt;flockId&gt; 里找这个人
	 */
	private String[] lookupInFlocks(SQLiteDatabase db, String jid) {
		// Groups are scanned in table order, and the first member table holding the jid wins.
		Cursor flocks = db.query(MydbHelp.allGroupTable(mContext), new String[] { "jid" },
				null, null, null, null, null);
		try {
			while (flocks.moveToNext()) {
				String flockId = XMPPHelper.splitJidAndServer(flocks.getString(0));
				String[] found = lookup(db, "group" + flockId, jid);
				if (found != null) {
					return found;
				}
			}
		} finally {
			flocks.close();
		}
		return null;
	}
}
