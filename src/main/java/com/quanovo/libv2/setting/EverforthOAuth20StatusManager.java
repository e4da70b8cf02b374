/*
 * Keeps OAuth 2.0 token state and a device UUID in a private preferences file, through one shared
 * instance. Construction loads the stored values into a holder and creates and saves a random UUID
 * on first use. set writes a whole holder back, adds an absolute expiry time, and replaces the
 * cached holder that get returns. The login-state checks read the status key from preferences
 * directly, not from the cached holder.
 */
package com.quanovo.libv2.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.quanovo.libv2.net.OAuthStatusHolder;

import java.util.UUID;

/**
 * OAuth20の認証をシンプルに管理するためのマネージャー
 * <p />
 */
public class EverforthOAuth20StatusManager {

	private static final String EVERFORTH_AUTH_PREF_NAME = "everforth_auth_pref";

	private static final String PREF_ACCESS_TOKEN = "pref_aceess_token";
	private static final String PREF_TOKEN_TYPE = "pref_token_type";
	private static final String PREF_EXPIRES_IN = "pref_expires_in";
	private static final String PREF_REFRESH_TOKEN = "pref_refresh_token";
	private static final String PREF_UUID = "pref_uuid";
	private static final String PREF_AUTH_STATUS = "pref_auth_status";

	// なしならUUID登録が必要
	public static final String PREF_AUTH_STATUS_NEED_TO_REGIST = "pref_auth_status_need_to_regist";
	// UUIDでログイン済みの状態
	public static final String PREF_AUTH_STATUS_UUID = "pref_auth_status_uuid";
	// ユーザー名とパスワードでログイン済状態
	public static final String PREF_AUTH_STATUS_LOGINED = "pref_auth_status_logined";

	// 保存時刻＋有効期間で期限を表現するための拡張項目
	private static final String PREF_EXPIRES_IN_UTC = "pref_expires_in_utc";

	private final SharedPreferences mPref;
	private OAuthStatusHolder mStatus;

	private EverforthOAuth20StatusManager(final Context context) {
		mPref = context.getSharedPreferences(EVERFORTH_AUTH_PREF_NAME,
				Context.MODE_PRIVATE);
		mStatus = load();
	}

	private static EverforthOAuth20StatusManager sInstance = null;

	/**
	 * Creates the single instance lazily. Only the first caller's context is used to open the
	 * preferences; contexts passed later are ignored.
	 */
	public static EverforthOAuth20StatusManager getInstance(final Context context) {
		if (sInstance == null) {
			sInstance = new EverforthOAuth20StatusManager(context);
		}
		return sInstance;
	}

	/**
	 * Missing keys load as empty strings, and a missing expiry loads as 0.
	 */
	private OAuthStatusHolder load() {
		OAuthStatusHolder holder = new OAuthStatusHolder();

		holder.access_token = mPref.getString(PREF_ACCESS_TOKEN, "");
		holder.token_type = mPref.getString(PREF_TOKEN_TYPE, "");
		holder.expires_in = mPref.getString(PREF_EXPIRES_IN, "");
		holder.refresh_token = mPref.getString(PREF_REFRESH_TOKEN, "");
		holder.uuid = mPref.getString(PREF_UUID, "");
		holder.auth_status = mPref.getString(PREF_AUTH_STATUS, "");
		holder.expires_in_utc = mPref.getLong(PREF_EXPIRES_IN_UTC, 0);

		// No stored UUID means first use, so a new random UUID is saved with the
		// needs-registration status through set, which also caches this holder.
		if ("".equals(holder.uuid)) {
			holder.uuid = UUID.randomUUID().toString();
			holder.auth_status = PREF_AUTH_STATUS_NEED_TO_REGIST;
			set(holder);
		}

		return holder;
	}

	/**
	 * Utility method.
	 * reset userid and password and set uuid space.
	 * <p />
	 */
	public void reset() {
		// Keeps only the stored UUID and forces the needs-registration status. Every other field
		// is written with whatever a new holder starts with.
		OAuthStatusHolder holder = new OAuthStatusHolder();
		holder.uuid = mPref.getString(PREF_UUID, "");
		holder.auth_status = PREF_AUTH_STATUS_NEED_TO_REGIST;
		set(holder);
	}

	public void set(OAuthStatusHolder holder) {
		SharedPreferences.Editor editor = mPref.edit();

		editor.putString(PREF_ACCESS_TOKEN, holder.access_token);
		editor.putString(PREF_TOKEN_TYPE, holder.token_type);
		editor.putString(PREF_EXPIRES_IN, holder.expires_in);
		editor.putString(PREF_REFRESH_TOKEN, holder.refresh_token);
		editor.putString(PREF_UUID, holder.uuid);
		editor.putString(PREF_AUTH_STATUS, holder.auth_status);

		// When expires_in is empty, the previously saved absolute expiry is left in place rather
		// than cleared.
		if (!"".equals(holder.expires_in)) {
			editor.putLong(PREF_EXPIRES_IN_UTC,
					calcExpiresInUTCLong(holder.expires_in));
		}

		editor.commit();

		// The cache holds the very object passed in, so later changes to that object show up
		// through get until set is called again.
		mStatus = holder;
	}

	public OAuthStatusHolder get() {
		return mStatus;
	}

	public static long calcExpiresInUTCLong(String expiresInString) {

		// expires_in is in seconds: "3600" at time T gives T + 3,600,000 ms.
		// Non-numeric input throws NumberFormatException.
		return ("".equals(expiresInString)) ? 0L : Long
				.valueOf(expiresInString) * 1000L + System.currentTimeMillis();
	}

	public boolean isNotLogined() {
		// A missing status defaults to needs-registration, so a fresh install reads as not logged
		// in and neither of the other two login checks is true.
		String auth_status = mPref.getString(PREF_AUTH_STATUS,
				PREF_AUTH_STATUS_NEED_TO_REGIST);
		return PREF_AUTH_STATUS_NEED_TO_REGIST.equals(auth_status);
	}

	public boolean isLoginedByUUID() {
		String auth_status = mPref.getString(PREF_AUTH_STATUS,
				PREF_AUTH_STATUS_NEED_TO_REGIST);
		return PREF_AUTH_STATUS_UUID.equals(auth_status);
	}

	public boolean isLoginedByUsernameAndPassword() {
		String auth_status = mPref.getString(PREF_AUTH_STATUS,
				PREF_AUTH_STATUS_NEED_TO_REGIST);
		return PREF_AUTH_STATUS_LOGINED.equals(auth_status);
	}

}
