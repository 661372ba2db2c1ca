/*
 * Thin wrappers over android.util.Log that use the tag "Debug" when none is given. String.valueOf
 * turns a null message into the text null, so it can still be logged.
 */
package com.renvozo.library.util.Debug;

import android.util.Log;

/**
 * 日志输出
 */
public class Debug {

	private static final String TAG = "Debug";

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(Throwable e) {
		Log.e(TAG, "", e);
	}

	public static void w(Throwable e) {
		Log.w(TAG, e);
	}
}
