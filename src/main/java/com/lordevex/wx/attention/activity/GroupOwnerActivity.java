/*
 * Confirms handing group ownership to the member chosen in GroupToWhoActivity, which passes that
 * member through the static data field, not the intent. onCreate shows the stored picture and
 * name, then requests the member's full info with tag "1" to fill name2 and classname. Pressing
 * sure sends the group id, the signed-in user id and the member's fuserId with tag "2". On success
 * the local table for this group is dropped and the app returns to MainActivity.
 */
package com.lordevex.wx.attention.activity;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.wx.main.activiy.MainActivity;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.T;
import com.wx.app.BaseLifeActivity;
import com.wx.db.MydbHelp;

import java.util.HashMap;
import java.util.Map;

/**
 * 群主转让
 * 
 * 
 */
public class GroupOwnerActivity extends BaseLifeActivity implements View.OnClickListener, NetAccess.NetAccessListener{
	private AQuery ownerAQ;
	private String groupId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_to_member_info);
		
		init();
		
		groupId = getIntent().getStringExtra("groupId");
		
		// data is null if the screen opens without a selection; then no lookup is made and the
		// views stay empty.
		if(data != null){
			Map<String, Object> params=new HashMap<String, Object>();
			params.put("fuserId", data.getString("fuserId"));
			NetAccess.requestByGet(this, "http://campus.example/weixiaobao/fuserserver/getFUserInfo", this, params, null, "1");
			ownerAQ.id(R.id.img).image(data.getString("userPic")+"");
			ownerAQ.id(R.id.name).text(data.getString("userFName"));
		}
	}
	private void init() {
		ownerAQ = new AQuery(this);
		ownerAQ.id(R.id.reback_btn).clicked(this);
		ownerAQ.id(R.id.sure).clicked(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;
		case R.id.sure:
			// Without a selected member the transfer request cannot be built, so the screen shows
			// a toast and closes.
			if(data == null){
				T.showShort(this, "请重新选择群成员");
				finish();
				break;
			}
			Map<String, Object> params=new HashMap<String, Object>();
			params.put("flockId", groupId);
			
			params.put("userId", PreferenceUtils.getPrefString(this,
        			"userId", ""));
			params.put("tagerFUserId", data.getString("fuserId"));
			
			NetAccess.requestByGet(this, "http://campus.example/weixiaobao/flockserver/makeToOther", this, params, null, "2");
			break;
		default:
			break;
		}
	}
	@Override
	public void onAccessComplete(String url, String results, AjaxStatus status,
			String type) {
		if (results == null) {
			T.showShort(this, "访问网络失败");
			return;
		}
		JSONObject json = JSON.parseObject(results);
		// Tag "1" is the info lookup; tag "2" is the ownership transfer.
		if(type.equals("1")){//补全信息
			if(json.getBooleanValue("success")){
				JSONObject data = json.getJSONObject("date");
				ownerAQ.id(R.id.name2).text(data.getString("userName"));
				ownerAQ.id(R.id.classname).text(data.getString("className"));
			}else{
				T.showShort(this, json.getString("message"));
			}
			
		}
		if(type.equals("2")){
			if(json.getBooleanValue("success")){
				T.showShort(this, "转让成功");
				//删除本地群聊
				MydbHelp dbhelp=new MydbHelp(this); 
				SQLiteDatabase userDB=dbhelp.getWritableDatabase(); 
				// The table name is "group" followed by groupId, then quoted; for example, groupId
				// 12 gives "group12".
				String sql="DROP TABLE IF EXISTS " + quoteIdentifier("group" + groupId);
				userDB.execSQL(sql);
				userDB.close();
				dbhelp.close();
				
				// After a transfer the screen goes to MainActivity rather than back to the member
				// list.
				IntentUtil.start_activity(this, MainActivity.class);
				finish();
			}else{
				T.showShort(this, json.getString("message"));
			}
		}
	}
	
	/**
	 * GroupToWhoActivity.onItemClick sets this just before starting the screen. Because it is
	 * static, it stays set after the screen closes.
	 */
	public static JSONObject data;

	/**
	 * Wraps the name in double quotes and doubles any inner quote, so a"b becomes "a""b", which
	 * SQLite reads as one identifier.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
