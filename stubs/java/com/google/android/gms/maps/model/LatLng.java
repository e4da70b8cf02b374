// Stand-in for com.google.android.gms.maps.model.LatLng of Google Play services (not served by Maven
// Central).
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
