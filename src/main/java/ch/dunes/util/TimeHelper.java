/*
 * Formats a date as year-month-day with 24-hour time in the default time zone, using a new
 * formatter on every call.
 */
package ch.dunes.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats dates for display; a null date gives an empty text.
 */
public class TimeHelper {

	public static String formatDate(Date date) {
		return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
