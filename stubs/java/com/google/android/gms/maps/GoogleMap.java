// Stand-in for com.google.android.gms.maps.GoogleMap of Google Play services (not served by Maven
// Central): a map renderer, which can't be had here; it draws no marker and no camera move. An
// animated move tells its callback at once that it finished.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final UiSettings mUiSettings = new UiSettings();

	GoogleMap() {}

	public void addMarker(MarkerOptions options) {
	}

	public void moveCamera(CameraUpdate update) {
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		if (callback != null) {
			callback.onFinish();
		}
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}
}
