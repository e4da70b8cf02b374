/*
 * GET task sent to a URL stored beforehand, which returns the response body as a UTF-8 string.
 */
package jp.co.zaltelio.http;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

// GETリクエスト。レスポンス本文を文字列で返す
public class HttpRequest extends HttpTask {
	String sessionKey;

	public HttpRequest() {
		super(new HttpGet());
	}

	// The session's endpoint (the createUserId URL) this request is sent to.
	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public void start() {
		// Uses the URL given to setSessionKey, so that must be set first.
		start(sessionKey);
	}

	// 0 keeps the default overall timeout.
	public void setTimeout(long timeoutMillis) {
		// Zero or negative leaves the task's own timeout unchanged.
		if (timeoutMillis > 0) {
			this.timeoutMillis = timeoutMillis;
		}
	}

	@Override
	protected Object parseResponse(int status, HttpEntity entity) throws IOException {
		// A response without a body gives an empty string, never null.
		return entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
	}
}
