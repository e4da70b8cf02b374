/*
 * Keeps a running list of URLs, from cache hits and failovers, as one CRLF-joined string in
 * private SharedPreferences, and sends that list in a single POST from syncFlash. The first add
 * arms a single 10-minute timer. When it fires, it raises the sync-needed flag and, if the
 * JsonCacheManager queue is empty, asks that manager to flush. Every read-modify-write of the
 * stored string locks on mPref, so adds and a flush never interleave. A failed flush writes the
 * old string back, so no entries are lost.
 */
package com.quanovo.libv2.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.quanovo.libv2.model.BaseCacheModel;
import com.quanovo.libv2.util.Log;

import java.util.HashMap;

import net.arnx.jsonic.JSON;

public class ASyncLogger {

    private static final String TAG = "ASyncLogger";

    /**
     * 10 * 60 * 1000 = 600000 ms between the first add and the timer firing.
     */
    private static final long FLASH_DELAY_MILLIS = 10 * 60 * 1000; // 10 min
    private static final String crlf = "\r\n";

    private static final String PREF_LOG = "pref_log";

    private static final String ASYNCLOG_PREF_NAME = "asynclog_pref";

    private static ASyncLogger sInstance = null;

    private final SharedPreferences mPref;
    private final JsonCacheManager mClient;
    private final String mEndPointUrl;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the singleton, so
     * mTimerTask runs on that thread; building it on a thread without a Looper throws.
     */
    private final Handler mHandler = new Handler();

    /**
     * Volatile because other threads poll it through isNeedingSyncAccess. Only syncFlash clears
     * it: when the stored log is empty, or after the server reports success.
     */
    private volatile boolean mIsNeedingSyncAccess;

    /**
     * True while mTimerTask is posted and not yet run, so repeated adds never queue a second
     * timer. The timer clears it when it runs, and a successful syncFlash clears it when it
     * cancels the timer.
     */
    private boolean mReservedFlashTimer;

    private final Runnable mTimerTask = new Runnable() {
        public void run() {
            mIsNeedingSyncAccess = true;
            mReservedFlashTimer = false;
            // When the queue is not empty, only the flag is raised and no flush is requested here.
            if (mClient.queueSize() == 0) {
                mClient.requestFlashASyncLog();
            }
        }
    };

    private ASyncLogger(Context context, JsonCacheManager client, String endPointUrl) {
        mClient = client;
        mPref = context.getSharedPreferences(ASYNCLOG_PREF_NAME, Context.MODE_PRIVATE);
        mEndPointUrl = endPointUrl;
        mIsNeedingSyncAccess = false;
        mReservedFlashTimer = false;
    }

    /**
     * Only the first call's context, client and endpoint are used; later calls return that same
     * instance and ignore their arguments. The null check is not synchronized.
     */
    public static ASyncLogger getInstance(Context context, JsonCacheManager client,
            String endPointUrl) {
        if (sInstance == null) {
            sInstance = new ASyncLogger(context, client, endPointUrl);
        }
        return sInstance;
    }

    public void addCacheHitLog(String url) {
        synchronized (mPref) {
            String log = mPref.getString(PREF_LOG, "");
            Log.d(TAG, "Cache hit url: " + url + ", log: " + log);
            SharedPreferences.Editor e = mPref.edit();
            // Each entry is prefixed with CRLF, so the string starts with one: an empty log plus
            // "a" gives "\r\na", then adding "b" gives "\r\na\r\nb".
            String addedLog = log + crlf + url;
            Log.d(TAG, "addedLog: " + addedLog);
            e.putString(PREF_LOG, addedLog);
            e.commit();
        }
        setFlashTimer();
    }

    public void addFailoverLog(String url) {
        synchronized (mPref) {
            String log = mPref.getString(PREF_LOG, "");
            Log.d(TAG, "Failback url: " + url + ", log: " + log);
            SharedPreferences.Editor e = mPref.edit();
            String addedLog = log + crlf + url;
            Log.d(TAG, "addedLog: " + addedLog);
            e.putString(PREF_LOG, addedLog);
            e.commit();
        }
        setFlashTimer();
    }

    public void addFailoverLogWithSyncFlag(String url) {
        addFailoverLog(url);
        // The flag is raised after the URL is stored, so a caller that sees it set will also find
        // the entry.
        mIsNeedingSyncAccess = true;
    }

    public boolean isNeedingSyncAccess() {
        return mIsNeedingSyncAccess;
    }

    /**
     * Reads without the mPref lock, so it can return "" while a flush is in progress.
     */
    public String getLog() {
        return mPref.getString(PREF_LOG, "");
    }

    public void syncFlash(EverforthRestfulClient client) {
        // The lock is held across the network post, so add calls block until it returns. This is
        // why writing the earlier snapshot back on failure cannot drop URLs added in the meantime.
        synchronized (mPref) {
            String log = mPref.getString(PREF_LOG, "");
            if ("".equals(log)) {
                mIsNeedingSyncAccess = false;
            } else {
                SharedPreferences.Editor e = mPref.edit();
                e.putString(PREF_LOG, "");
                e.commit();

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("urls", log);

                try {
                    String resultString = client.post(mEndPointUrl, params);
                    BaseCacheModel model = JSON.decode(resultString, BaseCacheModel.class);
                    // A null or unsuccessful decoded response goes to the same catch as a network
                    // error, which restores the log.
                    if ((model == null) || !model.isSuccess()) {
                        throw new Exception("fail access on syncFlash()");
                    }
                    mIsNeedingSyncAccess = false;
                    // The pending timer is cancelled because everything it would have flushed has
                    // just been sent.
                    if (mReservedFlashTimer)
                    {
                        mHandler.removeCallbacks(mTimerTask);
                        mReservedFlashTimer = false;
                    }
                } catch (Exception err) {
                    Log.e(TAG, err.getMessage(), err);
                    // 前に読み込んだlogを登録し直す
                    e.putString(PREF_LOG, log);
                    e.commit();
                }
            }
        }
    }

    /**
     * Runs after the mPref lock is released; mReservedFlashTimer itself is read and written
     * without any lock.
     */
    private void setFlashTimer() {
        if (!mReservedFlashTimer) {
            mReservedFlashTimer = true;
            mHandler.postDelayed(mTimerTask, FLASH_DELAY_MILLIS);
        }
    }
}
