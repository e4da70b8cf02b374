/*
 * Reports whether a string consists only of half-width and full-width spaces; an empty string also
 * counts.
 */
package com.quanovo.libv2.util;

/**
 * 主にフォームの入力検証ユーティリティ
 * 
 */
public class ValidateUtil {
	
	private static final String TAG = "ValidateUtil";

	public static boolean isSpaceCharOnly(String target) {
		
		String r = target.replaceAll("[　 ]", "");
		Log.d(TAG, "r: "+r);
		return "".equals(r);
	}
	
}
