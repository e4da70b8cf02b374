/*
 * Contract for the device session that obtains and keeps a user id, with failures split into
 * network errors and unreadable or error responses; ResponseError is a kind of DataException.
 */
package jp.co.zaltelio.sst.session;

public interface Session {

	// 端末登録(ユーザーID取得)の失敗
	class RequestException extends Exception {
		public RequestException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	// サーバの応答が読めない
	class DataException extends RequestException {
		public DataException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	class ResponseError extends DataException {
		public ResponseError(String message, Throwable cause) {
			super(message, cause);
		}
	}

	class NetworkError extends RequestException {
		public NetworkError(String message, Throwable cause) {
			super(message, cause);
		}
	}

	void restore();

	void requestUserId(SessionCallback listener);

	long getUserId();

	boolean isLoggedIn();

	void cancel();

	void logout();

	void setSessionKey(String sessionKey);
}
