/*
 * Stores a Twitter access token and secret in a private preferences file and reports whether a
 * token is present. Writes commit synchronously, so a stored pair is visible as soon as
 * updateAccessTokenPair returns.
 */
package com.quanovo.libv2.sns;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Twitter認証のためのアクセストークンのマネージャー
 * <p />
 */
public class TwitterAccessTokenManager {

	public static final String TWITTER_PREF_NAME = "twitter_pref";

    public static final String PREF_TWITTER_ACCESS_TOKEN = "pref_twitter_access_token";
    public static final String PREF_TWITTER_ACCESS_SECRET = "pref_twitter_access_secret";

	private final SharedPreferences mPref;

	public TwitterAccessTokenManager(Context context) {
		mPref = context.getSharedPreferences(TWITTER_PREF_NAME, Context.MODE_PRIVATE);
	}

	public boolean hasAccessToken() {

		// Only the token is checked; a stored token with an empty secret still counts as present.
		final String pref = mPref.getString(PREF_TWITTER_ACCESS_TOKEN, "");
		return !"".equals(pref);
	}

	public String getAccessToken() {
		return mPref.getString(PREF_TWITTER_ACCESS_TOKEN, "");
	}

	public String getAccessSecret() {
		return mPref.getString(PREF_TWITTER_ACCESS_SECRET, "");
	}

	public void updateAccessTokenPair(String accessToken, String accessTokenSecret) {

		final SharedPreferences.Editor editor = mPref.edit();

		editor.putString(PREF_TWITTER_ACCESS_TOKEN, accessToken);
		editor.putString(PREF_TWITTER_ACCESS_SECRET, accessTokenSecret);

		editor.commit();
	}

	public void clearAccessToken() {
		final SharedPreferences.Editor editor = mPref.edit();

		// Clears every key in this preferences file, not only the two token entries.
		editor.clear();
		editor.commit();
	}
}
