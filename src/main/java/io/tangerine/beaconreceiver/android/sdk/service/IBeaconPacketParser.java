package io.tangerine.beaconreceiver.android.sdk.service;

import java.util.Arrays;
import java.util.UUID;

/**
 * A parser for iBeacon packet.
 */
class IBeaconPacketParser extends PacketParser<IBeaconPacket>
{
    private static final byte[] COMPANY_ID = new byte[] {
        (byte)0x4C,    // Company identifier code of Apple (little endian).
        (byte)0x00
    };

    private static final byte[] FORMAT_ID = new byte[] {
        (byte)0x02,    // iBeacon type
        (byte)0x15     // The length of iBeacon specific data in bytes
    };

    /**
     * Value of the length byte for the whole AD structure: 1 type byte, 2 company bytes, 2 format
     * bytes and 21 payload bytes, 26 (0x1A) in total.
     */
    private static final int FORMAT_LENGTH = 0x1A;

    private static final int PROXIMITY_UUID_SIZE   = 16;
    private static final int PROXIMITY_UUID_OFFSET = 0;
    private static final int MAJOR_OFFSET          = 16;
    private static final int MINOR_OFFSET          = 18;
    /**
     * Offsets count from the first payload byte. Power at 20 is the last payload byte, which is
     * also the last byte of the structure.
     */
    private static final int POWER_OFFSET          = 20;

    IBeaconPacketParser()
    {
        super(COMPANY_ID, FORMAT_ID, FORMAT_LENGTH);
    }

    @Override
    protected IBeaconPacket parsePacket(byte[] scanRecord, int offset)
    {
        //
        // Proximity UUID (16 bytes)
        //
        int fromIndex = offset + PROXIMITY_UUID_OFFSET;
        int toIndex   = fromIndex + PROXIMITY_UUID_SIZE;
        // Bytes are taken in transmission order. UUID.fromString needs the hyphenated text form,
        // hence the string step.
        byte[] proximityUuid = Arrays.copyOfRange(scanRecord, fromIndex, toIndex);
        String proximityUuidName = convertToUuidName(proximityUuid);
        UUID proximityUuidFormatted = UUID.fromString(proximityUuidName);

        //
        // Major (2 bytes, big endian)
        //
        int major = parseMajor(scanRecord, offset + MAJOR_OFFSET);

        //
        // Minor (2 bytes, big endian)
        //
        int minor = parseMinor(scanRecord, offset + MINOR_OFFSET);

        //
        // Power (1 byte)
        //
        int power = parsePower(scanRecord, offset + POWER_OFFSET);

        //
        // Create an instance about the iBeacon packet.
        //
        return new IBeaconPacket(proximityUuidFormatted, major, minor, power);
    }

    private int parseMajor(byte[] scanRecord, int offset)
    {
        return parseBE2BytesAsInt(scanRecord, offset);
    }

    private int parseMinor(byte[] scanRecord, int offset)
    {
        return parseBE2BytesAsInt(scanRecord, offset);
    }

    /**
     * The sign is kept: the byte 0xC5 is returned as -59.
     */
    private int parsePower(byte[] scanRecord, int offset)
    {
        // Return a signed value.
        return scanRecord[offset];
    }

    /**
     * Convert a signed byte to an unsigned int.
     */
    private static int toUInt(byte b)
    {
        // Masks off sign extension. (byte)0xC5 widens to -59; masking with 0xFF gives 197, so %02x
        // prints "c5" instead of "ffffffc5".
        return (int)b & 0xFF;
    }

    /**
     * Interpret 2 bytes in the byte array at the specified offset as a big-endian integer.
     */
    private static int parseBE2BytesAsInt(byte[] scanRecord, int offset)
    {
        // For example, bytes 0x01 then 0x02 give 258.
        return 
            (toUInt(scanRecord[offset + 0]) << 8) |
            (toUInt(scanRecord[offset + 1]) << 0) ;
    }

    /**
     * Convert the byte array which represents a UUID to a UUID name
     * in the form "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx" (lower-case hex).
     */
    private static String convertToUuidName(byte[] uuidBytes)
    {
        return
            String.format(
                "%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-" +
                "%02x%02x%02x%02x%02x%02x",
                toUInt(uuidBytes[ 0]), toUInt(uuidBytes[ 1]),
                toUInt(uuidBytes[ 2]), toUInt(uuidBytes[ 3]),
                toUInt(uuidBytes[ 4]), toUInt(uuidBytes[ 5]),
                toUInt(uuidBytes[ 6]), toUInt(uuidBytes[ 7]),
                toUInt(uuidBytes[ 8]), toUInt(uuidBytes[ 9]),
                toUInt(uuidBytes[10]), toUInt(uuidBytes[11]),
                toUInt(uuidBytes[12]), toUInt(uuidBytes[13]),
                toUInt(uuidBytes[14]), toUInt(uuidBytes[15]));
    }
}
