/*
 * Formats a Date, using a Calendar in the default time zone, as Japanese text: one method gives a
 * year-month-day string and the other a one-kanji weekday name. Each call builds its own Calendar,
 * so the two methods share no state.
 */
package com.quanovo.libv2.util;

import java.util.Calendar;
import java.util.Date;

public class CalendarUtil {
	

	public static String getDateString(Date targetDate) {
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(targetDate);
		
		// Calendar.MONTH counts from zero, hence the +1, so MONTH 2 is printed as 3; no part is
		// zero-padded. A null date already fails in setTime above.
		String dateString = cal.get(Calendar.YEAR) + "年" + (cal.get(Calendar.MONTH)+1) + "月" + cal.get(Calendar.DAY_OF_MONTH) + "日";
		
		return dateString;
	}
	
	public static String getWeekStirng(Date targetDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(targetDate);

		String weekString = "";
		int weekIndex = cal.get(Calendar.DAY_OF_WEEK);
		// The cases cover every DAY_OF_WEEK constant Calendar defines, SUNDAY through SATURDAY, so
		// the default branch only guards against any other value.
		switch (weekIndex) {
		case Calendar.SATURDAY:
			weekString = "土";
			break;
		case Calendar.SUNDAY:
			weekString = "日";
			break;
		case Calendar.MONDAY:
			weekString = "月";
			break;
		case Calendar.TUESDAY:
			weekString = "火";
			break;
		case Calendar.WEDNESDAY:
			weekString = "水";
			break;
		case Calendar.THURSDAY:
			weekString = "木";
			break;
		case Calendar.FRIDAY:
			weekString = "金";
			break;
		default:
			throw new RuntimeException("out of week index");
		}

		return weekString;
	}
}
