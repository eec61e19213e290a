/*
 * Writes to android.util.Log at info, debug and error level only while the static enabled flag is
 * true, and it starts false. Tags are the fixed prefix plus the caller's tag, and long messages
 * are split into 2048-character pieces, each logged by its own call.
 */
package com.zenvono.pay.util;

import android.util.Log;

/**
 * 输出类，方便控制
 *
 */

public final class Logger {
	private static String logPrefix = "zenvono----";	
	private static boolean enabled = false;
	private static long timestamp = 0;
	
	public static void info(String tag, String msg) {
		if (!enabled)
			return;
		// A null or empty message is logged under the prefix alone, without the caller's tag.
		if (msg == null || msg.length() <= 0) {
			Log.i(logPrefix, msg);
			return;
		}
		int lastPos = 0;	
		int length = msg.length();
		// pos counts whole pieces: a 5000-character message logs [0,2048) and [2048,4096) in the
		// loop, then the last 904 characters below; at exactly 4096 no remainder is logged.
		int pos = length / 2048;
		for ( int i = 0; i < pos; i++ ) {
			lastPos = 2048 * i + 2048;
			Log.i(logPrefix + tag, msg.substring(2048 * i, lastPos));
		}
		if ( length % 2048 != 0 ) {
			Log.i(logPrefix + tag, msg.substring(2048 * pos, length));
		}
	}

	public static void debug(String tag, String msg) {
		if (!enabled)
			return;
		if (msg == null || msg.length() <= 0) {
				Log.d(logPrefix, msg);
			return;
		}
		int lastPos = 0;	
		int length = msg.length();
		int pos = length / 2048;
		for ( int i = 0; i < pos; i++ ) {
			lastPos = 2048 * i + 2048;
			Log.d(logPrefix + tag, msg.substring(2048 * i, lastPos));
		}
		if ( length % 2048 != 0 ) {
			Log.d(logPrefix + tag, msg.substring(2048 * pos, length));
		}
	}

	public static void error(String tag, String msg) {
		if (!enabled)
			return;
		if (msg == null || msg.length() <= 0) {
				Log.e(logPrefix, msg);
			return;
		}
		int lastPos = 0;	
		int length = msg.length();
		int pos = length / 2048;
		for ( int i = 0; i < pos; i++ ) {
			lastPos = 2048 * i + 2048;
			Log.e(logPrefix + tag, msg.substring(2048 * i, lastPos));
		}
		if ( length % 2048 != 0 ) {
			Log.e(logPrefix + tag, msg.substring(2048 * pos, length));
		}
	}

	public static void logException(String tag, Throwable t) {
		if (!enabled)
			return;
        // The empty message still carries the throwable, so Log prints its stack trace.
        Log.e(logPrefix + tag, "", t);
    }	

	public static boolean isEnabled() {
		return enabled;
	}
}
