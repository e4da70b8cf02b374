/*
 * Holds the service list: items by type and version, the list date and the ids waiting for a
 * refresh. It also parses the items handed over by the list parser and supplies the User-Agent for
 * requests.
 */
package jp.co.zaltelio.sst.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

// サービス情報の保持元
public interface ServiceInfoSource {
	String getDateText();

	Date getDate();

	ServiceItem getItem(int type, int version);

	void invalidate(int type, int version);

	void clear();

	void setSuffix(String suffix);

	void onUpdate(Date date, String responseText);

	ArrayList getPendingItems();

	void parseItem(JsonParser parser) throws JsonParseException, IOException;

	String getUserAgent();

	// The SDK version is the User-Agent suffix.
	default void setVersion(String version) {
		setSuffix(version);
	}

	/**
	 * ServiceItem implements ServiceInfo, so the stored item is returned as it is.
	 */
	default jp.co.zaltelio.sst.remote.service.ServiceInfo getServiceInfo(int formatId, int serviceId) {
		return getItem(formatId, serviceId);
	}
}
