package io.tangerine.beaconreceiver.android.sdk.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Bound-only service: start() binds with BIND_AUTO_CREATE, which creates it on demand, and
 * onUnbind stops scanning and drops listeners once every client is gone.
 */
public class BeaconReceiverService extends Service {

    /**
     * Also a key in mLogLevels, so renaming the class changes which threshold applies to this tag.
     */
    private static final String TAG = "Tangerine." + BeaconReceiverService.class.getSimpleName();

    private Map<String, Integer> mLogLevels;

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Changed only inside synchronized(this) blocks; RestartScannerTask checks it under the same
     * lock before touching the adapter.
     */
    private boolean mScanning;

    /**
     * Delay in milliseconds before each restart. The task schedules itself again after each run,
     * so runs are about 1000 ms apart plus the time of each stop/start pair.
     */
    private static final long RESTART_SCANNER_PERIOD = 1000;

    /**
     * Non-daemon timer. cancel() in onDestroy ends its thread, and a java.util.Timer cannot
     * schedule anything after cancel.
     */
    private Timer mRestartScannerTimer;

    /**
     * The most recently scheduled restart task; scheduling a new one cancels it.
     */
    private RestartScannerTask mRestartScannerTask;

    private boolean mRestartScannerPeriodically;

    private BluetoothAdapter.LeScanCallback mLeScanCallback;

    private ServiceTask mServiceTask;

    private ActionListRefreshManager mActionListRefreshManager;

    private io.tangerine.beaconreceiver.android.sdk.AppSDKApi mServerApi;

    private List<BeaconReceiverServiceListener> mListeners;

    private CredentialsManager mCredentialsManager;

    private AccessTokenManager mAccessTokenManager;

    private ActionListManager mActionListManager;

    /**
     * Order matters. Log levels come first so isLoggable uses the map while the adapter is
     * fetched. mServiceTask is given this service, so it starts last, after every field is
     * assigned.
     */
    @Override
    public void onCreate() {
        //
        // Initialize log levels.
        //
        mLogLevels = getLogLevels();

        //
        // Get Bluetooth adapter for scanning.
        //
        mBluetoothAdapter = getBluetoothAdapter();

        //
        // Create a callback for use in Bluetooth scanning.
        //
        mLeScanCallback = new ScanCallback(this);

        //
        // Create a list of event listeners.
        //
        mListeners = new ArrayList<BeaconReceiverServiceListener>();

        //
        // Create manager instances.
        //
        mCredentialsManager   = new CredentialsManager();
        mAccessTokenManager   = new AccessTokenManager(this);
        mActionListManager = new ActionListManager(this);

        //
        // Create the managing thread of Beacon Action list.
        //
        mActionListRefreshManager = new ActionListRefreshManager(this);

        //
        // Create a managing thread for service logic.
        //
        mServiceTask = new ServiceTask(this);

        //
        // Create an interface to Server API.
        //
        mServerApi = new io.tangerine.beaconreceiver.android.sdk.AppSDKApi();

        //
        // Create a timer for scanner restart.
        //
        mRestartScannerTimer = new Timer(false);

        //
        // Auto-restart is enabled by default.
        //
        mRestartScannerPeriodically = true;

        //
        // Start the managing thread of service logic.
        //
        mServiceTask.start();
    }

    /**
     * Scanning is stopped first so mScanning is false before the other threads are told to stop; a
     * RestartScannerTask that runs afterwards sees this and skips the adapter.
     */
    @Override
    public void onDestroy() {
        //
        // Stop Bluetooth scanning because the service is destroyed.
        //
        stopScanningIfDoing();

        //
        // Request the managing thread to stop.
        //
        mServiceTask.requestStop();

        //
        // Stop the timer.
        //
        mRestartScannerTimer.cancel();

        //
        // Request to stop the managing thread of Beacon Action list.
        //
        mActionListRefreshManager.requestStop();
    }

    /**
     * Initialize log levels.
     */
    private Map<String, Integer> getLogLevels()
    {
        // Only tags put here can be changed later by setLogLevel; each starts at Log.WARN.
        Map<String, Integer> logLevels = new HashMap<String, Integer>();

        logLevels.put("Tangerine." + AccessTokenManager.class.getSimpleName(),        Log.WARN);
        logLevels.put("Tangerine." + ActionListManager.class.getSimpleName(),        Log.WARN);
        logLevels.put("Tangerine." + ActionListRefreshManager.class.getSimpleName(), Log.WARN);
        logLevels.put("Tangerine." + BeaconReceiverServiceApi.class.getSimpleName(), Log.WARN);
        logLevels.put("Tangerine." + BeaconReceiverService.class.getSimpleName(),    Log.WARN);
        logLevels.put("Tangerine." + ScanCallback.class.getSimpleName(),              Log.WARN);
        logLevels.put("Tangerine." + ServiceTask.class.getSimpleName(),             Log.WARN);

        return logLevels;
    }

    /**
     * Check whether the specified log level is loggable or not.
     */
    boolean isLoggable(String tag, int level)
    {
        // Until onCreate fills the map, every level counts as loggable.
        if (mLogLevels == null)
        {
            // Return "true" because Log.isLogable() does so.
            return true;
        }

        Integer value = mLogLevels.get(tag);

        if (value == null)
        {
            // Return "true" because Log.isLogable() does so.
            return true;
        }

        // A message is logged when its priority is at least the tag's threshold. With Log.WARN (5)
        // set, Log.DEBUG (3) is dropped and Log.ERROR (6) passes.
        return (value.intValue() <= level);
    }

    /**
     * Get the current log level of the specified tag.
     */
    int getLogLevel(String tag)
    {
        // 0 is returned for a null or unknown tag. It is below every android.util.Log priority
        // constant.
        if (tag == null)
        {
            return 0;
        }

        Integer value = mLogLevels.get(tag);

        if (value == null)
        {
            return 0;
        }

        return value.intValue();
    }

    /**
     * Set log level to the specified tag.
     */
    boolean setLogLevel(String tag, int level)
    {
        if (tag == null)
        {
            return false;
        }

        // Unknown tags are rejected rather than added, so the map keeps exactly the tags from
        // getLogLevels.
        if (false == mLogLevels.containsKey(tag))
        {
            return false;
        }

        mLogLevels.put(tag, level);

        return true;
    }

    /**
     * Get a Bluetooth adapter to use Bluetooth scanning.
     */
    private BluetoothAdapter getBluetoothAdapter()
    {
        //
        // Get a Bluetooth manager.
        //
        BluetoothManager manager = getBluetoothManager();
        // A null result is stored in mBluetoothAdapter. startScanning then reports the failure to
        // listeners instead of throwing.
        if (manager == null)
        {
            if (isLoggable(TAG, Log.ERROR))
            {
                Log.e(TAG, "Bluetooth manager is not available.");
            }

            return null;
        }

        //
        // Get a Bluetooth adapter.
        //
        BluetoothAdapter adapter = manager.getAdapter();
        if (adapter == null)
        {
            if (isLoggable(TAG, Log.ERROR))
            {
                Log.e(TAG, "Bluetooth adapter is not available.");
            }

            return null;
        }

        return adapter;
    }

    /**
     * Get a Bluetooth manager.
     */
    private BluetoothManager getBluetoothManager()
    {
        return (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Each bind creates a new ApiImpl over this service. BeaconReceiverServiceConnection casts the
     * returned binder directly, so the client must run in the same process.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        //
        // Create an implementation of BeaconReceiverServiceApi.
        //
        final ApiImpl api = new ApiImpl(this);

        //
        // Create a binder which implements IBinder interface for
        // communication between BeaconReceiverService and Activity.
        //
        IBinder binder = new ServiceBinder(api);

        return binder;
    }

    /**
     * Android calls this once every client has unbound. Scanning stops and all listeners are
     * dropped even if a client never called stop().
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        //
        // Stop Bluetooth scanning if it is doing.
        //
        stopScanningIfDoing();

        //
        // Unregister all listeners.
        //
        mListeners.clear();

        //
        // Returns false. onRebind(Intent intent) is not called on reconnection with
        // a client. onBind(Intent intent) will be called again on reconnection.
        //
        return false;
    }

    /**
     * Convenience method for Activities to start this BeaconReceiverService.
     */
    public static BeaconReceiverServiceConnection start(Context context, BeaconReceiverServiceListener listener)
    {
        // Arguments are checked before binding, so nothing is bound when either is null.
        if (context == null)
        {
            throw new IllegalArgumentException("context is null.");
        }

        if (listener == null)
        {
            throw new IllegalArgumentException("listener is null.");
        }

        //
        // Create a service connection for BeaconReceiver (Service).
        //
        BeaconReceiverServiceConnection conn = new BeaconReceiverServiceConnection(listener);

        //
        // Create an intent to bind BeaconReceiverService.
        //
        Intent intent = new Intent(context, BeaconReceiverService.class);

        //
        // Bind BeaconReceiver (Service).
        //
        context.bindService(intent, conn, Service.BIND_AUTO_CREATE);

        // Callers keep this connection and pass it to stop(). The listener is registered only when
        // onServiceConnected runs.
        return conn;
    }

    /**
     * Convenience method for Activities to stop this BeaconReceiverService.
     */
    public static void stop(Context context, BeaconReceiverServiceConnection conn)
    {
        // The listener is unregistered before unbinding because an explicit unbind does not call
        // onServiceDisconnected. While other clients stay bound, the service would otherwise keep
        // notifying it.
        if (context == null)
        {
            throw new IllegalArgumentException("context is null.");
        }

        if (conn == null)
        {
            throw new IllegalArgumentException("conn is null.");
        }

        //
        // Unregister the listener.
        //
        conn.unregisterListener();

        //
        // Unbind BeaconReceiverService.
        //
        context.unbindService(conn);
    }

    /**
     * Register an event listener.
     */
    void registerListener(BeaconReceiverServiceListener listener)
    {
        // Null is ignored. Adding the same listener twice makes it notified twice, and it then
        // needs two removals.
        if (listener != null)
        {
            mListeners.add(listener);
        }
    }

    /**
     * Unregister an event listener.
     */
    void unregisterListener(BeaconReceiverServiceListener listener)
    {
        if (listener != null)
        {
            mListeners.remove(listener);
        }
    }

    /**
     * Get the list of registered listeners.
     */
    List<BeaconReceiverServiceListener> getListeners()
    {
        // Returns the live list, not a copy; callers see later registrations and removals.
        return mListeners;
    }

    /**
     * Get the manager of application credentials.
     */
    CredentialsManager getCredentialsManager()
    {
        return mCredentialsManager;
    }

    /**
     * Get the manager of access tokens.
     */
    AccessTokenManager getAccessTokenManager()
    {
        return mAccessTokenManager;
    }

    /**
     * Get the manager of Beacon Action list.
     */
    ActionListManager getActionListManager()
    {
        return mActionListManager;
    }

    /**
     * Get the managing thread of Beacon Action list.
     */
    ActionListRefreshManager getActionListRefreshManager()
    {
        return mActionListRefreshManager;
    }

    /**
     * Get the managing thread of service logic.
     */
    ServiceTask getServiceTask()
    {
        return mServiceTask;
    }

    /**
     * Get the interface to use Server API.
     */
    io.tangerine.beaconreceiver.android.sdk.AppSDKApi getServerApi()
    {
        return mServerApi;
    }

    /**
     * Start scanning beacons and notify the registered listeners of the result.
     */
    void startScanning()
    {
        // A repeated start still reports success, with "Already scanning.", and does not arm a
        // second restart task.
        if (mScanning)
        {
            // Already started.
            if (isLoggable(TAG, Log.DEBUG))
            {
                Log.d(TAG, "startScanning(): Already scanning.");
            }

            // Notify listeners of the current state.
            notifyStartScanning(true, "Already scanning.");

            return;
        }

        if (mBluetoothAdapter == null)
        {
            if (isLoggable(TAG, Log.ERROR))
            {
                Log.e(TAG, "startScanning(): Bluetooth adapter is not available.");
            }

            // Notify listeners of the failure.
            notifyStartScanning(false, "Bluetooth adapter is not available.");

            return;
        }

        if (mBluetoothAdapter.isEnabled() == false)
        {
            if (isLoggable(TAG, Log.ERROR))
            {
                Log.e(TAG, "startScanning(): Bluetooth is not enabled.");
            }

            // Notify listeners of the failure.
            notifyStartScanning(false, "Bluetooth is not enabled.");

            return;
        }

        //
        // Get current target UUIDs.
        //
        UUID[] uuids = mActionListManager.getUUIDs();

        // A null array aborts the start. The UUIDs are otherwise only logged, because startLeScan
        // is called without a UUID filter.
        if (uuids == null)
        {
            if (isLoggable(TAG, Log.ERROR))
            {
                Log.e(TAG, "startScanning(): Failed to get target UUIDs.");
            }

            // Notify listeners of the failure.
            notifyStartScanning(false, "Failed to get target UUIDs.");

            return;
        }

        // Started under the service lock so a running RestartScannerTask cannot stop and start the
        // adapter at the same moment.
        synchronized (this)
        {
            //
            // Start Bluetooth Low Energy scan.
            //
            mScanning = callStartLeScanSafely();
        }

        if (mScanning == false)
        {
            if (isLoggable(TAG, Log.ERROR))
            {
                Log.e(TAG, "startScanning(): BluetoothAdapter.startLeScan() failed.");
            }

            // Notify listeners of the failure.
            notifyStartScanning(false, "BluetoothAdapter.startLeScan() failed.");

            return;
        }

        if (isLoggable(TAG, Log.ERROR))
        {
            Log.e(TAG, "startScanning(): Scanning started.");
        }

        // If info log is enabled, print the list of target UUIDs.
        if (isLoggable(TAG, Log.INFO))
        {
            for (int i = 0; i < uuids.length; i++)
            {
                String message = String.format(
                    "UUID [%d/%d] %s", (i + 1), uuids.length, uuids[i].toString());

                Log.i(TAG, message);
            }
        }

        // Notify listeners that scanning has started.
        notifyStartScanning(true, "Scanning started.");

        // The restart chain is armed only on the transition into scanning.
        if (mRestartScannerPeriodically)
        {
            //
            // Start the timer to restart scanner periodically.
            //
            startRestartScannerTask();
        }
    }

    /**
     * Delegate {@code notifyStartScanning} method call to the registered listeners.
     */
    private void notifyStartScanning(boolean succeeded, String cause)
    {
        // A listener that throws is skipped so the others are still told and the caller still
        // returns normally.
        for (BeaconReceiverServiceListener listener : mListeners)
        {
            try
            {
                listener.onStartScanning(succeeded, cause);
            }
            catch (Throwable t)
            {
                // Just ignored.
            }
        }
    }

    /**
     * Stop scanning beacons.
     */
    void stopScanning()
    {
        stopScanningIfDoing();
    }

    /**
     * Check whether this instance is currently doing Bluetooth scanning or not.
     */
    boolean isScanning()
    {
        return mScanning;
    }

    /**
     * Stop Bluetooth scanning only when the service is doing it.
     */
    private void stopScanningIfDoing()
    {
        // Only the flag changes under the lock, and stopLeScan runs outside it. A restart task
        // that takes the lock afterwards sees false and leaves the adapter alone.
        synchronized (this)
        {
            if (mScanning == false)
            {
                // Already stopped.
                return;
            }

            mScanning = false;
        }

        // Scanning is running. Stop it.
        callStopLeScanSafely();
    }

    /**
     * Task for restarting scanner.
     */
    private class RestartScannerTask extends TimerTask
    {
        /**
         * Runs on the timer thread. Stop and start form one pair under the service lock, so
         * stopScanningIfDoing cannot run between them.
         */
        @Override
        public void run()
        {
            synchronized (BeaconReceiverService.this)
            {
                if (mScanning == false)
                {
                    return;
                }

                // Stop LE scan
                callStopLeScanSafely();

                // Start LE scan
                callStartLeScanSafely();
            }

            // The task is one-shot; scheduling it again here makes it periodic. Clearing
            // mRestartScannerPeriodically ends the chain after the current run.
            if (mRestartScannerPeriodically)
            {
                // Call this method again.
                startRestartScannerTask();
            }

        }
    }

    /**
     * Start a task to restart scanner.
     *
     * <p>
     * This method calls {@link Timer#schedule(TimerTask, long)} to schedule a task
     * to restart scanner.
     * </p>
     */
    private synchronized void startRestartScannerTask()
    {
        // Cancel any pending task so that only one restart chain exists.
        if (mRestartScannerTask != null)
        {
            mRestartScannerTask.cancel();
        }

        // Create a task and schedule.
        mRestartScannerTask = new RestartScannerTask();
        mRestartScannerTimer.schedule(mRestartScannerTask, RESTART_SCANNER_PERIOD);
    }

    /**
     * Call {@link BluetoothAdapter#startLeScan} method safely.
     */
    private boolean callStartLeScanSafely()
    {
        boolean result;

        // Any exception from the adapter becomes false, which startScanning reports to listeners
        // as a failed start.
        try
        {
            result = mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
        catch (Exception e)
        {
            if (isLoggable(TAG, Log.WARN))
            {
                Log.w(TAG, "startLeScan() failed.", e);
            }

            result = false;
        }

        return result;
    }

    /**
     * Call {@link BluetoothAdapter#stopLeScan} method safely.
     */
    private void callStopLeScanSafely()
    {
        // Exceptions are logged and dropped, so stopping never throws to the caller.
        try
        {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        catch (Exception e)
        {
            if (isLoggable(TAG, Log.WARN))
            {
                Log.w(TAG, "stopLeScan() failed.", e);
            }
        }
    }
}
