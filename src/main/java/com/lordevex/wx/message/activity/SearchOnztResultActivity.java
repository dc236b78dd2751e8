/*
 * Shows a paged list of organizations that match the filters passed in the Intent, and opens a
 * detail screen when a row is tapped. init reads the filters and token and fires the first "get"
 * request. Pull-to-refresh resets the page to 1, and load-more advances it. Both start their
 * request after a one-second delay. All replies go to onAccessComplete, which replaces or appends
 * to orgnizeArray according to the flag and then ends whichever list indicator headerRefresh
 * points to.
 */
package com.lordevex.wx.message.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.network.NetWorkHelper;
import com.lordevex.wx.adapter.SearchOrgnizeAdapter;
import com.lordevex.wx.model.Orgnize;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.L;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.selrelio.xlistview.RefreshableListView;
import com.wx.app.BaseLifeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class SearchOnztResultActivity extends BaseLifeActivity implements View.OnClickListener,AdapterView.OnItemClickListener,RefreshableListView.OnLoadMoreListener,RefreshableListView.OnRefreshListener,NetAccess.NetAccessListener{

	private SearchOrgnizeAdapter adapter;
	private AQuery resultAQ;
	private String provinceId;
	private String cityId;
	private String areaId;
	private String flockName;
	private Handler mHandler;
	private RefreshableListView refreshlistview;
	private Map<String, Object> date;
	private ArrayList<Orgnize> orgnizeArray;
	/**
	 * Page number sent as "pageNo". onLoadMore raises it before its request, and a failed
	 * load-more lowers it again, so after a failed attempt the same page is requested once more.
	 */
	private int page=1;
	/**
	 * Set just before a refresh or load-more request so that onAccessComplete ends the matching
	 * indicator. It stays false for the first load.
	 */
	private boolean headerRefresh=false;
	private String schoolRank;
	private String setUpSchoolType;
	private String accessToken;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitys_search_school_listview);
		init();
	}
	private void init() {
		resultAQ=new AQuery(this);
		resultAQ.id(R.id.reback_btn).clicked(this);
		resultAQ.id(R.id.search_group_btn).clicked(this);
		resultAQ.id(R.id.title_name_tv).text("培训号列表");
		orgnizeArray=new ArrayList<Orgnize>();
		mHandler=new Handler();
		
		Intent intent=getIntent();
		// Falls back to an empty token when none is stored.
		accessToken=PreferenceUtils.getPrefString(this, "accessToken", "");
		provinceId=intent.getStringExtra("provinceId");
		cityId=intent.getStringExtra("cityId");
		areaId=intent.getStringExtra("areaId");
		flockName=intent.getStringExtra("flockName");
		schoolRank=intent.getStringExtra("schoolRank");
		setUpSchoolType=intent.getStringExtra("setUpSchoolType");
		
		// The first request is sent before the list view and its listeners are looked up; the
		// reply is delivered later through onAccessComplete, which uses refreshlistview.
		HolderSearchGroup();
		refreshlistview=(RefreshableListView) findViewById(R.id.test_listview);
		refreshlistview.setOnRefreshListener(this);
		refreshlistview.setOnLoadMoreListener(this);
		refreshlistview.setOnItemClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.reback_btn:
			finish();
			break;
		default:
			break;
		}
	}
	
	public void HolderSearchGroup(){
		try {
			if(NetWorkHelper.isWifiandMobileNet(this)){
				date=setParams();
				NetAccess.requestByPost(SearchOnztResultActivity.this, "https://server.example/app/onztserver/getOnztList", this, date, null, "get");
			}
		} catch (Exception e) {
			LogUtil.showMessage(this,"访问网络失败");
			e.printStackTrace();
		}
	}
	/**
	 * Without a network this calls onAccessComplete with a null body, so the failure message shows
	 * and the refresh indicator still ends.
	 */
	public void HolderRefreshGroup(){
		try {
			if(NetWorkHelper.isWifiandMobileNet(this)){
				page=1;
				date=setParams();
				NetAccess.requestByPost(SearchOnztResultActivity.this, "https://server.example/app/onztserver/getOnztList", this, date, null, "refresh");
			}else{
				onAccessComplete(null, null, null, "refresh");
			}
		} catch (Exception e) {
			LogUtil.showMessage(this,"访问网络失败");
			e.printStackTrace();
		}
	}
	/**
	 * Without a network the simulated null reply also undoes the page increment made in
	 * onLoadMore.
	 */
	public void HolderLoadMore(){
		try {
			if(NetWorkHelper.isWifiandMobileNet(this)){
				date=setParams();
				NetAccess.requestByPost(SearchOnztResultActivity.this, "https://server.example/app/onztserver/getOnztList", this, date, null, "loadmore");
			}else{
				onAccessComplete(null, null, null, "loadmore");
			}
		} catch (Exception e) {
			LogUtil.showMessage(this,"访问网络失败");
			e.printStackTrace();
		}
	}
	/**
	 * Adds only the filters that are set and renames the school keys to the server's keys
	 * (schoolRank to onztRank, setUpSchoolType to setUpOnztType, flockName to onztName). The token
	 * and the page number are always sent.
	 */
	private HashMap<String, Object> setParams() {
		HashMap<String, Object> map=new HashMap<String, Object>();
		if(cityId!=null){
			map.put("cityId", cityId);
		}
		if(provinceId!=null){
			map.put("provinceId", provinceId);
		}
		if(areaId!=null){
			map.put("areaId", areaId);
			L.d("test", "areaId="+areaId);
		}
		
		if(schoolRank!=null){
			map.put("onztRank", schoolRank);
		}
		if(setUpSchoolType!=null){
			map.put("setUpOnztType", setUpSchoolType);
		}
		if(flockName!=null){
			map.put("onztName", flockName);
		}
		map.put("accessToken", accessToken);
		map.put("pageNo", page);
		return map;
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//将学校的信息提交显示界面
		BasicNameValuePair pair=new BasicNameValuePair("onzt",orgnizeArray.get(position-1).getOnztId());
		IntentUtil.start_activity(SearchOnztResultActivity.this, SchoolDetailInfoActivity.class, new BasicNameValuePair[]{pair});
	}
	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				headerRefresh=true;
				HolderRefreshGroup();
			}
		}, 1000);
	}
	@Override
	public void onLoadMore() {
		page++;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				headerRefresh=false;
				HolderLoadMore();
			}
		}, 1000);
	}
	/**
	 * "get" replaces the list and creates the adapter only the first time. "refresh" builds a new
	 * adapter from page 1. "loadmore" appends non-empty pages and reports "没有更多!" on an empty one.
	 * After any flag, the ending block stops either the refresh or the load-more indicator.
	 */
	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		//获取学校的信息
		if(flag.equals("get")){
			if(object!=null){
				JSONObject jsonObject=JSONObject.parseObject(object);
				boolean isSuccess=jsonObject.getBoolean("success");
				if(isSuccess){
					//解析返回的数据
					String data=jsonObject.getString("date");
					orgnizeArray=(ArrayList<Orgnize>) JSONArray.parseArray(data, Orgnize.class);
					if(adapter==null){
						adapter=new SearchOrgnizeAdapter(SearchOnztResultActivity.this, orgnizeArray);
						refreshlistview.setAdapter(adapter);
					}
					adapter.notifyDataSetChanged();
				}else {
					LogUtil.showMessage(this,jsonObject.getString("message"));
				}
			}else {
				LogUtil.showMessage(this,"访问网络失败");
			}
		}
		//更新学校的列表信息
		if(flag.equals("refresh")){
			if(object!=null){
				JSONObject jsonObject=JSONObject.parseObject(object);
				boolean isSuccess=jsonObject.getBoolean("success");
				if(isSuccess){
					//解析返回的数据
					String data=jsonObject.getString("date");
					orgnizeArray.clear();
					orgnizeArray=(ArrayList<Orgnize>) JSONArray.parseArray(data, Orgnize.class);
					adapter=new SearchOrgnizeAdapter(SearchOnztResultActivity.this, orgnizeArray);
					refreshlistview.setAdapter(adapter);
				}else {
					LogUtil.showMessage(this,jsonObject.getString("message"));
				}
			}else {
				LogUtil.showMessage(this,"访问网络失败");
			}
		}
		//更新学校的列表信息
		if(flag.equals("loadmore")){
			if(object!=null){
				JSONObject jsonObject=JSONObject.parseObject(object);
				boolean isSuccess=jsonObject.getBoolean("success");
				if(isSuccess){
					//解析返回的数据
					String data=jsonObject.getString("date");
					ArrayList<Orgnize> tempArray=(ArrayList<Orgnize>) JSONArray.parseArray(data, Orgnize.class);
					if(tempArray.size()>0){
						orgnizeArray.addAll(tempArray);
					}else {
						LogUtil.showMessage(this,"没有更多!");
					}
					if(adapter==null){
						adapter=new SearchOrgnizeAdapter(SearchOnztResultActivity.this, orgnizeArray);
						refreshlistview.setAdapter(adapter);
					}
					adapter.notifyDataSetChanged();
				}else {
					LogUtil.showMessage(this,jsonObject.getString("message"));
					page--;
				}
			}else {
				LogUtil.showMessage(this,"访问网络失败");
				page--;
			}
		}
		
		// The first "get" leaves headerRefresh false, so it ends the load-more indicator.
		if(headerRefresh){
			refreshlistview.onRefreshComplete();
		}else {
			refreshlistview.onLoadMoreComplete();
		}
	}
}
