// Stand-in for com.google.analytics.tracking.android.Tracker of Google Analytics v2 (not served by
// Maven Central): an analytics service, which can't be had here; the hits it is given go nowhere.
package com.google.analytics.tracking.android;

public class Tracker {

	Tracker() {}

	public void sendView(String appScreen) {
	}

	public void sendEvent(String category, String action, String label, Long value) {
	}
}
