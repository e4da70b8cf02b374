/*
 * Abstraction over the current time, returned as a Date.
 */
package jp.co.zaltelio.util;

import java.util.Date;

public interface TimeSource {
	Date now();
}
