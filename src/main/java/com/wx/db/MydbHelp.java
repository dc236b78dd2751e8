/*
 * SQLiteOpenHelper for the local directory database. onCreate makes the shared tables, and every
 * writable open makes the current user's group table, whose name allGroupTable derives from the
 * stored userId.
 */
package com.wx.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lordevex.wx.utils.PreferenceUtils;

/**
 * 本地资料库：联系人、关注的学校和机构、群和群成员的名字与头像，收藏。
 * <ul>
 * <li>solo(jid, name, pic)：单聊对象（GroupMemberInfoActivity 写入）</li>
 * <li>onzt(jid, name, pic)：培训机构（TrainInfoActivity 写入）</li>
 * <li>school(_id, jid, name, pic)：关注的学校（SchoolGroupActivity 写入）</li>
 * <li>allgroup&lt;userId&gt;(jid, name, pic, isclose)：当前用户的群，isclose=1 为屏蔽群消息</li>
 * <li>group&lt;flockId&gt;：一个群的成员（ChatActivity 建表并写入）</li>
 * <li>collect&lt;account&gt;：收藏（MyCollection 建表）</li>
 * </ul>
 */
public class MydbHelp extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "wx.db";
	private static final int DATABASE_VERSION = 1;

	private final Context mContext;

	public MydbHelp(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS solo (jid TEXT PRIMARY KEY, name TEXT, pic TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS onzt (jid TEXT PRIMARY KEY, name TEXT, pic TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS school (_id INTEGER PRIMARY KEY, "
				+ "jid TEXT UNIQUE, name TEXT, pic TEXT)");
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// Done on each open because the userId, and so the table name, can change between opens; a
		// read-only handle cannot create tables.
		if (!db.isReadOnly()) {
			// 当前用户的群表：收到群消息时 WXService 会查它，可能早于任何界面建表
			db.execSQL("CREATE TABLE IF NOT EXISTS " + allGroupTable(mContext)
					+ " (jid TEXT PRIMARY KEY, name TEXT,pic TEXT, isclose INTEGER )");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Reruns onCreate; the IF NOT EXISTS clauses leave existing tables and rows untouched.
		onCreate(db);
	}

	/**
	 * 当前用户的群表名 allgroup&lt;userId&gt;
	 */
	public static String allGroupTable(Context context) {
		// With no stored userId the name is just allgroup.
		return "allgroup" + PreferenceUtils.getPrefString(context, "userId", "");
	}
}
