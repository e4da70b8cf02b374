/*
 * Writes nullable strings and enums to a Parcel behind an int flag (0 for null, else 1 then the
 * string) and reads them back in the same order; enums travel as their constant names.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

import android.os.Parcel;

/**
 * A utility class.
 */
class ParcelableUtils
{
    static void writeStringWithPresenceFlag(Parcel out, String value)
    {
        if (value == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeString(value);
        }
    }

    static void writeEnumWithPresenceFlag(Parcel out, Enum<?> value)
    {
        writeStringWithPresenceFlag(out, value == null ? null : value.name());
    }

    static String readStringWithPresenceFlag(Parcel in)
    {
        // Any nonzero flag counts as present.
        return in.readInt() == 0 ? null : in.readString();
    }

    static <TEnum extends Enum<TEnum>> TEnum readEnumWithPresenceFlag(Parcel in, Class<TEnum> enumClass)
    {
        String value = readStringWithPresenceFlag(in);

        // Enum.valueOf throws IllegalArgumentException if the name is not a constant of enumClass.
        return value == null ? null : Enum.valueOf(enumClass, value);
    }
}
