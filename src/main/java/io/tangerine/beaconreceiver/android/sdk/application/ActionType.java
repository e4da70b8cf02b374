/*
 * Lists the action kinds, each pairing a numeric id with its name string; ActionTypeChecker scans
 * these ids to validate a number.
 */
package io.tangerine.beaconreceiver.android.sdk.application;

/**
 * アクションタイプ。名前はサーバの actionType の値
 */
public enum ActionType {

	/** 全て */
	All(0, "ALL"),
	/** イベント */
	Event(1, "EVENT"),
	/** アクション */
	Action(2, "ACTION");

	private int mId;
	private String mName;

	ActionType(int id, String name) {
		mId = id;
		mName = name;
	}

	public int getId() {
		return this.mId;
	}

	public String getName() {
		return this.mName;
	}
}
