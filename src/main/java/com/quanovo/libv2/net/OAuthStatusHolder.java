/*
 * Mutable OAuth state whose public fields callers read and write directly.
 */
package com.quanovo.libv2.net;

/**
 * OAuth の認証状態（EverforthOAuth20StatusManager が保存する値そのもの）
 * <p />
 * 未設定の文字列は null ではなく ""。
 */
public class OAuthStatusHolder {
	public String access_token = "";
	public String token_type = "";
	public String expires_in = "";
	public String refresh_token = "";
	public String uuid = "";
	public String auth_status = "";
	/** アクセストークンの有効期限（エポックミリ秒）。0 は期限なし */
	public long expires_in_utc = 0;

	public boolean isExpiredAccessToken() {
		// Zero never counts as expired; otherwise the token is expired once the clock reaches the
		// stored millisecond, so an expiry of 1000 reports expired at time 1000.
		return expires_in_utc != 0 && System.currentTimeMillis() >= expires_in_utc;
	}
}
