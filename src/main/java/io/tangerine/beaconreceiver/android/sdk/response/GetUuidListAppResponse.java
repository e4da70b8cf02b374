/*
 * Response that adds an array of UUID strings; the getter returns the stored array itself.
 */
package io.tangerine.beaconreceiver.android.sdk.response;

/**
 * GetUuidListApp の応答
 */
public class GetUuidListAppResponse extends BaseResponse {
	private String[] uuids;

	public String[] getUuids() {
		return uuids;
	}
}
