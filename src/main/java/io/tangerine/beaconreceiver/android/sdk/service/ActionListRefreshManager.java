/*
 * Schedules a one-shot timer that refreshes the action list after a delay fetched from the server.
 * schedule() asks the server for the interval, retrying once after forcing a token refresh if the
 * server rejects the token. It replaces any value under fifteen seconds with six hundred, cancels
 * any pending timer and queues a single RefreshTask. requestStop() and setAutoRefresh(false)
 * cancel the pending timer, while setAutoRefresh(true) runs schedule() on a new thread. The
 * manager's own monitor guards mTimer, mStopRequested and mAutoRefresh.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

import android.util.Log;

import io.tangerine.beaconreceiver.android.sdk.response.GetActionListRefreshIntervalAppResponse;
import io.tangerine.beaconreceiver.android.sdk.response.StatusCode;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

class ActionListRefreshManager {

    /**
     * Passed to mService.isLoggable, which decides for each level whether a message from this
     * class is written.
     */
    public static final String TAG = "Tangerine.ActionListRefreshManager";

    /**
     * Lower bound in seconds; schedule() replaces any shorter interval with DEFAULT_INTERVAL.
     */
    private static final int MINIMUM_INTERVAL = 15;
    /**
     * Interval in seconds (ten minutes) that schedule() uses until the server supplies a value.
     */
    private static final int INITIAL_INTERVAL = 600;
    private static final int DEFAULT_INTERVAL = INITIAL_INTERVAL;

    private final BeaconReceiverService mService;
    /**
     * In seconds. A successful fetch overwrites it, and a too-short value is reset to
     * DEFAULT_INTERVAL, so a later failed fetch reuses the last accepted value.
     */
    private int mRefreshInterval = INITIAL_INTERVAL;
    /**
     * Non-null only while a refresh is pending; it is created, cancelled and cleared only under
     * the manager's lock.
     */
    private Timer mTimer;
    /**
     * Once set, any RefreshTask returns without refreshing; nothing in this class clears it.
     */
    private boolean mStopRequested;
    private boolean mAutoRefresh = true;

    ActionListRefreshManager(BeaconReceiverService service) {
        mService = service;
    }

    /**
     * Sends the server request on the calling thread, so it blocks until the fetch and any retry
     * finish.
     */
    void schedule() {
        boolean gotIntervalFromServer = fetchRefreshInterval();
        int interval = gotIntervalFromServer ? mRefreshInterval : mRefreshInterval;
        // Example: the server returns 10, which is below 15, so the delay becomes 600 seconds and
        // 600 is also stored for later calls.
        if (interval < MINIMUM_INTERVAL) {
            if (mService.isLoggable(TAG, Log.WARN)) {
                String message = String.format(
                        "The interval (%d seconds) is too short, " +
                                "so the default value (%d seconds) is used.",
                        interval,
                        DEFAULT_INTERVAL);
                Log.w(TAG, message);
            }
            interval = DEFAULT_INTERVAL;
            mRefreshInterval = DEFAULT_INTERVAL;
        }
        if (mService.isLoggable(TAG, Log.DEBUG)) {
            final String format =
                    "Scheduling a task to refresh the action list with %d seconds delay.";
            Log.d(TAG, String.format(format, interval));
        }
        // Cancelling first leaves at most one pending refresh; interval * 1000 converts seconds to
        // milliseconds, so 600 becomes 600000.
        synchronized (this) {
            cancel();
            mTimer = new Timer(false);
            mTimer.schedule(new RefreshTask(), interval * 1000);
        }
    }

    /**
     * The server request in schedule() must not run on the caller's thread, so a new thread does
     * it.
     */
    private void scheduleInBackground() {
        new Thread() {
            @Override
            public void run() {
                schedule();
            }
        }.start();
    }

    /**
     * Callers hold the manager's lock. Timer.cancel drops pending tasks and ends the timer thread,
     * and nulling the field lets the next schedule() create a new Timer.
     */
    private void cancel() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * The flag also stops a RefreshTask that a later schedule() call queues, because schedule()
     * does not check it.
     */
    void requestStop() {
        synchronized (this) {
            mStopRequested = true;
            cancel();
        }
    }

    /**
     * Returns true and stores the server value only when the response status is OK; on false,
     * mRefreshInterval keeps its previous value.
     */
    private boolean fetchRefreshInterval() {
        GetActionListRefreshIntervalAppResponse res = fetchRefreshIntervalWithRetry();
        if (res == null) {
            return false;
        } else {
            mRefreshInterval = res.getIntervalTime();
            final String message =
                    "Fetched the refresh interval from the server. The value is %d.";
            if (mService.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, String.format(message, mRefreshInterval));
            }
            return true;
        }
    }

    /**
     * Refreshes the token if needed and sends one request; on INVALID_ACCESS_TOKEN it forces a
     * refresh and retries once. A missing token, a null response or a status other than OK yields
     * null.
     */
    private GetActionListRefreshIntervalAppResponse fetchRefreshIntervalWithRetry() {
        String token = getAccessToken(false);
        if (token == null) {
            return null;
        }

        GetActionListRefreshIntervalAppResponse res = fetchRefreshInterval(token);
        if (res == null) {
            return null;
        }

        StatusCode sc = StatusCode.getByCode(res.getStatus());
        if (sc == StatusCode.INVALID_ACCESS_TOKEN) {
            token = getAccessToken(true);
            if (token == null) {
                return null;
            } else {
                res = fetchRefreshInterval(token);
            }
            if (res == null) {
                return null;
            }
            sc = StatusCode.getByCode(res.getStatus());
        }

        if (sc != StatusCode.OK) {
            final String message =
                    "Failed to get the refresh interval of action list from the server. " +
                            "[%s] %s";
            if (mService.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, String.format(message, res.getStatus(), res.getStatusMessage()));
            }
            return null;
        } else {
            return res;
        }
    }

    /**
     * Returns null when the token manager reports a failed refresh; otherwise returns its current
     * token.
     */
    private String getAccessToken(boolean forceRefresh) {
        boolean refreshed = mService.getAccessTokenManager().refresh(forceRefresh);
        if (!refreshed) {
            if (mService.isLoggable(TAG, Log.ERROR)) {
                final String message =
                        "Failed to get the refresh interval of action list due to " +
                                "failure of refreshing the access token.";
                Log.e(TAG, message);
            }
            return null;
        } else {
            return mService.getAccessTokenManager().getAccessToken();
        }
    }

    /**
     * Returns null when the network is down or the request throws IOException; otherwise returns
     * the response whatever its status.
     */
    private GetActionListRefreshIntervalAppResponse fetchRefreshInterval(String accessToken) {
        GetActionListRefreshIntervalAppResponse res = null;

        if (!Net.isConnected(mService)) {
            String message =
                    "Cannot fetch the value of refresh interval because the network is not connected.";
            if (mService.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, message);
            }
        } else {
            try {
                res = mService.getServerApi().getActionListRefreshIntervalApp(accessToken);
            } catch (IOException e) {
                if (mService.isLoggable(TAG, Log.ERROR)) {
                    final String message =
                            "Failed to get the refresh interval of action list from the server.";
                    Log.e(TAG, message, e);
                }
            }
        }

        return res;
    }

    /**
     * Read under the lock so a value set on another thread is seen.
     */
    boolean isAutoRefresh() {
        synchronized (this) {
            return mAutoRefresh;
        }
    }

    /**
     * The early return means repeating the same value starts no extra thread and cancels nothing.
     */
    void setAutoRefresh(boolean auto) {
        synchronized (this) {
            if (mAutoRefresh == auto) {
                return;
            }
            mAutoRefresh = auto;
        }
        // Scheduling runs outside the lock, because schedule() makes a server request and then
        // takes the lock itself.
        if (auto) {
            scheduleInBackground();
        } else {
            synchronized (this) {
                cancel();
            }
        }
    }

    //////////////////////////////////////////////////
    //
    // Inner class
    //
    /////////////////////////////

    private class RefreshTask extends TimerTask {

        @Override
        public void run() {
            // Checked under the same lock that requestStop() uses to set the flag.
            synchronized (ActionListRefreshManager.this) {
                if (mStopRequested) {
                    return;
                }
            }
            if (mService.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Refreshing the action list.");
            }
            // Runs on the Timer's own thread.
            mService.getActionListManager().refresh();
        }
    }
}
