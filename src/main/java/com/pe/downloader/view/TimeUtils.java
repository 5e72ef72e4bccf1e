/*
 * Formats a millisecond duration as hours, minutes and seconds text, with millisecond constants
 * for each unit.
 */
package com.pe.downloader.view;

public class TimeUtils {
	public static final long ONE_SECOND = 1000;
	public static final long ONE_MINUTE = ONE_SECOND * 60;
	public static final long ONE_HOUR = ONE_MINUTE * 60;
	public static final long ONE_DAY = ONE_HOUR * 24;

	private TimeUtils() {
	}

	// Returns value as is when the duration is a day or longer
	public static String millisToLongDHMS(long duration, String value) {
		// Example: 3,725,000 ms gives "1 h, 2 mins and 5 secs"; 3,605,000 gives "1 h and 5 secs".
		// Leftover milliseconds under a second are dropped.
		StringBuffer res = new StringBuffer();
		if (duration >= ONE_SECOND) {
			if (duration / ONE_DAY > 0) {
				return value;
			}
			long amount = duration / ONE_HOUR;
			if (amount > 0) {
				duration -= amount * ONE_HOUR;
				res.append(amount).append(" h").append(amount > 1 ? "s" : "")
						.append(duration >= ONE_MINUTE ? ", " : "");
			}
			amount = duration / ONE_MINUTE;
			if (amount > 0) {
				duration -= amount * ONE_MINUTE;
				res.append(amount).append(" min").append(amount > 1 ? "s" : "");
			}
			if (!res.toString().equals("") && duration >= ONE_SECOND) {
				res.append(" and ");
			}
			amount = duration / ONE_SECOND;
			if (amount > 0) {
				res.append(amount).append(" sec").append(amount > 1 ? "s" : "");
			}
			return res.toString();
		} else {
			return "0 second";
		}
	}
	
}
