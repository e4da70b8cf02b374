// Stand-in for com.google.analytics.tracking.android.Tracker of Google Analytics v2 (not served by
// Maven Central): records each hit it is given, as "view\t<name>" or
// "event\t<category>\t<action>\t<label>\t<value>".
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Tracker {

	private final List<String> mHits = new ArrayList<String>();

	Tracker() {}

	public synchronized void sendView(String appScreen) {
		mHits.add("view\t" + appScreen);
	}

	public synchronized void sendEvent(String category, String action, String label, Long value) {
		mHits.add("event\t" + category + "\t" + action + "\t" + label + "\t" + value);
	}

	public synchronized List<String> getHits() {
		return new ArrayList<String>(mHits);
	}
}
