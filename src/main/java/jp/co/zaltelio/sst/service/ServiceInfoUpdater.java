/*
 * Fetches fresh service information through a ServiceInfoRequest, passes the response text to the
 * ServiceInfoSource, then reports to the listener. setInfo must be called before start or
 * setHandler, because both read info. Timeout and suffix are copied into the request when it
 * starts, so they must be set first. At most one request runs at a time, and callbacks from any
 * other request are ignored.
 */
package jp.co.zaltelio.sst.service;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import jp.co.zaltelio.util.Clock;

public class ServiceInfoUpdater implements UpdateRequest.Listener, UpdaterInterface {
	Handler handler;
	ServiceInfoSource info;
	UpdaterInterface.Listener listener;
	ServiceInfoRequest request;
	String suffix = null;
	long updateInterval = 60 * 60 * 1000;
	long timeout = 0;
	
	@Override
	public void setTimeout(long timeoutMs) {
		this.timeout = timeoutMs;
	}

	@Override
	public void setHandler(Handler handler) {
		this.handler = handler;
		// Unlike start, this begins a request without checking isUpdateNeeded.
		startRequest();
	}

	@Override
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
	
	@Override
	public void onSuccess(UpdateRequest request, String responseText) {
		if (this.request == request) {
			this.request.setListener(null);
			// The request is detached and cleared before the listener is notified, so onComplete
			// may start a new request.
			this.request = null;
			Date now = Clock.now();
			info.onUpdate(now, responseText);
			if (listener != null) {
				listener.onComplete(this);
			}
		}
	}

	@Override
	public void onError(UpdateRequest request, UpdateRequest.ErrorType type) {
		if (this.request == request) {
			this.request.setListener(null);
			this.request = null;
			if (listener != null) {
				listener.onFailure(this, type);
			}
		}			
	}

	@Override
	public void setInfo(ServiceInfoSource info) {
		this.info = info;
	}

	@Override
	public boolean start() {
		// new Handler() binds to the calling thread's Looper, so start must run on a thread that
		// has one.
		return startWith(new Handler());
	}

	@Override
	public void stop() {
		// Cancelling and detaching the request means no callback arrives after stop.
		handler = null;
		if (request != null) {
			request.cancel();
			request.setListener(null);
			request = null;
		}
	}

	public boolean startWith(Handler handler) {
		boolean result = false;
		this.handler = handler;
		if (isUpdateNeeded()) {
			startRequest();
			result = true;
		}
		
		return result;
	}
	
	// No update is needed once the current time has reached the server date on the same day.
	boolean isUpdateNeeded() {
		boolean needed = true;
		
		Calendar current = (Calendar) GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT+9:00"));
		Calendar expiration = (Calendar) GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT+9:00"));
		if (info.getDate() != null) {
			current.setTime(Clock.now());
			expiration.setTime(info.getDate());
			// If the server date is 10:00 today in GMT+9 and it is now 11:00 the same day, no
			// update is needed. At 09:00 that day, or at any time on the next day, an update is
			// needed.
			if (current.get(Calendar.YEAR) == expiration.get(Calendar.YEAR) &&
				current.get(Calendar.MONTH) == expiration.get(Calendar.MONTH) &&
				current.get(Calendar.DATE) == expiration.get(Calendar.DATE) &&
				current.getTimeInMillis() >= expiration.getTimeInMillis()) {
				needed = false;
			} 
		}
		
		return needed;		
	}
	
	void startRequest() {
		if (request == null) {
			ArrayList pending = info.getPendingItems();
			request = new ServiceInfoRequest();
			request.setListener(this);
			if (suffix != null) {
				request.setSuffix(suffix);
			}
			request.setInfo(info);
			request.setTimeout(timeout);
			request.execute(handler, pending, null, true, info.getDateText());			
		}
	}

	@Override
	public void setListener(UpdaterInterface.Listener listener) {
		this.listener = listener;
	}
}
