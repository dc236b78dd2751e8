/*
 * Shows the profile screen of one push account, identified by the "onzt" intent extra, and lets
 * the user follow it, unfollow it or open a chat with it. init reads the intent extras and stored
 * credentials, decides whether the account belongs to the user's own school, and then calls
 * HolderOnzt to post a cached request tagged "get". onAccessComplete branches on the tag passed
 * with each request. A "get" reply fills the views, writes jid, name and picture into the local
 * onzt table and sets attentionFlag. An "attention" reply, from HolderAttentionOnzt, inverts
 * attentionFlag and swaps the follow and unfollow buttons.
 */
package com.lordevex.wx.attention.activity;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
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
import com.wx.app.BaseLifeActivity;
import com.wx.db.MydbHelp;
import com.wx.smack.ChatTypeConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * 推送一次资料
 * 
 *
 */
@SuppressWarnings("deprecation")
public class TrainInfoActivity extends BaseLifeActivity implements View.OnClickListener,NetAccess.NetAccessListener{

	/**
	 * Bound to this activity; used to look up views, set their text and visibility, and register
	 * this class as their click listener.
	 */
	private AQuery trainAQ;
	/**
	 * Request parameter map, rebuilt before every request.
	 */
	private Map<String, Object> date;
	private String data;
	/**
	 * "1" means the account is treated as the user's own school, which hides the follow button and
	 * shows the send button.
	 */
	private String isBen = "0";
	private String userId;
	private String token;
	private String prejid;		//获取本推送一次的jid，再拼接@onzt
	/**
	 * Whether the user follows the account; set from the "get" reply and inverted after each
	 * successful "attention" reply.
	 */
	private boolean attentionFlag = false;
	/**
	 * onztName and pic are passed to the chat screen; they hold real values only after a
	 * successful "get" reply.
	 */
	private String onztName;
	private String pic = "";
	private String titleString;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_info);
		init();
	}
	
	/**
	 * prejid must be read before the school comparison, and HolderOnzt runs last so that its
	 * request carries userId, token and prejid.
	 */
	private void init() {
		trainAQ = new AQuery(this);
		trainAQ.id(R.id.login_reback_btn).clicked(this);
		trainAQ.id(R.id.info_message_send_btn).clicked(this);
		trainAQ.id(R.id.show_about).clicked(this);
		titleString = getIntent().getStringExtra("from");
		if (titleString != null) {
			trainAQ.id(R.id.navigation_title_tv).text(titleString + "资料");
		}
		userId = PreferenceUtils.getPrefString(this, "userId","");
		token = PreferenceUtils.getPrefString(this, "accessToken","");
		trainAQ.id(R.id.group_act_btn).clicked(this);
		trainAQ.id(R.id.group_apply_join_btn).clicked(this);
		// The "onzt" extra must be present, because prejid.equals is called below without a null
		// check.
		prejid = getIntent().getStringExtra("onzt");
		String id = getString(R.string.schoolid);
		isBen = getIntent().getStringExtra("isBen");
		if (isBen == null) {
			isBen = "0";
		}
		/* 判断是否是本校推送，是则显示；不是，则根据是否关注而显示相应按钮 */
		if (prejid.equals(id)) {
			isBen = "1";
		}

		// The "get" reply later sets these buttons from attentionFlag without looking at isBen, so
		// this layout can be replaced once the reply arrives.
		if (isBen.equals("1")) {
			trainAQ.id(R.id.group_apply_join_btn).gone();
			trainAQ.id(R.id.info_message_send_btn).visible();
		}
		HolderOnzt();
	}

	private String getString(String string) {
		return null;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		/* 返回按钮 */
		case R.id.login_reback_btn:
			finish();
			break;
		/* 发送按钮 */
		case R.id.info_message_send_btn:
			// The chat address is prejid + "@onzt" + HOST; the name and picture come from the last
			// "get" reply.
			IntentUtil.startChatActivity(TrainInfoActivity.this, prejid
					+ "@onzt" + ChatTypeConstants.HOST, onztName, pic, ChatTypeConstants.CHATTYPE_ONZT,
					ChatTypeConstants.MESSAGE_TEXT, "0");
			break;
		/* 关注按钮 */
		case R.id.group_apply_join_btn:
			// The send button changes at once, before the server answers; the follow and unfollow
			// buttons are swapped only in onAccessComplete.
			HolderAttentionOnzt(true);
			trainAQ.id(R.id.info_message_send_btn).visibility(View.VISIBLE);
			break;
		/* 取消关注 */
		case R.id.group_act_btn:
			HolderAttentionOnzt(false);
			trainAQ.id(R.id.info_message_send_btn).visibility(View.GONE);
			break;
		case R.id.show_about:
			// The dialog shows the current text of the about view, which the "get" reply fills
			// from "onztAbout".
			Dialog dialog = DialogUtil.getMyDialog(this, trainAQ.id(R.id.train_about_tv).getText().toString(),"学校简介");
			dialog.show();
			break;
		}
	}
	
	/**
	 * 获取推送一次信息
	 */
	public void HolderOnzt(){
		// The "get" tag comes back as the flag in onAccessComplete, which selects the branch that
		// fills the screen; an exception while sending shows a toast.
		try {
			/* request data*/
			date = new HashMap<>();
			date.put("userId", userId);
			date.put("onztId", prejid);
			date.put("accessToken", token);
			NetAccess.requestByPostCache(this, "http://api.example/weixiaobao/onztserver/getOnzt", this, date, "get");
		} catch (Exception e) {
			LogUtil.showMessage(TrainInfoActivity.this, "访问网络失败");
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * 关注OR取消关注
	 */
	public void HolderAttentionOnzt(Boolean attention){
		// The request is sent only when a wifi or mobile connection exists; otherwise nothing
		// happens and no message is shown.
		try {
			/* check network */
			if (NetWorkHelper.isWifiandMobileNet(this)) {

				/* request data*/
				date = new HashMap<>();
				date.put("userId", userId);
				date.put("accessToken", token);
				date.put("onztId", getIntent().getStringExtra("onzt"));
				// true follows the account, false unfollows it; the reply is handled under the
				// "attention" tag.
				date.put("isAttention", attention);
				NetAccess.requestByPost(this, "http://api.example/weixiaobao/onztserver/attentionOnzt", this, date,
						null, "attention");
				
			}
		} catch (Exception e) {
			LogUtil.showMessage(TrainInfoActivity.this, "访问网络失败");
			e.printStackTrace();
		}
	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status, String flag) {
		if (flag.equals("get")) {
			if (object != null) {
				JSONObject jsonObject = JSONObject.parseObject(object);
				boolean isSuccess = jsonObject.getBoolean("success");
				if (isSuccess) {
					Log.e("tran", object);
					// The payload is a JSON string nested under "date" and is parsed a second
					// time; inside it, "date" is the creation time.
					data = jsonObject.getString("date");
					
					JSONObject json = JSONObject.parseObject(data);
					onztName = json.getString("onztName");
					pic = json.getString("onztPic");
					trainAQ.id(R.id.gourp_name_tv).text(onztName);
					trainAQ.id(R.id.train_create_time_tv).text("创建时间：" + json.getString("date"));
					trainAQ.id(R.id.train_number_tv).text(json.getString("teaNum") + "人");
					trainAQ.id(R.id.train_about_tv).text(json.getString("onztAbout"));
					// AQuery caches the image in memory and on file and downsamples it to a width
					// of 60 pixels.
					trainAQ.id(R.id.group_image_iv).image(""+pic,true,true,60,-2);
					// Boolean.valueOf yields true only for the text "true" (any case); null or any
					// other value gives false.
					attentionFlag = Boolean.valueOf(json.getString("attentionFlag"));
					/* 插入到数据库 */
					MydbHelp dbhelp = new MydbHelp(this);
					SQLiteDatabase userDB = dbhelp.getWritableDatabase();
					// REPLACE INTO replaces a row that collides on a unique key and inserts
					// otherwise; the database is closed right after the write.
					String sql = "REPLACE INTO onzt (jid,name,pic) VALUES (?,?,?)";
					L.i("sql", sql);
					userDB.execSQL(sql, new Object[] { prejid + ChatTypeConstants.ONZT,
							json.getString("onztName"), json.getString("onztPic") });
					userDB.close();
					dbhelp.close();
					if (attentionFlag) {
						trainAQ.id(R.id.info_message_send_btn).visibility(View.VISIBLE);
						trainAQ.id(R.id.group_act_btn).visible();
						trainAQ.id(R.id.group_apply_join_btn).gone();
					} else {
						trainAQ.id(R.id.info_message_send_btn).visibility(View.GONE);
						trainAQ.id(R.id.group_apply_join_btn).visible();
						trainAQ.id(R.id.group_act_btn).gone();
					}
				}else{
					LogUtil.showMessage(TrainInfoActivity.this, jsonObject.getString("message"));
				}
			}else {
				LogUtil.showMessage(TrainInfoActivity.this, "访问网络失败");
			}
		}
		// The flag is inverted locally instead of being read from the reply. Example: with
		// attentionFlag false, a successful follow sets it to true and shows the unfollow button.
		if (flag.equals("attention")) {
			if (object != null) {
				JSONObject jsonObject = JSONObject.parseObject(object);
				boolean isSuccess = jsonObject.getBoolean("success");
				if (isSuccess) {
					data = jsonObject.getString("date");
					if (attentionFlag) {
						attentionFlag = !attentionFlag;
						trainAQ.id(R.id.group_apply_join_btn).visible();
						trainAQ.id(R.id.group_act_btn).gone();
					} else {
						attentionFlag = !attentionFlag;
						trainAQ.id(R.id.group_act_btn).visible();
						trainAQ.id(R.id.group_apply_join_btn).gone();
					}			
				}else{
					LogUtil.showMessage(TrainInfoActivity.this, jsonObject.getString("message"));
				}
			}else {
				LogUtil.showMessage(TrainInfoActivity.this, "访问网络失败");
			}
		}
	}
}
