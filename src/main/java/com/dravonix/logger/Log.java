package com.dravonix.logger;

/**
 * The app's debug log, written through android.util.Log.
 */
public class Log {
	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}
}
