/*
 * Builds file paths under the app folder on external storage and creates the folders they need.
 * The paths are computed once, when the class loads. The getters create their subfolder on each
 * call and name per-user files after the "userId" preference, so one account's avatars and picked
 * images do not overwrite another's.
 */
package com.lordevex.wx.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 应用在存储卡上的目录与文件：都在 存储卡/weixiao 下，用到时建好目录。
 */
public class FileUtil {
	/** 存储卡根目录 */
	public static final String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	/** 应用目录（以“/”结尾），保存的图片、二维码放这里 */
	public static final String sdWeiXiao = sdDir + "/weixiao/";
	/** 下载的聊天大图 */
	public static final String Cache = sdWeiXiao + "cache";
	/** 语音 */
	public static final String RECORD_ROOT_PATH = sdWeiXiao + "record";
	/** 聊天图片 */
	public static final String CHAT_IMG_ROOT_PATH = sdWeiXiao + "chatimg";

	static {
		// Runs once on class load, before any getter, so the base folder exists even for callers
		// that only read the constants.
		createDirFile(sdWeiXiao);
	}

	/** 头像目录 */
	public static String getIconDir() {
		return createDirFile(sdWeiXiao + "icon").getAbsolutePath();
	}

	/** 当前用户的头像文件 */
	public static String getIconUrl(Context context) {
		return getIconDir() + "/" + userId(context) + ".jpg";
	}

	/**
	 * 当前用户头像的另一份：2 为修改前的备份，3 为 100x100 的小图。
	 */
	public static String getIconUrl(Context context, int which) {
		return getIconDir() + "/" + userId(context) + "_" + which + ".jpg";
	}

	/** 修改群资料时选的群头像 */
	public static String getGroupIcon(Context context) {
		return createDirFile(sdWeiXiao + "group").getAbsolutePath() + "/" + userId(context)
				+ "_flock.jpg";
	}

	/** 发布群活动时选的图片 */
	public static String getGroupPartyIcon(Context context) {
		return createDirFile(sdWeiXiao + "group").getAbsolutePath() + "/" + userId(context)
				+ "_party.jpg";
	}

	/** 聊天里要发送的图片 */
	public static String getChatSendImg(Context context) {
		return createDirFile(CHAT_IMG_ROOT_PATH).getAbsolutePath() + "/" + userId(context)
				+ "_send.jpg";
	}

	/** 建目录（含上级） */
	public static File createDirFile(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/** 建文件（含上级目录），已有的不动 */
	public static File createNewFile(String path) {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try {
			if (!file.exists()) {
				// On an I/O failure the error is only logged, and the File is still returned.
				file.createNewFile();
			}
		} catch (IOException e) {
			L.e("FileUtil", "createNewFile " + path + ": " + e.getMessage());
		}
		return file;
	}

	/** 删除目录里的全部文件和子目录，目录本身留着 */
	public static boolean delAllFile(String path) {
		File dir = new File(path);
		// A missing path or a plain file returns false and deletes nothing.
		if (!dir.isDirectory()) {
			return false;
		}
		boolean ok = true;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					// A subfolder is emptied first, since File.delete removes only empty folders.
					// Any failure makes the result false, but deleting carries on.
					ok &= delAllFile(f.getAbsolutePath());
				}
				ok &= f.delete();
			}
		}
		return ok;
	}

	/** 复制文件，成功 0，失败 -1 */
	public static int CopySdcardFile(String fromFile, String toFile) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(fromFile);
			out = new FileOutputStream(toFile);
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at end of file, which ends the loop. toFile was already created or
			// truncated when it was opened.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return 0;
		} catch (IOException e) {
			return -1;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				// 关闭失败不影响结果
			}
		}
	}

	private static String userId(Context context) {
		String id = PreferenceUtils.getPrefString(context, "userId", "");
		// An empty or missing userId gives "me", so getIconUrl returns ".../weixiao/icon/me.jpg".
		return id == null || id.length() == 0 ? "me" : id;
	}
}
