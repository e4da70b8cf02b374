/*
 * Formats a distance given in metres as display text: above 1000 as kilometres with one decimal,
 * otherwise as whole metres, with null giving "".
 */
package com.quanovo.staffsnap.util;

import com.quanovo.libv2.util.Log;

import java.math.BigDecimal;

public class DistanceUtil {
	private static final String TAG = "DistanceUtil";
	
	public static String format(Double distance) {
		String formatedString = "";
		if (distance == null) {
			// do nothing
		} else if (1000 < distance) {
			BigDecimal formatdDistance = new BigDecimal(distance / 1000)
					.setScale(1, BigDecimal.ROUND_HALF_UP);
			formatedString = formatdDistance.doubleValue() + "km";
			Log.d(TAG, "format distance: " + distance + ", trancelated: " + formatedString);
		} else {
			// Rounds kilometres to two decimals before converting back, so metres come out in
			// steps of 10: 456 becomes 0.46 and then "460m", while 1234 on the branch above
			// becomes "1.2km".
			BigDecimal formatdDistance = new BigDecimal(distance / 1000)
					.setScale(2, BigDecimal.ROUND_HALF_UP);
			formatedString = ((int)(formatdDistance.doubleValue()*1000)) + "m";
			Log.d(TAG, "format distance: " + distance + ", trancelated: " + formatedString);
		}
		return formatedString;
	}
}
