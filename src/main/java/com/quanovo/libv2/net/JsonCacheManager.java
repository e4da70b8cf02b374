/*
 * Runs JSON REST requests on two background consumer threads and serves GET results from a cache
 * kept in two SharedPreferences files. One file maps a URL to its JSON text, and the other maps
 * the same URL to an expiry time in epoch milliseconds. Callers enqueue a QueuedRequest through
 * the request methods, and each consumer thread takes requests from its own blocking queue and
 * passes them to accessOnMultiThread. That method answers from the cache while the expiry lies in
 * the future; otherwise it checks the access token, calls the REST client, decodes the reply into
 * the request's model class and may store it. Results and failures reach the OnLoadListener
 * through a Handler, so callbacks run on the thread that created the singleton. Both cache files
 * are edited under a lock on the expiry preferences, and token checks plus login, logout,
 * unregister and log flushes run under a lock on the REST client.
 */
package com.quanovo.libv2.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

import com.quanovo.libv2.model.BaseCacheModel;
import com.quanovo.libv2.model.HttpResponseModel;
import com.quanovo.libv2.model.OAuthResponseModel;
import com.quanovo.libv2.util.Log;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import net.arnx.jsonic.JSON;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class JsonCacheManager {
	static private final String TAG = "JsonCacheManager";
	/**
	 * Set by the first getInstance call and reused afterwards.
	 */
	static private JsonCacheManager sInstance = null;
	
	static private final String CACHE_FILENAME_STRAGE = "cache_filename_storage";
	static private final String CACHE_FILENAME_LIMIT = "cache_filename_limit";
	/**
	 * Cache body store: key is the request URL, value is the raw JSON text that was decoded for
	 * it.
	 */
	private final SharedPreferences mPrefJson;
	/**
	 * Cache expiry store: key is the same URL, value is the expiry in epoch milliseconds; this
	 * object also serves as the monitor for every edit to both cache files.
	 */
	private final SharedPreferences mPrefLimit;
	private final EverforthRestfulClient mRestfulClient;

	/**
	 * Created on the thread that constructs the manager, so every listener callback posted through
	 * it runs on that thread rather than on a consumer thread.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Capacity of each queue; ArrayBlockingQueue.add throws IllegalStateException once 100
	 * requests are waiting, so the request methods can throw when a queue is full.
	 */
	private static final int QUEUE_SIZE = 100;
	private final String mURLLogin;
	private final String mURLLogout;
	private final String mURLTokenRefresh;
	private final String mURLRegisterProvisional;
	private final String mURLUnregister;
	private final String mURLAddAsyncLog;
	private final ASyncLogger mASyncLogger;
	private final String mOAuthClientId;
	private final String mOAuthClientSecret;
	/**
	 * Back-off delays for 503 retries, indexed by retryCount after it is decremented: with a
	 * starting count of 5 the waits are 500, 1000, 2000, 4000 and then 8000 ms.
	 */
	private final Long [] delayMillis = {
			Long.valueOf(8000)
			, Long.valueOf(4000)
			, Long.valueOf(2000)
			, Long.valueOf(1000)
			, Long.valueOf(500)
	};
	/**
	 * Volatile so that both consumer loops see the false written by shutdown.
	 */
	private volatile boolean isRunning;
	/**
	 * First queue: cached and non-token GETs, login, default-priority logout, unregister, log
	 * flush and cache clear.
	 */
	private final ArrayBlockingQueue<QueuedRequest<?>> mRequestQueue;
	/**
	 * Second queue: POST, PUT, LTSV and log posts, cacheless and fast GETs, and high-priority
	 * logout; because it has its own thread, these do not wait behind a backlog on the first
	 * queue.
	 */
	private final ArrayBlockingQueue<QueuedRequest<?>> mRequestSecondQueue;
	/**
	 * take blocks until a request arrives; an interrupt from shutdown makes it throw
	 * InterruptedException, which the outer catch logs, ending the thread. Any other exception
	 * escaping accessOnMultiThread also ends this loop, because the catch sits outside the while.
	 */
	private final Runnable mConsumerTask = new Runnable() {
		@Override
		public void run() {
			try {
				while(isRunning) {
					QueuedRequest<?> request = mRequestQueue.take();
	                accessOnMultiThread(request);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	};
	/**
	 * Same loop as the first consumer, but it drains the second queue, so the two queues are
	 * processed concurrently while each one is handled strictly in order.
	 */
	private final Runnable mSecondConsumerTask = new Runnable() {
		@Override
		public void run() {
			try {
				while(isRunning) {
					QueuedRequest<?> request = mRequestSecondQueue.take();
	                accessOnMultiThread(request);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	};
	private final Thread mConsumerThread;
	private final Thread mSecondConsumerThread;
	private Context mContext;
	
	/**
	 * Inner (non-static) class, so instances belong to the enclosing manager. It carries the URL,
	 * target model class, parameters, listener and flags that accessOnMultiThread reads; type
	 * TYPE_NORMAL means a plain HTTP call, and the other type values select special branches.
	 */
	public class QueuedRequest<T extends BaseCacheModel> {
		public static final int TYPE_CACHECLEAR 	= 99;
		public static final int TYPE_NORMAL 		= 1;
		public static final int TYPE_LOGIN 			= 2;
		public static final int TYPE_LOGOUT 		= 3;
		public static final int TYPE_FLASH_ASYNCLOG	= 4;
		public static final int TYPE_GET 			= 5;
		public static final int TYPE_POST 			= 6;
		public static final int TYPE_PUT 			= 7;
		public static final int TYPE_POSTLTSV 		= 8;
		public static final int TYPE_POST_LOG 		= 9;
		public static final int TYPE_UNREGISTER 	= 90;
		
		/**
		 * Stays null for the listener-style special types and is the empty string for a cache
		 * clear.
		 */
		public String url;
		/**
		 * Remaining 503 retries; each retry decrements it and uses the new value as the index into
		 * delayMillis, and at 0 the 503 is reported as a failure.
		 */
		public int retryCount = 5;
		public Class<T> pojoClass;
		/**
		 * accessOnMultiThread tests the method flags in the order LTSV, log, POST, PUT; when none
		 * is set the request is a GET.
		 */
		public boolean isPostMethod;
		public boolean isPutMethod;
		public boolean isPostLTSVMethod;
		public boolean isPostLogMethod;
		public HashMap<String,String> params;
		public OnLoadListener<T> listener;
		public int type;
		/**
		 * When true the cache is neither read nor written, and an existing entry for the URL is
		 * removed on the miss path.
		 */
		public boolean nonCache;
		/**
		 * When true the token check and the login/logout/unregister/flush branches are skipped,
		 * and a GET uses getResponseNonToken.
		 */
		public boolean nonToken;
		
		/**
		 * 非POSTメソッドでのQueuedRequestを生成します
		 * 
		 * @param _type リクエストのタイプ
		 * @param _pojoClass JSONデータを返無JavaBeanのクラス
		 * @param _params リクエスト時の GET パラメータ
		 * @param _listener 応答時に呼ばれるイベントリスナ
		 * @param _nonCache キャッシュしないかどうか
		 * @throws RuntimeException TYPE_NORMAL/TYPE_GET/TYPE_POST/TYPE_PUTを指定した場合に出ます
		 */
		public QueuedRequest(int _type, Class<T> _pojoClass, HashMap<String,String> _params, OnLoadListener<T> _listener, boolean _nonCache) {
			// Only the four URL-less special types pass, and url stays null for them; any other
			// value throws.
			if(TYPE_LOGIN == _type || TYPE_LOGOUT == _type || TYPE_UNREGISTER == _type || TYPE_FLASH_ASYNCLOG == _type) {
				this.pojoClass = _pojoClass;
				this.params = _params;
				this.listener = _listener;
				this.type = _type;
				this.nonCache = _nonCache;
			} else {
				throw new RuntimeException("unknown type");
			}
		}
		
		/**
		 * 非POSTメソッドでのQueuedRequestを生成します
		 * 
		 * @param _type リクエストのタイプ
		 * @param _pojoClass JSONデータを返無JavaBeanのクラス
		 * @param _params リクエスト時の GET パラメータ
		 * @param _listener 応答時に呼ばれるイベントリスナ
		 * @param _nonCache キャッシュしないかどうか
		 * @param _nonToken トークンを使用しないかどうか
		 * @throws RuntimeException TYPE_NORMAL/TYPE_GET/TYPE_POST/TYPE_PUTを指定した場合に出ます
		 */
		public QueuedRequest(int _type, Class<T> _pojoClass, HashMap<String,String> _params, OnLoadListener<T> _listener, boolean _nonCache, boolean _nonToken) {
			if(TYPE_LOGIN == _type || TYPE_LOGOUT == _type || TYPE_UNREGISTER == _type || TYPE_FLASH_ASYNCLOG == _type) {
				this.pojoClass = _pojoClass;
				this.params = _params;
				this.listener = _listener;
				this.type = _type;
				this.nonCache = _nonCache;
				this.nonToken = _nonToken;
			} else {
				throw new RuntimeException("unknown type");
			}
		}
		/**
		 * 非POSTメソッドでのQueuedRequestを生成します
		 * 
		 * @param _type リクエストのタイプ
		 * @param _pojoClass JSONデータを返無JavaBeanのクラス
		 * @param _params リクエスト時の GET パラメータ
		 * @param _listener 応答時に呼ばれるイベントリスナ
		 * @throws RuntimeException TYPE_NORMAL/TYPE_GET/TYPE_POST/TYPE_PUTを指定した場合に出ます
		 */
		public QueuedRequest(int _type, Class<T> _pojoClass, HashMap<String,String> _params, OnLoadListener<T> _listener) {
			if(TYPE_LOGIN == _type || TYPE_LOGOUT == _type || TYPE_UNREGISTER == _type || TYPE_FLASH_ASYNCLOG == _type) {
				this.pojoClass = _pojoClass;
				this.params = _params;
				this.listener = _listener;
				this.type = _type;
				this.nonCache = false;
				this.nonToken = false;
			} else {
				throw new RuntimeException("unknown type");
			}
		}
		
		/**
		 * GETリクエスト用に QueuedRequest を生成します
		 * 
		 * @param _type リクエストのタイプ
		 * @param _url リクエストするURL
		 * @param _pojoClass JSONデータを返無JavaBeanのクラス
		 * @param _params リクエスト時の GET パラメータ
		 * @param _listener 応答時に呼ばれるイベントリスナ
		 */
		public QueuedRequest(int _type, String _url, Class<T> _pojoClass, HashMap<String,String> _params, OnLoadListener<T> _listener) {
			// TYPE_GET, TYPE_POST and TYPE_PUT are folded into TYPE_NORMAL with the matching
			// method flag. Any other value, such as TYPE_CACHECLEAR, is stored unchanged.
			this.url = _url;
			this.pojoClass = _pojoClass;
			this.params = _params;
			this.listener = _listener;
			switch(_type) {
			case TYPE_GET:
				this.type = TYPE_NORMAL;
				break;
			case TYPE_POST:
				this.isPostMethod = true;
				this.type = TYPE_NORMAL;
				break;
			case TYPE_PUT:
				this.isPutMethod = true;
				this.type = TYPE_NORMAL;
				break;
			default:
				this.type = _type;
				break;
			}
		}
		
		/**
		 * GETリクエスト用に QueuedRequest を生成します
		 * 
		 * @param _type リクエストのタイプ
		 * @param _url リクエストするURL
		 * @param _pojoClass JSONデータを返無JavaBeanのクラス
		 * @param _params リクエスト時の GET パラメータ
		 * @param _listener 応答時に呼ばれるイベントリスナ
		 * @param _nonCache キャッシュしないかどうか
		 */
		public QueuedRequest(int _type, String _url, Class<T> _pojoClass, HashMap<String,String> _params, OnLoadListener<T> _listener, boolean _nonCache) {
			this.url = _url;
			this.pojoClass = _pojoClass;
			this.params = _params;
			this.listener = _listener;
			// Besides GET, POST and PUT, this form also folds the LTSV and log types: for example
			// TYPE_POST_LOG (9) becomes type 1 with isPostLogMethod set.
			switch(_type) {
			case TYPE_GET:
				this.type = TYPE_NORMAL;
				break;
			case TYPE_POST:
				this.isPostMethod = true;
				this.type = TYPE_NORMAL;
				break;
			case TYPE_PUT:
				this.isPutMethod = true;
				this.type = TYPE_NORMAL;
				break;
			case TYPE_POSTLTSV:
				this.isPostLTSVMethod = true;
				this.type = TYPE_NORMAL;
				break;
			case TYPE_POST_LOG:
				this.isPostLogMethod = true;
				this.type = TYPE_NORMAL;
				break;
			default:
				this.type = _type;
				break;
			}
			this.nonCache = _nonCache;
		}
		
		/**
		 * GETリクエスト用に QueuedRequest を生成します
		 * 
		 * @param _type リクエストのタイプ
		 * @param _url リクエストするURL
		 * @param _pojoClass JSONデータを返無JavaBeanのクラス
		 * @param _params リクエスト時の GET パラメータ
		 * @param _listener 応答時に呼ばれるイベントリスナ
		 * @param _nonCache キャッシュしないかどうか
		 * @param _nonToken トークンを使用しないかどうか
		 */
		public QueuedRequest(int _type, String _url, Class<T> _pojoClass, HashMap<String,String> _params, OnLoadListener<T> _listener, boolean _nonCache, boolean _nonToken) {
			this.url = _url;
			this.pojoClass = _pojoClass;
			this.params = _params;
			this.listener = _listener;
			switch(_type) {
			case TYPE_GET:
				this.type = TYPE_NORMAL;
				break;
			case TYPE_POST:
				this.isPostMethod = true;
				this.type = TYPE_NORMAL;
				break;
			case TYPE_PUT:
				this.isPutMethod = true;
				this.type = TYPE_NORMAL;
				break;
			case TYPE_POSTLTSV:
				this.isPostLTSVMethod = true;
				this.type = TYPE_NORMAL;
				break;
			case TYPE_POST_LOG:
				this.isPostLogMethod = true;
				this.type = TYPE_NORMAL;
				break;
			default:
				this.type = _type;
				break;
			}
			this.nonCache = _nonCache;
			this.nonToken = _nonToken;
		}
		
		/**
		 * QueuedRequest を生成します
		 * 
		 * @param _isPostMethod POSTメソッドかどうか
		 * @param _url リクエストするURL
		 * @param _pojoClass JSONデータを返無JavaBeanのクラス
		 * @param _params リクエスト時の GET パラメータ
		 * @param _listener 応答時に呼ばれるイベントリスナ
		 */
		public QueuedRequest(boolean _isPostMethod, String _url, Class<T> _pojoClass, HashMap<String,String> _params, OnLoadListener<T> _listener) {
			// The boolean forms always produce TYPE_NORMAL; false leaves every method flag clear,
			// which makes the request a GET.
			this.isPostMethod = _isPostMethod;
			this.url = _url;
			this.pojoClass = _pojoClass;
			this.params = _params;
			this.listener = _listener;
			this.type = JsonCacheManager.QueuedRequest.TYPE_NORMAL;
			this.nonCache = false;
			this.nonToken = false;
		}
		
		/**
		 * QueuedRequest を生成します
		 * 
		 * @param _isPostMethod POSTメソッドかどうか
		 * @param _url リクエストするURL
		 * @param _pojoClass JSONデータを返無JavaBeanのクラス
		 * @param _params リクエスト時の GET パラメータ
		 * @param _listener 応答時に呼ばれるイベントリスナ
		 * @param _nonCache キャッシュしないかどうか
		 */
		public QueuedRequest(boolean _isPostMethod, String _url, Class<T> _pojoClass, HashMap<String,String> _params, OnLoadListener<T> _listener, boolean _nonCache) {
			this.isPostMethod = _isPostMethod;
			this.url = _url;
			this.pojoClass = _pojoClass;
			this.params = _params;
			this.listener = _listener;
			this.type = JsonCacheManager.QueuedRequest.TYPE_NORMAL;
			this.nonCache = _nonCache;
			this.nonToken = false;
		}
		
		/**
		 * QueuedRequest を生成します
		 * 
		 * @param _isPostMethod POSTメソッドかどうか
		 * @param _url リクエストするURL
		 * @param _pojoClass JSONデータを返無JavaBeanのクラス
		 * @param _params リクエスト時の GET パラメータ
		 * @param _listener 応答時に呼ばれるイベントリスナ
		 * @param _nonCache キャッシュしないかどうか
		 * @param _nonToken トークンを使用しないかどうか
		 */
		public QueuedRequest(boolean _isPostMethod, String _url, Class<T> _pojoClass, HashMap<String,String> _params, OnLoadListener<T> _listener, boolean _nonCache, boolean _nonToken) {
			this.isPostMethod = _isPostMethod;
			this.url = _url;
			this.pojoClass = _pojoClass;
			this.params = _params;
			this.listener = _listener;
			this.type = JsonCacheManager.QueuedRequest.TYPE_NORMAL;
			this.nonCache = _nonCache;
			this.nonToken = _nonToken;
		}
	}
	
	/**
	 * onLoad gets the request URL, or the login, logout or unregister URL for those types.
	 * onFailAccess gets status 0 when the failure is not an HTTP error, and its last flag is the
	 * OR of the POST, PUT and LTSV flags.
	 */
	public interface OnLoadListener<T extends BaseCacheModel> {
		public void onLoad(String url, T json);
		public void onFailAccess(String url, String message, int statusCode, boolean isPostOrPutOrLtsv);
	}
	
	/**
	 * Both consumer threads start here, so requests can be enqueued as soon as the instance
	 * exists. baseUrl is stored as the provisional-registration URL used when a token has to be
	 * obtained.
	 */
	private JsonCacheManager(Context context, String baseUrl, String urlTokenRequestAccess, String oAuthClientId, String oAuthClientSecret, String urlAddAsyncLog, String urlLogin, String urlLogout, String urlUnregister) {
		this.mContext = context;
		this.mPrefJson = context.getSharedPreferences(CACHE_FILENAME_STRAGE, Context.MODE_PRIVATE);
		this.mPrefLimit = context.getSharedPreferences(CACHE_FILENAME_LIMIT, Context.MODE_PRIVATE);
		this.mRestfulClient = EverforthRestfulClient.getInstance(context);
		this.mURLRegisterProvisional = baseUrl;
		this.mURLTokenRefresh = urlTokenRequestAccess;
		this.mOAuthClientId = oAuthClientId;
		this.mOAuthClientSecret = oAuthClientSecret;
		this.mURLAddAsyncLog = urlAddAsyncLog;
		// Passes this manager to the logger before the queues are created.
		this.mASyncLogger = ASyncLogger.getInstance(context, this, urlAddAsyncLog);
		this.mURLLogin = urlLogin;
		this.mURLLogout = urlLogout;
		this.mURLUnregister = urlUnregister;
		
		mRequestQueue = new ArrayBlockingQueue<QueuedRequest<?>>(QUEUE_SIZE);
		mRequestSecondQueue = new ArrayBlockingQueue<QueuedRequest<?>>(QUEUE_SIZE);
		isRunning = true;
		mConsumerThread = new Thread(mConsumerTask);
		mConsumerThread.start();
		mSecondConsumerThread = new Thread(mSecondConsumerTask);
		mSecondConsumerThread.start(); 
	}
	
	private JsonCacheManager(Context context, String baseUrl, String urlTokenRequestAccess, String oAuthClientId, String oAuthClientSecret, String urlAddAsyncLog, String urlLogin, String urlLogout) {
		// Delegates with a null unregister URL.
		this(context, baseUrl, urlTokenRequestAccess, oAuthClientId, oAuthClientSecret, urlAddAsyncLog, urlLogin, urlLogout, null);
	}
	
	public static JsonCacheManager getInstance(Context context, String baseUrl, String urlTokenRequestAccess, String oAuthClientId, String oAuthClientSecret, String urlAddAsyncLog, String urlLogin, String urlLogout, String urlunregister) {
		// Only the first call's arguments take effect; later calls return the existing instance
		// and ignore theirs.
		if(null==sInstance) {
			sInstance = new JsonCacheManager(context, baseUrl, urlTokenRequestAccess, oAuthClientId, oAuthClientSecret, urlAddAsyncLog, urlLogin, urlLogout, urlunregister); 
		}
		return sInstance;
	}
	
	public static JsonCacheManager getInstance(Context context, String baseUrl, String urlTokenRequestAccess, String oAuthClientId, String oAuthClientSecret, String urlAddAsyncLog, String urlLogin, String urlLogout) {
		if(null==sInstance) {
			sInstance = new JsonCacheManager(context, baseUrl, urlTokenRequestAccess, oAuthClientId, oAuthClientSecret, urlAddAsyncLog, urlLogin, urlLogout); 
		}
		return sInstance;
	}
	
	/**
	 * 即時実行を行うHTTP POSTを発行します
	 * @param <T> 応答のJSONをマッピングするJavaBeanのクラス
	 * @param url リクエストするURL文字列
	 * @param pojoClass 応答のJSONをマッピングするJavaBeanのClass
	 * @param params リクエストに付加するGETパラメータ
	 * @param listener リクエストの応答時に呼ばれるイベントリスナ
	 */
	public <T extends BaseCacheModel> void requestPost(String url, Class<T> pojoClass, HashMap<String, String> params, OnLoadListener<T> listener) {
		if(null != listener) {	// 発行時にリスナがnullなのはおかしい
			// Second queue with nonCache true, so the reply is neither taken from nor stored in
			// the cache.
			mRequestSecondQueue.add(new QueuedRequest<T>(true, url, pojoClass, params, listener, true));
		}
	}
	
	/**
	 * 非トークンで即時実行を行うHTTP POSTを発行します
	 * @param <T> 応答のJSONをマッピングするJavaBeanのクラス
	 * @param url リクエストするURL文字列
	 * @param pojoClass 応答のJSONをマッピングするJavaBeanのClass
	 * @param params リクエストに付加するGETパラメータ
	 * @param listener リクエストの応答時に呼ばれるイベントリスナ
	 */
	public <T extends BaseCacheModel> void requestPostNonToken(String url, Class<T> pojoClass, HashMap<String, String> params, OnLoadListener<T> listener) {
		if(null != listener) {	// 発行時にリスナがnullなのはおかしい
	        // nonToken is also true, so no token check runs before the POST.
	        mRequestSecondQueue.add(new QueuedRequest<T>(true, url, pojoClass, params, listener, true, true));
		}
	}
	
	/**
	 * 即時実行を行うHTTP PUTを発行します
	 * @param <T> 応答のJSONをマッピングするJavaBeanのクラス
	 * @param url リクエストするURL文字列
	 * @param pojoClass 応答のJSONをマッピングするJavaBeanのClass
	 * @param params リクエストに付加するGETパラメータ
	 * @param listener リクエストの応答時に呼ばれるイベントリスナ
	 */
	public <T extends BaseCacheModel> void requestPut(String url, Class<T> pojoClass, HashMap<String, String> params, OnLoadListener<T> listener) {
		if(null != listener) {	// 発行時にリスナがnullなのはおかしい
			// TYPE_PUT is turned into TYPE_NORMAL with isPutMethod set.
			mRequestSecondQueue.add(new QueuedRequest<T>(QueuedRequest.TYPE_PUT, url, pojoClass, params, listener, true));
		}
	}
	
	/**
	 * 即時実行を行うHTTP POST (LTSV版) を発行します
	 * @param <T> 応答のJSONをマッピングするJavaBeanのクラス
	 * @param url リクエストするURL文字列
	 * @param pojoClass 応答のJSONをマッピングするJavaBeanのClass
	 * @param params リクエストに付加するGETパラメータ
	 * @param listener リクエストの応答時に呼ばれるイベントリスナ
	 */
	public <T extends BaseCacheModel> void requestPostLTSV(String url, Class<T> pojoClass, HashMap<String, String> params, OnLoadListener<T> listener) {
		if(null != listener) {	// 発行時にリスナがnullなのはおかしい
			// TYPE_POSTLTSV is turned into TYPE_NORMAL with isPostLTSVMethod set, routing the call
			// to postLTSV.
			mRequestSecondQueue.add(new QueuedRequest<T>(QueuedRequest.TYPE_POSTLTSV, url, pojoClass, params, listener, true));
		}
	}
	
	/**
	 * 即時実行を行う HTTP POST (ログ送信版) を発行します
	 * @param <T> 応答のJSONをマッピングするJavaBeanのクラス
	 * @param url リクエストするURL文字列
	 * @param pojoClass 応答のJSONをマッピングするJavaBeanのClass
	 * @param params リクエストに付加するパラメータ（logPayload を含むこと）
	 * @param listener リクエストの応答時に呼ばれるイベントリスナ
	 */
	public <T extends BaseCacheModel> void requestPostLog(String url, Class<T> pojoClass, HashMap<String, String> params, OnLoadListener<T> listener) {
		if(null != listener) {	// 発行時にリスナがnullなのはおかしい
			// The log line reads the length of params.get("logPayload") before queuing, so params
			// must be non-null and hold that key, or the call throws and nothing is queued.
			Log.d("EverforthSendLog","JsonCacheManager received log payload - size " + params.get("logPayload").length());
			mRequestSecondQueue.add(new QueuedRequest<T>(QueuedRequest.TYPE_POST_LOG, url, pojoClass, params, listener, true));
		}
	}
	
	/**
	 * ログイン処理（OAuth認証）を実施します
	 * @param <T> 応答のJSONをマッピングするJavaBeanのクラス
	 * @param pojoClass 応答のJSONをマッピングするJavaBeanのClass
	 * @param params リクエストに付加するGETパラメータ
	 * @param listener リクエストの応答時に呼ばれるイベントリスナ
	 */
	public <T extends OAuthResponseModel> void requestLogin(Class<T> pojoClass, HashMap<String, String> params, OnLoadListener<T> listener) {
		if(null != listener) {	// 発行時にリスナがnullなのはおかしい
			// Login runs inside the token branch, after the access token has been checked under
			// the REST client lock.
			mRequestQueue.add(new QueuedRequest<T>(QueuedRequest.TYPE_LOGIN, pojoClass, params, listener));
		}
	}
	
	/**
	 * ログアウト処理を実施します
	 * @param <T> 応答のJSONをマッピングするJavaBeanのクラス
	 * @param pojoClass 応答のJSONをマッピングするJavaBeanのClass
	 * @param listener リクエストの応答時に呼ばれるイベントリスナ
	 */
	public <T extends BaseCacheModel> void requestLogout(Class<T> pojoClass, OnLoadListener<T> listener) {
		requestLogout(pojoClass, listener, false);
	}
	
	/**
	 * ログアウト処理を実施します
	 * @param <T> 応答のJSONをマッピングするJavaBeanのクラス
	 * @param pojoClass 応答のJSONをマッピングするJavaBeanのClass
	 * @param listener リクエストの応答時に呼ばれるイベントリスナ
	 * @param isHighPriRequest 高優先リクエストか否か(デフォルト：低優先)
	 */
	public <T extends BaseCacheModel> void requestLogout(Class<T> pojoClass, OnLoadListener<T> listener, boolean isHighPriRequest) {
		if(null != listener) {	// 発行時にリスナがnullなのはおかしい
			// A high-priority logout goes to the second queue, so it does not wait behind requests
			// already on the first queue.
			if(isHighPriRequest) {
	            mRequestSecondQueue.add(new QueuedRequest<T>(QueuedRequest.TYPE_LOGOUT, pojoClass, null, listener));
			} else {
	            mRequestQueue.add(new QueuedRequest<T>(QueuedRequest.TYPE_LOGOUT, pojoClass, null, listener));
			}
		}
	}

	/**
	 * ユーザの登録解除処理を実施します
	 * @param <T> 応答のJSONをマッピングするJavaBeanのクラス
	 * @param pojoClass 応答のJSONをマッピングするJavaBeanのClass
	 * @param listener リクエストの応答時に呼ばれるイベントリスナ
	 */
	public <T extends BaseCacheModel> void requestUnregister(Class<T> pojoClass, OnLoadListener<T> listener) {
		if(null != listener) {	// 発行時にリスナがnullなのはおかしい
            // On success the consumer clears the whole cache before calling the listener.
            mRequestQueue.add(new QueuedRequest<T>(QueuedRequest.TYPE_UNREGISTER, pojoClass, null, listener));
		}
	}
	
	/**
	 * アソシエーションログ送信要求をキューに積みます（トークンの確認のみ行われます）
	 */
	public <T extends BaseCacheModel> void requestFlashASyncLog() {
        // No listener is attached. The consumer checks the access token and then has ASyncLogger
        // post the collected log.
        mRequestQueue.add(new QueuedRequest<T>(QueuedRequest.TYPE_FLASH_ASYNCLOG, null, null, null));
	}
	
	/**
	 * 可能ならキャッシュを利用し、GETリクエストを実施します
	 * @param <T> 応答のJSONをマッピングするJavaBeanのクラス
	 * @param url リクエストするURL文字列
	 * @param pojoClass 応答のJSONをマッピングするJavaBeanのClass
	 * @param listener リクエストの応答時に呼ばれるイベントリスナ
	 */
	public <T extends BaseCacheModel> void requestGet(String url, Class<T> pojoClass, OnLoadListener<T> listener) {
		// No listener check here; the consumer skips callbacks when the listener is null. This is
		// the only GET path that may be answered from the cache on the first queue.
		mRequestQueue.add(new QueuedRequest<T>(false, url, pojoClass, null, listener));
	}
	
	/**
	 * 常にキャッシュを利用せず、GETリクエストを実施します
	 * @param <T> 応答のJSONをマッピングするJavaBeanのクラス
	 * @param url リクエストするURL文字列
	 * @param pojoClass 応答のJSONをマッピングするJavaBeanのClass
	 * @param listener リクエストの応答時に呼ばれるイベントリスナ
	 */
	public <T extends BaseCacheModel> void requestCachelessGet(String url, Class<T> pojoClass, OnLoadListener<T> listener) {
		if(null != listener) {	// 発行時にリスナがnullなのはおかしい
			// nonCache true: the cache is bypassed, and a still-valid entry for the URL is removed
			// on the way.
			mRequestSecondQueue.add(new QueuedRequest<T>(false, url, pojoClass, null, listener, true));
		}
	}
	
	/**
	 * 即時実行を行うGETリクエストを発行します
	 * @param <T> 応答のJSONをマッピングするJavaBeanのクラス
	 * @param url リクエストするURL文字列
	 * @param pojoClass 応答のJSONをマッピングするJavaBeanのClass
	 * @param listener リクエストの応答時に呼ばれるイベントリスナ
	 */
	public <T extends BaseCacheModel> void requestFastGet(String url, Class<T> pojoClass, OnLoadListener<T> listener) {
		if(null != listener) {	// 発行時にリスナがnullなのはおかしい
			// Uses the cache like requestGet, but runs on the second queue.
			mRequestSecondQueue.add(new QueuedRequest<T>(false, url, pojoClass, null, listener));
		}
	}
	
	/**
	 * キャッシュを利用せず、非トークンのGETリクエストを発行します
	 * @param <T> 応答のJSONをマッピングするJavaBeanのクラス
	 * @param url リクエストするURL文字列
	 * @param pojoClass 応答のJSONをマッピングするJavaBeanのClass
	 * @param listener リクエストの応答時に呼ばれるイベントリスナ
	 */
	public <T extends BaseCacheModel> void requestGetNonToken(String url, Class<T> pojoClass, OnLoadListener<T> listener) {
		// nonCache and nonToken are both true, and the request runs on the first queue.
		mRequestQueue.add(new QueuedRequest<T>(false, url, pojoClass, null, listener, true, true));
	}
	
	/**
	 * 有効期限切れのキャッシュを削除します
	 * @param <T> 応答のJSONをマッピングするJavaBeanのクラス
	 */
	public <T extends BaseCacheModel> void requestCacheClear() {
		// Uses the 5-argument constructor with an empty URL; since nonToken is false, the consumer
		// checks the token first and then removes entries whose expiry is before the moment the
		// request is processed.
		mRequestQueue.add(new QueuedRequest<T>(QueuedRequest.TYPE_CACHECLEAR, "", null, null, null));
	}
	
	/**
	 * リクエストキューをクリアします
	 */
	public void clearQueue() {
		// Only the first queue is emptied; requests waiting on the second queue remain.
		mRequestQueue.clear();
	}
	
	/**
	 * キューをクリアし、実行スレッドを終了します。
	 */
	public void shutdown() {
		// The flag is cleared before the interrupts so that a consumer woken from take does not
		// loop again.
		clearQueue();
		isRunning = false;
		mConsumerThread.interrupt();
		mSecondConsumerThread.interrupt();
	}
	
	/**
	 * Forwards to ASyncLogger.
	 */
	public void addFailoverAsyncLog(String tagHit) {
		mASyncLogger.addFailoverLog(tagHit);
	}
	
	/**
	 * Forwards to ASyncLogger.
	 */
	public void addFailoverAsyncLogWithSyncFlag(String ofString) {
		mASyncLogger.addFailoverLogWithSyncFlag(ofString);
	}
	
	/**
	 * キューのサイズを返します
	 * @return キューに積まれている要素数を返します
	 */
	public int queueSize() {
		// Counts only the first queue.
		return mRequestQueue.size();
	}
	
	/**
	 * 選択したURLのキャッシュを削除します
	 * @param url 削除対象のURL
	 */
	public void clearFor(String url) {
		// Locks on mPrefLimit like every other cache edit, so a concurrent updateCache cannot
		// interleave with the two removals.
		synchronized (mPrefLimit) {
			if( mPrefLimit.contains( url ) ) {
				SharedPreferences.Editor edit;
				edit = mPrefLimit.edit();
				edit.remove( url );
				edit.commit();
				edit = null;
			}
			if( mPrefJson.contains( url ) ) {
				SharedPreferences.Editor edit;
				edit = mPrefJson.edit();
				edit.remove( url );
				edit.commit();
				edit = null;
			}
		}
	}
	
	/**
	 * 引数で指定した文字列で始まる URL のキャッシュを全て削除します
	 * @param urlPrefix 削除対象のURLの前方一致で指定する文字列
	 */
	public void clearStartWith(String urlPrefix) {
		synchronized (mPrefLimit) {
			// 不要なキャッシュからすべて削除
			Map<String, ?> map = mPrefLimit.getAll();
			// Removes matching keys from the expiry file first; the JSON file is then scanned
			// separately, so body entries without an expiry are removed too.
			Iterator<String> ite = map.keySet().iterator();
			SharedPreferences.Editor edit = mPrefLimit.edit();
			while(ite.hasNext()) {
				String key = ite.next();
				if(key.startsWith( urlPrefix )) {
					edit.remove( key );
					Log.d(TAG, "deleted cache: " + key);
				}
			}
			edit.commit();
			
			ite = mPrefJson.getAll().keySet().iterator();
			edit = mPrefJson.edit();
			while(ite.hasNext()) {
				String key = ite.next();
				if(key.startsWith( urlPrefix )) {
					edit.remove( key );
				}
			}
			edit.commit();
		}
	}
	
	/**
	 * クエリストリングを考慮せず、引数で指定した URL と一致する URL のキャッシュを削除します
	 * @param url 削除対象のURLの前方一致で指定する文字列
	 */
	public void clearEndpoint(String url) {
		Uri uri = Uri.parse(url);
		// Keeps only scheme, host and path, dropping port, query and fragment. Because removal is
		// by prefix, keys whose path merely begins with the same text are removed as well.
		String endpoint = uri.getScheme() + "://" + uri.getHost() + uri.getPath();
		Log.d(TAG, "clear endpoint url: " + url + " -> " + endpoint);
		
		clearStartWith(endpoint);
	}
	
	/**
	 * すべてのキャッシュを削除します
	 */
	public void clearAllCache() {
		// Clears both files under the shared cache lock.
		synchronized (mPrefLimit) {
			SharedPreferences.Editor edit = mPrefLimit.edit();
			edit.clear().commit();
			edit = mPrefJson.edit();
			edit.clear().commit();
		}
	}
	
	/**
	 * Counts expiry entries, one for each cached URL.
	 */
	public int countCacheSize() {
		synchronized (mPrefLimit) {
			return mPrefLimit.getAll().size();
		}
	}
	
	/**
	 * 有効期限が引数の日時より前のキャッシュを削除します
	 * @param date キャッシュ削除の基準となる日時
	 */
	public void clearBefore(Date date) {
		long clearTime = date.getTime();
		boolean clear = false;
		synchronized (mPrefLimit) {
			SharedPreferences.Editor editPrefLimit = mPrefLimit.edit();
			SharedPreferences.Editor editPrefJson = mPrefJson.edit();
			Map<String,?> map = mPrefLimit.getAll();
			Iterator<String> ite = map.keySet().iterator();
			while(ite.hasNext()) {
				String url = ite.next();
				// Long.MIN_VALUE marks a missing value. The test is strict: with clearTime 1000 an
				// entry expiring at 999 is removed, while one expiring at 1000 is kept.
				long limit = mPrefLimit.getLong(url, Long.MIN_VALUE);
				if(Long.MIN_VALUE != limit && clearTime > limit) {
					clear = true;
					editPrefLimit.remove(url);
					editPrefJson.remove(url);
					Log.d(TAG, "clear cache: " + url);
				}
			}
			// Both editors are committed only when at least one entry matched.
			if(clear) {
				editPrefLimit.commit();
				editPrefJson.commit();	
			}
		}
	}
	
	/**
	 * Used both for expired entries and for entries whose JSON no longer decodes.
	 */
	private void removeCache(String url){
		synchronized (mPrefLimit) {
			SharedPreferences.Editor edit = mPrefLimit.edit();
			edit.remove(url);
			edit.commit();
			edit = mPrefJson.edit();
			edit.remove(url);
			edit.commit();
			
			Log.d(TAG, "clear cache: " + url);
		}
	}
	
	/**
	 * Writes the body before the expiry, both under the cache lock.
	 */
	private void updateCache(String url, String jsonString, long limit) {
		synchronized (mPrefLimit) {
			SharedPreferences.Editor edit = mPrefJson.edit();
			edit.putString(url, jsonString);
			edit.commit();
			edit = mPrefLimit.edit();
			edit.putLong(url, limit);
			edit.commit();
		}
	}
	
	/**
	 * Processes one request on a consumer thread. The cache path runs first; on a miss it checks
	 * the token unless nonToken is set, and handles login, logout, unregister and log flush there
	 * and returns. Otherwise it handles a cache clear, or performs the HTTP call, posts the
	 * decoded result and may cache it. HTTP errors branch on the status: a 503 may be retried, a
	 * 401 fetches a new token, and every other failure reaches onFailAccess through the Handler.
	 */
	@SuppressWarnings("unchecked")
	private <T extends BaseCacheModel> void accessOnMultiThread(final QueuedRequest<T> request) {
		final String url = request.url;
		final Class<T> pojoClass = request.pojoClass;
		// Long.MIN_VALUE means the URL has no cache entry.
		long limit = mPrefLimit.getLong(url, Long.MIN_VALUE);
		long now = System.currentTimeMillis();
		Log.i(TAG, "now: " + now + ", cache limit: " + limit);
		// A hit needs an expiry strictly in the future and nonCache false: with now 1000, an
		// expiry of 1500 hits while 1000 misses.
		if(limit > now && !request.nonCache) {
			String jsonString = mPrefJson.getString(url, "");
			Log.i(TAG, "cache hit: " + url + ", json string: " + jsonString);
			final T jsonObject;
			try {
				// On a decode failure the entry is removed and the method calls itself; the second
				// pass reads Long.MIN_VALUE and goes to the network, so this recursion happens at
				// most once.
				jsonObject = JSON.decode(jsonString, pojoClass);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				removeCache(url);
				accessOnMultiThread(request);
				return;
			}

			if(null != request.listener) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						request.listener.onLoad(url, jsonObject);
					}
				});
			}
			Log.i(TAG, "add async log: " + url);
			// Cache hits are recorded with the async logger; network fetches are not recorded
			// here.
			mASyncLogger.addCacheHitLog(url);
		} else {
			// キャッシュミスなので中身を削除
			if(Long.MIN_VALUE != limit) {
				// Also reached when nonCache is set, so a still-valid entry for this URL is
				// deleted too.
				Log.i(TAG, "cache timeout: " + url);
				removeCache(url);
			}
			
			try {
				if(!request.nonToken) {
					// Serialises token checks and the special-type calls between the two consumer
					// threads; ordinary HTTP calls run outside this lock.
					synchronized (mRestfulClient) {
						// アクセストークンが使えなければ取得し直す（プロビジョナルユーザの再登録）
						boolean needToUpdatePushToken = mRestfulClient.getAccessTokenByOAuthIfCanNotUseIt(mURLRegisterProvisional, mURLTokenRefresh, mOAuthClientId, mOAuthClientSecret);
						// Called directly on the consumer thread while the REST client lock is
						// held, not through the Handler.
						if (mOnLoginProvisionalUserListener != null && needToUpdatePushToken) {
							mOnLoginProvisionalUserListener.onLogin();
						}
						
						// アソシエーションログ送信要求はトークン確認のみで終了
						if(QueuedRequest.TYPE_FLASH_ASYNCLOG == request.type) {
							Log.i(TAG, "in accessOnMultiThread(), flash async log by TYPE_FLASH_ASYNCLOG");
							// TYPE_FLASH_ASYNCLOG sends the collected log after the token check.
							mASyncLogger.syncFlash(mRestfulClient);
							// The flush request has no listener, so nothing is reported.
							return;
						} else if(QueuedRequest.TYPE_LOGIN == request.type) {
							try {
								// The login result is cast to the request's T, which requestLogin
								// bounds to OAuthResponseModel subclasses.
								final OAuthResponseModel model = mRestfulClient.login(mURLLogin, mOAuthClientId, mOAuthClientSecret, request.params);
								if(null != request.listener) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											request.listener.onLoad(mURLLogin, (T) model);
										}
									});
								}
							} catch (Exception e) {
								Log.e(TAG, e.getMessage(), e);
								if(null != request.listener) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											// Status is 0 because any exception lands here; the
											// flag is false for login, since its constructor sets
											// no method flags.
											request.listener.onFailAccess(mURLLogin, e.getMessage(), 0, request.isPostMethod || request.isPutMethod || request.isPostLTSVMethod);
										}
									});
								}
							}
							return ;
						} else if(QueuedRequest.TYPE_LOGOUT == request.type) {
							try {
								final BaseCacheModel model = mRestfulClient.logout(mURLLogout, mOAuthClientId, mOAuthClientSecret);
								// The cache is cleared only after the logout call returns without
								// throwing.
								clearAllCache();
								
								if(null != request.listener) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											request.listener.onLoad(mURLLogout, (T) model);
										}
									});
								}
							} catch (Exception e) {
								Log.e(TAG, e.getMessage(), e);
								if(null != request.listener) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											request.listener.onFailAccess(mURLLogout, e.getMessage(), 0, request.isPostMethod || request.isPutMethod || request.isPostLTSVMethod);
										}
									});
								}
							}
							return ;
						} else if(QueuedRequest.TYPE_UNREGISTER == request.type) {
							try {
								final BaseCacheModel model = mRestfulClient.unregister(mURLUnregister, mOAuthClientId, mOAuthClientSecret);
								// As with logout, the cache is cleared only after a successful
								// unregister.
								clearAllCache();
								
								if(null != request.listener) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											request.listener.onLoad(mURLUnregister, (T) model);
										}
									});
								}
							} catch (Exception e) {
								Log.e(TAG, e.getMessage(), e);
								if(null != request.listener) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											request.listener.onFailAccess(mURLUnregister, e.getMessage(), 0, request.isPostMethod || request.isPutMethod || request.isPostLTSVMethod);
										}
									});
								}
							}
							return ;
						}
					}
				}
				// キャッシュクリアようのダミーAPIコール
				if(QueuedRequest.TYPE_CACHECLEAR == request.type) {
					clearBefore(new Date(now));
					return;
				}
				
				// キャッシュ不可の場合または有効期限切れ場合は最新のデータを取得し、キャッシュする
				String jsonString = null;
				String lifeLimitString = null;
				// The first matching flag wins; with none set the request is a GET.
				if (request.isPostLTSVMethod) {
					jsonString = mRestfulClient.postLTSV(url, request.params);
				} else if (request.isPostLogMethod) {
					jsonString = mRestfulClient.postLog(url, request.params);
				} else if (request.isPostMethod) {
					jsonString = mRestfulClient.post(url, request.params);
				} else if(request.isPutMethod) {
					jsonString = mRestfulClient.put(url, request.params);
				} else {
					HttpResponseModel response = null;
					if(request.nonToken) {
						response = mRestfulClient.getResponseNonToken(url);
					} else {
						response = mRestfulClient.getResponse(url);
					}
					// Only GET replies provide a life limit from the response; for POST and PUT,
					// lifeLimitString stays null and the decoded model's own value is used.
					jsonString = response.getJsonString();
					lifeLimitString = response.getLifelimit();
					Log.d(TAG, "max-age:"+lifeLimitString);
				}
				Log.d(TAG, "from " + url + ", got new jsonString: " + jsonString);
				// A decode failure falls through to the generic catch and is reported with status
				// 0.
				final T jsonObject = JSON.decode(jsonString, pojoClass);
				Log.d(TAG, "from " + url + ", decoded JSON: " + jsonObject);
				if(null!=lifeLimitString){
					// A life limit taken from the GET response overrides any value decoded from
					// the body.
					jsonObject.setLifelimit(lifeLimitString);
				}
				// The listener is posted before the cache write, so the callback does not wait for
				// the preferences commit.
				if(null != request.listener) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							request.listener.onLoad(url, jsonObject);
						}
					});
				}
				
				String lifelimit = jsonObject.getLifelimit();
				// Stores the raw JSON only when the life limit is neither empty nor "0" and
				// nonCache is false; the expiry comes from getLifeLimitInLong.
				if( !"".equals(lifelimit) && !"0".equals(lifelimit) && !request.nonCache) {
					Log.i(TAG, "caching: " + url);
					limit = jsonObject.getLifeLimitInLong();
					Log.i(TAG, "lifelimit: " + lifelimit + ", in long: " + limit);
					updateCache(url, jsonString, limit);
				}
			} catch (HttpResponseException e) {
				if(e != null) {
					// Retries only while retryCount is non-zero; once it reaches 0 a 503 goes to
					// the last branch and is reported.
					if(request.retryCount != 0 && e.getStatusCode() == 503) {
						String msg = e.getMessage();
						Log.d(TAG, "message : " + msg);
						String jsonBody = null;
						// メッセージ中の "body: " 以降をレスポンスのJSONとして扱う
						if(-1 != msg.indexOf("body: ")) {
							// The text after "body: " in the exception message is taken as the
							// server's JSON reply; without that marker jsonBody stays null.
							int idx = msg.indexOf("body: ");
							jsonBody = msg.substring(idx+"body: ".length());
						}
						Map<String,Object> etcMap = JSON.decode(jsonBody);
						if(null != etcMap) {
							// The server's maintenance_undergoing flag decides whether to report
							// the failure or retry the request.
							Boolean isMaintenance = (Boolean)etcMap.get("maintenance_undergoing");
							if(null != isMaintenance && isMaintenance) {
								// During maintenance only failures whose message mentions
								// /register_provisional are reported; other requests get no
								// callback and are not retried.
								if(msg.indexOf("/register_provisional") != -1) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											if(null != request.listener) {
												request.listener.onFailAccess(url, e.getMessage(), e.getStatusCode(), request.isPostMethod || request.isPutMethod || request.isPostLTSVMethod);
											}
										}
									});
								}
							} else {
								Log.e(TAG, "HttpResponseException(StatusCode 503 retry)", e);
								// The count is decremented before indexing: first retry 5 to 4
								// waits 500 ms, then 1000, 2000, 4000, and the fifth retry (index
								// 0) waits 8000 ms.
								request.retryCount--;
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										// Runs on the Handler thread after the delay and always
										// re-queues on the first queue, whichever queue the
										// request came from.
										mRequestQueue.add(request);
									}
								}, delayMillis[request.retryCount]);
							}
						}
					} else if(e.getStatusCode() == 401) {
						// Errors while fetching the token are only printed; the 401 is still
						// reported below with its status code.
						try {
							// On 401 a new access token is fetched. This request is not re-queued
							// but is reported to its listener.
							mRestfulClient.getNewAccessToken(mURLRegisterProvisional, mOAuthClientId, mOAuthClientSecret);
						} catch (ClientProtocolException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if(null != request.listener) {
									request.listener.onFailAccess(url, e.getMessage(), e.getStatusCode(), request.isPostMethod || request.isPutMethod || request.isPostLTSVMethod);
								}
							}
						});
					} else {
						// Every other HTTP status is reported with its code, including a 503 once
						// its retries are used up.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if(null != request.listener) {
									request.listener.onFailAccess(url, e.getMessage(), e.getStatusCode(), request.isPostMethod || request.isPutMethod || request.isPostLTSVMethod);
								}
							}
						});
					}
				}
			} catch (Exception e) {
				// Covers network, decode and cast failures outside HttpResponseException, all
				// reported with status 0.
				Log.e(TAG, "Exception: " + e.getMessage(), e);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(null != request.listener) {
							request.listener.onFailAccess(url, e.getMessage(), 0, request.isPostMethod || request.isPutMethod || request.isPostLTSVMethod);
						}
					}
				});
			}
		}
	}
	
	/**
	 * プロビジョナル認証(OAuth)成功した時に通知されるリスナ
	 */
	public interface OnLoginProvisionalUserListener {
	    /**
	     * Invoked on a consumer thread when the token check reports that the push token needs
	     * updating.
	     */
	    public void onLogin();
	}
	
	/**
	 * プロビジョナルユーザ（OAuth）登録成功イベントリスナ登録
	 * @param listener 登録するイベントリスナ
	 */
	public void setOnLoginProvisionalUser(OnLoginProvisionalUserListener listener){
	    // Replaces any earlier listener; null turns the notification off.
	    mOnLoginProvisionalUserListener = listener;
	}
	/**
	 * Read by consumer threads during the token check; null means no notification.
	 */
	private OnLoginProvisionalUserListener mOnLoginProvisionalUserListener = null;
}
