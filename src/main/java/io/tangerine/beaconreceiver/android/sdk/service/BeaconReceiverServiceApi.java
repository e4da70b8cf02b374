package io.tangerine.beaconreceiver.android.sdk.service;

import android.graphics.Bitmap;

import io.tangerine.beaconreceiver.android.sdk.AppSDKApi;

import java.io.IOException;

/**
 * Operations a client receives through onBeaconReceiverConnected once the service is bound.
 */
public interface BeaconReceiverServiceApi
{
    /**
     * Start scanning beacons.
     */
    public void startScanning();

    /**
     * Stop scanning beacons.
     */
    public void stopScanning();

    /**
     * Check whether this instance is currently doing Bluetooth scanning or not.
     * 
     * <p>
     * true means that the instance is doing Bluetooth scanning.
     * </p>
     */
    public boolean isScanning();

    /**
     * Threshold for a logging tag, expressed as an android.util.Log priority such as Log.WARN.
     */
    public int getLogLevel(String tag);

    /**
     * The boolean tells whether the level was applied to the tag.
     */
    public boolean setLogLevel(String tag, int value);

    /**
     * Set the developer ID and the application ID.
     */
    public BeaconReceiverServiceApi setDeveloperId(int value);

    /**
     * Setters return a BeaconReceiverServiceApi so that calls can be chained.
     */
    public BeaconReceiverServiceApi setApplicationId(int value);

    public BeaconReceiverServiceApi setHandsetId(String value);

    public int getDeveloperId();

    public int getApplicationId();

    public String getHandsetId();

    public AppSDKApi getServerApi();

    /**
     * The token and its expiration date are set by separate calls; each returns the API for
     * chaining.
     */
    public BeaconReceiverServiceApi setAccessToken(String accesssToken);

    public BeaconReceiverServiceApi setAccessTokenExpirationDate(long expirationDate);

    public String getAccessToken();

    public long getAccessTokenExpirationDate();

    /**
     * The action list getter below may return null, so callers check it before use.
     */
    public BeaconReceiverServiceApi setActionList(BeaconReceiverActionList actionList);

    /**
     * Get the Beacon Action list.
     *
     * <p>
     * This method may return {@code null}.
     * </p>
     */
    public BeaconReceiverActionList getActionList();

    /**
     * Update UUID list of target Beacons.
     */
    public void updateUuids();

    /**
     * Enable or disable automatic Beacon Action list update.
     *
     * <p>
     * If {@code enable} is {@code true}, automatic update is
     * enabled.
     * </p>
     */
    public void setActionListAutoRefresh(boolean enable);

    /**
     * Check whether Beacon Action list is automatically updated or not.
     */
    public boolean isActionListAutoRefresh();

    /**
     * Request an update of the Beacon Action list.
     */
    public void refreshActionList();

    /**
     * Send Beacon log to the server.
     *
     * @param proximity  Beacon's proximity ID.
     * @param uuid       Proximity UUID of the Beacon.
     * @param major      Major VALUE of the Beacon.
     * @param minor      Minor VALUE of the Beacon.
     * @param timestamp  Timestamp in milliseconds (e.g. the value
     *                   returned by {@link System#currentTimeMillis()}.
     * @param rssi       RSSI.
     * @param latitude   Latitude of the device.
     * @param longitude  Longitude of the device.
     *
     * @throws IOException
     *         Failed to send the Beacon log.
     *
     * @see #sendBeaconLogInBackground
     */
    public void sendBeaconLog(BeaconProximity proximity, String uuid, int major, int minor, long timestamp, int rssi, double latitude, double longitude) throws IOException;

    /**
     * Send Beacon log to the server in background.
     *
     * @param proximity  Beacon's proximity ID.
     * @param uuid       Proximity UUID of the Beacon.
     * @param major      Major VALUE of the Beacon.
     * @param minor      Minor VALUE of the Beacon.
     * @param timestamp  Timestamp in milliseconds (e.g. the value
     *                   returned by {@link System#currentTimeMillis()}.
     * @param rssi       RSSI.
     * @param latitude   Latitude of the device.
     * @param longitude  Longitude of the device.
     *
     * @see #sendBeaconLog
     */
    public void sendBeaconLogInBackground(BeaconProximity proximity, String uuid, int major, int minor, long timestamp, int rssi, double latitude, double longitude);

    /**
     * Send application log to the server.
     *
     * @param message    Message.
     * @param latitude   Latitude of the device.
     * @param longitude  Longitude of the device.
     *
     * @throws IOException
     *         Failed to send the application log.
     *
     * @see #sendApplicationLogInBackground
     */
    public void sendApplicationLog(String message, double latitude, double longitude) throws IOException;

    /**
     * Send application log to the server in background.
     *
     * @param message    Message.
     * @param latitude   Latitude of the device.
     * @param longitude  Longitude of the device.
     *
     * @see #sendApplicationLog
     */
    public void sendApplicationLogInBackground(String message, double latitude, double longitude);

    /**
     * Download an image from the server.
     *
     * @param imageId  Image ID which should be passed to the server.
     *
     * @return
     *         A Bitmap instance.
     *
     * @throws IOException
     *         Failed to get an image from the server.
     *
     * @see #downloadImage(int, BitmapCreator)
     */
    public Bitmap downloadImage(int imageId) throws IOException;

    /**
     * Download an image from the server.
     *
     * @param imageId  Image ID which should be passed to the server.
     * @param creator  A BitmapCreator to create a bitmap.
     *
     * @return
     *         A Bitmap instance.
     *
     * @throws IOException
     *         Failed to get an image from the server.
     *
     * @see #downloadImage(int)
     */
    public Bitmap downloadImage(int imageId, BitmapCreator creator) throws IOException;

    /**
     * Download an action detail from the server.
     *
     * @param actionId  Action ID which should be passed to the server.
     *
     * @return
     *         A BeaconActionDetail instance.
     *
     * @throws IOException
     *         Failed to get an action detail from the server.
     */
    public BeaconActionDetail downloadActionDetail(int actionId) throws IOException;
}
