/*
 * Lists every member of a group with their type and shows the group's picture, name, creator and
 * creation time. Both requests are sent on every resume, and their replies are told apart in
 * onAccessComplete by the flags "HolderMember" and "HolderGroup". While building the member list
 * it also records the current user's own userType. onItemClick forwards that value so the detail
 * screen gets the viewer's type.
 */
package com.lordevex.wx.attention.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.wx.adapter.GroupMemberAllAdapter;
import com.lordevex.wx.main.activiy.UserInfoActivity;
import com.lordevex.wx.utils.ImageTool;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.wx.app.BaseLifeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMemberAllActivity extends BaseLifeActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, NetAccess.NetAccessListener {
	
	private List<Map<String, Object>> list = null;
	private AQuery AQ;
	private Map<String,Object> date;
	public String groupId;
	private String MyUserid;
	/**
	 * Defaults to "1" and is overwritten only if a member reply contains the current user's
	 * userId.
	 */
	private String myUserType = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_member_all);
		init();
	}

	private void init() {
		AQ=new AQuery(this);
		groupId = getIntent().getStringExtra("groupId");
		MyUserid = PreferenceUtils.getPrefString(this,"userId", "");
		AQ.id(R.id.login_reback_btn).clicked(this);
	}
	/**
	 * Sending the requests here instead of in onCreate refreshes both the list and the header each
	 * time the screen returns to the front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		HolderMember();
		HolderGroup();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_reback_btn:
			finish();
			break;
			

		default:
			break;
		}
	}

	/**
	 * Tapping the current user opens their own profile. Tapping anyone else opens the detail
	 * screen with that member's ids and name plus groupId and myUserType, which keeps its default
	 * until a member reply has matched the current user.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent,final View view,final int position, long id) {
		String userid=PreferenceUtils.getPrefString(this, "userId", "");
		String cuserid=list.get(position).get("userId").toString();
		
		if(userid.equals(cuserid)){
			Intent intent=new Intent(this,UserInfoActivity.class);
			startActivity(intent);
		}else{
			IntentUtil.start_activity(GroupMemberAllActivity.this, GroupMemberInfoActivity.class, 
				new BasicNameValuePair("fuserId", list.get(position).get("fuserId").toString()),
				new BasicNameValuePair("userType", myUserType),
				new BasicNameValuePair("groupId", groupId),
				new BasicNameValuePair("userFName",list.get(position).get("userFName").toString()),
				new BasicNameValuePair("userId",list.get(position).get("userId").toString()));
		}
		
	}
	

/**
 * Asks for up to 1000 members of the group; an exception while sending hides the list.
 */
public void HolderMember() {
	try {
		date = new HashMap<String, Object>();
		date.put("flockId", groupId);
		
		date.put("pageSize", 1000);
		
			NetAccess.requestByPostCache(GroupMemberAllActivity.this,
				"http://api.example/weixiaobao/fuserserver/getPassFUser", GroupMemberAllActivity.this, date,
				"HolderMember");
	} catch (Exception e) {
		AQ.id(R.id.test_listview).visibility(View.INVISIBLE);
		e.printStackTrace();
	}
}
public void HolderGroup() {
	try {
		date = new HashMap<String, Object>();
		date.put("flockId", groupId);
		date.put("userId", PreferenceUtils.getPrefString(this, "userId", ""));	
			NetAccess.requestByPostCache(GroupMemberAllActivity.this,
				"http://api.example/weixiaobao/flockserver/getFlockById", GroupMemberAllActivity.this, date,
				"HolderGroup");
	} catch (Exception e) {
		LogUtil.showMessage(this, "访问网络失败");
		e.printStackTrace();
	}
}
@Override
public void onAccessComplete(String url, String object, AjaxStatus status,
		String flag) {
	// On success the list and adapter are replaced. A false success flag, a JSON error or a null
	// body instead hides the list view and shows a message, leaving the previous list in place for
	// item clicks.
	if (flag.equals("HolderMember")) {
		
		if (object != null) {
		try {
			JSONObject jsonObject = new JSONObject(object);
			if (jsonObject.getBoolean("success")) {
				
				
				list =  new ArrayList<Map<String, Object>>();
				
					JSONArray jsonArray = jsonObject.getJSONArray("date");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jo = jsonArray.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("userFName", jo.getString("userFName"));
						
						
						
						map.put("userType", jo.getString("userType"));
						map.put("userId",jo.getString("userId"));
						map.put("fuserId",jo.getString("fuserId"));
						map.put("userPic",jo.getString("userPic"));
						// Compares each row's userId with the stored user id to capture the
						// viewer's own userType; if several rows match, the last one wins.
						if(jo.getString("userId").equals(MyUserid)){
							myUserType = jo.getString("userType");
						}
						list.add(map);
					}
					GroupMemberAllAdapter gm_adapter = new GroupMemberAllAdapter(
						this, list);
					
				AQ.id(R.id.test_listview).adapter(gm_adapter)
						.itemClicked(this);
					
			} else{
				AQ.id(R.id.test_listview).visibility(View.INVISIBLE);
			LogUtil.showMessage(this, "没有群成员");}
		} catch (JSONException e) {
			AQ.id(R.id.test_listview).visibility(View.INVISIBLE);
			Log.e("JSON", e.getMessage());
			LogUtil.showMessage(this, "数据加载失败");
			}
		}else {
			AQ.id(R.id.test_listview).visibility(View.INVISIBLE);
			LogUtil.showMessage(this, "访问网络失败");
		}
	}
	// Fills the header views from the reply's "date" object, loading the picture with the
	// rounded-image option from ImageTool.getRoundIO.
	if (flag.equals("HolderGroup")) {
		if (object != null) {
			try {
				JSONObject jsonObject = new JSONObject(object);
				if (jsonObject.getBoolean("success")) {
					
					JSONObject jj = jsonObject.getJSONObject("date");
								String img = jj.getString("flockPic");								
								AQ.id(R.id.group_image_iv).image(""+img,ImageTool.getRoundIO(this));
									AQ.id(R.id.gourp_name_tv).text(jj.getString("flockName"));
									AQ.id(R.id.group_creator_tv).text("群主："+jj.getString("flockUName"));
									AQ.id(R.id.group_createtime_tv).text("创建时间："+jj.getString("date"));
									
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
