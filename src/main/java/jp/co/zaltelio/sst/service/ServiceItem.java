/*
 * One service from the list, read field by field from JSON, with its expiry checked against Clock.
 * Dates use yyyy-MM-dd HH:mm:ss in GMT+9, both here and when ServiceInfoCache formats the list
 * date.
 */
package jp.co.zaltelio.sst.service;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import jp.co.zaltelio.sst.remote.service.ServiceInfo;
import jp.co.zaltelio.util.Clock;

// サービス1件の情報 (type = フォーマットID, version = サービスID)
public class ServiceItem implements ServiceInfo {
	int type;
	int version;
	int status;
	boolean available;
	boolean queryAppendable;
	String url;
	String tag;
	Date expire;

	/**
	 * A new instance on each call, because SimpleDateFormat keeps mutable state and is not safe to
	 * share across threads.
	 */
	public static SimpleDateFormat dateFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT+9:00"));
		return format;
	}

	// Reads one item object (the parser is on its START_OBJECT). Returns null without type or id.
	public static ServiceItem parse(JsonParser parser) throws IOException {
		ServiceItem item = new ServiceItem();
		boolean hasType = false;
		boolean hasId = false;
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			// Advances to the value; the token tells booleans and nulls apart.
			JsonToken token = parser.nextToken();
			if ("type".equals(name)) {
				item.type = parser.getIntValue();
				hasType = true;
			} else if ("id".equals(name)) {
				item.version = parser.getIntValue();
				hasId = true;
			} else if ("status".equals(name)) {
				item.status = parser.getIntValue();
			} else if ("available".equals(name)) {
				// Anything but a literal true, including the string true or the number 1, reads as
				// false.
				item.available = token == JsonToken.VALUE_TRUE;
			} else if ("queryAppendable".equals(name)) {
				item.queryAppendable = token == JsonToken.VALUE_TRUE;
			} else if ("url".equals(name)) {
				item.url = token == JsonToken.VALUE_NULL ? null : parser.getText();
			} else if ("tag".equals(name)) {
				item.tag = token == JsonToken.VALUE_NULL ? null : parser.getText();
			} else if ("expire".equals(name)) {
				try {
					// A malformed expire fails the whole item and, through parseList, the whole
					// list.
					item.expire = token == JsonToken.VALUE_NULL ? null : dateFormat().parse(parser.getText());
				} catch (ParseException e) {
					throw new IOException("bad expire: " + parser.getText(), e);
				}
			} else {
				// Skips nested objects or arrays under unknown names; for scalars it does nothing.
				parser.skipChildren();
			}
		}
		// Fields absent from the JSON keep their defaults: status 0, false flags, and null url,
		// tag and expire.
		return hasType && hasId ? item : null;
	}

	public int getType() {
		return type;
	}

	public int getVersion() {
		return version;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public boolean isQueryAppendable() {
		return queryAppendable;
	}

	@Override
	public boolean isAvailable() {
		return available;
	}

	@Override
	public String getTag() {
		return tag;
	}

	@Override
	public boolean isExpired() {
		// Counts as expired at the expire instant itself, not only after it; no expire means never
		// expired.
		return expire != null && !Clock.now().before(expire);
	}
}
