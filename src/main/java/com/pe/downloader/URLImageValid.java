/*
 * Returns true when the filter_resource regex from strings finds a match somewhere in the URL. The
 * compiled pattern is cached after the first call.
 */
package com.pe.downloader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLImageValid {
	private static String URLImageValid_PATTERN = "";
	private static Pattern pattern;
	private static Matcher matcher;

	public static boolean validate(final String url) {
		if (pattern == null) {
			URLImageValid_PATTERN = DownloaderApplication.getContext().getString(R.string.filter_resource);
			pattern = Pattern.compile(URLImageValid_PATTERN);
		}
		matcher = pattern.matcher(url);
		return matcher.find();
	}
}
