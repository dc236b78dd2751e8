/*
 * Shows the user's saved training courses and lets a long press remove one. init posts accessToken
 * and userId read from preferences, with the flag "get". A long press opens a BlackDialog filled
 * with that row's texts and remembers the row's trainCId. The dialog's del button sends a GET with
 * the flag "cancel". onAccessComplete branches on that flag: a successful cancel closes the dialog
 * and reloads the list. data holds the latest "date" array and is indexed by list position, so it
 * must match what the adapter shows.
 */
package com.lordevex.wx.study.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.network.NetAccess.NetAccessListener;
import com.lordevex.wx.adapter.StudyAdapter;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.T;
import com.lordevex.wx.view.BlackDialog;

import java.util.HashMap;
import java.util.Map;

public class Fragment_collect extends Fragment implements OnItemClickListener , NetAccessListener , OnClickListener{
	
	private View v ;
	private StudyAdapter adapter ;
	private AQuery aq ;
	private String trainCId ;
	private Dialog dialog ;
	private JSONArray data ;
	boolean isLongPressKey = false ;//是否长按
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// v must be set before init(), since AQuery and the adapter are built from it.
		v = inflater.inflate(R.layout.test_listview, null);
		init();
		return v ;
	}
	
	private void init() {
		aq = new AQuery(v);
		adapter = new StudyAdapter(v.getContext());
		aq.id(R.id.test_listview).adapter(adapter).itemClicked(this);
		
		aq.id(R.id.test_listview).getListView().setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The dialog text is read from the row's visible views, not from data, with the
				// start-time label prefix removed.
				AQuery itemAq = new AQuery(view) ;
				String title = itemAq.id(R.id.study_list_title).getText().toString();
				String time = itemAq.id(R.id.study_list_couserstime).getText().toString() ;
				time = time.replace("开课时间：", "");
				String signup = itemAq.id(R.id.study_list_signup).getText().toString() ;
				dialog = BlackDialog.build(getActivity(), title, time, signup, Fragment_collect.this);
				dialog.show();
				
				// This id is what the del button later sends.
				trainCId = data.getJSONObject(position).getString("trainCId");
				
				// Returning true consumes the long press, so the normal item click is not
				// delivered as well.
				return true;
			}
		});
		
		

		Map<String, Object> params = new HashMap<String, Object>();
		// A missing preference is sent as an empty string.
		String aToken = PreferenceUtils.getPrefString(getActivity(), "accessToken", "");
		String userId = PreferenceUtils.getPrefString(getActivity(), "userId", "");
		params.put("accessToken", aToken);
		params.put("userId", userId);
		NetAccess.requestByPost(getActivity(), "http://school-api.example/weixiaobao/traincserver/getUSCTTrainC",this, params ,null ,"get");

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(!isLongPressKey){
			Intent i = new Intent(getActivity(), Pxk_DetailActivity.class );
			// The tapped position indexes data directly, so a tap only works after a successful
			// "get" response.
			i.putExtra("trainCId", data.getJSONObject(position).getString("trainCId"));
			getActivity().startActivity(i);
		}
	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,String flag) {
		if(object==null){
			T.showShort(getActivity(), "访问网络失败");
		}else{
			JSONObject json = JSON.parseObject(object);
			// Both the delete and the list requests report back here, and flag tells them apart.
			if(flag.equals("cancel")){
				if(json.getBooleanValue("success")){
					T.showShort(getActivity(), "取消收藏成功");
					// After the dialog closes, the list is fetched again with the same parameters
					// so the removed course disappears.
					dialog.cancel();
					
					Map<String, Object> params = new HashMap<String, Object>();
					String aToken = PreferenceUtils.getPrefString(getActivity(), "accessToken", "");
					String userId = PreferenceUtils.getPrefString(getActivity(), "userId", "");
					params.put("accessToken", aToken);
					params.put("userId", userId);
					NetAccess.requestByPost(getActivity(), "http://school-api.example/weixiaobao/traincserver/getUSCTTrainC",this, params,null ,"get");
					
				}else{
					T.showShort(getActivity(), json.getString("message"));
				}
			}else{
				if(json.getBooleanValue("success")){
					data = json.getJSONArray("date");
					adapter.setData(json);
				}else{
					T.showShort(getActivity(), json.getString("message"));
					// On a failed list load the adapter is cleared, but data keeps the previous
					// array.
					adapter.setData(null);
				}
			}
			
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			dialog.cancel();
			break;
		case R.id.del:
			// The delete request carries no accessToken, only userId and the trainCId remembered
			// from the last long press.
			Map<String, Object> params = new HashMap<String, Object>();
			String userId = PreferenceUtils.getPrefString(getActivity(), "userId", "");
			params.put("userId", userId);
			params.put("trainCId", trainCId);
			NetAccess.requestByGet(getActivity(), "http://school-api.example/weixiaobao/traincserver/delCollectTrainC",this, params,null ,"cancel");
			break;
		}
		
	}

}
