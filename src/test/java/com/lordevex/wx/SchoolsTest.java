/*
 * Drives the app's school and training-organisation screens end to end under Robolectric and
 * JUnit, against the backend that the tests can stop through the inherited backend field. Tests
 * sign up a fresh user when following is needed, open detail screens by school or organisation id,
 * toggle the follow button, and then check the followed lists reached through the main screen's
 * tabs. Most helpers share one pattern: launch or tap, take the next started activity from Host,
 * then wait with a timeout for asynchronous answers before reading views. Location tests set the
 * wx.location system property, which the @After method clears.
 */
package com.lordevex.wx;

import static com.wx.smack.ChatTypeConstants.CHATTYPE_ONZT;
import static com.wx.smack.ChatTypeConstants.CHATTYPE_SCHOOL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabHost;

import com.google.zxing.CaptureActivity;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.attention.activity.CreateGroupActivity;
import com.lordevex.wx.attention.activity.MyMapActivity;
import com.lordevex.wx.attention.activity.NearSchoolActivity;
import com.lordevex.wx.attention.activity.SchoolGroupActivity;
import com.lordevex.wx.attention.activity.SearchTrainActivity;
import com.lordevex.wx.attention.activity.TrainCenterInfoActivity;
import com.lordevex.wx.attention.activity.TrainGroupActivity;
import com.lordevex.wx.attention.activity.TrainInfoActivity;
import com.lordevex.wx.main.activiy.LoginActivity;
import com.lordevex.wx.main.activiy.MainActivity;
import com.lordevex.wx.message.activity.AddActivity;
import com.lordevex.wx.message.activity.ChatActivity;
import com.lordevex.wx.message.activity.SchoolActivity;
import com.lordevex.wx.message.activity.SchoolDetailInfoActivity;
import com.lordevex.wx.message.activity.SearchGroupActivity;
import com.lordevex.wx.message.activity.SearchOnztResultActivity;
import com.lordevex.wx.message.activity.SearchResultActivity;
import com.lordevex.wx.message.activity.SearchSchoolActivity;
import com.lordevex.wx.message.activity.SearchSchoolResultActivity;
import com.lordevex.wx.message.activity.TrainActivity;
import com.lordevex.wx.message.activity.WebActivity;
import com.lordevex.wx.utils.GetLocation;
import com.lordevex.wx.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import wxhost.Host;

/** Schools and training organisations: find, follow, contact. */
public class SchoolsTest extends AppTestBase {

	/**
	 * Runs after every test so that a position set by the nearby tests does not carry into the
	 * next test.
	 */
	@After
	public void noPosition() {
		// The property holds latitude, longitude and a place text separated by commas, as set in
		// the nearby tests.
		System.clearProperty("wx.location");
		GetLocation.stop(); // the host destroys the nearby screens left open, which stops locating
	}

	@Test
	public void schoolTabListsTheFollowedSchoolsEachOpeningItsDetail() throws Exception {
		// Following needs a logged-in user, so the account must exist before any detail screen is
		// followed.
		signUpAndWait();
		follow(detail("schoolId", "2"));
		follow(detail("schoolId", "4"));
		Activity schools = fromAttentionTab(1);
		// Two followed schools give two cells in the followed-schools grid.
		assertEquals(2, grid(schools).getCount());

		// Tab index 2 of the main screen is the followed-schools list, in the order the schools
		// were followed (ids 2 then 4).
		SchoolActivity tab = (SchoolActivity) tab(2);
		ListView list = tab.findViewById(R.id.test_listview);
		assertEquals("天河实验小学", text(list.getAdapter().getView(0, null, list), R.id.view_school_hao_name));
		assertEquals("南山外国语高级中学", text(list.getAdapter().getView(1, null, list), R.id.view_school_hao_name));
		// Position 1 is the second school, so the detail that opens must carry its name.
		list.performItemClick(null, 1, 0);
		Activity detail = Host.next(tab, 1000);
		shows(detail, R.id.SchooleMagese_schoolename, "南山外国语高级中学");
		assertTrue(open(tab, R.id.add_friends_btn) instanceof AddActivity);
	}

	@Test
	public void addScreenScansSearchesAndLetsTeachersCreateGroups() throws Exception {
		AddActivity add = launch(AddActivity.class);
		// For the default user type the create-group row is hidden.
		assertEquals(View.GONE, add.findViewById(R.id.create_group_relativelayout).getVisibility());
		Activity scan = open(add, R.id.search_zxing_relativelayout);
		assertTrue(scan instanceof CaptureActivity);
		// Robolectric offers no camera, so the scanner screen toasts and finishes itself.
		assertTrue(toastShows("没有可用的摄像头，无法扫描二维码", 1000));
		assertTrue(scan.isFinishing());
		assertTrue(open(add, R.id.search_group_relativelayout) instanceof SearchGroupActivity);
		Activity school = open(add, R.id.search_school_relativelayout);
		assertEquals("搜索附近学校号", text(school, R.id.search_near));
		Activity orgnize = open(add, R.id.search_orgnize_relativelayout);
		assertEquals("培训号搜索", text(orgnize, R.id.seach_school_title_textview));

		// userType "3" unlocks group creation; the check is made on a newly launched AddActivity
		// after the preference changes.
		PreferenceUtils.setPrefString(add, "userType", "3");
		AddActivity teacher = launch(AddActivity.class);
		assertEquals(View.VISIBLE, teacher.findViewById(R.id.create_group_relativelayout).getVisibility());
		assertTrue(open(teacher, R.id.create_group_relativelayout) instanceof CreateGroupActivity);
	}

	@Test
	public void searchSchoolsByPlaceKindAndAgeThenRefreshLoadMoreAndOpen() throws Exception {
		SearchSchoolActivity search = launch(SearchSchoolActivity.class);
		// City comes after province: tapping it first only toasts and opens no picker.
		click(search, R.id.search_city_relativelayout);
		assertTrue(toastShows("请先选择省份!", 100));
		pick(search, R.id.search_group_relativelayout, "广东省");
		pick(search, R.id.search_city_relativelayout, "广州市");
		pick(search, R.id.search_block_relativelayout, "天河区");
		pick(search, R.id.search_kind_relativelayout, "公办");
		pick(search, R.id.search_old_relativelayout, "小学");
		// The area line shows the most specific place picked, here the district.
		assertEquals("天河区", text(search, R.id.area_textview));
		type(search, R.id.search_text_edittext, "实验");
		Activity result = open(search, R.id.search_group_btn);
		assertTrue(result instanceof SearchSchoolResultActivity);
		// One result row means the adapter counts 3, because the refresh header and load-more
		// footer are included.
		ListView list = rows(result, 1);
		// Index 1 is the first real row; index 0 is the refresh header.
		assertEquals("天河实验小学", text(list.getAdapter().getView(1, null, list), R.id.school_name_tv));
		offlinePullAndLoadMoreEnd(result, list);

		// The wrapped adapter is kept so that a successful refresh can be detected by its
		// replacement.
		Adapter before = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		pullDown(list);
		assertTrue(Host.waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != before, 5000));
		// After the refresh, header, one row and footer again give 3.
		assertEquals(3, list.getAdapter().getCount());
		// Position 2 is the load-more footer; with the network back and only one result it reports
		// that nothing more exists.
		list.getAdapter().getView(2, null, list).performClick();
		assertTrue(toastShows("没有更多!", 5000));

		list.performItemClick(null, 1, 0);
		Activity detail = Host.next(result, 1000);
		// The single row leads to school id 2, passed to the detail as the schoolId extra.
		assertEquals("2", detail.getIntent().getStringExtra("schoolId"));

		// A keyword with no matches makes the result screen toast instead of listing.
		type(search, R.id.search_text_edittext, "火星");
		open(search, R.id.search_group_btn);
		assertTrue(toastShows("没有找到符合条件的学校", 5000));

		// a new province starts over with its whole area
		pick(search, R.id.search_group_relativelayout, "湖南省");
		// The area text resets to "全部", and the search then sends no areaId extra at all.
		assertEquals("全部", text(search, R.id.area_textview));
		assertNull(open(search, R.id.search_group_btn).getIntent().getStringExtra("areaId"));
	}

	@Test
	public void searchOrganisationsByKeywordOpensTheirDetail() throws Exception {
		// The orgnize extra switches the same search screen to organisations, so the search opens
		// SearchOnztResultActivity.
		Activity search = start(SearchSchoolActivity.class, "orgnize", "true");
		type(search, R.id.search_text_edittext, "明德");
		Activity result = open(search, R.id.search_group_btn);
		assertTrue(result instanceof SearchOnztResultActivity);
		ListView list = rows(result, 1);
		assertEquals("明德学堂", text(list.getAdapter().getView(1, null, list), R.id.school_name_tv));
		offlinePullAndLoadMoreEnd(result, list);
		// Index 2 is the footer again: one organisation plus header and footer.
		list.getAdapter().getView(2, null, list).performClick();
		assertTrue(toastShows("没有更多!", 5000));
		list.performItemClick(null, 1, 0);
		Activity detail = Host.next(result, 1000);
		// The detail screen is shared with schools; its title and name both arrive only after the
		// organisation's data loads.
		assertTrue(Host.waitFor(() -> "机构信息".equals(text(detail, R.id.title2))
				&& "明德学堂".equals(text(detail, R.id.SchooleMagese_schoolename)), 5000));

		type(search, R.id.search_text_edittext, "火星");
		open(search, R.id.search_group_btn);
		assertTrue(toastShows("没有找到符合条件的培训机构", 5000));
	}

	@Test
	public void courseResultsSayWhenTheServerIsUnreachable() throws Exception {
		// With the server stopped, the course results screen reports the network failure by toast
		// as soon as it loads.
		backend.stop();
		launch(SearchResultActivity.class);
		assertTrue(toastShows("访问网络失败", 5000));
	}

	@Test
	public void nearbyListsOrganisationsByDistanceWithTheirPlaceOnTheMap() throws Exception {
		// Latitude 23.13 and longitude 113.346, with a place text that the status line later
		// echoes.
		System.setProperty("wx.location", "23.1300,113.3460,广州市天河区体育西路");
		Activity search = start(SearchSchoolActivity.class, "orgnize", "true");
		Activity near = open(search, R.id.search_around);
		assertTrue(near instanceof NearSchoolActivity);
		ListView list = near.findViewById(R.id.near_listview);
		// Three organisations are listed, nearest first.
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 3, 5000));
		assertEquals("当前位置：广州市天河区体育西路", text(near, R.id.near_status_tv));
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("启航教育培训中心", text(first, R.id.title));
		// Close entries show distance in metres, while the third, farther one shows kilometres.
		assertTrue(text(first, R.id.distance).endsWith("米"));
		assertEquals("星火艺术学校", text(list.getAdapter().getView(1, null, list), R.id.title));
		assertTrue(text(list.getAdapter().getView(2, null, list), R.id.distance).endsWith("公里"));

		// The map marker on a row opens the map screen instead of the detail.
		first.findViewById(R.id.map_mark).performClick();
		Activity map = Host.next(near, 1000);
		assertTrue(map instanceof MyMapActivity);
		assertEquals("启航教育培训中心", text(map, R.id.map_name_tv));
		// Coordinates are shown to three decimals: longitude 113.345 and latitude 23.129 for the
		// first organisation.
		assertEquals("经度：113.345", text(map, R.id.map_jd_tv));
		assertEquals("纬度：23.129", text(map, R.id.map_wd_tv));
		list.performItemClick(null, 0, 0);
		// Tapping row 0 opens that organisation's detail with onzt id "101".
		assertEquals("101", Host.next(near, 1000).getIntent().getStringExtra("onzt"));
	}

	@Test
	public void nearbyListsSchoolsNearestFirst() throws Exception {
		System.setProperty("wx.location", "23.0700,113.3172,海珠区北");
		// The which extra set to school makes the nearby screen list schools instead of
		// organisations.
		Activity near = start(NearSchoolActivity.class, "which", "school");
		ListView list = near.findViewById(R.id.near_listview);
		// Five schools are listed; the first is the nearest, 1.5 km away.
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 5, 5000));
		View nearest = list.getAdapter().getView(0, null, list);
		assertEquals("海珠第一中学", text(nearest, R.id.title));
		assertEquals("1.5公里", text(nearest, R.id.distance));
	}

	@Test
	public void detailFollowsASchoolOrOrganisationShowsItsAboutAndOpensItsChat() throws Exception {
		signUpAndWait();
		Activity school = detail("schoolId", "2");
		assertEquals("学校信息", text(school, R.id.title2));
		shows(school, R.id.SchooleMagese_teacherNum, "86人");
		assertEquals("李红", text(school, R.id.SchooleMagese_principal));
		// The send-message button stays hidden until the school is followed, and becomes visible
		// right after.
		assertEquals(View.GONE, school.findViewById(R.id.info_message_send_btn).getVisibility());
		follow(school);
		assertEquals(View.VISIBLE, school.findViewById(R.id.info_message_send_btn).getVisibility());
		click(school, R.id.show_about);
		assertEquals("天河实验小学重视学生的全面发展，开设丰富的课外兴趣小组。",
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertChat(school, "2@school.localhost", CHATTYPE_SCHOOL);
		// A second detail screen for the same id already shows the followed state, so following is
		// stored, not kept per screen.
		Activity again = detail("schoolId", "2");
		shows(again, R.id.info_attention_btn, "取消关注");
		// Unfollowing on the first screen switches its button back to "加关注".
		click(school, R.id.info_attention_btn);
		shows(school, R.id.info_attention_btn, "加关注");

		Activity onzt = detail("onzt", "101");
		shows(onzt, R.id.SchooleMagese_teacherNum, "25人");
		follow(onzt);
		assertChat(onzt, "101@onzt.localhost", CHATTYPE_ONZT);
	}

	@Test
	public void detailWithoutAnIdShowsTheAppsOwnSchoolWithoutFollowing() throws Exception {
		// Without schoolId or onzt the detail shows school id 1; it cannot be followed, but it can
		// be messaged directly.
		Activity own = launch(SchoolDetailInfoActivity.class);
		shows(own, R.id.SchooleMagese_schoolename, "示例大学");
		assertEquals(View.GONE, own.findViewById(R.id.info_attention_btn).getVisibility());
		assertEquals(View.VISIBLE, own.findViewById(R.id.info_message_send_btn).getVisibility());
		assertChat(own, "1@school.localhost", CHATTYPE_SCHOOL);
	}

	@Test
	public void followedSchoolsAndOrganisationsOpenTheirDetailAndSearch() throws Exception {
		signUpAndWait();
		follow(detail("schoolId", "3"));
		follow(detail("onzt", "102"));
		Activity schools = fromAttentionTab(1);
		assertTrue(schools instanceof SchoolGroupActivity);
		// The first grid cell holds the only followed school, and tapping it passes id "3" on.
		assertEquals("海珠第一中学", text(grid(schools).getAdapter().getView(0, null, grid(schools)), R.id.attention_title_tv));
		grid(schools).performItemClick(null, 0, 0);
		assertEquals("3", Host.next(schools, 1000).getIntent().getStringExtra("schoolId"));
		assertTrue(open(schools, R.id.search_btn_ib) instanceof SearchSchoolActivity);

		Activity onzts = fromAttentionTab(2);
		assertTrue(onzts instanceof TrainGroupActivity);
		assertEquals("星火艺术学校", text(grid(onzts).getAdapter().getView(0, null, grid(onzts)), R.id.attention_title_tv));
		grid(onzts).performItemClick(null, 0, 0);
		assertEquals("102", Host.next(onzts, 1000).getIntent().getStringExtra("onzt"));
		// The search button of the organisation list sets orgnize to "true", so the search opens
		// in organisation mode.
		assertEquals("true", open(onzts, R.id.search_btn_ib).getIntent().getStringExtra("orgnize"));
	}

	@Test
	public void schoolTabDropsASchoolNoLongerFollowed() throws Exception {
		signUpAndWait();
		follow(detail("schoolId", "2"));
		Activity last = detail("schoolId", "5");
		follow(last);
		// The followed-schools screen is opened once while both schools are still followed.
		fromAttentionTab(1);
		click(last, R.id.info_attention_btn);
		shows(last, R.id.info_attention_btn, "加关注");
		// Unfollowing school 5 leaves one cell in a newly opened followed list and one row in the
		// school tab.
		assertEquals(1, grid(fromAttentionTab(1)).getCount());
		assertEquals(1, ((ListView) tab(2).findViewById(R.id.test_listview)).getCount());
	}

	@Test
	public void trainingSearchListsOrganisationsAndCoursesAndOpensEach() throws Exception {
		signUpAndWait();
		MainActivity main = launch(MainActivity.class);
		// A RoboMenu stands in for the options menu so that item 2 can be selected without any UI.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.getItem(2));
		Activity search = Host.next(main, 1000);
		assertTrue(search instanceof SearchTrainActivity);
		assertEquals("培训机构搜索", text(search, R.id.navigation_title_tv));
		Activity train = open(search, R.id.search_group_btn);
		assertTrue(train instanceof TrainActivity);
		ListView list = train.findViewById(R.id.train_listview);
		// Nine rows mix organisations and courses: row 0 is an organisation and row 3 is a course.
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 9, 5000));
		assertEquals("机构", text(list.getAdapter().getView(0, null, list), R.id.train_item_kind_tv));
		assertEquals("初中数学提高班", text(list.getAdapter().getView(3, null, list), R.id.train_item_title_tv));

		list.performItemClick(null, 0, 0);
		Activity info = Host.next(train, 1000);
		assertTrue(info instanceof TrainInfoActivity);
		shows(info, R.id.gourp_name_tv, "启航教育培训中心");
		assertEquals("25人", text(info, R.id.train_number_tv));
		assertEquals(View.VISIBLE, info.findViewById(R.id.group_apply_join_btn).getVisibility());
		// Applying to join shows the chat button and also follows the organisation, as the
		// organisation grid with one cell shows later.
		click(info, R.id.group_apply_join_btn);
		assertTrue(Host.waitFor(() -> info.findViewById(R.id.group_act_btn).getVisibility() == View.VISIBLE, 5000));
		assertChat(info, "101@onzt.localhost", CHATTYPE_ONZT);
		click(info, R.id.show_about);
		assertEquals("启航教育专注初中文化课辅导，小班教学，因材施教。",
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Activity followed = fromAttentionTab(2);
		assertEquals(1, grid(followed).getCount());

		// Row 3 is a course; its screen shows the class size, the organisation's name and a rating
		// of 4.
		list.performItemClick(null, 3, 0);
		Activity course = Host.next(train, 1000);
		assertTrue(course instanceof TrainCenterInfoActivity);
		shows(course, R.id.train_num_tv, "12人");
		assertEquals("启航教育培训中心", text(course, R.id.train_title_tv));
		assertEquals(4f, ((RatingBar) course.findViewById(R.id.ratingbar_Indicator)).getRating(), 0.01);
	}

	@Test
	public void webScreenShowsThePageItIsGiven() throws Exception {
		// loadUrl is a path relative to the backend; the title extra becomes the screen's title.
		Activity web = Host.start(new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
				.putExtra("loadUrl", "news/7.html").putExtra("title", "信息详情"));
		assertEquals("信息详情", text(web, R.id.title));
		// The loaded URL is the wx.backend property followed by "/weixiaobao/" and the given path.
		assertEquals(System.getProperty("wx.backend") + "/weixiaobao/news/7.html",
				Shadows.shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	// ---------------------------------------------------------------- helpers

	private void signUpAndWait() throws Exception {
		// The login screen comes first; signUp then registers from there with a new phone number.
		launch(LoginActivity.class);
		Activity register = signUp(newPhone(), "pass11", "学生甲");
		// logged in once the login answer is stored (the waiting dialog is an AlertDialog too)
		assertTrue(Host.waitFor(() -> !PreferenceUtils.getPrefString(register, "userId", "").isEmpty(), 10000));
	}

	/**
	 * key is either "schoolId" or "onzt", and id is the value put in that extra.
	 */
	private static Activity detail(String key, String id) throws Exception {
		return start(SchoolDetailInfoActivity.class, key, id);
	}

	private static void follow(Activity detail) {
		// the button reads 加关注 before the detail has loaded: a tap then races the detail's answer
		assertTrue(Host.waitFor(() -> !text(detail, R.id.SchooleMagese_schoolename).isEmpty(), 5000));
		// Before following, the button must read "加关注"; after the tap it must read "取消关注".
		shows(detail, R.id.info_attention_btn, "加关注");
		click(detail, R.id.info_attention_btn);
		shows(detail, R.id.info_attention_btn, "取消关注");
	}

	/**
	 * Taps the send button and checks the intent that was started instead of a running chat
	 * screen.
	 */
	private static void assertChat(Activity from, String jid, int chatType) {
		click(from, R.id.info_message_send_btn);
		// getNextStartedActivity takes the next queued intent, so each call here sees only the
		// chat just requested.
		Intent chat = Shadows.shadowOf(from.getApplication()).getNextStartedActivity();
		// The target is ChatActivity; the jid travels as the intent data and chat_type as an int
		// extra whose default is 0.
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(jid, chat.getData().toString());
		assertEquals(chatType, chat.getIntExtra("chat_type", 0));
	}

	/**
	 * Each call launches a new MainActivity and selects the tab, then starts the tab's content
	 * intent through Host, because Robolectric does not run the tab's embedded activity.
	 */
	private static Activity tab(int index) throws Exception {
		MainActivity main = launch(MainActivity.class);
		TabHost tabs = main.findViewById(android.R.id.tabhost);
		// Index 1 is the attention tab and index 2 the school list.
		tabs.setCurrentTab(index);
		return Host.start(Shadows.shadowOf(Shadows.shadowOf(tabs).getSpecByTag(tabs.getCurrentTabTag()))
				.getContentAsIntent());
	}

	/** 关注 tab: row 1 opens the followed schools, row 2 the followed organisations (loaded). */
	private static Activity fromAttentionTab(int row) throws Exception {
		// Row 1 and row 2 each open their followed list; the grid's adapter is set only once the
		// list has loaded.
		Activity attention = tab(1);
		((ListView) attention.findViewById(R.id.test_listview)).performItemClick(null, row, 0);
		Activity followed = Host.next(attention, 1000);
		assertTrue(Host.waitFor(() -> grid(followed).getAdapter() != null, 5000));
		return followed;
	}

	private static AbsListView grid(Activity followed) {
		return followed.findViewById(R.id.gridview);
	}

	/** A result list (refresh header and load-more footer around the rows) once it holds the rows. */
	private static ListView rows(Activity result, int count) {
		ListView list = result.findViewById(R.id.test_listview);
		// count + 2 accounts for the header and footer; for example, one row means 3.
		assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count + 2, 5000));
		return list;
	}

	/** Without a network a pull and a load-more end, each with a message. */
	private static void offlinePullAndLoadMoreEnd(Activity result, ListView list) {
		// The connection is taken away here, and the value returned is handed back at the end so
		// later steps run online again.
		NetworkInfo network = network(result, null);
		// The header and footer views are fetched before the pull so their hint texts can be read
		// after each attempt fails.
		View header = list.getAdapter().getView(0, null, list);
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		pullDown(list);
		assertTrue(toastShows("访问网络失败", 5000));
		// A failed pull must return the header to its idle "下拉刷新" hint.
		assertTrue(Host.waitFor(() -> "下拉刷新".equals(text(header, R.id.view_refresh_hint)), 5000));
		footer.performClick();
		// A failed load-more must return the footer to its idle "点击加载更多" hint.
		assertTrue(Host.waitFor(() -> "点击加载更多".equals(text(footer, R.id.view_more_hint)), 5000));
		network(result, network);
	}

	private static void pullDown(ListView list) {
		// Simulates a drag from y=10 to y=410, 400 pixels down over 20 ms, so the list sees a pull
		// on its header.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 410, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 410, 0));
	}

	/** Opens a picker of the search screen and taps the entry with the given name. */
	private static void pick(Activity search, int picker, String name) {
		click(search, picker);
		// The picker's list may fill asynchronously, so the adapter is checked again on every
		// poll.
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.dialog_search_listview);
		// The index is held in a one-element array because the lambda can only capture effectively
		// final locals.
		int[] at = { -1 };
		assertTrue(Host.waitFor(() -> {
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				if (name.equals(list.getAdapter().getItem(i))) {
					// When a name appears more than once, the last matching index wins.
					at[0] = i;
				}
			}
			return at[0] >= 0;
		}, 5000));
		list.performItemClick(null, at[0], 0);
		// Choosing an entry must close the picker dialog.
		assertFalse(dialog.isShowing());
	}
}
