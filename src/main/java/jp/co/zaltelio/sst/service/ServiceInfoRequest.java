/*
 * Builds the getListById.do GET from ids, date and extra query, sends it as an HttpRequest with a
 * User-Agent taken from the ServiceInfoSource, and turns the HTTP outcome into UpdateRequest
 * success or a CONNECTION or DATA error. setInfo must come before execute.
 */
package jp.co.zaltelio.sst.service;

import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;

import jp.co.zaltelio.http.HttpException;
import jp.co.zaltelio.http.HttpRequest;
import jp.co.zaltelio.http.ResponseListener;
import jp.co.zaltelio.http.Task;
import jp.lanlebex.webservice.WebServiceEndpoints;

// getListById.do へのリクエスト
public class ServiceInfoRequest implements UpdateRequest, ResponseListener {
	UpdateRequest.Listener listener;
	ServiceInfoSource info;
	String suffix = null;
	long timeout = 0;
	String url = WebServiceEndpoints.getInstance().getListByIdUrl();
	HttpRequest task;

	public void setListener(UpdateRequest.Listener listener) {
		this.listener = listener;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public void setInfo(ServiceInfoSource info) {
		this.info = info;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * GET url?all=<all>[&id=<type>-<version>]...[&date=<dateText>][&<query>]. all=true asks for every
	 * service changed since date as well as the listed ids.
	 */
	public void execute(Handler handler, ArrayList ids, String query, boolean all, String dateText) {
		StringBuilder params = new StringBuilder("all=").append(all);
		for (Object id : ids) {
			// Each id is URL-encoded, but the query is appended as it is, so it must already be
			// encoded.
			params.append("&id=").append(Uri.encode(String.valueOf(id)));
		}
		if (dateText != null) {
			params.append("&date=").append(Uri.encode(dateText));
		}
		if (query != null) {
			params.append('&').append(query);
		}
		String agent = info.getUserAgent();
		task = new HttpRequest();
		task.setListener(this);
		task.setTimeout(timeout);
		// Agent and suffix are joined by an underscore, for example agent A and suffix 1.2 give
		// A_1.2.
		task.getRequest().setHeader("User-Agent", suffix == null ? agent : agent + "_" + suffix);
		task.start(url + params, handler);
	}

	public void cancel() {
		if (task != null) {
			task.cancel();
			task.setListener(null);
			task = null;
		}
	}

	@Override
	public void onResponse(Task t, int status, Object response) {
		// Only the current task's result counts; after cancel the task is null, so a late callback
		// is ignored.
		if (t == task) {
			task = null;
			if (listener != null) {
				// Any status other than 200 is a DATA error, even when a body came back.
				if (status == 200) {
					listener.onSuccess(this, (String) response);
				} else {
					listener.onError(this, ErrorType.DATA);
				}
			}
		}
	}

	@Override
	public void onError(Task t, HttpException exception) {
		if (t == task) {
			task = null;
			if (listener != null) {
				// Every transport failure, timeouts included, is reported as CONNECTION.
				listener.onError(this, ErrorType.CONNECTION);
			}
		}
	}
}
