/*
 * Tracks the logged-in user id, stored under "userid" in the "sst" SharedPreferences.
 * requestUserId starts an HttpRequest that carries the session key. The response is parsed as
 * JSON, its "userId" is saved, and the caller's SessionCallback is told of success or error.
 * restore reloads the stored state and logout removes it. One shared instance is created on the
 * first getInstance call.
 */
package jp.co.zaltelio.sst.session;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.zaltelio.http.HttpException;
import jp.co.zaltelio.http.HttpRequest;
import jp.co.zaltelio.http.ResponseListener;
import jp.co.zaltelio.http.Task;
import jp.co.zaltelio.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager implements ResponseListener, Session {
	static SessionManager instance = null;

	/**
	 * These stay false and 0 until restore or a successful response sets them.
	 */
	boolean loggedIn;
	long userId;
	HttpRequest request;
	SessionCallback listener;
	Context context;	
	String sessionKey = null;
	
	SessionManager(Context context) {
		this.context = context;
	}
	public static SessionManager getInstance(Context context) {
		if (instance == null) {
			instance = new SessionManager(context);
		}
		return instance;
	}
	
	@Override
	public void restore() {
		loadState();
	}
	
	void saveUserId(long userId) {
	    SharedPreferences preferences = context.getSharedPreferences("sst", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editorPreferences = preferences.edit();
	    editorPreferences.putLong("userid", userId);
	    editorPreferences.commit();
	    
	    loggedIn = true;
	    this.userId = userId;
	}
	
	@Override
	public void onResponse(Task task, int status, Object response) {
		// The response is cast to String, so a response that is not a String throws
		// ClassCastException.
		onResponse(task, status, (String) response);
		
	}
	
	public void onResponse(Task task, int status, String response) {
		if (request == task) {
			request.setListener(null);
			request = null;
			// The callback is captured and the field cleared before it runs, so the callback may
			// call requestUserId again.
			SessionCallback listener = this.listener;
			this.listener = null;
			try {
				JSONObject jo = new JSONObject(response);
				// A missing or non-numeric "userId" goes to the JSONException branch, and nothing
				// is saved.
				long userId = jo.getLong("userId");
				saveUserId(userId);
				if (listener != null) {
					listener.onSuccess(this);
				}
			} catch (JSONException e) {
				DebugLog.log(e.toString());
				if (listener != null) {
					listener.onError(this, new Session.ResponseError("Response parse error", e));
				}
			}
		}
	}

	@Override
	public void onError(Task task, HttpException exception) {
		if (request == task) {
			request.setListener(null);
			request = null;
			SessionCallback listener = this.listener;
			this.listener = null;
			if (listener != null) {
				listener.onError(this, new Session.NetworkError("Network error", exception));
			}
		}
	}

	@Override
	public void requestUserId(SessionCallback listener) {
		// A call made while a request is running is ignored, and its callback is never invoked.
		// setSessionKey must come before this call, because the key is copied into the request
		// here.
		if (request == null) {
			request = new HttpRequest();
			request.setListener(this);
			request.setSessionKey(sessionKey);
			this.listener = listener;
			request.start();
		}
	}
	@Override
	public long getUserId() {
		return userId;
	}
	@Override
	public boolean isLoggedIn() {
		return loggedIn;
	}
	@Override
	public void cancel() {
		if (request != null) {
			request.cancel();
			request.setListener(null);
			request = null;
		}
	}
	@Override
	public void logout() {
	    SharedPreferences preferences = context.getSharedPreferences("sst", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editorPreferences = preferences.edit();
	    editorPreferences.remove("userid");
	    editorPreferences.commit();
	    
	    loggedIn = false;
	    userId = 0;		
	}
	public void loadState() {
	    SharedPreferences preferences = context.getSharedPreferences("sst", Context.MODE_PRIVATE);
	    if (preferences.contains("userid")) {
	    	try {
	    		userId = preferences.getLong("userid", 0);
	    	} catch (ClassCastException cce) {
	    		// If the stored value is not a long, loggedIn and userId are left unchanged.
	    		return;
	    	}
	    	loggedIn = true;
	    } else {
		    loggedIn = false;	    	
	    }		
	}
	
	@Override
	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}
}
