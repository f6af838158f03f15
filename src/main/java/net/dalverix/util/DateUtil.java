/*
 * compareDate parses both strings with parse and compares the resulting instants. parse picks its
 * pattern by length and builds a new formatter on every call, so no formatter state is shared
 * between threads.
 */
package net.dalverix.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	/**
	 * Compares two dates "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd HH:mm". Returns -1 when date1 is
	 * earlier than date2, 1 when later and 0 when equal or when either does not parse.
	 */
	public static int compareDate(String date1, String date2) {
		Date d1 = parse(date1);
		Date d2 = parse(date2);
		if (d1 == null || d2 == null) {
			return 0;
		}
		// signum turns any positive or negative difference into exactly 1 or -1.
		return Integer.signum(d1.compareTo(d2));
	}

	private static Date parse(String date) {
		if (date == null) {
			return null;
		}
		// More than 16 characters after trimming means seconds are present: the seconds form has
		// 19 characters and the minutes form 16.
		String pattern = date.trim().length() > 16 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm";
		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(date.trim());
		} catch (ParseException e) {
			return null;
		}
	}
}
