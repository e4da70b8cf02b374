/*
 * Keeps one shared login session for the app by posting username and password to the login
 * endpoint, calling logout and unregister through the JSON client, and storing the returned OAuth
 * tokens through the OAuth status manager. The constructor builds three response listeners once.
 * login, logout and unregister each save the caller's listener and an optional progress dialog in
 * fields, then fire the request. The matching response listener later dismisses that dialog, sends
 * the push token and calls the saved listener back. Because those fields are shared, a second call
 * of the same kind before the first answers replaces the listener and dialog the first answer will
 * use.
 */
package com.quanovo.staffsnap.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.quanovo.libv2.model.BaseCacheModel;
import com.quanovo.libv2.model.OAuthResponseModel;
import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.net.OAuthStatusHolder;
import com.quanovo.libv2.net.RequestPoolManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.setting.EverforthOAuth20StatusManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.AppConfig;
import com.quanovo.staffsnap.R;

import java.util.HashMap;

/**
 * ユーザーログインログアウト管理クラス
 */

public class UserLoginManager {
    /**
     * Spinner for the request in flight. Every response listener dismisses and clears it, and each
     * new login, logout or unregister call overwrites it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Credentials of the last login that reached the request branch. They start empty rather than
     * null so that login can call equals on them before any login has happened.
     */
    private String mUsername  = "";
    private String mPassword  = "";
    private EverforthOAuth20StatusManager oAuth;
    private JsonCacheManager mClient;
    private RequestPoolManager mRPM;
    private AppSettingManager mSetting;
    /**
     * Single shared instance. It is created once under the class lock in getInstance and never
     * replaced.
     */
    private static UserLoginManager instance = null;
    /**
     * Listeners of the latest call of each kind. The response listeners read them only when the
     * answer arrives, so only the most recent caller is called back.
     */
    private OnLoginListener mLoginListener;
    private OnLogoutListener mLogoutListener;
    private OnUnregisterListener mUnregisterListener;
    private static String TAG = "UserLoginManager";
    /**
     * App package name, version name and status, filled by getAppInfo in the constructor and sent
     * with every push token update.
     */
    private String app_name = null;
    private String app_version = null;
    private String app_status = null;
    
    /**
     * ログインAPIのレスポンスを処理するリスナー
     */
    private JsonCacheManager.OnLoadListener<OAuthResponseModel> mOauthLoginListener;
    
    /**
     * ログアウトAPIのレスポンスを処理するリスナー
     */
    private FailOverOnLoadListener<BaseCacheModel> mOauthLogoutListener;
    
    /**
     * unregister APIのレスポンスを処理するリスナー
     */
    private FailOverOnLoadListener<BaseCacheModel> mOauthUnregisterListener;
    
    /**
     * login実行後の呼ばれるインターフェース。
     */
    public interface OnLoginListener {

        /**
         * login実行後の成功時に1度だけ
         */
        void onLoginSuccess();

        /**
         * login実行後の失敗時に1度だけ
         */
        void onLoginFail();
    }
    
    /**
     * logout実行後の呼ばれるインターフェース。
     */
    public interface OnLogoutListener {

        /**
         * logout実行後の成功時に1度だけ
         */
        void onLogoutSuccess();

        /**
         * logout実行後の失敗時に1度だけ
         */
        void onLogoutFail();
    }
    
    /**
     * unregister実行後の呼ばれるインターフェース。
     */
    public interface OnUnregisterListener {

        /**
         * unregister実行後の成功時に1度だけ
         */
        void onUnregisterSuccess();

        /**
         * unregister実行後の失敗時に1度だけ
         */
        void onUnregisterFail();
    }

    /**
     * コンストラクタ
     * 
     * @param context
     */
    private UserLoginManager(final Context context) {
        // Order matters: mClient must exist before the request pool manager and the two failover
        // listeners below are built, because each of them takes it.
        oAuth = EverforthOAuth20StatusManager.getInstance(context);
        mClient = JsonCacheManagerBuilder.build(context);
        mRPM = RequestPoolManager.getInstance(context, mClient);
        mSetting = new AppSettingManager(context);
        // プッシュ通知をする場合のアプリの名前、バージョン、ステータスを取得
        getAppInfo( context );

        // This is a plain OnLoadListener, not a failover one, so a login failure reaches only the
        // caller's listener and has no fallback handling.
        mOauthLoginListener = new JsonCacheManager.OnLoadListener<OAuthResponseModel>() {
            @Override
            public void onLoad(String url, OAuthResponseModel baseCacheModel) {
                if ( mProgressDialog != null ){
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                // 受け取ったトークン情報を保存する
                OAuthResponseModel.OAuthResponseData data = baseCacheModel
                        .getData();
                // Copies the new tokens into the holder taken from the status manager and saves it
                // back with set. This happens before the push token update and the success
                // callback, so the listener runs after the session is stored.
                OAuthStatusHolder holder = oAuth.get();
                holder.access_token = data.getAccess_token();
                holder.expires_in = data.getExpires_in();
                holder.auth_status = "pref_auth_status_logined";
                // The stored expiry is derived from the returned expires_in by the status
                // manager's helper, alongside the raw value.
                holder.expires_in_utc = EverforthOAuth20StatusManager
                        .calcExpiresInUTCLong(data.getExpires_in());
                holder.refresh_token = data.getRefresh_token();
                holder.token_type = data.getToken_type();
                oAuth.set(holder);
                // The push token is sent again after every session change: login, logout and
                // unregister.
                updatePushToken();                       // プッシュ通知設定の通信を行う
                
                if (mLoginListener != null) {
                    mLoginListener.onLoginSuccess();
                }
            }
            
            @Override
            public void onFailAccess(String url, String errmsg,
                    int httpResponseCode, boolean isAccessErr) {
                // On failure the dialog is closed and the listener told. No token data is written,
                // so the stored session is left as it was.
                if ( mProgressDialog != null ){
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                if (mLoginListener != null) {
                    mLoginListener.onLoginFail();
                }
            }
        };

        // Built with the same context and client as the rest of the class. Its own base
        // onFailAccess runs only when no logout listener is saved.
        mOauthLogoutListener = new FailOverOnLoadListener<BaseCacheModel>(
                context, mClient) {
            @Override
            public void onLoad(String url, BaseCacheModel baseCacheModel) {
                if ( mProgressDialog != null ){
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                updatePushToken();                       // プッシュ通知設定の通信を行う
                
                if (mLogoutListener != null) {
                    mLogoutListener.onLogoutSuccess();
                }
            }
            
            @Override
            public void onFailAccess(String url, String errmsg,
                    int httpResponseCode, boolean isAccessErr) {
                // If a caller supplied a listener, that listener takes over failure handling
                // entirely. With none, the base failover handling runs instead.
                if ( mProgressDialog != null ){
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                if (mLogoutListener != null) {
                    mLogoutListener.onLogoutFail();
                } else {
                    super.onFailAccess(url, errmsg, httpResponseCode, isAccessErr);
                }
            }
        };

        // Same shape as the logout listener, but it reports to the unregister listener.
        mOauthUnregisterListener = new FailOverOnLoadListener<BaseCacheModel>(
                context, mClient) {
            @Override
            public void onLoad(String url, BaseCacheModel baseCacheModel) {
                if ( mProgressDialog != null ){
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                updatePushToken();                       // プッシュ通知設定の通信を行う
                
                if (mUnregisterListener != null) {
                    mUnregisterListener.onUnregisterSuccess();
                }
            }
            
            @Override
            public void onFailAccess(String url, String errmsg,
                    int httpResponseCode, boolean isAccessErr) {
                if ( mProgressDialog != null ){
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                if (mUnregisterListener != null) {
                    mUnregisterListener.onUnregisterFail();
                } else {
                    super.onFailAccess(url, errmsg, httpResponseCode, isAccessErr);
                }
            }
        };
    }
    
    /**
     * このクラスのインスタンスを返却。
     * 
     * @param context
     *            Context
     * @return このクラスのインスタンス
     */
    public static UserLoginManager getInstance(Context context) {
        // contextがnullの場合は既存のインスタンスを返却
        if (context == null) {
            // A null context returns whatever exists so far. This is null if no earlier call
            // passed a real Context.
            return instance;
        }
        // The class lock stops two threads from building separate instances. The first non-null
        // context builds the instance, and later contexts are ignored.
        synchronized (UserLoginManager.class) {
            if (instance == null) {
                instance = null;
                instance = new UserLoginManager(context);
            }
            return instance;
        }
    }
    
    /**
     * login実行（プログレスダイアログなし）
     * 
     * @param context
     *            Context
     * @param username
     * @param password
     */
    public void login(Context context, String username, final String password) {
        // No dialog and no listener, so the outcome is visible only through isLogin afterwards.
        login(context, username, password, false, null);
    }
    
    /**
     * login実行（プログレスダイアログ付き)
     * 
     * @param context
     *            Context
     * @param username
     * @param password
     * @param loginListener
     */
    public void login(Context context, String username, final String password,
            OnLoginListener loginListener) {
        // Passing a listener here also turns the progress dialog on. Use the five-argument form to
        // get one without the other.
        login(context, username, password, true, loginListener);
    }
    
    /**
     * login実行（コンプリートリスナー付き）
     * 
     * @param context
     *            Context nullの場合は何もしない
     * @param username
     *            ユーザーネーム
     * @param password
     *            パスワード
     * @param progressEnabled
     *            プログレスダイアログ表示有無
     * @param loginListener
     *            コンプリートリスナー nullの場合は呼ばれない
     */
    public void login(Context context, String username, final String password,
            boolean progressEnabled, OnLoginListener loginListener) {
        // With a null context nothing happens and no listener is called.
        if (context == null) {
            return;
        }
        
        if (isLogin()) { // 既にログイン済み
            // Same-user check against the stored credentials. For example, logged in as "a"/"p",
            // calling login("a","p") reports success at once with no request and no new token.
            // Calling login("b","q") logs out first and then retries.
            if (mUsername.equals(username) && mPassword.equals(password)) {
                // ログイン済みかつ同一のユーザー
                if (loginListener != null) {
                    loginListener.onLoginSuccess();
                }
            } else { // ログイン済み＆違うユーザー
                // Copies into finals for the anonymous listener. Logout runs without a dialog. On
                // success, login is called again and repeats the isLogin check, so it reaches the
                // request branch once the session is gone. If logout fails, the login is reported
                // as failed.
                final Context context1 = context;
                final String username1 = username;
                final String password1 = password;
                final boolean progressEnabled1 = progressEnabled;
                final OnLoginListener loginListener1 = loginListener;
                logout(new OnLogoutListener() {

                    @Override
                    public void onLogoutSuccess() {
                        login(context1, username1, password1, progressEnabled1,
                                loginListener1);
                    }

                    @Override
                    public void onLogoutFail() {
                        if (loginListener1 != null) {
                            loginListener1.onLoginFail();
                        }
                    }
                });
            }
        } else { // ログアウト済み

            // Saved before the request is sent, so these values are compared on the next call even
            // if this login fails.
            mUsername = username;
            mPassword = password;
            mLoginListener = loginListener;

            // context is already known to be non-null here, so only progressEnabled decides.
            // Without a dialog the field is cleared, which leaves the response listener nothing to
            // dismiss.
            if (context != null && progressEnabled) {
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setMessage(context.getResources().getString(
                        R.string.login_label));
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            } else {
                mProgressDialog = null;
            }
            // Form fields for a password grant, plus the device uuid held in the stored OAuth
            // status. The reply is handled by mOauthLoginListener.
            HashMap<String, String> postParams = new HashMap<String, String>();
            postParams.put("username", username);
            postParams.put("password", password);
            postParams.put("grant_type", "password");
            postParams.put("ostype", "android");

            postParams.put("client_id", "clientid");
            postParams.put("client_secret", "clientSecret");
            postParams.put("_execution_mode", "production");
            postParams.put("uuid", oAuth.get().uuid);
            
            mClient.requestPostNonToken(AppConfig.getURLLoginForPOST(),
                    OAuthResponseModel.class, postParams, mOauthLoginListener);

        }
    }
    
    /**
     * logout実行（プログレスダイアログなし、コンプリートリスナー付き）
     * 
     * @param logoutListener
     */
    public void logout(OnLogoutListener logoutListener) {
        // There is no context, so a dialog is never shown on this path.
        logout(null, false, logoutListener);
    }
    
    /**
     * logout実行（プログレスダイアログ付き、コンプリートリスナー付き）
     * 
     * @param context
     *            Context
     * @param logoutListener
     *            coumplete listener nullの場合は呼ばれない
     */
    public void logout(Context context, OnLogoutListener logoutListener) {
        logout(context, true, logoutListener);
    }
    
    /**
     * logout
     * 
     * @param context
     *            Context nullの場合はプログレスダイアログ動作しない
     * @param progressEnabled
     *            プログレスダイアログ表示有無
     * @param logoutListener
     *            coumplete listener nullの場合は呼ばれない
     */
    public void logout(Context context, boolean progressEnabled,
            OnLogoutListener logoutListener) {
        // When not logged in, no request is made and success is reported at once. Logging out
        // twice therefore succeeds both times.
        if (isLogin()) { // ログイン済み
            if (context != null && progressEnabled) {
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setMessage(context.getResources().getString(
                        R.string.logout_label));
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            } else {
                mProgressDialog = null;
            }
            
            // The listener is saved only on the request path. The logged-out branch calls it
            // directly instead.
            mLogoutListener = logoutListener;
            mClient.requestLogout(BaseCacheModel.class, mOauthLogoutListener,
                    true);
        } else { // ログアウト済み

            if (logoutListener != null) {
                logoutListener.onLogoutSuccess();
            }
        }
    }
    
    /**
     * unregister実行（プログレスダイアログなし、コンプリートリスナー付き）
     * 
     * @param unregisterListener
     */
    public void unregister(OnUnregisterListener unregisterListener) {
        // There is no context, so no dialog is shown.
        unregister(null, false, unregisterListener);
    }
    
    /**
     * unregister実行（プログレスダイアログ付き、コンプリートリスナー付き）
     * 
     * @param context
     *            Context
     * @param unregisterListener
     *            coumplete listener nullの場合は呼ばれない
     */
    public void unregister(Context context, OnUnregisterListener unregisterListener) {
        unregister(context, true, unregisterListener);
    }
    
    /**
     * unregister
     * 
     * @param context
     *            Context nullの場合はプログレスダイアログ動作しない
     * @param progressEnabled
     *            プログレスダイアログ表示有無
     * @param unregisterListener
     *            coumplete listener nullの場合は呼ばれない
     */
    public void unregister(Context context, boolean progressEnabled,
            OnUnregisterListener unregisterListener) {
        // Unregister also requires a login session. Without one it reports success immediately and
        // sends nothing.
        if (isLogin()) { // ログイン済み
            if (context != null && progressEnabled) {
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setMessage(context.getResources().getString(
                        R.string.unregister_label));
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            } else {
                mProgressDialog = null;
            }
            
            mUnregisterListener = unregisterListener;
            mClient.requestUnregister(BaseCacheModel.class,
                    mOauthUnregisterListener);
        } else { // ログアウト済み

            if (unregisterListener != null) {
                unregisterListener.onUnregisterSuccess();
            }
        }
    }

    /**
     * ログイン済みかを判定する
     *
     * @return　true : ログイン済み false : ログイン済み以外の状態
     */
    public boolean isLogin() {
        // Returns false when the status manager is missing. Otherwise the status manager decides
        // from its stored state.
        if ( oAuth != null ){
            return oAuth.isLoginedByUsernameAndPassword();
        } else {
            return false;
        }
    }

    /**
     * UUIDを取得する。
     *
     * @return　uuid (取得できない場合はnull)
     */
    public String getUuid(){
        if ( oAuth != null ){
            // Reads the uuid from the current holder. This is the same value the login request
            // sends.
            return oAuth.get().uuid;
        } else {
            return null;
        }
    }

    /**
     * アプリ情報を取得してフィールドを更新する
     *
     * @param context
     */
    public void getAppInfo(Context context){
        // If the package lookup throws NameNotFoundException, the stack trace is printed and the
        // three fields keep their earlier values, which are null on the first call.
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            app_name = context.getPackageName();
            app_version = packageInfo.versionName;
            // The status is the second hyphen-separated segment of the version name. "1.2-beta-2"
            // gives "beta". "1.2.0" gives "production", and so does "1.2.0-", because split drops
            // the trailing empty segment and leaves a length of 1.
            String[] as_version = app_version.split("-");
            if( as_version != null && as_version.length >= 2 && !"".equals(as_version[1]) ){
                app_status = as_version[1];
            } else {
                app_status = "production";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * プッシュトークンを設定する
     *
     */
    public void updatePushToken() {
        // Reads the push registration id kept in app settings. When it is null or empty, nothing
        // is sent. Otherwise the token and app fields are handed to the request pool manager as a
        // POST.
        String pushToken = mSetting.getString("registrationId");
        if( pushToken != null && pushToken.length()>0 ) {
            HashMap<String, String> postParams = new HashMap<String, String>();
            // Tokenリクエストの登録
            postParams.put("pushtoken", pushToken);                       // push token
            postParams.put("app_name", app_name);
            postParams.put("app_version", app_version);
            postParams.put("app_status", app_status);
            Log.d(TAG, "url:" + AppConfig.getURLUpdatePushTokenForPOST());
            mRPM.addRequest(AppConfig.getURLUpdatePushTokenForPOST(), "POST", postParams);
        }
    }
}
