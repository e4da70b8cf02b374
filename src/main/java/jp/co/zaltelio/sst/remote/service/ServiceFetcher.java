/*
 * Asks the server about one service, stores the answer in the shared ServiceInfoSource and reports
 * that service's URL. Set the list URL, source, listener and user id before start; start runs a
 * single ServiceInfoRequest whose results come back to onSuccess or onError. Both ignore any
 * request but the current one, so a cancelled or replaced request stays silent.
 */
package jp.co.zaltelio.sst.remote.service;

import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;

import jp.co.zaltelio.sst.service.ServiceInfoRequest;
import jp.co.zaltelio.sst.service.ServiceInfoSource;
import jp.co.zaltelio.sst.service.UpdateRequest;

/**
 * Looks one service up on the server and stores what it gets in the ServiceInfoSource before
 * onFetched, where the manager reads it back.
 */
public class ServiceFetcher implements UpdateRequest.Listener {

	public interface Listener {
		void onFetched(ServiceFetcher fetcher, String url);

		void onFetchFailed(ServiceFetcher fetcher, FetchException e);
	}

	public static class FetchException extends Exception {
		public FetchException(String message) {
			super(message);
		}
	}

	public static class ConnectionException extends FetchException {
		public ConnectionException(String message) {
			super(message);
		}
	}

	public static class DataException extends FetchException {
		public DataException(String message) {
			super(message);
		}
	}

	String listUrl;
	ServiceInfoSource source;
	Listener listener;
	long userId;
	int formatId;
	int serviceId;
	ServiceInfoRequest request;

	public void setListUrl(String listUrl) {
		this.listUrl = listUrl;
	}

	public void setServiceInfoSource(ServiceInfoSource source) {
		this.source = source;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public void start(Handler handler, int formatId, int serviceId, String query, boolean all, String dateText) {
		this.formatId = formatId;
		this.serviceId = serviceId;
		ArrayList ids = new ArrayList();
		// One id of the form formatId-serviceId; for example, 3 and 12 give 3-12.
		ids.add(formatId + "-" + serviceId);
		request = new ServiceInfoRequest();
		request.setListener(this);
		request.setInfo(source);
		request.setUrl(listUrl);
		// The user id always leads the query: with userId 42 and query data=ab it becomes
		// userId=42&data=ab.
		request.execute(handler, ids, query == null ? "userId=" + userId : "userId=" + userId + "&" + query, all, dateText);
	}

	public void cancel() {
		if (request != null) {
			request.cancel();
			// The listener is detached too, so a response already on its way cannot reach this
			// fetcher.
			request.setListener(null);
			request = null;
		}
	}

	@Override
	public void onSuccess(UpdateRequest r, String responseText) {
		if (r == request) {
			request = null;
			try {
				ServiceInfoCache.parseList(responseText, source);
			} catch (IOException e) {
				if (listener != null) {
					listener.onFetchFailed(this, new DataException("Response parse error: " + e.getMessage()));
				}
				return;
			}
			// Read back from the source after parsing; a service missing from the response gives a
			// null URL, not a failure.
			ServiceInfo info = source.getServiceInfo(formatId, serviceId);
			if (listener != null) {
				listener.onFetched(this, info == null ? null : info.getUrl());
			}
		}
	}

	@Override
	public void onError(UpdateRequest r, UpdateRequest.ErrorType type) {
		if (r == request) {
			request = null;
			if (listener != null) {
				// CONNECTION becomes ConnectionException, and DATA, which covers any non-200
				// status, becomes DataException.
				listener.onFetchFailed(this, type == UpdateRequest.ErrorType.CONNECTION
						? new ConnectionException("Cannot connect: " + type)
						: new DataException("Bad response: " + type));
			}
		}
	}
}
