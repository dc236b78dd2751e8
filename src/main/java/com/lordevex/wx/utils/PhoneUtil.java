/*
 * Checks trimmed input against the pattern: "13812345678" passes, while "12812345678" and null
 * fail.
 */
package com.lordevex.wx.utils;

import java.util.regex.Pattern;

/**
 * 手机号校验：大陆手机号，11 位，1 开头，第二位 3-9。
 */
public class PhoneUtil {
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	public static boolean isPhoneNum(String phone) {
		return phone != null && MOBILE.matcher(phone.trim()).matches();
	}
}
