/*
 * Decides whether the file name taken from a lower-cased URL ends in one of the extensions listed
 * in PreferenceUtils. The regex is built once, on the first call, from the list stored at that
 * time.
 */
package com.pe.downloader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLAutoDownloadFileValid {
	private static String URLAutoDownloadFileValid_PATTERN = "";
	private static Pattern pattern;
	private static Matcher matcher;

	public static boolean validate(final String url) {
		if(URLAutoDownloadFileValid_PATTERN.equals("")){
			// Spaces become alternation. "MP3 ZIP" turns into "mp3|zip", and matches() then
			// accepts "song.mp3" but rejects "song.mp3.txt".
			URLAutoDownloadFileValid_PATTERN = "([^\\s]+(\\.(?i)(" + PreferenceUtils.getAutoDownloadFileTypes(DownloaderApplication.getContext()).replace(" ", "|").toLowerCase() + "))$)";
		}
		
		if(pattern == null){
			pattern = Pattern.compile(URLAutoDownloadFileValid_PATTERN);
		}
		
		String fileName = Utils.getFileNameFromURL(url.toLowerCase());
		System.out.println("testExp:fileName " + fileName);
		matcher = pattern.matcher(fileName);
		return matcher.matches();
	}
}
