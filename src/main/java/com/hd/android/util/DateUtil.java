/*
 * Formats and compares dates for display. Each method creates its own SimpleDateFormat or Calendar
 * in the default time zone and locale; relative labels come from millisecond differences and from
 * calendar-day starts via dayStart.
 */
package com.hd.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	public static Date getCurrentDate() {
		return new Date();
	}

	/** 当前时间 yyyy-MM-dd HH:mm */
	public static String getDateStrYmdHm() {
		// SimpleDateFormat is created per call because its instances are not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	/** 当前时间 yyyy-MM-dd HH:mm:ss */
	public static String getDateStrYmdHms() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** 日期按 yyyy-MM-dd HH:mm 格式化，null 表示当前时间 */
	public static String getStringWithDateAndTime(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm")
				.format(date == null ? new Date() : date);
	}

	/** 按格式解析日期，解析不了返回null */
	public static Date parseDateWithString(String str, String format) {
		if (str == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(format).parse(str);
		} catch (ParseException e) {
			return null;
		}
	}

	/** 两个时间相差是否达到 minutes 分钟 */
	public static boolean isTwoDateDistanceForTime(Date startDate,
			Date endDate, int minutes) {
		if (startDate == null || endDate == null) {
			// A missing date counts as far enough apart.
			return true;
		}
		// minutes * MINUTE is computed as long, so large minute counts do not overflow.
		return Math.abs(endDate.getTime() - startDate.getTime()) >= minutes * MINUTE;
	}

	/** 距今时间：刚刚、x分钟前、x小时前、昨天 HH:mm，再早显示 MM-dd HH:mm（不同年份带年） */
	public static String twoDateDistance2(Date startDate, Date endDate) {
		if (startDate == null || endDate == null) {
			return "";
		}
		long time = endDate.getTime() - startDate.getTime();
		// Negative differences, where start is after end, also land here and get the first label.
		if (time < MINUTE) {
			return "刚刚";
		} else if (time < HOUR) {
			return time / MINUTE + "分钟前";
		} else if (time < DAY && sameDay(startDate, endDate)) {
			return time / HOUR + "小时前";
		} else if (sameDay(startDate, new Date(endDate.getTime() - DAY))) {
			return "昨天 " + new SimpleDateFormat("HH:mm").format(startDate);
		} else if (sameYear(startDate, endDate)) {
			return new SimpleDateFormat("MM-dd HH:mm").format(startDate);
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(startDate);
	}

	/** 距今天数：今天、昨天、前天、x天前，一个月以上显示 yyyy-MM-dd */
	public static String twoDateDistance3(Date startDate, Date endDate) {
		if (startDate == null || endDate == null) {
			return "";
		}
		// Rounding the day-start difference absorbs a one-hour daylight-saving shift. Example:
		// start yesterday 23:59, end today 00:01 gives 1.
		long days = Math.round((dayStart(endDate) - dayStart(startDate)) / (double) DAY);
		// A start later than the end also gives the today label.
		if (days <= 0) {
			return "今天";
		} else if (days == 1) {
			return "昨天";
		} else if (days == 2) {
			return "前天";
		} else if (days < 30) {
			return days + "天前";
		}
		// 30 days or more show the full date.
		return new SimpleDateFormat("yyyy-MM-dd").format(startDate);
	}

	private static long dayStart(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private static boolean sameDay(Date a, Date b) {
		return dayStart(a) == dayStart(b);
	}

	private static boolean sameYear(Date a, Date b) {
		Calendar ca = Calendar.getInstance();
		ca.setTime(a);
		Calendar cb = Calendar.getInstance();
		cb.setTime(b);
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR);
	}
}
