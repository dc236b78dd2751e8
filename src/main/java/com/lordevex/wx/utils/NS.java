/*
 * Parses trimmed text as an int. Null, blank, non-numeric or overflowing input gives 0.
 */
package com.lordevex.wx.utils;

/**
 * 数字字符串转换。
 */
public class NS {
	/**
	 * 转为整数，空串或不是整数时得 0。
	 */
	public static int toInt(String s) {
		if (s == null) {
			return 0;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
