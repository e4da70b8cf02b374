/*
 * Decodes the interval held in the low four bits of a packet byte: getByByte masks the byte, then
 * scans the constants for an equal code.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

/**
 * Enumeration of the beacon frequency information
 */
public enum BeaconFrequency {
	/** 100 ms */
	MSEC_100((byte)0b0000),
	/** 200ms */
	MSEC_200((byte)0b0001),
	/** 400 ms */
	MSEC_400((byte)0b0010),
	/** 800 ms */
	MSEC_800((byte)0b0011),
	/** 1600 ms */
	MSEC_1600((byte)0b0100),
	/** 3200 ms */
	MSEC_3200((byte)0b0101),
	/** 6400 ms */
	MSEC_6400((byte)0b0110),
	/** 10000 ms */
	MSEC_10000((byte)0b0111),
	; 
	
	private static final byte MASK = 0b00001111;

	private final byte bits;

	private BeaconFrequency(byte b){
		bits = b;
	}

	static BeaconFrequency getByByte(byte frequency)
	{
		// The high nibble is dropped, so 0x35 gives MSEC_3200; codes 8 to 15 match nothing and
		// return null.
		frequency = (byte)(frequency & MASK);

		for (BeaconFrequency item : BeaconFrequency.values()) {
			if (item.bits == frequency) return item;
		}
		return null;
	}
}
