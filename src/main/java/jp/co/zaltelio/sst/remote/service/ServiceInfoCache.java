/*
 * Process-wide store of the server's service list, shared through getInstance. parseList walks the
 * JSON and hands each item object back to parseItem, which keys ServiceItems by type and version;
 * onUpdate adds the list date. Every access to the items, pending ids and date is synchronized.
 */
package jp.co.zaltelio.sst.remote.service;

import android.content.Context;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import jp.co.zaltelio.sst.service.ServiceInfoSource;
import jp.co.zaltelio.sst.service.ServiceItem;
import jp.co.zaltelio.util.DebugLog;

/**
 * The service list got from the server (getListById.do): the list's date and the items by
 * (type, version). Invalidated items stay pending until the next update asks for them again.
 */
public class ServiceInfoCache implements ServiceInfoSource {
	/**
	 * Created on the first getInstance; later calls return it whatever Context they pass.
	 */
	static ServiceInfoCache instance = null;

	Context context;
	String dateText = null;
	Date date = null;
	HashMap<Long, ServiceItem> items = new HashMap<Long, ServiceItem>();
	/**
	 * Ids of the form type-version removed by invalidate; onUpdate empties the list once a
	 * response parses.
	 */
	ArrayList<String> pending = new ArrayList<String>();
	String suffix = null;

	ServiceInfoCache(Context context) {
		this.context = context;
	}

	public static synchronized ServiceInfoCache getInstance(Context context) {
		if (instance == null) {
			instance = new ServiceInfoCache(context);
		}
		return instance;
	}

	private static long key(long type, long version) {
		// Type goes in the high 32 bits and version in the low 32, with its sign bits masked off:
		// type 3 and version 12 give 0x000000030000000C, and version -1 fills only the low half,
		// leaving the type intact.
		return (type << 32) | (0xFFFFFFFFL & version);
	}

	/**
	 * Reads {"date": "yyyy-MM-dd HH:mm:ss", "items": [{...}, ...]}, handing each item to
	 * source.parseItem. Returns the date text, or null if there is none.
	 */
	static String parseList(String text, ServiceInfoSource source) throws IOException {
		String date = null;
		JsonParser parser = new JsonFactory().createJsonParser(text);
		if (parser.nextToken() != JsonToken.START_OBJECT) {
			throw new JsonParseException("not an object", parser.getCurrentLocation());
		}
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			// Moves onto the field's value so the branches below see it.
			parser.nextToken();
			if ("items".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
						source.parseItem(parser);
					}
				}
			} else if ("date".equals(name)) {
				date = parser.getText();
			} else {
				// Unknown fields, and an items value that is not an array, are skipped whole,
				// nested content included.
				parser.skipChildren();
			}
		}
		return date;
	}

	@Override
	public synchronized String getDateText() {
		return dateText;
	}

	@Override
	public synchronized Date getDate() {
		return date;
	}

	@Override
	public synchronized ServiceItem getItem(int type, int version) {
		return items.get(key(type, version));
	}

	@Override
	public synchronized void invalidate(int type, int version) {
		// Only an item that was present gets queued, so invalidating a missing or already
		// invalidated entry adds no duplicate id.
		if (items.remove(key(type, version)) != null) {
			pending.add(type + "-" + version);
		}
	}

	@Override
	public synchronized void clear() {
		items.clear();
		pending.clear();
		dateText = null;
		date = null;
	}

	@Override
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	// Items are merged in; the list's date is the server's, or the update time if it sent none.
	@Override
	public synchronized void onUpdate(Date now, String responseText) {
		try {
			String text = parseList(responseText, this);
			// Reached only when parsing succeeds; on failure the pending ids and the old date are
			// kept, but items parsed before the error stay stored.
			pending.clear();
			// Without a date field the update time is stored; in both cases dateText is formatted
			// again from the Date, so the two always match.
			date = text == null ? now : ServiceItem.dateFormat().parse(text);
			dateText = ServiceItem.dateFormat().format(date);
		} catch (IOException e) {
			DebugLog.warn("service list ", e.toString());
		} catch (ParseException e) {
			DebugLog.warn("service list date ", e.toString());
		}
	}

	@Override
	public synchronized ArrayList getPendingItems() {
		// A copy, so callers can hold it while the cache changes.
		return new ArrayList<String>(pending);
	}

	@Override
	public synchronized void parseItem(JsonParser parser) throws JsonParseException, IOException {
		ServiceItem item = ServiceItem.parse(parser);
		if (item != null) {
			items.put(key(item.getType(), item.getVersion()), item);
		}
	}

	@Override
	public String getUserAgent() {
		return jp.co.zaltelio.sst.service.ServiceInfo.buildAgentString(context, suffix);
	}
}
