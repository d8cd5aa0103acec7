package com.nordetra.analytics.transport;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats and parses times as "yyyy-MM-dd HH:mm:ss" in the default time zone, e.g. "2000-01-02
 * 03:04:05".
 */
public final class TimeUtil {
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String now() {
		// Each call creates its own SimpleDateFormat, so calls from several threads share no
		// formatter.
		return new SimpleDateFormat(FORMAT).format(new Date());
	}

	/**
	 * null for null or unreadable text.
	 */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(FORMAT).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
