package io.tangerine.beaconreceiver.android.sdk.service;

/**
 * class to represent Beacon event
 */
public class BeaconAreaEvent {
	private final BeaconIdentity mIdentity;
	private final long mTimestamp;
	private final int mRssi;
	private final int mBeaconId;
	private final BeaconProximity mFrom;
	private final BeaconProximity mTo;

	/**
	 * a constructor for internal use.
	 * @param identity ID information
	 * @param from Position before change
	 * @param to moving position
	 * @param timestamp time represented as the UNIX time millisecond
	 * @param rssi electric power intensity
	 * @param beaconId beacon ID
	 */
	BeaconAreaEvent(BeaconIdentity identity, BeaconProximity from, BeaconProximity to, long timestamp, int rssi, int beaconId) {
		this.mIdentity = identity;
		this.mTimestamp = timestamp;
		this.mRssi = rssi;
		this.mBeaconId = beaconId;
		// Null proximities become NONE, so getFrom and getTo never return null and the event rules
		// only have to handle NONE.
		if (from == null) {
			from = BeaconProximity.valueOf("NONE");
		}
		this.mFrom = from;
		if (to == null) {
			to = BeaconProximity.valueOf("NONE");
		}
		this.mTo = to;
	}
	
	/**
	 * a method to return ID information.
	 * @return ID information
	 */
	public BeaconIdentity getIdentity() {
		return mIdentity;
	}

	/**
	 * a method to return Position before change.
	 * @return Position before change
	 */
	public BeaconProximity getFrom() {
		return mFrom;
	}

	/**
	 * a method to return moving position.
	 * @return moving position
	 */
	public BeaconProximity getTo() {
		return mTo;
	}

	/**
	 * a method to return time represented as the UNIX time(millisecond).
	 * @return time(millisecond)
	 */
	public long getTimestamp() {
		return mTimestamp;
	}

	/**
	 * a method to return electric power intensity.
	 * @return electric power intensity
	 */
	public int getRssi() {
		return mRssi;
	}
	
	/**
	 * a method to return beacon ID.
	 * @return beacon ID
	 */
	public int getBeaconId() {
		return this.mBeaconId;
	}

	/**
	 * The event(Beacon's receipt range taking in) judgment method.
	 * @return entering event is judged true (false: similar to the entering event is not established).
	 */
	public boolean isAreaIn() {
		// Coming from NONE always counts as entering, even toward NONE. Otherwise declaration
		// order NONE, IMMEDIATE, NEAR, FAR decides: FAR to NEAR gives a positive compareTo, so
		// moving closer is entering.
		if (mFrom == null || mFrom.name() == "NONE") {
			return true;
		}
		if (mTo == null || mTo.name() == "NONE") {
			return false;
		}
		return mFrom.compareTo(mTo) > 0;
	}

	/**
	 * The event(Beacon's receipt range taking out) judgment method.
	 * @return similar to the emitting(taking out similar to Beacon receipt range) event is judged true (false:take out similar to the event is not established)
	 */
	public boolean isAreaOut() {
		// Mirror of isAreaIn: NEAR to FAR gives a negative compareTo and counts as leaving, as
		// does any move from a real proximity to NONE.
		if (mFrom == null || mFrom.name() == "NONE") {
			return false;
		}
		if (mTo == null || mTo.name() == "NONE") {
			return true;
		}
		return mFrom.compareTo(mTo) < 0;
	}

	/**
	 * a method to return event type.
	 * @return the enumeration of event type (default null)
	 */
	public BeaconAreaEventType getType() {
		// Entering is tested first, so NONE to NONE reports AREA_IN. Equal proximities such as
		// NEAR to NEAR satisfy neither test and return null.
		if (isAreaIn()) {
			return BeaconAreaEventType.AREA_IN;
		}
		if (isAreaOut()) {
			return BeaconAreaEventType.AREA_OUT;
		}
		return null;
	}
}
