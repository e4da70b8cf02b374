/*
 * Describes where a beacon sits: its numeric id plus site name, site address and section name. All
 * four are set only in the constructor and are exposed through getters alone.
 */
package io.tangerine.beaconreceiver.android.sdk.application;

/**
 * アプリに返すビーコン情報 (設置場所)
 */
public class Beacon {
	private int mBeaconId;
	private String mSiteName;
	private String mSiteAddress;
	private String mSectionName;

	public Beacon(int beaconId, String siteName, String siteAddress, String sectionName) {
		mBeaconId = beaconId;
		mSiteName = siteName;
		mSiteAddress = siteAddress;
		mSectionName = sectionName;
	}

	public int getBeaconId() {
		return mBeaconId;
	}

	public String getSiteName() {
		return mSiteName;
	}

	public String getSiteAddress() {
		return mSiteAddress;
	}

	public String getSectionName() {
		return mSectionName;
	}
}
