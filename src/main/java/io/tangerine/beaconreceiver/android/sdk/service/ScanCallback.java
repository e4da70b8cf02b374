package io.tangerine.beaconreceiver.android.sdk.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.UUID;

/**
 * The implementation of {@link BluetoothAdapter.LeScanCallback} interface.
 */
class ScanCallback implements BluetoothAdapter.LeScanCallback
{
    public static final String TAG = "Tangerine.ScanCallback";

    private final BeaconReceiverService mService;

    /**
     * The service is used on every callback, for the log level, the listeners and the task thread,
     * so it must not be null.
     */
    public ScanCallback(BeaconReceiverService service)
    {
        mService = service;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        // The log text is built only when verbose logging is enabled, because this runs for every
        // scanned packet.
        if (mService.isLoggable(TAG, Log.VERBOSE))
        {
            StringBuilder sb = logOnLeScan(device, rssi, scanRecord);

            Log.v(TAG, sb.toString());
        }

        // Try parsing as an iBeacon advertisement packet.
        IBeaconPacket ip = parseAsIBeaconPacket(scanRecord);

        // The iBeacon parse runs first. The BeaconReceiver parse runs only when it yields null, so
        // each packet is handled at most once, and packets matching neither are dropped silently.
        if (ip != null)
        {
            // The received packet is an iBeacon advertisement packet.
            handleIBeaconPacket(device, rssi, ip);
        }
        else
        {
            // Try parsing as a BeaconReceiver advertisement packet.
            BeaconReceiverPacket brp = parseAsBeaconReceiverPacket(scanRecord);

            if (brp != null)
            {
                // The received packet is a BeaconReceiver advertisement packet.
                handleBeaconReceiverPacket(device, rssi, brp);
            }
        }
    }

    private StringBuilder logOnLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        StringBuilder sb = new StringBuilder();

        sb.append("onLeScan: rssi=").append(rssi).append(", ");

        // Each level is null-checked, so logging never throws from inside the scan callback.
        if (device == null)
        {
            sb.append("'device' is null.");
        }
        else if (device.getUuids() == null)
        {
            sb.append("device.getUuids() is null.");
        }
        else
        {
            // Log UUIDs included in advertisementData.
            int nUUIDs = device.getUuids().length;

            for (int i = 0; i < nUUIDs; ++i)
            {
                if (i != 0)
                {
                    sb.append(", ");
                }

                sb.append("[").append(i).append("]=");

                ParcelUuid pu = device.getUuids()[i];

                if (pu == null)
                {
                    sb.append("null");
                }
                else
                {
                    UUID uuid = pu.getUuid();

                    if (uuid == null)
                    {
                        sb.append("null");
                    }
                    else
                    {
                        sb.append(uuid.toString());
                    }
                }
            }
        }

        return sb;
    }

    private IBeaconPacket parseAsIBeaconPacket(byte[] scanRecord)
    {
        IBeaconPacket packet;

        try
        {
            // Parse the byte sequence as an iBeacon advertisement packet.
            packet = IBeaconPacket.parse(scanRecord);
        }
        catch (IllegalArgumentException e)
        {
            //
            // The byte sequence is not a valid iBeacon advertisement packet
            // or not an iBeacon advertisement packet at all.
            //

            if (mService.isLoggable(TAG, Log.ERROR))
            {
                Log.e(TAG, "The advertisement packet is malformed: " + e.getMessage());
            }

            // Returning null instead of rethrowing lets onLeScan fall through to the
            // BeaconReceiver parser.
            packet = null;
        }

        return packet;
    }

    private BeaconReceiverPacket parseAsBeaconReceiverPacket(byte[] scanRecord)
    {
        BeaconReceiverPacket packet;

        try
        {
            // Parse the byte sequence as a BeaconReceiver advertisement packet.
            packet = BeaconReceiverPacket.parse(scanRecord);
        }
        catch (IllegalArgumentException e)
        {
            //
            // The byte sequence is not a valid BeaconReceiver advertisement packet
            // or not a BeaconReceiver advertisement packet at all.
            //

            if (mService.isLoggable(TAG, Log.ERROR))
            {
                Log.e(TAG, "The advertisement packet is malformed: " + e.getMessage());
            }

            // Returning null makes onLeScan ignore the packet.
            packet = null;
        }

        return packet;
    }

    /**
     * Listeners run synchronously on the scan callback thread, before the packet is queued. The
     * distance work itself happens later on the ServiceTask thread.
     */
    private void handleIBeaconPacket(BluetoothDevice device, int rssi, IBeaconPacket packet)
    {
        // Notify the reception of the iBeacon advertisement packet to the listeners.
        notifyIBeaconPacketScanned(device, rssi, packet);

        // Let the task thread compute the relative distance between here and the beacon.
        mService.getServiceTask().handleIBeaconPacket(device, rssi, packet);
    }

    private void notifyIBeaconPacketScanned(BluetoothDevice device, int rssi, IBeaconPacket packet)
    {
        // Throwable is caught per listener, so a failing listener neither skips the remaining
        // listeners nor escapes into the Bluetooth callback.
        for (BeaconReceiverServiceListener listener : mService.getListeners())
        {
            try
            {
                listener.onIBeaconPacketScanned(device, rssi, packet);
            }
            catch (Throwable e)
            {
                // Ignore errors thrown by the listener.
            }
        }
    }

    private void handleBeaconReceiverPacket(BluetoothDevice device, int rssi, BeaconReceiverPacket packet)
    {
        // Notify the reception of the beacon receiver advertisement packet to the listeners.
        notifyBeaconReceiverPacketScanned(device, rssi, packet);
    }

    private void notifyBeaconReceiverPacketScanned(BluetoothDevice device, int rssi, BeaconReceiverPacket packet)
    {
        // Same isolation as notifyIBeaconPacketScanned: one listener's failure does not affect the
        // others.
        for (BeaconReceiverServiceListener listener : mService.getListeners())
        {
            try
            {
                listener.onBeaconReceiverPacketScanned(device, rssi, packet);
            }
            catch (Throwable e)
            {
                // Ignore errors thrown by the listener.
            }
        }
    }
}
