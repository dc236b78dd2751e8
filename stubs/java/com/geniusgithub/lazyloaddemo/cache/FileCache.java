// Stand-in for the LazyLoadDemo library's com.geniusgithub.lazyloaddemo.cache.FileCache (outside code,
// not served by any registry): downloaded pictures kept as files in the app's cache folder, one file
// per URL.
package com.geniusgithub.lazyloaddemo.cache;

import android.content.Context;

import java.io.File;

public class FileCache {
	private final File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "LazyList");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	/** The cache file for a URL (it may not exist yet). */
	public File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	/** Drops the cached copy of a URL, so the next display downloads it again. */
	public boolean deletByUrl(String url) {
		if (url == null) {
			return false;
		}
		ImageLoader.forget(url);
		File f = getFile(url);
		return f.exists() && f.delete();
	}
}
