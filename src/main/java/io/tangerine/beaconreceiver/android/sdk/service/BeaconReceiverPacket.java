package io.tangerine.beaconreceiver.android.sdk.service;

/**
 * Dedicated beacon receiver packet
 */
public class BeaconReceiverPacket {

	private final long mSerialId;
	private final long mBeaconId;
	private final byte[] mGeoHash;
	private final BeaconStatus mBeaconStatus;
	private final BeaconBattery mBeaconBattery;
	private final BeaconFrequency mBeaconFrequency;
	private final boolean mBeaconBatteryCharging;

	/**
	 * Constructor
	 * @param serialId Serial ID
	 * @param beaconId Beacon ID
	 * @param geoHash Geohash of location information
	 * @param beaconStatus Beacon status
	 * @param beaconBattery Information of the lower limit of the operation guaranteed battery
	 * @param beaconFrequency BLE frequency
	 * @param beaconBatteryCharging Battery charging status
	 */
	BeaconReceiverPacket(
		long serialId,
		long beaconId,
		byte[] geoHash,
		BeaconStatus beaconStatus,
		BeaconBattery beaconBattery,
		BeaconFrequency beaconFrequency,
		boolean  beaconBatteryCharging) {
		this.mSerialId = serialId;
		this.mBeaconId = beaconId;
		// The array is stored as given, and getGeoHash returns that same array.
		this.mGeoHash = geoHash;
		this.mBeaconStatus = beaconStatus;
		this.mBeaconBattery = beaconBattery;
		this.mBeaconFrequency = beaconFrequency;
		this.mBeaconBatteryCharging = beaconBatteryCharging;
	}

	/**
	 * Getter for Serial ID
	 * @return Serial ID
	 */
	public long getSerialId() {
		// When built by the parser, serial ID and beacon ID are unsigned 32-bit values held in a
		// long, so they range from 0 to 4294967295 and are never negative.
		return mSerialId;
	}

	/**
	 * Getter for Beacon ID
	 * @return Beacon ID
	 */
	public long getBeaconId() {
		return mBeaconId;
	}

	/**
	 * Getter for location information
	 * @return Geohash of location information
	 */
	public byte[] getGeoHash() {
		return mGeoHash;
	}

	/**
	 * Getter for beacon status
	 * @return Beacon status
	 */
	public BeaconStatus getBeaconStatus() {
		return mBeaconStatus;
	}

	/**
	 * Getter for Information of the lower limit of the operation guaranteed battery
	 * @return Information of the lower limit of the operation guaranteed battery
	 */
	public BeaconBattery getBeaconBattery() {
		// May be null when the level bits match no BeaconBattery constant.
		return mBeaconBattery;
	}

	/**
	 * Getter for BLE frequency
	 * @return BLE frequency
	 */
	public BeaconFrequency getBeaconFrequency() {
		// May be null when the low four bits match no BeaconFrequency constant.
		return mBeaconFrequency;
	}

	/**
	 * Getter for Battery charging status
	 * @return Battery charging status
	 */
	public boolean isBeaconBatteryCharging() {
		return mBeaconBatteryCharging;
	}

	/**
	 * Parse the dedicated beacon receiver packets from BLE scan result information
	 * @param scanRecord BLE scanning information
	 * @return Dedicated beacon receiver packet
	 */
	static BeaconReceiverPacket parse(byte[] scanRecord)
	{
		// A new parser is created for every call, so no parser instance is shared between scan
		// records.
		BeaconReceiverPacketParser parser = new BeaconReceiverPacketParser();
		return parser.parse(scanRecord);
	}
}
