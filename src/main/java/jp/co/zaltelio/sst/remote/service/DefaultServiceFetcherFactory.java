/*
 * Default factory returning a fresh ServiceFetcher each time; the Context is not used.
 */
package jp.co.zaltelio.sst.remote.service;

import android.content.Context;

public class DefaultServiceFetcherFactory implements ServiceFetcherFactory {
	@Override
	public ServiceFetcher create(Context context) {
		return new ServiceFetcher();
	}
}
