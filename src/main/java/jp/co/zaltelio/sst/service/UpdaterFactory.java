/*
 * Creates an UpdaterInterface for the given Context.
 */
package jp.co.zaltelio.sst.service;

import android.content.Context;

public interface UpdaterFactory {
	UpdaterInterface createUpdater(Context context);
}
