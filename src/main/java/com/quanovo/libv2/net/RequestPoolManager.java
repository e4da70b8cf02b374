/*
 * Keeps HTTP requests in a queue stored in SharedPreferences until the server accepts them, and
 * retries one minute later while the network is down or a send fails. addRequest sends at once and
 * only queues the request if that send fails, while addQueue only stores the request and arms the
 * timer. The timer and requestTask post work on one Handler. Each drain step sends the head of the
 * queue, and its success callback removes that entry and starts the next step, so queued requests
 * go out one at a time in insertion order. Per-tag counts in the same preferences answer
 * contains(), and an in-memory map keeps the latest follow flag per id.
 */
package com.quanovo.libv2.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.quanovo.libv2.model.BaseCacheModel;
import com.quanovo.libv2.model.RequestPoolData;
import com.quanovo.libv2.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.arnx.jsonic.JSON;

/**
 * リクエストが成功するまでリクエストを保持します。<br/>
 * [Requires] 以下のmanifiestへの追加が必須です。<br/>
 * android.permission.ACCESS_NETWORK_STATE<br/>
 */
public class RequestPoolManager {

    private static final String TAG = "RequestPoolManager";
    private static final String RPM_PREF_NAME = "requestpoolmanager_pref";
    /**
     * Key under which the queue is stored as a JSON array whose elements are JSON strings of
     * RequestPoolData. Tag counters share this preference file, with the tag text as their key.
     */
    private static final String PREF_REQUEST = "pref_request";

    /**
     * Mode strings stored with each request. Dispatch checks for POSTLTSV, POST and PUT, and sends
     * anything else, including null, as a GET without params.
     */
    public static final String REQUEST_GET = "GET";
    public static final String REQUEST_POST = "POST";
    public static final String REQUEST_PUT = "PUT";
    public static final String REQUEST_POSTLTSV = "POSTLTSV";

    /**
     * Created by the first getInstance call; later calls return it and ignore their context and
     * client.
     */
    private static RequestPoolManager sInstance = null;
    private final ConnectivityManager mCM;
    private final SharedPreferences mPref;
    private final JsonCacheManager mClient;
    /**
     * Shared listener, used only for sends of queued entries from mRequestTask.
     */
    private FailOverOnLoadListener<BaseCacheModel> mListener;
    /**
     * The head entry now being sent. The raw JSON is kept so removeRequestPoolData can find it by
     * exact match, and the decoded form supplies its tag and follow flag on success.
     */
    private String mJsonString;
    private RequestPoolData mRequestPoolData;

    /**
     * True while a drain step is posted or its request is in flight. requestTask posts no other
     * step until a callback, an empty queue or a missing network clears it.
     */
    private volatile boolean mIsRequestTaskEnable;
    /**
     * True while a delayed mTimerTask is pending and should act. Clearing it, as onPause and clear
     * do, makes that run return without draining.
     */
    private boolean mReservedRequestTimer;
    /**
     * 1 * 60 * 1000 = 60000 ms, so retries come one minute apart.
     */
    private static final long FLASH_DELAY_MILLIS = 1 * 60 * 1000;

    // Handler
    private final Handler mHandler = new Handler();

    /**
     * Latest follow flag per id, held only in memory.
     */
    private HashMap<String, Boolean> mIdFollowMap;

    /**
     * mHandler is created with no Looper argument, so both runnables run on the thread that builds
     * the singleton.
     */
    private RequestPoolManager(Context context, JsonCacheManager client) {
        mClient = client;
        mPref = context.getSharedPreferences(RPM_PREF_NAME, Context.MODE_PRIVATE);

        mCM = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        mReservedRequestTimer = false;

        // Success of a queued send applies the follow flag and deletes the entry from storage. It
        // resets the flag before calling requestTask, so the next head is posted at once and the
        // chain runs until the queue is empty.
        mListener = new FailOverOnLoadListener<BaseCacheModel>(null, client) {
            @Override
            public void onLoad(String url, BaseCacheModel model) {
                super.onLoad(url, model);
                Log.d(TAG, "onLoad");
                if (test_mode) {
                    test_mode = false;
                    mIsRequestTaskEnable = false;
                    setRequestTimer();
                } else {
                    if (mRequestPoolData != null) {
                        String id = mRequestPoolData.getId();
                        Boolean follow = mRequestPoolData.getFollow();
                        if (id != null && follow != null) {
                            setFollow(id, follow);
                        }
                    }
                    // Must run before mRequestPoolData is set to null, because
                    // removeRequestPoolData reads that object's tag.
                    removeRequestPoolData(mJsonString);
                    mJsonString = null;
                    mRequestPoolData = null;
                    mIsRequestTaskEnable = false;
                    requestTask();
                }
            }

            @Override
            public void onFailAccess(String url, String message, int httpResponseCode, boolean isPostAccess) {
                super.onFailAccess(url, message, httpResponseCode, isPostAccess);
                Log.d(TAG, "onFailAccess");
                // The failed entry stays at the head. Releasing the flag lets the timer's
                // requestTask post a new step a minute later.
                mIsRequestTaskEnable = false;
                setRequestTimer();
            }
        };

        mIdFollowMap = new HashMap<String, Boolean>();

    }

    public static RequestPoolManager getInstance(Context context, JsonCacheManager client) {
        if (sInstance == null) {
            sInstance = new RequestPoolManager(context, client);
        }
        return sInstance;
    }

    public void addRequest(String url, String requestMode, HashMap<String, String> params) {
        addRequest(url, requestMode, params, null);
    }

    public void addRequest(String url, String requestMode, HashMap<String, String> params, String tag) {
        addRequest(url, requestMode, params, null, null, tag);
    }

    /**
     * id and follow are not sent; they only update the follow map after a successful send.
     */
    public void addRequest(String url, String requestMode, HashMap<String, String> params, String id, Boolean follow, String tag) {
        RequestPoolData requestData = new RequestPoolData();
        requestData.setUrl(url);
        requestData.setRequestMode(requestMode);
        requestData.setParams(params);
        requestData.setTag(tag);
        requestData.setId(id);
        requestData.setFollow(follow);
        addRequest(requestData);
    }

    /**
     * Sends immediately without touching the queue, and a null argument sends nothing. Success
     * applies the follow flag and calls requestTask so older queued requests also drain. Failure
     * stores the request at the tail and arms the timer.
     */
    public void addRequest(final RequestPoolData requestPoolData) {
        FailOverOnLoadListener<BaseCacheModel> listener = new FailOverOnLoadListener<BaseCacheModel>(null, mClient) {
            @Override
            public void onLoad(String url, BaseCacheModel model) {
                super.onLoad(url, model);
                Log.d(TAG, "onLoad");
                if (requestPoolData != null) {
                    String id = requestPoolData.getId();
                    Boolean follow = requestPoolData.getFollow();
                    if (id != null && follow != null) {
                        setFollow(id, follow);
                    }
                }
                requestTask();
            }

            @Override
            public void onFailAccess(String url, String message, int httpResponseCode, boolean isPostAccess) {
                super.onFailAccess(url, message, httpResponseCode, isPostAccess);
                Log.d(TAG, "onFailAccess");
                addQueue(requestPoolData);
                setRequestTimer();
            }
        };
        if (requestPoolData != null) {
            if (REQUEST_POSTLTSV.equals(requestPoolData.getRequestMode())) {
                mClient.requestPostLTSV(requestPoolData.getUrl(), BaseCacheModel.class, requestPoolData.getParams(), listener);
            } else if (REQUEST_POST.equals(requestPoolData.getRequestMode())) {
                mClient.requestPost(requestPoolData.getUrl(), BaseCacheModel.class, requestPoolData.getParams(), listener);
            } else if (REQUEST_PUT.equals(requestPoolData.getRequestMode())) {
                mClient.requestPut(requestPoolData.getUrl(), BaseCacheModel.class, requestPoolData.getParams(), listener);
            } else {// REQUEST_GET
                mClient.requestGet(requestPoolData.getUrl(), BaseCacheModel.class, listener);
            }
        }
    }

    /**
     * Returns the stored flag for id, or stores the given default and returns it, so the first
     * default sticks until setFollow. For example, isFollow("a", true) on an empty map stores
     * true, and a later isFollow("a", false) still returns true. A null id returns false and
     * stores nothing.
     */
    public boolean isFollow(String id, boolean follow) {
        Boolean isFollow = null;
        if (id != null) {
            synchronized (mIdFollowMap) {
                isFollow = mIdFollowMap.get(id);
                if (isFollow == null) {
                    isFollow = follow;
                    mIdFollowMap.put(id, isFollow);
                }
            }
        }
        if (isFollow == null) {
            isFollow = false;
        }
        return isFollow;
    }

    public void setFollow(String id, boolean follow) {

        // A null id is ignored.
        if (id != null) {
            synchronized (mIdFollowMap) {
                mIdFollowMap.put(id, follow);
            }
        }

    }

    public void addRquestFollow(String url, String id, String requestMode, boolean follow) {
        addRquestFollow(url, id, requestMode, (String) null, follow, null);
    }

    public void addRquestFollow(String url, String id, String requestMode, String param, boolean follow) {
        addRquestFollow(url, id, requestMode, param, follow, null);
    }

    public void addRquestFollow(String url, String id, String requestMode, boolean follow, String tag) {
        addRquestFollow(url, id, requestMode, (String) null, follow, tag);
    }

    /**
     * Builds single-entry params that map the param name to follow as text, e.g. param "state"
     * with follow true gives {"state":"true"}. A null param sends no params.
     */
    public void addRquestFollow(String url, String id, String requestMode, String param, boolean follow, String tag) {
        HashMap<String, String> params = null;
        if (param != null) {
            params = new HashMap<String, String>();
            params.put(param, String.valueOf(follow));
        }
        addRquestFollow(url, id, requestMode, params, follow, tag);
    }

    public void addRquestFollow(String url, String id, String requestMode, HashMap<String, String> params, boolean follow) {
        addRquestFollow(url, id, requestMode, params, follow, null);
    }

    public void addRquestFollow(String url, String id, String requestMode, HashMap<String, String> params, boolean follow, String tag) {

        // Updating the map before sending makes isFollow reflect the requested state at once. The
        // URL is url with id appended, e.g. url ending "/follow/" and id "42" give
        // ".../follow/42".
        setFollow(id, follow);
        addRequest(url + id, requestMode, params, id, follow, tag);

    }

    /**
     * リクエストキューに溜め込むだけのメソッドです。 setRequestTimerで決められた時間でバックグランド処理を行います。
     *
     * @param url
     * @param requestMode
     * @param params
     */
    public void addQueue(String url, String requestMode, HashMap<String, String> params) {
        addQueue(url, requestMode, params, null);
    }

    /**
     * リクエストキューに溜め込むだけのメソッドです。 setRequestTimerで決められた時間でバックグランド処理を行います。
     *
     * @param url
     * @param requestMode
     * @param params
     * @param tag
     */
    public void addQueue(String url, String requestMode, HashMap<String, String> params, String tag) {
        RequestPoolData requestData = new RequestPoolData();
        requestData.setUrl(url);
        requestData.setRequestMode(requestMode);
        requestData.setParams(params);
        requestData.setTag(tag);
        addQueue(requestData);
    }

    public void addQueue(RequestPoolData requestPoolData) {
        // Stores the request and arms the timer but does not send now, even when online.
        addRequestPoolData(requestPoolData);
        setRequestTimer();
    }

    /**
     * タイマーを起動します。
     */
    private void setRequestTimer() {
        // Locking on mTimerTask pairs with its run, so the check and set of the flag happen
        // together and a pending timer is never posted twice.
        synchronized (mTimerTask) {
            if (!mReservedRequestTimer) {
                Log.d(TAG, "start timer");
                mReservedRequestTimer = true;
                mHandler.postDelayed(mTimerTask, FLASH_DELAY_MILLIS);
            }
        }
    }

    private final Runnable mTimerTask = new Runnable() {

        @Override
        public void run() {

            synchronized (mTimerTask) {
                Log.d(TAG, "end timer");
                // A run after onPause or clear finds the flag false and does nothing.
                if (!mReservedRequestTimer) {
                    return;
                }
                mReservedRequestTimer = false;
            }

            // Called outside the timer lock. requestTask has its own guard.
            requestTask();
        }
    };

    /**
     * リクエストを順次呼び出します。
     */
    private void requestTask() {
        synchronized (mRequestTask) {
            // Only one drain step is posted at a time.
            if (!mIsRequestTaskEnable) {
                mIsRequestTaskEnable = true;
                mHandler.post(mRequestTask);
            }
        }
    }

    private final Runnable mRequestTask = new Runnable() {

        @Override
        public void run() {

            NetworkInfo nInfo = mCM.getActiveNetworkInfo();
            // When offline, releases the flag and tries again in a minute, leaving the queue as it
            // is.
            if ((nInfo == null) || !nInfo.isConnected()) {
                mIsRequestTaskEnable = false;
                setRequestTimer();
                return;
            }

            RequestPoolData requestData;
            requestData = getRequestPoolData();
            if (requestData != null) {
                if (REQUEST_POSTLTSV.equals(requestData.getRequestMode())) {
                    mClient.requestPostLTSV(requestData.getUrl(), BaseCacheModel.class, requestData.getParams(), mListener);
                } else if (REQUEST_POST.equals(requestData.getRequestMode())) {
                    mClient.requestPost(requestData.getUrl(), BaseCacheModel.class, requestData.getParams(), mListener);
                } else if (REQUEST_PUT.equals(requestData.getRequestMode())) {
                    mClient.requestPut(requestData.getUrl(), BaseCacheModel.class, requestData.getParams(), mListener);
                } else {// REQUEST_GET
                    mClient.requestGet(requestData.getUrl(), BaseCacheModel.class, mListener);
                }
            } else {
                // The queue is empty, so the flag is released and the next requestTask can start a
                // new drain.
                mIsRequestTaskEnable = false;
            }

        }
    };

    /**
     * Appends the encoded request to the stored list. If the request has a tag, the tag count
     * rises in the same commit; two queued "like" requests give a "like" count of 2.
     */
    private void addRequestPoolData(RequestPoolData requestPoolData) {
        synchronized (mPref) {
            String jsonString = JSON.encode(requestPoolData);
            @SuppressWarnings("unchecked")
            ArrayList<String> jsons = null;
            try {
                String datas = mPref.getString(PREF_REQUEST, "");
                jsons = (ArrayList<String>) JSON.decode(datas);
            } catch (Exception e) {

            }
            // If the stored text fails to decode, the list starts empty and this commit overwrites
            // the old entries.
            if (jsons == null) {
                jsons = new ArrayList<String>();
            }
            jsons.add(jsonString);
            String data = JSON.encode(jsons);
            SharedPreferences.Editor editor = mPref.edit();
            editor.putString(PREF_REQUEST, data);
            String tag = requestPoolData.getTag();
            if (tag != null) {
                int count = mPref.getInt(tag, 0);
                count++;
                editor.putInt(tag, count);
            }
            editor.commit();
        }
    }

    /**
     * Returns the head without removing it, and sets mJsonString and mRequestPoolData as a side
     * effect. Heads that fail to decode are dropped and committed one by one, and the loop moves
     * on to the next. Returns null when the list is empty or unreadable.
     */
    private RequestPoolData getRequestPoolData() {
        mJsonString = null;
        mRequestPoolData = null;
        synchronized (mPref) {
            @SuppressWarnings("unchecked")
            ArrayList<String> jsons = null;
            try {
                String datas = mPref.getString(PREF_REQUEST, "");
                jsons = (ArrayList<String>) JSON.decode(datas);
            } catch (Exception e) {

            }
            if (jsons != null) {
                boolean breakFlg = false;
                while (!breakFlg && jsons.size() > 0) {
                    mJsonString = jsons.get(0);
                    Log.d(TAG, "length:" + jsons.size() + " json:" + mJsonString);
                    try {
                        mRequestPoolData = JSON.decode(mJsonString, RequestPoolData.class);
                        breakFlg = true;
                    } catch (Exception e) {
                        SharedPreferences.Editor edit = mPref.edit();
                        jsons.remove(0);
                        String work = JSON.encode(jsons);
                        edit.putString(PREF_REQUEST, work);
                        edit.commit();
                        mJsonString = null;
                        mRequestPoolData = null;
                        Log.d(TAG, e.getMessage());
                    }
                }
            }
        }
        return mRequestPoolData;
    }

    /**
     * Removes the first stored entry equal to jsonString; if none matches, nothing changes. It
     * lowers the tag count of mRequestPoolData, never below zero, so that field must still hold
     * the sent entry; a count of 2 becomes 1.
     */
    private void removeRequestPoolData(String jsonString) {
        synchronized (mPref) {
            String data = mPref.getString(PREF_REQUEST, "");
            @SuppressWarnings("unchecked")
            ArrayList<String> jsons = null;
            try {
                jsons = (ArrayList<String>) JSON.decode(data);
            } catch (Exception e) {

            }
            if ((jsons != null) && (jsons.size() > 0)) {
                int index = jsons.indexOf(jsonString);
                if (index < 0) {
                    return;
                }
                jsons.remove(index);
                SharedPreferences.Editor editor = mPref.edit();
                data = JSON.encode(jsons);
                editor.putString(PREF_REQUEST, data);
                String tag = mRequestPoolData.getTag();
                if (tag != null) {
                    int count = mPref.getInt(tag, 0);
                    if (count > 0) {
                        count--;
                    }
                    editor.putInt(tag, count);
                }
                editor.commit();
            } else {
                // An empty or unreadable list clears the whole preference file, including every
                // tag counter.
                SharedPreferences.Editor edit = mPref.edit();
                edit.clear();
                edit.commit();
            }
        }
    }

    /**
     * リクエストが溜まっているか調べます
     *
     * @return
     */
    public boolean isPooled() {
        // Goes through getRequestPoolData, so it also replaces the current entry fields and drops
        // entries that fail to decode.
        return getRequestPoolData() != null;
    }

    /**
     * リクエストを全削除します。
     */
    public void clear() {
        // Disarms any pending timer run, then empties the stored queue, all tag counters and the
        // follow map.
        mReservedRequestTimer = false;
        synchronized (mPref) {
            SharedPreferences.Editor edit = mPref.edit();
            edit.clear();
            edit.putString(PREF_REQUEST, "");
            edit.commit();
            if (mIdFollowMap != null) {
                mIdFollowMap.clear();
            }
        }
    }

    /**
     * リクエストを含んでいるか
     *
     * @param tag
     * @return
     */
    public boolean contains(String tag) {
        // The count is kept by addRequestPoolData and removeRequestPoolData, so it is positive
        // while at least one stored request carries this tag.
        return mPref.getInt(tag, 0) > 0;

    }

    /**
     * When set, a successful queued send leaves the entry in place and only reschedules, so the
     * same head is sent again a minute later.
     */
    private boolean test_mode = false;

    public void onResume() {
        // Arms the timer so queued requests are retried one minute after resume.
        setRequestTimer();
    }

    public void onPause() {
        // Only clears the flag. The pending callback stays posted and returns early when it runs.
        mReservedRequestTimer = false;
    }
}
