/*
 * Ties Android's bind callbacks to one client listener: on connect it takes the API object out of
 * the service's binder, registers the listener with it and hands it the API; on disconnect it only
 * notifies the listener.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class BeaconReceiverServiceConnection implements ServiceConnection
{

    private final BeaconReceiverServiceListener mListener;
    private ApiImpl mApiImpl;

    BeaconReceiverServiceConnection(BeaconReceiverServiceListener listener)
    {
        if (listener == null)
        {
            throw new IllegalArgumentException("listener is null.");
        }

        // Set the listener.
        mListener = listener;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        // The cast expects the binder returned by this SDK's service; any other binder type throws
        // ClassCastException here.
        mApiImpl = ((ServiceBinder)binder).getApiImpl();

        //
        // Register the listener.
        //
        mApiImpl.registerListener(mListener);

        //
        // Notify the caller.
        //
        mListener.onBeaconReceiverConnected(mApiImpl);
    }

    public final void onServiceDisconnected(ComponentName name)
    {
        mListener.onBeaconReceiverDisconnected();
    }

    /**
     * Unregister the listener from BeaconReceiver (Service).
     */
    void unregisterListener()
    {
        // Before the first connection there is no API object, so this call then does nothing.
        if (mApiImpl != null)
        {
            mApiImpl.unregisterListener(mListener);
        }
    }
}
