/*
 * Decodes the battery level held in bits 4 to 6 of a packet byte into one of four constants.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

/**
 * Enumeration of beacon battery envelop information
 */
public enum BeaconBattery {
	/** 25% */
	PERCENTAGE_025((byte)0b00010000),
	/** 50% */
	PERCENTAGE_050((byte)0b00100000),
	/** 75% */
	PERCENTAGE_075((byte)0b00110000),
	/** 100% */
	PERCENTAGE_100((byte)0b01000000),	
	; 
	
	private static final byte MASK = 0b01110000;

	private final byte bits;

	private BeaconBattery(byte b){
		bits = b;
	}

	static BeaconBattery getByByte(byte battery)
	{
		// Other bits are cleared, so 0b10110000 gives PERCENTAGE_075; field values 0 and 5 to 7
		// return null.
		battery = (byte)(battery & MASK);

		for (BeaconBattery item : BeaconBattery.values()) {
			if (item.bits == battery) return item;
		}
		return null;
	}
}
