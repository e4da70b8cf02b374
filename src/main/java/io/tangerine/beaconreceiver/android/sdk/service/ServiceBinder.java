/*
 * Hands the ApiImpl to a client bound in the same process; the binder holds only that one
 * reference, fixed at construction.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

import android.os.Binder;

/**
 * 同一プロセス内のバインドで ApiImpl を渡す Binder
 */
class ServiceBinder extends Binder {
	private final ApiImpl mApiImpl;

	ServiceBinder(ApiImpl apiImpl) {
		mApiImpl = apiImpl;
	}

	ApiImpl getApiImpl() {
		return mApiImpl;
	}
}
