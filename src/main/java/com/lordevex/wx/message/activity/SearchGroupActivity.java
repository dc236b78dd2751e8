/*
 * Lets the user pick province, city, district and group-type filters and then opens a group search
 * result screen with them. Each location row first checks the network, builds a fresh dialog with
 * initDialog, starts a POST through HolderProvince, HolderCity or HolderBlock, and shows the
 * dialog at once. The reply arrives in onAccessComplete, which fills that dialog's list and
 * attaches the matching item listener. The chosen ids live in the provinceId, cityId, areaId and
 * flockType fields, and each level is unlocked only once the level above it has an id.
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
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.network.NetWorkHelper;
import com.lordevex.wx.model.Area;
import com.lordevex.wx.model.City;
import com.lordevex.wx.model.Province;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.T;
import com.wx.app.BaseLifeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the click handler for the page rows and the dialog buttons, and as the listener for the
 * network replies, so all dialogs and requests report back into this one instance.
 */
public class SearchGroupActivity extends BaseLifeActivity implements View.OnClickListener,NetAccess.NetAccessListener{

	private LayoutInflater inflater;
	private Dialog dialog;
	private View dialogView;
	/**
	 * searchAQ targets the page itself; dialogAQ is replaced every time initDialog runs, so
	 * replies always write into the dialog most recently built.
	 */
	private AQuery searchAQ,dialogAQ;
	private ArrayList<Province> provinceArray;
	/**
	 * Each name list is rebuilt in the same order as its object list, so a tapped position in the
	 * dialog indexes straight into the object list.
	 */
	private ArrayList<String> provinceNameArray;
	
	private ArrayList<City> cityArray;
	private ArrayList<String> cityNameArray;
	private ArrayList<Area> areaArray;
	private ArrayList<String> areaNameArray;
	/**
	 * Request parameters; every Holder method replaces the whole map before it posts.
	 */
	private Map<String, Object> date;
	private String provinceId;
	private String cityId;
	private String areaId;
	/**
	 * 0 means no type chosen yet; kindItemListener sets 1 or 2.
	 */
	private int flockType=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_group);
		init();
	}
	/**
	 * Registers this activity on the search button, the back button and the four filter rows so
	 * that onClick handles them all.
	 */
	private void init() {
		provinceArray=new ArrayList<Province>();
		provinceNameArray=new ArrayList<String>();
		cityArray=new ArrayList<City>();
		cityNameArray=new ArrayList<String>();
		areaArray=new ArrayList<Area>();
		areaNameArray=new ArrayList<String>();
		searchAQ=new AQuery(this);
		searchAQ.id(R.id.search_group_btn).clicked(this);
		searchAQ.id(R.id.reback_btn).clicked(this);
		searchAQ.id(R.id.search_group_relativelayout).clicked(this);
		searchAQ.id(R.id.search_city_relativelayout).clicked(this);
		searchAQ.id(R.id.search_block_relativelayout).clicked(this);
		searchAQ.id(R.id.search_kind_relativelayout).clicked(this);
	}
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		
		case R.id.search_group_btn:
			// Ids that were never chosen are sent as null extras, and flockType as 0, so the
			// result screen can tell which filters are unset.
			Intent intent=new Intent(this,SearchGpResultActivity.class);
			intent.putExtra("provinceId", provinceId);
			intent.putExtra("cityId", cityId);
			intent.putExtra("areaId", areaId);
			intent.putExtra("flockType", flockType);
			intent.putExtra("flockName", searchAQ.id(R.id.search_text_edittext).getText().toString()	);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			break;
			
		case R.id.reback_btn:
			finish();
			break;
			
		case R.id.search_group_relativelayout:
			//先判断网络是否建立
						try {
							// A break inside the try or the catch leaves the whole switch case, so
							// neither the dialog nor a request is made when the check fails or
							// throws.
							if(!NetWorkHelper.isWifiandMobileNet(this)){
								T.show(SearchGroupActivity.this, "网络状态不佳，请稍后再试。", Toast.LENGTH_SHORT);
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
							break;
						}
						//设置dialog样式
						initDialog("省份");
						// initDialog must run before the request so that dialogAQ already points
						// at the new dialog when the reply arrives. The dialog opens empty until
						// then.
						HolderProvince();
						dialog.show();
			
			break;
		
		case R.id.search_city_relativelayout:
			//先判断网络是否建立
			
						try {
							if(!NetWorkHelper.isWifiandMobileNet(this)){
								T.show(SearchGroupActivity.this, "网络状态不佳，请稍后再试。", Toast.LENGTH_SHORT);
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
							break;
						}
						// A city can only be looked up once a province is chosen, because
						// HolderCity sends provinceId.
						if(provinceId!=null){
							//设置dialog样式
							initDialog("市");
							HolderCity();
							dialog.show();
						}else {
							LogUtil.showMessage(this,"请先选择省份!");
						}
			break;
		
		case R.id.search_block_relativelayout:
			//先判断网络是否建立
						try {
							if(!NetWorkHelper.isWifiandMobileNet(this)){
								T.show(SearchGroupActivity.this, "网络状态不佳，请稍后再试。", Toast.LENGTH_SHORT);
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
							break;
						}
						if(cityId!=null){
							initDialog("区/县");
							HolderBlock();
							dialog.show();										
						}else {
							LogUtil.showMessage(this, "请先选择省市!");
						}
			break;
		
		case R.id.search_kind_relativelayout:
			// The two group types are fixed, so the small dialog with a 600-pixel height is used
			// and no request is made.
			initDialog("类别",600);
			dialog.show();
			dialogAQ.id(R.id.dialog_search_listview).adapter(new ArrayAdapter<String>(this, R.layout.item_search_listview, new String[]{"普通群","班级群"}));
			dialogAQ.id(R.id.dialog_search_listview).itemClicked(new kindItemListener());
			break;
		// initDialog registers this activity on both dialog buttons, so either one just closes the
		// dialog.
		case R.id.dialogLeftBtn:
		case R.id.dialogRightBtn:
			dialog.cancel();
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * A height of 0 selects the full-size layout and window size.
	 */
	private void initDialog(String title){
		initDialog(title, 0);
	}
	
	@SuppressWarnings("deprecation")
	private void initDialog(String title, int h) {
		inflater=LayoutInflater.from(this);
		if(h==0){
			dialogView=inflater.inflate(R.layout.dialog_search_view, null);
		}else {
			dialogView=inflater.inflate(R.layout.dialog_search_view_small, null);
		}
		dialogAQ=new AQuery(dialogView);
		
		dialog=new Dialog(this, R.style.dialog);
		dialog.setContentView(dialogView);
		dialog.setCancelable(true);
		//获取屏幕尺寸
		WindowManager wm=(WindowManager)getSystemService(Context.WINDOW_SERVICE);
		int width=wm.getDefaultDisplay().getWidth();
		int height=wm.getDefaultDisplay().getHeight();
		Window dialogWindow=dialog.getWindow();
		WindowManager.LayoutParams lp=dialogWindow.getAttributes();
		//对话框居中，略小于屏幕；h不为0时使用固定高度
		dialogWindow.setGravity(Gravity.CENTER);
		lp.width=width-60;
		lp.height=h==0?height-100:h;
		dialogWindow.setAttributes(lp);
		
		dialogAQ.id(R.id.dialogLeftBtn).clicked(this);
		dialogAQ.id(R.id.dialogRightBtn).clicked(this);
		dialogAQ.id(R.id.dialogTitle).text(title);
	}
	
	
	/**
	 * Sends no request when the network check fails; the tag "HolderProvince" is what
	 * onAccessComplete uses to route the reply.
	 */
	public void HolderProvince(){
		try {
			if(NetWorkHelper.isWifiandMobileNet(this)){
				date=new HashMap<String, Object>();
				NetAccess.requestByPost(SearchGroupActivity.this, "http://server.example/app/pcaserver/getProvince", this, date, null, "HolderProvince");
			}
		} catch (Exception e) {
			LogUtil.showMessage(this,"访问网络失败");
			e.printStackTrace();
		}
	}
	/**
	 * Sends the selected provinceId so the server returns only that province's cities.
	 */
	public void HolderCity(){
		try {
			if(NetWorkHelper.isWifiandMobileNet(this)){
				date=new HashMap<String, Object>();
				date.put("provinceId", provinceId);
				NetAccess.requestByPost(SearchGroupActivity.this, "http://server.example/app/pcaserver/getCity", this, date, null, "HolderCity");
			}
		} catch (Exception e) {
			LogUtil.showMessage(this,"访问网络失败");
			e.printStackTrace();
		}
	}
	/**
	 * Sends the selected cityId; the reply is routed by the tag "HolderBlock".
	 */
	public void HolderBlock(){
		try {
			if(NetWorkHelper.isWifiandMobileNet(this)){
				date=new HashMap<String, Object>();
				date.put("cityId", cityId);
				NetAccess.requestByPost(SearchGroupActivity.this, "http://server.example/app/pcaserver/getArea", this, date, null, "HolderBlock");
			}
		} catch (Exception e) {
			LogUtil.showMessage(this,"访问网络失败");
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Routes each reply by its flag. A null body shows a network failure message. A body whose
	 * "success" is false shows the server's "message". Otherwise the "date" field is parsed as a
	 * list of models, the name list is rebuilt from it, and that list becomes the adapter of the
	 * current dialog.
	 */
	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		if(flag.equals("HolderProvince")){
			if(object!=null){
				JSONObject jsonObject=JSONObject.parseObject(object);
				boolean isSuccess=jsonObject.getBoolean("success");
				if(isSuccess){
					//解析返回的数据
					String data=jsonObject.getString("date");
					provinceArray=null;
					provinceArray=(ArrayList<Province>) JSONArray.parseArray(data, Province.class);
					setProvinceName(provinceArray);
					dialogAQ.id(R.id.dialog_search_listview).adapter(new ArrayAdapter<String>(this, R.layout.item_search_listview, provinceNameArray));			
					dialogAQ.id(R.id.dialog_search_listview).itemClicked(new provinceItemListener());
				}else {
					LogUtil.showMessage(this,jsonObject.getString("message"));
				}
			}else {
				LogUtil.showMessage(this,"访问网络失败");
			}
		}
		if(flag.equals("HolderCity")){
			if(object!=null){
				JSONObject jsonObject=JSONObject.parseObject(object);
				boolean isSuccess=jsonObject.getBoolean("success");
				if(isSuccess){
					//解析返回的数据
					String data=jsonObject.getString("date");
					cityArray=null;
					cityArray=(ArrayList<City>) JSONArray.parseArray(data, City.class);
					setCityName(cityArray);
					dialogAQ.id(R.id.dialog_search_listview).adapter(new ArrayAdapter<String>(this, R.layout.item_search_listview, cityNameArray));
					dialogAQ.id(R.id.dialog_search_listview).itemClicked(new cityItemListener());
				}else {
					LogUtil.showMessage(this,jsonObject.getString("message"));
				}
			}else {
				LogUtil.showMessage(this,"访问网络失败");
			}
		}
		if(flag.equals("HolderBlock")){
			if(object!=null){
				JSONObject jsonObject=JSONObject.parseObject(object);
				boolean isSuccess=jsonObject.getBoolean("success");
				if(isSuccess){
					//解析返回的数据
					String data=jsonObject.getString("date");
					areaArray=null;
					areaArray=(ArrayList<Area>) JSONArray.parseArray(data, Area.class);
					setAreaName(areaArray);
					dialogAQ.id(R.id.dialog_search_listview).adapter(new ArrayAdapter<String>(this, R.layout.item_search_listview, areaNameArray));
					dialogAQ.id(R.id.dialog_search_listview).itemClicked(new areaItemListener());
				}else {
					LogUtil.showMessage(this,jsonObject.getString("message"));
				}
			}else {
				LogUtil.showMessage(this,"访问网络失败");
			}
		}
	}
	
	/**
	 * Picking a province resets city and district to "全部" and clears their ids, so no stale
	 * lower-level id survives a change higher up.
	 */
	private class provinceItemListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			searchAQ.id(R.id.province_textview).text(provinceArray.get(position).getProvinceName());
			provinceId=provinceArray.get(position).getProvinceId();
			searchAQ.id(R.id.city_textview).text("全部");
			cityId=null;
			searchAQ.id(R.id.area_textview).text("全部");
			areaId=null;
			dialog.dismiss();
		}
		
	}
	
	/**
	 * Picking a city clears only the district, which depends on it.
	 */
	private class cityItemListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			searchAQ.id(R.id.city_textview).text(cityArray.get(position).getCityName());
			cityId=cityArray.get(position).getCityId();
			searchAQ.id(R.id.area_textview).text("全部");
			areaId=null;
			dialog.dismiss();
		}
		
	}
	
	private class areaItemListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			searchAQ.id(R.id.area_textview).text(areaArray.get(position).getAreaName());
			areaId=areaArray.get(position).getAreaId();
			dialog.dismiss();
		}
		
	}
	
	/**
	 * Maps position 0 to type 1 (普通群) and position 1 to type 2 (班级群).
	 */
	private class kindItemListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(position==0){
				searchAQ.id(R.id.kind_textview).text("普通群");
			}else {
				searchAQ.id(R.id.kind_textview).text("班级群");
			}
			flockType=position+1;
			dialog.dismiss();
		}
		
	}
	
	/**
	 * Clears before filling, so a second reply replaces the names instead of appending to them.
	 */
	private void setProvinceName(ArrayList<Province> array){
		provinceNameArray.clear();
		for(int i=0;i<array.size();i++){
			provinceNameArray.add(array.get(i).getProvinceName());
		}
	}
	private void setCityName(ArrayList<City> array){
		cityNameArray.clear();
		for(int i=0;i<array.size();i++){
			cityNameArray.add(array.get(i).getCityName());
		}
	}
	private void setAreaName(ArrayList<Area> array){
		areaNameArray.clear();
		for(int i=0;i<array.size();i++){
			areaNameArray.add(array.get(i).getAreaName());
		}
	}
}
