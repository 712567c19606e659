package com.torlario.apps.android.torlario.utils;

import android.os.Build;

/**
 * Checks of the platform version the app runs on.
 */
public class OSHelper {

	/**
	 * True on API level 11 (Honeycomb) and later.
	 */
	public static boolean isHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
