/*
 * Enumerates the error categories the SDK can report, each pairing a numeric id with a Japanese
 * display label; ids run from 0 to 7 in declaration order.
 */
package io.tangerine.beaconreceiver.android.sdk.application;

/**
 * エラータイプ
 */
public enum ErrorType {

	/** 認証エラー */
	NetworkAuth(0, "認証エラー"),
	/** UUID リスト取得エラー */
	NetworkUuidList(1, "UUID リスト取得エラー"),
	/** アクションリスト取得エラー */
	NetworkActionList(2, "アクションリスト取得エラー"),
	/** アクション詳細取得エラー */
	NetworkActionDetail(3, "アクション詳細取得エラー"),
	/** アクションイメージ取得エラー */
	NetworkActionImage(4, "アクションイメージ取得エラー"),
	/** ログ出力エラー */
	NetworkLogApp(5, "ログ出力エラー"),
	/** 位置情報取得エラー */
	Location(6, "位置情報取得エラー"),
	/** ビーコンモニタリングエラー */
	Beacon(7, "ビーコンモニタリングエラー");

	/**
	 * Fixed per constant at construction and read back through getId.
	 */
	private int mId;
	private String mName;

	ErrorType(int Id, String name){
		mId = Id;
		mName = name;
	}

	public int getId(){
		return this.mId;
	}

	public String getName(){
		return this.mName;
	}
}
