/*
 * Creates the ServiceFetcher used for lookups; the Context is there for implementations that need
 * one.
 */
package jp.co.zaltelio.sst.remote.service;

import android.content.Context;

public interface ServiceFetcherFactory {
	ServiceFetcher create(Context context);
}
