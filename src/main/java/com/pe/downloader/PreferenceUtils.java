/*
 * Persists the downloader's settings as strings in one private shared-preferences file. Each
 * getter returns a default when its key is absent, and each setter writes with commit(). The
 * counts default to "4" and are stored as decimal text, so readers such as the settings screen
 * parse them with Integer.parseInt.
 */
package com.pe.downloader;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {
	/**
	 * Name of the preferences file used by every getter and setter here. MODE_PRIVATE limits it to
	 * this app.
	 */
	private static String DOWNLOAD_PREF = "DOWNLOAD_PREF";
	
	public static String getMaxDownloadFile(Context ctx){
		SharedPreferences preferences = ctx.getSharedPreferences(DOWNLOAD_PREF, ctx.MODE_PRIVATE);
		return preferences.getString("MAX_DOWNLOAD_FILE", "4");
	}
	
	public static void setMaxDownloadFile(Context ctx, String value){
		SharedPreferences preferences = ctx.getSharedPreferences(DOWNLOAD_PREF, ctx.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("MAX_DOWNLOAD_FILE", value);
		// commit() persists the change synchronously on the calling thread before returning.
		editor.commit();
	}
	
	public static String getMaxDownloadThread(Context ctx){
		SharedPreferences preferences = ctx.getSharedPreferences(DOWNLOAD_PREF, ctx.MODE_PRIVATE);
		return preferences.getString("MAX_DOWNLOAD_THREAD", "4");
	}
	
	public static void setMaxDownloadThread(Context ctx, String value){
		SharedPreferences preferences = ctx.getSharedPreferences(DOWNLOAD_PREF, ctx.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("MAX_DOWNLOAD_THREAD", value);
		editor.commit();
	}
	
	public static String getAutoDownloadFileTypes(Context ctx){
		SharedPreferences preferences = ctx.getSharedPreferences(DOWNLOAD_PREF, ctx.MODE_PRIVATE);
		// SettingActivity saves this list upper-cased. URLAutoDownloadFileValid lower-cases it and
		// treats spaces as separators.
		return preferences.getString("AUTO_DOWNLOAD_FILE_TYPES", ctx.getResources().getString(R.string.automatic_download_file_type));
	}
	
	public static void setAutoDownloadFileTypes(Context ctx, String value){
		SharedPreferences preferences = ctx.getSharedPreferences(DOWNLOAD_PREF, ctx.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("AUTO_DOWNLOAD_FILE_TYPES", value);
		editor.commit();
	}
	
	public static String getRootFolder(Context ctx){
		SharedPreferences preferences = ctx.getSharedPreferences(DOWNLOAD_PREF, ctx.MODE_PRIVATE);
		// Utils.getRootFolder() is evaluated on every call as the default argument, even when a
		// folder is already stored.
		return preferences.getString("ROOT_FOLDER", Utils.getRootFolder());
	}
	
	public static void setRootFolder(Context ctx, String value){
		SharedPreferences preferences = ctx.getSharedPreferences(DOWNLOAD_PREF, ctx.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("ROOT_FOLDER", value);
		editor.commit();
	}
	
	/**
	 * True only when the string stored under OW_OBJECT equals the argument exactly, case included.
	 */
	public static boolean getIsPaid(Context ctx, String m_payloadSec){
		SharedPreferences preferences = ctx.getSharedPreferences(DOWNLOAD_PREF, ctx.MODE_PRIVATE);
		String value = preferences.getString("OW_OBJECT", "");
		boolean isActivate = false;
		try {
			if(value.equals(m_payloadSec)){
				isActivate = true;
			}else{
				isActivate = false;
			}
		} catch (Exception e) {
			isActivate = false;
		} 
		return isActivate;
	}
	
	public static void setIsPaid(Context ctx, String value){
		SharedPreferences preferences = ctx.getSharedPreferences(DOWNLOAD_PREF, ctx.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("OW_OBJECT", "");
		editor.commit();
	}
}
