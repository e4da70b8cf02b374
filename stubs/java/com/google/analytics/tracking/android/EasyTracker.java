// Stand-in for com.google.analytics.tracking.android.EasyTracker of Google Analytics v2 (not served by
// Maven Central): no analytics server can be had here, so it records the activities started and not
// yet stopped, and hands out the one Tracker, which records the hits.
package com.google.analytics.tracking.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class EasyTracker {

	private static final EasyTracker sInstance = new EasyTracker();
	private static final Tracker sTracker = new Tracker();

	private final List<String> mStartedActivities = new ArrayList<String>();

	private EasyTracker() {}

	public static EasyTracker getInstance() {
		return sInstance;
	}

	public static Tracker getTracker() {
		return sTracker;
	}

	public synchronized void activityStart(Activity activity) {
		mStartedActivities.add(activity.getClass().getName());
	}

	public synchronized void activityStop(Activity activity) {
		mStartedActivities.remove(activity.getClass().getName());
	}

	public synchronized List<String> getStartedActivities() {
		return new ArrayList<String>(mStartedActivities);
	}
}
