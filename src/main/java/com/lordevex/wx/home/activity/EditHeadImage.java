/*
 * Lets the user change the avatar. On open it makes sure the icon folder exists, backs up the
 * current icon to the file from getIconUrl(this, 2) and shows it. Picking an image fills tempFile,
 * which onActivityResult shows again. Confirm writes scaled copies, uploads a 100-pixel version as
 * base64 and clears the cached old picture. Going back without confirming copies the backup over
 * the icon, and a successful upload stores the new picture address and closes the screen.
 */
package com.lordevex.wx.home.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.geniusgithub.lazyloaddemo.cache.FileCache;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.wx.utils.FileUtil;
import com.lordevex.wx.utils.ImageTool;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.T;
import com.lordevex.wx.view.CircularImage;
import com.lordevex.wx.view.RoundAngleImageView;
import com.wx.app.BaseLifeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 修改头像
 * 
 *
 */
public class EditHeadImage extends BaseLifeActivity implements View.OnClickListener ,NetAccess.NetAccessListener{
	
	AQuery aq;
	private CircularImage ci;
	private RoundAngleImageView ri;
	/**
	 * Working avatar file: picking an image writes into it and confirm reads from it.
	 */
	private File tempFile;
	/**
	 * Set by confirm; stops the back path from restoring the backup over the new image.
	 */
	private boolean hasSure = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_edithead);
		init();
		ci = (CircularImage)findViewById(R.id.CircularImage);
		ri = (RoundAngleImageView)findViewById(R.id.img_2);
		// 做文件夹的生成和图像拷贝处理
		File fileWeixiao = new File(FileUtil.sdDir + "/weixiao/icon");
		if (!fileWeixiao.exists()) {
			fileWeixiao.mkdir();
		}
		tempFile = new File(FileUtil.getIconUrl(this));// 缓存头像
		// The -1 result is ignored, so when no icon exists yet the screen opens without a backup.
		CopySdcardFile(FileUtil.getIconUrl(this), FileUtil.getIconUrl(this,2));
		Log.i("test", "copy start!");
		// The default here is true, unlike EditMessage, which uses false.
		boolean hasTouxiang = PreferenceUtils.getPrefBoolean(this, "hasTouxiang", true);
		if(hasTouxiang){
			Bitmap bmp = ImageTool.outMemoryCheck(tempFile.getAbsolutePath());
			ri.setImageBitmap(bmp);
			ci.setImageBitmap(bmp);
		}else{
			ci.setImageResource(R.drawable.icon_dafaul);
			ri.setImageResource(R.drawable.icon_dafaul);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void init() {
		aq = new AQuery(this);
		aq.id(R.id.reback_btn).clicked(this);
		aq.id(R.id.btn_uploadHeadImage).clicked(this);
		aq.id(R.id.btn_confirm).clicked(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/* 返回按钮 */
		case R.id.reback_btn:
			// Copies the backup over the working icon, which discards any image picked in this
			// session.
			if(!hasSure){
				CopySdcardFile(FileUtil.getIconUrl(this, 2), FileUtil.getIconUrl(this));
				Log.i("test", "copy back!");
			}
			finish();
			break;
		case R.id.btn_uploadHeadImage:
			// onActivityResult reloads tempFile on RESULT_OK, so the picked image must end up in
			// that file.
			ImageTool.getLocationImg(EditHeadImage.this, tempFile);
			break;
		case R.id.btn_confirm:
			// Disabled to stop repeated uploads; onAccessComplete enables it again.
			aq.id(R.id.btn_confirm).clickable(false);
			hasSure = true;
			// First tempFile is overwritten with a 150-pixel version, then a 100-pixel version
			// goes to the variant-3 path. An IOException skips the rest of these saves, but the
			// upload still runs.
			Bitmap b = ImageTool.getSmallBitmap(tempFile.getAbsolutePath(), 150, 150);
			try {
				ImageTool.saveFile(b, tempFile.getAbsolutePath());
				b = ImageTool.getSmallBitmap(tempFile.getAbsolutePath(), 100, 100);
				Log.i("test", "p = " + tempFile.getAbsolutePath());
				ImageTool.saveFile(b, FileUtil.getIconUrl(this,3));
			} catch (IOException e) {
				e.printStackTrace();
			}
			String base64 = ImageTool.bitmapToBase64(ImageTool.getSmallBitmap(tempFile.getAbsolutePath(), 100, 100));
			Map<String, Object> params = new HashMap<String, Object>();
			// If no userId is stored, the placeholder "暂无" is sent.
			String userId = PreferenceUtils.getPrefString(this, "userId", "暂无");
			params.put("userId", userId);
			params.put("userPic",base64);
			NetAccess.requestByGet(this, "http://api.example/weixiaobao/userserver/updateUserPic", this, params);
			// Removes the cache entry for the old picture address so the new picture gets
			// downloaded.
			FileCache fileCache = new FileCache(this);
			String url = PreferenceUtils.getPrefString(this, "userPic", null);
			fileCache.deletByUrl(url);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back goes through the same restore logic; finish() in onClick closes the screen.
		onClick(findViewById(R.id.reback_btn));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// requestCode is not checked, so any successful result reloads tempFile.
			Bitmap bmp = ImageTool.getSmallBitmap(tempFile.getAbsolutePath());
			ri.setImageBitmap(bmp);
			ci.setImageBitmap(bmp);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// 复制文件夹到sdcard
	public int copy(String fromFile, String toFile) {
		// 要复制的文件目录
		File[] currentFiles;
		// Returns -1 if the source is missing. Names are appended directly, so toFile must end
		// with "/"; for example, a file x in "/a/" is copied to "/b/x".
		File root = new File(fromFile);
		// 如同判断SD卡是否存在或者文件是否存在
		// 如果不存在则 return出去
		if (!root.exists()) {
			return -1;
		}
		// 如果存在则获取当前目录下的全部文件 填充数组
		currentFiles = root.listFiles();

		// 目标目录
		File targetDir = new File(toFile);
		// 创建目录
		if (!targetDir.exists()) {
			targetDir.mkdirs();
		}
		// 遍历要复制该目录下的全部文件
		for (int i = 0; i < currentFiles.length; i++) {
			if (currentFiles[i].isDirectory())// 如果当前项为子目录 进行递归
			{
				copy(currentFiles[i].getPath() + "/", toFile
						+ currentFiles[i].getName() + "/");

			} else// 如果当前项为文件则进行文件拷贝
			{
				CopySdcardFile(currentFiles[i].getPath(), toFile
						+ currentFiles[i].getName());
			}
		}
		return 0;
	}

	// 文件拷贝
	// 要复制的目录下的所有非子目录(文件夹)文件拷贝
	public int CopySdcardFile(String fromFile, String toFile) {
		// Copies in 1 KB chunks and overwrites the target. Returns 0 on success, or -1 on any
		// exception such as a missing source; try-with-resources closes both streams.
		try (InputStream fosfrom = new FileInputStream(fromFile);
				OutputStream fosto = new FileOutputStream(toFile)) {
			byte bt[] = new byte[1024];
			int c;
			while ((c = fosfrom.read(bt)) > 0) {
				fosto.write(bt, 0, c);
			}
			return 0;

		} catch (Exception ex) {
			return -1;
		}
	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status, String flag) {
		// A null reply only enables confirm again, with no message to the user.
		if (object == null) {
			aq.id(R.id.btn_confirm).clickable(true);
			return;
		}
		JSONObject json = JSON.parseObject(object);
		if(json.getBooleanValue("success")){	//返回正确的数据
			T.showShort(this, "上传成功");
			String userPic = json.getString("userPic");
			PreferenceUtils.setPrefString(this, "userPic", userPic);
			finish();
			aq.id(R.id.btn_confirm).clickable(true);
		}else{
			aq.id(R.id.btn_confirm).clickable(true);
			T.showShort(this, json.getString("message"));
		}
	}
}
