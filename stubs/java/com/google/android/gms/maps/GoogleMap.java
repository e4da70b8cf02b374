// Stand-in for com.google.android.gms.maps.GoogleMap of Google Play services (not served by Maven
// Central): draws nothing; keeps the markers added and the camera it was moved to. An animated move
// lands at once and then tells its callback it finished.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
	private final UiSettings mUiSettings = new UiSettings();
	private LatLng mCameraTarget;
	private float mCameraZoom;

	GoogleMap() {}

	public void addMarker(MarkerOptions options) {
		mMarkers.add(options);
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			mCameraTarget = update.target;
		}
		mCameraZoom = update.zoom;
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public List<MarkerOptions> getMarkers() {
		return new ArrayList<MarkerOptions>(mMarkers);
	}

	/** null until a move named a target. */
	public LatLng getCameraTarget() {
		return mCameraTarget;
	}

	public float getCameraZoom() {
		return mCameraZoom;
	}
}
