/*
 * Sends GET or POST form requests to the backend through AQuery and hands the response body, or
 * null on failure, to a NetAccessListener. Every public overload funnels into request. request
 * drops null parameters, rewrites the address with localUrl, and for GET appends the encoded form
 * to the query string. It then builds a cache key from the full request. The AjaxCallback built
 * there logs the outcome. For the cache variants, it swaps a null body for the copy read by cached
 * before calling the listener.
 */
package com.lordevex.network;

import android.app.Activity;
import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.lordevex.wx.utils.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * 访问后台接口：GET/POST 表单请求，应答正文（失败时为 null）交给 NetAccessListener。
 * 每个地址的协议和主机换成系统属性 wx.backend（默认 http://127.0.0.1:8090），路径不变。
 * progress：请求期间显示的进度（Dialog、View 或 Activity，可为 null）；
 * flag：原样交回监听者，区分同一监听者的多个请求；
 * retry：网络出错时再试两次；
 * *Cache：每次都向服务器取最新数据并存入 AQuery 的文件缓存，访问失败时交回上次缓存的应答。
 */
public class NetAccess {

	/**
	 * Called once per request when it finishes; object is the body text, or null when the request
	 * failed and no cached copy was found.
	 */
	public interface NetAccessListener {
		void onAccessComplete(String url, String object, AjaxStatus status, String flag);
	}

	private static final String DEFAULT_BACKEND = "http://127.0.0.1:8090";

	public static void requestByGet(Context context, String url, NetAccessListener listener,
			Map<String, Object> params) {
		requestByGet(context, url, listener, params, null, null);
	}

	public static void requestByGet(Context context, String url, NetAccessListener listener,
			Map<String, Object> params, Object progress, String flag) {
		request(context, url, listener, params, progress, flag, false, false, false);
	}

	public static void requestByGetCache(Context context, String url, NetAccessListener listener,
			Map<String, Object> params, String flag) {
		request(context, url, listener, params, null, flag, false, true, false);
	}

	public static void requestByPost(Context context, String url, NetAccessListener listener,
			Map<String, Object> params) {
		requestByPost(context, url, listener, params, null, null);
	}

	public static void requestByPost(Context context, String url, NetAccessListener listener,
			Map<String, Object> params, Object progress, String flag) {
		requestByPost(context, url, listener, params, progress, flag, false);
	}

	public static void requestByPost(Context context, String url, NetAccessListener listener,
			Map<String, Object> params, Object progress, String flag, boolean retry) {
		request(context, url, listener, params, progress, flag, true, false, retry);
	}

	public static void requestByPostCache(Context context, String url, NetAccessListener listener,
			Map<String, Object> params, String flag) {
		request(context, url, listener, params, null, flag, true, true, false);
	}

	private static void request(Context context, final String url, final NetAccessListener listener,
			Map<String, Object> params, Object progress, final String flag, boolean post,
			boolean cache, boolean retry) {
		// 值为 null 的参数不发送
		Map<String, Object> values = new TreeMap<String, Object>();
		// Entries with a null key or value are skipped, and a TreeMap sorts the rest by name. The
		// same form therefore always encodes to the same string, and so to the same cache key,
		// whatever order params had.
		if (params != null) {
			for (Map.Entry<String, Object> e : params.entrySet()) {
				if (e.getKey() != null && e.getValue() != null) {
					values.put(e.getKey(), e.getValue());
				}
			}
		}
		String target = localUrl(url);
		if (!post && !values.isEmpty()) {
			// Example: a target ending in /list with values {b=2, a=1} becomes /list?a=1&b=2; if
			// the address already holds '?', the pairs are joined with '&' instead.
			target += (target.indexOf('?') < 0 ? "?" : "&") + encode(values);
		}
		// 缓存以完整请求（地址加表单）为键
		final String key = post && !values.isEmpty() ? target + "#" + encode(values) : target;
		final AQuery aq = context instanceof Activity ? new AQuery((Activity) context) : new AQuery(context);
		AjaxCallback<String> cb = new AjaxCallback<String>() {
			@Override
			public void callback(String u, String object, AjaxStatus status) {
				// Only a null body triggers the fallback; an empty but successful body is passed
				// through as is, and with no cached file the listener still receives null.
				if (object == null && cache) {
					object = cached(aq, key);
				}
				L.i("NetAccess", url + " [" + status.getCode() + "] " + object);
				if (listener != null) {
					listener.onAccessComplete(url, object, status, flag);
				}
			}
		};
		// The cache key (url) and the address actually fetched (networkUrl) differ only for POST.
		// There the key carries the '#'-joined form, so two POSTs to one path with different forms
		// are cached apart.
		cb.type(String.class).url(key).networkUrl(target);
		if (post) {
			cb.params(values);
		}
		if (cache) {
			// refresh(true) fetches from the network even when a cached file exists, while
			// fileCache(true) stores the new response so the callback can fall back to it next
			// time.
			cb.fileCache(true).refresh(true);
		}
		if (retry) {
			cb.retry(2);
		}
		if (progress != null) {
			cb.progress(progress);
		}
		aq.ajax(cb);
	}

	/** 换成 wx.backend 的协议和主机，保留路径和查询串。 */
	public static String localUrl(String url) {
		String base = System.getProperty("wx.backend", DEFAULT_BACKEND);
		// Dropping a trailing '/' keeps base and path from meeting as '//'.
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		int scheme = url.indexOf("://");
		int path = url.indexOf('/', scheme < 0 ? 0 : scheme + 3);
		return base + (path < 0 ? "/" : url.substring(path));
	}

	private static String encode(Map<String, Object> values) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, Object> e : values.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java runtime must support, so this branch is not expected
			// to run.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/**
	 * Reads the file AQuery cached under key as UTF-8 text; a missing file or any read error
	 * yields null, which the callback passes on as a failure.
	 */
	private static String cached(AQuery aq, String key) {
		try {
			File file = aq.getCachedFile(key);
			return file == null ? null : new String(AQUtility.toBytes(new FileInputStream(file)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
