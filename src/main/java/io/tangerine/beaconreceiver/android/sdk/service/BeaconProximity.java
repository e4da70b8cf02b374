package io.tangerine.beaconreceiver.android.sdk.service;

/**
 * Machine readable enumeration list of proximity information of the beacon and the device
 */
public enum BeaconProximity {
	/** Does not match */
	NONE,
	/** Immediate */
	IMMEDIATE,
	/** Nearby */
	NEAR,
	/** Far */
	FAR,
}
