// Stand-in for the LazyLoadDemo library's com.geniusgithub.lazyloaddemo.cache.ImageLoader (outside
// code, not served by any registry): shows a picture from a URL (or a local path) in an ImageView,
// through a memory cache and a FileCache, downloading on a background thread with java.net.URL.
package com.geniusgithub.lazyloaddemo.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ImageLoader {
	private static final String TAG = "ImageLoader";
	/** decodeFile scales a picture down until its longer side is at most this. */
	private static final int REQUIRED_SIZE = 800;

	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private static final ExecutorService executor = Executors.newFixedThreadPool(5,
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, TAG);
					t.setDaemon(true);
					return t;
				}
			});
	/** The URL each view should show now; a view reused for another row drops the older load. */
	private static final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	private final FileCache fileCache;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);
	}

	/**
	 * Shows url in imageView: at once from memory, otherwise from the file cache or (unless
	 * isLoadOnlyFromCache) the network on a background thread. Until then the view keeps what it
	 * shows.
	 */
	public void DisplayImage(final String url, final ImageView imageView, final boolean isLoadOnlyFromCache) {
		if (url == null || imageView == null) {
			return;
		}
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		executor.submit(new Runnable() {
			@Override
			public void run() {
				if (isReused(imageView, url)) {
					return;
				}
				final Bitmap bm = getBitmap(url, isLoadOnlyFromCache);
				if (bm == null) {
					return;
				}
				memoryCache.put(url, bm);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!isReused(imageView, url)) {
							imageView.setImageBitmap(bm);
						}
					}
				});
			}
		});
	}

	/** Decodes a picture file, scaled down to a sensible size; null when it can't be read. */
	public static Bitmap decodeFile(File f) {
		if (f == null || !f.isFile()) {
			return null;
		}
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, o);
			in.close();
			if (o.outWidth <= 0 || o.outHeight <= 0) {
				return null;
			}
			int scale = 1;
			while (Math.max(o.outWidth, o.outHeight) / scale > REQUIRED_SIZE) {
				scale *= 2;
			}
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			in = new FileInputStream(f);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
			in.close();
			return bitmap;
		} catch (IOException e) {
			Log.w(TAG, "decodeFile " + f + ": " + e.getMessage());
			return null;
		}
	}

	/** Drops a URL's picture from the memory cache (FileCache.deletByUrl drops the file). */
	static void forget(String url) {
		memoryCache.remove(url);
	}

	private boolean isReused(ImageView imageView, String url) {
		String current = imageViews.get(imageView);
		return current == null || !current.equals(url);
	}

	private Bitmap getBitmap(String url, boolean isLoadOnlyFromCache) {
		if (url.startsWith("/")) {
			return decodeFile(new File(url));
		}
		File f = fileCache.getFile(url);
		Bitmap cached = decodeFile(f);
		if (cached != null || isLoadOnlyFromCache) {
			return cached;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "HTTP " + conn.getResponseCode() + " for " + url);
				return null;
			}
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(f);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = is.read(buf)) != -1) {
					os.write(buf, 0, n);
				}
			} finally {
				os.close();
				is.close();
			}
			Bitmap bm = decodeFile(f);
			if (bm == null) {
				f.delete();
			}
			return bm;
		} catch (IOException e) {
			Log.w(TAG, "download " + url + ": " + e.getMessage());
			f.delete();
			return null;
		} catch (RuntimeException e) {
			Log.w(TAG, "bad picture url " + url + ": " + e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
