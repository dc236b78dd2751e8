package com.lordevex.wx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabHost;

import com.lordevex.copycatwx.R;
import com.lordevex.wx.home.activity.MyCollection2;
import com.lordevex.wx.main.activiy.MainActivity;
import com.lordevex.wx.main.activiy.MeActivity;
import com.lordevex.wx.study.activity.Courses_search_resultList;
import com.lordevex.wx.study.activity.MyCoursesDetail;
import com.lordevex.wx.study.activity.MyCoursesListActivity;
import com.lordevex.wx.study.activity.MyCoursesPL;
import com.lordevex.wx.study.activity.PxkFragmentActivity;
import com.lordevex.wx.study.activity.PxkMSActivity;
import com.lordevex.wx.study.activity.Pxk_DetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import wxhost.Host;

/** 学习: searching, collecting, joining and reviewing training courses. */
public class StudyTest extends AppTestBase {

	/** Signs a new user up; their prefs (userId, accessToken) are then stored. */
	private void user() throws Exception {
		signUp(newPhone(), "pass11", "学员");
		assertTrue(Host.waitFor(() -> !pref("userId").isEmpty(), 10000));
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	private static PxkFragmentActivity studyTab() throws Exception {
		MainActivity main = launch(MainActivity.class);
		TabHost tabs = main.findViewById(android.R.id.tabhost);
		Intent content = Shadows.shadowOf(Shadows.shadowOf(tabs).getSpecByTag("study")).getContentAsIntent();
		return (PxkFragmentActivity) Host.start(content);
	}

	private static ListView list(View root, int id, int rows) {
		ListView[] found = new ListView[1];
		assertTrue(Host.waitFor(() -> (found[0] = root.findViewById(id)) != null && found[0].getAdapter() != null
				&& found[0].getAdapter().getCount() == rows, 5000));
		ListView list = found[0];
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list;
	}

	private static void assertToast(String toast, long millis) {
		toastShows(toast, millis);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	/** Holds a finger on the row past the long-press time, then lifts it. */
	private static void longPress(View row) {
		ListView list = (ListView) row.getParent();
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, row.getTop() + 10, 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 500, TimeUnit.MILLISECONDS);
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, row.getTop() + 10, 0));
		Host.settle(300);
	}

	/** Picks a row of the list in the latest dialog (the pickers and BlackDialog). */
	private static void pick(int listId, int position, int rows) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = list(dialog.findViewById(android.R.id.content), listId, rows);
		list.performItemClick(list.getChildAt(position), position, 0);
	}

	/** Opens a course's detail as the search results do, and waits for its title. */
	private static Pxk_DetailActivity detail(String trainCId, String title) throws Exception {
		Pxk_DetailActivity detail = (Pxk_DetailActivity) start(Pxk_DetailActivity.class, "trainCId", trainCId);
		assertTrue(Host.waitFor(() -> title.equals(text(detail.getWindow().getDecorView(),
				R.id.search_result_detail_title1)), 5000));
		return detail;
	}

	@Test
	public void studyTabShowsSearchThenCollected() throws Exception {
		PxkFragmentActivity study = studyTab();
		assertNotNull(study.findViewById(R.id.study_search_btn));
		click(study, R.id.study_tab_collect);
		Host.settle(300);
		assertNotNull(study.findViewById(R.id.test_listview));
		assertTrue(study.findViewById(R.id.study_search_btn) == null);
		click(study, R.id.study_tab_search);
		Host.settle(300);
		assertNotNull(study.findViewById(R.id.study_search_btn));
	}

	@Test
	public void searchPicksPlaceAndTypeAndOpensACourse() throws Exception {
		PxkFragmentActivity study = studyTab();
		click(study, R.id.study_search_province);
		pick(R.id.dialog_search_listview, 0, 2);
		assertEquals("广东省", text(study.getWindow().getDecorView(), R.id.province_textview));
		click(study, R.id.study_search_city);
		pick(R.id.dialog_search_listview, 0, 2);
		click(study, R.id.study_search_area);
		pick(R.id.dialog_search_listview, 0, 2);
		assertEquals("天河区", text(study.getWindow().getDecorView(), R.id.area_textview));
		click(study, R.id.study_search_type);
		pick(R.id.dialog_search_listview, 0, 3);
		Activity result = open(study, R.id.study_search_btn);
		ListView rows = list(result.getWindow().getDecorView(), R.id.test_listview, 2);
		assertEquals("初中数学提高班", text(rows.getChildAt(0), R.id.t1));
		assertEquals("启航教育培训中心", text(rows.getChildAt(0), R.id.t2));
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		Activity detail = Host.next(result, 1000);
		assertTrue(detail instanceof Pxk_DetailActivity);
		assertEquals("1002", detail.getIntent().getStringExtra("trainCId"));
	}

	@Test
	public void resultsSortByRateOrGradeAndFilterByRank() throws Exception {
		Activity result = start(Courses_search_resultList.class, "provinceId", "1");
		ListView rows = list(result.getWindow().getDecorView(), R.id.test_listview, 6);
		click(result, R.id.sort1);
		pick(R.id.listview, 0, 2);
		rows = list(result.getWindow().getDecorView(), R.id.test_listview, 6);
		assertEquals("少儿美术兴趣班", text(rows.getChildAt(0), R.id.t1));
		click(result, R.id.sort1);
		pick(R.id.listview, 1, 2);
		rows = list(result.getWindow().getDecorView(), R.id.test_listview, 6);
		assertEquals("钢琴启蒙班", text(rows.getChildAt(0), R.id.t1));
		assertEquals("评级", text(result.getWindow().getDecorView(), R.id.sort1));
		click(result, R.id.sort2);
		pick(R.id.listview, 3, 5);
		rows = list(result.getWindow().getDecorView(), R.id.test_listview, 2);
		assertEquals("高考物理冲刺班", text(rows.getChildAt(0), R.id.t1));
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		assertEquals("1005", Host.next(result, 1000).getIntent().getStringExtra("trainCId"));
	}

	@Test
	public void searchWithNothingFoundSaysSoAndPickersNeedTheLevelAbove() throws Exception {
		PxkFragmentActivity study = studyTab();
		click(study, R.id.study_search_city);
		assertToast("请先选择省份!", 100);
		click(study, R.id.study_search_area);
		assertToast("请先选择省市!", 100);
		click(study, R.id.study_search_province);
		pick(R.id.dialog_search_listview, 1, 2);
		open(study, R.id.study_search_btn);
		assertToast("没有找到符合条件的课程", 5000);
	}

	/** Fills PxkMSActivity (sign up or trial) as a user does and confirms. */
	private static PxkMSActivity apply(Activity detail, int button, String phone) throws Exception {
		PxkMSActivity form = (PxkMSActivity) open(detail, button);
		type(form, R.id.yourname, "张家长");
		type(form, R.id.name2, "张小明");
		type(form, R.id.lxfs, phone);
		click(form, R.id.sure);
		return form;
	}

	@Test
	public void courseDetailCollectsAndSignsUpOrBooksATrial() throws Exception {
		user();
		Pxk_DetailActivity detail = detail("1001", "初中数学提高班");
		View screen = detail.getWindow().getDecorView();
		assertEquals("开课学校：启航教育培训中心", text(screen, R.id.schoolNmae_title));
		assertEquals("人数：12/30", text(screen, R.id.course_Num));
		click(detail, R.id.search_result_detail_signup3);
		assertToast("已加入收藏", 5000);
		PxkMSActivity form = apply(detail, R.id.search_result_detail_signup, "12345");
		assertToast("请输入正确的手机号", 100);
		type(form, R.id.lxfs, "13912345678");
		click(form, R.id.sure);
		assertToast("已报名参加", 5000);
		assertTrue(form.isFinishing());
		form = apply(detail, R.id.search_result_detail_signup2, "13912345678");
		assertToast("已报名试听", 5000);
		assertTrue(form.isFinishing());
		View again = detail("1001", "初中数学提高班").getWindow().getDecorView();
		assertTrue(Host.waitFor(() -> "人数：13/30".equals(text(again, R.id.course_Num)), 5000));
	}

	@Test
	public void courseRefusesFullCoursesAndEmptyForms() throws Exception {
		user();
		Pxk_DetailActivity detail = detail("1003", "少儿美术兴趣班");
		PxkMSActivity form = apply(detail, R.id.search_result_detail_signup, "13912345678");
		assertToast("报名人数已满", 5000);
		type(form, R.id.name2, "");
		click(form, R.id.sure);
		assertToast("以上选项均为必填选项，不允许为空哦~", 100);
	}

	@Test
	public void collectedCoursesShowInTheStudyTabAndMeAndCanBeRemoved() throws Exception {
		user();
		click(detail("1003", "少儿美术兴趣班"), R.id.search_result_detail_signup3);
		assertToast("已加入收藏", 5000);
		click(detail("1004", "钢琴启蒙班"), R.id.search_result_detail_signup3);
		assertToast("已加入收藏", 5000);
		PxkFragmentActivity study = studyTab();
		click(study, R.id.study_tab_collect);
		ListView rows = list(study.getWindow().getDecorView(), R.id.test_listview, 2);
		assertEquals("钢琴启蒙班", text(rows.getChildAt(0), R.id.study_list_title));
		assertEquals("已满员", text(rows.getChildAt(1), R.id.study_list_signup));
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		assertEquals("1003", Host.next(study, 1000).getIntent().getStringExtra("trainCId"));

		MeActivity me = launch(MeActivity.class);
		MyCollection2 mine = (MyCollection2) open(me, R.id.btn_register);
		ListView list = list(mine.getWindow().getDecorView(), R.id.test_listview, 2);
		longPress(list.getChildAt(0));
		assertNull(Shadows.shadowOf(mine.getApplication()).getNextStartedActivity());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("钢琴启蒙班", text(dialog.findViewById(android.R.id.content), R.id.t1));
		dialog.findViewById(R.id.del).performClick();
		assertToast("取消收藏成功", 5000);
		list = list(mine.getWindow().getDecorView(), R.id.test_listview, 1);
		assertEquals("少儿美术兴趣班", text(list.getChildAt(0), R.id.study_list_title));
		// the backend cannot be reached: removing says so
		backend.stop();
		longPress(list.getChildAt(0));
		ShadowDialog.getLatestDialog().findViewById(R.id.del).performClick();
		assertToast("访问网络失败", 5000);
	}

	@Test
	public void myCoursesOpenACourseAndItsCommentShowsInTheComments() throws Exception {
		user();
		Pxk_DetailActivity detail = detail("1005", "高考物理冲刺班");
		apply(detail, R.id.search_result_detail_signup, "13912345678");
		assertToast("已报名参加", 5000);
		MainActivity main = launch(MainActivity.class);
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.getItem(1));
		MyCoursesListActivity mine = (MyCoursesListActivity) Host.next(main, 1000);
		ListView rows = list(mine.getWindow().getDecorView(), R.id.test_listview, 1);
		assertEquals("参加培训课", text(rows.getChildAt(0), R.id.study_list_signup));
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<MyCoursesDetail> course = Robolectric.buildActivity(MyCoursesDetail.class, opened).setup();
		View screen = course.get().getWindow().getDecorView();
		assertTrue(Host.waitFor(() -> "高考物理冲刺班".equals(text(screen, R.id.search_result_detail_title1)), 5000));
		MyCoursesPL pl = (MyCoursesPL) open(course.get(), R.id.btn_pl);
		click(pl, R.id.btn_confirm);
		assertToast("评论不能为空", 100);
		type(pl, R.id.content, "讲得很清楚");
		((RatingBar) pl.findViewById(R.id.r1)).setRating(5);
		((RatingBar) pl.findViewById(R.id.r2)).setRating(4);
		click(pl, R.id.btn_confirm);
		assertToast("评论成功", 5000);
		assertTrue(pl.isFinishing());
		course.pause().resume();
		ListView comments = list(screen, R.id.test_listview, 1);
		assertEquals("讲得很清楚", text(comments.getChildAt(0), R.id.view_pl_content));
		assertEquals("学员", text(comments.getChildAt(0), R.id.view_pl_name));
		View search = detail("1005", "高考物理冲刺班").getWindow().getDecorView();
		comments = list(search, R.id.test_listview, 1);
		assertEquals("讲得很清楚", text(comments.getChildAt(0), R.id.view_pl_content));
		assertEquals(5f, ((RatingBar) search.findViewById(R.id.coursesRank_Indicator)).getRating(), 0f);
	}
}
