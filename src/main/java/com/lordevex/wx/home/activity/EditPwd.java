/*
 * Changes the account password. It first checks locally that the typed current password equals the
 * one kept in preferences under "password", that the new password and its confirmation match, and
 * that the length is allowed. It then posts MD5 hashes of the old and new passwords with the user
 * id. A successful reply stores the new password and closes the screen.
 */
package com.lordevex.wx.home.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.network.NetAccess.NetAccessListener;
import com.lordevex.wx.utils.MD5Util;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.T;
import com.wx.app.BaseLifeActivity;

import java.util.HashMap;
import java.util.Map;

public class EditPwd extends BaseLifeActivity implements OnClickListener, NetAccessListener {

	AQuery aq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_editpwd);
		init();
	}

	private void init(){
		aq=new AQuery(this);
		aq.id(R.id.reback_btn).clicked(this);
		aq.id(R.id.btn_confirm).clicked(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;
		case R.id.btn_confirm:

			String pwd = PreferenceUtils.getPrefString(this, "password", "null");
			String pwd_c = aq.id(R.id.pwd_currant).getText().toString();
			String pwd_n = aq.id(R.id.pwd_new).getText().toString();
			String pwd_nc = aq.id(R.id.pwd_confirm).getText().toString();
			// The checks run in order: current password, then match, then length. Each failure
			// shows a toast and sends no request.
			if(pwd_c.equals(pwd)){
				if(pwd_n.equals(pwd_nc)){
					// Lengths 6 through 20 are accepted: 5 or 21 characters are rejected.
					if(pwd_n.length()<6 || pwd_n.length()>20){
						T.showShort(this, "密码必须为6到20位");
						return;
					}
					Map<String, Object> data = new HashMap<String, Object>();
					String userId = PreferenceUtils.getPrefString(this, "userId", "");
					data.put("userId", userId);
					data.put("oldPsw", MD5Util.MD5String(pwd_c));
					data.put("newPsw", MD5Util.MD5String(pwd_n));
					// No flag is passed; onAccessComplete handles every reply the same way.
					NetAccess.requestByPost(this, "https://api.example/weixiaobao/userserver/updatePassword", this, data);
				}else{
					T.showShort(this, "新密码不一致");
				}
			}else{
				T.showShort(this, "当前密码有误");
			}
			break;
		}
	}

	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		if (object == null) {
			T.showShort(this, "访问网络失败");
			return;
		}
		JSONObject json = JSON.parseObject(object);
		if(json.getBooleanValue("success")){
			T.showShort(this, "修改密码成功");
			// The new-password field is read again when the reply arrives; the stored value is
			// what the next change compares the current password against.
			PreferenceUtils.setPrefString(this, "password", aq.id(R.id.pwd_new).getText().toString());
			finish();
		}else{
			T.showShort(this, "修改密码失败："+json.getString("message"));
		}
	}
}
