/*
 * Maps the four-bit status code carried in a byte to one of eight named states.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

/**
 * Beacon status.
 */
public enum BeaconStatus
{
    NOT_PROVISIONED((byte)0),

    PROVISIONED((byte)1),

    INITIALIZED((byte)2),

    REINITIALIZED((byte)3),

    ACTIVE((byte)4),

    INACTIVE((byte)5),

    REMOVED((byte)6),

    TERMINATED((byte)7)
    ;

    private static final byte MASK = 0x0F;

    private final byte bits;

    private BeaconStatus(byte bits)
    {
        this.bits = bits;
    }

    /**
     * Get the status with the value. Only the lower 4 bits are used.
     */
    static BeaconStatus getByByte(byte bits)
    {
        // Masking keeps bits 0 to 3, so 0x24 gives 4, which is ACTIVE; codes 8 to 15 match no
        // constant, so the method returns null.
        bits = (byte)(bits & MASK);

        for (BeaconStatus status : BeaconStatus.values())
        {
            if (status.bits == bits)
            {
                return status;
            }
        }

        return null;
    }
}
