/*
 * Builds a search form for schools or, when the intent carries "orgnize", for training
 * organizations. Province, city and area are picked in that order from dialogs filled by the
 * server, type and stage come from fixed lists, and the search button forwards every choice and
 * the typed name to a result screen. Each region click checks connectivity, builds a fresh dialog
 * with initDialog, then posts a request tagged with a flag. onAccessComplete routes the reply by
 * that flag and binds the names to the latest dialog's list, whose item listener stores the chosen
 * id and clears the lower levels.
 */
package com.lordevex.wx.message.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.zxing.CaptureActivity;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.network.NetWorkHelper;
import com.lordevex.wx.attention.activity.NearSchoolActivity;
import com.lordevex.wx.model.Area;
import com.lordevex.wx.model.City;
import com.lordevex.wx.model.Province;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.T;
import com.wx.app.BaseLifeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class SearchSchoolActivity extends BaseLifeActivity implements View.OnClickListener,NetAccess.NetAccessListener {

	/**
	 * searchAQ targets the form layout, while dialogAQ targets only the current dialog view.
	 */
	private AQuery searchAQ;
	/*省市查询部分*/
	private Dialog dialog;
	private LayoutInflater inflater; 
	private View dialogView;
	private AQuery dialogAQ;
	
	/*网络请求数据*/
	private Map<String, Object> date;
	
	/**
	 * Region ids stay null until chosen. provinceId gates the city picker and cityId gates the
	 * area picker, and null values are still passed as extras on search.
	 */
	private String provinceId;
	private String cityId;
	private String areaId;
	private String setUpSchoolType;//公办或私办
	private String schoolRank;//年级
	private String isFromOrgnize;
	
	private ArrayList<Province> provinceArray;
	private ArrayList<String> provinceNameArray;
	
	private ArrayList<City> cityArray;
	private ArrayList<String> cityNameArray;

	private ArrayList<Area> areaArray;
	private ArrayList<String> areaNameArray;
	/*搜索班级信息*/
	private int flockType = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_school);
		init();
	}

	private void init()
	{
		provinceArray = new ArrayList<Province>();
		provinceNameArray = new ArrayList<String>();
		
		cityArray = new ArrayList<City>();
		cityNameArray = new ArrayList<String>();
		
		areaArray = new ArrayList<Area>();
		areaNameArray = new ArrayList<String>();
		
		searchAQ = new AQuery(this);
		
		// Only the presence of the extra matters here: any non-null value switches the titles, the
		// result screen and the nearby-search mode.
		isFromOrgnize = getIntent().getStringExtra("orgnize");
		if(isFromOrgnize != null){
			searchAQ.id(R.id.seach_school_title_textview).text("培训号搜索");
			searchAQ.id(R.id.search_near).text("搜索附近培训号");
		}else{
			searchAQ.id(R.id.search_near).text("搜索附近学校号");
		}
		
		
		searchAQ.id(R.id.search_group_btn).clicked(this);
		searchAQ.id(R.id.reback_btn).clicked(this);
		searchAQ.id(R.id.search_group_relativelayout).clicked(this);
		searchAQ.id(R.id.search_city_relativelayout).clicked(this);
		searchAQ.id(R.id.search_block_relativelayout).clicked(this);
		searchAQ.id(R.id.search_kind_relativelayout).clicked(this);
		searchAQ.id(R.id.search_old_relativelayout).clicked(this);
		searchAQ.id(R.id.search_zxing_btn).clicked(this);
		searchAQ.id(R.id.search_around).clicked(this);
		
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId()){
		case R.id.reback_btn:
			finish();
			break;	
		case R.id.search_group_relativelayout:
			//省份选择
			 try {
				// If the check reports no usable connection or throws, the break leaves the switch
				// before any dialog is built.
				if(! NetWorkHelper.isWifiandMobileNet(this))
				 {
					 T.show(this, "网络状态不佳，请稍后再试。", Toast.LENGTH_SHORT);
					 break;
				 }
			} catch (Exception e) {
				 
				e.printStackTrace();
				break;
			}
			// initDialog must run before HolderProvince because the reply is bound to whatever
			// dialogAQ points at when it arrives.
			initDialog("省份");
			HolderProvince();//请求服务器信息
			dialog.show();
			break;
		case R.id.search_group_btn://搜索
			Intent intent;
			if(isFromOrgnize != null){
				// Unchosen filters go as null extras, and the name comes straight from the edit
				// text, possibly empty.
				intent = new Intent(SearchSchoolActivity.this,SearchOnztResultActivity.class);
			}else{
				intent = new Intent(SearchSchoolActivity.this,SearchSchoolResultActivity.class);
			}
			
			intent.putExtra("provinceId", provinceId);
			intent.putExtra("cityId", cityId);
			intent.putExtra("areaId", areaId);
			intent.putExtra("setUpSchoolType", setUpSchoolType);
			intent.putExtra("schoolRank", schoolRank);
			intent.putExtra("flockName", searchAQ.id(R.id.search_text_edittext).getText().toString());
			
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			break;
			
		case R.id.search_kind_relativelayout:	//类型选择
				// A fixed height of 270 is used for the two-item list instead of the
				// near-full-screen default.
				initDialog("类型",270);
				dialog.show();
				
				dialogAQ.id(R.id.dialog_search_listview).adapter(new ArrayAdapter<String>(this,R.layout.item_search_listview,new String[]{"公办","私办"}));
				
				dialogAQ.id(R.id.dialog_search_listview).itemClicked(new kindItemListener());
			break;
			
		case R.id.search_city_relativelayout:
			//城市搜索
			try {
				if(! NetWorkHelper.isWifiandMobileNet(this))
				 {
					 T.show(this, "网络状态不佳，请稍后再试。", Toast.LENGTH_SHORT);
					 break;
				 }
			} catch (Exception e) {
				 
				e.printStackTrace();
				break;
			}
			// Without a province, the picker only shows a message and sends no request.
			if(provinceId != null)
			{
				initDialog("市");
				HolderCity();//请求服务器信息
				dialog.show();
			}
			else
			{
				LogUtil.showMessage(SearchSchoolActivity.this, "请先选择省份!");
			}
			break;
		case R.id.search_block_relativelayout:
			//区域搜索
			try {
				if(! NetWorkHelper.isWifiandMobileNet(this))
				 {
					 T.show(this, "网络状态不佳，请稍后再试。", Toast.LENGTH_SHORT);
					 break;
				 }
			} catch (Exception e) {
				 
				e.printStackTrace();
				break;
			}
			if(cityId != null)
			{
				initDialog("区/县");
				HolderBlock();//请求服务器信息
				dialog.show();
			}
			else
			{
				LogUtil.showMessage(SearchSchoolActivity.this, "请先选择省市!");
			}
			break;
		case R.id.search_old_relativelayout://学龄选择
			// The three fixed stages use a height of 360, and the listener maps positions 0, 1 and
			// 2 to them.
			initDialog("学龄",360);
			dialog.show();
			
			dialogAQ.id(R.id.dialog_search_listview).adapter(new ArrayAdapter<String>(this,R.layout.item_search_listview,new String[]{"小学","初中","高中"}));
			
			dialogAQ.id(R.id.dialog_search_listview).itemClicked(new OldItemListener());
			
			break;
		// Both dialog buttons land here because initDialog registers this activity as their
		// listener, and either one just cancels the dialog without changing any choice.
		case R.id.dialogLeftBtn:
		case R.id.dialogRightBtn:
			dialog.cancel();
			break;
		case R.id.search_zxing_btn://扫一扫
			
			IntentUtil.start_activity(this, CaptureActivity.class);
			break;
		case R.id.search_around:
			// The which extra is "jg" in organization mode and "school" otherwise.
			if(isFromOrgnize != null){
				IntentUtil.start_activity(this,NearSchoolActivity.class,new BasicNameValuePair("which", "jg"));
			}else{
				IntentUtil.start_activity(this,NearSchoolActivity.class,new BasicNameValuePair("which", "school"));
			}
			break;
		}
	}

	
	
	
	//弹出框
		private void initDialog(String dialogTitle)
		{
			initDialog(dialogTitle,0);
		}
		/**
		 * Each call replaces dialog, dialogView and dialogAQ, so only the newest dialog receives
		 * later list bindings. A height of 0 means the screen height minus 100, and any other
		 * value is used directly. Width is always the screen width minus 60, so on a 720 by 1280
		 * screen a height of 0 gives a 660 by 1180 dialog.
		 */
		private void initDialog(String dialogTitle,int dialogHeight)
		{
			inflater = LayoutInflater.from(this); 
			dialogView = inflater.inflate(R.layout.dialog_search_view, null);
			dialogAQ = new AQuery(dialogView);
			dialog = new Dialog(this,R.style.dialog);
			dialog.setContentView(dialogView);
			dialog.setCancelable(true);  
			
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);   
		    int width = wm.getDefaultDisplay().getWidth();   
		    int screenHeight = wm.getDefaultDisplay().getHeight();   
		     
		    Window dialogWindow = dialog.getWindow();   
		    WindowManager.LayoutParams lp = dialogWindow.getAttributes();   
		    dialogWindow.setGravity(Gravity.CENTER);   
		    lp.width = width - 60;   
		    lp.height = dialogHeight == 0?screenHeight - 100:dialogHeight;   
		    dialogWindow.setAttributes(lp);  
			
			dialogAQ.id(R.id.dialogLeftBtn).clicked(this);
			dialogAQ.id(R.id.dialogRightBtn).clicked(this);
			dialogAQ.id(R.id.dialogTitle).text(dialogTitle);
		}
	
	//请求省份服务器数据 
	public void HolderProvince()
	{
		try {
			// When no connection is reported, nothing is sent and no message appears; only an
			// exception from the check shows the failure message.
			if(NetWorkHelper.isWifiandMobileNet(this))
			{
				date = new HashMap<String, Object>();
				// The flag argument is what onAccessComplete compares to pick its branch, so it
				// must match the string tested there exactly.
				NetAccess.requestByPost(this, "http://server.example/weixiaobao/pcaserver/getProvince", this,date,null,"HolderProvince");
			}
		} catch (Exception e) {
			LogUtil.showMessage(SearchSchoolActivity.this, "访问网络失败");
			e.printStackTrace();
		}
	}
	
	//请求城市服务器数据 
	public void HolderCity()
	{
		try {
			if(NetWorkHelper.isWifiandMobileNet(this))
			{
				date = new HashMap<String, Object>();
				// Uses the provinceId stored by provinceItemListener; the onClick branch only
				// calls this when it is non-null.
				date.put("provinceId", provinceId);   
				NetAccess.requestByPost(this, "http://server.example/weixiaobao/pcaserver/getCity", this,date,null,"HolderCity");
			}
		} catch (Exception e) {
			LogUtil.showMessage(SearchSchoolActivity.this, "访问网络失败");
			e.printStackTrace();
		}
	}
	
	//请求区域服务器数据 
	public void HolderBlock()
	{
		try {
			if(NetWorkHelper.isWifiandMobileNet(this))
			{
				date = new HashMap<String, Object>();
				date.put("cityId", cityId);  
				NetAccess.requestByPost(this, "http://server.example/weixiaobao/pcaserver/getArea", this,date,null,"HolderBlock");
			}
		} catch (Exception e) {
			LogUtil.showMessage(SearchSchoolActivity.this, "访问网络失败");
			e.printStackTrace();
		}
	}
	
	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,String flag) {
		
		// The three flag checks are independent ifs, and each reply matches at most one of them.
		// Every branch follows the same steps: a null body shows a failure message, a false
		// success shows the server's message, and a success parses the "date" array into model
		// objects.
		if(flag.equals("HolderProvince"))
		{
			if (object != null) {
				JSONObject jsonObject = JSONObject.parseObject(object);
				boolean isSuccess = jsonObject.getBoolean("success");
				if (isSuccess)
				{
					 String data = jsonObject.getString("date");
					 // The parsed list replaces provinceArray, and setProvinceName rebuilds
					 // provinceNameArray from it, so the adapter and the listener see the same
					 // order.
					 provinceArray = (ArrayList<Province>) JSONArray.parseArray(data,Province.class);
					 setProvinceName(provinceArray);
					 dialogAQ.id(R.id.dialog_search_listview).adapter(new ArrayAdapter<String>(this,R.layout.item_search_listview,provinceNameArray));
					 
					 dialogAQ.id(R.id.dialog_search_listview).itemClicked(new provinceItemListener());
				} 
				else 
				{
					LogUtil.showMessage(SearchSchoolActivity.this, jsonObject.getString("message"));
				}
			} 
			else 
			{
				LogUtil.showMessage(SearchSchoolActivity.this, "访问网络失败");
			}
		}
		
		if(flag.equals("HolderCity"))
		{
			if (object != null) {
				JSONObject jsonObject = JSONObject.parseObject(object);
				boolean isSuccess = jsonObject.getBoolean("success");
				if (isSuccess)
				{
					 String data = jsonObject.getString("date");
					 // cityArray is replaced before the listener is attached, so position lookups
					 // in cityItemListener use this reply.
					 cityArray = (ArrayList<City>) JSONArray.parseArray(data,City.class);
					 setCityName(cityArray);
					 dialogAQ.id(R.id.dialog_search_listview).adapter(new ArrayAdapter<String>(this,R.layout.item_search_listview,cityNameArray));
					 
					 dialogAQ.id(R.id.dialog_search_listview).itemClicked(new cityItemListener());
				} 
				else 
				{
					LogUtil.showMessage(SearchSchoolActivity.this, jsonObject.getString("message"));
				}
			} 
			else 
			{
				LogUtil.showMessage(SearchSchoolActivity.this, "访问网络失败");
			}
		}
		
		if(flag.equals("HolderBlock"))
		{
			if (object != null) {
				JSONObject jsonObject = JSONObject.parseObject(object);
				boolean isSuccess = jsonObject.getBoolean("success");
				if (isSuccess)
				{
					 String data = jsonObject.getString("date");
					 areaArray = (ArrayList<Area>) JSONArray.parseArray(data,Area.class);
					 setAreaName(areaArray);
					 dialogAQ.id(R.id.dialog_search_listview).adapter(new ArrayAdapter<String>(this,R.layout.item_search_listview,areaNameArray));
					 
					 dialogAQ.id(R.id.dialog_search_listview).itemClicked(new areaItemListener());
				} 
				else 
				{
					LogUtil.showMessage(SearchSchoolActivity.this, jsonObject.getString("message"));
				}
			} 
			else 
			{
				LogUtil.showMessage(SearchSchoolActivity.this, "访问网络失败");
			}
		}
		
	}
	
	//每次更新数据后加载名字数组
	private void setProvinceName(ArrayList<Province> array)
	{
		// The name list is cleared first so repeated requests don't append duplicates of earlier
		// replies.
		int i;
		provinceNameArray.clear();
		for( i = 0 ;i<array.size();i++)
		{
			provinceNameArray.add(array.get(i).getProvinceName());
		}
	}
	
	private void setCityName(ArrayList<City> array)
	{
		int i;
		cityNameArray.clear();
		for( i = 0 ;i<array.size();i++)
		{
			cityNameArray.add(array.get(i).getCityName());
		}
	}
	
	private void setAreaName(ArrayList<Area> array)
	{
		int i;
		areaNameArray.clear();
		for( i = 0 ;i<array.size();i++)
		{
			areaNameArray.add(array.get(i).getAreaName());
		}
	}
	
	//item的监听器
	private class provinceItemListener implements AdapterView.OnItemClickListener
	{
		/**
		 * A new province invalidates the old city and area, so both labels reset to "全部" and both
		 * ids to null, forcing the user to pick them again.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			
			searchAQ.id(R.id.province_textview).text(provinceArray.get(position).getProvinceName());
			provinceId = provinceArray.get(position).getProvinceId();
			searchAQ.id(R.id.city_textview).text("全部");
			cityId = null;
			searchAQ.id(R.id.area_textview).text("全部");
			areaId = null;
			dialog.dismiss();
		}
	}
	
	private class cityItemListener implements AdapterView.OnItemClickListener
	{
		/**
		 * Choosing a city clears only the area and keeps the province.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			
			searchAQ.id(R.id.city_textview).text(cityArray.get(position).getCityName());
			cityId = cityArray.get(position).getCityId();
			searchAQ.id(R.id.area_textview).text("全部");
			areaId = null;
			dialog.dismiss();
		}
	}
	
	private class areaItemListener implements AdapterView.OnItemClickListener
	{
		/**
		 * Area is the last level, so nothing below it is cleared.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			
			searchAQ.id(R.id.area_textview).text(areaArray.get(position).getAreaName());
			areaId = areaArray.get(position).getAreaId();
			dialog.dismiss();
		}
	}
	
	private class kindItemListener implements AdapterView.OnItemClickListener
	{
		/**
		 * Any position other than 0 counts as the second option, matching the two-entry array
		 * built in onClick.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			
			if(position == 0)
			{
				searchAQ.id(R.id.kind_textview).text("公办");
				setUpSchoolType = "公办";
			}
			else
			{
				searchAQ.id(R.id.kind_textview).text("私办");
				setUpSchoolType = "私办";
			}
			
			dialog.dismiss();
		}
	}
	
	private class OldItemListener implements AdapterView.OnItemClickListener
	{
		/**
		 * Positions beyond 1 fall to the last option, so the labels follow the order of the
		 * three-entry array.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			
			if(position == 0)
			{
				searchAQ.id(R.id.old_textview).text("小学");
				schoolRank = "小学";
			}
			else if(position == 1){
				searchAQ.id(R.id.old_textview).text("初中");
				schoolRank = "初中";
			}else{
				searchAQ.id(R.id.old_textview).text("高中");
				schoolRank = "高中";
			}
			dialog.dismiss();
		}
	}
}
