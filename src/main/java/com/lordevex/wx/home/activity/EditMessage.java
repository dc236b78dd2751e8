/*
 * Shows the user's profile menu, with an editable name and links to avatar, phone, password,
 * authentication and help screens. onResume loads the stored name into the field and keeps it in
 * userName. Holder sends an update only when the trimmed field differs from userName, passing the
 * new name as the request flag. onAccessComplete saves that flag as the stored name on success.
 * Every way of leaving the screen calls Holder first, so an edited name is sent before navigation.
 */
package com.lordevex.wx.home.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.wx.main.activiy.AuthenticaitonActivity;
import com.lordevex.wx.utils.FileUtil;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.S;
import com.lordevex.wx.view.CircularImage;
import com.wx.app.BaseLifeActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 我的界面，用户信息界面
 * 
 *
 */
public class EditMessage extends BaseLifeActivity implements View.OnClickListener ,NetAccess.NetAccessListener{
	
	AQuery aq;
	private CircularImage ci;
	/**
	 * Name as loaded in the last onResume; Holder compares the field against it to detect a
	 * change.
	 */
	private String userName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_editmessage);
		init();
		S.filterEditText(aq.id(R.id.edit_userName).getEditText());
		ci = (CircularImage)findViewById(R.id.CircularImage);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that no child view consumes hides the keyboard for the name field.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow( aq.id(R.id.edit_userName).getEditText().getWindowToken(), 0);
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onBackPressed() {
		// Holder still runs after super.onBackPressed, because finishing does not stop this method
		// from continuing.
		super.onBackPressed();
		Holder();
	}
	
	
	private void Holder(){
		// Trimmed before comparing. Example: "  Tom " against a stored "Tom" sends no request.
		String name = aq.id(R.id.edit_userName).getEditText().getText().toString().trim();
		if(!name.equals(userName)){
			Map<String, Object>  data=new HashMap<>();
			data.put("userName", name);
			data.put("userId", PreferenceUtils.getPrefString(this, "userId", ""));
			// The new name travels as the flag and comes back in onAccessComplete, where it is
			// saved.
			NetAccess.requestByPost(getBaseContext(), "http://api.example/weixiaobao/userserver/updateUserName", this, data, null, name, true);
		}
	}
	
	@Override
	protected void onResume() {
		needCommit = true;
		// "暂无" is shown when no name is stored; leaving it unchanged sends nothing, since it
		// equals userName.
		userName = PreferenceUtils.getPrefString(this, "userName", "暂无");
		aq.id(R.id.edit_userName).text(userName);
		super.onResume();
		File tempFile = new File(FileUtil.getIconUrl(this));// 缓存头像
		// The avatar is read from the cached icon file only when "hasTouxiang" is stored as true;
		// the default is false.
		boolean hasTouxiang = PreferenceUtils.getPrefBoolean(this, "hasTouxiang", false);
		Log.i("test", "hasTouxiang=" + hasTouxiang);
		if (hasTouxiang) {
			ci.setImageDrawable(Drawable.createFromPath(tempFile.getAbsolutePath()));
		}else{
			ci.setImageResource(R.drawable.icon_dafaul);
		}
	}
	
	private void init() {
		aq = new AQuery(this);
		aq.id(R.id.reback_btn).clicked(this);
		aq.id(R.id.CircularImage).clicked(this);
		aq.id(R.id.edit_phone).clicked(this);
		aq.id(R.id.edit_password).clicked(this);
		aq.id(R.id.sfyz).clicked(this);
		aq.id(R.id.setting_help).clicked(this);
	}
	
	boolean needCommit = true;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/* 返回按钮 */
		case R.id.reback_btn:
			// If the user comes back before the update reply arrives, onResume reloads the old
			// stored name into the field.
			Holder();
			finish();
			break;
		case R.id.CircularImage:
			Holder();
			IntentUtil.start_activity(this, EditHeadImage.class);
			break;
		case R.id.edit_phone:
			Holder();
			IntentUtil.start_activity(this, EditPhone.class);
			break;
		case R.id.edit_password:
			Holder();
			IntentUtil.start_activity(this, EditPwd.class);
			break;
		case R.id.sfyz:
			Holder();
			IntentUtil.start_activity(this, AuthenticaitonActivity.class);
			break;
		case R.id.setting_help:
			Holder();
			IntentUtil.start_activity(this, SettingHelp.class);
			break;
		default:
			break;
		}
	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status, String flag) {
		// A null reply is ignored silently; the "message" value is read but never shown.
		if(object != null){
			JSONObject jsonObject = JSON.parseObject(object);
	    	jsonObject.getString("message");
	    	if(jsonObject.getBooleanValue("success")){	//返回正确的数据
	    		PreferenceUtils.setPrefString(this, "userName", flag);
	    	}
		}
	}
	
}
