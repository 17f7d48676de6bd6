/*
 * Wraps android.util.Log behind a static enabled flag; error() logs an exception message at debug
 * level, prefixed with its caller's file, line and method.
 */
package antivirus2018.booster.cleaner.diagnostics;

import android.util.Log;

public class AppLog {
	private static boolean enabled = true; 
	
	public static void d(String tag, String msg) {
		if (enabled) {
			Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (enabled) {
			Log.e(tag, msg);
		}
	}

	public static void error(Exception e) {
		if (enabled) {
			d("error", CallerTrace.getFileLineMethod(2) + e.getMessage());
		}
	}

	public static void i(String tag, String msg) {
		if (enabled) {
			Log.i(tag, msg);
		}
	}
}
