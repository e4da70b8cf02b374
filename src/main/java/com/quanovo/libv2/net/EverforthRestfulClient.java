/*
 * Sends authenticated HTTP requests and manages the OAuth token lifecycle on top of RestfulClient.
 * Each request builds a new RestfulClient. Its Authorization header ("<token_type>
 * <access_token>") comes from the OAuth status that mOAuth holds at call time, so a token stored
 * by one call is used by the next. The register, refresh, login, logout and unregister methods all
 * post form parameters through post(). They then decode the JSON reply and write the result back
 * through mOAuth.set or mOAuth.reset. A caller normally runs getAccessTokenByOAuthIfCanNotUseIt
 * before other requests so a usable token is stored.
 */
package com.quanovo.libv2.net;

import android.content.Context;

import com.quanovo.libv2.model.BaseCacheModel;
import com.quanovo.libv2.model.HttpResponseModel;
import com.quanovo.libv2.model.OAuthResponseModel;
import com.quanovo.libv2.setting.EverforthOAuth20StatusManager;
import com.quanovo.libv2.util.Log;

import java.io.IOException;
import java.util.HashMap;

import net.arnx.jsonic.JSON;

import org.apache.http.client.ClientProtocolException;

public class EverforthRestfulClient {
	private final static String TAG = "EverforthRestfulClient";

	private static EverforthRestfulClient sInstance = null;

	private final EverforthOAuth20StatusManager mOAuth;

	private EverforthRestfulClient(Context context) {
		mOAuth = EverforthOAuth20StatusManager.getInstance(context);
	}

	/**
	 * Lazy singleton: the first Context passed fixes the status manager, and this check is not
	 * synchronized.
	 */
	public static EverforthRestfulClient getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EverforthRestfulClient(context);
		}
		return sInstance;
	}

	/**
	 * Without a stored token, the request goes out through a plain RestfulClient with no extra
	 * headers.
	 */
	public String get(String uri) throws ClientProtocolException, IOException {
		RestfulClient mClient;
		if (hasAccessToken()) {
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", getTokenType() + " " + getAccessToken());
			mClient = new RestfulClient("", "", headers);
		} else {
			mClient = new RestfulClient();
		}

		// Verbose output of the underlying client follows the app-wide debug switch.
		mClient.setVerboseMode(Log.isDebugMode);

		String resultString = mClient.get(uri, null);
		return resultString;
	}

	public HttpResponseModel getResponse(String uri) throws ClientProtocolException,
			IOException {
		RestfulClient mClient;
		if (hasAccessToken()) {
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", getTokenType() + " " + getAccessToken());
			mClient = new RestfulClient("", "", headers);
		} else {
			mClient = new RestfulClient();
		}
		// Only the token type is logged, never the token itself.
		Log.d(TAG, "Authorization: " + getTokenType());

		mClient.setVerboseMode(Log.isDebugMode);

		HttpResponseModel respons = mClient.getResponse(uri, null);
		return respons;
	}

	/**
	 * Never attaches an Authorization header, whatever token is stored; the type logged below is
	 * just the stored value and is not sent.
	 */
	public HttpResponseModel getResponseNonToken(String uri) throws ClientProtocolException,
			IOException {
		RestfulClient mClient = new RestfulClient();
		Log.d(TAG, "Authorization: " + getTokenType());

		mClient.setVerboseMode(Log.isDebugMode);

		HttpResponseModel respons = mClient.getResponse(uri, null);
		return respons;
	}

	public String post(String uri, HashMap<String, String> map) throws ClientProtocolException,
			IOException {
		RestfulClient mClient;
		if (hasAccessToken()) {
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", getTokenType() + " " + getAccessToken());
			mClient = new RestfulClient("", "", headers);
		} else {
			mClient = new RestfulClient();
		}
		mClient.setVerboseMode(Log.isDebugMode);

		String resultString = mClient.post(uri, map);
		return resultString;
	}

	/**
	 * Content-Type text/plain is added only together with the token; the tokenless client gets
	 * neither header.
	 */
	public String postLTSV(String uri, HashMap<String, String> map) throws ClientProtocolException,
			IOException {
		RestfulClient mClient;
		if (hasAccessToken()) {
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", getTokenType() + " " + getAccessToken());
			headers.put("Content-Type", "text/plain");
			mClient = new RestfulClient("", "", headers);
		} else {
			mClient = new RestfulClient();
		}
		mClient.setVerboseMode(Log.isDebugMode);

		String resultString = mClient.postLTSV(uri, map);
		return resultString;
	}

    /**
     * Expects the raw body under the "logPayload" key; if that key is missing, logPayload.length()
     * throws NullPointerException before anything is sent.
     */
    public String postLog(String uri, HashMap<String, String> map) throws ClientProtocolException,
            IOException {
        RestfulClient mClient;
        if (hasAccessToken()) {
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", getTokenType() + " " + getAccessToken());
            headers.put("Content-Type", "text/plain");
            mClient = new RestfulClient("", "", headers);
        } else {
            mClient = new RestfulClient();
        }
        mClient.setVerboseMode(Log.isDebugMode);

        //Read in the raw log payload string
        String logPayload = map.get("logPayload");
        Log.d("EverforthSendLog", "EverforthRestfulClient received log payload - length " + logPayload.length());

        String resultString = mClient.postLog(uri, logPayload);
        return resultString;
    }

	public String put(String uri, HashMap<String, String> map) throws ClientProtocolException,
			IOException {
		RestfulClient mClient;
        if (hasAccessToken()) {
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", getTokenType() + " " + getAccessToken());
            mClient = new RestfulClient("", "", headers);
        } else {
            mClient = new RestfulClient();
        }
		mClient.setVerboseMode(Log.isDebugMode);

		String resultString = mClient.put(uri, map);
		return resultString;
	}

	/**
	 * Only an empty string counts as having no token.
	 */
	private boolean hasAccessToken() {
		return !"".equals(mOAuth.get().access_token);
	}

	private boolean isExpiredAccessToken() {
		return mOAuth.get().isExpiredAccessToken();
	}

	/**
	 * Synchronized on this client, so concurrent callers run the check and any token request one
	 * after another. Returns true when it registered (no token) or refreshed (token expired), and
	 * false when the stored token is usable. Request or decode exceptions propagate, and in that
	 * case the holder is not stored.
	 */
	public synchronized boolean getAccessTokenByOAuthIfCanNotUseIt(String urlForRegisterProvisional,
			String urlForRefreshtoken, String clientId, String clientSecret)
			throws ClientProtocolException, IOException {
		if (!hasAccessToken()) {
			// 　登録時
			getNewAccessToken(urlForRegisterProvisional, clientId, clientSecret);
			return true;
		} else if (isExpiredAccessToken()) {
			// 認証更新時
			refreshAccessToken(urlForRefreshtoken, clientId, clientSecret);
			return true;
		}
		return false;
	}

	/**
	 * When reached from getAccessTokenByOAuthIfCanNotUseIt no token exists, so post() sends this
	 * request without an Authorization header.
	 */
	public void getNewAccessToken(String url, String clientId, String clientSecret)
			throws ClientProtocolException, IOException {
		Log.d(TAG, "getNewAccessToken()");
		HashMap<String, String> params = new HashMap<String, String>();
		OAuthStatusHolder holder = mOAuth.get();
		params.put("client_id", clientId);
		params.put("client_secret", clientSecret);
		params.put("uuid", holder.uuid);
		params.put("ostype", "android");
		String jsonString = post(url, params);
		OAuthResponseModel response = JSON.decode(jsonString, OAuthResponseModel.class);
		response.updateOAuthStatusHolder(holder);
		// Assigned after updateOAuthStatusHolder, so this status is the one that mOAuth.set
		// stores.
		holder.auth_status = "pref_auth_status_uuid";
		mOAuth.set(holder);
	}

	public void refreshAccessToken(String url, String clientId, String clientSecret)
			throws ClientProtocolException, IOException {
		Log.d(TAG, "refreshAccessToken()");
		HashMap<String, String> params = new HashMap<String, String>();
		OAuthStatusHolder holder = mOAuth.get();

		params.put("client_id", clientId);
		params.put("client_secret", clientSecret);
		params.put("uuid", holder.uuid);
		// The current (expired) token goes both here and in the Authorization header that post()
		// attaches.
		params.put("access_token", holder.access_token);
		params.put("refresh_token", holder.refresh_token);
		params.put("ostype", "android");
		String jsonString = post(url, params);
		OAuthResponseModel response = JSON.decode(jsonString, OAuthResponseModel.class);
		response.updateOAuthStatusHolder(holder);
		mOAuth.set(holder);
	}

	/**
	 * Adds grant_type, client_id, client_secret and uuid to the caller's own map, overwriting any
	 * values it already had under those keys.
	 */
	public OAuthResponseModel login(String url, String clientId, String clientSecret,
			java.util.HashMap<String, String> params) throws ClientProtocolException, IOException {
		OAuthStatusHolder holder = mOAuth.get();
		params.put("grant_type", "password");
		params.put("client_id", clientId);
		params.put("client_secret", clientSecret);
		params.put("uuid", holder.uuid);
		String jsonString = post(url, params);
		Log.d(TAG, "Login success");

		OAuthResponseModel response = JSON.decode(jsonString, OAuthResponseModel.class);
		response.updateOAuthStatusHolder(holder);
		// Unlike registration, a login stores the logged-in status.
		holder.auth_status = "pref_auth_status_logined";
		mOAuth.set(holder);
		return response;
	}

	public BaseCacheModel logout(String url, String clientId, String clientSecret)
			throws ClientProtocolException, IOException {
		HashMap<String, String> params = new HashMap<String, String>();
		OAuthStatusHolder holder = mOAuth.get();
		params.put("client_id", clientId);
		params.put("client_secret", clientSecret);
		params.put("uuid", holder.uuid);
		String jsonString = post(url, params);
		Log.d(TAG, "Login success: " + jsonString);

		BaseCacheModel response = JSON.decode(jsonString, BaseCacheModel.class);
		// The stored OAuth state is reset only on a successful reply; otherwise the holder is left
		// untouched.
		if (response.isSuccess()) {
			mOAuth.reset();
		}
		return response;
	}

	public BaseCacheModel unregister(String url, String clientId, String clientSecret)
			throws ClientProtocolException, IOException {
		HashMap<String, String> params = new HashMap<String, String>();
		OAuthStatusHolder holder = mOAuth.get();
		params.put("client_id", clientId);
		params.put("client_secret", clientSecret);
		params.put("uuid", holder.uuid);
		String jsonString = post(url, params);
		Log.d(TAG, "Login success: " + jsonString);

		BaseCacheModel response = JSON.decode(jsonString, BaseCacheModel.class);
		// Same reset-on-success rule as logout.
		if (response.isSuccess()) {
			mOAuth.reset();
		}
		return response;
	}

	/**
	 * Read from mOAuth on each call, so headers always reflect the latest stored state.
	 */
	private String getAccessToken() {
		return mOAuth.get().access_token;
	}

	private String getTokenType() {
		return mOAuth.get().token_type;
	}
}
