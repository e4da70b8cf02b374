/*
 * Runs one Apache HttpClient request on a background RequestWorker thread and reports the outcome
 * to a ResponseListener through an Android Handler. RequestWorker schedules a TimeoutWorker on the
 * handler, executes the request, then calls handleResponse. That method and the timeout race on
 * the completed flag: the first to set it reports, through onComplete with the parsed result or
 * through onError, and the other only cleans up.
 */
package jp.co.zaltelio.http;

import android.os.Handler;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

import jp.co.zaltelio.util.DebugLog;

public abstract class HttpTask implements Task {
	
	ResponseListener listener;
	HttpRequestBase request;
	String url;
	DefaultHttpClient client;
	/**
	 * Milliseconds before TimeoutWorker fires; 0 skips scheduling it.
	 */
	long timeoutMillis = 20000;
	int connectTimeout = 0; // infinity
	int socketTimeout = 0; // infinity
	//--- task
	boolean finished = false;
	boolean cancelled = false;
	//---- response
	Handler handler = null;
	HttpException error = null;
	HttpResponse response = null;
	/**
	 * Set by whichever of handleResponse or TimeoutWorker gets there first; the other does not
	 * report.
	 */
	AtomicBoolean completed = new AtomicBoolean(false);
	boolean timedOut = false;
	Runnable timeoutTask = new TimeoutWorker(this);
	
	public HttpTask(HttpRequestBase req) {
		request = req;
	}
	protected abstract Object parseResponse(int status,HttpEntity entity)
			throws IOException;
	
	public HttpRequestBase getRequest() {
		return request;
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this overload must be called on a
	 * thread that has one.
	 */
	public void start(String url) {
		start(url,new Handler());
	}
	public void start(String url,Handler h) {
		this.handler = h;
		this.url = url;
		URI uri = null;
		try {
			uri = new URI(url);
		} catch (URISyntaxException err) {
			throw new IllegalArgumentException(err);
		}
		request.setURI(uri);
		new Thread(new RequestWorker(this)).start();
	}
	
	
	public void setListener(ResponseListener listener) {
		this.listener = listener;
	}

	public void cancel() {
		if (!finished) {
			// Setting the flag first keeps every later step from reporting; abort runs on its own
			// thread so cancel returns without waiting.
			cancelled = true;
			cancelTimeout();
			final HttpRequestBase req = request;
			if (req != null) {
				new Thread(new Runnable(){
					public void run() {
						req.abort();
					}
				}).start();
			}
		}
	}

	
	void handleResponse() {
		// The timeout has already reported, so only the references are dropped.
		if ( !completed.weakCompareAndSet(false, true) ) {
			releaseResources();
			return;
		}
		if (error == null && !cancelled && !timedOut) {
			try {
				DebugLog.info("respnse ", this.url);
				int status = response.getStatusLine().getStatusCode();
				final Object result = parseResponse(status,response.getEntity());
				final int ls = status;
				final Object lr = result;
				handler.post(new Runnable(){
					public void run() {
						if (listener != null)
							listener.onComplete(HttpTask.this,ls,lr);
					}
				});
				return;
			}
			catch(java.lang.IllegalStateException err) {
				error = new HttpException("http response stream error",err);
			}
			catch(java.io.IOException err) {
				error = new HttpException("http response stream error",err);
			}
		}
		// Error, cancellation and timeout all end here; CompletionWorker decides whether onError
		// is called.
		handler.post(new CompletionWorker(this));
	}
	void scheduleTimeout() {
		if (timeoutMillis != 0) {
			handler.postDelayed(timeoutTask,timeoutMillis);
		}
	}
	void cancelTimeout() {
		if (handler != null)
			handler.removeCallbacks(timeoutTask);
	}
	void releaseResources() {
		handler = null;
		client = null;
		request = null;
	}
	
}
