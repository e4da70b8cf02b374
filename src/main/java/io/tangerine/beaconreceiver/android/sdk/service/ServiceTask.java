package io.tangerine.beaconreceiver.android.sdk.service;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * A class to express a thread that calculates the relative distance between
 * this device and a beacon based on advertisement packets received for the
 * beacon from the beacon and performs an action specified by the settings of
 * the package of the thread.
 */
class ServiceTask extends Thread
{
    //
    // Thresholds for the estimated relative distance in meters.
    //

    private static final double IMMEDIATE_UPPER      = 0.1;
    /**
     * The reliable bands leave gaps. 0.08–0.1 m is IMMEDIATE, 0.1–0.15 m and 0.7–1.0 m are NEAR,
     * and 1.0–1.8 m is FAR, all unreliable. Unreliable readings never create or change an area.
     */
    private static final double IMMEDIATE_RELIABLE_UPPER = 0.08;
    private static final double NEAR_RELIABLE_LOWER = 0.15;
    private static final double NEAR_RELIABLE_UPPER = 0.7;
    private static final double NEAR_UPPER          = 1.0;
    private static final double FAR_RELIABLE_LOWER  = 1.8;

    /**
     * The tag that can be specified in {@link Log#e(String, String)}, {@link
     * Log#w(String, String)}, {@link Log#i(String, String)}, {@link Log#d(String,
     * String)}, {@link Log#v(String, String)} and so on.
     */
    public static final String TAG = "Tangerine.ServiceTask";

    /** The number of times a beacon's advertisement is necessary to confirm the beacon. */
    private static final int AREA_EVENT_TRIGGER_COUNT = 5;

    /** The number of advertisements with a consistent area to recognize the area change. */
    private static final int CONSISTENT_CHANGE_COUNT = 3;

    /**
     * In milliseconds. A beacon unseen for 10 s gets an area-out event. Because of the one-second
     * wait in waitIfAppropriate, it is detected at most about a second late.
     */
    private static final int TIMEOUT_FOR_AREA_OUT = 10000;

    /**
     * Reference to the beacon receiver service.
     */
    private final BeaconReceiverService mService;

    /**
     * Collection to collect advertisement packets received for iBeacons from the
     * iBeacons. The collected advertisement packets will be processed in batches.
     */
    private final List<Data> mDataList = new ArrayList<Data>();

    /**
     * The identities of the beacons of which advertisement packets have
     * been received.
     */
    private final LinkedHashMap<BeaconIdentity, Data> mIdentityToDataMap =
            new LinkedHashMap<BeaconIdentity, Data>(16, (float)0.75, true);

    /**
     * Beacon areas that an area event occurred.
     */
    private final List<BeaconAreaEvent> mAreaEventList = new ArrayList<BeaconAreaEvent>();

    /**
     * Information about advertisement packets received for a specific iBeacon.
     */
    private static class Data
    {
        /** iBeacon identity. */
        final BeaconIdentity identity;

        /** Estimated proximity to iBeacon. */
        final BeaconProximity proximity;

        /** The reliability of {@link #proximity}. */
        final boolean reliable;

        /** Time stamp that indicates when the receiver received the advertisement packet. */
        long timestamp;

        /** RSSI value included in the advertisement packet. */
        int rssi;

        /** Valid when {@link #proximity} is different from the current area. */
        BeaconProximity from;

        /** The number of advertisements that suggest {@link #from}. */
        int consistent_change_count;

        /** The number of advertisements received for the beacon. */
        int count;

        /**
         * Unboxing reliable throws NullPointerException on null; computeProximity1 always supplies
         * TRUE or FALSE. count and consistent_change_count start at 0, and from starts at null.
         */
        Data(BeaconIdentity identity, BeaconProximity proximity, long timestamp, int rssi, Boolean reliable)
        {
            this.identity  = identity;
            this.proximity = proximity;
            this.timestamp = timestamp;
            this.rssi      = rssi;
            this.reliable  = (boolean)reliable;
        }
    }

    /**
     * A typed zero-length array, so toArray returns a Data[] of the right size.
     */
    private static final Data[] EMPTY_DATA_ARRAY = new Data[0];

    ServiceTask(BeaconReceiverService service)
    {
        // The thread is named after TAG, which makes it identifiable in thread dumps.
        super(TAG);

        mService = service;
    }

    /**
     * The implementation of {@link Thread#run()} method.
     */
    @Override
    public void run()
    {
        Data[] dataArray;

        // Only mStopRequested ends this loop. Interrupts do not, because waitIfAppropriate
        // swallows InterruptedException.
        for (;;)
        {
            // Wait for the next batch of the advertisement packets of iBeacons.
            // Also, collect the advertisements to process as a batch.
            synchronized (this)
            {
                if (mStopRequested)
                {
                    return;
                }

                waitIfAppropriate();

                // Checked again because notifyAll from requestStop is one of the things that ends
                // the wait.
                if (mStopRequested)
                {
                    return;
                }

                // The batch is copied under the lock and processed outside it, so
                // handleIBeaconPacket on the scan thread blocks only for the add.
                if (0 < mDataList.size())
                {
                    // Transfer the collected advertisement packets to the local variable
                    // and prepare for the next batch.
                    dataArray = mDataList.toArray(EMPTY_DATA_ARRAY);

                    mDataList.clear();
                }
                else
                {
                    // A null batch still falls through to processIdentityToDataMap, so area-out
                    // timeouts are checked on every wake-up.
                    dataArray = null;
                }
            }

            // Process the advertisement packets for iBeacons.
            processDataArray(dataArray);

            // Check the timing of the area out events.
            processIdentityToDataMap();

            // Process the area events. Perform the specified action.
            processAreaEvents();
        }
    }

    /**
     * Wait for an advertisement packet of an iBeacon.
     */
    private void waitIfAppropriate()
    {
        // Skipping the wait when data is already queued avoids sleeping through a notifyAll that
        // was sent before this thread took the lock.
        if (0 < mDataList.size())
        {
            // In this case, waiting is not appropriate.
            return;
        }

        // Wait for an advertisement packet of an iBeacon.
        try
        {
            // With no tracked beacons nothing can time out, so an untimed wait is used. It is
            // woken by handleIBeaconPacket or requestStop.
            if (0 == mIdentityToDataMap.size())
            {
                // In this case, advertisement packets of iBeacons have not been
                // discovered yet. Wait for the first one forever.
                wait();
            }
            else
            {
                // In this case, advertisement packets of iBeacons have been discovered.
                // Wait only for one second because whether a device has gone out of the
                // area of another iBeacon must be checked.
                wait(1000);
            }
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Request the task thread to stop.
     */
    void requestStop()
    {
        synchronized (this)
        {
            // Repeated calls are no-ops. notifyAll wakes run even from the untimed wait.
            if (!mStopRequested)
            {
                mStopRequested = true;

                notifyAll();
            }
        }
    }

    /** Flag to request to stop. Write access is synchronized on {@code this}. */
    private boolean mStopRequested;

    /**
     * Receive an advertisement packet of an iBeacon.
     */
    void handleIBeaconPacket(BluetoothDevice device, int rssi, IBeaconPacket packet)
    {
        // Create a data object containing the information about the advertisement packet.
        Data data = createData(device, rssi, packet);

        if (data == null)
        {
            // None of the UUIDs registered in the action list manager
            // matched the UUID of the beacon from which the advertisement
            // packet was received.
            return;
        }

        // Wake up the task thread and add the data object.
        synchronized (this)
        {
            // Runs on the caller's thread. The lock is held only for the add and the notify.
            mDataList.add(data);

            notifyAll();
        }
    }

    /**
     * Create a data object that contains information about advertisement packets
     * of an iBeacon.
     */
    private Data createData(BluetoothDevice device, int rssi, IBeaconPacket packet)
    {
        // Create an object that indentifies the iBeacon.
        BeaconIdentity identity = BeaconIdentity.createByIBeaconPacket(packet);

        // Test if the beacon ID is one of registered target beacons.
        if (!isTargetIdentity(identity))
        {
            return null;
        }

        // Estimate the relative distance between here and the iBeacon.
        Object[] judgement = computeProximity(rssi, packet);

        if (judgement == null)
        {
            return null;
        }

        BeaconProximity proximity = (BeaconProximity)judgement[0];
        Boolean          reliable = (Boolean)judgement[1];

        if (proximity == null)
        {
            return null;
        }

        // Obtain the time.
        long timestamp = System.currentTimeMillis();

        // Wall-clock milliseconds. processIdentityToDataMap compares this against the same clock,
        // so a clock change shifts area-out timing.
        return new Data(identity, proximity, timestamp, rssi, reliable);
    }

    /**
     * Test if the beacon ID is one of registered target beacons.
     */
    private boolean isTargetIdentity(BeaconIdentity identity)
    {
        // Test if the list of beacons to scan includes ones with the UUID.
        return mService.getActionListManager().isTargetUuid(identity.getUUID());
    }

    /**
     * Estimate the relative distance between here and the iBeacon based on
     * information written in the advertisement packet and RSSI of the reception.
     */
    private Object[] computeProximity(int rssi, IBeaconPacket packet)
    {
        return computeProximity1(rssi, packet);
    }

    /**
     * Estimate the relative distance between here and the iBeacon based on
     * information written in the advertisement packet and RSSI of the reception.
     */
    private Object[] computeProximity1(int rssi, IBeaconPacket packet)
    {
        // Transmission power (= power)
        double power = packet.getPower();

        // Received signal strength (= rssi)
        double rssid = (double)rssi;

        // The index that indicates the signal loss.
        double expon = (power - rssid) / 20.0;

        // Estimate the relative distance in meters.
        double meter = Math.pow(10.0, expon);

        // meter = 10^((power - rssi) / 20). For power -59 and rssi -65: (-59 + 65) / 20 = 0.3, and
        // 10^0.3 ≈ 2.0 m, which is FAR and reliable. rssi equal to power gives 1.0 m, which is
        // NEAR but not reliable.
        BeaconProximity proximity;
        // Stays FALSE unless the distance lies in the reliable band of its area.
        Boolean         reliable = Boolean.FALSE;

        if (meter <= IMMEDIATE_UPPER)
        {
            proximity = BeaconProximity.IMMEDIATE;
            if (meter <= IMMEDIATE_RELIABLE_UPPER)
            {
                reliable = Boolean.TRUE;
            }
        }
        else if (meter <= NEAR_UPPER)
        {
            proximity = BeaconProximity.NEAR;
            if (NEAR_RELIABLE_LOWER <= meter && meter <= NEAR_RELIABLE_UPPER)
            {
                reliable = Boolean.TRUE;
            }
        }
        else
        {
            proximity = BeaconProximity.FAR;
            if (FAR_RELIABLE_LOWER <= meter)
            {
                reliable = Boolean.TRUE;
            }
        }

        if (mService.isLoggable(TAG, Log.VERBOSE))
        {
            String msg = String.format(
                "power=%d, rssi=%d, major=%d, minor=%d, distance=%f (%s, reliable=%s)",
                packet.getPower(), rssi, packet.getMajor(), packet.getMinor(),
                meter, proximity.name(), reliable.toString());

            Log.v(TAG, msg);
        }

        // Element 0 is the proximity and element 1 the reliability. createData casts them in this
        // order.
        return new Object[]{proximity, reliable};
    }

    /**
     * Estimate the relative distance between here and the iBeacon based on
     * information written in the advertisement packet and RSSI of the reception.
     */
    private BeaconProximity computeProximity2(int rssi, IBeaconPacket packet)
    {
        int power = packet.getPower();

        double accuracy = calculateAccuracy(power, rssi);

        BeaconProximity proximity;

        if (accuracy < 0)
        {
            proximity = BeaconProximity.NONE;
        }
        else if (accuracy < 0.5)
        {
            proximity = BeaconProximity.IMMEDIATE;
        }
        else if (accuracy <= 4.0)
        {
            proximity = BeaconProximity.NEAR;
        }
        else
        {
            proximity = BeaconProximity.FAR;
        }

        if (mService.isLoggable(TAG, Log.DEBUG))
        {
            String msg = String.format("power=%d, rssi=%d, accuracy=%f (%s)", packet.getPower(), rssi, accuracy, proximity == null ? "null" : proximity.name());

            Log.d(TAG, msg);
        }

        return proximity;
    }

    /**
     * Estimate the distance to the beacon from the transmission power and the RSSI.
     */
    private static double calculateAccuracy(int txPower, double rssi)
    {
        double accuracy;

        if (rssi == 0)
        {
            // if we cannot determine accuracy, return -1.
            accuracy = -1.0;
        }
        else
        {
            double ratio = rssi * 1.0 / txPower;

            if (ratio < 1.0)
            {
                accuracy = Math.pow(ratio, 10);
            }
            else
            {
                accuracy = 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
            }
        }

        return accuracy;
    }

    /**
     * Process the advertisement packets of iBeacons.
     */
    private void processDataArray(Data[] dataArray)
    {
        if (dataArray == null )
        {
            return;
        }

        // Process the advertisement packets of the group.
        for (Data data : dataArray)
        {
            processData(data);
        }
    }

    /**
     * Process a data of an advertisement packet of an iBeacon.
     */
    private void processData(Data data)
    {
        // Get the identity of the iBeacon.
        BeaconIdentity identity = data.identity;

        // Look for the identity in the map.
        Data old = mIdentityToDataMap.get(identity);

        // An unreliable reading never creates or replaces an entry. It only keeps an existing
        // entry from timing out and resets its change count. The get() above already moved that
        // entry to the end of the access-ordered map.
        if (!data.reliable)
        {
            //
            // The proximity is not reliable enough.
            //

            if (old != null)
            {
                old.timestamp = data.timestamp;
                old.consistent_change_count = 0;
            }
        }
        else if (old == null)
        {
            //
            // We have not scanned any advertisement packet for the iBeacon yet.
            //
            //     Recognize that the device entered into the area of the iBeacon.
            //

            // The device has no previous area for this iBeacon.
            data.from = null;

            // Add the new data to the map.
            mIdentityToDataMap.put(data.identity, data);
        }
        else if (old.proximity != data.proximity)
        {
            //
            // The scanned advertisement packet has given a different area from
            // the previous one.
            //

            if (old.from != data.proximity)
            {
                // Start counting consistent changes toward the new area.
                old.from = data.proximity;

                old.timestamp = data.timestamp;

                old.consistent_change_count = 0;
            }
            else
            {
                // The first packet suggesting a new area sets from and zeroes the count, and each
                // further one adds 1. The switch therefore happens on the fourth consecutive
                // packet (count 3). A same-area or unreliable packet resets the count, and a third
                // area restarts it. The replacement does not fire an event itself; its own count
                // must reach AREA_EVENT_TRIGGER_COUNT first.
                old.consistent_change_count++;

                // If scanned advertisement packets have given the same area
                // repeatedly, we can recognize that the area of this device
                // has certainly changed.

                if (CONSISTENT_CHANGE_COUNT <= old.consistent_change_count)
                {
                    // Update 'from' in the new data so that it can replace
                    // the old data triggering an area change event.
                    data.from = old.proximity;

                    // Replace the old data with the new data.
                    mIdentityToDataMap.put(data.identity, data);
                }
            }
        }
        else
        {
            //
            // The scanned advertisement packet has given the same area as the
            // current one.
            //

            // Reset the consistent change count.
            old.consistent_change_count = 0;

            // Replace the timestamp with a new one.
            old.timestamp = data.timestamp;

            // Replace the RSSI value with a new one.
            old.rssi = data.rssi;

            // Add 1 to the counter.
            ++old.count;

            // Using == fires once per entry. For a new entry that is the fifth same-area packet
            // after the one that stored it, which left count at 0.
            if (old.count == AREA_EVENT_TRIGGER_COUNT)
            {
                // If the counter has reached the threshold, compose a beacon
                // area event.
                addAreaEvent(old);
            }
        }
    }

    /**
     * Add a beacon area event to {@link #mAreaEventList}.
     */
    private void addAreaEvent(Data data)
    {
        // from is null for a beacon seen for the first time and holds the previous area after an
        // area change.
        addAreaEvent(data.identity, data.from, data.proximity, data.timestamp, data.rssi);
    }

    /**
     * Add a beacon area event to {@link #mAreaEventList}.
     */
    private void addAreaEvent(BeaconIdentity identity, BeaconProximity from, BeaconProximity to, long timestamp, int rssi)
    {
        // Get the beacon ID.
        int beaconId = mService.getActionListManager().getBeaconIdByIdentity(identity);

        BeaconAreaEvent event = new BeaconAreaEvent(identity, from, to, timestamp, rssi, beaconId);

        mAreaEventList.add(event);
    }

    /**
     * Check the timing of the area out events.
     */
    private void processIdentityToDataMap()
    {
        // Prepare for area out events.

        // Estimated current time.
        long current = System.currentTimeMillis();

        // Threshold for the time to make sure that the device has gone out of an area.
        long threshold = current - TIMEOUT_FOR_AREA_OUT;

        // The beacons that have satisfied the conditions to generate an area out event.
        List<BeaconIdentity> list = new ArrayList<BeaconIdentity>();

        // The break assumes the entries run oldest timestamp first. The access order approximates
        // this, since every get() in processData moves the touched entry to the end.
        for (Map.Entry<BeaconIdentity, Data> entry : mIdentityToDataMap.entrySet())
        {
            // Get the data associated with a beacon.
            Data data = entry.getValue();

            // For example, with current = 100000 the threshold is 90000. A timestamp of 90000
            // times out, and 90001 stays.
            if (threshold < data.timestamp)
            {
                // The map is in access order, so the remaining entries are more recent.
                break;
            }

            // The data was out of the effective time range. Assume that the device has already
            // went out of the area. Create an area event reporting that the device went out of
            // the area from where the device advertised the alive message last time.
            addAreaEvent(data.identity, data.proximity, null, current, data.rssi);

            // This data will be removed from the map.
            list.add(entry.getKey());
        }

        // Removal waits for a second loop because removing during entrySet iteration would throw
        // ConcurrentModificationException.
        for (BeaconIdentity identity : list)
        {
            mIdentityToDataMap.remove(identity);
        }
    }

    /**
     * Process the area events. Perform the specified action.
     */
    private void processAreaEvents()
    {
        // Area-out events from processIdentityToDataMap are appended after this batch's in and
        // change events, so they are handled in that order.
        for (BeaconAreaEvent event : mAreaEventList)
        {
            processAreaEvent(event);
        }

        // Cleared only after every event is handled, so an event is never processed twice.
        mAreaEventList.clear();
    }

    /**
     * Process an area event.
     */
    private void processAreaEvent(BeaconAreaEvent event)
    {
        // Notify the area event to the listeners.
        notifyAreaEvent(event);

        // Get the beacon actions associated with the iBeacon.
        List<BeaconAction> actions = mService.getActionListManager().getActionsByIdentity(event.getIdentity());

        if (actions == null)
        {
            // No actions are associated with this iBeacon.
            return;
        }

        //
        // Take proper actions.
        //
        for (BeaconAction action : actions)
        {
            // Test if we should take the action.
            if (!shouldTakeAction(event, action))
            {
                continue;
            }

            // Yes, we should. Let's take the action.
            takeAction(event, action);
        }
    }

    /**
     * Notify the area event to the listeners.
     */
    private void notifyAreaEvent(BeaconAreaEvent event)
    {
        for (BeaconReceiverServiceListener listener : mService.getListeners())
        {
            try
            {
                // Throwable is caught so a failing listener cannot end the task thread or block
                // the actions below.
                listener.onAreaEvent(event);
            }
            catch (Throwable e)
            {
                // Ignore errors thrown by the listener.
            }
        }
    }

    /**
     * Test if a beacon area event matches an action.
     */
    private boolean shouldTakeAction(BeaconAreaEvent event, BeaconAction action)
    {
        boolean result = false;

        // Test if the timing matches.
        BeaconAreaEventType timing  = action.getTriggerTiming();

        // Test if the relative distance to the iBeacon matches.
        BeaconProximity     proximity = action.getTriggerDistance();

        // An in event matches an AREA_IN action when the event's to equals the trigger distance,
        // or, for distance NONE, when from is NONE. An out event matches an AREA_OUT action when
        // from equals the distance and to is not NONE, or, for distance NONE, when to is NONE. A
        // match is then throttled by hasElapsedEnough.
        boolean ain = event.isAreaIn();

        if (ain)
        {
            //
            // in
            //

            if (timing == BeaconAreaEventType.AREA_IN)
            {
                if (action.getTriggerDistance() != BeaconProximity.NONE)
                {
                    if (proximity == event.getTo())
                    {
                        result = true;
                    }
                }
                else
                {
                    if (event.getFrom() == BeaconProximity.NONE)
                    {
                        result = true;
                    }
                }
            }
        }
        else
        {
            //
            // out
            //

            if (timing == BeaconAreaEventType.AREA_OUT)
            {
                if (action.getTriggerDistance() != BeaconProximity.NONE)
                {
                    if (proximity == event.getFrom() && event.getTo() != BeaconProximity.NONE)
                    {
                        result = true;
                    }
                }
                else
                {
                    if (event.getTo() == BeaconProximity.NONE)
                    {
                        result = true;
                    }
                }
            }
        }

        if (result)
        {
            Log.d(TAG, timing + " Proximity=" + proximity + " From=" + event.getFrom() + " To="+ event.getTo());

            // Test if the 'TriggerCondition' time has elapsed enough from the last time when
            // an action was taken.
            result = hasElapsedEnough(action);
        }

        return result;
    }

    /**
     * Test if the time of the {@code triggerCondition} parameter of a
     * {@link BeaconAction} object has elapsed enough from the last time
     * the {@link BeaconAction} was applied.
     */
    private boolean hasElapsedEnough(BeaconAction action)
    {
        // Get the value of the {@code triggerCondition} parameter.
        int interval = getInterval(action);

        // getInterval returns 0 for a missing or unparsable condition, so zero, negative and
        // invalid values all disable throttling.
        if (interval <= 0)
        {
            // The action can be taken without a delay.
            return true;
        }

        // Get the time when the action was taken last time.
        long last = getActionTimestamp(action);

        // A stored timestamp of 0 is treated as never taken.
        if (last == 0)
        {
            // The action has not been taken yet.
            return true;
        }

        // Estimate the current time.
        long current = System.currentTimeMillis();

        // Elapsed time since the action was taken last time.
        long elapsed = current - last;

        // Time interval in milliseconds defined by the {@code triggerCondition} parameter.
        long interval_ms = convertIntervalToMilliseconds(interval);

        boolean result;

        // With triggerCondition "30", interval_ms is 30000. If the action was last taken at 1000
        // and now is 25000, elapsed is 24000 and the action is skipped.
        if (interval_ms <= elapsed)
        {
            // The action can be repeated.
            result = true;
        }
        else
        {
            // The action cannot be repeated yet.
            result = false;
        }

        if (mService.isLoggable(TAG, Log.DEBUG))
        {
            if (elapsed < interval_ms)
            {
                String msg = String.format(
                    "Skipped invocation of the action. ID=%d, last=%d, current=%d, elapsed=%d, interval_ms=%d",
                    action.getActionId(), last, current, elapsed, interval_ms);

                Log.d(TAG, msg);
            }
        }

        return result;
    }

    /**
     * Get the value of the {@code triggerCondition} parameter of the given
     * {@link BeaconAction} object.
     */
    private int getInterval(BeaconAction action)
    {
        int interval;

        try
        {
            // The condition is read as whole seconds in text, for example "30". Null or
            // non-numeric text lands in the catch.
            interval = Integer.parseInt(action.getTriggerCondition());
        }
        catch (Exception e)
        {
            // The trigger condition does not specify an action interval in seconds.
            if (mService.isLoggable(TAG, Log.WARN))
            {
                Log.w(TAG, "Failed to parse the trigger condition as int. triggerCondition=" + action.getTriggerCondition());
            }

            interval = 0;
        }

        return interval;
    }

    /**
     * Convert an integer that represents an action interval in seconds to the
     * corresponding interval in milliseconds.
     */
    private long convertIntervalToMilliseconds(int interval)
    {
        // The cast comes before the multiply, so intervals above 2147483 s do not overflow int.
        return (long)interval * 1000;
    }

    /**
     * Get the timestamp of an action.
     */
    private long getActionTimestamp(BeaconAction action)
    {
        return mService.getActionListManager().getActionTimestamp(action.getActionId());
    }

    /**
     * Update the timestamp of an action with the current time.
     */
    private void updateActionTimestamp(BeaconAction action)
    {
        // Called after notifyTakeAction, whose listener failures are swallowed, so the throttle
        // restarts even when every listener threw. Timestamps are keyed by action ID.
        mService.getActionListManager().setActionTimestamp(action.getActionId(), System.currentTimeMillis());
    }

    /**
     * Take an action.
     */
    private void takeAction(BeaconAreaEvent event, BeaconAction action)
    {
        // Notify that an action has been taken.
        notifyTakeAction(event, action);

        // Remember the time when the action was taken.
        updateActionTimestamp(action);
    }

    /**
     * Notify the listeners that an action has been taken.
     */
    private void notifyTakeAction(BeaconAreaEvent event, BeaconAction action)
    {
        for (BeaconReceiverServiceListener listener : mService.getListeners())
        {
            try
            {
                listener.onTakeAction(event, action);
            }
            catch (Throwable e)
            {
                // Ignore errors thrown by the listener.
            }
        }
    }
}
