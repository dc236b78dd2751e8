/*
 * Shows the profile of a school or an "onzt" organization and lets the user follow or unfollow it
 * or open a chat with it. init reads intent extras and preferences to pick the target id. It also
 * decides whether the target is the user's own (isBen "1") and whether it is a school or an onzt.
 * Holder then sends a cached GET tagged "get". onAccessComplete handles both the "get" profile
 * reply and the "attention" follow reply: it fills the views, stores prejid, schoolName and pic
 * for the chat button, and keeps attentionFlag, which onClick reads to choose follow or unfollow.
 * prejid stays null until a "get" reply succeeds, so the chat address depends on that reply having
 * arrived.
 */
package com.lordevex.wx.message.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.network.NetWorkHelper;
import com.lordevex.wx.utils.DialogUtil;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.L;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.view.RoundAngleImageView;
import com.wx.app.BaseLifeActivity;
import com.wx.smack.ChatTypeConstants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 描述：学校详细信息
 * 
 */
@SuppressWarnings("unused")
public class SchoolDetailInfoActivity extends BaseLifeActivity implements
		View.OnClickListener, NetAccess.NetAccessListener {
	/**
	 * Own school id from the string resources; when the target equals it, the page is treated as
	 * the user's own (isBen "1").
	 */
	private String localId;
	private String userId; // 用户id
	/**
	 * Id of the school or onzt shown: the "schoolId" extra, else the "onzt" extra, else localId.
	 */
	private String intenId;
	private String token;
	private AQuery AQ;
	private Map<String, Object> data = null;
	/**
	 * Mirrors the server's follow state; set from the "get" reply and flipped only after a
	 * successful "attention" reply.
	 */
	private boolean attentionFlag = false;
	/**
	 * "1" means own school: the follow button is hidden and the chat button stays visible.
	 */
	private String isBen = "0";
	private Boolean isComeFromChat = false;
	private String schoolName;
	private String about;
	private String pic = "";
	/**
	 * Id taken from the reply, used as the local part of the chat address.
	 */
	private String prejid;
	/**
	 * Selects the school or onzt endpoint, JSON key names, page title and chat type.
	 */
	boolean isSchool = true;
	JSONObject jsonObject = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_school_info);

		init();
	}

	/**
	 * 方法：初始化
	 */
	private void init() {
		AQ = new AQuery(this);

		isComeFromChat = getIntent().getBooleanExtra("isComeFromChat", false);

		localId = getString(R.string.schoolid);
		intenId = getIntent().getStringExtra("schoolId");
		// 加入onzt判断
		if (getIntent().getStringExtra("onzt") != null) {
			// Any "onzt" extra switches to onzt mode, even when a schoolId is also given; the
			// own-id check below can override this.
			isSchool = false;
		}
		userId = PreferenceUtils.getPrefString(this, "userId", "");
		token = PreferenceUtils.getPrefString(this, "accessToken", "");

		// Example: no "schoolId" and an "onzt" of "5" gives intenId "5"; with neither extra,
		// intenId falls back to localId.
		intenId = getIntent().getStringExtra("schoolId");
		if (intenId == null) {

			intenId = getIntent().getStringExtra("onzt");
			if (intenId == null) {
				intenId = localId;
			}

		}
		AQ.id(R.id.show_about).clicked(this);
		AQ.id(R.id.login_reback_btn).clicked(this);
		AQ.id(R.id.info_message_send_btn).clicked(this);

		isBen = getIntent().getStringExtra("isBen");
		if (isBen == null) {
			isBen = "0";
		}
		// For the own id, isBen is forced to "1" whatever the extra said, and isSchool comes from
		// the resource rather than the "onzt" extra.
		if (intenId.equals(localId)) {
			isBen = "1";
			isSchool = getString(R.string.isschool).equals("1");

		}
		if (isBen.equals("1")) {
			AQ.id(R.id.info_attention_btn).gone();

		} else {
			AQ.id(R.id.info_attention_btn).clicked(this);
		}

		L.e("isSchool:" + isSchool);

		if (isSchool) {

			AQ.id(R.id.title2).text("学校信息");
		} else {
			AQ.id(R.id.title2).text("机构信息");

		}

		// Only starts the request; all profile views are filled later in onAccessComplete.
		Holder();
		RoundAngleImageView ri = (RoundAngleImageView) (AQ
				.id(R.id.SchooleMagese_schoolPic).getView());
		ri.setRound(20, 20);

	}

	private void Holder() {

		// The shared data map is replaced here, and HolderAttentionSchool replaces it again.
		data = new HashMap<String, Object>();
		data.put("userId", userId);
		L.e("intenID:" + intenId);
		L.e("userId:" + userId);

		if (isSchool) {

			data.put("schoolId", intenId);
			// Flag "get" routes the reply to the first branch of onAccessComplete.
			NetAccess
					.requestByGetCache(
							SchoolDetailInfoActivity.this,
							"https://api.campus-server.example/weixiaobao/schoolserver/getSchool",
							SchoolDetailInfoActivity.this, data, "get");
		} else {
			data.put("onztId", intenId);
			NetAccess.requestByGetCache(SchoolDetailInfoActivity.this,
					"https://api.campus-server.example/weixiaobao/onztserver/getOnzt",
					SchoolDetailInfoActivity.this, data, "get");
		}

	}

	/**
	 * Sends the desired new follow state, with the same id under both "schoolId" and "onztId"
	 * whatever isSchool is; attentionFlag is not touched here. Offline, nothing is sent and no
	 * message is shown.
	 */
	public void HolderAttentionSchool(Boolean attention) {

		try {

			if (NetWorkHelper.isWifiandMobileNet(this) == true) {

				data = new HashMap<String, Object>();
				data.put("userId", userId);
				data.put("accessToken", token);
				data.put("schoolId", intenId);
				data.put("onztId", intenId);
				data.put("isAttention", attention);

				NetAccess
						.requestByPost(
								SchoolDetailInfoActivity.this,
								"https://api.campus-server.example/weixiaobao/schoolserver/attentionSchool",
								SchoolDetailInfoActivity.this, data, null,
								"attention");

			}

		} catch (Exception e) {

			LogUtil.showMessage(SchoolDetailInfoActivity.this, "访问网络失败");
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.login_reback_btn:
			finish();
			break;
		case R.id.info_message_send_btn:
			if (isSchool) {

				// Chat address is prejid + "@school" + HOST; e.g. prejid "12" gives "12@school"
				// followed by HOST.
				IntentUtil
						.startChatActivity(
								SchoolDetailInfoActivity.this,
								prejid + "@school" + ChatTypeConstants.HOST,
								schoolName, pic, ChatTypeConstants.CHATTYPE_SCHOOL,
								ChatTypeConstants.MESSAGE_TEXT, "fuserId");
			} else {

				IntentUtil.startChatActivity(SchoolDetailInfoActivity.this,
						prejid + "@onzt" + ChatTypeConstants.HOST, schoolName,
						pic, ChatTypeConstants.CHATTYPE_ONZT, ChatTypeConstants.MESSAGE_TEXT, "fuserId");

			}

			break;
		case R.id.show_about:

			// Shows whatever text the about view holds, which stays at its layout default until a
			// "get" reply fills it.
			Dialog dialog = DialogUtil.getMyDialog(
					SchoolDetailInfoActivity.this,
					AQ.id(R.id.SchooleMagese_schoolAbout).getText().toString(),
					"学校简介");
			dialog.show();
			break;
		// 【加关注】/【取消关注】
		case R.id.info_attention_btn:
			// Requests the opposite of the current state: when following, this asks to unfollow.
			HolderAttentionSchool(attentionFlag ? false : true);
			break;

		}

	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		// A null body counts as a network failure for either flag.
		if (flag.equals("get")) {
			JSONObject jsonObject = null;
			if (object != null) {
				try {
					jsonObject = new JSONObject(object);
					// If "success" is false, the server's "message" is shown. A missing key throws
					// JSONException, whose message is shown, and the views after that point stay
					// unchanged.
					boolean isSuccess = jsonObject.getBoolean("success");
					if (isSuccess) {
						JSONObject jsondate = jsonObject
								.getJSONObject("date");
						if (isSchool) {
							// School and onzt replies use different key names, both inside the
							// "date" object.
							prejid = jsondate.getString("schoolId");

							schoolName = jsondate.getString("schoolName");
							pic = jsondate.getString("schoolPic");
							about = jsondate.getString("schoolAbout");
							AQ.id(R.id.SchooleMagese_teacherNum)
									.text(jsondate.getString("tercherNum")
											+ "人");

						} else {

							prejid = jsondate.getString("onztId");

							schoolName = jsondate.getString("onztName");
							pic = jsondate.getString("onztPic");
							about = jsondate.getString("onztAbout");
							AQ.id(R.id.SchooleMagese_teacherNum)
									.text(jsondate.getString("teaNum") + "人");

						}

						AQ.id(R.id.SchooleMagese_schoolPic)
								.image("" + pic);

						AQ.id(R.id.SchooleMagese_schoolename)
								.text(schoolName);
						AQ.id(R.id.SchooleMagese_date).text("建校日期："
								+ jsondate.getString("date"));

						AQ.id(R.id.SchooleMagese_schoolAbout)
								.text(about);

						AQ.id(R.id.SchooleMagese_principal)
								.text(jsondate.getString("principal"));

						// Parsed from a string: Boolean.valueOf is true only for "true" (case
						// ignored); any other value means not following.
						attentionFlag = Boolean.valueOf(jsondate
								.getString("attentionFlag"));
						// Visibility precedence: coming from chat hides both buttons, then own
						// school, then the follow state decides.
						if (isComeFromChat) {
							AQ.id(R.id.info_attention_btn).gone();
							AQ.id(R.id.info_message_send_btn).gone();
							return;
						}
						if (isBen.equals("1")) {
							AQ.id(R.id.info_attention_btn).gone();
							AQ.id(R.id.info_message_send_btn)
									.visible();
							return;

						}
						if (attentionFlag) {

							AQ.id(R.id.info_attention_btn)
									.background(R.drawable.btn_style_red);
							AQ.id(R.id.info_attention_btn)
									.text("取消关注");
							AQ.id(R.id.info_message_send_btn)
									.visible();
						} else {
							AQ.id(R.id.info_attention_btn)
									.background(R.drawable.btn_style_green);
							AQ.id(R.id.info_attention_btn)
									.text("加关注");

							AQ.id(R.id.info_message_send_btn).gone();
						}
					} else {
						LogUtil.showMessage(SchoolDetailInfoActivity.this,
								jsonObject.getString("message"));
					}

				} catch (JSONException e) {
					Log.e("JSON", e.getMessage());
					LogUtil.showMessage(SchoolDetailInfoActivity.this,
							e.getMessage());
				}
			} else {

				LogUtil.showMessage(SchoolDetailInfoActivity.this, "访问网络失败");
			}
		}

		if (flag.equals("attention")) {
			JSONObject jsonObject = null;
			if (object != null) {
				try {
					jsonObject = new JSONObject(object);
					boolean isSuccess = jsonObject.getBoolean("success");
					if (isSuccess) {
						// Flips the flag and swaps the button. After an unfollow it turns green
						// with "加关注" and chat is hidden; after a follow it turns red and chat is
						// shown.
						if (attentionFlag == true) {

							attentionFlag = attentionFlag == true ? false
									: true;
							AQ.id(R.id.info_attention_btn)
									.background(R.drawable.btn_style_green);
							AQ.id(R.id.info_attention_btn)
									.text("加关注");

							AQ.id(R.id.info_message_send_btn).gone();
						} else {
							attentionFlag = !attentionFlag;
							AQ.id(R.id.info_attention_btn)
									.background(R.drawable.btn_style_red);
							AQ.id(R.id.info_attention_btn)
									.text("取消关注");
							AQ.id(R.id.info_message_send_btn)
									.visible();
						}

					} else {
						LogUtil.showMessage(SchoolDetailInfoActivity.this,
								jsonObject.getString("message"));
					}

				} catch (JSONException e) {
					// A parse failure here is only printed; the user sees no message.
					e.printStackTrace();
				}
			} else {

				LogUtil.showMessage(SchoolDetailInfoActivity.this, "访问网络失败");
			}

		}

	}

}
