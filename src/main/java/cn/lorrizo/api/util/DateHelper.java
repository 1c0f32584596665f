/*
 * Formats a date with an Android DateFormat pattern, returning null when either the date or the
 * pattern is null.
 */
package cn.lorrizo.api.util;

import android.text.format.DateFormat;

import java.util.Date;

public final class DateHelper {

	private DateHelper() {
	}

	public static String format(Date date, String format) {
		if (date == null || format == null) {
			return null;
		}
		return DateFormat.format(format, date).toString();
	}
}
