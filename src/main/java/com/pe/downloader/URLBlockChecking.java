/*
 * Reports whether any part of a URL matches the block_resource string resource used as a regex.
 * The regex is compiled on the first call and reused.
 */
package com.pe.downloader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLBlockChecking {
	private static String URLBlockChecking_PATTERN = "";
	private static Pattern pattern;
	private static Matcher matcher;

	public static boolean validate(final String url) {
		if (pattern == null) {
			URLBlockChecking_PATTERN = DownloaderApplication.getContext().getString(R.string.block_resource);
			pattern = Pattern.compile(URLBlockChecking_PATTERN);
		}
		matcher = pattern.matcher(url);
		return matcher.find();
	}
}
