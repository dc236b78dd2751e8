package com.lordevex.wx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.attention.activity.MemberInfoActvity;
import com.lordevex.wx.attention.activity.GroupMemberActivity;
import com.lordevex.wx.main.activiy.AttentionActivity;
import com.lordevex.wx.main.activiy.LoginActivity;
import com.lordevex.wx.message.activity.ChatActivity;
import com.lordevex.wx.imageselect.ImageSelectActivity;
import com.lordevex.wx.utils.FileUtil;
import com.lordevex.wx.utils.MD5Util;
import com.lordevex.wx.utils.PreferenceUtils;
import com.selrelio.view.ImageBrowserActivity;
import com.wx.db.ChatProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import wxhost.Host;
import wxstub.Backend;

/** Chats between a user of the app and a second user on another phone (a plain XMPP client). */
public class ChatTest extends AppTestBase {

	private final List<XMPPConnection> peers = new ArrayList<XMPPConnection>();

	@After
	public void disconnectPeers() {
		for (XMPPConnection peer : peers) {
			peer.disconnect();
		}
	}

	// ---------------------------------------------------------------- helpers

	/** Calls the backend stand-in as another phone's app would. */
	private JSONObject call(String path, String... pairs) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.port() + "/weixiaobao/" + path)
				.openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		return JSON.parseObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** Registers a user on another phone; returns {phoneNo, userId}. */
	private String[] otherUser(String name) throws Exception {
		String phone = newPhone();
		String codeId = call("notecodeserver/sendCode", "phoneNo", phone, "type", "1").getString("codeId");
		call("userserver/register", "phoneNo", phone, "userPassword", MD5Util.MD5String("pw"), "codeId", codeId,
				"code", Backend.lastCode(phone), "userName", name);
		JSONObject user = call("userserver/login", "phoneNo", phone, "userPassword", MD5Util.MD5String("pw"))
				.getJSONObject("date").getJSONObject("user");
		return new String[] { phone, user.getString("userId") };
	}

	/** The other user's XMPP client, logged in. */
	private XMPPConnection connect(String phone) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(System.getProperty("wx.xmpp.host", "127.0.0.1"),
				Integer.getInteger("wx.xmpp.port", 5222), "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection peer = new XMPPConnection(config);
		peer.connect();
		peer.login(phone, MD5Util.MD5String("pw"), "peer");
		peers.add(peer);
		return peer;
	}

	/** Signs up and logs in the app's own user; returns the phone number. */
	private String appUser(String name) throws Exception {
		String phone = newPhone();
		launch(LoginActivity.class);
		signUp(phone, "pw", name);
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> LoginActivity.wxService.isAuthenticated(), 30000));
		return phone;
	}

	private static Message message(String to, Message.Type type, String body, int chatType, int bodyType) {
		Message m = new Message(to, type);
		m.setBody(body);
		m.setProperty("chat_type", chatType);
		m.setProperty("body_type", bodyType);
		return m;
	}

	/** The next message with a body from the given (full) jid. */
	private static Message next(PacketCollector inbox, String from, long millis) {
		for (Message m; (m = (Message) inbox.nextResult(millis)) != null;) {
			if (m.getBody() != null && m.getFrom().equals(from)) {
				return m;
			}
		}
		return null;
	}

	private static ChatActivity openChat(String jid, int chatType, String title) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
		intent.setData(Uri.parse(jid));
		intent.putExtra("chat_type", chatType);
		intent.putExtra("title", title);
		intent.putExtra("pic", "");
		ChatActivity chat = (ChatActivity) Host.start(intent);
		Host.settle(300);
		return chat;
	}

	/** The app's stored messages with jid: "from_me|body_type|message" each. */
	private static List<String> rows(String jid) {
		List<String> out = new ArrayList<String>();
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
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == count + 1, 3000));
		return list.getAdapter().getView(index + 1, null, list);
	}

	private static List<String> shown(ChatActivity chat) {
		ListView list = chat.findViewById(R.id.msg_listView);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row != null && row.findViewById(R.id.chatText) != null) {
				out.add(((TextView) row.findViewById(R.id.chatText)).getText().toString());
			}
		}
		return out;
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void singleChatSendsAndReceivesText() throws Exception {
		String[] other = otherUser("李四");
		XMPPConnection peer = connect(other[0]);
		PacketCollector inbox = peer.createPacketCollector(new PacketTypeFilter(Message.class));
		String me = appUser("张三");
		String jid = other[0] + "@localhost";

		Intent card = new Intent(RuntimeEnvironment.getApplication(), MemberInfoActvity.class);
		card.putExtra("phoneNo", other[0]);
		card.putExtra("userName", "李四");
		MemberInfoActvity member = (MemberInfoActvity) Host.start(card);
		click(member, R.id.member_send_btn);
		ChatActivity chat = (ChatActivity) Host.next(member, 1000);
		assertEquals("李四", ((TextView) chat.findViewById(R.id.ivTitleName)).getText().toString());
		Host.settle(300);
		type(chat, R.id.input, "你好[微笑]");
		click(chat, R.id.send);
		Message got = (Message) inbox.nextResult(5000);
		assertNotNull(got);
		assertEquals("你好[微笑]", got.getBody());
		assertEquals(1, got.getProperty("body_type"));
		assertEquals("", ((TextView) chat.findViewById(R.id.input)).getText().toString());

		peer.sendPacket(message(me + "@localhost", Message.Type.chat, "收到", 1, 1));
		assertTrue(Host.waitFor(() -> rows(jid).contains("0|1|收到"), 5000));
		assertEquals("1|1|你好[微笑]", rows(jid).get(0));
		assertTrue(Host.waitFor(() -> shown(chat).contains("收到"), 3000));

		StringBuilder tooLong = new StringBuilder();
		for (int i = 0; i < 600; i++) {
			tooLong.append('字');
		}
		type(chat, R.id.input, tooLong.toString());
		click(chat, R.id.send);
		assertTrue(toastShows("单次发送字数不得超过600字", 100));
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
		String myId = PreferenceUtils.getPrefString(RuntimeEnvironment.getApplication(), "userId", "");
		String flockId = call("flockserver/foundFlock", "userId", other[1], "flockName", "三年二班")
				.getJSONObject("date").getString("flockId");
		call("fuserserver/applyFUser", "userId", myId, "flockId", flockId, "userFName", "张三");
		String fuserId = call("fuserserver/getNotPassFUser", "flockId", flockId).getJSONArray("date")
				.getJSONObject(0).getString("fuserId");
		call("fuserserver/passFUser", "fuserId", fuserId, "userId", other[1]);
		launch(AttentionActivity.class);
		Host.settle(1000);
		String room = flockId + "@flock.localhost";
		Presence join = new Presence(Presence.Type.available);
		join.setTo(room + "/" + other[0]);
		join.addExtension(new DefaultPacketExtension("x", "http://jabber.org/protocol/muc"));
		peer.sendPacket(join);
		PacketCollector inbox = peer.createPacketCollector(new PacketTypeFilter(Message.class));

		ChatActivity chat = openChat(room, 2, "三年二班");
		type(chat, R.id.input, "大家好");
		click(chat, R.id.send);
		assertEquals("大家好", next(inbox, room + "/" + me, 5000).getBody());

		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notes = Shadows.shadowOf(manager);
		int before = notes.size();
		peer.sendPacket(message(room, Message.Type.groupchat, "欢迎", 2, 1));
		assertTrue(Host.waitFor(() -> rows(room).contains("0|1|欢迎"), 5000));
		Host.settle(300);
		assertEquals(before + 1, notes.size());
		View row = row(chat, 1, 2);
		assertEquals("李四", ((TextView) row.findViewById(R.id.NikeName)).getText().toString());

		click(chat, R.id.right_btn);
		GroupMemberActivity info = (GroupMemberActivity) Host.next(chat, 1000);
		ToggleButton remind = info.findViewById(R.id.togglebutton);
		assertTrue(remind.isChecked());
		remind.performClick();
		manager.cancelAll();
		peer.sendPacket(message(room, Message.Type.groupchat, "安静", 2, 1));
		assertTrue(Host.waitFor(() -> rows(room).contains("0|1|安静"), 5000));
		Host.settle(300);
		assertEquals(0, notes.size());
	}

	@Test
	public void picturesArriveAsUrlsAndOpenInTheBrowserThatSavesThem() throws Exception {
		String[] other = otherUser("李四");
		XMPPConnection peer = connect(other[0]);
		PacketCollector inbox = peer.createPacketCollector(new PacketTypeFilter(Message.class));
		String me = appUser("张三");
		String jid = other[0] + "@localhost";
		ChatActivity chat = openChat(jid, 1, "李四");
		File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}

		click(chat, R.id.send_image);
		Intent pick = Shadows.shadowOf(chat).getNextStartedActivity();
		assertEquals(ImageSelectActivity.class.getName(), pick.getComponent().getClassName());
		Intent picked = new Intent().putExtra("list", new ArrayList<String>(List.of(photo.getPath())));
		Shadows.shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, picked);
		Host.settle(300);
		Message sent = next(inbox, me + "@localhost/WX", 5000);
		assertEquals(3, sent.getProperty("body_type"));
		assertTrue(sent.getBody(), sent.getBody().matches("http://.*/wx_files/[^/@]+\\.jpg"));
		assertTrue(Host.waitFor(() -> rows(jid).contains("1|3|" + photo.getPath()), 1000));
		assertNotNull(BitmapFactory.decodeStream(new URL(sent.getBody()).openStream()));

		peer.sendPacket(message(me + "@localhost", Message.Type.chat,
				"/sdcard/a.jpg@@" + Base64.encodeBytes(Files.readAllBytes(photo.toPath())), 1, 3));
		assertTrue(Host.waitFor(() -> rows(jid).size() == 2, 5000));
		String url = rows(jid).get(1).substring("0|3|".length());
		assertTrue(url, url.matches("http://.*/wx_files/[^/@]+\\.jpg"));
		View row = row(chat, 1, 2);
		assertEquals(View.VISIBLE, row.findViewById(R.id.imageView).getVisibility());
		row.findViewById(R.id.relativeLayout1).performClick();
		Activity browser = Host.next(chat, 1000);
		assertTrue(browser instanceof ImageBrowserActivity);
		String name = url.substring(url.lastIndexOf('/') + 1);
		assertTrue(Host.waitFor(() -> new File(FileUtil.Cache, name.replace(".jpg", "")).length() > 0, 5000));
		click(browser, R.id.download);
		assertTrue(new File(FileUtil.sdWeiXiao, name + ".jpg").length() > 0);
	}
}
