/*
 * Scans ActionType.values() for a matching id: 0, 1 and 2 return true, and any other int returns
 * false.
 */
package io.tangerine.beaconreceiver.android.sdk.application;

/**
 * アクションタイプ ID の判定
 */
public class ActionTypeChecker {
	public static boolean isId(int id) {
		for (ActionType type : ActionType.values()) {
			if (type.getId() == id) {
				return true;
			}
		}
		return false;
	}
}
