/*
 * Hosts the five top-level screens as activity tabs and keeps an unread-message badge on the
 * message tab. onCreate builds the tabs and then registers itself with ChatActivity and WXService.
 * Through those, unReadChanged and doReflash recount unread rows in ChatProvider and redraw the
 * badge; onResume does the same. It also offers an options menu with three shortcuts. Its back
 * handler defers to the current tab, or sends the app to the home screen on a second press within
 * three seconds.
 */
package com.lordevex.wx.main.activiy;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.attention.activity.ClassGroupActivity;
import com.lordevex.wx.attention.activity.SearchTrainActivity;
import com.lordevex.wx.message.activity.ChatActivity;
import com.lordevex.wx.message.activity.SchoolActivity;
import com.lordevex.wx.service.MainActivityCallback;
import com.lordevex.wx.service.WXService;
import com.lordevex.wx.service.serviceCallback;
import com.lordevex.wx.study.activity.MyCoursesListActivity;
import com.lordevex.wx.study.activity.PxkFragmentActivity;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.L;
import com.lordevex.wx.utils.T;
import com.wx.db.ChatProvider;

import org.apache.http.message.BasicNameValuePair;

/**
 * 主界面：消息、关注、学校、学习、我 五个标签页
 */
@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity implements MainActivityCallback,
		serviceCallback, View.OnClickListener {
	/**
	 * Item ids matched in onOptionsItemSelected; the order argument in onCreateOptionsMenu sets
	 * the order in which they are shown.
	 */
	private static final int MENU_CLASS_GROUP = 1;
	private static final int MENU_MY_COURSES = 2;
	private static final int MENU_SEARCH_TRAIN = 3;

	private TabHost mTabHost;
	/**
	 * Indicator view of the message tab, kept so the unread badge can be redrawn later without
	 * looking the tab up again.
	 */
	private View mMessageTab;
	private AQuery aq;
	/**
	 * Time of the last first back press in milliseconds; 0 until the first press, so the first
	 * press always takes the toast branch.
	 */
	private long firstTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ActivityManage.getInstance().addActivity(this);
		aq = new AQuery(this);
		aq.id(R.id.main_more_btn).clicked(this);
		// The layout's own TabHost, set up here as well (getTabHost() showed nothing under
		// Robolectric).
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// Tabs whose content is an Intent need setup with the local activity manager before
		// addTab.
		mTabHost.setup(getLocalActivityManager());
		// The message tab is added first, so it is tab 0, which setCurrentTab selects below.
		mMessageTab = addTab("message", "消息", MessageActivity.class);
		addTab("attention", "关注", AttentionActivity.class);
		addTab("school", "学校", SchoolActivity.class);
		addTab("study", "学习", PxkFragmentActivity.class);
		addTab("me", "我", MeActivity.class);
		mTabHost.setCurrentTab(0);
		ChatActivity.registerMainActivityCallback(this);
		WXService.registerServiceCallback(this);
	}

	/**
	 * Inflates an indicator showing the title, adds a tab launching cls under the given tag, and
	 * returns the indicator so the caller can keep it.
	 */
	private View addTab(String tag, String title, Class<?> cls) {
		View indicator = LayoutInflater.from(this).inflate(
				R.layout.item_main_tab, null);
		new AQuery(indicator).id(R.id.main_tab_title).text(title);
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(indicator)
				.setContent(new Intent(this, cls)));
		return indicator;
	}

	@Override
	protected void onResume() {
		super.onResume();
		unReadChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManage.getInstance().delActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_more_btn:
			// Opens the menu built in onCreateOptionsMenu from the on-screen more button.
			openOptionsMenu();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_CLASS_GROUP, 0, "我的班群");
		menu.add(0, MENU_MY_COURSES, 1, "我的课程");
		menu.add(0, MENU_SEARCH_TRAIN, 2, "培训搜索");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CLASS_GROUP:
			IntentUtil.start_activity(this, ClassGroupActivity.class);
			return true;
		case MENU_MY_COURSES:
			IntentUtil.start_activity(this, MyCoursesListActivity.class);
			return true;
		case MENU_SEARCH_TRAIN:
			IntentUtil.start_activity(this, SearchTrainActivity.class,
					new BasicNameValuePair("from", "培训机构"));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * 消息、关注、我 三个页面自己处理返回（双击回到桌面），其余页面在这里同样处理
	 */
	@Override
	public void onBackPressed() {
		Activity current = getLocalActivityManager().getCurrentActivity();
		// Tabs that extend BaseActivity handle back themselves; any other current tab falls
		// through to the double-press logic below.
		if (current instanceof BaseActivity) {
			current.onBackPressed();
			return;
		}
		// Example: presses at 10000 ms and 12500 ms are 2500 ms apart, under 3000, so the second
		// press sends the home intent. A press 4000 ms after the first only restarts the window.
		if (System.currentTimeMillis() - firstTime < 3000) {
			// Goes to the launcher instead of finishing, so this activity and its tabs stay in
			// place.
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
		} else {
			firstTime = System.currentTimeMillis();
			T.showShort(this, R.string.press_again_backrun);
		}
	}

	/**
	 * 新消息到达（WXService）
	 */
	@Override
	public void doReflash() {
		unReadChanged();
	}

	/**
	 * 未读数变化（ChatActivity 关闭时），刷新消息标签上的未读数
	 */
	@Override
	public void unReadChanged() {
		int count = countUnreadMessages();
		L.i("MainActivity", "unread:" + count);
		AQuery tabAQ = new AQuery(mMessageTab);
		if (count > 0) {
			// Counts above 99 are capped, so 150 unread shows 99+ while 7 shows 7.
			tabAQ.id(R.id.main_tab_unread).text(count > 99 ? "99+" : "" + count)
					.visible();
		} else {
			// A zero count clears the text and hides the badge.
			tabAQ.id(R.id.main_tab_unread).text("").gone();
		}
	}

	/**
	 * Counts received messages not yet read: the "read" column that ChatActivity sets to 1 when a
	 * chat is left, on rows not sent by this user ("from_me" 0).
	 */
	private int countUnreadMessages() {
		Cursor cursor = getContentResolver().query(ChatProvider.CONTENT_URI,
				new String[] { ChatProvider.ChatConstants._ID },
				ChatProvider.ChatConstants.FROM_ME + "=? AND "
						+ ChatProvider.ChatConstants.READ + "=?",
				new String[] { "0", "0" }, null);
		// Each matching row adds one, so the badge counts messages, not conversations.
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
