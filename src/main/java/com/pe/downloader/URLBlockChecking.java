package com.pe.downloader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLBlockChecking {
	private static String URLPlantext_PATTERN = "";
	private static Pattern pattern;
	private static Matcher matcher;

	/**
	 * Compiled once from R.string.block_resource and then reused. find() succeeds on a match
	 * anywhere in the input.
	 */
	public static boolean validate(final String hex) {
		if (pattern == null) {
			URLPlantext_PATTERN = DownloaderApplication.getContext().getString(R.string.block_resource);
			pattern = Pattern.compile(URLPlantext_PATTERN);
		}
		matcher = pattern.matcher(hex);
		return matcher.find();
	}
}
