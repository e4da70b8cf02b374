package io.tangerine.beaconreceiver.android.sdk.service;

import android.bluetooth.BluetoothDevice;

/**
 * Callbacks from the service. onStartScanning is called for every start request, including the
 * already-scanning case, and exceptions thrown from it are caught and ignored.
 */
public interface BeaconReceiverServiceListener
{
    /**
     * This method is called when a Beacon Action is triggered.
     *
     * @param event   Event of a configured area.
     * @param action  Beacon Action to take.
     */
    public void onTakeAction(BeaconAreaEvent event, BeaconAction action);

    /**
     * This method is called with the result of a request to start scanning.
     *
     * @param scannerRunning  True if the scanner is running.
     * @param cause           A message describing the result.
     */
    public void onStartScanning(boolean scannerRunning, String cause);

    /**
     * This method is called when a beacon receiver packet is scanned.
     */
    public void onBeaconReceiverPacketScanned(BluetoothDevice device, int rssi, BeaconReceiverPacket packet);

    public void onIBeaconPacketScanned(BluetoothDevice device, int rssi, IBeaconPacket packet);

    public void onBeaconReceiverConnected(BeaconReceiverServiceApi api);

    /**
     * Android calls this only when the connection is lost unexpectedly, not after stop().
     */
    public void onBeaconReceiverDisconnected();
    
    public void onAccessTokenRefreshed(String accessToken, long expirationDate);

    public void onActionListRefreshed(BeaconReceiverActionList actionList);
    
    /**
     * This method is called when a user enters/exits a specified area.
     */
    public void onAreaEvent(BeaconAreaEvent areaEvent);
    
}
