/*
 * Mutable holder for an action handed back to the app. Its title, type and event id are all
 * strings, each set separately through its own setter.
 */
package io.tangerine.beaconreceiver.android.sdk.application;

/**
 * アプリに返すアクション情報
 */
public class Action {
	private String mTitle;
	private String mType;
	private String mEventId;

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	public String getEventId() {
		return mEventId;
	}

	public void setEventId(String eventId) {
		mEventId = eventId;
	}
}
