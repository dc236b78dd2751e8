/*
 * Formats chat timestamps relative to now, and tells whether the reminder window allows notifying
 * at the current hour.
 */
package com.lordevex.wx.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具。
 */
public class TimeUtil {

	/**
	 * 聊天里显示的时间：今天“HH:mm”，昨天“昨天 HH:mm”，今年“M月d日 HH:mm”，更早“yyyy年M月d日 HH:mm”。
	 */
	public static String getChatTime(long timeMillis) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(timeMillis);
		Date date = new Date(timeMillis);
		String hm = new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
		// The year is checked first, so the day-of-year difference below only compares dates
		// within one year.
		if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
			return new SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.CHINA).format(date);
		}
		// For example, now on day 120 and a message from day 119 gives 1, shown as "昨天 09:30".
		int days = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
		if (days == 0) {
			return hm;
		}
		if (days == 1) {
			return "昨天 " + hm;
		}
		return new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(date);
	}

	/**
	 * 现在是否在“提醒时段”内（设置-提醒里的 time_notify：0 一天，1 早上 6-12 点，2 中午 12-14 点，
	 * 3 晚上 18-24 点；未设置为全天）。时段外不响铃。
	 */
	public static boolean canDo(Context context) {
		// A missing key gives -1. That value, 0 or any unknown index falls to the default and
		// allows notifying all day. The hour is read in the device's time zone.
		int timeIndex = PreferenceUtils.getPrefInt(context, "time_notify", -1);
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		switch (timeIndex) {
		case 1:
			return hour >= 6 && hour < 12;
		case 2:
			return hour >= 12 && hour < 14;
		case 3:
			return hour >= 18;
		default:
			return true;
		}
	}
}
