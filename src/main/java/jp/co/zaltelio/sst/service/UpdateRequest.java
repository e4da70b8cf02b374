/*
 * Contract for a list request whose outcome is either a response text or an error split into
 * connection and data failures.
 */
package jp.co.zaltelio.sst.service;

// サービス情報の取得リクエスト
public interface UpdateRequest {

	enum ErrorType {
		CONNECTION, // 通信できない、タイムアウト
		DATA // サーバの応答が正しくない
	}

	interface Listener {
		void onSuccess(UpdateRequest request, String responseText);

		void onError(UpdateRequest request, UpdateRequest.ErrorType type);
	}
}
