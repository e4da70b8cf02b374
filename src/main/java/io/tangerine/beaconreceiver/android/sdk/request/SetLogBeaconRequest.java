/*
 * Mutable holder for the fields of a beacon log request, combining the caller's credentials, the
 * detected beacon's uuid, major, minor, RSSI and id, and the device's time and coordinates. Each
 * setter returns this for chaining, e.g. new
 * SetLogBeaconRequest().setUuid(u).setMajor(m).setMinor(n). Readings such as RSSI and trigger
 * distance are kept as strings.
 */
package io.tangerine.beaconreceiver.android.sdk.request;

/**
 * ログビーコンリクエスト
 */
public class SetLogBeaconRequest {

	private String accessToken;

	private String logType;

	private int developerID;

	/**
	 * Application id under the name appID, unlike applicationID in the app log request; it and
	 * developerID stay 0 if unset.
	 */
	private int appID;

	private String handsetID;

	/**
	 * Kept as a string like the other measurements; no unit or format is enforced here.
	 */
	private String triggerDistance;

	/** UUID */
	private String uuid;

	/** Major */
	private String major;

	/** Minor */
	private String minor;

	/** ビーコンID */
	private long beaconID;

	/** RSSI */
	private String rssi;

	/** イベント発生時刻（端末ローカル時間） */
	private String tsDevice;

	/** 緯度 */
	private String latDevice;

	/** 経度 */
	private String longDevice;

	public String getAccessToken() {
		return accessToken;
	}

	public SetLogBeaconRequest setAccessToken(String accessToken) {
		this.accessToken = accessToken;
		return this;
	}

	public String getLogType() {
		return logType;
	}

	public SetLogBeaconRequest setLogType(String logType) {
		this.logType = logType;
		return this;
	}

	public int getDeveloperID() {
		return developerID;
	}

	public SetLogBeaconRequest setDeveloperID(int developerID) {
		this.developerID = developerID;
		return this;
	}

	public int getAppID() {
		return appID;
	}

	public SetLogBeaconRequest setAppID(int appID) {
		this.appID = appID;
		return this;
	}

	public String getHandsetID() {
		return handsetID;
	}

	public SetLogBeaconRequest setHandsetID(String handsetID) {
		this.handsetID = handsetID;
		return this;
	}

	public String getTriggerDistance() {
		return triggerDistance;
	}

	public SetLogBeaconRequest setTriggerDistance(String triggerDistance) {
		this.triggerDistance = triggerDistance;
		return this;
	}

	public String getUuid() {
		return uuid;
	}

	public SetLogBeaconRequest setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	public String getMajor() {
		return major;
	}

	public SetLogBeaconRequest setMajor(String major) {
		this.major = major;
		return this;
	}

	public String getMinor() {
		return minor;
	}

	public SetLogBeaconRequest setMinor(String minor) {
		this.minor = minor;
		return this;
	}

	public long getBeaconID() {
		return beaconID;
	}

	/**
	 * Takes a long, so beacon ids beyond the int range are kept; the field reads 0 until this is
	 * called.
	 */
	public SetLogBeaconRequest setBeaconID(long beaconID) {
		this.beaconID = beaconID;
		return this;
	}

	public String getRssi() {
		return rssi;
	}

	/**
	 * RSSI arrives as text, so no numeric range is checked when it is stored.
	 */
	public SetLogBeaconRequest setRssi(String rssi) {
		this.rssi = rssi;
		return this;
	}

	public String getTsDevice() {
		return tsDevice;
	}

	public SetLogBeaconRequest setTsDevice(String tsDevice) {
		this.tsDevice = tsDevice;
		return this;
	}

	public String getLatDevice() {
		return latDevice;
	}

	public SetLogBeaconRequest setLatDevice(String latDevice) {
		this.latDevice = latDevice;
		return this;
	}

	public String getLongDevice() {
		return longDevice;
	}

	public SetLogBeaconRequest setLongDevice(String longDevice) {
		this.longDevice = longDevice;
		return this;
	}


}
