/*
 * Static logging front that sends debug, info and verbose output only while one global flag is on
 * and always passes warnings and errors through. String.valueOf turns a null message into the text
 * "null" before it reaches android.util.Log.
 */
package com.quanovo.libv2.util;

/**
 * android.util.Log のラッパー
 * d/i/v は isDebugMode の時だけ出力し、w/e は常に出力する。メッセージが null でも落ちない。
 */
public final class Log {

	/** true でデバッグ出力と通信の curl 出力を行う */
	public static boolean isDebugMode = false;

	private Log() {
	}

	public static void d(String tag, String msg) {
		if (isDebugMode) {
			android.util.Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (isDebugMode) {
			android.util.Log.i(tag, String.valueOf(msg));
		}
	}

	public static void v(String tag, String msg) {
		if (isDebugMode) {
			android.util.Log.v(tag, String.valueOf(msg));
		}
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, String.valueOf(msg), tr);
	}
}
