package io.tangerine.beaconreceiver.android.sdk.response;

/**
 * SetLogApp の応答
 */
public class SetLogAppResponse extends BaseResponse {
}
