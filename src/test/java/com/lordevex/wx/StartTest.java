package com.lordevex.wx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;

import com.lordevex.copycatwx.R;
import com.lordevex.wx.attention.activity.ClassGroupActivity;
import com.lordevex.wx.attention.activity.SearchTrainActivity;
import com.lordevex.wx.main.activiy.AttentionActivity;
import com.lordevex.wx.main.activiy.GuideActivity;
import com.lordevex.wx.main.activiy.LoginActivity;
import com.lordevex.wx.main.activiy.MainActivity;
import com.lordevex.wx.main.activiy.MeActivity;
import com.lordevex.wx.main.activiy.MessageActivity;
import com.lordevex.wx.main.activiy.Register;
import com.lordevex.wx.main.activiy.SplashActivity;
import com.lordevex.wx.message.activity.SchoolActivity;
import com.lordevex.wx.study.activity.MyCoursesListActivity;
import com.lordevex.wx.study.activity.PxkFragmentActivity;
import com.lordevex.wx.utils.PreferenceUtils;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import wxhost.Host;
import wxstub.Backend;

/** The start path: first start, sign up, log in, automatic login and the main screen. */
public class StartTest extends AppTestBase {

	@Test
	public void firstStartShowsTheGuideThenLaterStartsGoToLogin() throws Exception {
		Activity splash = launch(SplashActivity.class);
		Activity guide = Host.next(splash, 3000);
		assertTrue(guide instanceof GuideActivity);
		ViewPager pages = guide.findViewById(R.id.guide_viewpager);
		pages.setCurrentItem(pages.getAdapter().getCount() - 1);
		Host.settle(500);
		for (int i = 0; i < pages.getChildCount(); i++) {
			View start = pages.getChildAt(i).findViewById(R.id.guide_start_btn);
			if (start.getVisibility() == View.VISIBLE) {
				start.performClick();
			}
		}
		assertTrue(Host.next(guide, 1000) instanceof LoginActivity);

		assertTrue(Host.next(launch(SplashActivity.class), 3000) instanceof LoginActivity);
	}

	@Test
	public void signUpLogsInAndOffersQuickLoginOrVerification() throws Exception {
		launch(LoginActivity.class);
		String phone = newPhone();
		Register register = signUp(phone, "secret1", "张三");
		AlertDialog offer = offerAfterSignUp();
		assertEquals("快速登录", offer.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("身份认证", offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		assertEquals(phone, PreferenceUtils.getPrefString(register, "phoneNo", ""));
		assertEquals("张三", PreferenceUtils.getPrefString(register, "userName", ""));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> LoginActivity.wxService.isAuthenticated(), 10000));
		assertEquals("secret1", PreferenceUtils.getPrefString(register, "password", ""));
		LoginActivity.wxService.logout();
		assertTrue(Host.next(launch(SplashActivity.class), 5000) instanceof MainActivity);
		assertTrue(Host.waitFor(() -> LoginActivity.wxService.isAuthenticated(), 10000));
	}

	@Test
	public void signUpRefusesWrongInputWithoutSending() throws Exception {
		Register register = launch(Register.class);
		type(register, R.id.et_userPhone, "12345");
		click(register, R.id.btn_confirm);
		assertTrue(toastShows("请输入正确的手机号 ⊙_⊙", 100));
		String phone = newPhone();
		type(register, R.id.et_userPhone, phone);
		click(register, R.id.btn_confirm);
		assertTrue(toastShows("密码不能为空 ⊙_⊙", 100));
		type(register, R.id.et_userPwd, "a1");
		type(register, R.id.et_userConfrimPwd, "b2");
		click(register, R.id.btn_confirm);
		assertTrue(toastShows("两次输入密码不一致 ⊙_⊙", 100));
		type(register, R.id.et_userConfrimPwd, "a1");
		click(register, R.id.btn_confirm);
		assertTrue(toastShows("用户名不能为空 ⊙_⊙", 100));
		click(register, R.id.get_captcha_btn);
		assertTrue(toastShows("验证码已发送", 5000));
		type(register, R.id.ed_captcha, "0000".equals(Backend.lastCode(phone)) ? "1111" : "0000");
		type(register, R.id.et_userName, "李四");
		click(register, R.id.btn_confirm);
		assertTrue(toastShows("验证码错误", 5000));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void signUpsLoginEndsItsWaitWithoutAnswerAndQuickLoginNeedsNoService() throws Exception {
		// no LoginActivity: the login service was never created
		Register register = signUp(newPhone(), "secret1", "赵四");
		offerAfterSignUp().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(register.isFinishing());

		Register again = launch(Register.class);
		String registered = "{\"success\":true,\"message\":\"注册成功\"}";
		backend.stop();
		again.onAccessComplete("", registered, null, "get");
		assertTrue(toastShows("请求超时，请稍后重试", 5000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// a server that never answers: the wait ends after three seconds
		try (ServerSocket silent = new ServerSocket(0)) {
			System.setProperty("wx.backend", "http://127.0.0.1:" + silent.getLocalPort());
			again.onAccessComplete("", registered, null, "get");
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			Thread.sleep(3000); // the timer's thread counts real time
			assertTrue(toastShows("请求超时，请稍后重试", 1000));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void loginOpensTheMainScreenAndTheNextStartLogsInByItself() throws Exception {
		String phone = newPhone();
		launch(LoginActivity.class);
		signUp(phone, "pass99", "王五");
		assertNotNull(offerAfterSignUp());
		LoginActivity.wxService.logout();

		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.et_userPhone, phone);
		type(login, R.id.et_userPwd, "wrong");
		click(login, R.id.login_btn);
		assertTrue(toastShows("密码错误", 5000));
		assertFalse(login.isFinishing());

		type(login, R.id.et_userPwd, "pass99");
		click(login, R.id.login_btn);
		assertTrue(Host.next(login, 15000) instanceof MainActivity);
		assertEquals(phone, PreferenceUtils.getPrefString(login, "account", ""));
		LoginActivity.wxService.logout();

		Activity splash = launch(SplashActivity.class);
		assertTrue(Host.next(splash, 5000) instanceof MainActivity);
		assertTrue(Host.waitFor(() -> LoginActivity.wxService.isAuthenticated(), 10000));
	}

	@Test
	public void mainScreenOpensEveryTabAndMenuEntry() throws Exception {
		MainActivity main = launch(MainActivity.class);
		TabHost tabs = main.findViewById(android.R.id.tabhost);
		String[] tags = { "message", "attention", "school", "study", "me" };
		Class<?>[] screens = { MessageActivity.class, AttentionActivity.class, SchoolActivity.class,
				PxkFragmentActivity.class, MeActivity.class };
		for (int i = 0; i < screens.length; i++) {
			tabs.setCurrentTab(i);
			assertEquals(tags[i], tabs.getCurrentTabTag());
			Intent content = Shadows.shadowOf(Shadows.shadowOf(tabs).getSpecByTag(tags[i])).getContentAsIntent();
			assertTrue(screens[i].isInstance(Host.start(content)));
		}
		Class<?>[] entries = { ClassGroupActivity.class, MyCoursesListActivity.class, SearchTrainActivity.class };
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals(entries.length, menu.size());
		for (int i = 0; i < entries.length; i++) {
			main.onOptionsItemSelected(menu.getItem(i));
			Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertNotNull(started);
			assertEquals(entries[i].getName(), started.getComponent().getClassName());
		}
	}
}
