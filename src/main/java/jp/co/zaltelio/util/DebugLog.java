/*
 * Static logging helpers that all write under the tag sst, putting the label in front of the
 * message.
 */
package jp.co.zaltelio.util;

import android.util.Log;

// android.util.Log への薄いラッパー
public class DebugLog {
	static final String TAG = "sst";

	public static void log(String message) {
		Log.d(TAG, message);
	}

	public static void log(String label, String message) {
		// The label is joined to the message with no separator, so callers end it with a space, as
		// in "service list ".
		Log.d(TAG, label + message);
	}

	public static void debug(String label, String message) {
		Log.d(TAG, label + message);
	}

	public static void info(String label, String message) {
		Log.i(TAG, label + message);
	}

	public static void warn(String label, String message) {
		Log.w(TAG, label + message);
	}
}
