/*
 * Lists the group members who can receive ownership and hands the tapped one to
 * GroupOwnerActivity. onCreate loads the signed-in user id and requests the group's members by
 * flockId. The reply keeps only entries with userType "3" or "4" that are not the user, and gives
 * them to the adapter. The filtered array is kept so that a tap position indexes the same entries
 * the list shows.
 */
package com.lordevex.wx.attention.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.wx.adapter.GroupToWhoAdapter;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.L;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.T;
import com.wx.app.BaseLifeActivity;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * 群主转让
 * 
 * 
 */
public class GroupToWhoActivity extends BaseLifeActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, NetAccess.NetAccessListener {
	private AQuery aq;
	private GroupToWhoAdapter adapter;
	/**
	 * The filtered member array; its indexes match the adapter's rows, and onItemClick relies on
	 * that.
	 */
	private JSONArray data;
	private String mUserid;
	private String groupId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitys_group_to_who_listview);

		init();

		mUserid = PreferenceUtils.getPrefString(this, "userId", "");
		
		groupId = getIntent().getStringExtra("groupId");
		
		Map<String, Object> params=new HashMap<String, Object>();
		params.put("flockId", groupId);
		
		NetAccess.requestByGet(this, "http://campus.example/weixiaobao/fuserserver/getPassFUser", this, params);
	}

	
	private void init() {
		aq = new AQuery(this);
		
		aq.id(R.id.reback_btn).clicked(this);
		adapter = new GroupToWhoAdapter(this);
		aq.id(R.id.test_listview).adapter(adapter).itemClicked(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;
		default:
			break;
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The member goes through GroupOwnerActivity's static field; only groupId travels in the
		// intent.
		GroupOwnerActivity.data = data.getJSONObject(position);
		IntentUtil.start_activity(this, GroupOwnerActivity.class, new BasicNameValuePair("groupId", groupId));
	}


	@Override
	public void onAccessComplete(String url, String results, AjaxStatus status,
			String type) {
		if (results == null) {
			T.showShort(this, "访问网络失败");
			return;
		}
		JSONObject json = JSON.parseObject(results);
		if(json.getBooleanValue("success")){
			data = json.getJSONArray("date");
			// Entries are removed in place. After data.remove(i), i steps back so the element that
			// shifted into slot i is examined on the next pass. Example: with three entries where
			// the first has userType "2", that entry is removed and i becomes -1. The guard skips
			// the id check, and the loop resumes at index 0 with the former second entry.
			for(int i = 0; i < data.size(); i++){
				String userType = data.getJSONObject(i).getString("userType");
				L.i(i + ":->" + userType);
				if(!userType.equals("4") && !userType.equals("3")){
					L.i("before:->" + data.size());
					data.remove(i);
					i --;
        			L.i("after:->" + data.size());
				}
        		if(i >= 0){
        			String userId = data.getJSONObject(i).getString("userId");
        			// Removes the signed-in user's own entry so they cannot pick themselves as the
        			// new owner.
        			if(mUserid.equals(userId)){
        				data.remove(i);
        				i --;
        			}
        		}
        	}
        			
			L.i(data.toJSONString());
			// The adapter gets the filtered array after every entry has been checked.
			adapter.addData(data);
		}else{
			T.showShort(this, json.getString("message"));
		}
	}
}
