/*
 * Turns timestamps into display strings and measures gaps between times, mostly through a new
 * SimpleDateFormat and Calendar on each call in the default time zone and locale, so calls share
 * no state. The getSimpleDate and getSimpleDay overloads compare a time with the start of today to
 * choose a today, yesterday or month-and-day label.
 */
package com.brirato.videomobile.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	/**
	 * 获取当前日期时间，格式为 yyyyMMddHHmmss
	 */
	public static String getCurrentDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(new Date());
	}

	/**
	 * Expects at least 14 characters in yyyyMMddHHmmss form, or substring throws; the date and
	 * time are joined by "%20", the URL-encoded space, so the result can go into a URL.
	 */
	public static String formatTime(String time) {
		return time.substring(0, 4) + "/" + time.substring(4, 6) + "/" + time.substring(6, 8)
				+ "%20" + time.substring(8, 10) + ":" + time.substring(10, 12) + ":"
				+ time.substring(12, 14);
	}

	public static String formatTime(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String time = sdf.format(date);
		// The date is formatted as eight digits and then cut into year, month and day, each
		// followed by its Chinese unit.
		return time.substring(0, 4) + "年" + time.substring(4, 6) + "月" + time.substring(6, 8) + "日";
	}

	public static String formatBirthday(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String time = sdf.format(date);
		return time.substring(0, 4) + "/" + time.substring(4, 6) + "/" + time.substring(6, 8);
	}

	public static String formatServerBirthday(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(date);
	}

	public static String getDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(new Date());
	}

	/**
	 * Gives only the clock time for today, a yesterday label for the day before, and month and day
	 * for anything older.
	 */
	public static String getSimpleDate(long time) {
		Date date = new Date(time);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int month = calendar.get(Calendar.MONTH) + 1;// 月
		int day = calendar.get(Calendar.DAY_OF_MONTH);// 日
		int hours = calendar.get(Calendar.HOUR_OF_DAY);// 小时
		int minutes = calendar.get(Calendar.MINUTE);// 分
		Calendar today = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String todayStr = df.format(new Date());
		// Formatting and parsing back with yyyy-MM-dd drops the time of day, so today holds
		// midnight at the start of the current day.
		try {
			today.setTime(df.parse(todayStr));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Positive when the time lies before today's midnight; for example, 23:00 on the previous
		// day gives 3,600,000.
		long intervalMilli = today.getTimeInMillis() - calendar.getTimeInMillis();
		String hour_str, min_str, month_str, day_str;
		// Hours up to and including 12 get the morning label with zero padding below 10; later
		// hours keep their 24-hour number with the afternoon label.
		if (hours <= 12) {
			if (hours < 10) {
				hour_str = "上午  0" + hours;
			} else {
				hour_str = "上午  " + hours;
			}
		} else {
			hour_str = "下午  " + hours;
		}
		if (minutes < 10) {
			min_str = "0" + minutes;
		} else {
			min_str = minutes + "";
		}

		if (month < 10) {
			month_str = "0" + month;
		} else {
			month_str = month + "";
		}
		if (day < 10) {
			day_str = "0" + day;
		} else {
			day_str = day + "";
		}

		// A time at or after today's midnight, including future times, counts as today; up to
		// 86,400,000 ms (one day) before it counts as yesterday, so exactly midnight of the
		// previous day is still yesterday.
		if (intervalMilli <= 0) {
			return hour_str + ":" + min_str;
		} else if (intervalMilli > 0 && intervalMilli <= 86400000) {
			return "昨天";
		}
		return month_str + "月" + day_str + "号";
	}

	/**
	 * Same rules as the long overload, but every label also carries the clock time.
	 */
	public static String getSimpleDate(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int month = calendar.get(Calendar.MONTH) + 1;// 月
		int day = calendar.get(Calendar.DAY_OF_MONTH);// 日
		int hours = calendar.get(Calendar.HOUR_OF_DAY);// 小时
		int minutes = calendar.get(Calendar.MINUTE);// 分
		Calendar today = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String todayStr = df.format(new Date());
		try {
			today.setTime(df.parse(todayStr));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		long intervalMilli = today.getTimeInMillis() - calendar.getTimeInMillis();
		String hour_str, min_str, month_str, day_str;
		if (hours <= 12) {
			if (hours < 10) {
				hour_str = "上午  0" + hours;
			} else {
				hour_str = "上午  " + hours;
			}
		} else {
			hour_str = "下午  " + hours;
		}
		if (minutes < 10) {
			min_str = "0" + minutes;
		} else {
			min_str = minutes + "";
		}

		if (month < 10) {
			month_str = "0" + month;
		} else {
			month_str = month + "";
		}
		if (day < 10) {
			day_str = "0" + day;
		} else {
			day_str = day + "";
		}

		if (intervalMilli <= 0) {
			return "今天" + "  " + hour_str + ":" + min_str;
		} else if (intervalMilli > 0 && intervalMilli <= 86400000) {
			return "昨天" + "  " + hour_str + ":" + min_str;
		}
		return month_str + "月" + day_str + "号" + "  " + hour_str + ":" + min_str;
	}

	/**
	 * Only the day label; the time of day is read from neither argument nor output.
	 */
	public static String getSimpleDay(long time) {
		Date date = new Date(time);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int month = calendar.get(Calendar.MONTH) + 1;// 月
		int day = calendar.get(Calendar.DAY_OF_MONTH);// 日
		Calendar today = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String todayStr = df.format(new Date());
		try {
			today.setTime(df.parse(todayStr));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		long intervalMilli = today.getTimeInMillis() - calendar.getTimeInMillis();
		String month_str, day_str;
		if (month < 10) {
			month_str = "0" + month;
		} else {
			month_str = month + "";
		}
		if (day < 10) {
			day_str = "0" + day;
		} else {
			day_str = day + "";
		}

		if (intervalMilli <= 0) {
			return "今天";
		} else if (intervalMilli > 0 && intervalMilli <= 86400000) {
			return "昨天";
		}
		return month_str + "月" + day_str + "号";
	}

	/**
	 * Both parts are zero-padded to two digits, so 9:05 becomes "09:05".
	 */
	public static String getSimpleTime(long time) {
		Date date = new Date(time);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int hours = calendar.get(Calendar.HOUR_OF_DAY);// 小时
		int minutes = calendar.get(Calendar.MINUTE);// 分
		String hour_str, min_str;
		if (hours < 10) {
			hour_str = "0" + hours;
		} else {
			hour_str = hours + "";
		}
		if (minutes < 10) {
			min_str = "0" + minutes;
		} else {
			min_str = minutes + "";
		}
		return hour_str + ":" + min_str;
	}

	/**
	 * Minutes are truncated toward zero, so 150,000 ms gives "2分钟" and a negative gap gives a
	 * negative count.
	 */
	public static String getTimeLong(long beginTime, long endTime) {
		Date date = new Date(beginTime);
		Date d = new Date(endTime);
		Calendar begin = Calendar.getInstance();
		begin.setTime(date);
		Calendar end = Calendar.getInstance();
		end.setTime(d);
		long intervalMilli = end.getTimeInMillis() - begin.getTimeInMillis();
		int min = (int) (intervalMilli / (60 * 1000));
		return min + "分钟";
	}

	/**
	 * Splits the millisecond gap into hours, minutes and seconds, each padded to two digits;
	 * 3,725,000 ms gives 1, 2 and 5, so "01:02:05".
	 */
	public static String secToTime(long beginTime, long endTime) {
		String timeStr = "";
		try {
			long time = endTime - beginTime;
			long totalhours = time / (60 * 60 * 1000);
			long totalminutes = (time / (60 * 1000)) - totalhours * 60;
			long totalseconds = (time / 1000) - totalhours * 3600 - totalminutes * 60;

			if (0 < totalhours) {
				// More than 99 hours prints all digits, so the result can be wider than hh:mm:ss.
				if (9 < totalhours) {
					timeStr = totalhours + ":";
				} else {
					timeStr = "0" + totalhours + ":";
				}
			} else {
				// Non-positive parts print as "00", so a negative gap gives "00:00:00".
				timeStr = "00:";
			}
			if (0 < totalminutes) {
				if (9 < totalminutes) {
					timeStr = timeStr + totalminutes + ":";
				} else {
					timeStr = timeStr + "0" + totalminutes + ":";
				}
			} else {
				timeStr = timeStr + "00:";
			}
			if (0 < totalseconds) {
				if (9 < totalseconds) {
					timeStr = timeStr + totalseconds;
				} else {
					timeStr = timeStr + "0" + totalseconds;
				}
			} else {
				timeStr = timeStr + "00";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return timeStr;
	}

	/**
	 * 获取两个时间之间相差的分钟数
	 * 
	 * @param lastOpeTime
	 *            最后活动时间
	 * @param todayOpeTime
	 *            当前时间
	 * @return 相差的分钟数，任一时间为空时返回 100
	 * @throws ParseException
	 */
	public static int getSyncTime(String lastOpeTime, String todayOpeTime) throws ParseException {
		int minutes;
		// Either string being empty skips parsing and yields 100; text not matching yyyyMMddHHmmss
		// throws ParseException to the caller.
		if (!"".equals(lastOpeTime) && !"".equals(todayOpeTime)) {
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			calendar.setTime(sdf.parse(lastOpeTime));
			Calendar today = Calendar.getInstance();
			sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			today.setTime(sdf.parse(todayOpeTime));
			long intervalMilli = today.getTimeInMillis() - calendar.getTimeInMillis();
			// Truncated to whole minutes, so a gap of 90 seconds gives 1.
			minutes = (int) (intervalMilli / (60 * 1000));
		} else {
			minutes = 100;
		}
		return minutes;
	}

}
