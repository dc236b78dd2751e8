/*
 * Stores chat messages in one SQLite table per user and serves them through a ContentProvider.
 * setTable changes the static TABLE_NAME that every later query, insert, update and delete uses,
 * and db() creates that table the first time this instance touches it. Plain URIs read rows, with
 * an optional _id taken from the second path segment. The recent URI returns the latest row of
 * each conversation with an unread count. Every write that changes rows notifies CONTENT_URI,
 * which is also the notification URI of every returned cursor.
 */
package com.wx.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.lordevex.wx.utils.L;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 聊天记录。每个用户（手机号）一张表 TABLE_NAME，由 setTable 切换；所有读写都落在当前用户的表上。
 * <ul>
 * <li>content://com.wx.provider.Chats/chats：全部记录</li>
 * <li>.../chats/&lt;_id&gt;：一条记录（第一段路径不论写什么都指当前用户的表）</li>
 * <li>.../recent：每个会话最新的一条，按时间倒序，另带该会话的未读数 unread</li>
 * </ul>
 */
public class ChatProvider extends ContentProvider {

	public static final String AUTHORITY = "com.wx.provider.Chats";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/chats");

	public static final Uri RECENT_URI = Uri.parse("content://" + AUTHORITY + "/recent");

	/**
	 * 当前用户的表名
	 */
	public static String TABLE_NAME = "chats";

	private static final String DATABASE_NAME = "chat.db";
	private static final int DATABASE_VERSION = 1;

	private ChatDatabaseHelper mHelper;
	/** 本实例已确认存在的表 */
	private final Set<String> mCreatedTables = new HashSet<String>();

	/**
	 * 列名（与 ChatActivity 的 PROJECTION_FROM 一致）
	 */
	public static final class ChatConstants implements BaseColumns {
		/** 毫秒时间 */
		public static final String DATE = "date";
		/** ChatTypeConstants.CHATTYPE_* */
		public static final String CHAT_TYPE = "chat_tpye";
		/** ChatTypeConstants.MESSAGE_* */
		public static final String BODY_TYPE = "body_tpye";
		/** 1 自己发的，0 收到的 */
		public static final String FROM_ME = "from_me";
		/** 发消息的人（手机号）；群消息里是群成员 */
		public static final String USER_ID = "user_id";
		/** 会话对方：单聊 &lt;手机号&gt;@localhost，群 &lt;flockId&gt;@flock.localhost */
		public static final String JID = "jid";
		/** 语音是否听过 */
		public static final String VOICE_READ = "vread";
		/**
		 * For own images the local path, for own voice clips seconds@path; received messages keep
		 * the raw body.
		 */
		public static final String MESSAGE = "message";
		/** 收到的消息是否已读（自己发的恒为 1） */
		public static final String READ = "read";
		/** 离线时待发送的消息正文，发出后清空 */
		public static final String PENDING_BODY = "pending_body";
		/** 群消息的 stanza-id（XEP-0359，群房间给的编号），用来认出重复收到的群历史 */
		public static final String STANZA_ID = "stanza_id";
		/** recent 查询里的该会话未读数 */
		public static final String UNREAD = "unread";
	}

	/**
	 * 切换到手机号 phoneNo 的聊天表（db() 在第一次用到时建表）
	 */
	public static void setTable(String phoneNo, Context context) {
		// Notifying CONTENT_URI makes open cursors requery, now against the new table.
		TABLE_NAME = "chats" + phoneNo;
		context.getContentResolver().notifyChange(CONTENT_URI, null);
		L.i(ChatProvider.class, "chat table: " + TABLE_NAME);
	}

	private static void createTable(SQLiteDatabase db, String table) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " ("
				+ ChatConstants._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ ChatConstants.DATE + " INTEGER, "
				+ ChatConstants.CHAT_TYPE + " INTEGER, "
				+ ChatConstants.BODY_TYPE + " INTEGER, "
				+ ChatConstants.FROM_ME + " INTEGER, "
				+ ChatConstants.USER_ID + " TEXT, "
				+ ChatConstants.JID + " TEXT, "
				+ ChatConstants.VOICE_READ + " INTEGER DEFAULT 0, "
				+ ChatConstants.MESSAGE + " TEXT, "
				+ ChatConstants.READ + " INTEGER DEFAULT 0, "
				+ ChatConstants.PENDING_BODY + " TEXT, "
				+ ChatConstants.STANZA_ID + " TEXT)");
	}

	private synchronized SQLiteDatabase db() {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// A table is created at most once per instance, and CREATE TABLE IF NOT EXISTS makes a
		// repeat across instances harmless.
		String table = TABLE_NAME;
		if (!mCreatedTables.contains(table)) {
			createTable(db, table);
			mCreatedTables.add(table);
		}
		return db;
	}

	/**
	 * .../&lt;任意&gt;/&lt;_id&gt; 时把 _id 条件并进 selection
	 */
	private static String withRowId(Uri uri, String selection) {
		List<String> segments = uri.getPathSegments();
		// Only a numeric second segment becomes an _id filter: chats/42 with selection read=0
		// yields _id=42 AND (read=0), while chats/abc keeps the selection unchanged.
		if (segments.size() < 2 || !TextUtils.isDigitsOnly(segments.get(1))) {
			return selection;
		}
		String byId = ChatConstants._ID + "=" + Long.parseLong(segments.get(1));
		return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
	}

	private static boolean isRecent(Uri uri) {
		List<String> segments = uri.getPathSegments();
		// Only the exact single segment recent matches; recent/5 is treated as an ordinary row
		// URI.
		return segments.size() == 1 && "recent".equals(segments.get(0));
	}

	@Override
	public boolean onCreate() {
		mHelper = new ChatDatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Two or more segments count as a single row.
		return uri.getPathSegments().size() >= 2 ? "vnd.android.cursor.item/vnd.wx.chat"
				: "vnd.android.cursor.dir/vnd.wx.chat";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = db();
		Cursor cursor;
		if (isRecent(uri)) {
			// For every row c, the inner query picks the row of the same jid with the newest date,
			// with ties going to the larger _id; c is returned only when that row is c itself. The
			// projection, selection, arguments and sort order passed in are ignored here.
			String t = TABLE_NAME;
			// 每个会话时间最新的一条，外加该会话里收到而未读的条数
			cursor = db.rawQuery("SELECT c.*, (SELECT COUNT(*) FROM " + t + " u WHERE u."
					+ ChatConstants.JID + " = c." + ChatConstants.JID + " AND u."
					+ ChatConstants.FROM_ME + " = 0 AND u." + ChatConstants.READ + " = 0) AS "
					+ ChatConstants.UNREAD + " FROM " + t + " c WHERE c." + ChatConstants._ID
					+ " = (SELECT l." + ChatConstants._ID + " FROM " + t + " l WHERE l."
					+ ChatConstants.JID + " = c." + ChatConstants.JID + " ORDER BY l."
					+ ChatConstants.DATE + " DESC, l." + ChatConstants._ID + " DESC LIMIT 1) ORDER BY c."
					+ ChatConstants.DATE + " DESC", null);
		} else {
			// The default order is oldest first, with _id breaking ties between equal dates.
			cursor = db.query(TABLE_NAME, projection, withRowId(uri, selection), selectionArgs,
					null, null, sortOrder == null ? ChatConstants.DATE + " ASC, "
							+ ChatConstants._ID + " ASC" : sortOrder);
		}
		// recent cursors also watch CONTENT_URI, because writes only notify that URI.
		cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The uri is ignored; the row always goes into the current table, and the returned URI
		// carries the new _id.
		long id = db().insert(TABLE_NAME, null, values);
		notifyChange();
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = db().update(TABLE_NAME, values, withRowId(uri, selection), selectionArgs);
		// No notification is sent when nothing matched, so observers do not requery for nothing.
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = db().delete(TABLE_NAME, withRowId(uri, selection), selectionArgs);
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
	}

	private static class ChatDatabaseHelper extends SQLiteOpenHelper {

		ChatDatabaseHelper(Context context) {
			// Version 1 with no tables of its own; per-user tables come from db().
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// 表按用户在 setTable / 首次读写时建
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
