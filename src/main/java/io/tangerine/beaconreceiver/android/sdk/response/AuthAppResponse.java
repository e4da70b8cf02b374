/*
 * Authentication response that adds an access token and its lifetime to the common status fields;
 * both are read-only here.
 */
package io.tangerine.beaconreceiver.android.sdk.response;

/**
 * AuthApp の応答。accessTokenttl はミリ秒
 */
public class AuthAppResponse extends BaseResponse {
	private String accessToken;
	private int accessTokenttl;

	public String getAccessToken() {
		return accessToken;
	}

	public int getAccessTokenttl() {
		return accessTokenttl;
	}
}
