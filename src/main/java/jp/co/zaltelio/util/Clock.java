/*
 * Returns the current time from a TimeSource when one is set, else the system clock.
 */
package jp.co.zaltelio.util;

import java.util.Date;

public class Clock {

	public static Date now() {
		return (source!=null) ? source.now() : new Date();
	}
	
	private static TimeSource source = null;
	
}
