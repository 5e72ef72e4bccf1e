/*
 * String keys for scan error info, result, result type and modes; each value equals its constant's
 * name.
 */
package com.pe.downloader.zbar;

public interface ZBarConstants {
	public static final String ERROR_INFO = "ERROR_INFO";
	public static final String SCAN_RESULT = "SCAN_RESULT";
	public static final String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";
	public static final String SCAN_MODES = "SCAN_MODES";
}
