/*
 * Base failure passed to ResponseListener.onError by HTTP tasks; TimeoutException extends it.
 */
package jp.co.zaltelio.http;

public class HttpException extends Exception {
	public HttpException() {
		super();
	}

	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
