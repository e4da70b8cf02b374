/*
 * Passes activity start and stop events and custom view hits to Google Analytics EasyTracker, but
 * only while a process-wide static flag is on. The flag starts false, so nothing is sent until
 * setEnabled(true) is called.
 */
package com.quanovo.libv2.util;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;

public class EverforthEasyTracker {
	private static final String TAG = "EverforthEasyTracker";
	
	private static boolean sEnabled = false;
	private EverforthEasyTracker() {}
	
	public static void setEnabled(boolean enabledAnalytics) {
		sEnabled = enabledAnalytics;
	}

	public static void onStart(Activity context) {
		if(sEnabled) {
			Log.d(TAG, "tracking start");
			EasyTracker.getInstance().activityStart(context);
		}
	}

	public static void onStop(Activity context) {
		if(sEnabled) {
			Log.d(TAG, "tracking stop");
			EasyTracker.getInstance().activityStop(context);
		}
	}
	
	public static void sendCustomTrackingTag(Activity activity, String tag) {
		if(sEnabled) {
			String className = activity.getClass().getName();
			// The view name is prefixed with the activity's full class name, so tag "open" from
			// com.example.MainActivity is sent as "com.example.MainActivity:open".
			tag = className + ":" + tag;
			
			Log.d(TAG, "custom tracking: "+tag);
			EasyTracker.getInstance().getTracker().sendView(tag);
		}
	}
	
}
