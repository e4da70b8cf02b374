// Stand-in for com.google.android.gms.maps.CameraUpdate of Google Play services (not served by Maven
// Central): a camera move, to a target (null: stay) and a zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
