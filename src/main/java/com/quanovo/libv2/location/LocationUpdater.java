/*
 * Collects device location from the GPS and network providers of the system LocationManager.
 * onResume registers one listener per enabled provider. Each listener marks that its provider
 * delivered a fix and, when a TextView was given, shows latitude, longitude and accuracy in it.
 * onResumeForBackground calls onResume, then polls on a background task until every enabled
 * provider has reported or 30 seconds pass, and then calls onPause, which unregisters both
 * listeners. getLocation reads the providers' cached last known fixes and does not depend on the
 * listeners.
 */
package com.quanovo.libv2.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.quanovo.libv2.util.Log;

public class LocationUpdater {

	private static final String TAG = "LocationUpdater";

	/**
	 * Obtained from the Activity in each constructor; every registration, lookup and removal goes
	 * through it.
	 */
	private final LocationManager mLM;
	private final TextView mTextView;

	/**
	 * Upper bound, in milliseconds, on the background polling started by onResumeForBackground.
	 */
	private final long MAX_TIME = 30000;
	private AsyncTask<Void, Void, Void> mBackground;
	private boolean mCancel;
	/**
	 * Cleared by onResume and set true by the GPS listener on a non-null fix; the background
	 * polling loop reads it, and mNTWupdate plays the same role for the network provider.
	 */
	private boolean mGPSupdate;
	private boolean mNTWupdate;

	/**
	 * Listener registered for the GPS provider; only onLocationChanged changes state, the other
	 * callbacks just log.
	 */
	private final LocationListener mGPSListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d(TAG, "statusChanged provider:" + provider + " status:" + status);
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.d(TAG, "providerEnabled provider:" + provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.d(TAG, "providerDisabled provider:" + provider);
		}

		@Override
		public void onLocationChanged(Location location) {
			if (location == null) {
				Log.d(TAG, "onLocationChanged() location is null");
			} else {
				Log.d(TAG, "onLocationChanged() location lat: " + location.getLatitude() +
								", lon: " + location.getLongitude() +
								", provider: " + location.getProvider());
			}

			// Null fixes are only logged; they neither set the flag nor touch the TextView.
			if(location != null) {
				mGPSupdate = true;

				String locStr = "緯度:" + location.getLatitude() + " 経度:" + location.getLongitude() + " 精度:" + location.getAccuracy();
				Log.d(TAG, "GPS " + locStr);

				// Null when the one-argument constructor was used.
				if (mTextView != null)
					mTextView.setText(locStr);
			}
		}
	};

	/**
	 * Same as the GPS listener but for the network provider, setting mNTWupdate; both write to the
	 * same TextView, so the most recent fix from either provider is what is shown.
	 */
	private final LocationListener mNTWListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d(TAG, "statusChanged provider:" + provider + " status:" + status);
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.d(TAG, "providerEnabled provider:" + provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.d(TAG, "providerDisabled provider:" + provider);
		}

		@Override
		public void onLocationChanged(Location location) {
			if (location == null) {
				Log.d(TAG, "onLocationChanged() location is null");
			} else {
				Log.d(TAG, "onLocationChanged() location lat: " + location.getLatitude() +
						", lon: " + location.getLongitude() +
						", provider: " + location.getProvider());
			}

			if(location != null) {
				mNTWupdate = true;

				String locStr = "緯度:" + location.getLatitude() + " 経度:" + location.getLongitude() + " 精度:" + location.getAccuracy();
				Log.d(TAG, "network " + locStr);

				if (mTextView != null)
					mTextView.setText(locStr);
			}
		}
	};


	/**
	 * Builds an updater that only logs fixes and has no TextView to show them in.
	 */
	public LocationUpdater(Activity activ) {
		this.mLM = (LocationManager)activ.getSystemService(Context.LOCATION_SERVICE);
		this.mTextView = null;
	}


	public LocationUpdater(Activity activ, TextView tv) {
		this.mLM = (LocationManager)activ.getSystemService(Context.LOCATION_SERVICE);
		this.mTextView = tv;
	}

	public boolean checkGPSService() {
		return mLM.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Calls onResume first so both received-flags are cleared and the listeners registered before
	 * polling starts; each call replaces mBackground, so onPause cancels only the newest task.
	 */
	public void onResumeForBackground() {
		onResume();

		mBackground = new AsyncTask<Void, Void, Void>() {
			long time;
			boolean gpsFlg;
			boolean ntwFlg;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				time = System.currentTimeMillis();
				gpsFlg = false;
				ntwFlg = false;
			}

			@Override
			protected Void doInBackground(Void... params) {
				// A provider counts as done when it is disabled, or when its listener has reported
				// since onResume and getLastKnownLocation returns non-null; the loop ends when
				// both are done, the task is cancelled, or more than MAX_TIME ms have passed since
				// onPreExecute.
				while( ( ! (gpsFlg && ntwFlg) ) && !isCancelled() && (MAX_TIME >= (System.currentTimeMillis() - time))) {
					if(mLM.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						if(mGPSupdate) {
							Location gpsLastLoc = mLM.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if(gpsLastLoc != null) {
								gpsFlg = true;
							}
						}
					} else {
						gpsFlg = true;
					}

					if(mLM.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						if(mNTWupdate) {
							Location network = mLM.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							if(network != null) {
								ntwFlg = true;
							}
						}
					} else {
						ntwFlg = true;
					}

					try {
						// Checks roughly every three seconds; cancel(true) from onPause interrupts
						// this sleep, and the next loop test sees isCancelled and exits.
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				// On normal completion or timeout, stops listening by calling onPause.
				if( ! isCancelled()) {
					onPause();
				}
			}
		};

		mBackground.execute();
	}

	public void onResume() {
		// 受信フラグOFF
		mGPSupdate = false;
		mNTWupdate = false;

		// GPS設定
		if(mLM.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// Asks for updates at most every 3000 ms and only after moving at least 1 metre; a
			// provider disabled at this moment is not registered, and the polling loop then treats
			// it as done.
			mLM.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 1, mGPSListener);
		}

		// NW設定
		if(mLM.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			mLM.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 1, mNTWListener);
		}
	}


	/**
	 * Uses only cached fixes, so it returns null when neither provider has one. GPS is preferred
	 * unless the network fix is at least 180000 ms newer: with gps time 1,000,000 and network time
	 * 1,150,000, 1,180,000 > 1,150,000 picks GPS; with network time 1,200,000 it picks network.
	 */
	public Location getLocation() {
		Location gps = mLM.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location network = mLM.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		Location result = null;
		if(gps == null) {
			Log.d(TAG, "from network");
			result = network;
		}else if(network == null) {
			Log.d(TAG, "from gps");
			result = gps;
		}else {
			Log.d(TAG, "gps:" + gps.getTime() + " ntw:" + network.getTime());

			if( (gps.getTime() + 60000*3 ) > network.getTime() ) {
				Log.d(TAG, "from gps (network old)");
				result = gps;
			} else {
				Log.d(TAG, "from network (gps old)");
				result = network;
			}
		}
		return result;
	}

	/**
	 * Cancels any background poll with interruption and unregisters both listeners; onResume
	 * leaves updates running until this is called.
	 */
	public void onPause() {

		if(mBackground != null) {
			mBackground.cancel(true);
		}

		if(mLM != null) {
			if(mGPSListener != null) {
				mLM.removeUpdates(mGPSListener);
			}
			if(mNTWListener != null) {
				mLM.removeUpdates(mNTWListener);
			}
		}
	}

}
