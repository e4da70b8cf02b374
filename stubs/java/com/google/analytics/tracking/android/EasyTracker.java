// Stand-in for com.google.analytics.tracking.android.EasyTracker of Google Analytics v2 (not served by
// Maven Central): an analytics service, which can't be had here; it hands out the one Tracker and
// sends nothing on an activity's start or stop.
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {

	private static final EasyTracker sInstance = new EasyTracker();
	private static final Tracker sTracker = new Tracker();

	private EasyTracker() {}

	public static EasyTracker getInstance() {
		return sInstance;
	}

	public static Tracker getTracker() {
		return sTracker;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
