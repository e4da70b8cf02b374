package io.tangerine.beaconreceiver.android.sdk.response;

/**
 * SetLogBeacon の応答
 */
public class SetLogBeaconResponse extends BaseResponse {
}
