/*
 * Implements the receiver service API by forwarding credential, token, scanning, log-level and
 * action-list calls to the managers of BeaconReceiverService. The action-detail, image,
 * application-log, beacon-log and UUID-list requests share one sequence. Each refreshes the token
 * if needed and sends the request, then on INVALID_ACCESS_TOKEN forces a refresh and sends it once
 * more; any final status other than OK is a failure. The synchronous methods throw IOException on
 * failure. The background variants run on a new thread or an AsyncTask and only log failures.
 * Setters return this so calls can be chained.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import io.tangerine.beaconreceiver.android.sdk.AppSDKApi;
import io.tangerine.beaconreceiver.android.sdk.data.Image;
import io.tangerine.beaconreceiver.android.sdk.response.GetActionDetailsAppResponse;
import io.tangerine.beaconreceiver.android.sdk.response.GetAppImageResponse;
import io.tangerine.beaconreceiver.android.sdk.response.GetUuidListAppResponse;
import io.tangerine.beaconreceiver.android.sdk.response.SetLogAppResponse;
import io.tangerine.beaconreceiver.android.sdk.response.SetLogBeaconResponse;
import io.tangerine.beaconreceiver.android.sdk.response.StatusCode;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class ApiImpl implements BeaconReceiverServiceApi {

    public static final String TAG = "Tangerine.BeaconReceiverServiceApi";

    /**
     * Shared creator used when a caller passes no creator or passes null.
     */
    private static final SimpleBitmapCreator sDefaultBitmapCreator = new SimpleBitmapCreator();
    /**
     * SimpleDateFormat is not thread-safe, so every format call synchronizes on this shared
     * instance; it formats in the device's default time zone.
     */
    private static final DateFormat TIMESTAMP_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * All state lives in the service; this class holds only this reference.
     */
    private final BeaconReceiverService mService;

    ApiImpl(BeaconReceiverService service) {
        mService = service;
    }

    void registerListener(BeaconReceiverServiceListener listener) {
        mService.registerListener(listener);
    }

    void unregisterListener(BeaconReceiverServiceListener listener) {
        mService.unregisterListener(listener);
    }

    @Override
    public int getDeveloperId() {
        return mService.getCredentialsManager().getDeveloperId();
    }

    @Override
    public ApiImpl setDeveloperId(int developerId) {
        mService.getCredentialsManager().setDeveloperId(developerId);
        return this;
    }

    @Override
    public int getApplicationId() {
        return mService.getCredentialsManager().getApplicationId();
    }

    @Override
    public ApiImpl setApplicationId(int applicationId) {
        mService.getCredentialsManager().setApplicationId(applicationId);
        return this;
    }

    @Override
    public String getHandsetId() {
        return mService.getCredentialsManager().getHandsetId();
    }

    @Override
    public BeaconReceiverServiceApi setHandsetId(String handsetId) {
        mService.getCredentialsManager().setHandsetId(handsetId);
        return this;
    }

    @Override
    public String getAccessToken() {
        return mService.getAccessTokenManager().getAccessToken();
    }

    @Override
    public ApiImpl setAccessToken(String accessToken) {
        mService.getAccessTokenManager().setAccessToken(accessToken);
        return this;
    }

    @Override
    public long getAccessTokenExpirationDate() {
        return mService.getAccessTokenManager().getAccessTokenExpirationDate();
    }

    @Override
    public ApiImpl setAccessTokenExpirationDate(long expirationDate) {
        mService.getAccessTokenManager().setAccessTokenExpirationDate(expirationDate);
        return this;
    }

    /**
     * startScanning runs on a new thread, and an IllegalStateException there is only logged. The
     * caller gets no error, so isScanning() is the way to see whether scanning began.
     */
    @Override
    public void startScanning() {
        new Thread() {
            @Override
            public void run() {
                try {
                    mService.startScanning();
                } catch (IllegalStateException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }.start();
    }

    /**
     * Unlike startScanning, this runs on the caller's thread.
     */
    @Override
    public void stopScanning() {
        mService.stopScanning();
    }

    @Override
    public boolean isScanning() {
        return mService.isScanning();
    }

    @Override
    public BeaconReceiverActionList getActionList() {
        return mService.getActionListManager().getActionList();
    }

    @Override
    public void updateUuids() {
        // The task refreshes the token if needed before the request.
        String accessToken = mService.getAccessTokenManager().getAccessToken();
        // The token passed to execute is not read by doInBackground, which fetches the current
        // token itself after its refresh check.
        AsyncCl asyncCl = new AsyncCl();
        asyncCl.execute(accessToken);
    }

    /**
     * Runs the UUID-list request off the calling thread. The result is always null; on success it
     * hands the UUIDs to the action list manager, and on failure it logs a warning and changes
     * nothing.
     */
    class AsyncCl extends AsyncTask<String, Void, String>{

        @Override
        protected String doInBackground(String... params) {
            GetUuidListAppResponse uuidListApp;
            try {
                // A failed refresh is thrown as IOException so it goes to the same catch and log
                // path as a failed request.
                if (!mService.getAccessTokenManager().refreshIfNecessary()) {
                    throw new IOException("Failed to refresh the access token.");
                }
                uuidListApp = mService.getServerApi().getUuidListApp(
                        mService.getAccessTokenManager().getAccessToken());
                StatusCode sc = StatusCode.getByCode(uuidListApp.getStatus());
                // Only an invalid-token status earns a single retry with a freshly forced token;
                // other statuses go straight to the check below.
                if (sc == StatusCode.INVALID_ACCESS_TOKEN) {
                    if (!mService.getAccessTokenManager().refresh()) {
                        throw new IOException("Failed to refresh the access token.");
                    }
                    uuidListApp = mService.getServerApi().getUuidListApp(
                            mService.getAccessTokenManager().getAccessToken());
                    sc = StatusCode.getByCode(uuidListApp.getStatus());
                }
                if (sc != StatusCode.OK) {
                    throw new IOException("Failed to get the UUID list. [" + uuidListApp.getStatus() + "]");
                }
            } catch (IOException e) {
                Log.w(TAG,"Failed to Update UUID list.");
                e.printStackTrace();
                return null;
            }
            // Reached only when the final status was OK, so the stored UUIDs always come from a
            // successful response.
            final String[] uuids = uuidListApp.getUuids();
            mService.getActionListManager().setUuids(uuids);
            return null;
        }
    }

    @Override
    public BeaconReceiverServiceApi setActionList(
            BeaconReceiverActionList actionList) {
        mService.getActionListManager().setActionList(actionList);
        return this;
    }

    @Override
    public void refreshActionList() {
        // The refresh runs on a new thread, so this call returns at once and reports no result.
        new Thread() {
            @Override
            public void run() {
                mService.getActionListManager().refresh();
            }
        }.start();
    }

    /**
     * Runs on the caller's thread. It throws IOException when the token cannot be refreshed or the
     * server API throws, and also when the status is not OK after at most one retry.
     */
    @Override
    public BeaconActionDetail downloadActionDetail(int actionId) throws IOException {
        boolean refreshed = mService.getAccessTokenManager().refreshIfNecessary();
        if (!refreshed) {
            throw new IOException("Failed to refresh the access token.");
        }
        String accessToken = mService.getAccessTokenManager().getAccessToken();
        int applicationId = mService.getCredentialsManager().getApplicationId();
        GetActionDetailsAppResponse res =
                mService.getServerApi().getActionDetailsApp(
                        accessToken, applicationId, actionId);
        StatusCode sc = StatusCode.getByCode(res.getStatus());
        if (sc == StatusCode.INVALID_ACCESS_TOKEN) {
            refreshed = mService.getAccessTokenManager().refresh();
            if (!refreshed) {
                throw new IOException("Failed to refresh the access token.");
            }
            accessToken = mService.getAccessTokenManager().getAccessToken();
            res = mService.getServerApi().getActionDetailsApp(
                    accessToken, applicationId, actionId);
            sc = StatusCode.getByCode(res.getStatus());
        }
        // The message is both logged and carried by the exception, so callers see the status code
        // and text too.
        if (sc != StatusCode.OK) {
            String message =
                    "Failed to download the action detail (action ID = %d). [%s] %s";
            message = String.format(message,
                    actionId, res.getStatus(), res.getStatusMessage());
            if (mService.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, message);
            }
            throw new IOException(message);
        } else {
            return convertToBeaconActionDetail(res);
        }
    }

    /**
     * Trigger timing and distance come from the server response when present. When the response
     * leaves them null, they fall back to the cached action with the same ID, and they stay unset
     * if none is cached. The detail hash comes only from the cached action.
     */
    private BeaconActionDetail convertToBeaconActionDetail(GetActionDetailsAppResponse res) {
        BeaconAction ba = mService.getActionListManager().getActionByActionId(res.getActionID());
        BeaconActionDetail detail = new BeaconActionDetail();
        detail.setName(res.getName());
        detail.setActionId(res.getActionID());
        if(res.getTriggerTiming() != null){
            detail.setTriggerTiming(res.getTriggerTiming());
        }else if(ba != null ) {
            detail.setTriggerTiming(ba.getTriggerTiming());
        }
        if(res.getTriggerDistance() != null) {
            detail.setTriggerDistance(res.getTriggerDistance());
        }else if(ba != null ) {
            detail.setTriggerDistance(ba.getTriggerDistance());
        }
        if(ba != null) {
            detail.setActionDetailHash(ba.getActionDetailHash());
        }
        if(ba != null) {
            detail.setActionDetailHash(ba.getActionDetailHash());
        }
        detail.setTriggerCondition(res.getTriggerCondition());
        detail.setDisplayTitle(res.getDisplayTitle());
        detail.setDisplayText(res.getDisplayText());
        detail.setActive(res.getActive());
        detail.setActionType(res.getActionType());
        detail.setEventId(res.getEventID());
        detail.setParameter(res.getParameter());
        detail.setUrl(res.getUrl());
        detail.setImageEntries(convertToImageEntries(res.getImages()));
        return detail;
    }

    /**
     * A null or empty list gives null, not an empty array. Otherwise the array keeps list order
     * and length, so three images give three entries, and a null image stays null at its index.
     */
    private static BeaconActionImageEntry[] convertToImageEntries(List<Image> list) {
        if (list == null || list.size() == 0) {
            return null;
        } else {
            int size = list.size();
            BeaconActionImageEntry[] entries = new BeaconActionImageEntry[size];
            for (int i = 0; i < size; ++i) {
                entries[i] = convertToImageEntry(list.get(i));
            }
            return entries;
        }
    }

    /**
     * Copies only ID, file name and order; the order value is copied, not used to sort.
     */
    private static BeaconActionImageEntry convertToImageEntry(Image image) {
        if (image == null) {
            return null;
        } else {
            BeaconActionImageEntry entry = new BeaconActionImageEntry();
            entry.setImageId(image.getImageID());
            entry.setFileName(image.getFilename());
            entry.setOrder(image.getOrder());
            return entry;
        }
    }

    @Override
    public Bitmap downloadImage(int imageId) throws IOException {
        // Same as passing null as the creator.
        return downloadImage(imageId, sDefaultBitmapCreator);
    }

    @Override
    public Bitmap downloadImage(int imageId, BitmapCreator bitmapCreator) throws IOException {
        // A null creator falls back to the shared default instead of failing.
        if (bitmapCreator == null) {
            bitmapCreator = sDefaultBitmapCreator;
        }

        boolean refreshed = mService.getAccessTokenManager().refreshIfNecessary();
        if (!refreshed) {
            throw new IOException("Failed to refresh the access token.");
        }

        String accessToken = mService.getAccessTokenManager().getAccessToken();
        int applicationId = mService.getCredentialsManager().getApplicationId();
        GetAppImageResponse res =
                mService.getServerApi().getAppImage(accessToken, applicationId, imageId);
        StatusCode sc = StatusCode.getByCode(res.getStatus());
        if (sc == StatusCode.INVALID_ACCESS_TOKEN) {
            refreshed = mService.getAccessTokenManager().refresh();
            if (!refreshed) {
                throw new IOException("Failed to refresh the access token.");
            }
            accessToken = mService.getAccessTokenManager().getAccessToken();
            res = mService.getServerApi().getAppImage(accessToken, applicationId, imageId);
            sc = StatusCode.getByCode(res.getStatus());
        }
        if (sc != StatusCode.OK) {
            String message = "Failed to download the image (image ID = %d). [%s] %s";
            message = String.format(message,
                    imageId, res.getStatus(), res.getStatusMessage());
            if (mService.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, message);
            }
            throw new IOException(message);
        } else {
            // Decoding is left to the creator, which gets the raw bytes and the content type from
            // the response.
            String contentType = res.getContentType();
            byte[] data = res.getImageData();
            return bitmapCreator.create(contentType, data);
        }
    }

    @Override
    public AppSDKApi getServerApi() {
        return mService.getServerApi();
    }

    /**
     * The device timestamp and coordinates are computed once before the first request, so a retry
     * after a token refresh sends exactly the same values.
     */
    @Override
    public void sendApplicationLog(String eventId,
            double latitude, double longitude) throws IOException {
        boolean refreshed = mService.getAccessTokenManager().refreshIfNecessary();
        if (!refreshed) {
            throw new IOException("Failed to refresh the access token.");
        }

        String accessToken = mService.getAccessTokenManager().getAccessToken();
        int developerId = mService.getCredentialsManager().getDeveloperId();
        int applicationId = mService.getCredentialsManager().getApplicationId();
        String handsetId = mService.getCredentialsManager().getHandsetId();

        final String tsDevice;
        // Guards the shared SimpleDateFormat against concurrent use by other log calls.
        synchronized (TIMESTAMP_FORMAT) {
            tsDevice = TIMESTAMP_FORMAT.format(new Date());
        }

        // "%f" gives six decimals with a dot separator, so 35.5 becomes "35.500000". A locale
        // with a decimal comma yields the same "35.500000".
        final String latDevice = String.format(Locale.US, "%f", latitude);
        final String longDevice = String.format(Locale.US, "%f", longitude);
        SetLogAppResponse res =
                mService.getServerApi().setLogApp(
                        accessToken,
                        developerId,
                        applicationId,
                        handsetId,
                        eventId,
                        tsDevice,
                        latDevice,
                        longDevice);
        StatusCode sc = StatusCode.getByCode(res.getStatus());
        if (sc == StatusCode.INVALID_ACCESS_TOKEN) {
            refreshed = mService.getAccessTokenManager().refresh();
            if (!refreshed) {
                throw new IOException("Failed to refresh the access token.");
            }
            accessToken = mService.getAccessTokenManager().getAccessToken();
            res = mService.getServerApi().setLogApp(
                    accessToken,
                    developerId,
                    applicationId,
                    handsetId,
                    eventId,
                    tsDevice,
                    latDevice,
                    longDevice);
            sc = StatusCode.getByCode(res.getStatus());
        }
        // Throws with the server's status and message once the single retry, if any, has been
        // used.
        if (sc != StatusCode.OK) {
            String message = "Failed to send an application log. [%s] %s";
            message = String.format(message, res.getStatus(), res.getStatusMessage());
            if (mService.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, message);
            }
            throw new IOException(message);
        }
    }

    @Override
    public void sendApplicationLogInBackground(final String eventId,
            final double latitude, final double longitude) {
        // The exception stays on the background thread: it is logged at error level and never
        // reaches the caller.
        new Thread() {
            @Override
            public void run() {
                try {
                    sendApplicationLog(eventId, latitude, longitude);
                } catch (IOException e) {
                    if (mService.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "Failed to send an application log.", e);
                    }
                }
            }
        }.start();
    }

    /**
     * Major, minor and RSSI are sent as decimal strings, so major 1 and rssi -70 become "1" and
     * "-70". The proximity becomes a name through convertProximityName.
     */
    @Override
    public void sendBeaconLog(BeaconProximity distance,
            String uuid, int major, int minor, long beaconId, int rssi,
            double latitude, double longitude) throws IOException {
        boolean refreshed = mService.getAccessTokenManager().refreshIfNecessary();
        if (!refreshed) {
            throw new IOException("Failed to refresh the access token.");
        }

        String accessToken = mService.getAccessTokenManager().getAccessToken();
        int developerId = mService.getCredentialsManager().getDeveloperId();
        int applicationId = mService.getCredentialsManager().getApplicationId();
        String handsetId = mService.getCredentialsManager().getHandsetId();

        final String rssi_s = String.valueOf(rssi);
        final String tsDevice;
        // Same shared formatter as the application log, so both log methods lock the same object.
        synchronized (TIMESTAMP_FORMAT) {
            tsDevice = TIMESTAMP_FORMAT.format(new Date());
        }

        final String latDevice = String.format(Locale.US, "%f", latitude);
        final String longDevice = String.format(Locale.US, "%f", longitude);
        SetLogBeaconResponse res =
                mService.getServerApi().setLogBeacon(
                        accessToken,
                        developerId,
                        applicationId,
                        handsetId,
                        convertProximityName(distance),
                        uuid,
                        String.valueOf(major),
                        String.valueOf(minor),
                        beaconId,
                        rssi_s,
                        tsDevice,
                        latDevice,
                        longDevice);
        StatusCode sc = StatusCode.getByCode(res.getStatus());
        if (sc == StatusCode.INVALID_ACCESS_TOKEN) {
            refreshed = mService.getAccessTokenManager().refresh();
            if (!refreshed) {
                throw new IOException("Failed to refresh the access token.");
            }
            accessToken = mService.getAccessTokenManager().getAccessToken();
            res = mService.getServerApi().setLogBeacon(
                    accessToken,
                    developerId,
                    applicationId,
                    handsetId,
                    convertProximityName(distance),
                    uuid,
                    String.valueOf(major),
                    String.valueOf(minor),
                    beaconId,
                    rssi_s,
                    tsDevice,
                    latDevice,
                    longDevice);
            sc = StatusCode.getByCode(res.getStatus());
        }
        if (sc != StatusCode.OK) {
            String message = "Failed to send a beacon log. [%s] %s";
            message = String.format(message, res.getStatus(), res.getStatusMessage());
            if (mService.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, message);
            }
            throw new IOException(message);
        }
    }

    /**
     * Null and NONE both become "UNKNOWN"; any other constant is sent by its enum name.
     */
    private String convertProximityName(BeaconProximity distance) {
        String distance_s = "UNKNOWN";
        if(distance != null){
            if(distance.name() != "NONE"){
                distance_s = distance.name();
            }
        }
        return distance_s;
    }

    @Override
    public void sendBeaconLogInBackground(
            final BeaconProximity distance,
            final String uuid,
            final int major,
            final int minor,
            final long beaconId,
            final int rssi,
            final double latitude,
            final double longitude) {
        // Failures, including token refresh failures, are logged here and not reported to the
        // caller.
        new Thread() {
            @Override
            public void run() {
                try {
                    sendBeaconLog(distance, uuid, major, minor, beaconId, rssi, latitude, longitude);
                } catch (IOException e) {
                    if (mService.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "Failed to send a beacon log.", e);
                    }
                }
            }
        }.start();
    }

    @Override
    public int getLogLevel(String tag) {
        return mService.getLogLevel(tag);
    }

    @Override
    public boolean setLogLevel(String tag, int level) {
        return mService.setLogLevel(tag, level);
    }

    @Override
    public boolean isActionListAutoRefresh() {
        return mService.getActionListRefreshManager().isAutoRefresh();
    }

    /**
     * Turning auto-refresh on starts a background scheduling that fetches the interval from the
     * server; turning it off cancels any pending refresh.
     */
    @Override
    public void setActionListAutoRefresh(boolean auto) {
        mService.getActionListRefreshManager().setAutoRefresh(auto);
    }

}
