/*
 * Helpers for XMPP chat text. One takes the user part of a jid for display; the other turns
 * bracketed emoticon codes in a message into inline images, using the face map held by WXApp.
 */
package com.lordevex.wx.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.wx.app.WXApp;

import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XMPPHelper {

	/**
	 * Matches brackets with no brackets inside, such as "[微笑]"; in "[[a]" only "[a]" matches.
	 */
	private static final Pattern FACE_PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]");

	/**
	 * "1380000@localhost/WX" 中 "@" 前的用户名；没有 "@" 时原样返回
	 */
	public static String splitJidAndServer(String account) {
		if (account == null || !account.contains("@")) {
			return account;
		}
		return account.substring(0, account.indexOf('@'));
	}

	/**
	 * 把文字里的表情文字（如 "[微笑]"）换成表情图片；不认识的方括号文字保持原样。
	 *
	 * @param small true 时用小图（单行列表里），false 时用聊天气泡里的大小
	 */
	public static SpannableString convertNormalStringToSpannableString(
			Context context, String message, boolean small) {
		String text = message == null ? "" : message;
		SpannableString spannable = new SpannableString(text);
		LinkedHashMap<String, Integer> faceMap = WXApp.getInstance().getFaceMap();
		float density = context.getResources().getDisplayMetrics().density;
		// The image side in pixels, rounded: at density 2 that is 36 for small or 48 for large.
		int size = (int) ((small ? 18 : 24) * density + 0.5f);
		Matcher matcher = FACE_PATTERN.matcher(text);
		while (matcher.find()) {
			Integer resId = faceMap.get(matcher.group());
			// Text absent from the face map, or mapped to 0, is left as plain text.
			if (resId == null || resId == 0) {
				continue;
			}
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
			if (bitmap == null) {
				continue;
			}
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size, size, true);
			// The exclusive span covers exactly the matched code, so text typed next to it is not
			// drawn as part of the image.
			spannable.setSpan(new ImageSpan(context, scaled), matcher.start(),
					matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}
}
