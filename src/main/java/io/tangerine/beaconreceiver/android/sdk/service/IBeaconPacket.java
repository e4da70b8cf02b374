package io.tangerine.beaconreceiver.android.sdk.service;

import java.util.UUID;

/**
 * Packet information transmitted by Apple iBeacons.
 */

public class IBeaconPacket {
    /**
     * Immutable once built. The constructor is package-private, so only code in this package
     * creates instances, normally through parse.
     */
    private final UUID mProximityUuid;
    private final int mMajor;
    private final int mMinor;
    /**
     * Power is kept as a signed byte value, -128 to 127. Major and minor are read as unsigned
     * 16-bit values, 0 to 65535.
     */
    private final int mPower;

    IBeaconPacket(UUID proximityUuid, int major, int minor, int power)
    {
        mProximityUuid = proximityUuid;
        mMajor         = major;
        mMinor         = minor;
        mPower         = power;
    }

    /**
     * Get Proximity UUID of this beacon.
     */
    public UUID getProximityUuid()
    {
        return mProximityUuid;
    }

    /**
     * Get Major VALUE of this beacon.
     */
    public int getMajor()
    {
        return mMajor;
    }

    /**
     * Get Minor VALUE of this beacon.
     */
    public int getMinor()
    {
        return mMinor;
    }

    /**
     * Get power value of this beacon.
     */
    public int getPower()
    {
        return mPower;
    }

    /**
     * Parse "raw bytes" which come from "scanRecord" in the callback method
     * {@link BluetoothAdapter.LeScanCallback#onLeScan(android.bluetooth.BluetoothDevice, int, byte[])}.
     *
     * <p>
     * This method returns null if the given raw bytes does not contain
     * iBeacon packet. No exception is thrown in this case.
     * </p>
     *
     * @param rawBytes  Raw bytes of AD structures.
     *
     * @return
     *         Parsed iBeacon packet. Or, null if the parameter does not
     *         contain iBeacon packet.
     *
     * @throws IllegalArgumentException
     *         One of the AD structures is not formatted correctly. This
     *         exception does not represent the absence of iBeacon packet.
     */
    static IBeaconPacket parse(byte[] rawBytes)
    {
        //
        // Create a parser for iBeacon packets.
        //
        IBeaconPacketParser parser = new IBeaconPacketParser();

        //
        // Parse the given raw bytes.
        //
        return parser.parse(rawBytes);
    }
}
