/*
 * Shows one group's details. Each time the activity resumes, it posts the group id and the stored
 * user id to the server. onAccessComplete then fills the page from the JSON reply and keeps the
 * raw reply, the success flag, the group name and the membership flag. It also copies the name,
 * description and picture into static fields of GroupInfoEditActvity for the edit page. onClick
 * relies on that state: the QR-code and join buttons refuse with a toast until a successful reply
 * has arrived. A static reference to the current instance lets GroupManageActivity close this page
 * after the group is dissolved.
 */
package com.lordevex.wx.attention.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.network.NetWorkHelper;
import com.lordevex.wx.message.activity.ApplyJoinActivity;
import com.lordevex.wx.utils.ImageTool;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.T;
import com.wx.app.BaseLifeActivity;
import com.wx.smack.ChatTypeConstants;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群详情页面
 */
public class GroupDetailActivity extends BaseLifeActivity implements
		View.OnClickListener, NetAccess.NetAccessListener {

	private String groupId;
	private AQuery AQ;
	private boolean isPass = false;
	private Map<String, Object> date;
	private String groupUserId = "";
	private String json = "";
	private String flockName;
	private boolean isSuccess = false;
	private boolean isConnectNet;

	/**
	 * Set to each newly created instance in onCreate, so it holds the most recent one.
	 * GroupManageActivity finishes it through this field after a dissolve.
	 */
	public static Activity act;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_info);
		init();
		act = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume refreshes the page after returning from the manage or edit
		// pages.
		Holder();
	}

	private void init() {
		// The group id from the launching intent is sent as flockId and passed on to every child
		// page.
		groupId = getIntent().getStringExtra("groupId");
		AQ = new AQuery(this);

		AQ.id(R.id.group_apply_join_btn).clicked(this);
		AQ.id(R.id.group_manage_btn).clicked(this);
		AQ.id(R.id.ewm).clicked(this);
		AQ.id(R.id.login_reback_btn).clicked(this);
	}

	@Override
	public void onClick(View v) {
		// 判断是否有网络
		try{
			isConnectNet = NetWorkHelper.isWifiandMobileNet(GroupDetailActivity.this);


		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		switch (v.getId()) {
		case R.id.login_reback_btn:
			finish();
			break;
		case R.id.group_manage_btn:
			IntentUtil.start_activity(this, GroupManageActivity.class,
					new BasicNameValuePair("groupId", groupId));
			break;
		case R.id.ewm:
			// isSuccess becomes true only after a reply whose success field is true. A null reply
			// leaves it unchanged, so before the first good reply this branch only shows the
			// toast.
			if(!isSuccess)
			{
				T.show(GroupDetailActivity.this,"无网络连接，无法访问", Toast.LENGTH_LONG);

			}
			else
			{
				IntentUtil.start_activity(this, FirstTwoCodeActivity.class,
						new BasicNameValuePair("groupId", groupId));
			}
			break;
		case R.id.group_apply_join_btn:
			if(!isSuccess)
			{
				T.show(GroupDetailActivity.this,"无网络连接，无法访问", Toast.LENGTH_LONG);

			}
			else
			{
				// isPass comes from the last successful reply. The chat id is the groupId joined
				// with the FLOCK constant, the same jid whose history GroupManageActivity deletes.
				if (isPass) {
					IntentUtil.startChatActivity(this, groupId
							+ ChatTypeConstants.FLOCK, flockName, ChatTypeConstants.CHATTYPE_GANK, ChatTypeConstants.MESSAGE_TEXT);
				} else {
					// The apply page receives the whole raw reply string, not just the group id.
					IntentUtil.start_activity(this, ApplyJoinActivity.class,
							new BasicNameValuePair("json", json));
				}
			}

			break;
		// These three buttons get this listener only in onAccessComplete, when the reply reports
		// isPass true.
		case R.id.group_act_btn:
			IntentUtil.start_activity(this, GroupActActivity.class,
					new BasicNameValuePair("groupId", groupId));
			break;
		case R.id.group_member_btn:
			IntentUtil.start_activity(this, GroupMemberAllActivity.class,
					new BasicNameValuePair("groupId", groupId));
			break;
		case R.id.group_form_btn:
			IntentUtil.start_activity(this, KCBActivity.class,
					new BasicNameValuePair("groupId", groupId));
			break;
		default:
			break;
		}
	}

	public void Holder() {
		try {
			// A new map is built on each call, so the request always carries the current groupId
			// and stored userId.
			date=new HashMap<String, Object>();
			date.put("flockId", groupId);
			date.put("userId", PreferenceUtils.getPrefString(this,
					"userId", ""));
			// The reply is delivered to onAccessComplete on this activity. The flag argument is
			// null, so the handler does not branch on it.
			NetAccess.requestByPostCache(this,
					"http://api.example/app/flockserver/getFlockById", this, date, null);
		} catch (Exception e) {
			LogUtil.showMessage(this, "访问网络失败");
			e.printStackTrace();
		}
	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		if(object==null)
		{
			isConnectNet=false;
		}
		if (object != null) {
			try {
				// The raw text is stored before parsing, so it stays set even if parsing then
				// throws.
				json = object;
				JSONObject jsonObject = new JSONObject(object);
				isSuccess = jsonObject.getBoolean("success");
				if (isSuccess) {
					JSONObject jo = jsonObject.getJSONObject("date");
					groupUserId = jo.getString("userId");
					// The manage button is shown only when the group's creator id equals the
					// logged-in user id from preferences.
					if (groupUserId.equals(PreferenceUtils.getPrefString(this,
							"userId", ""))) {
						AQ.id(R.id.group_manage_btn).visible();
						AQ.id(R.id.group_manage_btn).clicked(this);
					}

					flockName = jo.getString("flockName");
					Log.i("test", "flockPic->" + jo.getString("flockPic"));
					AQ.id(R.id.group_image_iv).image(
							"" + jo.getString("flockPic"),
							ImageTool.getRoundIO(this));
					AQ.id(R.id.gourp_name_tv).text(flockName);
					AQ.id(R.id.group_creator_tv).text(
							"创建人  " + jo.getString("flockUName"));
					AQ.id(R.id.group_createtime_tv).text(
							"创建时间：" + jo.getString("date"));
					AQ.id(R.id.group_num_tv).text(
							jo.getString("flockPNum") + "人");
					AQ.id(R.id.group_about_tv).text(jo.getString("flockAbout"));

					// GroupInfoEditActvity reads these static fields in its init, so the edit page
					// only shows current values after this reply has been handled.
					GroupInfoEditActvity.flockAbout = jo.getString("flockAbout");
					GroupInfoEditActvity.flockPic = jo.getString("flockPic");
					GroupInfoEditActvity.flockName = flockName;
					// When isPass is true, the join button is relabelled to send a message and the
					// member-only buttons appear. A false value changes nothing here.
					isPass = jo.getBoolean("isPass");
					if (isPass) {
						AQ.id(R.id.group_apply_join_btn).text("发送信息");
						AQ.id(R.id.group_act_btn).visible();
						AQ.id(R.id.group_member_btn).visible();
						AQ.id(R.id.group_form_btn).visible();

						// 为按钮设置监听
						AQ.id(R.id.group_act_btn).clicked(this);
						AQ.id(R.id.group_member_btn).clicked(this);
						AQ.id(R.id.group_form_btn).clicked(this);
					}

				} else {
					// When the server reports failure, its own message is shown and the page keeps
					// its previous content.
					LogUtil.showMessage(this, jsonObject.getString("message"));
				}
			} catch (JSONException e) {
				Log.e("JSON", e.getMessage());
				LogUtil.showMessage(this, "数据加载失败");
			}

		}else {
			LogUtil.showMessage(this, "访问网络失败");
		}
	}

}
