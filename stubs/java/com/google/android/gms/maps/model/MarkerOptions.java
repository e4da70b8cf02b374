// Stand-in for com.google.android.gms.maps.model.MarkerOptions of Google Play services (not served by
// Maven Central): a marker's options, which the map stand-in doesn't draw.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	public MarkerOptions position(LatLng position) {
		return this;
	}

	public MarkerOptions title(String title) {
		return this;
	}
}
