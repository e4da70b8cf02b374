/*
 * Loads service items and a server date from the bundled ServiceInfo.json asset and serves them as
 * a lazily created singleton ServiceInfoSource. The constructor parses the asset at once, so a
 * missing asset or date fails on the first getInstance call with RuntimeException. Items go into a
 * map keyed by type and version and are read back by getItem. The update methods do nothing here,
 * and getPendingItems always returns an empty list.
 */
package jp.co.zaltelio.sst.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ServiceInfo implements ServiceInfoSource {
	/**
	 * Only the first Context passed to getInstance is kept; later calls return the same object.
	 */
	static ServiceInfo instance = null;
	
	Context context;
	/**
	 * These defaults stand for time zero, which load rejects, so any instance that is built has a
	 * parsed serverDate.
	 */
	String dateText = "1970-01-01 09:00:00";
	Date serverDate = new Date(0);
	HashMap items = new HashMap();
	String suffix = null;

	// Combines type and version into a single map key.
	private long key(long type, long version) {
		// Type goes in the upper 32 bits and version in the lower, so type 2 with version 5 gives
		// 0x200000005. Both load and getItem box this long as a Long key, so lookups match.
		return (type << 32) | (0xFFFFFFFF & version);
	}
	
	public static String buildAgentString(Context context, String suffix) {
        // A null suffix adds nothing, while a suffix of "x" appends "_x".
        String suffixText = suffix == null ? "" : "_" + suffix;
		
		String versionName;
		String applicationName;
		
    	try {
			PackageManager packageManager = context.getPackageManager();
			String packageName = context.getPackageName();
	    	PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
	    	
	    	// Underscores in the version and app name become spaces, so they cannot be confused
	    	// with the underscores that separate agent fields. A null versionName falls back to
	    	// versionCode.
	    	versionName = packageInfo.versionName != null ? 
	    			packageInfo.versionName.replaceAll("_", " ") : String.valueOf(packageInfo.versionCode);
	    	applicationName = context.getPackageManager().getApplicationInfo(packageName,	PackageManager.GET_META_DATA).loadLabel(packageManager).toString().replaceAll("_", " ");
    	} catch (PackageManager.NameNotFoundException e) {
	    	// If the package lookup fails, the agent string is still built, with "?" in both
	    	// fields.
	    	versionName = "?";
	    	applicationName = "?";
    	}
    	        
        String agent = "Android " + Build.VERSION.RELEASE + "_" + Build.MODEL + "_" + applicationName + "_" + versionName + suffixText;
		return agent;
	}
	
	private ServiceInfo(Context context) {
		this.context = context;
		load();
	}
	
	public static synchronized ServiceInfo getInstance(Context context) {
		if (instance == null) {
			instance = new ServiceInfo(context);
		}
		
		return instance;
	}

	private void load() {
		InputStream is = null;
		
		try {
			is = context.getAssets().open("ServiceInfo.json");
			JsonParser parser = new JsonFactory().createJsonParser(is);
			if (parser.nextToken() == JsonToken.START_OBJECT) {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String key = parser.getCurrentName();
					parser.nextToken();
					
					if ("items".equals(key)) {
						if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
							while (parser.nextToken() != JsonToken.END_ARRAY) {
								if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
									ServiceItem item = ServiceItem.parse(parser);
									// ServiceItem.parse may return null, and such entries are
									// dropped. A later item with the same type and version
									// replaces an earlier one.
									if (item != null) {
										items.put(key(item.getType(), item.getVersion()), item);
									}
								}
							}
						}
					} else if("date".equals(key)) {
						dateText = parser.getText();
						
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						// The date text is read at a fixed GMT+9 offset whatever the device zone
						// is. An unparseable value leaves serverDate at zero, which triggers the
						// exception below.
						format.setTimeZone(TimeZone.getTimeZone("GMT+9:00"));
						try {
							serverDate = format.parse(dateText);
						} catch (ParseException e) {
							// ignored
						}						
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("Cannot load ServiceInfo ", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ignored) {
					
				}
			}
		}
		
		// A missing or malformed "date" field aborts construction, so callers of getDate always
		// get a parsed date.
		if (serverDate == null || serverDate.getTime() == 0) {
			throw new RuntimeException("Cannot load serverDate from ServiceInfo");
		}
	}
	
	@Override
	public String getDateText() {
		return dateText;
	}
	
	@Override
	public Date getDate() {
		return serverDate;
	}
	
	@Override
	public ServiceItem getItem(int type, int version) {
		long key = key(type, version);
		ServiceItem item = (ServiceItem) items.get(key);
		return item;
	}

	@Override
	public void invalidate(int type, int version) {
		// no op.
	}
	
	@Override
	public void clear() {
		// no op.
	}

	@Override
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	@Override
	public void onUpdate(Date date, String responseText) {
		// no op.				
	}

	@Override
	public ArrayList getPendingItems() {
		ArrayList pending = new ArrayList();
		
		return pending;
	}

	@Override
	public void parseItem(JsonParser parser) 
			throws JsonParseException, IOException {
		// no op.		
	}

	@Override
	public String getUserAgent() {
		return ServiceInfo.buildAgentString(context, suffix);
	}
}
