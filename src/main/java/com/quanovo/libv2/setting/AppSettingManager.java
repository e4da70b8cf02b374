/*
 * Reads and writes single values in one private SharedPreferences file named setting_pref, which
 * every instance shares. Missing keys fall back to fixed defaults, so a stored "", false or -1
 * reads the same as an absent key. Each setter saves exactly one value.
 */
package com.quanovo.libv2.setting;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * アプリの設定値を保存するマネージャー
 * <p />
 * 未設定の値は String が ""、boolean が false、long が -1 になる。
 */
public class AppSettingManager {

	private static final String SETTING_PREF_NAME = "setting_pref";

	private final SharedPreferences mPref;

	public AppSettingManager(Context context) {
		mPref = context.getSharedPreferences(SETTING_PREF_NAME, Context.MODE_PRIVATE);
	}

	public String getString(String key) {
		return mPref.getString(key, "");
	}

	public void setString(String key, String value) {
		// commit writes synchronously on the calling thread before returning, so a value read
		// right after a set sees it.
		mPref.edit().putString(key, value).commit();
	}

	public boolean getBoolean(String key) {
		return mPref.getBoolean(key, false);
	}

	public void setBoolean(String key, boolean value) {
		mPref.edit().putBoolean(key, value).commit();
	}

	public long getLong(String key) {
		return mPref.getLong(key, -1L);
	}

	public void setLong(String key, long value) {
		mPref.edit().putLong(key, value).commit();
	}
}
