/*
 * Drives the group screens end to end under Robolectric. Each test signs up accounts with user(),
 * creates groups through CreateGroupActivity, walks the screens by tapping views, and checks what
 * the screens show against what the backend answers to direct call(...) requests. Every sign-up
 * switches the preferences that the screens and pref() read. So a test that needs an applicant
 * signs that account up first and the owner last. The helpers share one pattern: perform a user
 * action, let the main looper run through Host, then read back the started activity or the latest
 * toast.
 */
package com.lordevex.wx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.attention.activity.ActDetailActivity;
import com.lordevex.wx.attention.activity.AttendGroupActivity;
import com.lordevex.wx.attention.activity.ClassGroupActivity;
import com.lordevex.wx.attention.activity.CreateGroupActivity;
import com.lordevex.wx.attention.activity.FirstTwoCodeActivity;
import com.lordevex.wx.attention.activity.GroupActActivity;
import com.lordevex.wx.attention.activity.GroupCardActivity;
import com.lordevex.wx.attention.activity.GroupDetailActivity;
import com.lordevex.wx.attention.activity.GroupMemberActivity;
import com.lordevex.wx.attention.activity.GroupMemberInfoActivity;
import com.lordevex.wx.attention.activity.GroupOwnerActivity;
import com.lordevex.wx.attention.activity.KCBActivity;
import com.lordevex.wx.attention.activity.KCBEditActivity;
import com.lordevex.wx.attention.activity.MemberApplyActivity;
import com.lordevex.wx.attention.activity.MemberInfoActvity;
import com.lordevex.wx.attention.activity.SchoolGroupActivity;
import com.lordevex.wx.attention.activity.SecondTwoCodeActivity;
import com.lordevex.wx.attention.activity.TrainGroupActivity;
import com.lordevex.wx.main.activiy.AttentionActivity;
import com.lordevex.wx.main.activiy.LoginActivity;
import com.lordevex.wx.main.activiy.MainActivity;
import com.lordevex.wx.message.activity.ApplyJoinActivity;
import com.lordevex.wx.message.activity.ChatActivity;
import com.lordevex.wx.message.activity.SchoolDetailInfoActivity;
import com.lordevex.wx.message.activity.SearchGpResultActivity;
import com.lordevex.wx.message.activity.SearchGroupActivity;
import com.lordevex.wx.utils.FileUtil;
import com.lordevex.wx.view.KCBView;
import com.selrelio.xlistview.RefreshableListView;
import com.wx.db.ChatProvider;
import com.wx.db.MydbHelp;
import com.wx.smack.ChatTypeConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wxhost.Host;

/** Groups: find, create, join and run a group against the backend stand-in. */
public class GroupsTest extends AppTestBase {

	@Test
	public void myGroupsOpensCreateWhichRefusesAnEmptyNameAndListsTheNewGroup() throws Exception {
		user("张老师");
		MainActivity main = launch(MainActivity.class);
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// The first options-menu item opens the class list. Host.next is handed the activity that
		// did the starting and a wait of 1000 ms, and what it returns is used as the screen that
		// was opened.
		main.onOptionsItemSelected(menu.getItem(0));
		Activity classes = Host.next(main, 1000);
		Activity attend = open(classes, R.id.add_group_btn);
		assertTrue(attend instanceof AttendGroupActivity);
		Activity create = open(attend, R.id.create_group_linearlayout);
		assertTrue(create instanceof CreateGroupActivity);
		// Sending before any name is typed must be refused with a toast.
		click(create, R.id.info_message_send_btn);
		assertTrue(toastShows("请输入群名称", 1000));
		type(create, R.id.group_name_tv, "三年二班");
		type(create, R.id.group_about_tv, "班级事务");
		click(create, R.id.search_kind_relativelayout);
		pickInDialog(1);
		assertEquals("班级群", text(create, R.id.kind_textview));
		// offline the send button tells so and stays usable
		NetworkInfo wifi = network(create, null);
		click(create, R.id.info_message_send_btn);
		assertTrue(toastShows("访问网络失败", 1000));
		assertTrue(create.findViewById(R.id.info_message_send_btn).isClickable());
		network(create, wifi);
		click(create, R.id.info_message_send_btn);
		assertTrue(toastShows("创建成功", 5000));
		// A successful create closes the screen.
		assertTrue(create.isFinishing());

		ClassGroupActivity again = launch(ClassGroupActivity.class);
		// The grid fills asynchronously. count() answers -1 until an adapter is set, so the wait
		// holds out for exactly one group.
		assertTrue(Host.waitFor(() -> count(again, R.id.gridview) == 1, 5000));
		Activity detail = openItem(again, R.id.gridview, 0);
		shows(detail, R.id.gourp_name_tv, "三年二班");
		// The creator is the owner, so the manage button shows.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.group_manage_btn).getVisibility());
		// This user has made only this group, so index 0 of myFlock is the group just created.
		assertEquals("2", myGroups().getJSONObject(0).getString("type"));
	}

	@Test
	public void attentionTabShowsFixedRowsThenMyGroupsAndEachRowOpensItsScreen() throws Exception {
		user("李老师");
		String id = createGroup("篮球队");
		MainActivity main = launch(MainActivity.class);
		TabHost tabs = main.findViewById(android.R.id.tabhost);
		// The attention tab's content is an Intent, which is started on its own here instead of
		// through the tab host.
		Intent tab = Shadows.shadowOf(Shadows.shadowOf(tabs).getSpecByTag("attention")).getContentAsIntent();
		Activity attention = Host.start(tab);
		assertTrue(attention instanceof AttentionActivity);
		assertTrue(Host.waitFor(() -> count(attention, R.id.test_listview) == 4, 5000));
		AdapterView<?> rows = attention.findViewById(R.id.test_listview);
		assertEquals("篮球队", text(rows.getAdapter().getView(3, null, rows), R.id.attention_title_tv));
		Class<?>[] screens = { SchoolDetailInfoActivity.class, SchoolGroupActivity.class,
				TrainGroupActivity.class, GroupDetailActivity.class };
		Intent next = null;
		for (int i = 0; i < screens.length; i++) {
			next = clickItem(attention, R.id.test_listview, i);
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
		}
		assertEquals(id, next.getStringExtra("groupId"));
		// The group's name is read from the app's local table, so this proves the tab wrote its
		// row there.
		assertEquals("篮球队", myGroupRow(id, "name"));
		// an incomplete answer leaves the database open for the next one (as on coming back to the tab)
		((AttentionActivity) attention).onAccessComplete("", "{\"success\":true}", null, "");
		// A second group is created directly at the backend, bypassing the screens. Holder() then
		// reloads the list, which should reach 3 fixed rows + 2 groups = 5.
		call("flockserver/foundFlock", "userId", pref("userId"), "flockName", "足球队", "areaId", "1");
		((AttentionActivity) attention).Holder();
		assertTrue(Host.waitFor(() -> count(attention, R.id.test_listview) == 5, 5000));
	}

	@Test
	public void searchByPlaceKindAndKeywordListsGroupsThatOpenTheirDetail() throws Exception {
		// One teacher creates both groups. The searcher is a different account, signed up last so
		// the app runs as them.
		user("王老师");
		createGroup("数学兴趣组");
		createGroup("美术小组");
		user("小明");
		Activity attend = launch(AttendGroupActivity.class);
		Activity search = open(attend, R.id.attend_group_linearlayout);
		assertTrue(search instanceof SearchGroupActivity);
		click(search, R.id.search_city_relativelayout);
		// Choosing a city before a province is refused.
		assertTrue(toastShows("请先选择省份!", 500));
		String[] pickers = { "广东省", "广州市", "天河区" };
		int[] rows = { R.id.search_group_relativelayout, R.id.search_city_relativelayout,
				R.id.search_block_relativelayout };
		// Province, city and district are picked in that order, since each list follows the level
		// above. Each dialog's list arrives asynchronously, so the test waits for a first item and
		// checks it before picking row 0.
		for (int i = 0; i < rows.length; i++) {
			click(search, rows[i]);
			Dialog dialog = ShadowDialog.getLatestDialog();
			AdapterView<?> list = dialog.findViewById(R.id.dialog_search_listview);
			assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 5000));
			assertEquals(pickers[i], list.getAdapter().getItem(0));
			pickInDialog(0);
		}
		assertEquals("天河区", text(search, R.id.area_textview));
		click(search, R.id.search_kind_relativelayout);
		pickInDialog(0);
		type(search, R.id.search_text_edittext, "数学");
		Activity results = open(search, R.id.search_group_btn);
		assertTrue(results instanceof SearchGpResultActivity);
		// In this list the count includes two rows besides the groups (see the paging arithmetic
		// in the next test). With the keyword "数学", 3 means one group matched, and it sits at
		// position 1.
		assertTrue(Host.waitFor(() -> count(results, R.id.test_listview) == 3, 5000));
		RefreshableListView list = results.findViewById(R.id.test_listview);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("数学兴趣组", text(row, R.id.school_name_tv));
		assertEquals("广东省广州市天河区", text(row, R.id.message_content_tv));
		Activity detail = openItem(results, R.id.test_listview, 1);
		shows(detail, R.id.gourp_name_tv, "数学兴趣组");
		// The detail screen offers joining to someone who is not a member.
		assertEquals("申请加入", text(detail, R.id.group_apply_join_btn));
	}

	@Test
	public void searchResultsPageByTenWithRefreshAndLoadMore() throws Exception {
		user("赵老师");
		// Eleven groups is one more than a page of ten. They are created through the backend
		// directly.
		for (int i = 0; i < 11; i++) {
			call("flockserver/foundFlock", "userId", pref("userId"), "flockName", "组" + i, "areaId", "1");
		}
		SearchGpResultActivity results = launch(SearchGpResultActivity.class);
		// 12 = a first page of 10 groups plus the two extra rows.
		assertTrue(Host.waitFor(() -> count(results, R.id.test_listview) == 12, 5000));
		results.onLoadMore();
		// Loading more adds only the 11th group: 11 + 2 = 13.
		assertTrue(Host.waitFor(() -> count(results, R.id.test_listview) == 13, 5000));
		results.onLoadMore();
		// A third page is empty, which the screen reports with a toast.
		assertTrue(toastShows("没有更多!", 5000));
		results.onRefresh();
		// Refreshing starts again from the first page, so the count drops back to 12.
		assertTrue(Host.waitFor(() -> count(results, R.id.test_listview) == 12, 5000));
	}

	@Test
	public void detailOffersJoiningAndTheApplicationNeedsIdentityNameAndRelation() throws Exception {
		user("钱老师");
		String id = createGroup("合唱团");
		user("小红妈妈");
		Activity detail = detail(id);
		// The applicant is not the owner, so the manage button is gone.
		assertEquals(View.GONE, detail.findViewById(R.id.group_manage_btn).getVisibility());
		Activity apply = open(detail, R.id.group_apply_join_btn);
		assertTrue(apply instanceof ApplyJoinActivity);
		assertEquals("合唱团", text(apply, R.id.name));
		click(apply, R.id.search_group_btn);
		// Submitting before an identity is picked is refused first, before any other check.
		assertTrue(toastShows("请先选择身份!", 500));
		// a subject typed as a teacher is no relation once the identity turns parent
		click(apply, R.id.identity_textview);
		pickInDialog(2);
		type(apply, R.id.input_subject_edit, "数学");
		click(apply, R.id.identity_textview);
		pickInDialog(1);
		click(apply, R.id.search_group_btn);
		// With an identity picked, the name is checked before the relation.
		assertTrue(toastShows("姓名不能为空！", 500));
		type(apply, R.id.input_name_edit, "小红");
		click(apply, R.id.search_group_btn);
		assertTrue(toastShows("关系不能为空！", 500));
		click(apply, R.id.Rl_subject);
		pickInDialog(1);
		click(apply, R.id.search_group_btn);
		assertTrue(toastShows("提交申请成功!", 5000));
		// Applications still waiting for the owner are read from getNotPassFUser's "date" array.
		JSONObject application = call("fuserserver/getNotPassFUser", "flockId", id).getJSONArray("date").getJSONObject(0);
		assertEquals("小红", application.getString("userFName"));
		assertEquals("妈妈", application.getString("relation"));
		// The identity picked at row 1 is stored as userType "2".
		assertEquals("2", application.getString("userType"));

		Activity again = detail(id);
		Activity second = open(again, R.id.group_apply_join_btn);
		click(second, R.id.identity_textview);
		// The second attempt picks another identity (row 0) and fills in only the name. It is
		// still refused because the same user already has an application pending.
		pickInDialog(0);
		type(second, R.id.input_name_edit, "小红");
		click(second, R.id.search_group_btn);
		assertTrue(toastShows("您已提交过申请，请等待群主审核", 5000));
	}

	@Test
	public void ownerAcceptsAnApplicationAndTheApplicantBecomesAMember() throws Exception {
		// The applicant is signed up before the owner, so that the screens run as the owner.
		String student = user("小刚");
		user("孙老师");
		String id = createGroup("物理组");
		// The application is made directly at the backend with userType "1".
		call("fuserserver/applyFUser", "userId", student, "flockId", id, "userType", "1", "userFName", "小刚");
		Activity manage = open(detail(id), R.id.group_manage_btn);
		// The manage screen shows the one pending application.
		shows(manage, R.id.number, "1");
		Activity applies = open(manage, R.id.member_apply_relativelayout);
		assertTrue(applies instanceof MemberApplyActivity);
		assertEquals(1, count(applies, R.id.member_apply_listview));
		// Tapping the application opens a confirmation, which confirm() accepts.
		clickItem(applies, R.id.member_apply_listview, 0);
		confirm();
		assertTrue(toastShows("已通过申请", 5000));
		// The accepted application leaves the list at once.
		assertEquals(0, count(applies, R.id.member_apply_listview));
		JSONArray members = call("fuserserver/getPassFUser", "flockId", id).getJSONArray("date");
		// Two passed members: the owner at index 0 and the admitted applicant at index 1.
		assertEquals(2, members.size());
		assertEquals("小刚", members.getJSONObject(1).getString("userFName"));
		// The admitted user's own group list now holds this group.
		assertTrue(call("flockserver/myFlock", "userId", student).getJSONArray("date").size() == 1);
	}

	@Test
	public void ownerEditsTheGroupAndRemovesAMember() throws Exception {
		String student = user("小丽");
		user("周老师");
		String id = createGroup("英语角");
		// The owner's userId is the current pref, because the owner was signed up last.
		join(id, student, pref("userId"), "1", "小丽");
		Activity manage = open(detail(id), R.id.group_manage_btn);
		Activity edit = open(manage, R.id.group_info_manage_relativelayout);
		assertEquals("英语角", text(edit, R.id.tt));
		type(edit, R.id.tt, "英语俱乐部");
		type(edit, R.id.content, "每周三练口语");
		// picked() writes a picture to the path FileUtil.getGroupIcon gives before delivering the
		// result.
		picked(edit, R.id.circularImage, FileUtil.getGroupIcon(edit));
		click(edit, R.id.sure);
		assertTrue(toastShows("修改成功", 5000));
		JSONObject group = call("flockserver/getFlockById", "flockId", id).getJSONObject("date");
		assertEquals("英语俱乐部", group.getString("flockName"));
		assertEquals("每周三练口语", group.getString("flockAbout"));
		// The saved picture comes back from the backend as an http URL, meaning it was uploaded.
		assertTrue(group.getString("flockPic").startsWith("http"));

		Activity all = open(manage, R.id.search_group_relativelayout);
		// Two members are listed, with the owner first, so row 1 is the student.
		assertTrue(Host.waitFor(() -> count(all, R.id.test_listview) == 2, 5000));
		Activity one = openItem(all, R.id.test_listview, 1);
		assertTrue(one instanceof GroupMemberInfoActivity);
		assertEquals("小丽", text(one, R.id.userName_tv));
		shows(one, R.id.class_tv, "英语俱乐部");
		// The remove button (b3) shows when the owner views another member.
		assertEquals(View.VISIBLE, one.findViewById(R.id.b3).getVisibility());
		click(one, R.id.b3);
		confirm();
		assertTrue(toastShows("删除成功", 5000));
		// After removal, only the owner is left.
		assertEquals(1, call("fuserserver/getPassFUser", "flockId", id).getJSONArray("date").size());
	}

	@Test
	public void ownerHandsTheGroupToATeacherAndDissolvesAnother() throws Exception {
		String teacher = user("吴老师");
		user("郑老师");
		String id = createGroup("化学组");
		// The teacher joins with userType "3".
		join(id, teacher, pref("userId"), "3", "吴老师");
		Activity manage = open(detail(id), R.id.group_manage_btn);
		Activity toWho = open(manage, R.id.block_send);
		// The handover list offers one person, the other member.
		assertTrue(Host.waitFor(() -> count(toWho, R.id.test_listview) == 1, 5000));
		Activity owner = openItem(toWho, R.id.test_listview, 0);
		assertEquals("吴老师", text(owner, R.id.name));
		click(owner, R.id.sure);
		assertTrue(toastShows("转让成功", 5000));
		// After the handover the app returns to MainActivity.
		assertTrue(Host.next(owner, 1000) instanceof MainActivity);
		// The backend now records the teacher as the group's userId.
		assertEquals(teacher, call("flockserver/getFlockById", "flockId", id).getJSONObject("date").getString("userId"));

		// This user still owns nothing else, so the new group is theirs to dissolve.
		String other = createGroup("临时组");
		Activity detail = detail(other);
		Activity manage2 = open(detail, R.id.group_manage_btn);
		// One chat message is seeded so the test can see that dissolving clears the group's
		// history.
		assertEquals(1, history(other, "明天见"));
		click(manage2, R.id.block_break);
		confirm();
		assertTrue(toastShows("解散成功", 5000));
		// Dissolving removed the group's chat history.
		assertEquals(0, history(other, null));
		assertTrue(manage2.isFinishing() && detail.isFinishing());
		// The backend no longer finds the dissolved group.
		assertFalse(call("flockserver/getFlockById", "flockId", other).getBooleanValue("success"));
	}

	@Test
	public void ownerScreensTellANetworkFailureAndKeepTheGroupsChat() throws Exception {
		String teacher = user("韩老师");
		user("杨老师");
		String id = createGroup("历史组");
		join(id, teacher, pref("userId"), "3", "韩老师");
		assertEquals(1, history(id, "明天见"));
		Activity manage = open(detail(id), R.id.group_manage_btn);
		Activity edit = open(manage, R.id.group_info_manage_relativelayout);
		// Every screen is opened while the backend is still up. Only their confirm actions run
		// after it stops.
		Activity publish = open(manage, R.id.act_publish_relativelayout);
		type(publish, R.id.tt, "秋游");
		type(publish, R.id.content, "周日去博物馆");
		Activity toWho = open(manage, R.id.block_send);
		assertTrue(Host.waitFor(() -> count(toWho, R.id.test_listview) == 1, 5000));
		Activity owner = openItem(toWho, R.id.test_listview, 0);
		backend.stop();
		for (Activity screen : new Activity[] { edit, publish, owner }) {
			// The toasts are reset so that an earlier failure toast cannot satisfy the next check.
			ShadowToast.reset();
			click(screen, R.id.sure);
			assertTrue(toastShows("访问网络失败", 5000));
		}
		for (int button : new int[] { R.id.block_send, R.id.edit_kcb }) {
			ShadowToast.reset();
			// These two manage entries still open a screen without the backend, and each then
			// reports the failure.
			assertTrue(open(manage, button) != null && toastShows("访问网络失败", 5000));
		}
		ShadowToast.reset();
		click(manage, R.id.block_break);
		confirm();
		assertTrue(toastShows("访问网络失败", 5000));
		// A failed dissolve leaves the chat history in place.
		assertEquals(1, history(id, null));
		// the member picked for the handover is gone (the app was restarted): back to the list
		GroupOwnerActivity.data = null;
		Activity again = start(GroupOwnerActivity.class, "groupId", id);
		click(again, R.id.sure);
		// With no member picked, confirming just closes the screen.
		assertTrue(again.isFinishing());
	}

	@Test
	public void ownerPublishesAnActivityThatMembersListAndRead() throws Exception {
		user("冯老师");
		String id = createGroup("春游组");
		Activity detail = detail(id);
		Activity publish = open(open(detail, R.id.group_manage_btn), R.id.act_publish_relativelayout);
		click(publish, R.id.sure);
		// An empty title or content is refused before anything is sent.
		assertTrue(toastShows("输入不允许为空~~", 500));
		type(publish, R.id.tt, "春游");
		type(publish, R.id.content, "周六去白云山");
		// The party picture is written to the path FileUtil.getGroupPartyIcon gives.
		picked(publish, R.id.add, FileUtil.getGroupPartyIcon(publish));
		click(publish, R.id.sure);
		assertTrue(toastShows("发布成功", 5000));

		Activity acts = open(detail, R.id.group_act_btn);
		assertTrue(acts instanceof GroupActActivity);
		assertTrue(Host.waitFor(() -> count(acts, R.id.test_listview) == 1, 5000));
		Activity one = openItem(acts, R.id.test_listview, 0);
		assertTrue(one instanceof ActDetailActivity);
		shows(one, R.id.gourp_name_tv, "春游");
		// The activity's content is shown in the view with id group_creator_tv.
		assertEquals("周六去白云山", text(one, R.id.group_creator_tv));
		// The picture is stored as an http URL, so it was uploaded.
		assertTrue(call("factivityserver/getFActivityList", "flockId", id).getJSONArray("date")
				.getJSONObject(0).getString("activityPic").startsWith("http"));
	}

	@Test
	public void timetableEditAddsACourseThatTheTimetableDraws() throws Exception {
		user("陈老师");
		String id = createGroup("初一(3)班");
		Activity manage = open(detail(id), R.id.group_manage_btn);
		Activity table = open(manage, R.id.edit_kcb);
		assertTrue(table instanceof KCBActivity);
		Activity edit = open(table, R.id.btn_right);
		assertTrue(edit instanceof KCBEditActivity);
		click(edit, R.id.s1);
		// The two pickers s1 and s2 choose the course's slot. The three text fields give its name,
		// teacher and room.
		pickInDialog(2);
		click(edit, R.id.s2);
		pickInDialog(0);
		type(edit, R.id.t3, "语文");
		type(edit, R.id.t4, "陈老师");
		type(edit, R.id.t5, "301");
		click(edit, R.id.btn_confirm);
		assertTrue(toastShows("修改成功", 5000));
		// A copy of the timetable's own Intent starts a fresh screen, which loads the saved
		// course.
		Activity again = Host.start(new Intent(table.getIntent()));
		// Wait until the reloaded title text is in place.
		assertTrue(Host.waitFor(() -> text(again, R.id.tt).contains("第12周"), 5000));
		KCBView view = again.findViewById(R.id.kView);
		// The view is sized to match the 700×700 bitmap it is drawn into.
		view.setWH(700, 700);
		Canvas canvas = new Canvas(Bitmap.createBitmap(700, 700, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		// The first text the view draws is the new course's name.
		assertEquals("语文", Shadows.shadowOf(canvas).getDrawnTextEvent(0).text);

		// The edit screen is opened before the backend stops, so only its confirm fails.
		Activity offline = open(again, R.id.btn_right);
		backend.stop();
		click(offline, R.id.btn_confirm);
		assertTrue(toastShows("访问网络失败", 5000));
	}

	@Test
	public void qrCardCarriesTheGroupAndIsSavedAndShared() throws Exception {
		user("褚老师");
		String id = createGroup("书法社");
		Activity first = open(detail(id), R.id.ewm);
		assertTrue(first instanceof FirstTwoCodeActivity);
		shows(first, R.id.group_title_tv, "书法社");
		// FirstTwoCodeActivity keeps the code picture in the static field zcode.
		Bitmap code = FirstTwoCodeActivity.zcode;
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		// The pixels are copied out so that ZXing can decode them as RGB luminance.
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))),
				// the image is the bare code; the finder-pattern search misreads some of these codes
				Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
		// The code's text carries a fixed prefix and then the group's id.
		assertEquals("WXB;0;" + id, text);
		Activity second = open(first, R.id.two_code_btn);
		assertTrue(second instanceof SecondTwoCodeActivity);
		assertEquals("书法社", text(second, R.id.name));
		click(second, R.id.save);
		assertTrue(toastShows("已保存到本地相册", 500));
		// The saved card is named after the group, under FileUtil.sdWeiXiao.
		assertTrue(new File(FileUtil.sdWeiXiao + "书法社.png").isFile());
		click(second, R.id.share);
		Intent share = Shadows.shadowOf(second).getNextStartedActivity();
		// Sharing goes through the system chooser.
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
	}

	@Test
	public void groupChatInfoShowsMembersMuteSwitchAndAMembersDetails() throws Exception {
		String student = user("小军");
		// The student's phone is read before the owner is signed up, because signing up replaces
		// the pref.
		String studentPhone = pref("phoneNo");
		user("卫老师");
		String id = createGroup("足球队");
		// A second group, never opened on this screen, is used in the offline check at the end.
		String other = createGroup("排球队");
		join(id, student, pref("userId"), "1", "小军");
		launch(AttentionActivity.class);
		Host.settle(1000);
		// The flockid extra is the id plus the ChatTypeConstants.FLOCK suffix, the same key the
		// local tables and chat history use.
		Activity info = start(GroupMemberActivity.class, "flockid", id + ChatTypeConstants.FLOCK);
		assertTrue(Host.waitFor(() -> count(info, R.id.gridview) == 2, 5000));
		shows(info, R.id.group_cardname_tv, "足球队");
		assertEquals(View.VISIBLE, info.findViewById(R.id.group_manage_btn).getVisibility());
		ToggleButton mute = info.findViewById(R.id.togglebutton);
		// Mute starts checked. Unchecking it writes "1" into the row's isclose column.
		assertTrue(mute.isChecked());
		mute.setChecked(false);
		assertEquals("1", myGroupRow(id, "isclose"));
		// Row 1 is the student, since the owner comes first.
		Activity member = openItem(info, R.id.gridview, 1);
		assertTrue(member instanceof MemberInfoActvity);
		shows(member, R.id.member_phone_tv, "手机号：" + studentPhone);
		assertEquals("所在群：足球队", text(member, R.id.member_group_tv));
		click(member, R.id.member_send_btn);
		Intent chat = Shadows.shadowOf(member).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat is addressed as the phone number followed by "@" and ChatTypeConstants.SOLO.
		assertEquals(studentPhone + "@" + ChatTypeConstants.SOLO, chat.getData().toString());

		Activity card = open(info, R.id.group_card_relativelayout);
		shows(card, R.id.gourp_name_tv, "足球队");
		click(card, R.id.send);
		// Sending the card closes both the card and the member screen under it.
		assertTrue(card.isFinishing() && info.isFinishing());

		// offline, a group never opened here shows no members, not the last group's
		backend.stop();
		Activity offline = start(GroupMemberActivity.class, "flockid", other + ChatTypeConstants.FLOCK);
		// 0 rather than -1 means the adapter is set but empty.
		assertTrue(Host.waitFor(() -> count(offline, R.id.gridview) == 0, 5000));
	}

	@Test
	public void aMemberLeavesFromTheCardButTheOwnerMayNot() throws Exception {
		String owner = user("蒋老师");
		String id = createGroup("围棋社");
		Activity ownerCard = start(GroupCardActivity.class, "groupId", id);
		click(ownerCard, R.id.out);
		confirm();
		// The owner's attempt to leave is refused after confirming.
		assertTrue(toastShows("群主不能退群，请先转让或解散该群", 5000));

		join(id, user("小沈"), owner, "1", "小沈");
		Activity card = start(GroupCardActivity.class, "groupId", id);
		shows(card, R.id.gourp_name_tv, "围棋社");
		click(card, R.id.out);
		confirm();
		assertTrue(toastShows("成功退群", 5000));
		assertTrue(Host.next(card, 1000) instanceof MainActivity);
		// Only the owner is still a member.
		assertEquals(1, call("fuserserver/getPassFUser", "flockId", id).getJSONArray("date").size());
	}

	// ---------------------------------------------------------------- helpers

	/** Taps the picture button and picks a picture, written where the screen asked for it. */
	private static void picked(Activity activity, int id, String path) throws Exception {
		click(activity, id);
		// A 20×20 JPEG is written only after the click, at the path the caller passes. The screen
		// then finds a file there when the result arrives.
		try (OutputStream out = new FileOutputStream(path)) {
			Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Intent picker = Shadows.shadowOf(activity).getNextStartedActivity();
		// The picker result carries no data Intent. The screen has to work from the file alone.
		Shadows.shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, null);
	}

	/** Signs up a new user, who is then the one the app runs as; returns their userId. */
	private String user(String name) throws Exception {
		launch(LoginActivity.class);
		String phone = newPhone();
		signUp(phone, "secret1", name);
		// The wait ends once phoneNo holds the new number, which is the sign that sign-up finished
		// and the preferences switched over.
		assertTrue(Host.waitFor(() -> phone.equals(pref("phoneNo")), 20000));
		return pref("userId");
	}

	/** The user applies with the given identity and the owner admits them. */
	private void join(String flockId, String userId, String owner, String type, String name) throws Exception {
		call("fuserserver/applyFUser", "userId", userId, "flockId", flockId, "userType", type, "userFName", name);
		// The first pending application is taken, so this assumes the user's application is the
		// only one waiting.
		JSONObject applied = call("fuserserver/getNotPassFUser", "flockId", flockId).getJSONArray("date").getJSONObject(0);
		call("fuserserver/passFUser", "userId", owner, "fuserId", applied.getString("fuserId"));
	}

	private static void confirm() {
		// This clicks the latest alert dialog, so callers must have just opened the one to be
		// confirmed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Creates a group through CreateGroupActivity and returns its flockId. */
	private String createGroup(String name) throws Exception {
		// an earlier group's toast must not pass for this one's
		ShadowToast.reset();
		Activity create = launch(CreateGroupActivity.class);
		type(create, R.id.group_name_tv, name);
		click(create, R.id.info_message_send_btn);
		assertTrue(toastShows("创建成功", 5000));
		JSONArray groups = myGroups();
		// The last entry of myFlock is taken as the group just created, which relies on the
		// backend listing groups in creation order.
		return groups.getJSONObject(groups.size() - 1).getString("flockId");
	}

	/** A column of the group's row in the app's own table of the user's groups (allgroup<userId>). */
	private static String myGroupRow(String id, String column) {
		MydbHelp db = new MydbHelp(RuntimeEnvironment.getApplication());
		// The column and the table name are pasted into the SQL. The table name is allgroup
		// followed by the current userId. The jid is bound as a parameter, in its id-plus-FLOCK
		// form.
		try (Cursor c = db.getReadableDatabase().rawQuery("SELECT " + column + " FROM allgroup" + pref("userId")
				+ " WHERE jid = ?", new String[] { id + ChatTypeConstants.FLOCK })) {
			// The answer is null when the group has no row.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			db.close();
		}
	}

	/** Adds a message (unless null) to the group's chat history; returns how many the history holds. */
	private static int history(String id, String message) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// When message is null, the history is only counted and nothing is added.
		if (message != null) {
			ContentValues values = new ContentValues();
			values.put(ChatProvider.ChatConstants.JID, id + ChatTypeConstants.FLOCK);
			values.put(ChatProvider.ChatConstants.MESSAGE, message);
			resolver.insert(ChatProvider.CONTENT_URI, values);
		}
		try (Cursor c = resolver.query(ChatProvider.CONTENT_URI, null, "jid = ?",
				new String[] { id + ChatTypeConstants.FLOCK }, null)) {
			return c.getCount();
		}
	}

	private JSONArray myGroups() throws Exception {
		return call("flockserver/myFlock", "userId", pref("userId")).getJSONArray("date");
	}

	private static Activity detail(String id) throws Exception {
		Activity detail = start(GroupDetailActivity.class, "groupId", id);
		// The detail screen is ready once the group name is filled in.
		assertTrue(Host.waitFor(() -> !text(detail, R.id.gourp_name_tv).isEmpty(), 5000));
		return detail;
	}

	private static Activity openItem(Activity from, int id, int position) throws Exception {
		return Host.start(clickItem(from, id, position));
	}

	/** Taps a row of a list or grid and returns the screen it asked for (or null). */
	private static Intent clickItem(Activity activity, int id, int position) {
		AdapterView<?> list = activity.findViewById(id);
		// The row view is built fresh from the adapter, and the position doubles as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Host.settle(100);
		// The started activity is read from the application's shadow, and is null if the click
		// started nothing.
		return Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
	}

	private static int count(Activity activity, int id) {
		ListAdapter adapter = ((AdapterView<ListAdapter>) activity.findViewById(id)).getAdapter();
		// The answer is -1 while no adapter is set, so a wait can tell "not loaded yet" apart from
		// an empty list.
		return adapter == null ? -1 : adapter.getCount();
	}
}
