/*
 * Runs the chat features end to end under Robolectric against a running backend and XMPP server. A
 * typical test signs up a second user through backend calls and logs that user in over XMPP as the
 * peer. It then signs up and logs in the app's own user through the login screen and exchanges
 * messages between the two. Results are checked three ways: packets collected on the peer's
 * connection, rows read back from ChatProvider, and views drawn by the chat screen's list adapter.
 * Every connection opened by connect is kept in peers and closed after each test, so no peer
 * outlives its test.
 */
package com.lordevex.wx;

import static com.wx.smack.ChatTypeConstants.CHATTYPE_GANK;
import static com.wx.smack.ChatTypeConstants.CHATTYPE_SOLO;
import static com.wx.smack.ChatTypeConstants.MESSAGE_HTML;
import static com.wx.smack.ChatTypeConstants.MESSAGE_IMG;
import static com.wx.smack.ChatTypeConstants.MESSAGE_JSON;
import static com.wx.smack.ChatTypeConstants.MESSAGE_TEXT;
import static com.wx.smack.ChatTypeConstants.MESSAGE_VOICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.attention.activity.MemberInfoActvity;
import com.lordevex.wx.attention.activity.GroupMemberActivity;
import com.lordevex.wx.main.activiy.AttentionActivity;
import com.lordevex.wx.main.activiy.Exit;
import com.lordevex.wx.main.activiy.LoginActivity;
import com.lordevex.wx.main.activiy.MainActivity;
import com.lordevex.wx.main.activiy.MessageActivity;
import com.lordevex.wx.message.activity.ChatActivity;
import com.lordevex.wx.study.activity.Pxk_DetailActivity;
import com.lordevex.wx.imageselect.ImageSelectActivity;
import com.lordevex.wx.utils.FileUtil;
import com.lordevex.wx.utils.MD5Util;
import com.selrelio.view.ImageBrowserActivity;
import com.wx.app.WXApp;
import com.wx.db.ChatProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.Base64;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import wxhost.Host;
import wxstub.Backend;

/** Chats between a user of the app and a second user on another phone (a plain XMPP client). */
public class ChatTest extends AppTestBase {

	/**
	 * Filled only by connect(phone, resource); disconnectPeers empties the server of these
	 * sessions after each test, including the extra login made with the app user's own account.
	 */
	private final List<XMPPConnection> peers = new ArrayList<XMPPConnection>();

	@After
	public void disconnectPeers() {
		// Connections are never removed from the list, so each one opened during a test is
		// disconnected exactly once here.
		for (XMPPConnection peer : peers) {
			peer.disconnect();
		}
	}

	// ---------------------------------------------------------------- helpers

	/** Registers a user on another phone; returns {phoneNo, userId}. */
	private String[] otherUser(String name) throws Exception {
		// Registration needs a code that the backend sends: sendCode returns a codeId, and
		// Backend.lastCode reads back the code issued for this phone, so no real SMS is involved.
		String phone = newPhone();
		String codeId = call("notecodeserver/sendCode", "phoneNo", phone, "type", "1").getString("codeId");
		call("userserver/register", "phoneNo", phone, "userPassword", MD5Util.MD5String("pw"), "codeId", codeId,
				"code", Backend.lastCode(phone), "userName", name);
		// Logging in is the way to learn the userId the backend assigned; it is read from
		// date.user of the reply and used later as a group owner id.
		JSONObject user = call("userserver/login", "phoneNo", phone, "userPassword", MD5Util.MD5String("pw"))
				.getJSONObject("date").getJSONObject("user");
		return new String[] { phone, user.getString("userId") };
	}

	/** The other user's XMPP client, logged in. */
	private XMPPConnection connect(String phone) throws Exception {
		// The resource "peer" keeps this client apart from the app's own session, which the tests
		// see under the resource WX.
		return connect(phone, "peer");
	}

	/** A client of the user's account logged in with the given resource. */
	private XMPPConnection connect(String phone, String resource) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(System.getProperty("wx.xmpp.host", "127.0.0.1"),
				Integer.getInteger("wx.xmpp.port", 5222), "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection peer = new XMPPConnection(config);
		peer.connect();
		// The XMPP password is the MD5 of "pw", the same password appUser signs up with. This is
		// what lets connect(me, "WX") log in as the app's user.
		peer.login(phone, MD5Util.MD5String("pw"), resource);
		// Recorded only after a successful login. A failed connect or login throws before this
		// line and leaves nothing to disconnect.
		peers.add(peer);
		return peer;
	}

	/** Signs up and logs in the app's own user; returns the phone number. */
	private String appUser(String name) throws Exception {
		String phone = newPhone();
		launch(LoginActivity.class);
		signUp(phone, "pw", name);
		// The positive button of the dialog offered after sign-up starts the login. The wait then
		// gives the service up to 10 seconds to report itself authenticated, so later steps can
		// rely on a live session.
		offerAfterSignUp().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> LoginActivity.wxService.isAuthenticated(), 10000));
		return phone;
	}

	/**
	 * Builds a message as the app expects to receive it: the body plus the chat_type and body_type
	 * properties, which the app reads to tell solo from group chats and text from images, voice,
	 * json or html.
	 */
	private static Message message(String to, Message.Type type, String body, int chatType, int bodyType) {
		Message m = new Message(to, type);
		m.setBody(body);
		m.setProperty("chat_type", chatType);
		m.setProperty("body_type", bodyType);
		return m;
	}

	/** The next message with a body from the given (full) jid. */
	private static Message next(PacketCollector inbox, String from, long millis) {
		// Each call to nextResult waits up to millis for one more packet, so the timeout restarts
		// per packet rather than covering the whole search. Messages with no body, or from another
		// full jid, are skipped, and null means one full wait passed with nothing.
		for (Message m; (m = (Message) inbox.nextResult(millis)) != null;) {
			if (m.getBody() != null && m.getFrom().equals(from)) {
				return m;
			}
		}
		return null;
	}

	private static ChatActivity openChat(String jid, int chatType, String title) throws Exception {
		// ChatActivity reads the partner's jid from the intent data and chat_type and title from
		// the extras. The pic extra is given as an empty string.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
		intent.setData(Uri.parse(jid));
		intent.putExtra("chat_type", chatType);
		intent.putExtra("title", title);
		intent.putExtra("pic", "");
		ChatActivity chat = (ChatActivity) Host.start(intent);
		// The pause lets the screen finish its first load before a test types or clicks.
		Host.settle(300);
		return chat;
	}

	/** The app's stored messages with jid: "from_me|body_type|message" each. */
	private static List<String> rows(String jid) {
		List<String> out = new ArrayList<String>();
		// The query filters on jid and closes the cursor when done. In these tests, text rows come
		// back with body_type 1, voice with 2 and images with 3, and from_me is 1 for sent and 0
		// for received. For example, "1|1|你好" is a sent text.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ChatProvider.CONTENT_URI,
				new String[] { "from_me", "body_tpye", "message" }, "jid=?", new String[] { jid }, null)) {
			while (c.moveToNext()) {
				out.add(c.getInt(0) + "|" + c.getInt(1) + "|" + c.getString(2));
			}
		}
		return out;
	}

	/** The chat's row for the message at index (after the list, below its pull header, shows count). */
	private static View row(ChatActivity chat, int index, int count) {
		ListView list = chat.findViewById(R.id.msg_listView);
		// The adapter counts the pull header as an extra item, so count messages give count + 1
		// items. For example, row(chat, 1, 2) waits for 3 items and draws position 2, the second
		// message.
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == count + 1, 3000));
		return list.getAdapter().getView(index + 1, null, list);
	}

	private static List<String> shown(ChatActivity chat) {
		ListView list = chat.findViewById(R.id.msg_listView);
		List<String> out = new ArrayList<String>();
		// Each row is drawn fresh with no view to reuse. Items without a chatText view, such as
		// the header and picture or voice rows, are left out, so the list holds only shown text in
		// list order.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row != null && row.findViewById(R.id.chatText) != null) {
				out.add(text(row, R.id.chatText));
			}
		}
		return out;
	}

	// ---------------------------------------------------------------- tests

	@Test
	public void singleChatSendsAndReceivesText() throws Exception {
		String[] other = otherUser("李四");
		XMPPConnection peer = connect(other[0]);
		PacketCollector inbox = peer.createPacketCollector(new PacketTypeFilter(Message.class));
		// The peer connects and starts collecting before the app user exists, so no message sent
		// to it can be missed.
		String me = appUser("张三");
		String jid = other[0] + "@localhost";

		Intent card = new Intent(RuntimeEnvironment.getApplication(), MemberInfoActvity.class);
		card.putExtra("phoneNo", other[0]);
		card.putExtra("userName", "李四");
		// The chat is reached from the member card's send button rather than opened directly,
		// which checks that the card passes the partner's name on as the title.
		MemberInfoActvity member = (MemberInfoActvity) Host.start(card);
		ChatActivity chat = (ChatActivity) open(member, R.id.member_send_btn);
		assertEquals("李四", text(chat, R.id.ivTitleName));
		Host.settle(300);
		type(chat, R.id.input, "你好[微笑]");
		click(chat, R.id.send);
		Message got = (Message) inbox.nextResult(5000);
		assertNotNull(got);
		assertEquals("你好[微笑]", got.getBody());
		assertEquals(MESSAGE_TEXT, got.getProperty("body_type"));
		// A successful send clears the input box.
		assertEquals("", text(chat, R.id.input));

		peer.sendPacket(message(me + "@localhost", Message.Type.chat, "收到", CHATTYPE_SOLO, MESSAGE_TEXT));
		// The reply is stored as a received text row (0|1). The sent message stays first in the
		// rows, which the next line checks.
		assertTrue(Host.waitFor(() -> rows(jid).contains("0|1|收到"), 5000));
		assertEquals("1|1|你好[微笑]", rows(jid).get(0));
		assertTrue(Host.waitFor(() -> shown(chat).contains("收到"), 3000));

		StringBuilder tooLong = new StringBuilder();
		// Exactly 600 characters are already refused with the toast, and nothing is sent or stored
		// for it.
		for (int i = 0; i < 600; i++) {
			tooLong.append('字');
		}
		type(chat, R.id.input, tooLong.toString());
		click(chat, R.id.send);
		assertTrue(toastShows("单次发送字数不得超过600字", 100));
		// Sending an empty input is also a no-op. The row count stays at 2, and the peer receives
		// nothing within half a second.
		type(chat, R.id.input, "");
		click(chat, R.id.send);
		Host.settle(500);
		assertEquals(2, rows(jid).size());
		assertNull(inbox.nextResult(500));
	}

	@Test
	public void groupChatReachesEveryMemberWithNamesAndStaysSilentWhenMuted() throws Exception {
		String[] other = otherUser("李四");
		XMPPConnection peer = connect(other[0]);
		String me = appUser("张三");
		String flockId = groupWith(other[1], "三年二班");
		// The contacts screen is opened and given a second before the peer joins the room. The
		// chat is opened only after that.
		launch(AttentionActivity.class);
		Host.settle(1000);
		String room = flockId + "@flock.localhost";
		Presence join = new Presence(Presence.Type.available);
		// A MUC join: the presence goes to room/nick with the muc extension, and the peer uses its
		// phone number as its nick.
		join.setTo(room + "/" + other[0]);
		join.addExtension(new DefaultPacketExtension("x", "http://jabber.org/protocol/muc"));
		peer.sendPacket(join);
		PacketCollector inbox = peer.createPacketCollector(new PacketTypeFilter(Message.class));

		ChatActivity chat = openChat(room, CHATTYPE_GANK, "三年二班");
		type(chat, R.id.input, "大家好");
		click(chat, R.id.send);
		// The room echoes the group message from room/<app user's phone>, which shows that the app
		// also joined under its phone number as nick.
		assertEquals("大家好", next(inbox, room + "/" + me, 5000).getBody());

		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notes = Shadows.shadowOf(manager);
		// Notifications are counted relative to this baseline, so ones posted earlier do not
		// matter.
		int before = notes.size();
		peer.sendPacket(message(room, Message.Type.groupchat, "欢迎", CHATTYPE_GANK, MESSAGE_TEXT));
		assertTrue(Host.waitFor(() -> rows(room).contains("0|1|欢迎"), 5000));
		Host.settle(300);
		assertEquals(before + 1, notes.size());
		View row = row(chat, 1, 2);
		// The nickname is shown from the group's member table, not from the sender's nick, which
		// is a phone number.
		assertEquals("李四", text(row, R.id.NikeName));

		GroupMemberActivity info = (GroupMemberActivity) open(chat, R.id.right_btn);
		ToggleButton remind = info.findViewById(R.id.togglebutton);
		// Message reminders start switched on. One click turns them off, and cancelAll clears the
		// count, so a count of 0 after the next message proves it posted nothing.
		assertTrue(remind.isChecked());
		remind.performClick();
		manager.cancelAll();
		peer.sendPacket(message(room, Message.Type.groupchat, "安静", CHATTYPE_GANK, MESSAGE_TEXT));
		assertTrue(Host.waitFor(() -> rows(room).contains("0|1|安静"), 5000));
		Host.settle(300);
		assertEquals(0, notes.size());

		// a sender missing from the member table, drawn after 李四: his card carries no member id of 李四's
		String[] guest = otherUser("王五");
		XMPPConnection visitor = connect(guest[0]);
		// The same join presence object is reused, retargeted at the new nick.
		join.setTo(room + "/" + guest[0]);
		visitor.sendPacket(join);
		visitor.sendPacket(message(room, Message.Type.groupchat, "路过", CHATTYPE_GANK, MESSAGE_TEXT));
		assertTrue(Host.waitFor(() -> rows(room).contains("0|1|路过"), 5000));
		// Drawing the previous row, which is from 李四, right before the guest's row makes the
		// guest's card open just after a member's row was drawn. The card must then carry an empty
		// fuserId and the guest's own phone.
		row(chat, 2, 4);
		row(chat, 3, 4).findViewById(R.id.icon).performClick();
		Activity card = Host.next(chat, 1000);
		assertEquals(guest[0], card.getIntent().getStringExtra("phoneNo"));
		assertEquals("", card.getIntent().getStringExtra("fuserId"));
	}

	@Test
	public void picturesArriveAsUrlsAndOpenInTheBrowserThatSavesThem() throws Exception {
		String[] other = otherUser("李四");
		XMPPConnection peer = connect(other[0]);
		PacketCollector inbox = peer.createPacketCollector(new PacketTypeFilter(Message.class));
		String me = appUser("张三");
		String jid = other[0] + "@localhost";
		ChatActivity chat = openChat(jid, CHATTYPE_SOLO, "李四");
		// A small JPEG is written to the app's files directory to serve as the picked photo.
		File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}

		click(chat, R.id.send_image);
		Intent pick = Shadows.shadowOf(chat).getNextStartedActivity();
		assertEquals(ImageSelectActivity.class.getName(), pick.getComponent().getClassName());
		// ImageSelectActivity's result carries the chosen paths as a string list under "list". It
		// is fed back by hand as if the picker returned RESULT_OK.
		Intent picked = new Intent().putExtra("list", new ArrayList<String>(List.of(photo.getPath())));
		Shadows.shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, picked);
		Host.settle(300);
		Message sent = next(inbox, me + "@localhost/WX", 5000);
		assertEquals(MESSAGE_IMG, sent.getProperty("body_type"));
		// The peer gets an uploaded URL ending in .jpg under wx_files, while the app's own row
		// keeps the local path. Fetching the URL must then yield a decodable image.
		assertTrue(sent.getBody(), sent.getBody().matches("http://.*/wx_files/[^/@]+\\.jpg"));
		assertTrue(Host.waitFor(() -> rows(jid).contains("1|3|" + photo.getPath()), 1000));
		assertNotNull(BitmapFactory.decodeStream(new URL(sent.getBody()).openStream()));

		// An incoming picture arrives as "<path>@@<base64 bytes>". The app stores it as a received
		// image row (0|3) holding a wx_files URL rather than the bytes.
		peer.sendPacket(message(me + "@localhost", Message.Type.chat,
				"/sdcard/a.jpg@@" + Base64.encodeBytes(Files.readAllBytes(photo.toPath())), CHATTYPE_SOLO, MESSAGE_IMG));
		assertTrue(Host.waitFor(() -> rows(jid).size() == 2, 5000));
		String url = rows(jid).get(1).substring("0|3|".length());
		assertTrue(url, url.matches("http://.*/wx_files/[^/@]+\\.jpg"));
		View row = row(chat, 1, 2);
		assertEquals(View.VISIBLE, row.findViewById(R.id.imageView).getVisibility());
		// a long press shows the menu and opens nothing
		ListView list = chat.findViewById(R.id.msg_listView);
		// The last visible position 2 means the header and both message rows are laid out, so the
		// received row has a child view to touch.
		assertTrue(Host.waitFor(() -> list.getLastVisiblePosition() == 2, 3000));
		View held = list.getChildAt(2 - list.getFirstVisiblePosition()).findViewById(R.id.relativeLayout1);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		long t = SystemClock.uptimeMillis();
		// The down event, a one-second settle, then the up event make a long press. This must pop
		// up the menu without starting any activity, which is checked against the cleared list of
		// started activities.
		held.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Host.settle(1000);
		held.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
		Host.settle(300);
		assertNotNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		assertNull(Shadows.shadowOf(chat).getNextStartedActivity());
		row.findViewById(R.id.relativeLayout1).performClick();
		Activity browser = Host.next(chat, 1000);
		assertTrue(browser instanceof ImageBrowserActivity);
		// The saved file name is the URL's last segment plus ".jpg". For example, a URL ending in
		// /wx_files/abc.jpg is expected to save as sdWeiXiao/abc.jpg.jpg.
		String name = url.substring(url.lastIndexOf('/') + 1);
		View loading = browser.findViewById(R.id.imagebrowser_ptv_page);
		// The browser hides its loading view once the image is fetched. Up to 30 seconds are
		// allowed for this.
		assertTrue(Host.waitFor(() -> loading.getVisibility() == View.GONE, 30000));
		click(browser, R.id.download);
		String saved = FileUtil.sdWeiXiao + "/" + name + ".jpg";
		assertTrue(toastShows("图片已保存到本地," + saved, 100));
		assertNotNull(BitmapFactory.decodeFile(saved));

		// a picture the server does not have: nothing to show or save, and no empty file kept
		Activity missing = Host.start(new Intent(chat, ImageBrowserActivity.class).putExtra("image_type", "image_photo")
				.putExtra("path", url.replace(name, "missing.jpg")).putExtra("isNeedDownload", true)
				.putExtra("showDownload", true));
		// For an unknown name, loading fails with this toast. Pressing download then only repeats
		// the same toast and leaves no "missing" file in FileUtil.Cache.
		assertTrue(toastShows("图片加载失败", 30000));
		click(missing, R.id.download);
		assertEquals("图片加载失败", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(FileUtil.Cache, "missing").exists());
	}

	@Test
	public void voiceShowsItsLengthPlaysOnceDownloadedAndClearsTheUnreadDot() throws Exception {
		String[] other = otherUser("李四");
		XMPPConnection peer = connect(other[0]);
		String me = appUser("张三");
		String jid = other[0] + "@localhost";
		// The screen is rebuilt through a controller with window focus given. A screen that never
		// had the focus has no service, and the test later needs to pause, stop and destroy it in
		// order.
		ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class,
				openChat(jid, CHATTYPE_SOLO, "李四").getIntent()).setup().windowFocusChanged(true);
		ChatActivity chat = screen.get();
		// A voice body is "<seconds>@<base64 audio>". Here "3@..." is stored as 0|2|3@<amr URL>,
		// and the row shows the length as 3″.
		peer.sendPacket(message(me + "@localhost", Message.Type.chat,
				"3@" + Base64.encodeBytes("#!AMR\nvoice".getBytes(StandardCharsets.US_ASCII)), CHATTYPE_SOLO, MESSAGE_VOICE));
		assertTrue(Host.waitFor(() -> rows(jid).size() == 1, 5000));
		assertTrue(rows(jid).get(0), rows(jid).get(0).matches("0\\|2\\|3@http://.*/wx_files/[^/@]+\\.amr"));
		View row = row(chat, 0, 1);
		assertEquals("3″", text(row, R.id.voiceTime));
		assertEquals(View.VISIBLE, row.findViewById(R.id.unReadVoice).getVisibility());
		row.findViewById(R.id.relativeLayout1).performClick();
		// The unread dot is hidden at once on the click, before the audio has been downloaded.
		assertEquals(View.GONE, row.findViewById(R.id.unReadVoice).getVisibility());
		assertTrue(Host.waitFor(() -> row.findViewById(R.id.progressbar_voice).getVisibility() == View.VISIBLE, 30000));
		// Exactly one file must be in the record folder, and its bytes must equal what the peer
		// encoded. This shows the download wrote the decoded audio.
		File[] kept = new File(FileUtil.RECORD_ROOT_PATH).listFiles();
		assertEquals(1, kept.length);
		assertEquals("#!AMR\nvoice", new String(Files.readAllBytes(kept[0].toPath()), StandardCharsets.US_ASCII));
		chat.onBackPressed();
		// The screen is torn down fully before the database check, so any read marks written on
		// leaving are in place.
		screen.pause().stop().destroy();
		try (Cursor c = chat.getContentResolver().query(ChatProvider.CONTENT_URI, new String[] { "vread", "read" },
				null, null, null)) {
			// The only stored message must now have both vread and read set to 1.
			assertTrue(c.moveToFirst());
			assertEquals(1, c.getInt(0));
			assertEquals(1, c.getInt(1));
		}
	}

	@Test
	public void messagesWrittenWhileOfflineGoOutWhenTheNetworkComesBack() throws Exception {
		String[] other = otherUser("李四");
		XMPPConnection peer = connect(other[0]);
		PacketCollector inbox = peer.createPacketCollector(new PacketTypeFilter(Message.class));
		String me = appUser("张三");
		ChatActivity chat = openChat(other[0] + "@localhost", CHATTYPE_SOLO, "李四");
		// The NetworkInfo returned here is handed back later to bring the network back. Logging
		// the service out at the same time leaves the chat with no connection.
		NetworkInfo wifi = network(chat, null);
		LoginActivity.wxService.logout();
		type(chat, R.id.input, "晚点见");
		click(chat, R.id.send);
		// The offline send is stored at once as a sent row, and nothing reaches the peer yet.
		assertTrue(toastShows("消息已经保存随后发送", 100));
		assertEquals(List.of("1|1|晚点见"), rows(other[0] + "@localhost"));
		assertNull(inbox.nextResult(300));

		// the network comes back: the service logs in again with what sign-up kept
		network(chat, wifi);
		// The connectivity broadcast lets the app notice the restored network.
		chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.settle(200);
		Message got = next(inbox, me + "@localhost/WX", 10000);
		assertEquals("晚点见", got.getBody());
		// Resending goes out under the WX resource and adds no second row; the stored row is
		// reused.
		assertEquals(List.of("1|1|晚点见"), rows(other[0] + "@localhost"));
	}

	@Test
	public void recentChatsShowEachPartnerWithUnreadCountsAndOpenDeleteAndMarkRead() throws Exception {
		String[] other = otherUser("李四");
		XMPPConnection peer = connect(other[0]);
		String me = appUser("张三");
		String jid = other[0] + "@localhost";
		MainActivity main = launch(MainActivity.class);
		MessageActivity recent = launch(MessageActivity.class);
		peer.sendPacket(message(me + "@localhost", Message.Type.chat, "在吗", CHATTYPE_SOLO, MESSAGE_TEXT));
		peer.sendPacket(message(me + "@localhost", Message.Type.chat, "明天[微笑]上课", CHATTYPE_SOLO, MESSAGE_TEXT));
		TextView tabUnread = main.findViewById(R.id.main_tab_unread);
		// The main tab's unread badge counts both messages, and the recent list shows one row for
		// the partner. That row has the phone number as its name, the latest body as its text and
		// 2 as its unread count.
		assertTrue(Host.waitFor(() -> "2".contentEquals(tabUnread.getText()), 5000));
		ListView list = recent.findViewById(R.id.recent_listview);
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 1, 3000));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(other[0], text(row, R.id.recent_name));
		assertEquals("明天[微笑]上课", text(row, R.id.recent_message));
		assertEquals("2", text(row, R.id.recent_unread));

		assertTrue(Host.waitFor(() -> list.getChildCount() == 1, 3000));
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		View first = list.getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// The row is tapped at its centre with a short down and up on the list itself, so the
		// list's own item click opens the chat.
		float x = first.getLeft() + first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ChatActivity chat = (ChatActivity) Host.next(recent, 1000);
		assertEquals(jid, chat.getIntent().getDataString());
		assertEquals(List.of("在吗", "明天[微笑]上课"), shown(chat));
		chat.onBackPressed();
		// unReadChanged is called directly so the tab badge is recomputed after the chat was read.
		main.unReadChanged();
		assertEquals(View.GONE, tabUnread.getVisibility());
		Host.settle(300);
		View read = list.getChildAt(0);
		assertEquals(View.GONE, read.findViewById(R.id.recent_unread).getVisibility());
		// Deleting the recent entry removes the row from the list and all stored messages with
		// that partner.
		read.findViewById(R.id.recent_del_btn).performClick();
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 0, 3000));
		assertTrue(rows(jid).isEmpty());
	}

	/** A group of owner's with the app's user admitted; returns its flockId. */
	private String groupWith(String owner, String name) throws Exception {
		String myId = pref("userId");
		// The owner founds the group, the app user applies to it, and the owner passes the first
		// pending application. With only one applicant, index 0 is the app user's.
		String flockId = call("flockserver/foundFlock", "userId", owner, "flockName", name).getJSONObject("date")
				.getString("flockId");
		call("fuserserver/applyFUser", "userId", myId, "flockId", flockId, "userFName", "张三");
		call("fuserserver/passFUser", "fuserId", call("fuserserver/getNotPassFUser", "flockId", flockId)
				.getJSONArray("date").getJSONObject(0).getString("fuserId"), "userId", owner);
		return flockId;
	}

	@Test
	public void serverNoticesAndASecondLoginOpenExitWithTheirMessage() throws Exception {
		String[] other = otherUser("李四");
		String me = appUser("张三");
		String myId = pref("userId");
		// The login screen is the activity from which the Exit notices are expected to start.
		Activity login = launch(LoginActivity.class);
		String gone = groupWith(other[1], "三年二班");
		String broken = groupWith(other[1], "兴趣小组");
		ChatActivity chat = openChat(broken + "@flock.localhost", CHATTYPE_GANK, "兴趣小组");
		type(chat, R.id.input, "再见");
		click(chat, R.id.send);
		// Cleared after the send so that the next started activity found is the notice, not
		// anything the chat opened.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

		// Removing the app user from a group shows an Exit screen naming the group, and its OK
		// button finishes it.
		assertTrue(call("fuserserver/deleteFUser", "flockId", gone, "userId", other[1], "targetUserId", myId)
				.getBooleanValue("success"));
		Activity exit = Host.next(login, 10000);
		assertTrue(exit instanceof Exit);
		assertEquals("您已被移出群", text(exit, R.id.exit_title_tv));
		assertEquals("您已被移出群“三年二班”", text(exit, R.id.exit_message_tv));
		click(exit, R.id.exit_ok_btn);
		assertTrue(exit.isFinishing());

		call("flockserver/dissolveFlock", "flockId", broken, "userId", other[1]);
		exit = Host.next(login, 10000);
		assertEquals("群已解散", text(exit, R.id.exit_title_tv));
		assertEquals("群“兴趣小组”已被群主解散", text(exit, R.id.exit_message_tv));
		// Dissolving the group also deletes the stored messages of its room, including the "再见"
		// sent above.
		assertTrue(rows(broken + "@flock.localhost").isEmpty());

		// Logging in the app user's own account with the app's resource WX ends the app's session.
		// The notice then says the account was logged in elsewhere, the service is no longer
		// authenticated, and OK leads back to the login screen.
		connect(me, "WX");
		exit = Host.next(login, 10000);
		assertEquals("下线通知", text(exit, R.id.exit_title_tv));
		assertEquals("您的账号已在其他设备登录，您已被迫下线。", text(exit, R.id.exit_message_tv));
		assertFalse(LoginActivity.wxService.isAuthenticated());
		assertTrue(open(exit, R.id.exit_ok_btn) instanceof LoginActivity);
	}

	@Test
	public void facePanelPutsFaceTextIntoTheMessageAndTheChatShowsFacesAsImages() throws Exception {
		String[] other = otherUser("李四");
		XMPPConnection peer = connect(other[0]);
		PacketCollector inbox = peer.createPacketCollector(new PacketTypeFilter(Message.class));
		String me = appUser("张三");
		ChatActivity chat = openChat(other[0] + "@localhost", CHATTYPE_SOLO, "李四");
		click(chat, R.id.btn_sendMore);
		click(chat, R.id.send_exprestion);
		Host.settle(300);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.face_ll).getVisibility());
		ViewPager pager = chat.findViewById(R.id.face_pager);
		// The face panel has 6 pages. Each page holds WXApp.NUM faces plus one last cell, and
		// clicking that last cell deletes the whole last face, turning "[微笑][撇嘴]" into "[微笑]".
		assertEquals(6, pager.getAdapter().getCount());
		GridView page = (GridView) pager.getChildAt(0);
		assertEquals(WXApp.NUM + 1, page.getAdapter().getCount());
		page.performItemClick(null, 0, 0);
		page.performItemClick(null, 1, 1);
		EditText input = chat.findViewById(R.id.input);
		assertEquals("[微笑][撇嘴]", input.getText().toString());
		// Faces go into the input as bracketed text, each drawn with an ImageSpan.
		assertEquals(2, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
		page.performItemClick(null, WXApp.NUM, WXApp.NUM);
		assertEquals("[微笑]", input.getText().toString());
		pager.setCurrentItem(1);
		Host.settle(300);
		((GridView) pager.getChildAt(1)).performItemClick(null, 0, 0);
		assertEquals("[微笑][偷笑]", input.getText().toString());
		click(chat, R.id.send);
		// The body sent is plain text, and the chat row turns the same text back into two
		// ImageSpans.
		assertEquals("[微笑][偷笑]", next(inbox, me + "@localhost/WX", 5000).getBody());
		TextView shownText = row(chat, 0, 1).findViewById(R.id.chatText);
		assertEquals(2, ((Spanned) shownText.getText()).getSpans(0, shownText.length(), ImageSpan.class).length);
	}

	@Test
	public void longPressOffersCopyAndDelete() throws Exception {
		String[] other = otherUser("李四");
		String me = appUser("张三");
		String jid = other[0] + "@localhost";
		ChatActivity chat = openChat(jid, CHATTYPE_SOLO, "李四");
		type(chat, R.id.input, "第一条");
		click(chat, R.id.send);
		type(chat, R.id.input, "第二条");
		click(chat, R.id.send);
		ListView list = chat.findViewById(R.id.msg_listView);
		// Three children are the header and the two sent messages, so child 1 is "第一条" and child 2
		// is "第二条".
		assertTrue(Host.waitFor(() -> list.getChildCount() == 3, 3000));
		list.getChildAt(1).findViewById(R.id.relativeLayout1).performLongClick();
		ViewGroup actions = (ViewGroup) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView();
		// The popup's first entry copies the message text to the clipboard, and the second deletes
		// the message. Deleting removes both its stored row and its list row.
		assertEquals("复制", ((TextView) actions.getChildAt(0)).getText().toString());
		actions.getChildAt(0).performClick();
		ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("第一条", clip.getText().toString());
		list.getChildAt(2).findViewById(R.id.relativeLayout1).performLongClick();
		actions = (ViewGroup) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView();
		assertEquals("删除", ((TextView) actions.getChildAt(1)).getText().toString());
		actions.getChildAt(1).performClick();
		assertEquals(List.of("1|1|第一条"), rows(jid));
		assertTrue(Host.waitFor(() -> shown(chat).equals(List.of("第一条")), 3000));
	}

	@Test
	public void networkBarShowsWithoutNetworkAndHidesWhenItComesBack() throws Exception {
		// No users are signed up here, so only the network bar and the group member requests are
		// checked.
		ChatActivity chat = openChat("13900000000@localhost", CHATTYPE_SOLO, "李四");
		View bar = chat.findViewById(R.id.net_status_bar_top);
		// a screen whose window never had the focus has no service yet
		ChatActivity unbound = Robolectric.buildActivity(ChatActivity.class, chat.getIntent()).setup().get();
		NetworkInfo wifi = network(chat, null);
		chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.settle(200);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Restoring the network and broadcasting again hides the bar. The screen without focus
		// never shows it.
		network(chat, wifi);
		chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.settle(200);
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(View.GONE, unbound.findViewById(R.id.net_status_bar_top).getVisibility());

		// a group's member list that the server does not give is asked for again twice, then no more
		backend.stop();
		ShadowLog.clear();
		// Each request for getPassFUser is counted by its NetAccess log lines. With the backend
		// stopped, this counts the first request and its retries.
		LongSupplier asks = () -> ShadowLog.getLogsForTag("NetAccess").stream().filter(l -> l.msg.contains("getPassFUser")).count();
		openChat("9@flock.localhost", CHATTYPE_GANK, "三年二班");
		// Waiting for 3, then settling a second and still seeing exactly 3, shows the retries stop
		// after two.
		assertTrue(Host.waitFor(() -> asks.getAsLong() >= 3, 5000));
		Host.settle(1000);
		assertEquals(3, asks.getAsLong());
	}
	@Test
	public void aNewsMessageOpensEachLinkedItemUnderItsOwnTitle() throws Exception {
		String[] other = otherUser("李四");
		XMPPConnection peer = connect(other[0]);
		String me = appUser("张三");
		ChatActivity chat = openChat(other[0] + "@localhost", CHATTYPE_SOLO, "李四");
		// Single quotes are swapped for double quotes so that the body sent is valid JSON. It
		// holds the isUrlLink flag and a date array of three items, each with title, titlePic and
		// detailUrl.
		String news = ("{'isUrlLink':true,'date':[{'title':'开学通知','titlePic':'','detailUrl':'news/1.html'},"
				+ "{'title':'运动会','titlePic':'','detailUrl':'news/2.html'},"
				+ "{'title':'家长会','titlePic':'','detailUrl':'news/3.html'}]}").replace('\'', '"');
		peer.sendPacket(message(me + "@localhost", Message.Type.chat, news, CHATTYPE_SOLO, MESSAGE_JSON));
		ListView items = row(chat, 0, 1).findViewById(R.id.mLv);
		View first = items.getAdapter().getView(0, null, items);
		items.getAdapter().getView(1, null, items);
		first.performClick();
		Activity web = Host.next(chat, 1000);
		assertEquals("news/2.html", web.getIntent().getStringExtra("loadUrl"));
		assertEquals("运动会", text(web, R.id.title));
	}

	@Test
	public void anHtmlMessageIsDrawnIntoItsOwnRowOnly() throws Exception {
		String[] other = otherUser("李四");
		XMPPConnection peer = connect(other[0]);
		String me = appUser("张三");
		ChatActivity chat = openChat(other[0] + "@localhost", CHATTYPE_SOLO, "李四");
		peer.sendPacket(message(me + "@localhost", Message.Type.chat, "<b>放假通知</b>", CHATTYPE_SOLO, MESSAGE_HTML));
		peer.sendPacket(message(me + "@localhost", Message.Type.chat, "收到请回复", CHATTYPE_SOLO, MESSAGE_TEXT));
		ListView list = chat.findViewById(R.id.msg_listView);
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 3, 5000));
		// the html row's view shows the next message before the html is ready
		View reused = list.getAdapter().getView(2, list.getAdapter().getView(1, null, list), list);
		View html = list.getAdapter().getView(1, null, list);
		// Once the html text appears in the fresh view, the reused view must still show the plain
		// message. The late html must not have been drawn into it.
		assertTrue(Host.waitFor(() -> "放假通知".equals(text(html, R.id.chatText)), 5000));
		assertEquals("收到请回复", text(reused, R.id.chatText));
	}

	@Test
	public void aCoursePickedFromTheCollectionGoesOutAsAnArticleThatOpensTheCourse() throws Exception {
		String[] other = otherUser("李四");
		XMPPConnection peer = connect(other[0]);
		PacketCollector inbox = peer.createPacketCollector(new PacketTypeFilter(Message.class));
		String me = appUser("张三");
		// Joining course 1001 puts it in the user's collection, so the collection list shows
		// exactly one course.
		call("traincserver/joinTrainC", "userId", pref("userId"), "trainCId", "1001");
		ChatActivity chat = openChat(other[0] + "@localhost", CHATTYPE_SOLO, "李四");
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		Activity collection = open(chat, R.id.send_collection);
		ListView courses = collection.findViewById(R.id.test_listview);
		assertTrue(Host.waitFor(() -> courses.getAdapter() != null && courses.getAdapter().getCount() == 1, 5000));
		courses.performItemClick(null, 0, 0);
		assertTrue(collection.isFinishing());
		// The collection's result code and intent are handed to the chat by hand, with the
		// collection's own intent used as the request.
		Shadows.shadowOf(chat).receiveResult(collection.getIntent(), Shadows.shadowOf(collection).getResultCode(),
				Shadows.shadowOf(collection).getResultIntent());
		Message sent = next(inbox, me + "@localhost/WX", 5000);
		assertEquals(MESSAGE_JSON, sent.getProperty("body_type"));
		assertEquals("1001", JSON.parseObject(sent.getBody()).getString("trainCId"));

		// the other phone's app would draw what arrived; it comes back here as it arrived there
		peer.sendPacket(message(me + "@localhost", Message.Type.chat, sent.getBody(), CHATTYPE_SOLO, MESSAGE_JSON));
		View row = row(chat, 1, 2);
		assertEquals(View.VISIBLE, row.findViewById(R.id.ll_jsonView).getVisibility());
		assertEquals("初中数学提高班", text(row, R.id.mBigTitle));
		row.findViewById(R.id.mBigPic).performClick();
		Activity detail = Host.next(chat, 1000);
		assertTrue(detail instanceof Pxk_DetailActivity);
		assertEquals("1001", detail.getIntent().getStringExtra("trainCId"));
	}
}
