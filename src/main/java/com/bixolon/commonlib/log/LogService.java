package com.bixolon.commonlib.log;

import android.util.Log;

/**
 * Writes the library's log lines to logcat. The first argument is the log level that each caller
 * passes along with its line; every line is written, at the priority that the method names. A
 * null message, as from an exception's getMessage(), is written as "null", since logcat refuses it.
 */
public class LogService {

	public static void LogI(int logLevel, String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}

	public static void LogW(int logLevel, String tag, String message) {
		Log.w(tag, String.valueOf(message));
	}

	public static void LogE(int logLevel, String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}

	public static void LogD(int logLevel, String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}
}
