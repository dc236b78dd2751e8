/*
 * Part of the stand-in for the maker's HTTP backend: what that backend did on the XMPP server when
 * a user registered or changed their phone number or password. The XMPP account of a user is their
 * phoneNo on the domain "localhost", with the MD5 password the backend receives; it is made by
 * in-band registration through smack's AccountManager on the server in the system properties
 * wx.xmpp.host (default 127.0.0.1) and wx.xmpp.port (default 5222). A failure is printed to the
 * console and doesn't stop the HTTP call. The backend's notices to a user (a dissolved group, a removal
 * from a group) go as messages with property chat_type "5" and a JSON body from its own account.
 */
package wxstub;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

import com.alibaba.fastjson.JSONObject;

class Xmpp {

	private static final String SERVICE = "localhost";

	static void createAccount(String user, String password) {
		XMPPConnection connection = connection();
		try {
			connection.connect();
			connection.getAccountManager().createAccount(user, password);
			System.out.println("XMPP account created: " + user + "@" + SERVICE);
		} catch (XMPPException e) {
			if (e.getXMPPError() != null && e.getXMPPError().getCode() == 409) {
				System.out.println("XMPP account " + user + "@" + SERVICE + " exists already");
			} else {
				System.out.println("XMPP account " + user + "@" + SERVICE + " not created: " + e);
			}
		} finally {
			connection.disconnect();
		}
	}

	static void changePassword(String user, String oldPassword, String newPassword) {
		XMPPConnection connection = connection();
		try {
			connection.connect();
			connection.login(user, oldPassword, "backend");
			connection.getAccountManager().changePassword(newPassword);
			System.out.println("XMPP password changed: " + user + "@" + SERVICE);
		} catch (XMPPException e) {
			System.out.println("XMPP password of " + user + "@" + SERVICE + " not changed: " + e);
		} finally {
			connection.disconnect();
		}
	}

	/** Tells the user with the phone number: {"type": type, "flockId": flockId, "body": body}. */
	static void notice(String phone, String type, String flockId, String body) {
		XMPPConnection connection = connection();
		try {
			connection.connect();
			try {
				connection.getAccountManager().createAccount("wxserver", "wxserver");
			} catch (XMPPException exists) {
				// made by an earlier notice
			}
			connection.login("wxserver", "wxserver", "backend");
			Message notice = new Message(phone + "@" + SERVICE, Message.Type.chat);
			notice.setBody(new JSONObject().fluentPut("type", type).fluentPut("flockId", flockId)
					.fluentPut("body", body).toJSONString());
			notice.setProperty("chat_type", "5");
			connection.sendPacket(notice);
			System.out.println("XMPP notice " + type + " to " + phone + "@" + SERVICE);
		} catch (XMPPException e) {
			System.out.println("XMPP notice to " + phone + "@" + SERVICE + " not sent: " + e);
		} finally {
			connection.disconnect();
		}
	}

	private static XMPPConnection connection() {
		SmackConfiguration.setPacketReplyTimeout(5000);
		ConnectionConfiguration config = new ConnectionConfiguration(System.getProperty("wx.xmpp.host", "127.0.0.1"),
				Integer.parseInt(System.getProperty("wx.xmpp.port", "5222")), SERVICE);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setReconnectionAllowed(false);
		config.setSendPresence(false);
		config.setRosterLoadedAtLogin(false);
		return new XMPPConnection(config);
	}
}
