/*
 * Response that adds one int, the refresh interval, to the common status fields.
 */
package io.tangerine.beaconreceiver.android.sdk.response;

/**
 * GetActionListRefreshIntervalApp の応答。intervalTime は秒
 */
public class GetActionListRefreshIntervalAppResponse extends BaseResponse {
	private int intervalTime;

	public int getIntervalTime() {
		return intervalTime;
	}
}
