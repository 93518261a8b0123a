/*
 * Converts between epoch-millisecond strings, Date objects and text, using either the device
 * locale's MEDIUM date/time styles or the fixed "yyyy-MM-dd HH:mm:ss" pattern. Parse and format
 * errors are caught inside the methods and turned into fallbacks: an empty string, 0L or null.
 * formatMillis hands its parsed Date to formatDateWithPattern; the other methods stand alone.
 */
package com.ralvovo.utils;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

	/**
	 * Reads timestamp as decimal epoch milliseconds and formats it with pattern in the default
	 * locale and time zone. Non-numeric text such as "abc" makes Long.valueOf throw, and the
	 * method returns "".
	 */
	public static String formatMillis(String timestamp, String pattern) {
		// An empty timestamp or pattern returns "" at once; null arguments are not checked here.
		if (timestamp.isEmpty() || pattern.isEmpty()) {
			return "";
		}
		
		Date date;
		try {
			date = new Date(Long.valueOf(timestamp));
		} catch (Exception e) {
			return "";
		}
		
		return formatDateWithPattern(date, pattern);
	}

	public static String formatDateTime(Date date) {
		String s = "";
		if (date == null)
			return s;

		try {
			// MEDIUM/MEDIUM output depends on the device locale, so the same Date gives different
			// text on different devices.
			s = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
		} catch (Exception e) {
		}

		return s;
	}

	/**
	 * Reads text in the same MEDIUM/MEDIUM form that formatDateTime writes, returning epoch
	 * millis. Null or non-matching input gives 0L, the same value as the epoch itself.
	 */
	public static long parseDateTime(String date) {
		Date parsed = null;
		try {
			parsed = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).parse(date);
			return parsed.getTime();
		} catch (Exception e) {
		}
		return 0L;
	}

	/**
	 * Only NumberFormatException is caught, so a non-numeric string gives "" while formatting
	 * itself is not guarded.
	 */
	public static String formatMillisDateTime(String s) {
		String formatted = "";
		if (s == null || TextUtils.isEmpty(s))
			return formatted;

		try {
			formatted = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(Long.valueOf(s)));
		} catch (NumberFormatException e) {
		}

		return formatted;
	}

	/**
	 * Writes a 24-hour "yyyy-MM-dd HH:mm:ss" string in the device time zone from a millisecond
	 * string; non-numeric input leaves "".
	 */
	public static String formatEpochMillis(String s) {
		String formatted = "";
		if (s == null || TextUtils.isEmpty(s))
			return formatted;

		try {
			formatted = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(Long.valueOf(s)));
		} catch (NumberFormatException e) {
		}

		return formatted;
	}

	/**
	 * Returns milliseconds, not seconds, parsed from the "yyyy-MM-dd HH:mm:ss" form that
	 * formatEpochMillis writes; 0L on null or bad input.
	 */
	public static long parseDateTimeSeconds(String date) {
		Date parsed = null;
		try {
			parsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(date);
			return parsed.getTime();
		} catch (Exception e) {
		}
		return 0L;
	}

	/**
	 * Parses a MEDIUM date-only string; null, empty or unparseable text yields null.
	 */
	public static Date parseDate(String s) {
		Date date = null;
		if (s != null && !TextUtils.isEmpty(s)) {
			try {
				date = DateFormat.getDateInstance(DateFormat.MEDIUM).parse(s);
			} catch (Exception e) {
				return date;
			}

		}
		return date;
	}

	public static Date parseDateTimeToDate(String dateString) {
		Date date = null;
		Date parsed = null;
		try {
			// On failure the stack trace is printed and date stays null, so callers must check for
			// null.
			parsed = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).parse(dateString);
			date = new Date(parsed.getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * An invalid pattern makes the SimpleDateFormat constructor throw IllegalArgumentException,
	 * which is caught and turned into "".
	 */
	public static String formatDateWithPattern(Date date, String pattern) {
		if (!pattern.isEmpty()) {
			String dateString = "";

			try {
				SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
				dateString = sdf.format(date);
				return dateString;
			} catch (Exception e) {
				return dateString;
			}
		} else {
			return "";
		}
	}

	public static String formatDateOnly(Date date) {
		if (date == null)
			return "";

		String s = "";
		try {
			s = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
		} catch (Exception e) {
		}

		return s;
	}

	public static String convertIsoToLocal(String dateISO) {
		if (dateISO == null || dateISO.isEmpty()) {
			return "";
		}

		String formattedDate = "";

		// Turns a "yyyy-MM-ddTHH:mm:ss.SSSZ" style string into "yyyy-MM-dd HH:mm:ss" by replacing
		// the first T with a space and cutting the last five characters (".SSSZ").
		dateISO = dateISO.replaceFirst("T", " ");
		dateISO = dateISO.substring(0, dateISO.length() - 5);

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		// The trimmed text is read as UTC, then formatted by the MEDIUM formatter in the device's
		// own time zone.
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			Date date = formatter.parse(dateISO);
			formattedDate = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return formattedDate;
	}
}
