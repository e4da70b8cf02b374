/*
 * Adapter interface whose defaults send session results on to onSessionReady and onSessionError.
 */
package jp.co.zaltelio.sst.session;

// SessionManager reports through SessionCallback; the manager implements these names.
public interface SessionListener extends SessionCallback {
	void onSessionReady(SessionManager sessionManager);

	void onSessionError(SessionManager sessionManager, SessionManager.RequestException exception);

	@Override
	default void onSuccess(Session session) {
		// The cast assumes every Session reporting here is a SessionManager; any other
		// implementation throws ClassCastException.
		onSessionReady((SessionManager) session);
	}

	@Override
	default void onError(Session session, Session.RequestException exception) {
		onSessionError((SessionManager) session, exception);
	}
}
