// Stand-in for com.google.android.gms.maps.UiSettings of Google Play services (not served by Maven
// Central).
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean mZoomControlsEnabled = true;

	UiSettings() {}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return mZoomControlsEnabled;
	}
}
