package com.dravonix.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the app writes and reads them, all in the device's time zone (the backend sends its
 * local "yyyy-MM-dd HH:mm:ss"). Numbers and month names are in English, so that the day, month and
 * year strings stored for suggestions stay comparable whatever the device language.
 */
public class DateUtil {

	/** Tried in order; longer patterns first, because parsing ignores trailing text. */
	public static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd/MM/yyyy", "MM/yyyy"};

	static String format(String pattern, Date date) {
		return date == null ? "" : new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
	}

	static int field(Date date, int field) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(field);
	}

	/**
	 * Parses any of DATE_FORMATS; null for null, unknown shapes and impossible dates such as
	 * "0000-00-00" or a millisecond stamp.
	 */
	public static Date stringToDate(String date) {
		if (date == null)
			return null;
		for (String pattern : DATE_FORMATS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
			format.setLenient(false);
			try {
				return format.parse(date);
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		return null;
	}

	/**
	 * Same as stringToDate: every date is read in the device's zone.
	 */
	public static Date stringToDateLocalTimezone(String date) {
		return stringToDate(date);
	}

	/** A millisecond stamp as a Date; null when it is no number. */
	public static Date timestampToDate(String milliseconds) {
		try {
			return new Date(Long.parseLong(milliseconds));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static String getStringDate(Date date) {
		return format("yyyy-MM-dd", date);
	}

	public static String getStringDateWithTime(Date date) {
		return format("yyyy-MM-dd HH:mm:ss", date);
	}

	/** Now, in a shape stringToDate reads back (the upload queue is ordered by it). */
	public static String getTimestamp() {
		return getStringDateWithTime(new Date());
	}

	public static int getYearNumber(Date date) {
		return field(date, Calendar.YEAR);
	}

	public static int getMonthNumber(Date date) {
		return field(date, Calendar.MONTH) + 1;
	}

	public static int getDayNumber(Date date) {
		return field(date, Calendar.DAY_OF_MONTH);
	}

	public static int getHourNumber(Date date) {
		return field(date, Calendar.HOUR_OF_DAY);
	}

	public static int getMinuteNumber(Date date) {
		return field(date, Calendar.MINUTE);
	}

	/** Milliseconds since the epoch; 0 for null. */
	public static long getDateTimeStamp(Date date) {
		return date == null ? 0L : date.getTime();
	}

	/** Milliseconds since the epoch, comparable with File.lastModified; 0 for null. */
	public static long getDateTimeStampLocal(Date date) {
		return getDateTimeStamp(date);
	}

	public static long getCurrentTimeStamp() {
		return System.currentTimeMillis();
	}

	public static String getCurrentTimeStampString() {
		return String.valueOf(getCurrentTimeStamp());
	}

	/** "2016-05-03..." as "05/2016"; "" when it does not parse. */
	public static String getMonthYearString(String date) {
		return format("MM/yyyy", stringToDate(date));
	}

	public static String getMonthYearNumber(Date date) {
		return format("MM/yyyy", date);
	}

	public static String getYearMonthDay(Date date) {
		return format("yyyy-MM-dd", date);
	}

	public static String getDayMonthYearTime(Date date) {
		return format("dd/MM/yyyy HH:mm", date);
	}

	/**
	 * The time since date in its largest whole unit, e.g. "3 days"; "-" for null.
	 */
	public static String getTimePassed(Date date, Context context) {
		if (date == null)
			return "-";
		long seconds = Math.max(0, (System.currentTimeMillis() - date.getTime()) / 1000);
		long[] sizes = {365 * 86400, 30 * 86400, 86400, 3600, 60, 1};
		String[] units = {"year", "month", "day", "hour", "minute", "second"};
		int i = 0;
		while (i < sizes.length - 1 && seconds < sizes[i])
			i++;
		long count = seconds / sizes[i];
		return count + " " + units[i] + (count == 1 ? "" : "s");
	}

	/** Callers hand seconds, despite the name; gives "mm:ss". */
	public static String fromMilisecondsToTime(double seconds) {
		long total = Math.round(seconds);
		return String.format(Locale.ENGLISH, "%02d:%02d", total / 60, total % 60);
	}

	/** Start of this week's Sunday, i.e. the end of last Saturday. */
	public static long lastSaturdayStamp() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - calendar.get(Calendar.DAY_OF_WEEK));
		return calendar.getTimeInMillis();
	}

	/** Just before the start of last week's Sunday. */
	public static long sundayAWeekAgoStamp() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(lastSaturdayStamp());
		calendar.add(Calendar.DAY_OF_MONTH, -7);
		return calendar.getTimeInMillis() - 1;
	}

	/** Yesterday's name as SuggestionUtils gives it to Day suggestions. */
	public static String getPreviousDay() {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		Date date = calendar.getTime();
		return SuggestionUtils.getDaySuggestionName(getYear(date), getMonth(date), getDayOfMonth(date));
	}

	/** Last month's name as SuggestionUtils gives it to MonthYear suggestions. */
	public static String getPreviousMonth() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.MONTH, -1);
		Date date = calendar.getTime();
		return SuggestionUtils.getMonthYearSuggestionName(getYear(date), getMonth(date));
	}

	/** Day of the month without padding, e.g. "5". */
	public static String getDayOfMonth(Date date) {
		return format("d", date);
	}

	/** English month name, e.g. "January". */
	public static String getMonth(Date date) {
		return format("MMMM", date);
	}

	public static String getYear(Date date) {
		return format("yyyy", date);
	}
}
