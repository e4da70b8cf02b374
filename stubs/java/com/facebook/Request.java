// Stand-in for com.facebook.Request of the Facebook SDK 3 (not served by Maven Central): no Graph API
// can be reached here, so executeAsync keeps what was posted (see getPosted) and answers the callback on
// the main thread with a Response without error (and with no graph object, as no server answered).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private static final List<Request> sPosted = new ArrayList<Request>();

	private final Session mSession;
	private final String mGraphPath;
	private final Bundle mParameters;
	private final Callback mCallback;

	/**
	 * httpMethod is ignored here, while the SDK's Request sends with it.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		mSession = session;
		mGraphPath = graphPath;
		mParameters = parameters != null ? new Bundle(parameters) : new Bundle();
		mCallback = callback;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Response response;
				if (mSession == null) {
					response = new Response(null, new FacebookRequestError(-1, "no session"));
				} else {
					synchronized (sPosted) {
						sPosted.add(Request.this);
					}
					response = new Response(null, null);
				}
				if (mCallback != null) {
					mCallback.onCompleted(response);
				}
			}
		});
	}

	public String getGraphPath() {
		return mGraphPath;
	}

	public Bundle getParameters() {
		return mParameters;
	}

	/** The requests posted so far, oldest first. */
	public static List<Request> getPosted() {
		synchronized (sPosted) {
			return new ArrayList<Request>(sPosted);
		}
	}
}
