package io.tangerine.beaconreceiver.android.sdk.service;

import java.util.UUID;

/**
 * An entity identifying iBeacon.<br>
 * Note that iBeacon in this class means only major/minor identification method thereof.
 */
public class BeaconIdentity {
	private final UUID mUUID;
	private final int mMajor;
	private final int mMinor;
	private final String mString;

	/**
	 * Constructor
	 * @param uuid UUID
	 * @param major Major number
	 * @param minor Minor number
	 */
	public BeaconIdentity(UUID uuid, int major, int minor) {
		this.mUUID = uuid;
		this.mMajor = major;
		this.mMinor = minor;
		// Equality and hashing both use this "uuid,major,minor" text, so two identities with the
		// same UUID, major and minor are equal and hash alike. A null UUID fails here with
		// NullPointerException.
		mString = String.format("%s,%d,%d", uuid.toString(), major, minor);
	}

	/**
	 * (非 Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return mString.hashCode();
	}

	/**
	 * (非 Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BeaconIdentity)) {
			return false;
		}
		return mString.equals(((BeaconIdentity) o).mString);
	}

	/**
	 * (非 Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return mString;
	}

	/**
	 * Getter for UUID
	 * @return UUID UUID
	 */
	public UUID getUUID() {
		return this.mUUID;
	}

	/**
	 * Getter for MAJOR number information
	 * @return Major number
	 */
	public int getMajor() {
		return this.mMajor;
	}

	/**
	 * Getter for MINOR number
	 * @return Minor number
	 */
	public int getMinor() {
		return this.mMinor;
	}
	
	/**
	 * Return the BeaconIdentity object from iBeacon broadcast packet
	 * @param iBeaconPacket iBeacon broadcast packet
	 * @return BeaconIdentity
	 */
	static
	BeaconIdentity createByIBeaconPacket(IBeaconPacket iBeaconPacket){
		// UUID, major and minor are taken from the packet as they stand, with no range check here.
		return new BeaconIdentity(
				iBeaconPacket.getProximityUuid(),
				iBeaconPacket.getMajor(),
				iBeaconPacket.getMinor());
	}
}
