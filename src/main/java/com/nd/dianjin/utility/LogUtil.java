/*
 * Passes the offer code's error and info lines to Android's Log unchanged.
 */
package com.nd.dianjin.utility;

import android.util.Log;

/** Logging of the offer wall. */
public class LogUtil {

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
