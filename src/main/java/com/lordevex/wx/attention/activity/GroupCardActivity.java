/*
 * Shows a group's card and lets the user leave the group. Holder requests the group details with
 * flag "", and the leave dialog posts a membership deletion with flag "del". onAccessComplete uses
 * the flag to tell the two replies apart. The detail reply fills the name, creation date, creator,
 * picture and description views. A successful leave removes the group's recent-chat entry, closes
 * this screen and starts MainActivity.
 */
package com.lordevex.wx.attention.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.network.NetAccess.NetAccessListener;
import com.lordevex.network.NetWorkHelper;
import com.lordevex.wx.adapter.RecentChatAdapter;
import com.lordevex.wx.main.activiy.MainActivity;
import com.lordevex.wx.utils.ImageTool;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.T;
import com.wx.app.BaseLifeActivity;
import com.wx.smack.ChatTypeConstants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class GroupCardActivity extends BaseLifeActivity implements
		OnClickListener, NetAccessListener {

	private AQuery AQ;

	private Map<String, Object> date;

	private String groupId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_card);
		init();
	}

	private void init() {
		AQ = new AQuery(this);
		groupId = getIntent().getStringExtra("groupId");
		Holder();
		AQ.id(R.id.login_reback_btn).clicked(this);
		AQ.id(R.id.send).clicked(this);
		AQ.id(R.id.out).clicked(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.login_reback_btn:
			finish();
			break;
		case R.id.send:
			// Besides closing this screen, it also closes the member list screen held in
			// GroupMemberActivity.me when one is registered.
			finish();
			if(GroupMemberActivity.me!=null)
				GroupMemberActivity.me.finish();
			break;
		case R.id.out:
			Dialog alertDialog = new AlertDialog.Builder(GroupCardActivity.this)
					.setTitle("警告 ")
					.setMessage("您确定退出这个群吗？")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// This runs only after the user confirms in the dialog; the
									// cancel button does nothing and simply dismisses it.
									Map<String, Object> params = new HashMap<String, Object>();
									params.put("userId", PreferenceUtils
											.getPrefString(
													GroupCardActivity.this
															.getBaseContext(),
													"userId", ""));
									// The group id is read from the intent again; it is the same
									// value init stored in groupId.
									params.put("flockId", getIntent()
											.getStringExtra("groupId"));
									NetAccess
											.requestByPost(
													GroupCardActivity.this
															.getBaseContext(),
													"http://server.example/weixiaobao/fuserserver/deleteMFUser",
													GroupCardActivity.this,
													params, null, "del");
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
		default:
			break;

		}
	}

	public void Holder() {
		try {
			// Without a connection no request is sent and no message is shown, so the views stay
			// empty.
			if (NetWorkHelper.isWifiandMobileNet(GroupCardActivity.this)) {
				date = new HashMap<String, Object>();
				date.put("flockId", groupId);
				date.put("userId", PreferenceUtils.getPrefString(
						GroupCardActivity.this, "userId", ""));
				NetAccess
						.requestByPost(
								GroupCardActivity.this,
								"http://server.example/weixiaobao/flockserver/getFlockById",
								this, date, null, "");
			}
		} catch (Exception e) {
			AQ.id(R.id.test_listview).visibility(View.INVISIBLE);
			e.printStackTrace();
		}
	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		// Both requests pass a non-null flag ("" or "del"), so flag can be compared directly.
		if (flag.equals("del")) {
			if (object == null) {
				LogUtil.showMessage(GroupCardActivity.this, "访问网络失败");
				return;
			}
			JSONObject json = JSON.parseObject(object);
			// getBooleanValue yields false when "success" is missing, so such a reply shows the
			// server message instead of leaving the group.
			if (json.getBooleanValue("success")) {
				T.showShort(GroupCardActivity.this, "成功退群");
				RecentChatAdapter
						.removeChatHistory(groupId + ChatTypeConstants.FLOCK);
				finish();
				// MainActivity is started after finish so the user lands on the main screen
				// instead of returning to a group they left.
				IntentUtil.start_activity(GroupCardActivity.this, MainActivity.class);
			} else {
				T.showShort(GroupCardActivity.this, json.getString("message"));
			}
		} else {
			if (object != null) {
				// This branch uses org.json, unlike the fastjson leave branch, so a missing field
				// here throws JSONException and is caught below.
				org.json.JSONObject jsonObject;
				try {
					jsonObject = new org.json.JSONObject(object);
					if (jsonObject.getBoolean("success")) {
						org.json.JSONObject jo = jsonObject.getJSONObject("date");
						AQ.id(R.id.gourp_name_tv)
								.text(jo.getString("flockName"));
						AQ.id(R.id.group_date_tv).text(
								"创建时间：" + jo.getString("date"));
						AQ.id(R.id.group_creator_tv).text(
								"创建人  " + jo.getString("flockUName"));
						String img = jo.getString("flockPic");
						AQ.id(R.id.group_image_iv).image("" + img,
								ImageTool.getRoundIO(this));
						AQ.id(R.id.group_about_tv).text(
								jo.getString("flockAbout"));
					} else {
						LogUtil.showMessage(GroupCardActivity.this,
								jsonObject.getString("message"));
					}
				} catch (JSONException e) {
					Log.e("JSON", e.getMessage());
					LogUtil.showMessage(GroupCardActivity.this, "数据加载失败");
				}
			} else {
				LogUtil.showMessage(GroupCardActivity.this, "访问网络失败");
			}

		}
	}
}
