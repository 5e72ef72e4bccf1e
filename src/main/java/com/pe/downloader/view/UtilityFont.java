/*
 * Loads asset fonts from "fonts/" and caches each Typeface by name, under a lock on the cache.
 */
package com.pe.downloader.view;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class UtilityFont {

	public static final String UVNMangTre = "UVNMangTre";

	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

	public static Typeface getFont(Context context, String name, String fontPath) {
		synchronized (cache) {
			// The name is the key, so fontPath is only used on the first load; a failed load is
			// not cached and is tried again on the next call.
			if (!cache.containsKey(name)) {
				Typeface tf;
				try {
					tf = Typeface.createFromAsset(
							context.getAssets(), "fonts/" + fontPath);
					cache.put(name, tf);
				} catch (Exception e) {
					return null;
				}
			}
			return cache.get(name);
		}
	}

}
