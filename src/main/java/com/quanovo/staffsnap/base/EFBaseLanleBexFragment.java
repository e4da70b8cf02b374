/*
 * Fragment base that runs LanleBex recognition only while resumed. onResume takes the factory's
 * shared manager and registers this fragment as its listener; onPause stops it, unregisters and
 * drops it. While resumed, subclasses call startLanleBex and stopLanleBex. They receive fetched
 * results through onLoadLanleBex and recognition, start, unsupported-service and fetch errors as
 * one string through onErrorLanleBex. canAcceptService answers the manager from the
 * lanlebex_service_id string array, and an accepted service triggers a short vibration.
 */
package com.quanovo.staffsnap.base;

import android.os.Vibrator;

import com.quanovo.staffsnap.R;

import jp.lanlebex.LanleBexManager;
import jp.lanlebex.LanleBexManager.LanleBexError;
import jp.lanlebex.LanleBexManager.LanleBexErrorCannotConnectToServer;
import jp.lanlebex.LanleBexManager.LanleBexErrorCannotOpenAudio;
import jp.lanlebex.LanleBexManager.LanleBexErrorInternalError;
import jp.lanlebex.LanleBexManager.LanleBexErrorInvalidData;
import jp.lanlebex.LanleBexManager.LanleBexErrorInvalidServiceInfoParameter;
import jp.lanlebex.LanleBexManager.LanleBexErrorNoService;
import jp.lanlebex.LanleBexManager.LanleBexErrorServiceNotAvailable;
import jp.lanlebex.LanleBexManager.LanleBexErrorUnknown;
import jp.lanlebex.LanleBexManager.LanleBexErrorUnsupportedFormat;
import jp.lanlebex.LanleBexManager.LanleBexFormatType;
import jp.lanlebex.LanleBexManager.LanleBexManagerListener;
import jp.lanlebex.LanleBexManager.LanleBexState;
import jp.lanlebex.LanleBexManagerFactory;

/**
 * Holds the shared LanleBex manager only while resumed. Its errors become Japanese messages passed
 * to onErrorLanleBex.
 */
public abstract class EFBaseLanleBexFragment extends EFBaseFragment implements
		LanleBexManagerListener {

	/**
	 * Non-null only between an onResume with an attached activity and the next onPause. The start
	 * and stop helpers check it for null.
	 */
	private LanleBexManager mLanleBex;

	/**
	 * ライフサイクル
	 */
	@Override
	public void onResume() {
		super.onResume();

		// SSTouchのインスタンスを取得
		if (this.getActivity() != null) {
			// Fetched with the application context rather than the activity. Setting the listener
			// routes the manager's callbacks to this fragment.
			mLanleBex = LanleBexManagerFactory.getSharedManager(this.getActivity().getApplicationContext());
			mLanleBex.setListener(this);
		}
	}

	/**
	 * ライフサイクル
	 */
	@Override
	public void onPause() {
		super.onPause();

		// SSTouchインスタンスの停止と破棄を行う
		mLanleBex.stop();
		mLanleBex.setListener(null);
		mLanleBex = null;
	}

	/**
	 * エラーの種類に応じたメッセージを返す
	 */
	private String generateErrorString(LanleBexError error) {
		// Starts empty, so a null or unlisted error type yields an empty string and callers show
		// empty parentheses in their message.
		String errorString = "";

		if (error instanceof LanleBexErrorCannotConnectToServer) {
			errorString = "サーバに接続できません。";
		} else if (error instanceof LanleBexErrorInternalError) {
			errorString = "内部エラーが発生しました。";
		} else if (error instanceof LanleBexErrorCannotOpenAudio) {
			errorString = "オーディオデバイスを開くことができませんでした。";
		} else if (error instanceof LanleBexErrorInvalidData) {
			errorString = "通信エラーが発生しました。";
		} else if (error instanceof LanleBexErrorInvalidServiceInfoParameter) {
			errorString = "サービスに設定されている情報が正しくありません。";
		} else if (error instanceof LanleBexErrorNoService) {
			errorString = "非対応のサービスです。";
		} else if (error instanceof LanleBexErrorServiceNotAvailable) {
			errorString = "無効なサービスです。";
		} else if (error instanceof LanleBexErrorUnknown) {
			errorString = "不明なエラーが発生しました。";
		} else if (error instanceof LanleBexErrorUnsupportedFormat) {
			errorString = "対応していないフォーマットです。";
		}

		return errorString;
	}

	/**
	 * SSTouchを開始させる
	 * 
	 * @.return boolean 開始成功した場合、または既に動作中の場合に「true」を返す
	 */
	public boolean startLanleBex() {
		// Defaults to true, so with no manager the method reports success without starting
		// anything.
		boolean isSuccess = true;
		if (mLanleBex != null) {
			LanleBexState state = mLanleBex.getState();

			// Initializing, recording and fetching count as already running. Only STATE_STOPPED
			// calls start, and any other state returns false. For example, a second call while the
			// manager is recording returns true without restarting.
			switch (state) {
			case STATE_INITIALIZING:
			case STATE_RECORDING:
			case STATE_FETCHING:
				isSuccess = true;
				break;
			// 基本的に停止状態からスタートする
			case STATE_STOPPED:
				isSuccess = mLanleBex.start();
				break;
			default:
				isSuccess = false;
				break;
			}
		}
		return isSuccess;
	}

	/**
	 * SSTouchを停止させる
	 */
	public void stopLanleBex() {
		if (mLanleBex != null) {
			mLanleBex.stop();
		}
	}

	/**
	 * LanleBexManagerListener Method
	 */

	/**
	 * 認識結果を処理する
	 * 
	 * @.param formatType フォーマットタイプの種類
	 * @.param serviceId サービスID
	 * @.param urlString 取得したURL
	 * @.param message 取得したメッセージ
	 */
	protected abstract void onLoadLanleBex(LanleBexFormatType formatType,
			int serviceId, String urlString, String message);

	/**
	 * エラーが生じた際に呼ばれる
	 * 
	 * @.param error エラーメッセージ
	 */
	protected abstract void onErrorLanleBex(String error);

	/**
	 * 音声認識が停止した際に呼ばれる
	 * 
	 * @.param error エラーの種類
	 */
	@Override
	public void onErrorAudio(LanleBexError error) {
		// Wraps the mapped error text in parentheses after a fixed prefix saying audio recognition
		// has stopped.
		onErrorLanleBex("音声認識を停止しました。 (" + generateErrorString(error) + ")");
	}

	/**
	 * 音声認識の開始エラーの際に呼ばれる
	 * 
	 * @.param error エラーの種類
	 */
	@Override
	public void onFailToInitialize(LanleBexError error) {
		// Same wrapping with a start-failure prefix, plus a second line asking the user to restart
		// the app.
		onErrorLanleBex("音声認識を開始できませんでした。 (" + generateErrorString(error)
				+ ")\nアプリを再起動して下さい。");
	}

	/** 対応可能なサービスかを判断 */
	@Override
	public boolean canAcceptService(LanleBexFormatType formatType, int serviceId) {
		// A single non-numeric array entry raises NumberFormatException, and the whole check then
		// rejects the service.
		try {
			// strings.xmlからSSTouchのサービスIDを格納された配列文字列を取得
			boolean can_accept = false;
			// IDs are read and parsed from resources on every call, and an empty array accepts
			// nothing. For example, entries {"12","34"} accept serviceId 34 and reject 56.
			String[] string_ids = getResources().getStringArray(R.array.lanlebex_service_id);
			if ((string_ids != null) && (string_ids.length > 0)) {
				// チェック実施
				for (int i = 0; i < string_ids.length; i++) {
					int id = Integer.valueOf(string_ids[i]).intValue();
					if (serviceId == id) {
						can_accept = true;
						break;
					}
				}
			}

			return can_accept;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * 対応するサービスが認識された際に呼ばれる
	 * 
	 * @.param formatType 認識したサービスのタイプ
	 * @.param serviceId 認識したサービスのID
	 */
	@Override
	public void onAcceptService(LanleBexFormatType formatType, int serviceId) {
		// 正しいサービスなら振動させる
		if (getActivity() != null) {
			// Vibrates for 300 ms, and only while attached to an activity.
			Vibrator vibrator = (Vibrator) getActivity().getSystemService(
					getActivity().VIBRATOR_SERVICE);
			vibrator.vibrate(300);
		}
	}

	/**
	 * 非対応のサービスが認識された際に呼ばれる
	 * 
	 * @.param formatType 認識したサービスのタイプ
	 * @.param serviceId 認識したサービスのID
	 */
	@Override
	public void onNotAcceptService(LanleBexFormatType formatType, int serviceId) {
		onErrorLanleBex("非対応のサービスです。");
	}

	/**
	 * mSSTouchの状態が変化したときに呼ばれる
	 */
	@Override
	public void onChangeState(LanleBexState state) {

	}

	/**
	 * 情報取得が完了した際に呼ばれる
	 */
	@Override
	public void onEndFetching(LanleBexFormatType formatType, int serviceId,
			String urlString, String message) {
		// Hands the fetched result straight to the subclass without filtering.
		onLoadLanleBex(formatType, serviceId, urlString, message); // 読み取り結果処理へ
	}

	/**
	 * 情報取得エラーが生じた際に表示する
	 * 
	 */
	@Override
	public void onErrorFetching(LanleBexFormatType formatType, int serviceId,
			LanleBexError error) {
		onErrorLanleBex("情報を取得できませんでした。 (" + generateErrorString(error) + ")");
	}

	/**
	 * サービス情報が更新されたときに呼ばれる
	 */
	@Override
	public void onEndUpdateServiceInfoManually() {
	}

	/**
	 * サービス情報の更新でエラーが起きたときに呼ばれる
	 */
	@Override
	public void onErrorUpdateServiceInfoManually(LanleBexError error) {
	}
}
