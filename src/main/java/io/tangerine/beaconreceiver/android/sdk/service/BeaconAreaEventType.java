/*
 * Two area events, entering and leaving; renaming a constant changes the value matched against the
 * server.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

/**
 * エリアイベントの種類。定数名がサーバの triggerTiming の値
 */
public enum BeaconAreaEventType {
	AREA_IN,
	AREA_OUT
}
