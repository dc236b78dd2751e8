/*
 * Edits a group's name, description and icon. The fields are pre-filled from static values that
 * GroupDetailActivity sets from its server reply. Tapping the image hands a temp file to
 * ImageTool.getLocationImg, and a RESULT_OK result loads that file into the image view and marks
 * the icon as new. Confirming posts all the fields with the group id from the intent, and a
 * successful reply closes the page.
 */
package com.lordevex.wx.attention.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import com.lordevex.wx.view.CircularImage;
import com.wx.app.BaseLifeActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 管理群信息页面
 */
public class GroupInfoEditActvity extends BaseLifeActivity implements
		View.OnClickListener, NetAccess.NetAccessListener {

	private AQuery infoAQ;
	private CircularImage ci;
	private File tempFile;
	private Drawable d;
	private boolean isNewIcon=false;

	/**
	 * Shared statics written by GroupDetailActivity.onAccessComplete and read once in init, so
	 * they hold whatever the detail page last loaded.
	 */
	public static String flockPic="";
	public static String flockAbout="";
	public static String flockName="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_info_manage);
		init();
		// The temp file path is fixed per activity instance. Both the image picker and
		// onActivityResult use this same file.
		tempFile = new File(FileUtil.getGroupIcon(this));
	}

	private void init() {
		ci =(CircularImage) findViewById(R.id.circularImage);
		infoAQ = new AQuery(this);
		infoAQ.id(R.id.login_reback_btn).clicked(this);
		infoAQ.id(R.id.circularImage).clicked(this);
		infoAQ.id(R.id.sure).clicked(this);
		infoAQ.id(R.id.tt).text(flockName);
		infoAQ.id(R.id.content).text(flockAbout);
		infoAQ.id(R.id.circularImage).image(""+flockPic);


	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_reback_btn:
			finish();
			break;
		case R.id.circularImage:
			ImageTool.getLocationImg(this, tempFile);
			break;
		case R.id.sure:
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("userId", PreferenceUtils.getPrefString(this,
					"userId", ""));
			params.put("flockName", infoAQ.id(R.id.tt).getText().toString());
			// The group id comes from the extra that GroupManageActivity puts on the launching
			// intent.
			params.put("flockId",getIntent().getStringExtra("groupId"));

			// With a new icon, the temp file is scaled through getSmallBitmap with 180 by 180 and
			// sent as Base64. Otherwise the existing picture value is sent back unchanged.
			if(isNewIcon)
				params.put("flockPic",ImageTool.bitmapToBase64(ImageTool.getSmallBitmap(tempFile.getAbsolutePath(), 180,	180) ));
			else
				params.put("flockPic",flockPic);

			params.put("flockAbout", infoAQ.id(R.id.content).getText()
					.toString());
			// Every field, including a Base64 image, is sent in the body of a POST request.
			NetAccess.requestByPost(this, "http://api.example/app/flockserver/editFlock", this, params);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code with RESULT_OK is treated as a new icon.
		if (resultCode == Activity.RESULT_OK) {
			d = Drawable.createFromPath(tempFile.getAbsolutePath());
			ci.setImageDrawable(d);
			isNewIcon=true;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		if (object == null) {
			T.showShort(this, "访问网络失败");
			return;
		}
		JSONObject json = JSON.parseObject(object);
		// fastjson's getBooleanValue returns false when the key is missing, so a reply without
		// success is treated as a failure and its message is shown.
		if (json.getBooleanValue("success")) {
			T.showShort(this, "修改成功");
			finish();
		} else {
			T.showShort(this, json.getString("message"));
		}
	}
}
