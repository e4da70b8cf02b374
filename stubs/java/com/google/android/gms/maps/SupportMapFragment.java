// Stand-in for com.google.android.gms.maps.SupportMapFragment of Google Play services (not served by
// Maven Central): a support Fragment whose view is a plain empty view, holding one GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private final GoogleMap mMap = new GoogleMap();

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	/**
	 * Never null here, even before onCreateView, unlike the library's.
	 */
	public GoogleMap getMap() {
		return mMap;
	}
}
