/*
 * Each method forwards to the matching android.util.Log level only when BuildConfig.DEBUG is true,
 * so release builds log nothing; String.valueOf turns a null msg into the text "null".
 */
package net.dalverix.util;

import android.util.Log;

import net.dalverix.BuildConfig;

/**
 * Logging through android.util.Log, only in debug builds.
 */
public class Debug {

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, String.valueOf(msg));
		}
	}
}
