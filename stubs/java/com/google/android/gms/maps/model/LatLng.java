// Stand-in for com.google.android.gms.maps.model.LatLng of Google Play services (not served by Maven
// Central): a map position, which the map stand-in doesn't draw.
package com.google.android.gms.maps.model;

public final class LatLng {

	public LatLng(double latitude, double longitude) {
	}
}
