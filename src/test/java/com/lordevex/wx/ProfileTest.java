/*
 * Drives the 我 tab and the screens under it, checking what each screen shows, what lands in the
 * preferences, and what the backend returns. openMe signs up, logs in through LoginActivity, and
 * builds MeActivity with its own ActivityController, kept in meTab. backToMe then pauses and
 * resumes that same instance, so the tab sees changes made on other screens. loginAnswer logs in
 * straight at the backend to read the stored user. Tests open child screens through the typed open
 * helper, which fails when the wrong screen comes up.
 */
package com.lordevex.wx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.alibaba.fastjson.JSONObject;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.adapter.MyFeedbackAdapter;
import com.lordevex.wx.home.activity.EditHeadImage;
import com.lordevex.wx.home.activity.EditMessage;
import com.lordevex.wx.home.activity.EditPhone;
import com.lordevex.wx.home.activity.EditPwd;
import com.lordevex.wx.home.activity.MyCollection2;
import com.lordevex.wx.home.activity.MyFeedbackActivity;
import com.lordevex.wx.home.activity.SettingAbout;
import com.lordevex.wx.home.activity.SettingActivity;
import com.lordevex.wx.home.activity.SettingCache;
import com.lordevex.wx.home.activity.SettingFeedback;
import com.lordevex.wx.home.activity.SettingFlow;
import com.lordevex.wx.home.activity.SettingHelp;
import com.lordevex.wx.home.activity.SettingMyFeedback;
import com.lordevex.wx.home.activity.SettingNet;
import com.lordevex.wx.home.activity.SettingRemind;
import com.lordevex.wx.home.activity.SettingSystemMain;
import com.lordevex.wx.home.activity.SettingZC;
import com.lordevex.wx.main.activiy.AuthenticaitonActivity;
import com.lordevex.wx.main.activiy.Exit;
import com.lordevex.wx.main.activiy.LoginActivity;
import com.lordevex.wx.main.activiy.MainActivity;
import com.lordevex.wx.main.activiy.MeActivity;
import com.lordevex.wx.main.activiy.UserInfoActivity;
import com.lordevex.wx.model.Feedback;
import com.lordevex.wx.utils.FileUtil;
import com.lordevex.wx.utils.MD5Util;
import com.lordevex.wx.utils.PreferenceUtils;
import com.wx.smack.ChatTypeConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTrafficStats;

import wxhost.Host;
import wxstub.Backend;

/** The 我 tab and everything under it: profile, teacher verification, feedback, settings, quit. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTestBase {

	/**
	 * Set by openMe and reused by backToMe, so openMe must run first.
	 */
	private ActivityController<MeActivity> meTab;

	/** Signs up, logs in through LoginActivity and opens the 我 tab of the main screen. */
	private MeActivity openMe(String phone, String pwd, String name) throws Exception {
		LoginActivity login = launch(LoginActivity.class);
		signUp(phone, pwd, name);
		assertNotNull(offerAfterSignUp());
		type(login, R.id.et_userPhone, phone);
		type(login, R.id.et_userPwd, pwd);
		click(login, R.id.login_btn);
		MainActivity main = (MainActivity) Host.next(login, 15000);
		TabHost tabs = main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(4);
		// The tab is built apart from the tab host from the "me" spec's Intent. setup() runs the
		// full create-to-resume sequence.
		Intent me = Shadows.shadowOf(Shadows.shadowOf(tabs).getSpecByTag("me")).getContentAsIntent();
		meTab = Robolectric.buildActivity(MeActivity.class, me).setup();
		return meTab.get();
	}

	/** Comes back to the 我 tab (paused while another screen was on top). */
	private MeActivity backToMe() {
		// Pausing and then resuming lets the tab's resume handling pick up the changes made
		// meanwhile.
		return meTab.pause().resume().get();
	}

	private static <T extends Activity> T open(Activity from, int id, Class<T> type) throws Exception {
		Activity next = open(from, id);
		// The failure message names the expected class and the screen that actually opened.
		assertTrue(type.getSimpleName() + " <- " + next, type.isInstance(next));
		return type.cast(next);
	}

	private JSONObject loginAnswer(String phone, String pwd) throws Exception {
		// The password is sent as MD5Util.MD5String of the plain text, the form the backend
		// compares.
		return call("userserver/login", "phoneNo", phone, "userPassword", MD5Util.MD5String(pwd));
	}

	@Test
	public void meTabShowsTheUserAndOpensEachEntry() throws Exception {
		String phone = newPhone();
		MeActivity me = openMe(phone, "secret1", "赵六");
		// The name is taken from the backend's user record rather than from the sign-up name.
		String name = loginAnswer(phone, "secret1").getJSONObject("date").getJSONObject("user").getString("userName");
		assertEquals(name, text(me, R.id.userName));
		assertEquals(phone, text(me, R.id.userPhone));
		int[] entries = { R.id.edit_meassge, R.id.CircularImage, R.id.sfyz, R.id.btn_register, R.id.btn_yjfk,
				R.id.btn_setting, R.id.btn_quit };
		Class<?>[] screens = { EditMessage.class, EditHeadImage.class, AuthenticaitonActivity.class,
				MyCollection2.class, MyFeedbackActivity.class, SettingActivity.class, Exit.class };
		// entries and screens pair up by index, so both arrays must keep the same length and
		// order.
		for (int i = 0; i < entries.length; i++) {
			open(me, entries[i], screens[i].asSubclass(Activity.class));
		}
		// the same card, opened from a group's member list
		UserInfoActivity info = launch(UserInfoActivity.class);
		assertEquals(name, text(info, R.id.userName));
		assertEquals(phone, text(info, R.id.userPhone));
		open(info, R.id.btn_setting, SettingActivity.class);
		click(info, R.id.user_info_back);
		// The back control on the card closes it.
		assertTrue(info.isFinishing());
	}

	@Test
	public void editNameKeepsOnlyLettersAndSavesOnLeaving() throws Exception {
		MeActivity me = openMe(newPhone(), "secret1", "钱七");
		EditMessage edit = open(me, R.id.edit_meassge, EditMessage.class);
		assertEquals(text(me, R.id.userName), text(edit, R.id.edit_userName));
		type(edit, R.id.edit_userName, "孙@八#!");
		// Typing "孙@八#!" leaves "孙八": the symbols are dropped as they are typed.
		assertEquals("孙八", text(edit, R.id.edit_userName));
		click(edit, R.id.reback_btn);
		// The name is saved only when the screen is left, so the test waits for the pref.
		assertTrue(Host.waitFor(() -> "孙八".equals(PreferenceUtils.getPrefString(edit, "userName", "")), 5000));
		assertEquals("孙八", text(backToMe(), R.id.userName));
		// The backend holds the new name too.
		assertEquals("孙八", loginAnswer(PreferenceUtils.getPrefString(edit, "phoneNo", ""), "secret1")
				.getJSONObject("date").getJSONObject("user").getString("userName"));
		EditMessage again = open(me, R.id.edit_meassge, EditMessage.class);
		open(again, R.id.edit_phone, EditPhone.class);
		open(again, R.id.edit_password, EditPwd.class);
	}

	@Test
	public void pickedPictureIsUploadedAndShownOnMe() throws Exception {
		MeActivity me = openMe(newPhone(), "secret1", "周九");
		EditHeadImage edit = open(me, R.id.CircularImage, EditHeadImage.class);
		click(edit, R.id.btn_uploadHeadImage);
		// The upload button asks for a picture with ACTION_GET_CONTENT.
		Intent pick = Shadows.shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// the gallery crops the picked picture into the file it was given
		Bitmap red = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		// The picture is written to the file FileUtil.getIconUrl names, which is where the screen
		// reads it back.
		File icon = new File(FileUtil.getIconUrl(edit));
		try (FileOutputStream out = new FileOutputStream(icon)) {
			red.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The result carries an empty Intent. The screen takes the picture from that file.
		Shadows.shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent());
		click(edit, R.id.btn_confirm);
		assertTrue(toastShows("上传成功", 5000));
		assertTrue(edit.isFinishing());
		String url = PreferenceUtils.getPrefString(edit, "userPic", "");
		// The saved URL points under /files/user and matches the backend's userPic.
		assertTrue(url, url.contains("/files/user"));
		assertEquals(url, loginAnswer(PreferenceUtils.getPrefString(edit, "phoneNo", ""), "secret1")
				.getJSONObject("date").getJSONObject("user").getString("userPic"));

		// the 我 tab, opened again, downloads the new picture into its cache and shows it
		icon.delete();
		MeActivity again = launch(MeActivity.class);
		// The deleted file coming back larger than 50 bytes shows the tab downloaded the picture
		// again.
		assertTrue(Host.waitFor(() -> icon.length() > 50, 5000));
		Host.settle(500);
		Drawable shown = ((ImageView) again.findViewById(R.id.CircularImage)).getDrawable();
		int pixel = ((BitmapDrawable) shown).getBitmap().getPixel(10, 10);
		// The pixel at (10,10) must be mostly red. The thresholds leave room for JPEG loss.
		assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 60);
		assertTrue(PreferenceUtils.getPrefBoolean(again, "hasTouxiang", false));

		// a picture picked but left with the back key is not kept
		byte[] kept = Files.readAllBytes(icon.toPath());
		EditHeadImage next = open(again, R.id.CircularImage, EditHeadImage.class);
		click(next, R.id.btn_uploadHeadImage);
		pick = Shadows.shadowOf(next).getNextStartedActivityForResult().intent;
		red.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(icon)) {
			red.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Shadows.shadowOf(next).receiveResult(pick, Activity.RESULT_OK, new Intent());
		next.onBackPressed();
		// The file after leaving by back holds the same bytes as before the blue picture was
		// written.
		assertArrayEquals(kept, Files.readAllBytes(icon.toPath()));
	}

	@Test
	public void phoneNumberChangesWithTheCodeAndAWrongNumberIsRefused() throws Exception {
		MeActivity me = openMe(newPhone(), "secret1", "吴十");
		EditMessage edit = open(me, R.id.edit_meassge, EditMessage.class);
		EditPhone phone = open(edit, R.id.edit_phone, EditPhone.class);
		type(phone, R.id.newPhone, "12345");
		type(phone, R.id.newPhone2, "12345");
		click(phone, R.id.sure);
		// A five-digit number is refused locally before anything is sent.
		assertTrue(toastShows("请输入正确新手机号", 100));

		String fresh = newPhone();
		type(phone, R.id.newPhone, fresh);
		type(phone, R.id.newPhone2, fresh);
		click(phone, R.id.getYzm);
		assertTrue(toastShows("验证码已发送", 5000));
		// Backend.lastCode returns the code sent to that number.
		type(phone, R.id.yzm, Backend.lastCode(fresh));
		click(phone, R.id.sure);
		assertTrue(toastShows("修改手机号码成功", 5000));
		assertTrue(phone.isFinishing());
		// The resumed tab shows the new number.
		assertEquals(fresh, text(backToMe(), R.id.userPhone));
		// The new number now logs in with the old password.
		assertTrue(loginAnswer(fresh, "secret1").getBooleanValue("success"));
	}

	@Test
	public void phoneChangeRefusesAWrongCodeAndARegisteredNumber() throws Exception {
		MeActivity me = openMe(newPhone(), "secret1", "郑一");
		// The account's own number is the one that is already registered.
		String taken = PreferenceUtils.getPrefString(me, "phoneNo", "");
		EditPhone phone = launch(EditPhone.class);
		type(phone, R.id.newPhone, taken);
		type(phone, R.id.newPhone2, taken);
		click(phone, R.id.getYzm);
		assertTrue(toastShows("该手机号已注册", 5000));
		String fresh = newPhone();
		type(phone, R.id.newPhone, fresh);
		type(phone, R.id.newPhone2, fresh + "1");
		click(phone, R.id.sure);
		// Two numbers that do not match are refused without the backend.
		assertTrue(toastShows("两次手机号不一致", 100));
		type(phone, R.id.newPhone2, fresh);
		click(phone, R.id.getYzm);
		assertTrue(toastShows("验证码已发送", 5000));
		// The code typed is whichever of two values differs from the one that was sent, so it is
		// always wrong.
		type(phone, R.id.yzm, "000000".equals(Backend.lastCode(fresh)) ? "111111" : "000000");
		click(phone, R.id.sure);
		assertTrue(toastShows("验证码错误", 5000));
		assertFalse(phone.isFinishing());
		// The refused change leaves the saved number as it was.
		assertEquals(taken, PreferenceUtils.getPrefString(me, "phoneNo", ""));
		// the backend cannot be reached: the screen says so, stays and offers the code again
		backend.stop();
		click(phone, R.id.sure);
		assertTrue(toastShows("访问网络失败", 5000));
		assertFalse(phone.isFinishing());
		click(phone, R.id.getYzm);
		// After the failure, the code button's text goes back to its prompt, so the code can be
		// asked for again.
		assertTrue(Host.waitFor(() -> "点击获取验证码".equals(text(phone, R.id.getYzm)), 3000));
	}

	@Test
	public void newPasswordLogsInAndTheOldOneNoLonger() throws Exception {
		String number = newPhone();
		MeActivity me = openMe(number, "secret1", "王二");
		EditMessage edit = open(me, R.id.edit_meassge, EditMessage.class);
		EditPwd pwd = open(edit, R.id.edit_password, EditPwd.class);
		type(pwd, R.id.pwd_currant, "secret1");
		type(pwd, R.id.pwd_new, "better22");
		type(pwd, R.id.pwd_confirm, "better22");
		click(pwd, R.id.btn_confirm);
		assertTrue(toastShows("修改密码成功", 5000));
		assertTrue(pwd.isFinishing());
		// The new password is saved in plain text under "password".
		assertEquals("better22", PreferenceUtils.getPrefString(pwd, "password", ""));
		// The session is logged out so that the next login goes through the screen.
		LoginActivity.wxService.logout();

		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.et_userPhone, number);
		type(login, R.id.et_userPwd, "secret1");
		click(login, R.id.login_btn);
		// The old password is now refused.
		assertTrue(toastShows("密码错误", 5000));
		type(login, R.id.et_userPwd, "better22");
		click(login, R.id.login_btn);
		assertTrue(Host.next(login, 15000) instanceof MainActivity);
		assertTrue(LoginActivity.wxService.isAuthenticated());
	}

	@Test
	public void passwordChangeRefusesWrongCurrentMismatchAndLength() throws Exception {
		openMe(newPhone(), "secret1", "李三");
		EditPwd pwd = launch(EditPwd.class);
		// Each case gives the current, new and confirm passwords and the toast expected. Checks
		// run in this order: wrong current password, mismatch, then length.
		String[][] cases = { { "nope", "better22", "better22", "当前密码有误" },
				{ "secret1", "better22", "better23", "新密码不一致" }, { "secret1", "abc", "abc", "密码必须为6到20位" } };
		for (String[] c : cases) {
			type(pwd, R.id.pwd_currant, c[0]);
			type(pwd, R.id.pwd_new, c[1]);
			type(pwd, R.id.pwd_confirm, c[2]);
			click(pwd, R.id.btn_confirm);
			assertTrue(c[3], toastShows(c[3], 100));
		}
		// The current-password field still holds "secret1" from the last case, so only the new
		// passwords are retyped.
		backend.stop();
		type(pwd, R.id.pwd_new, "better22");
		type(pwd, R.id.pwd_confirm, "better22");
		click(pwd, R.id.btn_confirm);
		assertTrue(toastShows("访问网络失败", 5000));
		// A network failure leaves the screen open.
		assertFalse(pwd.isFinishing());
	}

	@Test
	public void teacherVerificationFromRegisterGoesOnToMainAndShowsOnMe() throws Exception {
		String phone = newPhone();
		LoginActivity login = launch(LoginActivity.class);
		signUp(phone, "secret1", "冯老师");
		// The negative button of the post-sign-up offer leads to teacher verification.
		offerAfterSignUp().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AuthenticaitonActivity auth = (AuthenticaitonActivity) Host.next(login, 3000);
		assertTrue(Host.waitFor(() -> auth.findViewById(R.id.normal).getVisibility() == View.VISIBLE, 5000));
		type(auth, R.id.name, "冯 晓明!");
		click(auth, R.id.girl_radio_button);
		type(auth, R.id.group_edittext_1, "三年级");
		type(auth, R.id.subject_edittext_1, "数学");
		click(auth, R.id.sure);
		assertTrue(toastShows("认证成功", 5000));
		// Verification goes on to MainActivity and logs the user in.
		assertTrue(Host.next(login, 15000) instanceof MainActivity);
		assertTrue(LoginActivity.wxService.isAuthenticated());

		AuthenticaitonActivity mine = launch(AuthenticaitonActivity.class);
		shows(mine, R.id.Tname, "冯晓明");
		assertEquals(View.VISIBLE, mine.findViewById(R.id.isTeacher).getVisibility());
		assertEquals("老师", text(mine, R.id.WhatTheFuck));
		assertEquals("女", text(mine, R.id.sex));
		// The class and the subject are shown joined as one string.
		assertEquals("三年级数学", text(mine, R.id.subject1));
		// an answer without the sex, or with another value, leaves it as it was
		mine.onAccessComplete("", "{\"success\":true,\"date\":{\"userType\":3}}", null, "Recogntion");
		// "Recogntion" is passed exactly as spelled, since it is the tag these replies are matched
		// on.
		mine.onAccessComplete("", "{\"success\":true,\"date\":{\"userType\":3,\"sex\":\"2\"}}", null, "Recogntion");
		assertEquals("女", text(mine, R.id.sex));
	}

	@Test
	public void feedbackIsSentAndReadWithRefreshAndLoadMore() throws Exception {
		MeActivity me = openMe(newPhone(), "secret1", "陈五");
		SettingActivity settings = open(me, R.id.btn_setting, SettingActivity.class);
		SettingFeedback send = open(settings, R.id.setting_feedback, SettingFeedback.class);
		click(send, R.id.btn_confirm);
		// Empty feedback is refused locally.
		assertTrue(toastShows("请写下您的意见!", 100));
		type(send, R.id.et_FeedBackConcent, "第一条意见");
		click(send, R.id.btn_confirm);
		assertTrue(toastShows("提交成功，感谢您的反馈!", 5000));
		assertTrue(send.isFinishing());
		String userId = PreferenceUtils.getPrefString(me, "userId", "");
		// Ten more are sent through the backend, making 11: one more than a page.
		for (int i = 2; i <= 11; i++) {
			call("backserver/userBack", "userId", userId, "backContent", "意见" + i);
		}

		MyFeedbackActivity mine = open(me, R.id.btn_yjfk, MyFeedbackActivity.class);
		ListView list = mine.findViewById(R.id.my_feedback_listview);
		// the list holds a header (pull to refresh) and a footer (load more) besides the rows
		assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10 + 2, 5000));
		// Position 11 is the footer, after the header at 0 and rows 1–10.
		View more = list.getAdapter().getView(11, null, list);
		// offline: the footer comes back and the page it could not load is asked for again
		NetworkInfo wifi = network(mine, null);
		more.performClick();
		// When the load fails, the footer shows its "load more" prompt again.
		assertTrue(Host.waitFor(() -> "点击加载更多".equals(text(more, R.id.view_more_hint)), 3000));
		network(mine, wifi);
		more.performClick();
		// The second page adds one row: 11 + 2 = 13.
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 11 + 2, 5000));
		View row = list.getAdapter().getView(11, null, list);
		// The first feedback, sent before the other ten, is now the row at position 11.
		assertEquals("第一条意见", text(row, R.id.feedback_content_textview));
		more.performClick();
		// A further page is empty, and the screen says so with a toast.
		assertTrue(toastShows("没有更多!", 5000));
		// a row that showed accepted feedback with its reply, reused for feedback not yet accepted
		Feedback done = new Feedback(), open = new Feedback();
		done.setIsCheck("1");
		done.setAdminBack("已处理");
		open.setIsCheck("0");
		MyFeedbackAdapter feedbackRows = new MyFeedbackAdapter(mine, new ArrayList<Feedback>(List.of(done, open)));
		// Row 1 is built into the view made for row 0. This checks that the accepted row's reply
		// views are hidden again when the view is reused.
		View reused = feedbackRows.getView(1, feedbackRows.getView(0, null, list), list);
		assertEquals("未受理", text(reused, R.id.feedback_done_textview));
		assertEquals(View.GONE, reused.findViewById(R.id.reply_title_textview).getVisibility());
		assertEquals(View.GONE, reused.findViewById(R.id.reply_content_textview).getVisibility());

		// pulling the list down loads the first page again
		long t = SystemClock.uptimeMillis();
		// Down, a 600-pixel drag, then up: a pull on the list.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 700, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 700, 0));
		// The refresh keeps only the first page, bringing the count back to 10 + 2.
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 10 + 2, 5000));

		// SettingMyFeedback, the older copy of this screen, shows the list when confirmed
		SettingMyFeedback older = launch(SettingMyFeedback.class);
		click(older, R.id.btn_confirm);
		ListView rows = older.findViewById(R.id.my_feedback_listview);
		assertTrue(Host.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 10 + 2, 5000));
		// The older screen stays open after confirming.
		assertFalse(older.isFinishing());
	}

	@Test
	public void settingsOpenEachScreenAndTheUpdateCheckSaysThereIsNoService() throws Exception {
		MeActivity me = openMe(newPhone(), "secret1", "褚六");
		SettingActivity settings = open(me, R.id.btn_setting, SettingActivity.class);
		open(settings, R.id.setting_system, SettingSystemMain.class);
		open(settings, R.id.setting_help, SettingHelp.class);
		open(settings, R.id.setting_suppose, SettingZC.class);
		open(settings, R.id.setting_feedback, SettingFeedback.class);
		SettingAbout about = open(settings, R.id.setting_abaut, SettingAbout.class);
		assertTrue(text(about, R.id.setting_about_version_tv).startsWith("版本："));
		click(settings, R.id.setting_copyRight);
		// The update check reports that no update service is available.
		assertTrue(toastShows("当前已是最新版本（无可用的更新服务）", 100));
	}

	@Test
	public void systemSettingsKeepNetworkCacheAndDataLimitsAndClearTheCache() throws Exception {
		MeActivity me = openMe(newPhone(), "secret1", "卫七");
		SettingSystemMain system = open(open(me, R.id.btn_setting, SettingActivity.class), R.id.setting_system,
				SettingSystemMain.class);

		SettingNet net = open(system, R.id.setting_net, SettingNet.class);
		click(net, R.id.setting_net_reconnect);
		// One click turns reconnect off from its default of true.
		assertFalse(PreferenceUtils.getPrefBoolean(net, "reconnect", true));
		// leaving the app (every screen's onPause tells the service) shows the ongoing notification
		LoginActivity.wxService.activityOnPause();
		Host.settle(1500);
		Notification ongoing = Shadows.shadowOf(LoginActivity.wxService).getLastForegroundNotification();
		// The ongoing notification's text is the service_in_background string.
		assertEquals(net.getString(R.string.service_in_background),
				ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		SettingCache cache = open(system, R.id.setting_cache, SettingCache.class);
		type(cache, R.id.et_dataCacheEdit, "5");
		click(cache, R.id.btn_confirm);
		// A value of 5 is below the minimum of 10 and is refused with an alert. The screen stays
		// open.
		assertEquals("最小输入值为10", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(cache.isFinishing());
		type(cache, R.id.et_dataCacheEdit, "50");
		click(cache, R.id.btn_confirm);
		assertTrue(cache.isFinishing());
		// The reopened screen shows the saved 50.
		assertEquals("50", text(open(system, R.id.setting_cache, SettingCache.class), R.id.et_dataCacheEdit));

		// flow_lltj is seeded so the test can see it reset on a successful confirm.
		PreferenceUtils.setPrefInt(me, "flow_lltj", 4096);
		SettingFlow flow = open(system, R.id.setting_netflow, SettingFlow.class);
		click(flow, R.id.settingFlow);
		pickInDialog(4);
		assertEquals("5M", text(flow, R.id.flow_size));
		click(flow, R.id.btn_confirm);
		// Until ShadowTrafficStats reports mobile bytes, confirming is refused and no limit is
		// saved.
		assertTrue(toastShows("您的手机不支持此功能！", 100));
		assertEquals(0, PreferenceUtils.getPrefInt(me, "flow_limt", 0));
		ShadowTrafficStats.setMobileTxBytes(2048);
		click(flow, R.id.btn_confirm);
		assertTrue(flow.isFinishing());
		// Once mobile bytes are reported, the limit saved matches the picker row chosen (4).
		// flow_lltj is reset to 0.
		assertEquals(4, PreferenceUtils.getPrefInt(me, "flow_limt", 0));
		assertEquals(0, PreferenceUtils.getPrefInt(me, "flow_lltj", -1));

		File cached = new File(FileUtil.Cache, "big.jpg");
		cached.getParentFile().mkdirs();
		cached.createNewFile();
		// Clearing the cache asks first. Only the positive button deletes the files under
		// FileUtil.Cache.
		click(system, R.id.clearCache);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(toastShows("清除成功！", 100));
		assertFalse(cached.exists());
	}

	@Test
	public void reminderSettingsDecideWhetherANewMessageSounds() throws Exception {
		AtomicInteger sounds = new AtomicInteger();
		AtomicReference<ShadowMediaPlayer> last = new AtomicReference<>();
		// Every media source is treated as playable. Each player created counts as one sound, and
		// the last one's shadow is kept.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			sounds.incrementAndGet();
			last.set(shadow);
		});
		MeActivity me = openMe(newPhone(), "secret1", "蒋八");
		SettingSystemMain system = open(open(me, R.id.btn_setting, SettingActivity.class), R.id.setting_system,
				SettingSystemMain.class);
		SettingRemind remind = open(system, R.id.setting_remind, SettingRemind.class);
		// The default reminder is sound plus vibration.
		assertEquals("铃声+震动", text(remind, R.id.ways));

		click(remind, R.id.RemindWay);
		pickInDialog(2);
		assertEquals("仅震动", text(remind, R.id.ways));
		click(remind, R.id.btn_confirm);
		assertTrue(remind.isFinishing());
		// Row 2 ("仅震动") makes no sound, but the notification vibrates.
		assertEquals(0, soundsFor(sounds));
		assertTrue(vibrates(me));

		remind = open(system, R.id.setting_remind, SettingRemind.class);
		click(remind, R.id.RemindWay);
		pickInDialog(1);
		click(remind, R.id.btn_confirm);
		// Row 1 makes exactly one sound and no vibration.
		assertEquals(1, soundsFor(sounds));
		Host.settle(1200);
		assertEquals(ShadowMediaPlayer.State.END, last.get().getState()); // released once played
		assertFalse(vibrates(me));

		// quiet hours: a period that does not hold the present hour keeps it silent
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// The period row is picked so that the current hour lies outside it. For example, at hour
		// 9 row 3 is used, and at hour 20 row 1.
		int period = hour >= 6 && hour < 12 ? 3 : 1;
		remind = open(system, R.id.setting_remind, SettingRemind.class);
		click(remind, R.id.RemindWay);
		pickInDialog(0);
		click(remind, R.id.RemindTime);
		pickInDialog(period);
		click(remind, R.id.btn_confirm);
		assertEquals(0, soundsFor(sounds));
		assertFalse(vibrates(me));

		// back leaves the settings as they were
		remind = open(system, R.id.setting_remind, SettingRemind.class);
		click(remind, R.id.RemindTime);
		pickInDialog(0);
		click(remind, R.id.reback_btn);
		// The period picked and then left with back is not saved. The earlier one remains.
		assertEquals(period, PreferenceUtils.getPrefInt(me, "time_notify", -1));
	}

	/** How many sounds one new chat message makes. */
	private static int soundsFor(AtomicInteger sounds) throws InterruptedException {
		Thread.sleep(800);
		// The count is taken before the message. The difference after a 300 ms settle is the
		// number of players that message created.
		int before = sounds.get();
		// The message comes from a fixed sender and is plain text.
		LoginActivity.wxService.newMessage("13900000000@localhost", "你好", ChatTypeConstants.MESSAGE_TEXT);
		Host.settle(300);
		return sounds.get() - before;
	}

	/** Whether the notification of the last new message vibrates. */
	private static boolean vibrates(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : Shadows.shadowOf(manager).getAllNotifications()) {
			// The first notification flagged FLAG_AUTO_CANCEL is taken as the new-message one. If
			// none exists, the test fails.
			if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
				return (n.defaults & Notification.DEFAULT_VIBRATE) != 0;
			}
		}
		throw new AssertionError("no new-message notification");
	}

	@Test
	public void quitAsksFirstAndCancelKeepsTheSession() throws Exception {
		MeActivity me = openMe(newPhone(), "secret1", "沈九");
		Exit exit = open(me, R.id.btn_quit, Exit.class);
		assertEquals("退出", text(exit, R.id.exit_title_tv));
		assertEquals("确定要退出微校吗？退出后将不再接收消息。", text(exit, R.id.exit_message_tv));
		assertEquals("退出", text(exit, R.id.exit_ok_btn));
		click(exit, R.id.exit_cancel_btn);
		// Cancel closes the dialog and keeps the session logged in.
		assertTrue(exit.isFinishing());
		assertTrue(LoginActivity.wxService.isAuthenticated());

		// sent off by the server: the same screen offers to log in again
		LoginActivity.wxService.forceExit();
		// A forced exit from the server opens the same Exit screen on top of the tab.
		Exit offline = (Exit) Host.next(me, 2000);
		assertEquals("您已被服务器强制下线。", text(offline, R.id.exit_message_tv));
		assertTrue(open(offline, R.id.exit_ok_btn) instanceof LoginActivity);
		// Going to log in again turns off auto-login.
		assertFalse(PreferenceUtils.getPrefBoolean(me, "isAutoLogin", true));
	}
}
