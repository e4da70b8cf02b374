/*
 * Picks the updater from the mode that WebServiceEndpoints reports at call time:
 * ServiceInfoUpdater for TYPE_DEFAULT and NullUpdater for TYPE_NULL. Any other mode throws
 * RuntimeException.
 */
package jp.co.zaltelio.sst.service;

import android.content.Context;

import jp.lanlebex.webservice.WebServiceEndpoints;

public class DefaultUpdaterFactory implements UpdaterFactory {
	@Override
	public UpdaterInterface createUpdater(Context context) {
		UpdaterInterface updater = null;
		WebServiceEndpoints endpoints = WebServiceEndpoints.getInstance();
		switch (endpoints.getMode()) {
			case TYPE_DEFAULT:
				updater = new ServiceInfoUpdater();
				break;
			case TYPE_NULL:
				updater = new NullUpdater();
				break;
			default:
				throw new RuntimeException("unknown type of ServiceInformationUpdater");
		}
		
		return updater;
	}
}
