/*
 * Shows a chat group's details and member grid, loading the group name and member list from the
 * server each time the screen resumes, and lets the user toggle a per-group flag stored in the
 * local database. init() reads the group id from the intent and sends two POST requests. Their
 * replies come back through onAccessComplete, told apart by the flag strings "HolderMember" and
 * "HolderGroupName". The member reply fills the static list, which backs the grid adapter and is
 * indexed by onItemClick; it is also cached in preferences so a failed request can redraw the last
 * good list. Several click targets are wired only once their reply arrives, and the toggle reads
 * and writes the isclose column of the table named "allgroup" plus the current user id.
 */
package com.lordevex.wx.attention.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.wx.adapter.GroupMemberAdapter;
import com.lordevex.wx.main.activiy.UserInfoActivity;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.wx.app.BaseLifeActivity;
import com.wx.db.MydbHelp;
import com.wx.smack.ChatTypeConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMemberActivity  extends  BaseLifeActivity implements View.OnClickListener,
AdapterView.OnItemClickListener, NetAccess.NetAccessListener {
	/**
	 * Holds the most recently created instance; onDestroy clears it only if it still points at
	 * this one, so a newer instance's reference survives when an older one is destroyed.
	 */
	public static Activity me;
	/**
	 * Static member rows, replaced on every member reply; grid positions map straight onto its
	 * indexes because the adapter is built from this same list.
	 */
	private static List<Map<String, Object>> list;
	private AQuery AQ;
	private Map<String,Object> date;
	private String groupId;
	private String userid,groupName;
	private ToggleButton tb;
	private String phone,jid,groupJid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_group_info);
		me=this;
	}
	@Override
	protected void onDestroy() {
		if(me==this)
			me=null;
		super.onDestroy();
	}
	/**
	 * Calling init here rather than in onCreate means every return to the screen re-reads the
	 * intent, resends both requests and re-reads the toggle state from the database.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		init();
		
	}
	private void init() {
		
		AQ=new AQuery(this);
		
		// The full intent id stays in groupJid for database lookups, while groupId keeps only the
		// part before the first '@' for server requests and child screens; for example "abc@xyz"
		// gives groupId "abc".
		groupId = getIntent().getStringExtra("flockid");
		groupJid = groupId;
		userid=PreferenceUtils.getPrefString(this, "userId", "");
		 if(groupId.contains("@"))  
		 {  
			 groupId=groupId.split("@")[0];  
		 } 
		 // Both requests reuse the date field, but each method builds a fresh map before sending,
		 // so neither overwrites the other's parameters.
		 HolderGroupName();
		HolderMember();
		
		
	
		tb = (ToggleButton) findViewById(R.id.togglebutton);
		AQ.id(R.id.login_reback_btn).clicked(this);
		AQ.id(R.id.add_group_btn).clicked(this);
		AQ.id(R.id.group_two_code_relativelayout).clicked(this);
		AQ.id(R.id.group_info_manage_relativelayout).clicked(this);
		AQ.id(R.id.group_act_relativelayout).clicked(this);
		// Sets the toggle from the stored flag before this pass attaches its listener; on later
		// resumes the listener from the previous init is already attached, so this can write the
		// same value back.
		AQ.id(R.id.togglebutton).checked(check(groupJid));
		
		// Stores the toggle state in the group's "isclose" column (checked = 0, unchecked = 1)
		tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				tb.setChecked(isChecked);
				if(isChecked)
				{
					MydbHelp mdb=new MydbHelp(GroupMemberActivity.this);
					SQLiteDatabase sqldb=mdb.getWritableDatabase();
					ContentValues cv=new ContentValues();
					cv.put("isclose", 0);
					// Updates only rows whose jid equals the full groupJid; if no row exists
					// nothing is written, and check keeps reporting the toggle as checked.
					sqldb.update("allgroup"+userid, cv, "jid=?", new String[]{groupJid});
					sqldb.close();
					mdb.close();
				}
				else
				{
					MydbHelp mdb=new MydbHelp(GroupMemberActivity.this);
					SQLiteDatabase sqldb=mdb.getWritableDatabase();
					ContentValues cv=new ContentValues();
					cv.put("isclose", 1);
					sqldb.update("allgroup"+userid, cv, "jid=?", new String[]{groupJid});
					sqldb.close();
					mdb.close();
				}
				
			}
			
		});
	}
	/**
	 * Reads the group's isclose value: 1 gives false (unchecked), any other value gives true, and
	 * a missing row also gives true, so the toggle defaults to checked. The cursor, database and
	 * helper are closed on both branches before returning.
	 */
	private boolean check(String str)
	{
		boolean b;
		MydbHelp mdb=new MydbHelp(this);
		SQLiteDatabase sqldb=mdb.getWritableDatabase();
		Cursor c=sqldb.query("allgroup"+userid, new String[]{"isclose"}, "jid=?", new String[]{str}, null, null, null);
		if(c.moveToFirst())
		{
			int d=c.getInt(0);
			c.close();
			sqldb.close();
			mdb.close();
			if(d==1)
			{
				b=false;
			}
			else
			{
				b=true;
			}
		}
		else
		{
			c.close();
			sqldb.close();
			mdb.close();
			b=true;
		}
		return b;
	}

	/**
	 * Routes clicks to child screens, each receiving groupId without its '@' suffix. The manage,
	 * all-members and group-card targets are registered only in onAccessComplete, so they do
	 * nothing until the matching reply has been handled.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_reback_btn:
			finish();
			break;
			
		case R.id.group_manage_btn:
			IntentUtil.start_activity(GroupMemberActivity.this, GroupManageActivity.class, new BasicNameValuePair("groupId", groupId));
			break;
		case R.id.look_over_all_member_btn:
			IntentUtil.start_activity(GroupMemberActivity.this,GroupMemberAllActivity.class, new BasicNameValuePair("groupId", groupId));
			break;
		case R.id.group_card_relativelayout:
			IntentUtil.start_activity(GroupMemberActivity.this,GroupCardActivity.class, new BasicNameValuePair("groupId", groupId));
			break;
		case R.id.group_two_code_relativelayout:
			IntentUtil.start_activity(GroupMemberActivity.this, FirstTwoCodeActivity.class, new BasicNameValuePair("groupId", groupId));
			
			break;
		case R.id.group_act_relativelayout:
			IntentUtil.start_activity(GroupMemberActivity.this, GroupActActivity.class, new BasicNameValuePair("groupId", groupId));
			
			break;
			
		case R.id.group_info_manage_relativelayout:
			IntentUtil.start_activity(GroupMemberActivity.this, KCBActivity.class, new BasicNameValuePair("groupId", groupId));
			break;
			

		default:
			break;
		}
	}

	/**
	 * Opens the user's own profile when the tapped row is the current user; otherwise reads the
	 * row's phone, fuserId and jid and opens the member detail screen together with the group
	 * name.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent,final View view,final int position, long id) {
		String userid=PreferenceUtils.getPrefString(this, "userId", "");
		String cuserid=list.get(position).get("userId").toString();
		
		if(userid.equals(cuserid)){
			Intent intent=new Intent(this,UserInfoActivity.class);
			startActivity(intent);
		}else{
			String fuserId="";
			try {
				// jid is the phone number joined to ChatTypeConstants.SOLO with '@'. If a lookup
				// throws, fuserId stays empty while phone and jid keep the values an earlier tap
				// left in these fields.
				jid=list.get(position).get("phoneNo").toString()+"@"+ChatTypeConstants.SOLO;
				 Log.i("test",jid+" GroupMemberActivity");
				 fuserId=list.get(position).get("fuserId").toString();
				phone=list.get(position).get("phoneNo").toString();
			} catch (Exception e) {
				Log.e("test", "wrong!!!GroupMemberActivity"+e.getMessage());
			}
			
			// groupName stays null until the HolderGroupName reply has been handled.
			IntentUtil.start_activity(GroupMemberActivity.this, MemberInfoActvity.class, new BasicNameValuePair("phoneNo", phone),
					new BasicNameValuePair("fuserId", fuserId),
					new BasicNameValuePair("jid", jid),
					new BasicNameValuePair("groupName", groupName));
		}
		
	}
	/**
	 * Requests up to 1000 members of the group; the reply reaches onAccessComplete with flag
	 * "HolderMember", and an exception while sending only shows a message.
	 */
	public void HolderMember() {
	try {
		date = new HashMap<String, Object>();
		date.put("flockId", groupId);
		
		date.put("pageSize", 1000);
		
			NetAccess.requestByPostCache(GroupMemberActivity.this,
				"http://api.example/weixiaobao/fuserserver/getPassFUser", GroupMemberActivity.this, date,
				"HolderMember");
	} catch (Exception e) {
		LogUtil.showMessage(this, "访问网络失败");
		e.printStackTrace();
	}
}
	
public void HolderSchoolName() {
	try {
		date = new HashMap<String, Object>();
		date.put("schoolId", PreferenceUtils.getPrefString(this, "userId", ""));	
			NetAccess.requestByPostCache(GroupMemberActivity.this,
				"http://api.example/weixiaobao/schoolserver/getSchool?schoolId=", GroupMemberActivity.this, date,
				"HolderSchoolName");
	} catch (Exception e) {
		LogUtil.showMessage(this, "访问网络失败");
		e.printStackTrace();
	}
}

/**
 * Requests the group's details for the current user; the reply arrives with flag "HolderGroupName"
 * and supplies groupName.
 */
public void HolderGroupName() {
	try {
		date = new HashMap<String, Object>();
		date.put("flockId", groupId);
		date.put("userId", PreferenceUtils.getPrefString(this, "userId", ""));	

			NetAccess.requestByPostCache(GroupMemberActivity.this,
				"http://api.example/weixiaobao/flockserver/getFlockById", GroupMemberActivity.this, date,
				"HolderGroupName");
	} catch (Exception e) {
		LogUtil.showMessage(this, "访问网络失败");
		e.printStackTrace();
	}
}
/**
 * Handles both replies by flag. A null body counts as a network failure: for members it falls back
 * to the cached copy, and for the group name it only shows a message.
 */
@Override
public void onAccessComplete(String url, String object, AjaxStatus status,
		String flag) {
	Log.i("test", "flag:"+flag+" object: "+object);
	if (flag.equals("HolderMember")) {
		
		if (object != null) {
		try {
			JSONObject jsonObject = new JSONObject(object);
			if (jsonObject.getBoolean("success")) {
				// Only successful replies are cached, under a key per group, so the fallback
				// branch redraws the last good member list.
				PreferenceUtils.setPrefString(this, "HolderMember" + groupId, object);
				
				list =  new ArrayList<Map<String, Object>>();
				
	
					list.clear();
					
					
					JSONArray jsonArray = jsonObject.getJSONArray("date");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jo = jsonArray.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("phoneNo", jo.getString("phoneNo"));
						map.put("userId",jo.getString("userId"));
						map.put("fuserId",jo.getString("fuserId"));
						map.put("userFName",jo.getString("userFName"));
						map.put("userPic",jo.getString("userPic"));
						
						
						
						list.add(map);
					}
					GroupMemberAdapter gm_adapter = new GroupMemberAdapter(
						this, list);
					
					
				AQ.id(R.id.gridview).adapter(gm_adapter)
						.itemClicked(this);
				
				AQ.id(R.id.look_over_all_member_btn)
						.clicked(this);
				AQ.id(R.id.group_num_tv).text("("+list.size()+")");
				// The manage button is shown only when the first member returned is the current
				// user, and an empty list never shows it.
				if(!list.isEmpty() && userid.equals(list.get(0).get("userId"))){
					AQ.id(R.id.group_manage_btn).visible();
					AQ.id(R.id.group_manage_btn).clicked(this);
				}
					
			} else{
			LogUtil.showMessage(this,jsonObject.getString("message"));}
		} catch (JSONException e) {
			Log.e("JSON", e.getMessage());
			LogUtil.showMessage(this, "数据加载失败");
			}
		}else {object=PreferenceUtils.getPrefString(this, "HolderMember" + groupId, "");
			list =  new ArrayList<Map<String, Object>>();
			try {
				JSONObject jsonObject = new JSONObject(object);
			
			
			JSONArray jsonArray = jsonObject.getJSONArray("date");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jo = jsonArray.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("phoneNo", jo.getString("phoneNo"));
				map.put("userId",jo.getString("userId"));
				map.put("fuserId",jo.getString("fuserId"));
				map.put("userFName",jo.getString("userFName"));
				map.put("userPic",jo.getString("userPic"));
				
				
				
				list.add(map);
			}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			GroupMemberAdapter gm_adapter = new GroupMemberAdapter(
					this, list);
			if(!list.isEmpty() && userid.equals(list.get(0).get("userId"))){
				AQ.id(R.id.group_manage_btn).visible();
				AQ.id(R.id.group_manage_btn).clicked(this);
			}
			AQ.id(R.id.gridview).adapter(gm_adapter)
			.itemClicked(this);
			
			AQ.id(R.id.look_over_all_member_btn)
					.clicked(this);
			AQ.id(R.id.group_num_tv).text("("+list.size()+")");
			LogUtil.showMessage(this, "访问网络失败");
		}
	}
	// Stores the group name for onItemClick and only then enables the group-card click.
	if (flag.equals("HolderGroupName")) {
		if (object != null) {
			try {
				JSONObject jsonObject = new JSONObject(object);
				if (jsonObject.getBoolean("success")) {
					
					
					JSONObject jj = jsonObject.getJSONObject("date");
					
						
						groupName = jj.getString("flockName");
									AQ.id(R.id.group_cardname_tv).text(groupName);
									AQ.id(R.id.group_card_relativelayout).clicked(this);
						
				} else
					LogUtil.showMessage(this,jsonObject.getString("message"));
			} catch (JSONException e) {
				Log.e("JSON", e.getMessage());
				LogUtil.showMessage(this, "数据加载失败");
			}
		}else {
			LogUtil.showMessage(this, "访问网络失败");
		}
	}
}

}
