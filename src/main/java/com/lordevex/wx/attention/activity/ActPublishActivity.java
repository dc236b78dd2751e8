/*
 * Lets the user publish an activity for a group with a title, text and optional picture. The
 * picture is picked through ImageTool into tempFile and previewed in onActivityResult, which also
 * sets d. The sure button checks that both fields are filled, then POSTs the user id, the
 * "groupId" extra as flockId, and the picture as Base64 only if d is set. onAccessComplete closes
 * the screen on success and otherwise shows the server message.
 */
package com.lordevex.wx.attention.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.wx.utils.FileUtil;
import com.lordevex.wx.utils.ImageTool;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.T;
import com.wx.app.BaseLifeActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ActPublishActivity extends BaseLifeActivity implements View.OnClickListener, NetAccess.NetAccessListener {
	private File tempFile=null;
	private AQuery actAQ;
	/**
	 * Non-null only after a pick returned RESULT_OK; it decides whether a picture is sent.
	 */
	private Drawable d;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_act_publish);
		init();
		// tempFile is first read in the add click and in onActivityResult, and both run after
		// onCreate returns.
		tempFile=new File(FileUtil.getGroupPartyIcon(this));
	}

	private void init() {
		actAQ=new AQuery(this);
		actAQ.id(R.id.login_reback_btn).clicked(this);
		actAQ.id(R.id.sure).clicked(this);
		actAQ.id(R.id.add).clicked(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_reback_btn:
			ActPublishActivity.this.finish();
			break;
		case R.id.add:
			ImageTool.getLocationImg(this, tempFile);
			break;
		case R.id.sure:
			String title=actAQ.id(R.id.tt).getText().toString().trim();
			String content=actAQ.id(R.id.content).getText().toString().trim();
			if(TextUtils.isEmpty(title)|| TextUtils.isEmpty(content)){
				T.showShort(this, "输入不允许为空~~");
			}else{
				Map<String,Object> params=new HashMap<String, Object>();
				params.put("userId", PreferenceUtils.getPrefString(this, "userId", ""));
				params.put("flockId", this.getIntent().getStringExtra("groupId"));
				params.put("activityTitle", title);
				params.put("activityAbout", content);
				if(d!=null){
					// The bitmap is loaded from tempFile through getSmallBitmap and sent as a
					// Base64 string.
					params.put("activityPic", ImageTool.bitmapToBase64(ImageTool.getSmallBitmap(tempFile.getAbsolutePath())));
				}
				NetAccess.requestByPost(this, "http://api.example/weixiaobao/factivityserver/issueFActivity", this, params);
			}
			break;
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code is accepted; a cancelled pick leaves d and the preview unchanged.
		if(resultCode==Activity.RESULT_OK){
			d=Drawable.createFromPath(tempFile.getAbsolutePath());
			actAQ.id(R.id.add).getImageView().setImageDrawable(d);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status, String flag) {
		if (object == null) {
			T.showShort(this, "访问网络失败");
			return;
		}
		Log.i("test", object);
		JSONObject json= JSON.parseObject(object);
		// getBooleanValue yields false when "success" is missing, so that case takes the message
		// branch.
		if(json.getBooleanValue("success")){
			T.showShort(this, "发布成功");
			this.finish();
		}else{
			T.showShort(this, json.getString("message"));
		}
		
	}
}
