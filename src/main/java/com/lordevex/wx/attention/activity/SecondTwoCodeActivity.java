/*
 * Shows a contact's name, "about" text and round avatar from intent extras, and saves or shares
 * the bitmap held in FirstTwoCodeActivity.zcode. Save and share both write that bitmap to
 * FileUtil.sdWeiXiao + name + ".png". Share then gives that path to the ShareSDK one-key share
 * dialog. init starts ShareSDK and clears the Sina Weibo account, and onDestroy stops the SDK.
 */
package com.lordevex.wx.attention.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.utils.FileUtil;
import com.lordevex.wx.utils.ImageTool;
import com.lordevex.wx.utils.T;
import com.wx.app.BaseLifeActivity;

import java.io.IOException;

public class SecondTwoCodeActivity extends BaseLifeActivity implements
		View.OnClickListener {

	private String name;
	private AQuery secondAQ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_two_code_info);
		init();
	}

	private void init() {
		ShareSDK.initSDK(this);
		Platform weibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);
		// Removes any Sina Weibo account ShareSDK has stored, so sharing to Weibo starts without a
		// saved login.
		weibo.removeAccount();
		secondAQ = new AQuery(this);
		secondAQ.id(R.id.login_reback_btn).clicked(this);
		secondAQ.id(R.id.cancel).clicked(this);
		secondAQ.id(R.id.save).clicked(this);
		secondAQ.id(R.id.share).clicked(this);
		// Kept in a field because the save and share branches build the image file name from it.
		name = getIntent().getStringExtra("name");
		secondAQ.id(R.id.name).text(name);
		secondAQ.id(R.id.location).text(getIntent().getStringExtra("about"));
		secondAQ.id(R.id.img).image(	getIntent().getStringExtra("picUrl"),	ImageTool.getRoundIO(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_reback_btn:
			finish();
			break;
		case R.id.cancel:
			finish();
			break;
		case R.id.share://分享
			// The bitmap is read from a static field on FirstTwoCodeActivity, so it must have been
			// set there before this screen is used.
			Bitmap bm = FirstTwoCodeActivity.zcode;
			try {
				// The file is created first, and saveFile2 then writes the PNG to the same path.
				FileUtil.createNewFile(FileUtil.sdWeiXiao + name + ".png");
				ImageTool.saveFile2(bm, FileUtil.sdWeiXiao+name+".png");
			} catch (IOException e1) {
				e1.printStackTrace();
				T.showShort(this, "分享失败");
				break;
			}
	        // A failed save shows a toast and opens no share sheet.
	        OnekeyShare oks = new OnekeyShare();
	    	oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
	    	// title标题
	        oks.setTitle(getString(R.string.app_information));
	    	// text是分享文本
	        oks.setText(getString(R.string.app_information));
	    	// imagePath是图片的本地路径
	        oks.setImagePath(FileUtil.sdWeiXiao + name + ".png");//确保SDcard下面存在此张图片
	    	// url是分享链接
	        oks.setUrl("http://www.campus.example");
	     // 启动分享GUI
	     oks.show(this);
			break;
		case R.id.save:
			Bitmap bt = FirstTwoCodeActivity.zcode;
			try {
				// Uses the same path as share, so saving after sharing overwrites that file.
				FileUtil.createNewFile(FileUtil.sdWeiXiao + name + ".png");
				ImageTool.saveFile2(bt, FileUtil.sdWeiXiao+name+".png");
				T.showShort(this, "已保存到本地相册");
			} catch (Exception e) {
				e.printStackTrace();
				T.showShort(this, "保存失败");
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the initSDK call in init.
		ShareSDK.stopSDK(this);
	}

}
