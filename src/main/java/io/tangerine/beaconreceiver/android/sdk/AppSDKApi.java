/*
 * Calls the beacon cloud's AppSDK endpoints through the HTTP helpers of BeaconReceiverApi and
 * turns each JSON reply into its typed response object. The GET calls append query parameters to a
 * fixed path. The two log calls build a request object, serialize it with Gson and POST it as
 * JSON. Malformed JSON is rethrown as IOException naming the path and raw content, so callers
 * handle parse and network failures the same way.
 */
package io.tangerine.beaconreceiver.android.sdk;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.tangerine.beaconreceiver.android.sdk.request.SetLogAppRequest;
import io.tangerine.beaconreceiver.android.sdk.request.SetLogBeaconRequest;
import io.tangerine.beaconreceiver.android.sdk.response.AuthAppResponse;
import io.tangerine.beaconreceiver.android.sdk.response.GetActionDetailsAppResponse;
import io.tangerine.beaconreceiver.android.sdk.response.GetActionListAppResponse;
import io.tangerine.beaconreceiver.android.sdk.response.GetActionListRefreshIntervalAppResponse;
import io.tangerine.beaconreceiver.android.sdk.response.GetAppImageResponse;
import io.tangerine.beaconreceiver.android.sdk.response.GetUuidListAppResponse;
import io.tangerine.beaconreceiver.android.sdk.response.SetLogAppResponse;
import io.tangerine.beaconreceiver.android.sdk.response.SetLogBeaconResponse;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class AppSDKApi extends BeaconReceiverApi {

	/**
	 * アプリケーションユーザーの認証
	 *
	 * 入力されたdeveloperID、appIDの整合性を確認し、ユーザを認証する
	 *
	 * @param developerID
	 * デベロッパーID
	 * @param appID
	 * APP ID
	 *
	 * @return アプリケーションユーザーの認証レスポンス
	 *
	 * @throws IOException
	 * 通信エラー、あるいはプロトコルエラーが発生した場合
	 */
	public AuthAppResponse authApp(int developerID, int appID)
			throws IOException {
		String path = "/TangerineCloud/1/AppSDK/AuthApp";
		// For example, developerID=1 and appID=2 give
		// /TangerineCloud/1/AppSDK/AuthApp?developerID=1&appID=2, which the base class prefixes
		// with the host.
		String url = path + "?developerID=" + developerID + "&appID=" + appID;
		String content = requestGetString(url);
		return parseJson(path, content, AuthAppResponse.class);
	}

	/**
	 * アプリケーションのアクション一覧返却
	 *
	 * 入力されたappID に属するアクション一覧を返す
	 *
	 * @param accessToken
	 * Accessトークン
	 * @param appID
	 * APP ID
	 *
	 * @return アプリケーションのアクション一覧返却レスポンス
	 *
	 * @throws IOException
	 * 通信エラー、あるいはプロトコルエラーが発生した場合
	 */
	public GetActionListAppResponse getActionListApp(String accessToken,
			int appID) throws IOException {
		String path = "/TangerineCloud/1/AppSDK/GetActionListApp";
		// The query is built the same way as in authApp. The body is read as a string whatever the
		// HTTP status and is then parsed as the response type.
		String url = path + "?accessToken=" + accessToken + "&appID=" + appID;
		String content = requestGetString(url);
		return parseJson(path, content, GetActionListAppResponse.class);
	}

	public GetActionDetailsAppResponse getActionDetailsApp(String accessToken,
			int appID, int actionID) throws IOException {
		String path = "/TangerineCloud/1/AppSDK/GetActionDetailsApp";
		String url = path + "?accessToken=" + accessToken + "&appID=" + appID
				+ "&actionID=" + actionID;
		String content = requestGetString(url);
		return parseJson(path, content, GetActionDetailsAppResponse.class);
	}

	public GetAppImageResponse getAppImage(String accessToken, int appID,
			int imageID) throws IOException {
		String path = "/TangerineCloud/1/AppSDK/GetAppImage";
		String url = path + "?appID=" + appID + "&accessToken=" + accessToken
				+ "&imageID=" + imageID;
		// The raw response is kept here because a successful reply is image bytes, not JSON. On
		// status 200 the response object is filled by hand with the body bytes and the
		// Content-Type header. Any other status has its body read as a JSON error reply.
		HttpResponse httpResponse = requestGet(url);
		GetAppImageResponse response;
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			response = new GetAppImageResponse();
			// The status and message are set by hand to mirror what a JSON reply would carry, so
			// callers can check the status the same way for every response.
			response.setStatus("200");
			response.setStatusMessage("OK");
			response.setImageData(EntityUtils.toByteArray(httpResponse
					.getEntity()));
			response.setContentType(httpResponse.getFirstHeader("Content-Type")
					.getValue());
		} else {
			String content = EntityUtils.toString(httpResponse.getEntity(),
					"UTF8");
			response = parseJson(path, content, GetAppImageResponse.class);
		}
		return response;
	}

	public SetLogAppResponse setLogApp(String accessToken, int developerID,
			int applicationID, String handsetID, String eventID,
			String tsDevice, String latDevice, String longDevice)
			throws IOException {
		// logType is fixed to APPLICATION here, while setLogBeacon uses BEACON. The remaining
		// fields come straight from the arguments.
		SetLogAppRequest request = new SetLogAppRequest()
				.setAccessToken(accessToken).setLogType("APPLICATION")
				.setDeveloperID(developerID).setApplicationID(applicationID)
				.setHandsetID(handsetID).setEventID(eventID)
				.setTsDevice(tsDevice).setLatDevice(latDevice)
				.setLongDevice(longDevice);
		// One Gson serves both serializing the request and parsing the reply, so both use the same
		// date format.
		Gson gson = getGson();
		String path = "/TangerineCloud/1/AppSDK/SetLogApp";
		String requestJson = gson.toJson(request);
		String responseJson = requestPostString(path, requestJson);
		return parseJson(gson, path, responseJson, SetLogAppResponse.class);
	}

	public SetLogBeaconResponse setLogBeacon(String accessToken,
			int developerID, int appID, String handsetID,
			String triggerDistance, String uuid, String major, String minor,
			long beaconID, String rssi, String tsDevice, String latDevice,
			String longDevice) throws IOException {
		// Same flow as setLogApp, with the extra beacon fields such as uuid, major, minor, rssi
		// and beaconID.
		SetLogBeaconRequest request = new SetLogBeaconRequest()
				.setAccessToken(accessToken).setLogType("BEACON")
				.setDeveloperID(developerID).setAppID(appID)
				.setHandsetID(handsetID).setTriggerDistance(triggerDistance)
				.setUuid(uuid).setMajor(major).setMinor(minor)
				.setBeaconID(beaconID).setRssi(rssi).setTsDevice(tsDevice)
				.setLatDevice(latDevice).setLongDevice(longDevice);
		Gson gson = getGson();
		String path = "/TangerineCloud/1/AppSDK/SetLogBeacon";
		String requestJson = gson.toJson(request);
		String responseJson = requestPostString(path, requestJson);
		return parseJson(gson, path, responseJson, SetLogBeaconResponse.class);
	}

	public GetActionListRefreshIntervalAppResponse getActionListRefreshIntervalApp(
			String accessToken) throws IOException {
		String path = "/TangerineCloud/1/AppSDK/GetActionListRefreshIntervalApp";
		String url = path + "?accessToken=" + accessToken;
		String content = requestGetString(url);
		return parseJson(path, content,
				GetActionListRefreshIntervalAppResponse.class);
	}

	public GetUuidListAppResponse getUuidListApp(String accessToken)
			throws IOException {
		String path = "/TangerineCloud/1/AppSDK/GetUuidListApp";
		String url = path + "?accessToken=" + accessToken;
		String content = requestGetString(url);
		return parseJson(path, content, GetUuidListAppResponse.class);
	}

	/**
	 * Convenience overload that builds a fresh Gson for each parse.
	 */
	private <TResponse> TResponse parseJson(String path, String json,
			Class<TResponse> classOfT) throws IOException {
		return parseJson(getGson(), path, json, classOfT);
	}

	private <TResponse> TResponse parseJson(Gson gson, String path,
			String json, Class<TResponse> classOfT) throws IOException {
		// Only JsonSyntaxException is converted to IOException. The message includes the path and
		// the full content to aid diagnosis.
		try {
			return gson.fromJson(json, classOfT);
		} catch (JsonSyntaxException e) {
			throw new IOException("The response from '" + path
					+ "' failed to be parsed as JSON.\ncontent = " + json, e);
		}
	}

}
