package io.tangerine.beaconreceiver.android.sdk.service;

import java.util.Arrays;

/** Beacon Receiver Packet Parser */
class BeaconReceiverPacketParser extends PacketParser<BeaconReceiverPacket> {
	
	private static final byte[] COMPANY_ID = new byte[]{(byte)0xAA, (byte)0xAA};
	private static final byte[] FORMAT_ID = new byte[]{0x03, 0x04};
	private static final int FORMAT_LENGTH = 27;
	private static final int SERIAL_ID_OFFSET = 0;
	private static final int BEACON_ID_OFFSET = 4;
	private static final int GEO_HASH_OFFSET = 8;
	private static final int GEO_HASH_SIZE = 10;
	/**
	 * Status and battery share byte 18: battery uses bits 4 to 6 and the charging flag uses bit 7.
	 * Frequency takes the low four bits of byte 19.
	 */
	private static final int BEACON_STATUS_OFFSET = 18;
	private static final int BEACON_BATTERY_OFFSET = 18;
	private static final int BEACON_FREQUENCY_OFFSET = 19;
	private static final byte BEACON_BATTERY_CHARGING_MASK = (byte)(1 << 7);

	/** Default constructor */
	BeaconReceiverPacketParser() {
		super(COMPANY_ID, FORMAT_ID, FORMAT_LENGTH);
	}

	/*
	 * (非 Javadoc)
	 * @see io.tangerine.beaconreceiver.android.sdk.service.PacketParser#parsePacket(byte[], int)
	 */
	@Override
	protected BeaconReceiverPacket parsePacket(byte[] packet, int offset) {
		// All positions are relative to offset: serial ID at bytes 0 to 3, beacon ID at 4 to 7,
		// and the geo hash copied out of bytes 8 to 17, so later changes to packet do not reach
		// it.
		long serialId = parseSerialId(packet, 0 + offset);
		long beaconId = parseBeaconId(packet, 4 + offset);
		byte[] geoHash = Arrays.copyOfRange(packet, 8 + offset, 8 + GEO_HASH_SIZE + offset);
		BeaconStatus beaconStatus = BeaconStatus.getByByte((byte)packet[offset+BEACON_STATUS_OFFSET]);
		BeaconBattery beaconBattery = BeaconBattery.getByByte((byte)packet[offset+BEACON_BATTERY_OFFSET]);
		BeaconFrequency beaconFrequency = BeaconFrequency.getByByte((byte)packet[offset+BEACON_FREQUENCY_OFFSET]);
		// Both operands widen to int with sign extension, so the mask becomes 0xFFFFFF80. A packet
		// byte leaves a non-zero result only when its own bit 7 is set, for example 0x85 but not
		// 0x7F.
		boolean  beaconBatteryCharging = 0 != (packet[offset+BEACON_BATTERY_OFFSET] & BEACON_BATTERY_CHARGING_MASK);
		return new BeaconReceiverPacket(
			serialId,
			beaconId,
			geoHash,
			beaconStatus,
			beaconBattery,
			beaconFrequency,
			beaconBatteryCharging);
	}

	/**
	 * Parse the serial ID(big endian requirements)
	 * @param record Record of the entire manufacturer data
	 * @param offset Offset location of the serial ID
	 * @return Serial ID
	 */
	private static long parseSerialId(byte[] record, int offset)
	{
		return parseBE4BytesAsLong(record, offset);
	}

	/**
	 * Parse the beacon ID(big endian requirements)
	 * @param record Record of the entire manufacturer data
	 * @param offset Offset location of the beacon ID
	 * @return Beacon ID
	 */
	private static long parseBeaconId(byte[] record, int offset)
	{
		return parseBE4BytesAsLong(record, offset);
	}
	
	/**
	 * Parse the 4 bytes by big endian
	 * @param array Binary information
	 * @param offset The starting position of the 4-byte objects
	 * @return The numerical value presented without a sign by 4 bytes
	 */
	private static long parseBE4BytesAsLong(byte[] array, int offset)
	{
		// Each byte is masked with 0xFF after widening so a negative byte adds no leading ones:
		// 0x80 0x00 0x00 0x01 reads as 2147483649, never as a negative number.
		return ((((long)array[0+offset]) & 0xFF) << (8*3))
			| ((((long)array[1+offset]) & 0xFF) << (8*2))
			| ((((long)array[2+offset]) & 0xFF) << (8*1))
			| ((((long)array[3+offset]) & 0xFF) << (8*0));
	}
}
