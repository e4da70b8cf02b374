/*
 * Receives an HTTP task's outcome; onComplete forwards to onResponse, so implementers write only
 * onResponse and onError.
 */
package jp.co.zaltelio.http;

public interface ResponseListener {
	void onResponse(Task task, int status, Object result);

	void onError(Task task, HttpException exception);

	// HttpTask reports completion under this name; listeners implement onResponse.
	default void onComplete(Task task, int status, Object result) {
		onResponse(task, status, result);
	}
}
