package io.tangerine.beaconreceiver.android.sdk.service;

/**
 * A base class for parsers of manufacturer specific beacon packets.
 */
abstract class PacketParser<TPacket>
{
    /**
     * 0xFF is the AD type for manufacturer specific data.
     */
    private static final byte ADTYPE_MANUFACTURER_SPECIFIC_DATA = (byte)0xFF;
    private final byte[] mCompanyId;
    private final byte[] mFormatId;
    /**
     * Expected value of the length byte, which counts the type byte and the data but not itself.
     */
    private final int    mFormatLength;

    protected PacketParser(byte[] companyId, byte[] formatId, int formatLength)
    {
        mCompanyId    = companyId;
        mFormatId     = formatId;
        mFormatLength = formatLength;
    }

    /**
     * Parse "raw bytes" which come from "scanRecord" in the callback method
     * {@link BluetoothAdapter.LeScanCallback#onLeScan(android.bluetooth.BluetoothDevice, int, byte[])}.
     *
     * <p>
     * This method returns null if the given raw bytes does not contain
     * the target packet. No exception is thrown in this case.
     * </p>
     *
     * @param rawBytes  Raw bytes of AD structures.
     *
     * @return
     *         Parsed packet. Or, null if the parameter does not
     *         contain the target packet.
     *
     * @throws IllegalArgumentException
     *         One of the AD structures is not formatted correctly. This
     *         exception does not represent the absence of the target packet.
     */
    public TPacket parse(byte[] rawBytes)
    {
        if (rawBytes == null)
        {
            // If the scan record information is missing, return null.
            return null;
        }

        // Counts non-empty structures from 1, for error messages only.
        int adCount = 0;

        // i always sits on a length byte. Skipping adds length, and the loop's own i++ steps past
        // it. With length 2 at index 0, the structure covers indexes 0 to 2 and the next length
        // byte is at 3.
        for (int i = 0; i < rawBytes.length; i++)
        {
            // Get the length of the AD structure. It does not contain itself.
            int length = 0xFF & (int)rawBytes[i];

            // A zero length ends the walk. Zero padding after the last structure therefore also
            // stops it, and null is returned.
            if (length == 0)
            {
                // This is the end of the AD structures.
                break;
            }

            // Calculate the number of the current AD structure.
            adCount++;

            // Get the suffix of the ordinal number such as "st", "nd", "rd", "th" and so on.
            String ordinalNumSuffix = getOrdinalNumberSuffix(adCount);

            //
            // Check whether the expected length is actually available or not.
            //
            if (rawBytes.length <= (i + length))
            {
                //
                // The length of the current AD structure is wrong. The library user should take
                // appropriate action such as throwing away this bytes and calling startScanning()
                // again.
                //
                throw createException(
                    "Length of the %d%s AD Structure is too big: %d", adCount, ordinalNumSuffix, length);
            }

            //
            // The AD type of the current AD structure is one byte after
            // the first byte which tells the length of itself.
            //
            byte type = rawBytes[i + 1];

            // The check above makes i + length a valid index, so the type byte at i + 1 is inside
            // the array. Structures are checked in order, so a malformed one ahead of the target
            // throws even if a valid target follows.
            if (type != ADTYPE_MANUFACTURER_SPECIFIC_DATA)
            {
                // Move to the next AD structure.
                i += length;

                // Go back to the beginning of the for-loop.
                continue;
            }

            //
            // The AD type of the current AD structure is 0xFF which implies
            // that the current AD structure holds manufacturer specific data.
            //

            //
            // Check whether the AD Data area of the current AD structure is big enough.
            //
            if (rawBytes.length <= (i + 3))
            {
                //
                // The AD Data area of the current AD structure is too short. The library
                // user should take appropriate action such as throwing away this bytes
                // and calling startScanning() again.
                //
                throw createException(
                    "The AD Data area of the %d%s AD Structure is too short to hold a company ID.", adCount, ordinalNumSuffix);
            }

            //
            // Check whether bytes locating at the beginning of the AD Data area equal the
            // ID of a company.
            //
            if ((rawBytes[i + 2] != mCompanyId[0]) ||
                (rawBytes[i + 3] != mCompanyId[1]) )
            {
                //
                // The AD Data area of the current AD structure is not prefixed with the ID of
                // the target company. Move to the next AD structure.
                //
                i += length;

                // Go back to the beginning of the for-loop.
                continue;
            }

            //
            // The current AD Structure is from the target company.
            //

            //
            // Check whether the AD Data area of the current AD structure is big enough.
            //
            if (rawBytes.length <= (i + 5))
            {
                //
                // The AD Data area of the current AD structure is too short. The library
                // user should take appropriate action such as throwing away this bytes
                // and calling startScanning() again.
                //
                throw createException(
                    "The AD Data area of the %d%s AD Structure is too short to hold a format type.", adCount, ordinalNumSuffix);
            }

            //
            // Check the format type of the packet in the current AD structure.
            //
            if ((rawBytes[i + 4] != mFormatId[0]) ||
                (rawBytes[i + 5] != mFormatId[1]) )
            {
                //
                // The AD Data area of the current AD structure does not hold the format type
                // of the target packet. Move to the next AD structure.
                //
                i += length;

                // Go back to the beginning of the for-loop.
                continue;
            }

            //
            // The current AD Structure is from the target company and has
            // the expected format type. The only thing left is to check
            // whether its length is the expected one.
            //

            if (length != mFormatLength)
            {
                //
                // The length of the current packet is not the expected one. The
                // library user should take appropriate action such as throwing
                // away this bytes and calling startScanning() again.
                //
                throw createException(
                    "The length of the %d%s AD Structure is not the expected one.", adCount, ordinalNumSuffix);
            }

            // The payload starts at i + 6, after the length byte, the type byte, two company bytes
            // and two format bytes. Only the first matching structure is parsed.
            return parsePacket(rawBytes, i + 6);
        }

        //
        // The given raw bytes does not contain the target packet. This is
        // not a critical situation, so we don't throw an exception.
        //
        return null;
    }

    /**
     * Returned rather than thrown, so each call site reads "throw createException(...)" and the
     * branch visibly ends.
     */
    private static IllegalArgumentException createException(String format, Object... args)
    {
        return new IllegalArgumentException(String.format(format, args));
    }

    private static String getOrdinalNumberSuffix(int n)
    {
        String suffix;

        // Builds the suffix for error messages only; 2 gives "2nd".
        switch (n % 10)
        {
            case 1:
                suffix = "st";
                break;

            case 2:
                suffix = "nd";
                break;

            case 3:
                suffix = "rd";
                break;

            default:
                suffix = "th";
                break;
        }

        return suffix;
    }

    /**
     * offset points at the first payload byte. The length byte has already been checked against
     * the format length, so subclasses read a fixed layout.
     */
    protected abstract TPacket parsePacket(byte[] rawBytes, int offset);

}
