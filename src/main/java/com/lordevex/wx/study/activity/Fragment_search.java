/*
 * Builds a course search form where the user picks a province, city, district and course kind and
 * then opens the result list with the chosen ids. Each picker click checks connectivity, locks the
 * four pickers, builds a fresh dialog, sends a POST tagged with a flag and shows the dialog.
 * onAccessComplete routes the JSON reply by that flag into the open dialog's list and unlocks the
 * pickers. The item listeners write the chosen name into the form and its id into the shared id
 * fields, so the city picker needs a province and the area picker needs a city. The kind picker
 * fills its list locally and sets trainType to 0, 1 or 3.
 */
package com.lordevex.wx.study.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.network.NetWorkHelper;
import com.lordevex.wx.model.Area;
import com.lordevex.wx.model.City;
import com.lordevex.wx.model.Province;
import com.lordevex.wx.utils.L;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.T;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("InflateParams")
public class Fragment_search extends Fragment implements View.OnClickListener,NetAccess.NetAccessListener{
	private AQuery aq;
	private AQuery searchAQ;
	private View v;
	private LayoutInflater inflater;
	private View dialogView;
	private Dialog dialog;
	private AQuery dialogAQ;
	/**
	 * Starts at 3, the same value the third kind entry sets, so a search without picking a kind
	 * sends 3.
	 */
	int trainType=3;//返回给检索页面的培训类型
	/**
	 * A null id means nothing was chosen at that level, and it reaches the result intent as null.
	 */
	private String provinceId;
	private String areaId;
	private String cityId;
	/**
	 * Request parameter map, replaced with a new map before each request.
	 */
	private Map<String, Object> date;
	/**
	 * Each object list and its name list share indexes: list position i in the dialog is element i
	 * of the object list.
	 */
	private ArrayList<Province>	provinceArray;
	private ArrayList<String> provinceNameArray;
	private ArrayList<City> cityArray;
	private ArrayList<String> cityNameArray;
	private ArrayList<Area> areaArray;
	private ArrayList<String> areaNameArray;
	private boolean isProvinceClick=false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is kept in v so that init() can bind both AQuery helpers to it.
		v=inflater.inflate(R.layout.fragment_search, null);
		init();
		return v;
	}
	private void init(){
		// The lists are created once here; the set*Name methods clear and refill the name lists in
		// place.
		provinceArray=new ArrayList<Province>();
		provinceNameArray=new ArrayList<String>();
		cityArray=new ArrayList<City>();
		cityNameArray=new ArrayList<String>();
		areaArray=new ArrayList<Area>();
		areaNameArray=new ArrayList<String>();
		
		// onClick has no case for these four ids or search_group_btn, so clicks on them reach the
		// end of the switch without action.
		searchAQ=new AQuery(v);
		searchAQ.id(R.id.search_group_btn).clicked(this);
		searchAQ.id(R.id.reback_btn).clicked(this);
		
		searchAQ.id(R.id.search_group_relativelayout).clicked(this);
		searchAQ.id(R.id.search_city_relativelayout).clicked(this);
		searchAQ.id(R.id.search_block_relativelayout).clicked(this);
		searchAQ.id(R.id.search_kind_relativelayout).clicked(this);
		
		aq=new AQuery(v);
		aq.id(R.id.study_search_province).clicked(this);
		aq.id(R.id.study_search_city).clicked(this);
		aq.id(R.id.study_search_area).clicked(this);
		aq.id(R.id.study_search_type).clicked(this);
		aq.id(R.id.study_search_btn).clicked(this);
		aq.id(R.id.linearLayout).clicked(this);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// Tapping the outer layout re-enables the pickers, which also releases them if no reply
		// ever unlocked them.
		case R.id.linearLayout:
			clickable();
			break;
		case R.id.study_search_province:
			// An exception from the connectivity check is treated like no network: it prints the
			// trace and returns, and the pickers stay clickable.
			try {
				if(!NetWorkHelper.isWifiandMobileNet(getActivity())){
					T.show(getActivity(), "网络状态不佳，请稍后再试。", Toast.LENGTH_SHORT);
					return;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
				return;
			}
			// The pickers stay locked until onAccessComplete runs, which calls clickable() for
			// every reply.
			unClickable();
			initDialog("省份");
			// The request goes out before the dialog shows; the reply fills dialogAQ, which
			// initDialog has just pointed at this new dialog.
			HolderProvince();
			dialog.show();
			break;
		case R.id.study_search_city:
			// The old dialog is cancelled before initDialog replaces the field, since afterwards
			// it can no longer be reached.
			if(dialog!=null){
				dialog.cancel();
			}
			try {
				if(!NetWorkHelper.isWifiandMobileNet(getActivity())){
					T.show(getActivity(), "网络状态不佳，请稍后再试。", Toast.LENGTH_SHORT);
					return;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
				return;
			}
			// The city request needs provinceId, which only the province listener sets.
			if(provinceId!=null){
				initDialog("市");
				unClickable();
				HolderCity();
				dialog.show();
			}else{
				LogUtil.showMessage(getActivity(), "请先选择省份!");
			}
			break;
		case R.id.study_search_area:
			try {
				if(!NetWorkHelper.isWifiandMobileNet(getActivity())){
					T.show(getActivity(), "网络状态不佳，请稍后再试。", Toast.LENGTH_SHORT);
					return;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
				return;
			}
			if(cityId!=null){
				if(dialog!=null){
					dialog.cancel();
				}
				initDialog("区/县");
				unClickable();
				HolderBlock();
				dialog.show();
			}else{
				LogUtil.showMessage(getActivity(), "请先选择省市!");
			}
			break;
		case R.id.study_search_type:
			if(dialog!=null){
				dialog.cancel();
			}
			initDialog("类别");
			unClickable();
			dialog.show();
			// Built locally with no request; kindItemListener maps positions 0, 1 and 2 to these
			// labels.
			dialogAQ.id(R.id.dialog_search_listview).adapter(new ArrayAdapter(getActivity(), R.layout.item_search_listview, new String[]{"辅导班","兴趣班","全部"}));
			dialogAQ.id(R.id.dialog_search_listview).itemClicked(new kindItemListener());
			// No reply will arrive for this picker, so the pickers are unlocked at once.
			clickable();
			break;
		// Both dialog buttons only cancel, and the current selection stays as it is.
		case R.id.dialogLeftBtn:
		case R.id.dialogRightBtn:
			dialog.cancel();
			break;
		case R.id.study_search_btn:
			Log.i("test",	"search!!");
				// Unchosen ids are put as null; the kind goes under the key "trainCType".
				Intent i1=new Intent(getActivity(),Courses_search_resultList.class);
				i1.putExtra("provinceId", provinceId);
				i1.putExtra("cityId", cityId);
				i1.putExtra("areaId", areaId);
				i1.putExtra("trainCType", trainType);
				L.i("search_btn:"+cityId);
				L.i("search_btn:"+provinceId);
				L.i("search_btn:"+areaId);
				L.i("search_btn:"+trainType);
				getActivity().startActivity(i1);
			break;

		}
	}
	
	private void clickable(){
		aq.id(R.id.study_search_city).clickable(true);
		aq.id(R.id.study_search_province).clickable(true);
		aq.id(R.id.study_search_area).clickable(true);
		aq.id(R.id.study_search_type).clickable(true);
	}
	
	private void unClickable(){
		aq.id(R.id.study_search_city).clickable(false);
		aq.id(R.id.study_search_province).clickable(false);
		aq.id(R.id.study_search_area).clickable(false);
		aq.id(R.id.study_search_type).clickable(false);
	}
	
	/**
	 * Returns a new array one element longer, for example {"a","b"} plus "c" gives {"a","b","c"};
	 * the array passed in is left unchanged.
	 */
	@SuppressLint("NewApi")
	public String[] addstrs(String[] strs, String str) {
		strs = Arrays.copyOf(strs, strs.length + 1);
		strs[strs.length - 1] = str;
		return strs;
	}

	private void initDialog(String title) {
		initDialog(title,0);
	}
	/**
	 * When h is 0, the full layout is used and its height is the screen height minus 100;
	 * otherwise the small layout is used with h as the pixel height. For example, a 1080x1920
	 * screen with h 0 gives a 1020x1820 dialog.
	 */
	private void initDialog(String title,int h){
		inflater = LayoutInflater.from(getActivity());
		if(h==0){
			dialogView = inflater.inflate(R.layout.dialog_search_view, null);
		}else{
			dialogView = inflater.inflate(R.layout.dialog_search_view_small, null);
		}
		dialogAQ = new AQuery(dialogView);
		// Every call makes a new Dialog and AQuery, so dialog and dialogAQ always refer to the
		// most recent one.
		dialog = new Dialog(getActivity(), R.style.dialog);
		dialog.setContentView(dialogView);
		dialog.setCancelable(true);
		WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		 dialogWindow.setGravity(Gravity.CENTER);
		  // 设置宽度  
		 lp.width=width-60;  
		 lp.height=h==0?(height-100):h;  
		 dialogWindow.setAttributes(lp);
		dialogAQ.id(R.id.dialogLeftBtn).clicked(this);
		dialogAQ.id(R.id.dialogRightBtn).clicked(this);
		dialogAQ.id(R.id.dialogTitle).text(title);
	}
	/**
	 * If there is no connection, nothing is sent and no reply will unlock the pickers; the reply
	 * arrives in onAccessComplete under the flag "HolderProvince".
	 */
	public void HolderProvince() {
		try {
			if (NetWorkHelper.isWifiandMobileNet(getActivity())) {
				date=new HashMap<String, Object>();
				NetAccess.requestByPost(getActivity(),"http://study.example/weixiaobao/pcaserver/getProvince", this, date, null, "HolderProvince");
			}
		} catch (Exception e) {
			LogUtil.showMessage(getActivity(), "访问网络失败");
			e.printStackTrace();
		}
	}
	/**
	 * Sends the chosen provinceId; the reply is tagged "HolderCity".
	 */
	public void HolderCity(){
		try {
			if (NetWorkHelper.isWifiandMobileNet(getActivity())){
				date=new HashMap<String, Object>();
				date.put("provinceId", provinceId);
				NetAccess.requestByPost(getActivity(), "http://study.example/weixiaobao/pcaserver/getCity", this, date,
						 null, "HolderCity");
			}
		} catch (Exception e) {
			LogUtil.showMessage(getActivity(), "访问网络失败");
			e.printStackTrace();
		}
	}
	/**
	 * Sends the chosen cityId; the reply is tagged "HolderBlock".
	 */
	public void HolderBlock(){
		try{
			if(NetWorkHelper.isWifiandMobileNet(getActivity())){
				date=new HashMap<String, Object>();
				date.put("cityId", cityId);
				NetAccess.requestByPost(getActivity(), "http://study.example/weixiaobao/pcaserver/getArea", this, date, 
						null, "HolderBlock");
			}
		}catch(Exception e){
			LogUtil.showMessage(getActivity(), "访问网络失败");
			e.printStackTrace();
		}
	}
	@Override
	public void onAccessComplete(String url, String object,
			AjaxStatus status, String flag) {
		// All three branches work the same way: parse the body, check "success", read the list
		// from "date", rebuild the name list, then bind the adapter and listener to the current
		// dialog. A null body shows a failure message.
		if(flag.equals("HolderProvince")){
			if(object!=null){
				JSONObject jsonObject=JSONObject.parseObject(object);
				boolean isSuccess=jsonObject.getBoolean("success");
				if(isSuccess){
					String data=jsonObject.getString("date");
					// The cast depends on parseArray returning an ArrayList.
					provinceArray=(ArrayList<Province>) JSONArray.parseArray(data, Province.class);
					setProvinceName(provinceArray);
					// The adapter shows the name list, whose positions match provinceArray, which
					// the item listener indexes.
					dialogAQ.id(R.id.dialog_search_listview).adapter(new ArrayAdapter(getActivity(), R.layout.item_search_listview, provinceNameArray));
					dialogAQ.id(R.id.dialog_search_listview).itemClicked(new provinceItemListener());
				}else{
					LogUtil.showMessage(getActivity(), jsonObject.getString("message"));
				}
			}else{
				LogUtil.showMessage(getActivity(), "访问网络失败");
			}
		}
		if(flag.equals("HolderCity")){
			if(object!=null){
				JSONObject jsonObject=JSONObject.parseObject(object);
				boolean isSuccess=jsonObject.getBoolean("success");
				if(isSuccess){
					String data=jsonObject.getString("date");
					cityArray=(ArrayList<City>) JSONArray.parseArray(data, City.class);
					setCityName(cityArray);
					dialogAQ.id(R.id.dialog_search_listview).adapter(new ArrayAdapter(getActivity(), R.layout.item_search_listview, cityNameArray));
					dialogAQ.id(R.id.dialog_search_listview).itemClicked(new cityItemListener());
				}else{
					LogUtil.showMessage(getActivity(), jsonObject.getString("message"));
				}
			}else{
				LogUtil.showMessage(getActivity(), "访问网络失败");
			}
		}
		if(flag.equals("HolderBlock")){
			if(object!=null){
				JSONObject jsonObject=JSONObject.parseObject(object);
				boolean isSuccess=jsonObject.getBoolean("success");
				if(isSuccess){
					String data=jsonObject.getString("date");
					areaArray=(ArrayList<Area>) JSONArray.parseArray(data, Area.class);
					setAreaName(areaArray);
					dialogAQ.id(R.id.dialog_search_listview).adapter(new ArrayAdapter(getActivity(), R.layout.item_search_listview, areaNameArray));
					dialogAQ.id(R.id.dialog_search_listview).itemClicked(new areaItemListener());
				}else{
					LogUtil.showMessage(getActivity(), jsonObject.getString("message"));
				}
			}else{
				LogUtil.showMessage(getActivity(), "访问网络失败");
			}
		}
		// Runs for every flag, whether the reply succeeded or failed.
		clickable();
	}
	
	/**
	 * Besides storing the province, it resets city and area to their default label and null ids,
	 * so a city from an earlier province is never sent.
	 */
	private class provinceItemListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			aq.id(R.id.province_textview).text(provinceArray.get(position).getProvinceName());
			provinceId=provinceArray.get(position).getProvinceId();
			aq.id(R.id.city_textview).text("全部");
			aq.id(R.id.area_textview).text("全部");
			cityId=null;
			areaId=null;
			dialog.dismiss();
		}
	}
	
	/**
	 * Stores the city and resets only the area.
	 */
	private class cityItemListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			aq.id(R.id.city_textview).text(cityArray.get(position).getCityName());
			cityId=cityArray.get(position).getCityId();
			aq.id(R.id.area_textview).text("全部");
			areaId=null;
			dialog.dismiss();
		}
	}
	private class areaItemListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			aq.id(R.id.area_textview).text(areaArray.get(position).getAreaName());
			areaId=areaArray.get(position).getAreaId();
			dialog.dismiss();
		}
	}
	/**
	 * The list is cleared first so that the names match only the newest reply and its indexes stay
	 * aligned.
	 */
	private void setProvinceName(ArrayList<Province> array) {
		provinceNameArray.clear();
		for (int i = 0; i < array.size(); i++) {
			provinceNameArray.add(array.get(i).getProvinceName());
		}
	}

	private void setCityName(ArrayList<City> array) {
		cityNameArray.clear();
		for (int i = 0; i < array.size(); i++) {
			cityNameArray.add(array.get(i).getCityName());
		}
	}

	private void setAreaName(ArrayList<Area> array) {
		areaNameArray.clear();
		for (int i = 0; i < array.size(); i++) {
			areaNameArray.add(array.get(i).getAreaName());
		}
	}
	
	/**
	 * Maps position 0 to type 0, 1 to 1 and 2 to 3, and leaves trainType unchanged for any other
	 * position.
	 */
	private class kindItemListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(position==0){
				searchAQ.id(R.id.kind_textview).text("辅导班");
				trainType=0;
			}
			else if(position==1){
				searchAQ.id(R.id.kind_textview).text("兴趣班");
				trainType=1;
			}
			else if(position==2){
				searchAQ.id(R.id.kind_textview).text("全部");
				trainType=3;
			}
			dialog.dismiss();
		}
	}
}
