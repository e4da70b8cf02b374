/*
 * Reports each screen view or action twice: once to Google Analytics through EasyTracker, as a
 * screen view or an event, and once as a POST of the log's parameter map to the user-action URL
 * from AppConfig, queued on a RequestPoolManager. The public send methods differ only in which
 * analytics hits they make first, and each ends with sendUserAction. The analytics calls catch
 * their own exceptions, so a tracking failure does not stop the POST that follows.
 */
package com.quanovo.staffsnap.util;

import android.app.Activity;

import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.net.RequestPoolManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.AppConfig;
import com.quanovo.staffsnap.model.SendLogModel;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;
import java.util.Set;

public class EverforthSendLog {
	private static final String TAG = "EverforthSendLog";
	public static String UA_TIMESTAMP = "timestamp";
	public static String UA_KIND = "kind";
	public static String UA_MEDIA_CONTEXT = "media_context";
	public static String UA_MEDIA_CONTEXT_QUALIFIR = "media_context_qualifier";
	public static String UA_TRIGGER_OPERATION = "trigger_operation";
	public static String UA_RESOURCE = "resource";
	public static String UA_RESOURCE_ID = "resourceid";
	public static String UA_RESOURCE_FILTER = "resource_filter";
	public static String UA_RESOURCE_NAME = "resourcename";
	public static String UA_MEDIATOR = "mediator";
	public static String UA_MEDIATOR_ID = "mediatorid";
	public static String UA_MEDIATOR_NAME = "mediatorname";
	public static String UA_INDICATION = "indication";
	public static String GA_EV_CATEGORY = "ga_category";
	public static String GA_EV_ACTION = "ga_action";
	public static String GA_EV_LABEL = "ga_label";
	public static String GA_EV_VALUE = "ga_value";
	public static String GA_SC_TAG = "ga_tag";

	private JsonCacheManager mClient;
	private RequestPoolManager mRPM;
	private static boolean isEnabled = false;

	private EverforthSendLog() {}

	/**
	 * Each call builds a new instance, so the two manager fields are not shared between callers;
	 * sendUserAction overwrites them on every call anyway.
	 */
	public static EverforthSendLog getInstance() {
		return new EverforthSendLog();
	}
	
	public void sendView(Activity activity, SendLogModel log) {
		 sendGoogleAnalyticsView(log);
		 sendUserAction(activity, log);
	}
	
	
	public void sendAction(Activity activity, SendLogModel log) {
		 sendGoogleAnalyticsEvent(log);
		 sendUserAction(activity, log);
	}

	public void sendLinkAction(Activity activity, SendLogModel log) {
		 sendGoogleAnalyticsLinkEvent(log);
		 sendUserAction(activity, log);
	}
	
	/**
	 * Sends the screen view, then an event that uses the given label instead of one taken from
	 * log, then the POST.
	 */
	public void sendViewWithAction(Activity activity, SendLogModel log, String label){
		 sendGoogleAnalyticsView(log);
		 sendGoogleAnalyticsViewWithActionEvent(log, label);
		 sendUserAction(activity, log);
	}
	
	
	/**
	 * Any exception from the tracker is caught and discarded here, so a failing tracker does not
	 * abort the caller's sendUserAction.
	 */
	private void sendGoogleAnalyticsView(SendLogModel log) {
		try {
			EasyTracker.getInstance();
			EasyTracker.getTracker().sendView(log.getScreenValueTag());
		} catch (Exception e) {
			e.getStackTrace();
		}
	}
	
	/**
	 * The event value is always 0; only the category, action and label vary between the event
	 * methods.
	 */
	public void sendGoogleAnalyticsEvent(SendLogModel log) {
		try {
			EasyTracker.getInstance();
			EasyTracker.getTracker().sendEvent(
					log.getEventCategory(), 
					log.getEventAction(), 
					log.getEventValueLabel(), 
					(long) 0);
		} catch (Exception e) {
			e.getStackTrace();
		}
	}
	
	public void sendGoogleAnalyticsViewWithActionEvent(SendLogModel log, String label) {
		try {
			EasyTracker.getInstance();
			EasyTracker.getTracker().sendEvent(
					log.getEventCategory(), 
					log.getEventAction(), 
					label, 
					(long) 0);
		} catch (Exception e) {
			e.getStackTrace();
		}
	}
	
	/**
	 * Same as sendGoogleAnalyticsEvent except that the label comes from getEventLinkLabel.
	 */
	public void sendGoogleAnalyticsLinkEvent(SendLogModel log) {
		try {
			EasyTracker.getInstance();
			EasyTracker.getTracker().sendEvent(
					log.getEventCategory(), 
					log.getEventAction(), 
					log.getEventLinkLabel(), 
					(long) 0);
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	
	/**
	 * Rebuilds the cache manager and request pool from the activity on every call. It then drops
	 * null and empty parameters, logs each remaining pair, and queues the POST under request id
	 * "POSTLTSV".
	 */
	private void sendUserAction(Activity activity, SendLogModel log) {
		String requestId = "POSTLTSV";
		String url; 
		HashMap<String, String> body; 
		
		mClient = JsonCacheManagerBuilder.build(activity);
		mRPM = RequestPoolManager.getInstance(activity.getApplicationContext(), mClient);
		url = AppConfig.getURLUserActionBaseForPOST();
		body = removeNullParams(log.getAllMap());
		Log.d("UserAction", "=====================");
		for (String key: body.keySet()) {
			Log.d("UserAction", key + " = " +  body.get(key));
		}
		mRPM.addRequest(url, requestId, body);
	}

	/**
	 * Copies only entries whose value is non-null and non-empty into a new map and leaves params
	 * unchanged: {a="1", b="", c=null} becomes {a="1"}. Every entry, including the dropped ones,
	 * is logged first.
	 */
	public HashMap<String, String> removeNullParams(HashMap<String, String> params) {
        HashMap<String, String> trimParams = new HashMap<String, String>();
        Set<String> keys = params.keySet();
        for (String key : keys) {
            String value = params.get(key);
            Log.d(TAG, "key : " + key + "  value : " + value);
            if ((value != null) && (value.length() > 0)) {
                trimParams.put(key, value);
            }
        }
        return trimParams;
    }
}
