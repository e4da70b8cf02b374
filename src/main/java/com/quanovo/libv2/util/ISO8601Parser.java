/*
 * Parses timestamps written as yyyy-MM-dd'T'HH:mm:ssZ into a Date. It returns null instead of
 * throwing when the text does not match.
 */
package com.quanovo.libv2.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ISO8601Parser {
	private static final String TAG = "ISO8601Parser";
	
	public static Date parse(String dateString) {
		// A new formatter is built on each call, so concurrent callers never share one
		// SimpleDateFormat instance.
		SimpleDateFormat sdfIso8601BasicFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
		Date gotData;
		try {
			Log.d(TAG, "dateString: "+dateString);
			gotData = sdfIso8601BasicFormat.parse(dateString);
			Log.d(TAG, "parsed: "+gotData.toLocaleString());
		} catch (ParseException e) {
			// Only ParseException is caught here; a null string still throws.
			Log.e(TAG, e.getMessage(), e);
			gotData = null;
		}
		return gotData;
	}

}
