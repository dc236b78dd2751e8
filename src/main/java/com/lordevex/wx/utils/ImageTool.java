/*
 * Turns image files into bitmaps small enough for chat. decodeSampled reads the size first and
 * decodes at a power-of-two sample; getSmallBitmap rescales that to fit the box exactly; getimage
 * then shrinks the JPEG size before sending. Other helpers save bitmaps through
 * FileUtil.createNewFile, encode them as Base64 and launch the crop picker, whose result arrives
 * under REQUEST_PICK_IMAGE.
 */
package com.lordevex.wx.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.androidquery.callback.ImageOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具：缩小、压缩、保存、转 Base64、选图。
 */
public class ImageTool {
	/** 选图（裁剪）时用的请求码 */
	public static final int REQUEST_PICK_IMAGE = 5;

	/** AQuery 加载网络图片的选项：圆角、内存和文件缓存 */
	public static ImageOptions getRoundIO(Context context) {
		ImageOptions options = new ImageOptions();
		// The corner radius is 8dp converted to pixels, for example 16 at density 2.
		options.round = (int) (8 * context.getResources().getDisplayMetrics().density);
		options.memCache = true;
		options.fileCache = true;
		return options;
	}

	/**
	 * 从相册选一张图，裁成正方形写到 file；选好后调用方的 onActivityResult 收到 RESULT_OK，再从 file 读图。
	 */
	public static void getLocationImg(Activity activity, File file) {
		// The target folder is made first so the picker can write the cropped file there.
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// The crop extras ask for a 1:1 square scaled to 300x300. With return-data false, the
		// picture goes only to the file named by EXTRA_OUTPUT and is not sent back in the result
		// intent.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		try {
			activity.startActivityForResult(intent, REQUEST_PICK_IMAGE);
		} catch (ActivityNotFoundException e) {
			T.showShort(activity, "没有可用的相册");
		}
	}

	/** 按约 480x800 缩小 */
	public static Bitmap getSmallBitmap(String filePath) {
		return decodeSampled(filePath, 480, 800);
	}

	/** 缩到 reqWidth x reqHeight 以内（保持比例） */
	public static Bitmap getSmallBitmap(String filePath, int reqWidth, int reqHeight) {
		Bitmap bm = decodeSampled(filePath, reqWidth, reqHeight);
		if (bm == null) {
			return null;
		}
		// The fit factor is the smaller of the two ratios. For example, a 1000x1500 decode into
		// 480x800 gives min(0.48, 0.53) = 0.48, which makes 480x720.
		float scale = Math.min((float) reqWidth / bm.getWidth(), (float) reqHeight / bm.getHeight());
		// Never enlarges: an image already inside the box is returned as decoded.
		if (scale >= 1f) {
			return bm;
		}
		int w = Math.max(1, Math.round(bm.getWidth() * scale));
		int h = Math.max(1, Math.round(bm.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(bm, w, h, true);
		// createScaledBitmap can return the same bitmap, which must not be recycled.
		if (scaled != bm) {
			bm.recycle();
		}
		return scaled;
	}

	/** 发送前压缩：缩到约 480x800，再把 JPEG 压到 100KB 左右 */
	public static Bitmap getimage(String srcPath) {
		Bitmap bm = getSmallBitmap(srcPath);
		if (bm == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 90;
		bm.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// Starting at 90, quality drops by 10 while the JPEG is over 100KB, stopping at 10.
		// size/1024 rounds down, so anything under 101KB passes.
		while (baos.size() / 1024 > 100 && quality > 10) {
			baos.reset();
			quality -= 10;
			bm.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		byte[] bytes = baos.toByteArray();
		Bitmap compressed = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// Returns the image as the compressed JPEG shows it. If decoding those bytes fails, the
		// downsized but uncompressed bitmap is returned instead.
		return compressed != null ? compressed : bm;
	}

	/** 读图，内存不够时逐步缩小再读 */
	public static Bitmap outMemoryCheck(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Tries samples 1, 2, 4, 8 and 16, each halving both sides again after an
		// OutOfMemoryError, and returns null if even 16 fails. A file that cannot be read returns
		// null at once, with no retry.
		for (int sample = 1; sample <= 16; sample *= 2) {
			opts.inSampleSize = sample;
			try {
				return decodeFile(path, opts);
			} catch (OutOfMemoryError e) {
				L.e("ImageTool", "outMemoryCheck: sample " + sample + " too big");
			}
		}
		return null;
	}

	/** 存成 JPEG */
	public static void saveFile(Bitmap bm, String path) throws IOException {
		save(bm, path, Bitmap.CompressFormat.JPEG, 90);
	}

	/** 存成 PNG（二维码） */
	public static void saveFile2(Bitmap bm, String path) throws IOException {
		save(bm, path, Bitmap.CompressFormat.PNG, 100);
	}

	/** 转为 JPEG 的 Base64 文本（不换行），bm 为 null 时得 null */
	public static String bitmapToBase64(Bitmap bm) {
		if (bm == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
	}

	private static void save(Bitmap bm, String path, Bitmap.CompressFormat format, int quality)
			throws IOException {
		if (bm == null) {
			// A null bitmap and a failed compress both surface as IOException, and the stream is
			// closed in either case.
			throw new IOException("没有图片可保存: " + path);
		}
		File file = FileUtil.createNewFile(path);
		FileOutputStream out = new FileOutputStream(file);
		try {
			if (!bm.compress(format, quality, out)) {
				throw new IOException("图片保存失败: " + path);
			}
			out.flush();
		} finally {
			out.close();
		}
	}

	private static Bitmap decodeSampled(String filePath, int reqWidth, int reqHeight) {
		if (filePath == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight. An unreadable file leaves them at 0 or
		// below, which gives null.
		opts.inJustDecodeBounds = true;
		decodeFile(filePath, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// The sample doubles while the image would still cover the request. For example, 2000x3000
		// for 480x800 stops at 2, because 3000/4 = 750 is below 800.
		while (opts.outWidth / (sample * 2) >= reqWidth && opts.outHeight / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		opts.inSampleSize = sample;
		opts.inJustDecodeBounds = false;
		return decodeFile(filePath, opts);
	}

	/** BitmapFactory.decodeFile over our own stream; null when the file can't be read. */
	private static Bitmap decodeFile(String path, BitmapFactory.Options opts) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
			// IOException covers both a missing file and a failed read. decodeStream itself
			// returns null for data it cannot decode.
			return BitmapFactory.decodeStream(in, null, opts);
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// read already done
				}
			}
		}
	}
}
