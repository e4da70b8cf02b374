/*
 * Caches the service's access token and its expiry, fetching a new one when forced or when the
 * cached one is missing or stale. refresh checks connectivity, calls authApp with the developer
 * and application ids, and on an OK status stores the token, sets a shortened expiry and notifies
 * the service's listeners. Every failure path logs if allowed and returns false, leaving the
 * cached values unchanged.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

import android.util.Log;

import io.tangerine.beaconreceiver.android.sdk.response.AuthAppResponse;
import io.tangerine.beaconreceiver.android.sdk.response.StatusCode;

import java.io.IOException;
import java.util.Date;

class AccessTokenManager {
	public static final String TAG = "Tangerine.AccessTokenManager";

	/**
	 * Five minutes in milliseconds (300000), subtracted so the token counts as expired before the
	 * server's deadline.
	 */
	private static final int EXPIRATION_MARGIN = 5 * 60 * 1000;

	private final BeaconReceiverService mService;

	private String mAccessToken;
	/**
	 * Epoch milliseconds; a fresh instance holds 0, so isExpired is true until a token is stored.
	 */
	private long mAccessTokenExpirationDate;

	AccessTokenManager(BeaconReceiverService service) {
		mService = service;
	}

	String getAccessToken() {
		return mAccessToken;
	}

	void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	long getAccessTokenExpirationDate() {
		return mAccessTokenExpirationDate;
	}

	void setAccessTokenExpirationDate(long expirationDate) {
		mAccessTokenExpirationDate = expirationDate;
	}

	boolean isExpired() {
		return mAccessTokenExpirationDate < System.currentTimeMillis();
	}

	boolean isValid() {
		return mAccessToken != null && !isExpired();
	}

	boolean refresh(boolean forceRefresh) {
		return forceRefresh ? refresh() : refreshIfNecessary();
	}

	boolean refreshIfNecessary() {
		if (isValid()) {
			return true;
		} else {
			return refresh();
		}
	}

	boolean refresh() {
		if (!Net.isConnected(mService)) {
			if (mService.isLoggable(AccessTokenManager.TAG, Log.ERROR)) {
				Log.e(AccessTokenManager.TAG, "Cannot refresh the access token because the network is not connected.");
			}
			return false;
		}

		final AuthAppResponse res;
		try {
			int dev = mService.getCredentialsManager().getDeveloperId();
			int app = mService.getCredentialsManager().getApplicationId();
			res = mService.getServerApi().authApp(dev, app);
		} catch (IOException e) {
			if (mService.isLoggable(AccessTokenManager.TAG, Log.ERROR)) {
				Log.e(AccessTokenManager.TAG, "Failed to get an access token from the server.", e);
			}
			return false;
		} catch (Exception e) {
			if (mService.isLoggable(AccessTokenManager.TAG, Log.ERROR)) {
				Log.e(AccessTokenManager.TAG, "Failed to get an access token from the server.", e);
			}
			return false;
		}


		StatusCode statusCode = StatusCode.getByCode(res.getStatus());
		if (statusCode == StatusCode.OK) {
			String accessToken = res.getAccessToken();
			int ttl = res.getAccessTokenttl();
			// With ttl 3600000 the expiry falls 55 minutes from now; a ttl at or below 300000
			// gives an expiry not later than now, so isValid soon turns false.
			long expirationDate = System.currentTimeMillis() + ttl - EXPIRATION_MARGIN;
			if (mService.isLoggable(TAG, Log.DEBUG)) {
				String message = String.format("Access token refreshed\n  ttl = %d\n  expiration date = %s", ttl, new Date(expirationDate));
				Log.d(TAG, message);
			}
			mAccessToken = accessToken;
			mAccessTokenExpirationDate = expirationDate;
			// Listeners are told only after both fields are updated, and an exception from one is
			// swallowed so the rest are still notified and refresh still returns true.
			for (BeaconReceiverServiceListener listener : mService.getListeners()) {
				try {
					listener.onAccessTokenRefreshed(accessToken, expirationDate);
				} catch (Throwable e) {
					// Catch any exception and ignore because the listener is not expected to throw it.
				}
			}
			return true;
		} else {
			if (mService.isLoggable(AccessTokenManager.TAG, Log.ERROR)) {
				Log.e(AccessTokenManager.TAG, "Failed to get an access token from the server. [" + res.getStatus() + "] " + res.getStatusMessage());
			}
			return false;
		}
	}
}
