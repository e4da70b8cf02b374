/*
 * Supplies the device's current longitude and latitude as doubles.
 */
package io.tangerine.beaconreceiver.android.sdk.application;

public interface LocationManager {
	double getLongitude();
	double getLatitude();
}
