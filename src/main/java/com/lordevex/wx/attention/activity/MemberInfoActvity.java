/*
 * Shows a member's profile from intent extras at once, then refines it from the server. Holder
 * posts getFUserInfo with the cached variant, and onAccessComplete updates name, class and avatar
 * from the reply's date object. The send button opens a one-to-one chat with the values held at
 * that moment. A tap before the reply arrives passes an empty avatar.
 */
package com.lordevex.wx.attention.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.ImageTool;
import com.wx.app.BaseLifeActivity;
import com.wx.smack.ChatTypeConstants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 成员资料页面，可以和该成员聊天
 */
public class MemberInfoActvity extends BaseLifeActivity implements
		View.OnClickListener, NetAccess.NetAccessListener {
	private AQuery AQ;
	private String jid;
	private String phoneNo;
	private String fuserId;
	private String userName;
	/**
	 * Avatar address handed to the chat screen; it stays empty until a profile reply provides
	 * userPic.
	 */
	private String img = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_info);
		init();
	}

	private void init() {
		AQ = new AQuery(this);
		phoneNo = getIntent().getStringExtra("phoneNo");
		jid = getIntent().getStringExtra("jid");
		fuserId = getIntent().getStringExtra("fuserId");
		userName = getIntent().getStringExtra("userName");
		// Without a jid, one is built from the phone number and the SOLO suffix; without a name,
		// the phone number is shown.
		if (TextUtils.isEmpty(jid)) {
			jid = phoneNo + "@" + ChatTypeConstants.SOLO;
		}
		if (TextUtils.isEmpty(userName)) {
			userName = phoneNo;
		}
		String groupName = getIntent().getStringExtra("groupName");
		AQ.id(R.id.reback_btn).clicked(this);
		AQ.id(R.id.member_send_btn).clicked(this);
		AQ.id(R.id.member_name_tv).text(userName);
		AQ.id(R.id.member_phone_tv).text("手机号：" + phoneNo);
		AQ.id(R.id.member_class_tv).text("班级：暂无数据");
		if (TextUtils.isEmpty(groupName)) {
			AQ.id(R.id.member_group_tv).gone();
		} else {
			AQ.id(R.id.member_group_tv).text("所在群：" + groupName);
		}
		Holder();
	}

	/**
	 * 获取群成员资料
	 */
	public void Holder() {
		// No request is made for a missing fuserId or the value "0", so the page keeps the intent
		// values and the placeholder class text.
		if (TextUtils.isEmpty(fuserId) || "0".equals(fuserId)) {
			return;
		}
		try {
			Map<String, Object> date = new HashMap<String, Object>();
			date.put("fuserId", fuserId);
			// The cache variant always asks the server but falls back to the last saved reply when
			// the request fails.
			NetAccess.requestByPostCache(this, "http://campus.example/weixiaobao/fuserserver/getFUserInfo", this, date, "info");
		} catch (Exception e) {
			LogUtil.showMessage(this, "访问网络失败");
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;
		case R.id.member_send_btn:
			IntentUtil.startChatActivity(this, jid, userName, img, ChatTypeConstants.CHATTYPE_SOLO,
					ChatTypeConstants.MESSAGE_TEXT, fuserId);
			// The profile page closes once the chat is started.
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		if (object == null) {
			LogUtil.showMessage(this, "访问网络失败");
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(object);
			if (!jsonObject.getBoolean("success")) {
				LogUtil.showMessage(this, jsonObject.getString("message"));
				return;
			}
			// The payload sits under the key date. getJSONObject throws if it is absent, and the
			// catch reports this as a load failure.
			JSONObject jo = jsonObject.getJSONObject("date");
			String name = jo.optString("userName", "");
			if (!TextUtils.isEmpty(name)) {
				userName = name;
				AQ.id(R.id.member_name_tv).text(userName);
			}
			String className = jo.optString("className", "");
			// An empty className keeps the placeholder text.
			AQ.id(R.id.member_class_tv).text("班级：" + (TextUtils.isEmpty(className) ? "暂无数据" : className));
			img = jo.optString("userPic", "");
			if (!TextUtils.isEmpty(img)) {
				AQ.id(R.id.member_icon_iv).image(img, ImageTool.getRoundIO(this));
			}
		} catch (JSONException e) {
			LogUtil.showMessage(this, "数据加载失败");
		}
	}
}
