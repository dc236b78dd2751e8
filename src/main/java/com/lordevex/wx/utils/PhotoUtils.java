/*
 * Starts the camera app writing to a new JPEG, named by timestamp, in the chat image folder, and
 * returns that path at once.
 */
package com.lordevex.wx.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * 拍照。
 */
public class PhotoUtils {
	/** 拍照的请求码，调用方在 onActivityResult 里按它收照片 */
	public static final int REQUEST_TAKE_PICTURE = 2;

	/**
	 * 打开相机，照片存到聊天图片目录下的新文件；返回该文件的路径。
	 */
	public static String takePicture(Activity activity) {
		File dir = FileUtil.createDirFile(FileUtil.CHAT_IMG_ROOT_PATH);
		File photo = new File(dir, System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		try {
			activity.startActivityForResult(intent, REQUEST_TAKE_PICTURE);
		} catch (ActivityNotFoundException e) {
			T.showShort(activity, "没有可用的相机");
		} catch (RuntimeException e) {
			// 系统不许把文件路径交给相机应用时
			L.e("PhotoUtils", "takePicture: " + e);
			T.showShort(activity, "无法打开相机");
		}
		// The path is returned even when the camera could not start. The caller should read the
		// file only after onActivityResult reports success for REQUEST_TAKE_PICTURE.
		return photo.getAbsolutePath();
	}
}
