/*
 * Response bean for token issuance. updateOAuthStatusHolder copies the token strings into an
 * OAuthStatusHolder, turning nulls into empty strings so the holder's no-null rule holds, and then
 * derives the absolute expiry from expires_in.
 */
package com.quanovo.libv2.model;

import com.quanovo.libv2.net.OAuthStatusHolder;
import com.quanovo.libv2.setting.EverforthOAuth20StatusManager;

/**
 * OAuth のトークン発行（仮登録・ログイン・登録）の応答
 */
public class OAuthResponseModel extends BaseCacheModel {

	protected OAuthResponseData data;

	public static class OAuthResponseData {
		protected String access_token;
		protected String token_type;
		/**
		 * expires_in arrives as a string and stays a string; only the holder's expires_in_utc
		 * carries a number.
		 */
		protected String expires_in;
		protected String refresh_token;

		public String getAccess_token() {
			return access_token;
		}
		public void setAccess_token(String access_token) {
			this.access_token = access_token;
		}
		public String getToken_type() {
			return token_type;
		}
		public void setToken_type(String token_type) {
			this.token_type = token_type;
		}
		public String getExpires_in() {
			return expires_in;
		}
		public void setExpires_in(String expires_in) {
			this.expires_in = expires_in;
		}
		public String getRefresh_token() {
			return refresh_token;
		}
		public void setRefresh_token(String refresh_token) {
			this.refresh_token = refresh_token;
		}
	}

	public OAuthResponseData getData() {
		return data;
	}

	public void setData(OAuthResponseData data) {
		this.data = data;
	}

	/**
	 * 応答のトークン情報を holder に写す（状態 auth_status と保存は呼び出し側で行う）
	 */
	public void updateOAuthStatusHolder(OAuthStatusHolder holder) {
		// data must be set first: a null data throws NullPointerException here, before any holder
		// field has changed.
		holder.access_token = nonNull(data.access_token);
		holder.token_type = nonNull(data.token_type);
		holder.expires_in = nonNull(data.expires_in);
		holder.refresh_token = nonNull(data.refresh_token);
		// Runs after expires_in is copied, so the expiry is computed from the normalized value,
		// which is "" rather than null when the server leaves it out.
		holder.expires_in_utc = EverforthOAuth20StatusManager.calcExpiresInUTCLong(holder.expires_in);
	}

	private static String nonNull(String s) {
		return (s == null) ? "" : s;
	}
}
