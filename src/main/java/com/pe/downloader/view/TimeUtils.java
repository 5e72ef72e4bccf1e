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
		StringBuffer res = new StringBuffer();
		// For example, 3,725,000 ms gives "1 h, 2 mins and 5 secs". Anything under one second
		// gives "0 second".
		if (duration >= ONE_SECOND) {
			if (duration / ONE_DAY > 0) {
				return value;
			}
			long temp2 = duration / ONE_HOUR;
			if (temp2 > 0) {
				duration -= temp2 * ONE_HOUR;
				res.append(temp2).append(" h").append(temp2 > 1 ? "s" : "")
						.append(duration >= ONE_MINUTE ? ", " : "");
			}
			temp2 = duration / ONE_MINUTE;
			if (temp2 > 0) {
				duration -= temp2 * ONE_MINUTE;
				res.append(temp2).append(" min").append(temp2 > 1 ? "s" : "");
			}
			// " and " is added only when an hour or minute part exists and whole seconds remain.
			if (!res.toString().equals("") && duration >= ONE_SECOND) {
				res.append(" and ");
			}
			temp2 = duration / ONE_SECOND;
			if (temp2 > 0) {
				res.append(temp2).append(" sec").append(temp2 > 1 ? "s" : "");
			}
			return res.toString();
		} else {
			return "0 second";
		}
	}
	
}
