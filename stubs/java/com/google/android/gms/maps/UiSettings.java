// Stand-in for com.google.android.gms.maps.UiSettings of Google Play services (not served by Maven
// Central): the map stand-in draws no controls.
package com.google.android.gms.maps;

public final class UiSettings {

	UiSettings() {}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
