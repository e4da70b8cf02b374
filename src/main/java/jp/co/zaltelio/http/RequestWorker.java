/*
 * Executes the task's request on its own thread with the task's connect and socket timeouts,
 * records the response or an error, and hands off to handleResponse.
 */
package jp.co.zaltelio.http;

import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

import jp.co.zaltelio.util.DebugLog;

class RequestWorker implements Runnable {

	private final HttpTask task;
	
	RequestWorker(HttpTask task) {
		this.task = task;
	}
	public void run() {
		// start timeout count
		task.scheduleTimeout();
		
		// execute
		HttpParams params = new BasicHttpParams();
		// Both default to 0, which HttpClient treats as no limit, leaving the handler timeout as
		// the only bound.
		params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, task.connectTimeout);
		params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, task.socketTimeout);
		task.client = new DefaultHttpClient(params);
		try {
			DebugLog.debug("request ", task.url);
			// A cancel before this point returns early, without calling handleResponse.
			if (task.request.isAborted()) {
				return;
			}
			task.response = task.client.execute(task.request);
			DebugLog.debug("response ", task.url);
		}
		catch(IOException err) {
			if (!task.cancelled) {
				DebugLog.warn("request exception ", err.toString());
				task.error = new HttpException("http execute error",err);
			}
		}
		task.handleResponse();
	}
}
