/*
 * Reports whether the filter_ads string resource, compiled as a regex, matches anywhere in a URL.
 * The pattern is compiled on the first call and reused afterwards.
 */
package com.pe.downloader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLAdsContentValid {
	private static String URLAdsContentValid_PATTERN = "";
	private static Pattern pattern;
	private static Matcher matcher;

	public static boolean validate(final String url) {
		if (pattern == null) {
			URLAdsContentValid_PATTERN = DownloaderApplication.getContext().getString(R.string.filter_ads);
			pattern = Pattern.compile(URLAdsContentValid_PATTERN);
		}
		matcher = pattern.matcher(url);
		return matcher.find();
	}
}
