/*
 * Management page for a group the user created. On each resume it fetches pending join
 * applications with flag "1", stores the array in MemberApplyActivity.data and shows a count
 * badge. hasSQ controls whether the applications entry opens. Dissolving asks for confirmation and
 * then sends a GET with flag "2". On success it deletes the local chat history for the group's jid
 * and finishes both this page and GroupDetailActivity.act. Both replies arrive in onAccessComplete
 * and are told apart by their flag.
 */
package com.lordevex.wx.attention.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.L;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.T;
import com.wx.app.BaseLifeActivity;
import com.wx.db.ChatProvider;
import com.wx.smack.ChatTypeConstants;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * 管理群页面
 */
public class GroupManageActivity extends BaseLifeActivity implements
		View.OnClickListener, NetAccess.NetAccessListener {
	private String groupId;
	private AQuery AQ;
	/**
	 * True only when the last applications reply succeeded with a non-empty array. It is false
	 * before any reply arrives.
	 */
	private boolean hasSQ = false;
	private int num = 0;
	private ContentResolver mContentResolver;
	private String message = "没有人申请哦";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_manage);
		init();
	}

	@Override
	protected void onResume() {
		// Set here so removeChatHistory has a resolver once the group is dissolved.
		mContentResolver=getContentResolver();
		super.onResume();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("flockId", groupId);
		// The "1" flag routes this reply to the applications branch of onAccessComplete.
		NetAccess.requestByGetCache(this, "http://api.example/app/fuserserver/getNotPassFUser", this, params, "1");
	}

	private void init() {
		AQ = new AQuery(this);
		groupId = getIntent().getStringExtra("groupId");
		AQ.id(R.id.member_apply_relativelayout).clicked(this);
		AQ.id(R.id.reback_btn).clicked(this);
		AQ.id(R.id.act_publish_relativelayout).clicked(this);
		AQ.id(R.id.edit_kcb).clicked(this);
		AQ.id(R.id.group_info_manage_relativelayout).clicked(this);
		AQ.id(R.id.block_break).clicked(this);
		AQ.id(R.id.block_send).clicked(this);
		AQ.id(R.id.search_group_relativelayout).clicked(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;
		case R.id.search_group_relativelayout:// 查找群成员
			IntentUtil.start_activity(this, GroupMemberAllActivity.class,
					new BasicNameValuePair("groupId", groupId));
			break;
		case R.id.group_info_manage_relativelayout:// 群信息管理
			IntentUtil.start_activity(this, GroupInfoEditActvity.class,
					new BasicNameValuePair("groupId", groupId));
			break;
		case R.id.member_apply_relativelayout:// 群成员申请
			// Until the applications reply arrives, or when it is empty or failed, hasSQ stays
			// false and only a toast is shown.
			if (!hasSQ) {
				T.showShort(this, "没有人申请哦~");
				return;
			}
			IntentUtil.start_activity(this, MemberApplyActivity.class,
					new BasicNameValuePair("groupId", groupId));
			break;
		case R.id.edit_kcb:// 课程表编辑
			IntentUtil.start_activity(this, KCBActivity.class,
					new BasicNameValuePair("groupId", groupId));
			break;
		case R.id.act_publish_relativelayout:// 活动发布编辑
			IntentUtil.start_activity(this, ActPublishActivity.class,
					new BasicNameValuePair("groupId", groupId));
			break;
		case R.id.block_break:// 解散群
			Dialog alertDialog = new AlertDialog.Builder(this)
					.setTitle("解散群 ")
					.setMessage("您确定解散这个群吗？")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Map<String, Object> params = new HashMap<String, Object>();
									params.put(
											"userId",
											PreferenceUtils.getPrefString(
													GroupManageActivity.this,
													"userId", ""));
									params.put("flockId", groupId);

									// The "2" flag routes the reply to the dissolve branch.
									// Nothing is removed locally until that reply reports success.
									NetAccess.requestByGet(
											GroupManageActivity.this,
											"http://api.example/app/flockserver/dissolveFlock",
											GroupManageActivity.this, params,
											null, "2");
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).create();
			alertDialog.show();
			break;
		case R.id.block_send:// 群发
			IntentUtil.start_activity(this, GroupToWhoActivity.class,
					new BasicNameValuePair("groupId", groupId));
			break;

		default:
			break;
		}
	}

	/**
	 * 删除该会话的聊天记录
	 * 
	 * @param JID
	 */
	public void removeChatHistory(String JID) {
		L.e("removeChatHistory", JID);
		// Deletes every chat row whose jid column equals the given id, through ChatProvider's
		// content URI.
		mContentResolver.delete(ChatProvider.CONTENT_URI, "jid = ?",
				new String[] { JID });
		L.e("removeChatHistory", "sussuess");
	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		if (object == null) {
			T.showShort(this, "访问网络失败");
			return;
		}
		JSONObject json = JSON.parseObject(object);
		// The flag passed with each request selects the branch here. Any other flag leaves the
		// page unchanged.
		if (flag.equals("1")) {
			if (json.getBooleanValue("success")) {
				MemberApplyActivity.data = json.getJSONArray("date");
				// The badge shows the array size. For example, three pending applications give num
				// 3, hasSQ true and a visible badge reading "3".
				num = MemberApplyActivity.data.size();
				if (num > 0) {
					hasSQ = true;
					AQ.id(R.id.number).visible();
					AQ.id(R.id.number).text("" + num);
				} else {
					hasSQ = false;
					AQ.id(R.id.number).invisible();

				}
			} else {
				// A failed reply hides the badge and blocks the applications entry. The server
				// message is kept in the message field.
				AQ.id(R.id.number).invisible();
				hasSQ = false;
				message = json.getString("message");
			}
		}
		if (flag.equals("2")) {
			if (json.getBooleanValue("success")) {
				T.showShort(this, "解散成功");
				// Local history is deleted only once the server has dissolved the group. The jid
				// matches the groupId plus FLOCK id used to open the group chat.
				removeChatHistory(groupId+ ChatTypeConstants.FLOCK);
				finish();
				// act is null if no detail page has been created in this process. Otherwise the
				// detail page is closed too, so the user does not return to a dissolved group.
				if(GroupDetailActivity.act!=null)
					GroupDetailActivity.act.finish();
			} else {
				T.showShort(this, json.getString("message"));
			}
		}
	}

}
