/*
 * Owns one XMPP connection per instance, built in the constructor with a socket factory that
 * watches incoming bytes for a conflict stream error. login connects, registers listeners and
 * authenticates. It then sends presence, joins group rooms, flushes messages queued while offline,
 * and starts a timer that keeps joining rooms. Incoming messages arrive on the connection's thread
 * in receive, which either hands server notices to WXService or stores the message through
 * ChatProvider and then tells WXService. mJoinedFlocks and mLeftFlocks are shared with the timer
 * thread and guarded by the mJoinedFlocks lock; mLoggingOut and mConflict are volatile flags read
 * when the connection closes on error.
 */
package com.wx.smack;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lordevex.wx.service.WXService;
import com.lordevex.wx.utils.FileUtil;
import com.lordevex.wx.utils.L;
import com.lordevex.wx.utils.MD5Util;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.XMPPHelper;
import com.wx.db.ChatProvider;
import com.wx.db.ChatProvider.ChatConstants;
import com.wx.db.MydbHelp;
import com.wx.exception.WXException;

import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * XMPP 连接（smack 3.2.1）：登录、收发消息、群（MUC 房间）、花名册。
 * <p>
 * 账号是手机号，密码是明文密码的 MD5。单聊发往 &lt;手机号&gt;@serviceName，群聊发往
 * &lt;flockId&gt;@flock.serviceName（以手机号为昵称进入房间）。每条消息带两个属性：
 * ChatTypeConstants.ChatType（会话类型）和 ChatTypeConstants.BodyType（内容类型）。
 * <p>
 * 服务器通知：属性 chat_type 为 ChatTypeConstants.CHATTYPE_SYSMSG（"5"）的消息，正文是 JSON：
 * {"type":"breakFlock"|"BeOutOfFlock"|"forceExit", "flockId":..., "body":...}，交给 WXService
 * 的同名方法，不存为聊天记录。
 */
public class SmackImpl {

	/**
	 * XMPP 域名
	 */
	public static String serviceName = "localhost";

	private static final String RESOURCE = "WX";
	private static final String MUC_NAMESPACE = "http://jabber.org/protocol/muc";
	/**
	 * In milliseconds, applied globally through SmackConfiguration at each login.
	 */
	private static final int PACKET_TIMEOUT = 30000;
	/** 检查有没有新加入、还没进房间的群的间隔 */
	private static final long FLOCK_CHECK_PERIOD = 30 * 1000;
	private static final String SID_NAMESPACE = "urn:xmpp:sid:0";

	static {
		// Registered process-wide when the class loads, so incoming delay and stanza-id elements
		// become the Delay and StanzaId objects that delayStamp and stanzaId look for.
		ProviderManager.getInstance().addExtensionProvider("delay", "urn:xmpp:delay",
				new DelayProvider());
		ProviderManager.getInstance().addExtensionProvider("x", "jabber:x:delay",
				new DelayProvider());
		ProviderManager.getInstance().addExtensionProvider("stanza-id", SID_NAMESPACE,
				new StanzaIdProvider());
	}

	private final WXService mService;
	private final ContentResolver mContentResolver;
	/**
	 * A single connection is reused for every login of this instance.
	 */
	private final XMPPConnection mXMPPConnection;
	/**
	 * Lower-cased account, also used as the room nickname and to recognise a room echoing back the
	 * user's own messages.
	 */
	private String mAccount;
	/** 已进入的群房间（jid 小写） */
	private final Set<String> mJoinedFlocks = new HashSet<String>();
	/** 本次登录中被通知离开的群，不再进入 */
	private final Set<String> mLeftFlocks = new HashSet<String>();
	private Timer mFlockTimer;
	/**
	 * Set by logout and by a failed login, so the close they cause is not reported as a connection
	 * failure.
	 */
	private volatile boolean mLoggingOut = false;
	/** 服务器以 conflict 流错误断开（同一账号在别处登录） */
	private volatile boolean mConflict = false;

	private PacketListener mMessageListener = new PacketListener() {
		@Override
		public void processPacket(Packet packet) {
			// Every exception is caught so one bad message cannot escape into the connection's
			// listener thread.
			try {
				if (packet instanceof Message) {
					receive((Message) packet);
				}
			} catch (Exception e) {
				L.e(SmackImpl.class, "failed to handle message: " + e);
				e.printStackTrace();
			}
		}
	};

	private ConnectionListener mConnectionListener = new ConnectionListener() {
		@Override
		public void connectionClosed() {
			L.i(SmackImpl.class, "connection closed");
		}

		@Override
		public void connectionClosedOnError(Exception e) {
			L.e(SmackImpl.class, "connection closed on error: " + e);
			// The timer is stopped before the logging-out check, so in either case no rejoin runs
			// on a dead connection.
			stopFlockTimer();
			if (mLoggingOut) {
				return;
			}
			// 同一账号在别处登录时服务器发来 conflict，WXService 据此提示下线
			String reason = mConflict ? "conflict" : e.getMessage();
			// The reason falls back to WXService.DISCONNECTED_WITHOUT_WARNING when the exception
			// has no message.
			mService.postConnectionFailed(reason != null ? reason
					: WXService.DISCONNECTED_WITHOUT_WARNING);
		}

		@Override
		public void reconnectingIn(int seconds) {
		}

		@Override
		public void reconnectionSuccessful() {
		}

		@Override
		public void reconnectionFailed(Exception e) {
		}
	};

	private RosterListener mRosterListener = new RosterListener() {
		@Override
		public void entriesAdded(Collection<String> addresses) {
			// All three roster changes collapse into one rosterChanged call; presence changes are
			// ignored.
			mService.rosterChanged();
		}

		@Override
		public void entriesUpdated(Collection<String> addresses) {
			mService.rosterChanged();
		}

		@Override
		public void entriesDeleted(Collection<String> addresses) {
			mService.rosterChanged();
		}

		@Override
		public void presenceChanged(Presence presence) {
		}
	};

	public SmackImpl(WXService service) {
		mService = service;
		mContentResolver = service.getContentResolver();
		// Host and port come from system properties with local defaults, and serviceName is read
		// only here, so later changes to it do not affect this connection.
		String host = System.getProperty("wx.xmpp.host", "127.0.0.1");
		int port = Integer.getInteger("wx.xmpp.port", 5222);
		ConnectionConfiguration config = new ConnectionConfiguration(host, port, serviceName);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		// WXService 自己安排重连
		config.setReconnectionAllowed(false);
		// 登录后由 setStatusFromConfig 发出在线状态
		config.setSendPresence(false);
		config.setRosterLoadedAtLogin(true);
		// Every socket the connection opens goes through ConflictAwareSocket, which feeds
		// mConflict.
		config.setSocketFactory(new ConflictAwareSocketFactory());
		mXMPPConnection = new XMPPConnection(config);
	}

	/**
	 * 以 account 登录，密码为 password 的 MD5；成功后发在线状态、进入各群、发出离线时存下的消息
	 */
	public boolean login(String account, String password) throws WXException {
		try {
			// Set before connecting because joinFlock and receive use it; a null account becomes
			// an empty one.
			mAccount = account == null ? "" : account.toLowerCase(Locale.US);
			SmackConfiguration.setPacketReplyTimeout(PACKET_TIMEOUT);
			mXMPPConnection.connect();
			if (!mXMPPConnection.isConnected()) {
				throw new WXException("连接服务器失败");
			}
			// Listeners are added before login so nothing that arrives right after authentication
			// is missed.
			mXMPPConnection.addConnectionListener(mConnectionListener);
			mXMPPConnection.addPacketListener(mMessageListener,
					new PacketTypeFilter(Message.class));
			// The server receives the MD5 of the password; a null password hashes the empty
			// string.
			mXMPPConnection.login(mAccount,
					MD5Util.MD5String(password == null ? "" : password), RESOURCE);
			mXMPPConnection.getRoster().addRosterListener(mRosterListener);
			// Order matters: presence goes first, then rooms, which need an authenticated
			// connection, then queued messages, whose group sends then find their rooms already
			// joined.
			setStatusFromConfig();
			joinFlocks();
			flushOfflineMessages();
			startFlockTimer();
		} catch (XMPPException e) {
			// Every failure path disconnects and sets mLoggingOut before rethrowing; an
			// XMPPException is rewrapped with its own wrapped cause, which may be null.
			disconnectAfterFailure();
			throw new WXException(e.getLocalizedMessage(), e.getWrappedThrowable());
		} catch (WXException e) {
			disconnectAfterFailure();
			throw e;
		} catch (Exception e) {
			L.e(SmackImpl.class, "login failed: " + e);
			disconnectAfterFailure();
			throw new WXException(String.valueOf(e.getLocalizedMessage()), e);
		}
		// Reports the live state after all steps; a connection lost during them yields false.
		return isAuthenticated();
	}

	private void disconnectAfterFailure() {
		// Marked first so the close caused here is not reported through connectionClosedOnError.
		mLoggingOut = true;
		stopFlockTimer();
		if (mXMPPConnection.isConnected()) {
			mXMPPConnection.disconnect();
		}
	}

	public boolean isAuthenticated() {
		return mXMPPConnection.isConnected() && mXMPPConnection.isAuthenticated();
	}

	public boolean logout() {
		mLoggingOut = true;
		stopFlockTimer();
		// Any exception returns false and skips clearing mJoinedFlocks.
		try {
			mXMPPConnection.getRoster().removeRosterListener(mRosterListener);
			mXMPPConnection.removePacketListener(mMessageListener);
			mXMPPConnection.removeConnectionListener(mConnectionListener);
			if (mXMPPConnection.isConnected()) {
				mXMPPConnection.disconnect();
			}
		} catch (Exception e) {
			L.e(SmackImpl.class, "logout failed: " + e);
			return false;
		}
		// Cleared so the next login joins every room again; mLeftFlocks is kept.
		synchronized (mJoinedFlocks) {
			mJoinedFlocks.clear();
		}
		return true;
	}

	/**
	 * 按设置发出在线状态（statusMode: available/chat/away/xa/dnd，statusMessage）
	 */
	public void setStatusFromConfig() {
		if (!isAuthenticated()) {
			return;
		}
		Presence presence = new Presence(Presence.Type.available);
		Presence.Mode mode = Presence.Mode.available;
		try {
			// The stored text must be a Presence.Mode constant name: dnd selects that mode, and an
			// unknown value falls back to available.
			mode = Presence.Mode.valueOf(PreferenceUtils.getPrefString(mService,
					"statusMode", "available"));
		} catch (IllegalArgumentException e) {
			L.e(SmackImpl.class, "unknown status mode");
		}
		presence.setMode(mode);
		presence.setStatus(PreferenceUtils.getPrefString(mService, "statusMessage", ""));
		presence.setPriority(0);
		mXMPPConnection.sendPacket(presence);
	}

	/**
	 * 发消息并存入聊天记录；未登录时存为待发，下次登录后发出
	 */
	public void sendMessage(String user, String message, int chattype, int bodyType) {
		// While offline the message is only stored, with its body kept for flushOfflineMessages.
		if (!isAuthenticated()) {
			sendOfflineMessage(mContentResolver, user, message, chattype, bodyType);
			return;
		}
		String to = toJid(user, chattype);
		long date = System.currentTimeMillis();
		// Stored before sending, so the record exists even if sendPacket fails.
		insertOutgoing(mContentResolver, to, message, chattype, bodyType, date, false);
		send(to, message, chattype, bodyType);
	}

	/**
	 * 未登录时发的消息：存入聊天记录并记下待发正文
	 */
	public static void sendOfflineMessage(ContentResolver cr, String user, String message,
			int chattype, int bodyType) {
		// Static so code without a logged-in SmackImpl can queue messages in the current user's
		// table.
		insertOutgoing(cr, toJid(user, chattype), message, chattype, bodyType,
				System.currentTimeMillis(), true);
	}

	private static String toJid(String user, int chattype) {
		String jid = user.toLowerCase(Locale.US);
		// A full JID is kept as it is after lower-casing; a bare id gets the suffix for its chat
		// type, and unknown types are treated as single chats.
		if (jid.contains("@")) {
			return jid;
		}
		switch (chattype) {
		case ChatTypeConstants.CHATTYPE_GANK:
			return jid + ChatTypeConstants.FLOCK;
		case ChatTypeConstants.CHATTYPE_SCHOOL:
			return jid + ChatTypeConstants.SCHOOL;
		case ChatTypeConstants.CHATTYPE_ONZT:
			return jid + ChatTypeConstants.ONZT;
		default:
			return jid + "@" + ChatTypeConstants.SOLO;
		}
	}

	/**
	 * 存一条自己发的消息。图片只存本地路径（"路径@@Base64" 的前半）；语音把 Base64 存成
	 * RECORD_ROOT_PATH/&lt;date&gt;.amr，记录里存 "秒数@文件路径"
	 */
	private static void insertOutgoing(ContentResolver cr, String jid, String message,
			int chattype, int bodyType, long date, boolean pending) {
		String stored = message;
		if (bodyType == ChatTypeConstants.MESSAGE_IMG && message.contains("@@")) {
			// Image messages arrive as path@@Base64; only the path goes into the record, while a
			// pending record keeps the full text for sending.
			stored = message.substring(0, message.indexOf("@@"));
		} else if (bodyType == ChatTypeConstants.MESSAGE_VOICE && message.contains("@")) {
			// Voice messages arrive as seconds@Base64. For 3@AAAA the bytes go to
			// RECORD_ROOT_PATH/<date>.amr and the record reads 3@ followed by that path; if
			// writing fails the record keeps only 3@.
			String seconds = message.substring(0, message.indexOf('@'));
			String path = FileUtil.RECORD_ROOT_PATH + "/" + date + ".amr";
			try {
				FileUtil.createDirFile(FileUtil.RECORD_ROOT_PATH);
				FileOutputStream out = new FileOutputStream(path);
				try {
					out.write(Base64.decode(message.substring(message.indexOf('@') + 1)));
				} finally {
					out.close();
				}
				stored = seconds + "@" + path;
			} catch (Exception e) {
				L.e(SmackImpl.class, "failed to keep the voice: " + e);
				stored = seconds + "@";
			}
		}
		ContentValues values = new ContentValues();
		values.put(ChatConstants.DATE, date);
		values.put(ChatConstants.CHAT_TYPE, chattype);
		values.put(ChatConstants.BODY_TYPE, bodyType);
		// Own messages are stored as already read and already listened to, so they never count as
		// unread in the recent query.
		values.put(ChatConstants.FROM_ME, 1);
		values.put(ChatConstants.USER_ID, XMPPHelper.splitJidAndServer(jid));
		values.put(ChatConstants.JID, jid);
		values.put(ChatConstants.VOICE_READ, 1);
		values.put(ChatConstants.MESSAGE, stored);
		values.put(ChatConstants.READ, 1);
		// Only offline sends set PENDING_BODY, which is the column flushOfflineMessages selects
		// on.
		if (pending) {
			values.put(ChatConstants.PENDING_BODY, message);
		}
		cr.insert(ChatProvider.CONTENT_URI, values);
	}

	private void send(String to, String body, int chattype, int bodyType) {
		Message msg;
		if (chattype == ChatTypeConstants.CHATTYPE_GANK) {
			// A group send makes sure the room is joined and moves the room's last-activity time,
			// which narrows the history requested at the next join.
			joinFlock(to);
			markFlockActivity(to);
			msg = new Message(to, Message.Type.groupchat);
		} else {
			msg = new Message(to, Message.Type.chat);
		}
		msg.setBody(body);
		// Both types travel as integer properties; receive reads them back with instanceof
		// Integer.
		msg.setProperty(ChatTypeConstants.ChatType, chattype);
		msg.setProperty(ChatTypeConstants.BodyType, bodyType);
		mXMPPConnection.sendPacket(msg);
	}

	/**
	 * 发出离线时存下的消息
	 */
	private void flushOfflineMessages() {
		// Sends queued rows oldest first by _id and clears PENDING_BODY after each one; the record
		// keeps its original date.
		Cursor cursor = mContentResolver.query(ChatProvider.CONTENT_URI, new String[] {
				ChatConstants._ID, ChatConstants.JID, ChatConstants.CHAT_TYPE,
				ChatConstants.BODY_TYPE, ChatConstants.PENDING_BODY },
				ChatConstants.PENDING_BODY + " IS NOT NULL", null, ChatConstants._ID + " ASC");
		if (cursor == null) {
			return;
		}
		try {
			// Stops as soon as the connection drops, leaving the rest queued for the next login.
			while (cursor.moveToNext() && isAuthenticated()) {
				send(cursor.getString(1), cursor.getString(4), cursor.getInt(2),
						cursor.getInt(3));
				ContentValues values = new ContentValues();
				values.putNull(ChatConstants.PENDING_BODY);
				mContentResolver.update(ChatProvider.CONTENT_URI, values,
						ChatConstants._ID + "=?", new String[] { cursor.getString(0) });
				L.i(SmackImpl.class, "sent kept message to " + cursor.getString(1));
			}
		} finally {
			cursor.close();
		}
	}

	// ---------------------------------------------------------------- 收消息

	private void receive(Message msg) {
		// Error messages are only logged, and messages without a body are dropped.
		if (msg.getType() == Message.Type.error) {
			L.e(SmackImpl.class, "message error from " + msg.getFrom() + ": " + msg.getError());
			return;
		}
		String body = msg.getBody();
		if (body == null) {
			return;
		}
		Object chatTypeProperty = msg.getProperty(ChatTypeConstants.ChatType);
		// Compared as text so the notice is recognised whether the property arrives as a string or
		// as an integer.
		if (chatTypeProperty != null
				&& ChatTypeConstants.CHATTYPE_SYSMSG.equals(String.valueOf(chatTypeProperty))) {
			serverNotice(body);
			return;
		}
		String from = msg.getFrom() == null ? "" : msg.getFrom();
		// Everything is keyed by the lower-cased bare JID; in rooms the resource is the sender's
		// nickname.
		String bare = StringUtils.parseBareAddress(from).toLowerCase(Locale.US);
		String resource = StringUtils.parseResource(from);
		int chatType;
		String userId;
		if (msg.getType() == Message.Type.groupchat) {
			// 房间发来的主题等没有昵称；自己发的会被房间回送，发送时已存过
			if (TextUtils.isEmpty(resource) || resource.equalsIgnoreCase(mAccount)) {
				return;
			}
			// In rooms the nickname, which is the sender's account, becomes USER_ID, and receiving
			// also counts as activity for the history window.
			chatType = ChatTypeConstants.CHATTYPE_GANK;
			userId = resource;
			markFlockActivity(bare);
		} else {
			// Outside rooms the chat type comes from the property when it is an Integer, otherwise
			// from the JID suffix.
			chatType = chatTypeProperty instanceof Integer ? (Integer) chatTypeProperty
					: chatTypeOf(bare);
			userId = XMPPHelper.splitJidAndServer(bare);
		}
		Object bodyTypeProperty = msg.getProperty(ChatTypeConstants.BodyType);
		// A missing or non-integer body type counts as text.
		int bodyType = bodyTypeProperty instanceof Integer ? (Integer) bodyTypeProperty
				: ChatTypeConstants.MESSAGE_TEXT;

		Long stamp = delayStamp(msg);
		// When a delay stamp is present, it dates offline messages and room history by their send
		// time; otherwise local arrival time is used.
		long date = stamp != null ? stamp : System.currentTimeMillis();
		// 进房间时收到的群历史里可能有已经存过的（历史按秒给），按房间给的编号认出来
		String stanzaId = chatType == ChatTypeConstants.CHATTYPE_GANK ? stanzaId(msg, bare) : null;
		// Only group messages that carry a stanza-id from their own room are checked; all others
		// are always stored.
		if (stanzaId != null && isKnownStanza(bare, stanzaId)) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(ChatConstants.DATE, date);
		values.put(ChatConstants.CHAT_TYPE, chatType);
		values.put(ChatConstants.BODY_TYPE, bodyType);
		values.put(ChatConstants.FROM_ME, 0);
		values.put(ChatConstants.USER_ID, userId);
		values.put(ChatConstants.JID, bare);
		values.put(ChatConstants.VOICE_READ, 0);
		values.put(ChatConstants.MESSAGE, body);
		values.put(ChatConstants.READ, 0);
		values.put(ChatConstants.STANZA_ID, stanzaId);
		mContentResolver.insert(ChatProvider.CONTENT_URI, values);
		L.i(SmackImpl.class, "message from " + bare + " (" + userId + ")");
		// WXService is told after the insert, so anything it triggers already finds the row.
		mService.newMessage(bare, body, bodyType);
	}

	private static int chatTypeOf(String bareJid) {
		// The order of the suffix tests decides the type; a JID that matches none is a single
		// chat.
		if (bareJid.endsWith(ChatTypeConstants.FLOCK)) {
			return ChatTypeConstants.CHATTYPE_GANK;
		}
		if (bareJid.endsWith(ChatTypeConstants.SCHOOL)) {
			return ChatTypeConstants.CHATTYPE_SCHOOL;
		}
		if (bareJid.endsWith(ChatTypeConstants.ONZT)) {
			return ChatTypeConstants.CHATTYPE_ONZT;
		}
		return ChatTypeConstants.CHATTYPE_SOLO;
	}

	private boolean isKnownStanza(String jid, String stanzaId) {
		Cursor cursor = mContentResolver.query(ChatProvider.CONTENT_URI,
				new String[] { ChatConstants._ID }, ChatConstants.JID + "=? AND "
						+ ChatConstants.STANZA_ID + "=?", new String[] { jid, stanzaId }, null);
		if (cursor == null) {
			// With no cursor the stanza is treated as new and stored.
			return false;
		}
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 服务器通知：breakFlock（群解散）、BeOutOfFlock（被移出群）、forceExit（强制下线）
	 */
	private void serverNotice(String body) {
		JSONObject root;
		try {
			// Malformed JSON is logged and ignored, and so is any unknown type.
			root = JSON.parseObject(body);
		} catch (Exception e) {
			L.e(SmackImpl.class, "bad server notice: " + body);
			return;
		}
		if (root == null) {
			return;
		}
		String type = root.getString("type");
		L.i(SmackImpl.class, "server notice: " + type);
		if ("forceExit".equals(type)) {
			mService.forceExit();
		} else if ("breakFlock".equals(type) || "BeOutOfFlock".equals(type)) {
			String flockId = root.getString("flockId");
			// The room is left and forgotten before WXService sees the notice, so the timer cannot
			// rejoin it.
			if (flockId != null) {
				leaveFlock(flockId + ChatTypeConstants.FLOCK);
			}
			if ("breakFlock".equals(type)) {
				mService.breakFlock(root);
			} else {
				mService.BeOutOfFlock(root);
			}
		}
	}

	// ---------------------------------------------------------------- 群

	/**
	 * 进入当前用户所有的群（MydbHelp 的 allgroup&lt;userId&gt; 表）
	 */
	private void joinFlocks() {
		// A fresh helper is opened and closed on each call, which may run on the timer thread.
		// Opening it writable runs MydbHelp.onOpen, which creates the user's group table before it
		// is queried here.
		MydbHelp help = new MydbHelp(mService);
		try {
			SQLiteDatabase db = help.getWritableDatabase();
			Cursor cursor = db.query(MydbHelp.allGroupTable(mService), new String[] { "jid" },
					null, null, null, null, null);
			try {
				while (cursor.moveToNext()) {
					String jid = cursor.getString(0);
					// Only JIDs ending in the group suffix, in any case, are joined.
					if (jid != null && jid.toLowerCase(Locale.US).endsWith(ChatTypeConstants.FLOCK)) {
						joinFlock(jid);
					}
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			L.e(SmackImpl.class, "failed to read the groups: " + e);
		} finally {
			help.close();
		}
	}

	/**
	 * 以手机号为昵称进入群房间；只要上次在群里收发消息之后的历史（头一回进时要服务器留的全部）
	 */
	private void joinFlock(String roomJid) {
		String room = roomJid.toLowerCase(Locale.US);
		synchronized (mJoinedFlocks) {
			// Check and add happen under one lock, so the timer and a send cannot join the same
			// room twice; rooms left in this instance are never rejoined, and nothing is recorded
			// while offline.
			if (mJoinedFlocks.contains(room) || mLeftFlocks.contains(room) || !isAuthenticated()) {
				return;
			}
			mJoinedFlocks.add(room);
		}
		Presence presence = new Presence(Presence.Type.available);
		presence.setTo(room + "/" + mAccount);
		// The extension asks only for history since the last recorded activity in this room.
		presence.addExtension(new MucJoin(lastFlockActivity(room)));
		mXMPPConnection.sendPacket(presence);
		L.i(SmackImpl.class, "joined " + room);
	}

	private void leaveFlock(String roomJid) {
		String room = roomJid.toLowerCase(Locale.US);
		synchronized (mJoinedFlocks) {
			// Recorded as left before the presence goes out, so a concurrent joinFlocks skips it.
			mLeftFlocks.add(room);
			mJoinedFlocks.remove(room);
		}
		if (isAuthenticated()) {
			Presence presence = new Presence(Presence.Type.unavailable);
			presence.setTo(room + "/" + mAccount);
			mXMPPConnection.sendPacket(presence);
		}
		MydbHelp help = new MydbHelp(mService);
		try {
			// Removing the row keeps joinFlocks from finding the room at the next login.
			help.getWritableDatabase().delete(MydbHelp.allGroupTable(mService), "jid=?",
					new String[] { room });
		} catch (Exception e) {
			L.e(SmackImpl.class, "failed to forget the group: " + e);
		} finally {
			help.close();
		}
	}

	/**
	 * 上次在房间 room 里收发消息的时间（本机时间），没有时为 0
	 */
	private long lastFlockActivity(String room) {
		// Keyed per room in the default preferences; 0 means never, which makes MucJoin leave the
		// history amount to the server.
		return PreferenceManager.getDefaultSharedPreferences(mService).getLong(
				"muc_since_" + room, 0);
	}

	private void markFlockActivity(String room) {
		// apply writes in the background, so this stays cheap on the receiving thread.
		PreferenceManager.getDefaultSharedPreferences(mService).edit()
				.putLong("muc_since_" + room, System.currentTimeMillis()).apply();
	}

	/**
	 * 群是在登录后才记到本地的（如第一次登录），定时补进房间
	 */
	private void startFlockTimer() {
		// Any previous timer is cancelled first so only one runs; the daemon thread starts after
		// one period and repeats every 30 s.
		stopFlockTimer();
		mFlockTimer = new Timer("wx-flocks", true);
		mFlockTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (isAuthenticated()) {
					joinFlocks();
				}
			}
		}, FLOCK_CHECK_PERIOD, FLOCK_CHECK_PERIOD);
	}

	private void stopFlockTimer() {
		if (mFlockTimer != null) {
			mFlockTimer.cancel();
			mFlockTimer = null;
		}
	}

	// ---------------------------------------------------------------- 花名册

	private Roster roster() throws WXException {
		// The roster methods that throw use this; addRosterGroup and renameRosterGroup instead do
		// nothing while offline.
		if (!isAuthenticated()) {
			throw new WXException("未登录");
		}
		return mXMPPConnection.getRoster();
	}

	public void addRosterItem(String user, String alias, String group) throws WXException {
		try {
			// A null group creates the entry without groups.
			roster().createEntry(user, alias, group == null ? null : new String[] { group });
		} catch (XMPPException e) {
			throw new WXException(e.getLocalizedMessage(), e);
		}
	}

	public void addRosterGroup(String group) {
		if (!isAuthenticated()) {
			return;
		}
		Roster roster = mXMPPConnection.getRoster();
		// The group is created only if it does not exist yet.
		if (roster.getGroup(group) == null) {
			roster.createGroup(group);
		}
	}

	public void removeRosterItem(String user) throws WXException {
		Roster roster = roster();
		RosterEntry entry = roster.getEntry(user);
		if (entry == null) {
			throw new WXException("没有这个联系人：" + user);
		}
		try {
			roster.removeEntry(entry);
		} catch (XMPPException e) {
			throw new WXException(e.getLocalizedMessage(), e);
		}
	}

	public void moveRosterItemToGroup(String user, String group) throws WXException {
		Roster roster = roster();
		RosterEntry entry = roster.getEntry(user);
		if (entry == null) {
			throw new WXException("没有这个联系人：" + user);
		}
		try {
			// The entry is taken out of every group first, so an empty group name leaves it
			// ungrouped; a missing target group is created.
			for (RosterGroup old : entry.getGroups()) {
				old.removeEntry(entry);
			}
			if (!TextUtils.isEmpty(group)) {
				RosterGroup target = roster.getGroup(group);
				if (target == null) {
					target = roster.createGroup(group);
				}
				target.addEntry(entry);
			}
		} catch (XMPPException e) {
			throw new WXException(e.getLocalizedMessage(), e);
		}
	}

	public void renameRosterItem(String user, String newName) throws WXException {
		RosterEntry entry = roster().getEntry(user);
		if (entry == null) {
			throw new WXException("没有这个联系人：" + user);
		}
		entry.setName(newName);
	}

	public void renameRosterGroup(String group, String newGroup) {
		if (!isAuthenticated()) {
			return;
		}
		RosterGroup rosterGroup = mXMPPConnection.getRoster().getGroup(group);
		// An unknown group name is ignored.
		if (rosterGroup != null) {
			rosterGroup.setName(newGroup);
		}
	}

	// ---------------------------------------------------------------- 流错误

	/**
	 * smack 3.2.1 把 &lt;stream:error&gt; 里最后一个元素当作错误名，服务器带上 &lt;text&gt; 时
	 * conflict 就认不出来了；所以在读入的字节里留意 conflict 流错误
	 */
	private static final String STREAM_CONFLICT = "<conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'";
	/**
	 * The same pattern with double quotes; both patterns have the same length, so the tail length
	 * kept below covers either.
	 */
	private static final String STREAM_CONFLICT_DQ = "<conflict xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\"";

	/**
	 * Sits between the socket and the XMPP parser, so every byte the connection reads passes
	 * through look.
	 */
	private class ConflictSniffer extends FilterInputStream {
		private final StringBuilder mTail = new StringBuilder();

		ConflictSniffer(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			if (b >= 0) {
				look(new byte[] { (byte) b }, 0, 1);
			}
			return b;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			int n = super.read(buffer, offset, length);
			if (n > 0) {
				look(buffer, offset, n);
			}
			return n;
		}

		private synchronized void look(byte[] buffer, int offset, int length) {
			for (int i = offset; i < offset + length; i++) {
				// Each byte becomes one char; the patterns are ASCII, so a match on the raw UTF-8
				// bytes is exact.
				mTail.append((char) (buffer[i] & 0xff));
			}
			String tail = mTail.toString();
			if (tail.contains(STREAM_CONFLICT) || tail.contains(STREAM_CONFLICT_DQ)) {
				mConflict = true;
			}
			// Keeping the last pattern-length chars lets a tag split across two reads still match:
			// a read ending in <confl followed by one starting with ict xmlns=... is found on the
			// second call.
			int keep = STREAM_CONFLICT.length();
			if (mTail.length() > keep) {
				mTail.delete(0, mTail.length() - keep);
			}
		}
	}

	private class ConflictAwareSocket extends Socket {
		private InputStream mIn;

		ConflictAwareSocket(String host, int port) throws IOException {
			super(host, port);
		}

		@Override
		public synchronized InputStream getInputStream() throws IOException {
			// Wrapped once and cached, so every caller reads through the same sniffer and its
			// tail.
			if (mIn == null) {
				mIn = new ConflictSniffer(super.getInputStream());
			}
			return mIn;
		}
	}

	private class ConflictAwareSocketFactory extends SocketFactory {
		@Override
		public Socket createSocket(String host, int port) throws IOException {
			// Every variant connects to host and port only; local address and port arguments are
			// ignored, and InetAddress hosts are passed as address strings.
			return new ConflictAwareSocket(host, port);
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
				throws IOException {
			return new ConflictAwareSocket(host, port);
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return new ConflictAwareSocket(host.getHostAddress(), port);
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
				int localPort) throws IOException {
			return new ConflictAwareSocket(address.getHostAddress(), port);
		}
	}

	// ---------------------------------------------------------------- 扩展元素

	private static Long delayStamp(Message msg) {
		// The XEP-0203 delay is preferred and the legacy jabber:x:delay is the fallback; null
		// means neither one parsed.
		PacketExtension delay = msg.getExtension("delay", "urn:xmpp:delay");
		if (!(delay instanceof Delay)) {
			delay = msg.getExtension("x", "jabber:x:delay");
		}
		return delay instanceof Delay ? ((Delay) delay).stamp : null;
	}

	/**
	 * 房间 room 给这条消息的 stanza-id
	 */
	private static String stanzaId(Message msg, String room) {
		for (PacketExtension extension : msg.getExtensions()) {
			// Only the stanza-id whose by matches the room counts, compared ignoring case.
			if (extension instanceof StanzaId && room.equalsIgnoreCase(((StanzaId) extension).by)) {
				return ((StanzaId) extension).id;
			}
		}
		return null;
	}

	/**
	 * XEP-0359 的 &lt;stanza-id by=".." id=".."/&gt;
	 */
	private static class StanzaId implements PacketExtension {
		final String by;
		final String id;

		StanzaId(String by, String id) {
			this.by = by;
			this.id = id;
		}

		@Override
		public String getElementName() {
			return "stanza-id";
		}

		@Override
		public String getNamespace() {
			return SID_NAMESPACE;
		}

		@Override
		public String toXML() {
			return "<stanza-id xmlns=\"" + SID_NAMESPACE + "\" by=\"" + StringUtils.escapeForXML(by)
					+ "\" id=\"" + StringUtils.escapeForXML(id) + "\"/>";
		}
	}

	private static class StanzaIdProvider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			// A missing by becomes an empty string.
			String by = parser.getAttributeValue("", "by");
			String id = parser.getAttributeValue("", "id");
			// The parser must be left on this element's end tag before returning.
			skipElement(parser);
			return new StanzaId(by == null ? "" : by, id);
		}
	}

	/**
	 * 读到当前元素结束
	 */
	private static void skipElement(XmlPullParser parser) throws Exception {
		// Called with the parser on the start tag; it advances until the END_TAG at the same
		// depth.
		int depth = parser.getDepth();
		while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			parser.next();
		}
	}

	/**
	 * 进入房间的 &lt;x xmlns="http://jabber.org/protocol/muc"&gt;：只要 since（本机毫秒时间）之后的
	 * 历史，按距今的秒数给出；服务器按整秒算，多要的一两秒里已存过的消息按 stanza-id 略去
	 */
	private static class MucJoin implements PacketExtension {
		private final long since;

		MucJoin(long since) {
			this.since = since;
		}

		@Override
		public String getElementName() {
			return "x";
		}

		@Override
		public String getNamespace() {
			return MUC_NAMESPACE;
		}

		@Override
		public String toXML() {
			// With no recorded activity no history element is sent, which leaves the amount of
			// history to the server.
			if (since <= 0) {
				return "<x xmlns=\"" + MUC_NAMESPACE + "\"/>";
			}
			// since in milliseconds becomes whole seconds rounded up, plus one: 2500 ms ago gives
			// (2500+999)/1000 + 1 = 4, and a since in the future gives 1.
			long seconds = (Math.max(0, System.currentTimeMillis() - since) + 999) / 1000 + 1;
			return "<x xmlns=\"" + MUC_NAMESPACE + "\"><history seconds=\"" + seconds
					+ "\"/></x>";
		}
	}

	/**
	 * 离线消息和群历史的发送时间（XEP-0203 / XEP-0091）
	 */
	private static class Delay implements PacketExtension {
		final String element;
		final String namespace;
		final long stamp;

		Delay(String element, String namespace, long stamp) {
			this.element = element;
			this.namespace = namespace;
			this.stamp = stamp;
		}

		@Override
		public String getElementName() {
			return element;
		}

		@Override
		public String getNamespace() {
			return namespace;
		}

		@Override
		public String toXML() {
			// Only the name and namespace are written back; the stamp is not serialised.
			return "<" + element + " xmlns=\"" + namespace + "\"/>";
		}
	}

	private static class DelayProvider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			// Name, namespace and stamp are read before skipping, because skipping moves the
			// parser off the start tag.
			String element = parser.getName();
			String namespace = parser.getNamespace();
			String stamp = parser.getAttributeValue("", "stamp");
			skipElement(parser);
			Long time = parseStamp(stamp);
			// An unreadable stamp yields null instead of a Delay.
			return time == null ? null : new Delay(element, namespace, time);
		}

		private static Long parseStamp(String stamp) {
			if (stamp == null) {
				return null;
			}
			// 2024-01-02T03:04:05.678Z 或 20240102T03:04:05
			String s = stamp.trim();
			// A dash selects the extended form, otherwise the basic form is used; both are read as
			// UTC.
			String pattern = s.contains("-") ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyyMMdd'T'HH:mm:ss";
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				// Cutting to 19 or 17 chars drops the fraction and zone before parsing.
				int length = Math.min(s.length(), s.contains("-") ? 19 : 17);
				long millis = format.parse(s.substring(0, length)).getTime();
				int dot = s.indexOf('.');
				if (dot > 0) {
					int end = dot + 1;
					while (end < s.length() && Character.isDigit(s.charAt(end))) {
						end++;
					}
					// Fraction digits are padded or cut to milliseconds: .5 adds 500, and .123456
					// adds 123.
					String fraction = (s.substring(dot + 1, end) + "000").substring(0, 3);
					millis += Integer.parseInt(fraction);
				}
				return millis;
			} catch (ParseException e) {
				// Any unparseable stamp gives null.
				return null;
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}
}
