/*
 * HttpException subtype for a request that ran out of time; it carries no message.
 */
package jp.co.zaltelio.http;

public class TimeoutException extends HttpException {
	public TimeoutException() {
		super();
	}
}
