/*
 * Receives the result of requestUserId: success, or a RequestException describing the failure.
 */
package jp.co.zaltelio.sst.session;

public interface SessionCallback {
	void onSuccess(Session session);

	void onError(Session session, Session.RequestException exception);
}
