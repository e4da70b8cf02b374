/*
 * Mutable holder for the fields of an application log request, built by chaining setters that each
 * return this, e.g. new SetLogAppRequest().setLogType(t).setEventID(e). Device time and
 * coordinates are kept as strings, not parsed numbers.
 */
package io.tangerine.beaconreceiver.android.sdk.request;

/**
 * ログアプリリクエスト
 */
public class SetLogAppRequest {

	/**
	 * Nothing here checks the token, so it stays null until a caller sets it.
	 */
	private String accessToken;

	private String logType;

	/**
	 * Like applicationID, stays 0 when its setter is never called, because an int field cannot be
	 * left unset.
	 */
	private int developerID;

	private int applicationID;

	private String handsetID;

	/** イベント発生時刻（端末ローカル時間） */
	private String tsDevice;

	/** 緯度 */
	private String latDevice;

	/** 経度 */
	private String longDevice;

	/** イベントID */
	private String eventID;

	public String getAccessToken() {
		return accessToken;
	}

	public SetLogAppRequest setAccessToken(String accessToken) {
		this.accessToken = accessToken;
		return this;
	}

	public String getLogType() {
		return logType;
	}

	public SetLogAppRequest setLogType(String logType) {
		this.logType = logType;
		return this;
	}

	public int getDeveloperID() {
		return developerID;
	}

	public SetLogAppRequest setDeveloperID(int developerID) {
		this.developerID = developerID;
		return this;
	}

	public int getApplicationID() {
		return applicationID;
	}

	public SetLogAppRequest setApplicationID(int applicationID) {
		this.applicationID = applicationID;
		return this;
	}

	public String getHandsetID() {
		return handsetID;
	}

	public SetLogAppRequest setHandsetID(String handsetID) {
		this.handsetID = handsetID;
		return this;
	}

	public String getEventID() {
		return eventID;
	}

	public SetLogAppRequest setEventID(String eventID) {
		this.eventID = eventID;
		return this;
	}

	public String getTsDevice() {
		return tsDevice;
	}

	public SetLogAppRequest setTsDevice(String tsDevice) {
		this.tsDevice = tsDevice;
		return this;
	}

	public String getLatDevice() {
		return latDevice;
	}

	/**
	 * Stored as given; no format or range check is made on the latitude string.
	 */
	public SetLogAppRequest setLatDevice(String latDevice) {
		this.latDevice = latDevice;
		return this;
	}

	public String getLongDevice() {
		return longDevice;
	}

	public SetLogAppRequest setLongDevice(String longDevice) {
		this.longDevice = longDevice;
		return this;
	}


}
