/*
 * Maps role codes "1" to "4" to student, parent, teacher and head teacher labels, and anything
 * else to "未知".
 */
package com.lordevex.wx.utils;

public class TypeUtil {

	public static String getByType(String type) {
		if (type.equals("1")) {

			return "学生";
		} else if (type.equals("2")) {
			return "家长";
		} else if (type.equals("3")) {
			return "老师";
		} else if (type.equals("4")) {

			return "班主任";
		} else {
			return "未知";
		}

	}

}
