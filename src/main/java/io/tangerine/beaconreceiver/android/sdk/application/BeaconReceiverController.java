/*
 * Connects an app to the beacon receiver service and passes beacon actions and errors to a
 * BeaconReceiverListener. The constructor starts the service with this object as its listener;
 * onBeaconReceiverConnected later delivers the API handle and configures it with the stored ids,
 * host and handset id. Public calls first check the network (and Bluetooth for scanning), then
 * start a short worker thread that waits up to THREAD_TIMEOUT while the service is still starting.
 * Service callbacks send a beacon log for each area event and turn each action into downloaded
 * details for the listener. getActionList fills the beacon map that getActionDetail and
 * getBeaconList read.
 */
package io.tangerine.beaconreceiver.android.sdk.application;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.StrictMode;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.tangerine.beaconreceiver.android.sdk.service.BeaconAction;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconActionDetail;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconActionImageEntry;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconAreaEvent;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconAreaEventType;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconProximity;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconReceiverActionList;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconReceiverPacket;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconReceiverService;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconReceiverServiceApi;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconReceiverServiceConnection;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconReceiverServiceListener;
import io.tangerine.beaconreceiver.android.sdk.service.IBeaconPacket;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * BeaconReceiverController
 */
public class BeaconReceiverController implements BeaconReceiverServiceListener {
    final private String   TAG                                 = "BeaconReceiver";

    /** API Settings */
    private static final int        PORT                 = 8443;
    /**
     * SERVER and PORT are used twice: networkCheck opens a TCP connection to them, and HOST is set
     * as the API host when the service connects.
     */
    final private static String   SERVER               = "api.beacon-service.example";
    final private static String   HOST                 = "https://" + SERVER + ":" + PORT;

    /** Thread Timeout (mill second) */
    private static final int        THREAD_TIMEOUT       = 3000;
    /**
     * Set by start and read by HandsetId.getGuid on connection and by BeaconReceiverService.stop;
     * null until start runs.
     */
    private Context                 mContext             = null;
    /**
     * Must be set before sendApplicationLog or any area event; both log paths report
     * ErrorType.Location and send nothing while it is null.
     */
    private LocationManager         mLocationManager;

    /**
     * A constant String used only as the lock around creating a worker thread and storing it in
     * its field; the workers themselves wait on their own monitors, not on this one.
     */
    final private String            mSync                                  = "BeaconReceiverControllerSync";
    /**
     * Read only in onBeaconReceiverConnected, so a mode set after the service has connected does
     * not change the handset id already given to the API.
     */
    private HandsetId.Type          mHandsetIdMode                         = HandsetId.Type.Imei;
    /**
     * True from a successful BeaconReceiverService.start until the connection callback; worker
     * threads wait for the connection only while it is true.
     */
    private boolean                 mStarting                              = false;
    /**
     * Every error path calls this without a null check, so the listener passed to start must be
     * non-null.
     */
    private BeaconReceiverListener  mBeaconReceiverApplicationListener     = null;
    /**
     * Null until onBeaconReceiverConnected receives a non-null handle; the public calls and worker
     * threads check it before use.
     */
    private BeaconReceiverServiceApi mApi;
    /**
     * Returned by BeaconReceiverService.start and needed to stop the service; ScanStartThread will
     * not scan while it is null.
     */
    private BeaconReceiverServiceConnection mConnection;
    /** Action Type */
    private int                     mActionType                            = ActionType.All.getId();
    /** Beacons For getBeaconList() */
    private HashMap<Integer, Beacon> mBeacons                              = new HashMap<Integer, Beacon>();
    /** Initialized information */
    private int                     mDeveloperId;
    /**
     * Set by initialize and pushed to the API in onBeaconReceiverConnected.
     */
    private int                     mApplicationId;
    /**
     * Pretty printing puts each JSON field on its own line, so the debug logs split the output on
     * newlines to log one line per entry.
     */
    private static final Gson       sGson                                  = new GsonBuilder().setPrettyPrinting().create();

    /** Threads */
    private Thread                  mInitializeThread;
    /**
     * The latest thread of each kind is kept so onBeaconReceiverConnected can wake it if it is
     * waiting for the connection.
     */
    private Thread                  mStartScanningThread;
    private Thread                  mStopScanningThread;
    private Thread                  mUpdateActionListThread;
    private Thread                  mUpdateUuidListThread;
    private Thread                  mSendApplicationLogThread;

    /**
     * Written only inside the synchronized networkCheck, which opens and closes it on each call.
     */
    private Socket                  socket;

    /**
     * Binds the service at once; the API handle arrives later through onBeaconReceiverConnected.
     */
    public BeaconReceiverController(Context context, BeaconReceiverListener listener) {
        start(context, listener);
    }

    public void setLocationManager(LocationManager locationManager) {
        mLocationManager = locationManager;
    }

    /**
     * BeaconReceiverServiceの初期化
     */
    public boolean initialize(int applicationId, int developerId, int actionType) {
        // An unknown action type id leaves all fields unchanged and starts no thread.
        if (!ActionTypeChecker.isId(actionType)) {
            Log.d(TAG, "Unkwon ActionT1ype.");
        } else {
            mActionType = actionType;
            mDeveloperId = developerId;
            mApplicationId = applicationId;

            /* Check scanning is started */
            if (mApi != null) {
                // Any running scan is stopped before re-initializing; scanning resumes only on a
                // later startScanning call.
                if (mApi.isScanning()) {
                    mApi.stopScanning();
                }
            }

            // ToDo:initializeをどのタイミングで行うべきか検討
            synchronized (mSync) {
                // InitializeThread calls getActionList, which refreshes mBeacons from the server's
                // action list.
                Thread tI = new InitializeThread();
                tI.start();
                mInitializeThread = tI;
            }
        }

        // The result is false in both branches.
        return false;
    }

    /**
     * ビーコン受信の開始
     */
    public boolean startScanning() {
        // Stays true when a scan is already running; only the network or Bluetooth check sets it
        // to false.
        boolean result = true;

        // networkCheck blocks the caller for up to THREAD_TIMEOUT while it tries a TCP connection.
        if (networkCheck() == false) {
            result = false;
            mBeaconReceiverApplicationListener.onError(ErrorType.NetworkAuth,
                                                       "Failed to get an access token from the server on startScanning().");
        } else if (bluetoothCheck() == false) {
            result = false;
            // A Bluetooth failure is reported with the same ErrorType as the network failure
            // above.
            mBeaconReceiverApplicationListener.onError(ErrorType.NetworkAuth, "Bluetooth is not available.");
        } else {
            // With mApi still null the thread is started anyway and waits for the connection if
            // the service is starting.
            if (mApi != null && mApi.isScanning()) {
                Log.d(TAG, "Already scanning. - 1");
            } else {
                synchronized (mSync) {
                    Thread t = new ScanStartThread();
                    t.start();
                    mStartScanningThread = t;
                }
            }
        }

        return result;
    }

    /**
     * ビーコン受信の停止
     */
    public void stopScanning() {
        // With no API handle there is nothing to stop, so only a log line is written.
        if (mApi == null || !mApi.isScanning()) {
            Log.d(TAG, "Already scaning stopped.");
        } else {
            synchronized (mSync) {
                // StopScanningThread waits two seconds before it checks the state, and it also
                // stops the service.
                Thread t = new StopScanningThread();
                t.start();
                mStopScanningThread = t;
            }
        }
    }

    /**
     * アクションの更新
     */
    public boolean updateActions() {
        // True only when an update thread was started; the refresh itself happens later on that
        // thread.
        boolean result = false;

        if (networkCheck() == false) {
            mBeaconReceiverApplicationListener.onError(ErrorType.NetworkActionList, "Cannot update the action list because the network is not connected.");
        } else {
            synchronized (mSync) {
                Thread t = new UpdateActionListThread();
                t.start();
                mUpdateActionListThread = t;
                result = true;
            }
        }
        return result;
    }

    /**
     * UUIDリストの更新
     */
    public boolean updateUuids() {

        // Same pattern as updateActions: false and an error callback when offline, otherwise true
        // once the thread starts.
        boolean result = false;

        if (networkCheck() == false) {
            mBeaconReceiverApplicationListener.onError(ErrorType.NetworkUuidList, "Cannot update the uuid list because the network is not connected.");
        } else {
            synchronized (mSync) {
                Thread t = new UpdateUuidListThread();
                t.start();
                mUpdateUuidListThread = t;
                result = true;
            }
        }
        return result;
    }

    /**
     * アクションリストの取得
     */
    public Action[] getActionList() {

        // Stays null when offline, when the API is not yet connected, or when the service has no
        // action list; otherwise one Action per server action, in the server's order.
        Action[] actionList = null;

        if (networkCheck() == false) {
            mBeaconReceiverApplicationListener.onError(ErrorType.NetworkUuidList, "Cannot get the Action list because the network is not connected.");
        } else if (mApi != null) {
            BeaconReceiverActionList actionListManager = mApi.getActionList();
            if (actionListManager != null) {
                actionList = new Action[actionListManager.actions.length];
                Integer i;
                for (i = 0; i < actionListManager.actions.length; i++) {
                    Action tangerineAction = new Action();
                    tangerineAction.setTitle(actionListManager.actions[i].name);
                    // The action's type is taken from the server's trigger distance.
                    tangerineAction.setType(actionListManager.actions[i].triggerDistance);
                    tangerineAction.setEventId(String.valueOf(actionListManager.actions[i].actionID));
                    actionList[i] = tangerineAction;
                }

                /* Action List debug */
                String actionListString = sGson.toJson(actionListManager);
                // Logs the pretty-printed action list one line at a time.
                String[] actionListStringArray = actionListString.split("\n");
                for (int index = 0; index < actionListStringArray.length; index++) {
                    Log.d(TAG, actionListStringArray[index]);
                }

                /* Beacons */
                for (i = 0; i < actionListManager.beacons.length; i++) {
                    // A beacon is added only when its floor id matches a floor and that floor's
                    // site id matches a site; a later entry with the same beaconId replaces the
                    // earlier one, and entries are never removed.
                    int beaconId = actionListManager.beacons[i].beaconId;
                    int floorId = actionListManager.beacons[i].floorId;
                    String sectionName = "";
                    int siteId = 0;

                    // Example: a beacon with floorId 5, a floor with floorID 5 and siteID 2, and a
                    // site with siteID 2 give a Beacon holding the site's name and address and the
                    // floor's name as its section name.
                    for (Integer k = 0; k < actionListManager.floors.length; k++) {
                        if (actionListManager.floors[k].floorID == floorId) {
                            sectionName = actionListManager.floors[k].name;
                            siteId = actionListManager.floors[k].siteID;
    
                            for (Integer j = 0; j < actionListManager.sites.length; j++) {
                                if (actionListManager.sites[j].siteID == siteId) {
                                    String siteName = actionListManager.sites[j].name;
                                    String siteAddress = actionListManager.sites[j].address;
                                    Beacon beacon = new Beacon(beaconId, siteName, siteAddress, sectionName);
                                    mBeacons.put(beaconId, beacon);
                                }
                            }
                        }
                    }
                }
            } else {
                // The null case returns a null array with no error callback.
                Log.d(TAG, "Cannot get the Action list because the Action List is null.");
            }
        }

        return actionList;
    }

    /**
     * アプリケーションログの送信
     */
    public void sendApplicationLog(String eventId) {

        // Offline or missing location errors go to the listener and no thread is started.
        if (networkCheck() == false) {
            mBeaconReceiverApplicationListener.onError(ErrorType.NetworkLogApp, "Cannot send the Application Log because the network is not connected.");
        } else {

            if (mLocationManager == null) {
                mBeaconReceiverApplicationListener.onError(ErrorType.Location, "Cannot send the Beacon Log because the location manager is not connected.");
                return;
            }
            synchronized (mSync) {
                // The event id is handed to the thread, which reads the coordinates only when it
                // runs.
                Thread tS = new SendApplicationLogThread(eventId);
                tS.start();
                mSendApplicationLogThread = tS;
            }
        }
    }

    /**
     * ビーコンログの送信
     */
    private void sendBeaconLog(BeaconAreaEvent beaconAreaEvent) {
        // Runs on the thread that delivers onAreaEvent, which the network check blocks for up to
        // THREAD_TIMEOUT.
        if (networkCheck() == false) {
            mBeaconReceiverApplicationListener.onError(ErrorType.NetworkLogApp, "Cannot send the Beacon Log because the network is not connected.");
        } else {
            if (mLocationManager == null) {
                mBeaconReceiverApplicationListener.onError(ErrorType.Location, "Cannot send the Beacon Log because the location manager is not connected.");
                return;
            }

            BeaconProximity distance = beaconAreaEvent.getTo();
            String uuid = beaconAreaEvent.getIdentity().getUUID().toString();
            int major = beaconAreaEvent.getIdentity().getMajor();
            int minor = beaconAreaEvent.getIdentity().getMinor();
            int rssi = beaconAreaEvent.getRssi();

            // The beacon id packs major into the high 16 bits and minor into the low bits: major 1
            // and minor 2 give 65536 + 2 = 65538.
            BigInteger biMejor = new BigInteger(Integer.toString(major));
            BigInteger biMinor = new BigInteger(Integer.toString(minor));
            BigInteger beaconId = biMejor.shiftLeft(16).add(biMinor);

            // The distance is shown through name(), so a null proximity is logged as UNKNOWN.
            String message = String.format(
                    "[Beacon Log] distance=%s, uuid=%s, major=%d, minor=%d, beaconId=%d, rssi=%d, latitude=%f, longitude=%f",
                    name(distance), uuid, major, minor, beaconId, rssi, mLocationManager.getLatitude(), mLocationManager.getLongitude());
            Log.d(TAG, message);

            // The coordinates are read again here at send time, and the packed id is passed as a
            // long.
            mApi.sendBeaconLogInBackground(distance, uuid, major, minor, beaconId.longValue(), rssi, mLocationManager.getLatitude(), mLocationManager.getLongitude());
        }
    }

    private String name(BeaconProximity distance) {
        // A null proximity yields UNKNOWN.
        String name = "UNKNOWN";
        if (distance != null) {
            if (distance.name() != "NONE")
                name = distance.name();
        }
        return name;
    }

    /**
    * アクション詳細を取得し、リスナーへ通知する
    *
    * @param beaconAreaEvent
    * @param beaconAction
    */
    private void getActionDetail(BeaconAreaEvent beaconAreaEvent, BeaconAction beaconAction) {
        // Both the detail and its image are downloaded synchronously on the callback's thread; if
        // the detail download fails, the listener gets NetworkActionDetail with the exception's
        // message and no action callback.
        BeaconActionDetail beaconActionDetail;
        try {
            beaconActionDetail = mApi.downloadActionDetail(beaconAction.getActionId());
        } catch (IOException e) {
            e.printStackTrace();
            String message = "Cannot get beacon action detail.";
            Log.d(TAG, message);
            mBeaconReceiverApplicationListener.onError(ErrorType.NetworkActionDetail, e.getMessage());
            return;
        }

        // Null when the detail has no image entries or the image download fails; the listener
        // still receives the action.
        Bitmap image = setImage(beaconActionDetail);
        String actionTitle = beaconAction.getName();
        String actionDisplayTitle = beaconActionDetail.getDisplayTitle();
        String actionDisplayDescription = beaconActionDetail.getDisplayText();
        Integer actionId = beaconAction.getActionId();
        String triggerTiming = beaconAction.getTriggerTiming().name();
        String actionType = beaconActionDetail.getActionType();
        // Site and section come from the map filled by getActionList; a beacon not yet mapped
        // gives empty strings.
        Beacon beacon = mBeacons.get(beaconAreaEvent.getBeaconId());
        String siteName  = "";
        String siteAddress  = "";
        String sectionName  = "";
        if (beacon != null) {
            siteName = beacon.getSiteName();
            siteAddress = beacon.getSiteAddress();
            sectionName = beacon.getSectionName();
        }

        // The Event and Action checks are independent, so one detail can fire both kinds of
        // callback when both checks pass.
        int eventTypeId = ActionType.Event.getId();
        String eventTypeName = ActionType.Event.getName();
        if (isTargetActionType(actionType, eventTypeName, eventTypeId)) {
            /* 道すがらイベント */
            HashMap<String, Object> params = new HashMap<String, Object>();
            // The map-based callback gets all fields as strings or objects under fixed keys; the
            // image entry may be null.
            params.put("actionType", actionType);
            params.put("beaconID", String.valueOf(beaconAreaEvent.getBeaconId()));
            params.put("actionID", String.valueOf(actionId));
            params.put("title", actionTitle);
            params.put("displayTitle", actionDisplayTitle);
            params.put("displayText", actionDisplayDescription);
            params.put("eventId", beaconActionDetail.getEventId());
            params.put("parameter", beaconActionDetail.getParameter());
            params.put("url", beaconActionDetail.getUrl());
            params.put("image", image);
            params.put("siteName", siteName);
            params.put("siteAddress", siteAddress);
            params.put("sectionName", sectionName);

            // Only AREA_IN and AREA_OUT trigger timings produce a callback; any other timing
            // delivers nothing.
            if (triggerTiming == BeaconAreaEventType.AREA_IN.name()) {
                mBeaconReceiverApplicationListener.onEnterAction(beaconActionDetail.getEventId(), params);
            }
            if (triggerTiming == BeaconAreaEventType.AREA_OUT.name()) {
                mBeaconReceiverApplicationListener.onExitAction(beaconActionDetail.getEventId(), params);
            }
        }

        int actionTypeId = ActionType.Action.getId();
        String actionTypeName = ActionType.Action.getName();
        if (isTargetActionType(actionType, actionTypeName, actionTypeId)) {
            if (triggerTiming == BeaconAreaEventType.AREA_IN.name()) {
                // Action-type details use the four-argument callbacks with the action's own name
                // rather than the display title.
                mBeaconReceiverApplicationListener.onEnterAction(actionTitle, actionDisplayDescription, image, actionId);
            }
            if (triggerTiming == BeaconAreaEventType.AREA_OUT.name()) {
                mBeaconReceiverApplicationListener.onExitAction(actionTitle, actionDisplayDescription, image, actionId);
            }
        }
    }

    /**
     * 先頭の画像エントリの画像を取得する。エントリが無い場合や取得に失敗した場合はnullを返す
     */
    private Bitmap setImage(BeaconActionDetail actionDetail) {
        // Only the first image entry is used; any others are ignored.
        Bitmap bitmap = null;
        BeaconActionImageEntry[] beaconActionImageEntry = actionDetail.getImageEntries();
        if (beaconActionImageEntry == null || beaconActionImageEntry.length == 0) return bitmap;
        int imageId = beaconActionImageEntry[0].getImageId();

        try {
            bitmap = mApi.downloadImage(imageId);
        } catch (IOException e) {
            Log.d(TAG, "setImage error.");
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 対象のAction Typeか否かのチェック. actionTypeが判定対象またはAllであり、かつmActionTypeが判定対象またはAllの場合にtrue.
     */
    private boolean isTargetActionType(String actionType, String actionTypeName, int actionTypeId) {
        // Example: with mActionType set to Event's id, a detail whose type is Action fails the
        // second test, while a detail whose type is All passes for the Event target.
        return (actionType.equals(actionTypeName) || actionType.equals(ActionType.All.getName())) && (mActionType == actionTypeId || mActionType == ActionType.All.getId());
    }

    /*-------------------------------------------*/
    // Debug API
    /*-------------------------------------------*/
    public void setHandsetIdMode(HandsetId.Type type) {
        mHandsetIdMode = type;
    }
    /*-------------------------------------------*/
    // BeaconReceiverServiceListener
    /*-------------------------------------------*/
    @Override
    public void onBeaconReceiverConnected(BeaconReceiverServiceApi api) {
        // A null handle is only logged, and waiting threads run on after their timeout.
        if (api != null) {
            mApi = api;

            mApi.setDeveloperId(mDeveloperId);
            mApi.setApplicationId(mApplicationId);
            // The host is set before the handle is used for any server call.
            mApi.getServerApi().setHost(HOST);

            // The handset id is computed once here from the current mode and context.
            mApi.setHandsetId(HandsetId.getGuid(mHandsetIdMode, mContext));
            // Cleared before the notifies so that threads started from now on skip the wait.
            mStarting = false;

            // Each worker's run method is synchronized on the thread object and waits on that
            // monitor, so the notify must hold the same monitor to wake it.
            if (mInitializeThread != null) {
                synchronized (mInitializeThread) {
                    mInitializeThread.notify();
                }
            }
            if (mStartScanningThread != null) {
                synchronized (mStartScanningThread) {
                    mStartScanningThread.notify();
                }
            }
            if (mStopScanningThread != null) {
                synchronized (mStopScanningThread) {
                    mStopScanningThread.notify();
                }
            }
            if (mUpdateActionListThread != null) {
                synchronized (mUpdateActionListThread) {
                    mUpdateActionListThread.notify();
                }
            }
            if (mUpdateUuidListThread != null) {
                synchronized (mUpdateUuidListThread) {
                    mUpdateUuidListThread.notify();
                }
            }
        }

        Log.d(TAG, "onBeaconReceiverConnected");
    }

    @Override
    public void onBeaconReceiverDisconnected() {
        // Disconnection only logs; mApi keeps the last handle.
        Log.d(TAG, "onBeaconReceiverDisconnected");
    }

    @Override
    public void onStartScanning(boolean success, String msg) {
        Log.d(TAG, "onStartScanning");
    }

    @Override
    public void onAccessTokenRefreshed(String accessToken, long expiryDate) {
        Log.d(TAG, "onAccessTokenRefreshed");
    }

    @Override
    public void onActionListRefreshed(BeaconReceiverActionList actionList) {
        Log.d(TAG, "onActionListRefreshed");
    }

    @Override
    public void onIBeaconPacketScanned(BluetoothDevice device, int rssi, IBeaconPacket packet) {
        Log.d(TAG, "onIBeaconPacketScanned");
    }

    @Override
    public void onBeaconReceiverPacketScanned(BluetoothDevice device, int rssi, BeaconReceiverPacket packet) {
        Log.d(TAG, "onBeaconReceiverPacketScanned");
    }

    @Override
    public void onAreaEvent(BeaconAreaEvent beaconAreaEvent) {
        Log.d(TAG, "onAreaEvent");
        // Every area event produces a beacon log, subject to the network and location checks.
        sendBeaconLog(beaconAreaEvent);
    }

    @Override
    public void onTakeAction(BeaconAreaEvent beaconAreaEvent, BeaconAction action) {
        // A null event or action is reported as ErrorType.Beacon and no detail is downloaded.
        if (beaconAreaEvent == null) {
            mBeaconReceiverApplicationListener.onError(ErrorType.Beacon, "Event type is empty.");
        } else if (action == null) {
            mBeaconReceiverApplicationListener.onError(ErrorType.Beacon, "Action is empty.");
        } else {
            getActionDetail(beaconAreaEvent, action);
            Log.d(TAG, "onTakeAction");
        }
    }

    /*-------------------------------------------*/
    // Threads
    /*-------------------------------------------*/
    class InitializeThread extends Thread {
        /**
         * run is synchronized so that wait on this thread's own monitor is legal; it ends on
         * notify from the connection callback or after THREAD_TIMEOUT.
         */
        public synchronized void run() {
            super.run();

            try {
                // The wait happens only if the service is still starting when the thread runs.
                if (mStarting)
                    wait(THREAD_TIMEOUT);

                if (mApi == null) {
                    Log.d(TAG, "Not ready. mApi is null. - initializeTimerTask");
                } else {
                    // getActionList runs its own network check on this worker thread.
                    getActionList();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class ScanStartThread extends Thread {
        public synchronized void run() {
            super.run();

            try {
                if (mStarting)
                    wait(THREAD_TIMEOUT);

                if (mApi == null) {
                    Log.d(TAG, "Not ready. - ScanStartThread");
                } else if (mConnection == null) {
                    Log.d(TAG, "Not Connection. - ScanStartThread");
                } else if (mApi.isScanning()) {
                    Log.d(TAG, "Already Scanning. - ScanStartThread");
                } else {
                    /* Start Scanning */
                    Log.d(TAG, "Start Scanning.");
                    // Auto refresh of the action list is switched on with scanning and off again
                    // in StopScanningThread.
                    mApi.setActionListAutoRefresh(true);
                    mApi.startScanning();
                }
            } catch (InterruptedException e) {
                /* Not Happen */
                e.printStackTrace();
            }
        }
    }

    class StopScanningThread extends Thread {
        public synchronized void run() {
            super.run();

            try {
                // The fixed two-second delay runs before the starting check and the scanning
                // check.
                sleep(2000);

                if (mStarting)
                    wait(THREAD_TIMEOUT);

                if (mApi != null && mApi.isScanning()) {
                    /* Stop Scanning */
                    mApi.setActionListAutoRefresh(false);
                    // Once scanning stops, the bound service is also stopped through mConnection.
                    mApi.stopScanning();

                    /* Stop Ble service */
                    if (mContext != null && mConnection != null) {
                        BeaconReceiverService.stop(mContext, mConnection);
                    }
                }
            } catch (InterruptedException e) {
                /* Not Happen */
                e.printStackTrace();
            }
        }
    }

    class UpdateActionListThread extends Thread {
        public synchronized void run() {
            super.run();

            try {
                if (mStarting)
                    wait(THREAD_TIMEOUT);

                if (mApi != null) {
                    // The refresh result is not returned here.
                    mApi.refreshActionList();
                } else {
                    Log.d(TAG, "Not ready. mApi is null.");
                }
            } catch (InterruptedException e) {
                /* Not Happen */
                e.printStackTrace();
            }
        }
    }

    class UpdateUuidListThread extends Thread {
        public synchronized void run() {
            super.run();

            try {
                if (mStarting)
                    wait(THREAD_TIMEOUT);

                if (mApi != null) {
                    // Hands the UUID list update to the service API.
                    mApi.updateUuids();
                } else {
                    Log.d(TAG, "Not ready. mApi is null.");
                }
            } catch (InterruptedException e) {
                /* Not Happen */
                e.printStackTrace();
            }
        }
    }

    class SendApplicationLogThread extends Thread {
        private String mEventId;

        public SendApplicationLogThread(String eventId) {
            this.mEventId = eventId;
        }

        public synchronized void run() {
            super.run();

            try {
                if (mStarting)
                    wait(THREAD_TIMEOUT);

                if (mApi != null) {
                    // mLocationManager was checked for null when the thread was created, and the
                    // coordinates are read when it runs.
                    mApi.sendApplicationLogInBackground(mEventId, mLocationManager.getLatitude(), mLocationManager.getLongitude());
                } else {
                    Log.d(TAG, "Not ready. mApi is null.");
                }
            } catch (InterruptedException e) {
                /* Not Happen */
                e.printStackTrace();
            }
        }
    }

    /*-------------------------------------------*/
    // Others
    /*-------------------------------------------*/
    /**
     * ネットワーク接続の確認
     *
     * Synchronized: the socket field is shared by callers on the UI thread and on the worker
     * threads (getActionList from InitializeThread), and one caller must not close the other's.
     *
     * @return ネットワークオン：true
     */
    private synchronized boolean networkCheck() {
        boolean result = false;
        StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        try {
            // Permits network access on the calling thread, so the blocking socket connect below
            // does not throw NetworkOnMainThreadException when called from the UI thread. The
            // previous policy is restored for that thread afterwards.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // Reachability means a TCP connect to SERVER:PORT succeeds within THREAD_TIMEOUT.
            // Unknown host and IO failures both give false.
            socket = new Socket();
            socket.connect(new InetSocketAddress(SERVER, PORT), THREAD_TIMEOUT);
            // connect throws on failure or timeout, so reaching here means the server accepted the
            // connection; only reachability matters, so the socket is closed at once.
            if (socket.isConnected() && socket != null) {
                socket.close();
                socket = null;
                result = true;
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            result = false;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
        return result;
    }

    private boolean bluetoothCheck() {
        // A device with no Bluetooth adapter gives false, as does a disabled adapter.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return false;
        }
        return mBluetoothAdapter.isEnabled();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            // Stops the service when the controller is garbage collected, if start succeeded.
            if (mContext != null && mConnection != null) {
                BeaconReceiverService.stop(mContext, mConnection);
            }
        }
    }

    public Beacon[] getBeaconList() {
        // Builds a snapshot array in HashMap iteration order; it is empty until getActionList has
        // matched at least one beacon.
        Beacon[] beacons = new Beacon[mBeacons.size()];
        int i = 0;
        for (Integer key : mBeacons.keySet()) {
            Beacon beacon = mBeacons.get(key);
            beacons[i] = beacon;
            i++;
        }
        Log.d(TAG, "getBeaconList()");
        // Logs the pretty-printed beacon array one line at a time.
        String[] beaconListStringArray = sGson.toJson(beacons).split("\n");
        for (int index = 0; index < beaconListStringArray.length; index++) {
            Log.d(TAG, beaconListStringArray[index]);
        }

        return beacons;
    }

    public void start(Context context, BeaconReceiverListener listener) {
        // The context and listener are stored before the service starts, since the connection
        // callback and error path need them.
        mContext = context;
        mBeaconReceiverApplicationListener = listener;
        /*
         * Start BeaconReceiverService.
         */
        try {
            mConnection = BeaconReceiverService.start(mContext, this);
            // Set only when start returns normally, so a failed start leaves workers running at
            // once without waiting; the failure goes to the listener as NetworkAuth with the
            // exception's message.
            mStarting = true;
        } catch (Exception e) {
            mBeaconReceiverApplicationListener.onError(ErrorType.NetworkAuth, e.getMessage());
        }
    }
}
