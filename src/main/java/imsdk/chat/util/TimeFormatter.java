/*
 * Converts the time to milliseconds and picks a date pattern by how far it lies from now.
 */
package imsdk.chat.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Formats a message time for the time header. The value is server seconds, or a client time in
 * ms or µs when the server time is missing.
 */
public final class TimeFormatter {
	public static String format(long t) {
		// Values are classified by size. Above 1e14 they are taken as µs and divided by 1000.
		// Above 1e11 they are already ms. Anything smaller is seconds, so 1700000000 becomes
		// 1700000000000.
		long ms = t > 100000000000000L ? t / 1000 : (t > 100000000000L ? t : t * 1000);
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(ms);
		Calendar now = Calendar.getInstance();
		String pattern;
		if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
			pattern = "yyyy-MM-dd HH:mm";
		} else if (now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
			pattern = "HH:mm";
		} else if (now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR) == 1) {
			// The quoted prefix is a literal that marks the previous day.
			pattern = "昨天 HH:mm";
		} else {
			pattern = "MM-dd HH:mm";
		}
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(then.getTime());
	}
}
