/*
 * Drives the app's screens under Robolectric as a user would, against a fresh Backend and Host
 * services that are started before each test and stopped after it. The helpers type into views and
 * tap them by id, wait through Host.waitFor for text, toasts or dialogs, and follow Host.next to
 * the screen a tap opened. call() sends form-encoded HTTP to the same backend. signUp and
 * offerAfterSignUp are meant to be called in that order.
 */
package com.lordevex.wx;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.main.activiy.LoginActivity;
import com.lordevex.wx.main.activiy.Register;
import com.lordevex.wx.utils.PreferenceUtils;
import com.wx.app.WXBroadcastReceiver;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wxhost.Host;
import wxstub.Backend;

/** Runs the app as the host does, against the backend stand-in and the prosody that .ci/run starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		backend = Backend.start(0);
		// The URL takes its port from port() rather than from the 0 passed to start, and the
		// property is set before Host.startServices() runs.
		System.setProperty("wx.backend", "http://127.0.0.1:" + backend.port());
		Host.startServices();
	}

	@After
	public void stopBackend() {
		Host.stopServices();
		// The static field would otherwise carry into the next test.
		LoginActivity.wxService = null;
		// the screens end with the process too: none of them hears the next test's network changes
		WXBroadcastReceiver.mListeners.clear();
		// The backend stops last, after the services.
		backend.stop();
	}

	protected static String newPhone() {
		// nextInt(100000000) gives 0 to 99999999 and %08d pads it to eight digits, so 42 becomes
		// 13900000042. The result always has eleven digits, and two tests can draw the same
		// number.
		return "139" + String.format("%08d", new Random().nextInt(100000000));
	}

	protected static <T extends Activity> T launch(Class<T> type) throws Exception {
		return type.cast(Host.start(new Intent(RuntimeEnvironment.getApplication(), type)));
	}

	/** Starts the screen with one string extra, as the app's own screens start it. */
	protected static Activity start(Class<?> type, String key, String value) throws Exception {
		return Host.start(new Intent(RuntimeEnvironment.getApplication(), type).putExtra(key, value));
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text of a view inside a row (or any other view that is not an activity). */
	protected static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Asserts that the view shows the text within five seconds. */
	protected static void shows(Activity activity, int id, String text) {
		// Polls rather than reading once, so text that is set after the tap still passes; the test
		// fails after five seconds.
		assertTrue(Host.waitFor(() -> text.equals(text(activity, id)), 5000));
	}

	/** Taps the view and returns the screen it started (or null). */
	protected static Activity open(Activity from, int id) throws Exception {
		click(from, id);
		return Host.next(from, 2000);
	}

	/** Picks a row of the list in the latest dialog (the search pickers, SettingRemind, SettingFlow). */
	protected static void pickInDialog(int position) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Assumes the latest dialog holds this list; with any other dialog this is null and the
		// next line throws.
		ListView list = dialog.findViewById(R.id.dialog_search_listview);
		Shadows.shadowOf(list).performItemClick(position);
	}

	/** The app's stored preference (empty if not set). */
	protected static String pref(String key) {
		return PreferenceUtils.getPrefString(RuntimeEnvironment.getApplication(), key, "");
	}

	/** Calls the backend stand-in directly (as another phone's app would, or to check what it keeps). */
	protected JSONObject call(String call, String... params) throws Exception {
		StringBuilder form = new StringBuilder();
		// params alternate key and value, so ("phone", "139 1", "code", "12") gives
		// phone=139+1&code=12. Only values are encoded, and an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.port() + "/weixiaobao/" + call)
				.openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Any status other than 200 reads the error body instead, so error replies are parsed and
		// returned rather than thrown.
		try (InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream()) {
			return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Sets the device's active network as the screen sees it (null: offline); returns the one it had. */
	protected static NetworkInfo network(Context screen, NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo before = cm.getActiveNetworkInfo();
		// Only the shadow's active network changes; a test can restore the returned value with
		// network(screen, before).
		Shadows.shadowOf(cm).setActiveNetworkInfo(info);
		return before;
	}

	protected static boolean toastShows(String text, long millis) {
		// Checks only the latest toast, so a toast replaced before the check never matches; this
		// returns false on timeout instead of failing.
		return Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), millis);
	}

	/** The dialog that Register offers once the new user is logged in (the login progress dialog comes first). */
	protected static AlertDialog offerAfterSignUp() {
		// The result of the wait is ignored: after ten seconds the latest alert dialog is returned
		// anyway, whether or not it is the offer, and it may be null.
		Host.waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			Button quick = dialog == null ? null : dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			return quick != null && "快速登录".contentEquals(quick.getText());
		}, 10000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Signs up through Register as a user does: asks for the code, reads it, confirms. */
	protected Register signUp(String phone, String password, String name) throws Exception {
		Register register = launch(Register.class);
		type(register, R.id.et_userPhone, phone);
		click(register, R.id.get_captcha_btn);
		// Used only as a wait before the code is read; its result is not checked.
		toastShows("验证码已发送", 5000);
		type(register, R.id.ed_captcha, Backend.lastCode(phone));
		type(register, R.id.et_userPwd, password);
		type(register, R.id.et_userConfrimPwd, password);
		type(register, R.id.et_userName, name);
		// Returns right after the tap without waiting for the result; offerAfterSignUp waits for
		// the outcome.
		click(register, R.id.btn_confirm);
		return register;
	}
}
