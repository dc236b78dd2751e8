/*
 * Shows one group member's profile and lets the user message, call or remove that member. init
 * reads the intent extras and then calls Holder, which posts fuserId with the "nor" tag.
 * onAccessComplete uses that reply to fill the name, class and picture, keep phoneNo and img, and
 * write the contact into the local solo table. The chat and call buttons build on phoneNo, so
 * until the reply arrives they use its empty starting value. Removal posts with the "del" tag, and
 * a successful reply closes the screen.
 */
package com.lordevex.wx.attention.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.L;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.T;
import com.wx.app.BaseLifeActivity;
import com.wx.db.MydbHelp;
import com.wx.smack.ChatTypeConstants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupMemberInfoActivity extends BaseLifeActivity implements View.OnClickListener, NetAccess.NetAccessListener{ 
	private AQuery AQ;
	/**
	 * Request parameters for the profile lookup; Holder creates a new map on every call.
	 */
	private Map<String,Object> date;
	/**
	 * init overwrites this with the "fuserId" extra before Holder runs, so the "1" default is
	 * never sent.
	 */
	private String fuserId = "1";
	private String img;
	private String userId;
	private String userType;

	/**
	 * Set only by the "nor" reply; both the chat jid and the dial URI are built from it.
	 */
	private String phoneNo = "";
	private String MyUserid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_member);
		init();
	}
	private void init() {
		AQ = new AQuery(this);
		fuserId = getIntent().getStringExtra("fuserId");
		userType = getIntent().getStringExtra("userType");
		userId = getIntent().getStringExtra("userId");
		Holder();
		AQ.id(R.id.reback_btn).clicked(this);
		AQ.id(R.id.b1).clicked(this);
		AQ.id(R.id.b2).clicked(this);
		// The remove button stays visible only when the caller passes userType "4".
		if(!userType.equals("4")){
			AQ.id(R.id.b3).gone();
		}
		AQ.id(R.id.userName_tv).text(getIntent().getStringExtra("userFName"));
		AQ.id(R.id.b3).clicked(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;
		case R.id.b1:
			// The jid is phoneNo + "@" + ChatTypeConstants.SOLO, the same form onAccessComplete
			// writes into the solo table, so the chat and the cached contact share that key.
			IntentUtil.startChatActivity(this, phoneNo + "@" + ChatTypeConstants.SOLO, AQ.id(R.id.name_tv).getText().toString(), img, ChatTypeConstants.CHATTYPE_SOLO, ChatTypeConstants.MESSAGE_TEXT, fuserId);
			
			break;
		case R.id.b2:
			Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + phoneNo));
			startActivity(phoneIntent);
			break;
		case R.id.b3:
			 new AlertDialog.Builder(this)
			.setTitle("删除成员")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage("确定删除该成员吗？")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() 
			{
			    @Override
			    public void onClick(DialogInterface dialog, int which) 
			    {
			    	// Compares the signed-in id from preferences with the member's id extra; when
			    	// they match, a toast is shown and no request is sent, so users cannot remove
			    	// themselves.
			    	String userId = PreferenceUtils.getPrefString(GroupMemberInfoActivity.this, "userId","");
        			String targetUserId = getIntent().getStringExtra("userId");
			    	if(userId.equals(targetUserId)){
			    		T.showShort(GroupMemberInfoActivity.this, "亲，不能踢自己哦！");
			    	}else{
			    		Map<String,Object>date=new HashMap<String, Object>();
	        			date.put("userId", userId);
	        			date.put("targetUserId",targetUserId);
		    			date.put("flockId", getIntent().getStringExtra("groupId"));
		    			// The "del" tag routes the reply to the branch that shows a toast and
		    			// finishes the activity.
		    			NetAccess.requestByPost(GroupMemberInfoActivity.this, "http://campus.example/weixiaobao/fuserserver/deleteFUser", GroupMemberInfoActivity.this, date,null,"del");
			    	}
			    }
			})
			.setNegativeButton("取消", null)
			.show();
			
			break;
		default:
			break;
		}
	}
	@SuppressWarnings("unchecked")
	public void Holder(){
		try {
			date=new HashMap<String, Object>();
			date.put("fuserId", fuserId);
			// A cached POST tagged "nor"; this activity is the listener, so the reply lands in
			// onAccessComplete.
			NetAccess.requestByPostCache(this, "http://campus.example/weixiaobao/fuserserver/getFUserInfo", this, date,"nor");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onAccessComplete(String url, String ObjectStr, AjaxStatus status,
			String type) {
		// A null body means the request failed; only a toast is shown.
		if (ObjectStr != null) {
			try {
				JSONObject object = new JSONObject(ObjectStr);
				Boolean success = object.getBoolean("success");
				if (success) {
					// The type tag tells which request this reply answers: "nor" is the profile
					// lookup and "del" is the removal.
					if(type.equals("nor")){
						JSONObject jo=object.getJSONObject("date");
						phoneNo = jo.getString("phoneNo");
						img=jo.getString("userPic");
						if(!img.equals("")&&img!=null){
							AQ.id(R.id.school_icon_iv).image(img+"");
						}
						AQ.id(R.id.name_tv).text(jo.getString("userName")!=null?jo.getString("userName"):"暂无数据");
						AQ.id(R.id.class_tv).text(jo.getString("className")!=null?jo.getString("className"):"暂无数据");
						ContentValues values = new ContentValues();
						String jid=phoneNo +"@" + ChatTypeConstants.SOLO;
						values.put("jid", jid);
						String name=jo.getString("userName");
						values.put("pic", img);
						MydbHelp dbhelp=new MydbHelp(getBaseContext()); 
						SQLiteDatabase userDB=dbhelp.getWritableDatabase(); 
						// SQLite REPLACE inserts the row or replaces any row that conflicts on a
						// unique constraint of solo, so repeat visits refresh the name and picture
						// instead of failing.
						String sql="REPLACE INTO solo (jid,name,pic) VALUES (?,?,?)";
						L.i("sql", sql);
						userDB.execSQL(sql, new Object[]{jid, name, img});
						// A new helper is opened for each reply and closed right after the single
						// write.
						userDB.close();
						dbhelp.close();
					}
					if(type.equals("del")){
						T.showShort(this, "删除成功");
						finish();
					}
				} else {
					LogUtil.showMessage(this, object.getString("message"));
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
