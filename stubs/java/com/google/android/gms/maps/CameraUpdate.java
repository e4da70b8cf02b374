// Stand-in for com.google.android.gms.maps.CameraUpdate of Google Play services (not served by Maven
// Central): a camera move, which the map stand-in doesn't draw.
package com.google.android.gms.maps;

public final class CameraUpdate {

	CameraUpdate() {}
}
