package com.quanovo.staffsnap.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarUtilForAdam {
	public static String DATE_PATTERN = "yyyy年MM月dd日(E)HH時mm分";

	/**
	 * Calendar.MONTH is zero-based, hence the +1. HOUR_OF_DAY is the 24-hour clock, and minutes are
	 * not zero-padded, so 13:05 renders as "13時5分".
	 */
	public static String getDateString(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		StringBuilder sb = new StringBuilder();
		sb.append(cal.get(Calendar.YEAR)).append("年")
			.append(cal.get(Calendar.MONTH)+1).append("月")
			.append(cal.get(Calendar.DAY_OF_MONTH)).append("日")
			.append("(").append(getWeekStirng(date)).append(") ")
			.append(cal.get(Calendar.HOUR_OF_DAY)).append("時")
			.append(cal.get(Calendar.MINUTE)).append("分");
		return sb.toString();
	}

	/**
	 * Unlike getDateString, this form zero-pads its fields. (E) follows the device's default
	 * locale.
	 */
	public static String getDateStringSDF(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
		return sdf.format(date);
	}
	
	/**
	 * DAY_OF_WEEK is always 1–7, so the default branch is unreachable.
	 */
	public static String getWeekStirng(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int weekIndex = cal.get(Calendar.DAY_OF_WEEK);
		switch (weekIndex) {
		case Calendar.SUNDAY:
			return "日";

		case Calendar.MONDAY:
			return "月";

		case Calendar.TUESDAY:
			return "火";

		case Calendar.WEDNESDAY:
			return "水";

		case Calendar.THURSDAY:
			return "木";
			
		case Calendar.FRIDAY:
			return "金";

		case Calendar.SATURDAY:
			return "土";

		default:
			throw new RuntimeException("out of week index");
		}
	}
}
