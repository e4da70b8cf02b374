/*
 * Reports whether the device has an active network that is connected, by asking the system's
 * ConnectivityManager.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class Net
{
    /**
     * Check network connectivity.
     */
    public static boolean isConnected(Context context)
    {
        NetworkInfo network = getNetworkInfo(context);

        // With no active network the manager returns null, which counts as not connected.
        if (network == null)
        {
            return false;
        }
        else
        {
            return network.isConnected();
        }
    }

    /**
     * Get ConnectivityManager.
     */
    private static ConnectivityManager getConnectivityManager(Context context)
    {
        // The system service is looked up again on every call rather than cached.
        return
             (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Get NetworkInfo provided by ConnectivityManager.
     */
    private static NetworkInfo getNetworkInfo(Context context)
    {
        return getConnectivityManager(context).getActiveNetworkInfo();
    }
}
