/*
 * Contract for refreshing the service list, with defaults that map the manager's method names onto
 * it: start(Handler) forces an update through setHandler, cancel stops, and setServiceInfoSource
 * goes through setInfo.
 */
package jp.co.zaltelio.sst.service;

import android.os.Handler;

import jp.co.zaltelio.sst.remote.service.ServiceFetcher;

public interface UpdaterInterface {

	// Updaters report onComplete/onFailure; the manager implements onUpdated/onUpdateFailed.
	interface Listener {
		void onUpdated(UpdaterInterface updater);

		void onUpdateFailed(UpdaterInterface updater, Throwable e);

		default void onComplete(UpdaterInterface updater) {
			onUpdated(updater);
		}

		default void onFailure(UpdaterInterface updater, UpdateRequest.ErrorType type) {
			// A CONNECTION failure arrives as ServiceFetcher.ConnectionException and anything else
			// as DataException, so the manager handles updater and fetcher failures alike.
			onUpdateFailed(updater, type == UpdateRequest.ErrorType.CONNECTION
					? new ServiceFetcher.ConnectionException("Update failed: " + type)
					: new ServiceFetcher.DataException("Update failed: " + type));
		}
	}

	void setTimeout(long timeoutMs);

	// Starts an update at once, needed or not.
	void setHandler(Handler handler);

	void setSuffix(String suffix);

	void setInfo(ServiceInfoSource info);

	// Starts an update only when one is needed; false when none was started.
	boolean start();

	void stop();

	void setListener(UpdaterInterface.Listener listener);

	default void setServiceInfoSource(ServiceInfoSource info) {
		setInfo(info);
	}

	default void start(Handler handler) {
		setHandler(handler);
	}

	default void cancel() {
		stop();
	}

	// The request takes the list URL from WebServiceEndpoints, and the list needs no user id.
	default void setListByIdUrl(String url) {
	}

	/**
	 * Does nothing by default; an implementation that needs a user id overrides it.
	 */
	default void setUserId(long userId) {
	}
}
