/*
 * Holds the beacon action list downloaded from the server, along with the lookup tables derived
 * from it, and answers scan and action queries from those tables. A refresh gets an access token
 * and downloads the list. If the server reports an invalid token, it forces one token refresh and
 * retries the download once. It then converts the response into a BeaconReceiverActionList,
 * installs it through setActionList, notifies the listeners, and schedules the next automatic
 * refresh if that is enabled. setActionList rebuilds every derived table under the instance lock,
 * so readers see tables from one list. Per-action timestamps sit in a separate map with its own
 * lock, and a timestamp survives refreshes as long as its action id is still in the list.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

import android.util.Log;

import io.tangerine.beaconreceiver.android.sdk.response.GetActionListAppResponse;
import io.tangerine.beaconreceiver.android.sdk.response.StatusCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Shared by the service's scanning and action handling. All derived tables are replaced together
 * and are read under the instance lock, except where a method reads a field directly.
 */
class ActionListManager
{
    public static final String TAG = "Tangerine.ActionListManager";

    private final BeaconReceiverService mService;
    /**
     * Null until the first successful refresh or setActionList call.
     */
    private BeaconReceiverActionList mActionList;
    /**
     * Array form of mUuidSet, handed out by getUUIDs. It is null when the list has no beacons or
     * no parseable UUID, and setUuids can overwrite it without touching mUuidSet.
     */
    private UUID[] mUuidArray;
    /**
     * Distinct UUIDs parsed from the beacons; isTargetUuid uses it for membership tests.
     */
    private Set<UUID> mUuidSet;
    /**
     * An action whose trigger timing or distance is not a known enum name is stored here with a
     * null value, because createBeaconAction returns null for it.
     */
    private Map<Integer, BeaconAction> mActionIdToActionMap;
    /**
     * Contains only beacons with a parseable UUID and at least one action id that resolves to a
     * non-null BeaconAction.
     */
    private Map<BeaconIdentity, List<BeaconAction>> mIdentityToActionsMap;
    private Map<BeaconIdentity, Integer> mIdentityToBeaconIdMap;
    /**
     * Final and used as its own lock, so timestamp reads and writes never wait on the instance
     * lock. It is pruned in place rather than replaced when a new list is installed.
     */
    private final Map<Integer, Long> mActionIdToTimestampMap = new HashMap<Integer, Long>();


    ActionListManager(BeaconReceiverService service)
    {
        mService = service;
    }


    BeaconReceiverActionList getActionList()
    {
        synchronized (this) {
            return mActionList;
        }
    }


    /**
     * Builds the tables in dependency order: the UUID array needs the set, and the
     * identity-to-actions map needs the action-id map. The new action map is copied to a local so
     * the timestamps can be pruned after the instance lock is released. Passing null sets every
     * derived table to null and empties the timestamp map.
     */
    void setActionList(BeaconReceiverActionList actionList)
    {
        Map<Integer, BeaconAction> actionMap;

        synchronized (this) {
            mActionList = actionList;
            mUuidSet = extractUuidSet(actionList);
            mUuidArray = createUuidArray(mUuidSet);
            mActionIdToActionMap = createActionIdToActionMap(actionList);
            mIdentityToActionsMap = createIdentityToActionsMap(actionList, mActionIdToActionMap);
            mIdentityToBeaconIdMap = createIdentityToBeaconIdMap(actionList);
            actionMap = mActionIdToActionMap;
        }

        synchronized (mActionIdToTimestampMap) {
            updateActionIdToTimestampMap(mActionIdToTimestampMap, actionMap);
        }
    }

    /**
     * Runs after every refresh attempt, whether it succeeded or failed, so automatic refreshing
     * keeps going after a failed download.
     */
    private void scheduleAutoRefreshIfAppropriate()
    {
        if (mService.getActionListRefreshManager().isAutoRefresh()) {
            mService.getActionListRefreshManager().schedule();
        }
    }

    /**
     * Drops timestamps for action ids that are no longer in the list. For example, timestamps for
     * ids {1,2,3} and new actions {2,3,4} leave entries for 2 and 3; id 4 gets an entry only when
     * setActionTimestamp is called. Ids to remove are collected first, because removing while
     * iterating the key set would throw ConcurrentModificationException.
     */
    private void updateActionIdToTimestampMap(Map<Integer, Long> timestampMap, Map<Integer, BeaconAction> actionMap)
    {
        if (actionMap == null || actionMap.size() == 0) {
            timestampMap.clear();
        } else {
            List<Integer> actionIdsToRemove = new ArrayList<Integer>();
            for (Integer actionId : timestampMap.keySet()) {
                if (!actionMap.containsKey(actionId)) {
                    actionIdsToRemove.add(actionId);
                }
            }

            for (Integer actionId : actionIdsToRemove) {
                timestampMap.remove(actionId);
            }
        }
    }


    /**
     * May block on token and network calls through refreshIfNecessary. Returns null if that
     * refresh fails, or if the installed list has no valid UUID.
     */
    UUID[] getUUIDs()
    {
        if (!refreshIfNecessary()) {
            return null;
        }

        synchronized (this) {
            return mUuidArray;
        }
    }

    /**
     * uuidsString must not be null, since its length is read directly. Malformed entries are
     * skipped, so {"bad", one valid UUID} gives an array of one. If nothing parses, the previous
     * array is kept. mUuidSet is left unchanged, so isTargetUuid does not see these UUIDs.
     */
    public void setUuids(String[] uuidsString)
    {
        Set<UUID> uuidSet = new HashSet<UUID>();

        for (int i = 0; i < uuidsString.length; ++i) {
            try {
                UUID uuid = UUID.fromString(uuidsString[i]);
                uuidSet.add(uuid);
            }
            catch (Exception e) {
                if (mService.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Ignored malformed UUID: " + uuidsString[i]);
                }
            }
        }

        if (uuidSet.size() == 0) {
            if (mService.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "The action list contains no valid UUID.");
            }
        } else {
            mUuidArray = createUuidArray(uuidSet);
        }
    }



    /**
     * Refreshes whenever the access token is not valid, even if a list is already cached.
     * Otherwise it refreshes only when no list has been installed yet, and returns true straight
     * away if one exists.
     */
    private boolean refreshIfNecessary()
    {
        boolean valid = mService.getAccessTokenManager().isValid();

        if (!valid) {
            return refresh();
        }

        BeaconReceiverActionList actionList = mActionList;

        return (actionList != null)? true : refresh();
    }


    /**
     * The result is doRefresh's result; scheduling does not change it.
     */
    boolean refresh()
    {
        boolean result = doRefresh();
        scheduleAutoRefreshIfAppropriate();
        return result;
    }


    /**
     * The new list is installed before listeners are called, so a listener querying this manager
     * already sees the refreshed tables. Listeners run on the thread that performed the refresh.
     */
    private boolean doRefresh()
    {
        GetActionListAppResponse res = downloadActionListWithRetry();
        if (res == null) {
            return false;
        }

        // Build the action list.
        BeaconReceiverActionList actionList = buildActionList(res);

        // Set the new action list.
        // For future calls to {@link #getActionList()} and {@link #getUUIDs()}.
        setActionList(actionList);

        // Notify the listeners that the action list was refreshed.
        List<BeaconReceiverServiceListener> listeners = mService.getListeners();
        notifyRefresh(actionList, listeners);

        return true;
    }


    /**
     * The first token request does not force a refresh. Example: if the first download returns
     * INVALID_ACCESS_TOKEN, getAccessToken(true) forces a new token and the download is retried
     * once. If the retry also returns INVALID_ACCESS_TOKEN, it fails the OK check below and null
     * is returned.
     */
    private GetActionListAppResponse downloadActionListWithRetry()
    {
        // Get the access token.
        boolean invalidToken = false;
        String accessToken = getAccessToken(invalidToken);
        if (accessToken == null) {
            // The method reported an error.
            return null;
        }

        // Download the action list for this application.
        GetActionListAppResponse res = downloadActionList(accessToken);
        if (res == null) {
            // The method reported an error.
            return null;
        }

        // Status code returned from the server.
        StatusCode code = StatusCode.getByCode(res.getStatus());

        // If the access token is invalid.
        if (code == StatusCode.INVALID_ACCESS_TOKEN) {
            // Retry refreshing the access token.
            invalidToken = true;
            accessToken = getAccessToken(invalidToken);
            if (accessToken == null) {
                // The method reported an error.
                return null;
            }

            // Retry downloading the action list.
            res = downloadActionList(accessToken);
            if (res == null) {
                // The method reported an error.
                return null;
            }

            code = StatusCode.getByCode(res.getStatus());
        }

        // Any final status other than OK is logged with its raw code and message and treated as
        // failure.
        if (code != StatusCode.OK) {
            if (mService.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Failed to get the action list from the server. [" + res.getStatus() + "] " + res.getStatusMessage());
            }

            return null;
        }

        return res;
    }


    /**
     * The invalid flag is passed through to the access token manager's refresh. When that refresh
     * reports false, the failure is logged here and null is returned, so callers only need a null
     * check.
     */
    private String getAccessToken(boolean invalid)
    {
        if (mService.getAccessTokenManager().refresh(invalid) == false)
        {
            if (mService.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Failed to get the action list due to failure of refreshing the access token.");
            }

            return null;
        }

        return mService.getAccessTokenManager().getAccessToken();
    }


    /**
     * Returns null without attempting a request when the device reports no network connection. An
     * IOException from the server call is logged and also becomes null. The application id is read
     * from the credentials manager on every call.
     */
    private GetActionListAppResponse downloadActionList(String accessToken)
    {
        if (!Net.isConnected(mService))
        {
            if (mService.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Cannot download the action list because the network is not connected.");
            }

            return null;
        }

        try
        {
            int applicationId = mService.getCredentialsManager().getApplicationId();

            // Download the action list from the server for this application.
            GetActionListAppResponse res = mService.getServerApi().getActionListApp(accessToken, applicationId);

            return res;
        }
        catch (IOException cause)
        {
            if (mService.isLoggable(TAG, Log.ERROR))
            {
                Log.e(TAG, "Failed to get the action list from the server.", cause);
            }

            return null;
        }
    }


    /**
     * A section missing from the response leaves the matching array null rather than empty, so
     * later code checks each array for null.
     */
    private static BeaconReceiverActionList buildActionList(GetActionListAppResponse response)
    {
        BeaconReceiverActionList list = new BeaconReceiverActionList();

        setupBeacons(list, response);
        setupActions(list, response);
        setupServices(list, response);
        setupSites(list, response);
        setupFloors(list, response);
        list.lastCheckDate = response.getLastCheckDate();

        return list;
    }


    /**
     * major and minor arrive as strings and go through toInt, so a non-numeric value becomes 0. A
     * beacon with no ACTION entries keeps actionIds null, and createIdentityToActionsMap skips it.
     */
    private static void setupBeacons(BeaconReceiverActionList list, GetActionListAppResponse response)
    {
        List<GetActionListAppResponse.Beacon> beacons = response.getBeacons();
        if (beacons == null) {
            // No BEACON entry.
            return;
        }

        int nBeacons = beacons.size();
        list.beacons = new BeaconReceiverActionList.Beacon[nBeacons];

        for (int beaconIndex = 0; beaconIndex < nBeacons; ++beaconIndex) {
            GetActionListAppResponse.Beacon beacon = beacons.get(beaconIndex);

            BeaconReceiverActionList.Beacon beaconItem = new BeaconReceiverActionList.Beacon();
            list.beacons[beaconIndex] = beaconItem;

            beaconItem.beaconId     = beacon.getBeaconID();
            beaconItem.uuid         = beacon.getUuid();
            beaconItem.major        = toInt(beacon.getMajor());
            beaconItem.minor        = toInt(beacon.getMinor());
            beaconItem.floorId      = beacon.getFloorID();

            List<GetActionListAppResponse.Beacon.Action> actions = beacon.getActions();
            if (actions == null) {
                // No ACTION entry.
                continue;
            }

            int nActions = actions.size();
            beaconItem.actionIds = new int[nActions];

            for (int actionIndex = 0; actionIndex < nActions; ++actionIndex) {
                GetActionListAppResponse.Beacon.Action action = actions.get(actionIndex);
                beaconItem.actionIds[actionIndex] = action.getActionID();
            }
        }
    }


    /**
     * triggerTiming and triggerDistance are copied as raw strings; createBeaconAction later turns
     * them into enum values or drops the action.
     */
    private static void setupActions(BeaconReceiverActionList list, GetActionListAppResponse response)
    {
        List<GetActionListAppResponse.Action> actions = response.getActions();
        if (actions == null) {
            // No ACTION entry.
            return;
        }

        int nActions = actions.size();
        list.actions = new BeaconReceiverActionList.Action[nActions];

        for (int actionIndex = 0; actionIndex < nActions; ++actionIndex) {
            GetActionListAppResponse.Action action = actions.get(actionIndex);

            BeaconReceiverActionList.Action actionItem = new BeaconReceiverActionList.Action();
            list.actions[actionIndex] = actionItem;

            actionItem.name                 = action.getName();
            actionItem.actionID             = action.getActionID();
            actionItem.triggerTiming        = action.getTriggerTiming();
            actionItem.triggerDistance      = action.getTriggerDistance();
            actionItem.actionDetailHash     = action.getActionDetailHash();
            actionItem.triggerCondition     = action.getTriggerCondition();
        }
    }


    /**
     * Copies each service's id and name; the array keeps the response's order.
     */
    private static void setupServices(BeaconReceiverActionList list, GetActionListAppResponse response)
    {
        List<GetActionListAppResponse.Service> services = response.getServices();
        if (services == null) {
            // No SERVICE entry.
            return;
        }

        int nServices = services.size();
        list.services = new BeaconReceiverActionList.Service[nServices];

        for (int serviceIndex = 0; serviceIndex < nServices; ++serviceIndex) {
            GetActionListAppResponse.Service service = services.get(serviceIndex);

            BeaconReceiverActionList.Service serviceItem = new BeaconReceiverActionList.Service();
            list.services[serviceIndex] = serviceItem;

            serviceItem.serviceID = service.getServiceID();
            serviceItem.name      = service.getName();
        }
    }


    /**
     * Copies each site's fields as returned, including the serviceID that links it to a service
     * entry.
     */
    private static void setupSites(BeaconReceiverActionList list, GetActionListAppResponse response)
    {
        List<GetActionListAppResponse.Site> sites = response.getSites();
        if (sites == null) {
            // No SITE entry.
            return;
        }

        int nSites = sites.size();
        list.sites = new BeaconReceiverActionList.Site[nSites];

        for (int siteIndex = 0; siteIndex < nSites; ++siteIndex) {
            GetActionListAppResponse.Site site = sites.get(siteIndex);

            BeaconReceiverActionList.Site siteItem = new BeaconReceiverActionList.Site();
            list.sites[siteIndex] = siteItem;

            siteItem.siteID     = site.getSiteID();
            siteItem.name       = site.getName();
            siteItem.address    = site.getAddress();
            siteItem.latitude   = site.getLatitude();
            siteItem.longitude  = site.getLongitude();
            siteItem.serviceID  = site.getServiceID();
        }
    }


    /**
     * Each floor keeps the siteID that links it to a site; beacons refer to floors through
     * floorId.
     */
    private static void setupFloors(BeaconReceiverActionList list, GetActionListAppResponse response)
    {
        List<GetActionListAppResponse.Floor> floors = response.getFloors();
        if (floors == null) {
            // No FLOOR entry.
            return;
        }

        int nFloors = floors.size();
        list.floors = new BeaconReceiverActionList.Floor[nFloors];

        for (int floorIndex = 0; floorIndex < nFloors; ++floorIndex) {
            GetActionListAppResponse.Floor floor = floors.get(floorIndex);

            BeaconReceiverActionList.Floor floorItem = new BeaconReceiverActionList.Floor();
            list.floors[floorIndex] = floorItem;

            floorItem.floorID = floor.getFloorID();
            floorItem.name    = floor.getName();
            floorItem.siteID  = floor.getSiteID();
        }
    }


    /**
     * Falls back to 0 on any parse failure. For example, "12" gives 12, "abc" gives 0, and null
     * gives 0, because Integer.parseInt(null) throws NumberFormatException.
     */
    private static int toInt(String text)
    {
        int result = 0;

        try
        {
            result = Integer.parseInt(text);
        }
        catch (NumberFormatException cause)
        {
        }

        return result;
    }


    /**
     * Returns null rather than an empty set when there are no beacons or no valid UUIDs, so
     * createUuidArray gives null and isTargetUuid answers false. Duplicate UUIDs collapse: three
     * beacons sharing one UUID give a set of one. Catching Exception also covers a null uuid
     * string.
     */
    private Set<UUID> extractUuidSet(BeaconReceiverActionList actionList)
    {
        if (actionList == null) {
            return null;
        }

        BeaconReceiverActionList.Beacon[] beacons = actionList.beacons;
        if (beacons == null) {
            if (mService.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "The action list contains no beacon.");
            }

            return null;
        }

        Set<UUID> uuidSet = new HashSet<UUID>();

        for (int i = 0; i < beacons.length; ++i)
        {
            try {
                UUID uuid = UUID.fromString(beacons[i].uuid);
                uuidSet.add(uuid);
            }
            catch (Exception e) {
                if (mService.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Ignored malformed UUID: " + beacons[i].uuid);
                }
            }
        }

        if (uuidSet.size() == 0) {
            if (mService.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "The action list contains no valid UUID.");
            }

            return null;
        }

        return uuidSet;
    }


    /**
     * Array order follows HashSet iteration, not the order of the beacons in the list.
     */
    private static UUID[] createUuidArray(Set<UUID> uuidSet)
    {
        if (uuidSet == null) return null;

        UUID[] uuids = new UUID[uuidSet.size()];

        uuidSet.toArray(uuids);

        return uuids;
    }


    /**
     * Catches Throwable so that one failing listener neither stops the remaining listeners nor
     * turns a successful refresh into a failure.
     */
    private static void notifyRefresh(BeaconReceiverActionList actionList, List<BeaconReceiverServiceListener> listeners)
    {
        for (BeaconReceiverServiceListener listener : listeners)
        {
            try
            {
                listener.onActionListRefreshed(actionList);
            }
            catch (Throwable cause)
            {
                // Ignore an exception thrown from a listener.
                continue;
            }
        }
    }


    /**
     * Returns null when the list or its actions array is null. If two actions share an actionID,
     * the later one in the array replaces the earlier.
     */
    private static Map<Integer, BeaconAction> createActionIdToActionMap(BeaconReceiverActionList actionList)
    {
        Map<Integer, BeaconAction> actionIdToActionMap = null;

        if (actionList != null)
        {
            BeaconReceiverActionList.Action[] actions = actionList.actions;

            if (actions != null)
            {
                actionIdToActionMap = new HashMap<Integer, BeaconAction>();

                for (int i = 0; i < actions.length; ++i)
                {
                    BeaconReceiverActionList.Action action = actions[i];
                    BeaconAction ba = createBeaconAction(action);
                    actionIdToActionMap.put(action.actionID, ba);
                }
            }
        }

        return actionIdToActionMap;
    }


    /**
     * Action ids that are missing from the map or map to null are skipped. For example, a beacon
     * with ids {5,9}, where 9 is unknown, maps to a list holding only action 5. Beacons that
     * produce the same identity overwrite one another, and the last one wins.
     */
    private Map<BeaconIdentity, List<BeaconAction>> createIdentityToActionsMap(
            BeaconReceiverActionList actionList,
            Map<Integer, BeaconAction> actionIdToActionMap)
    {
        Map<BeaconIdentity, List<BeaconAction>> identityToActionsMap = null;

        if (actionList != null && actionIdToActionMap != null) {
            BeaconReceiverActionList.Beacon[] beacons = actionList.beacons;

            if (beacons != null) {
                identityToActionsMap = new HashMap<BeaconIdentity, List<BeaconAction>>();

                for (int i = 0; i < beacons.length; ++i) {
                    BeaconReceiverActionList.Beacon beacon = beacons[i];
                    int[] actionIds = beacon.actionIds;

                    if (actionIds == null || actionIds.length == 0) {
                        continue;
                    }

                    BeaconIdentity identity = createBeaconIdentity(beacon);
                    if (identity == null) {
                        continue;
                    }

                    List<BeaconAction> baList = new ArrayList<BeaconAction>(actionIds.length);

                    for (int j = 0; j < actionIds.length; ++j) {
                        BeaconAction ba = actionIdToActionMap.get(actionIds[j]);
                        if (ba != null) {
                            baList.add(ba);
                        }
                    }

                    if (baList.size() != 0) {
                        identityToActionsMap.put(identity, baList);
                    }
                }
            }
        }

        return identityToActionsMap;
    }


    /**
     * Returns null for a null or empty beacons array. Each beacon's identity maps to its server
     * beaconId, and a later beacon with the same identity replaces an earlier one.
     */
    private Map<BeaconIdentity, Integer> createIdentityToBeaconIdMap(BeaconReceiverActionList actionList)
    {
        if (actionList == null ||
            actionList.beacons == null ||
            actionList.beacons.length == 0)
        {
            return null;
        }

        Map<BeaconIdentity, Integer> map = new HashMap<BeaconIdentity, Integer>();

        for (BeaconReceiverActionList.Beacon beacon : actionList.beacons)
        {
            BeaconIdentity identity = createBeaconIdentity(beacon);
            map.put(identity, beacon.beaconId);
        }

        return map;
    }


    /**
     * An identity combines the parsed UUID with major and minor. When the UUID string is
     * malformed, this logs a warning and returns null, and callers skip that beacon.
     */
    private BeaconIdentity createBeaconIdentity(BeaconReceiverActionList.Beacon beacon)
    {
        try
        {
            BeaconIdentity identity =
                new BeaconIdentity(UUID.fromString(beacon.uuid), beacon.major, beacon.minor);

            return identity;
        }
        catch (IllegalArgumentException cause)
        {
            if (mService.isLoggable(TAG, Log.WARN))
            {
                Log.w(TAG, "Invalid UUID format: " + beacon.uuid);
            }

            return null;
        }
    }


    /**
     * valueOf needs the exact enum constant name, so any other string, or null, is caught and the
     * method returns null. That null ends up as the value in the action-id map.
     */
    private static BeaconAction createBeaconAction(BeaconReceiverActionList.Action action)
    {
        BeaconAction result = null;
        BeaconAreaEventType timing;
        BeaconProximity distance;

        try
        {
            timing = BeaconAreaEventType.valueOf(action.triggerTiming);
            distance = BeaconProximity.valueOf(action.triggerDistance);
        }
        catch (Exception e) {
            // Unknown trigger timing or distance.
            return result;
        }

        result = new BeaconAction(action.name, action.actionID,
                                  timing, distance, action.actionDetailHash, action.triggerCondition);

        return result;
    }


    /**
     * Returns null when no list is installed, when the id is unknown, or when the action's
     * triggers were not recognised.
     */
    BeaconAction getActionByActionId(int actionId)
    {
        synchronized (this) {
            return (mActionIdToActionMap == null)? null : mActionIdToActionMap.get(actionId);
        }
    }


    /**
     * Returns the list held in the table itself, so changing it changes what later lookups return.
     * Returns null before a list is installed or for identities with no resolvable action.
     */
    List<BeaconAction> getActionsByIdentity(BeaconIdentity identity)
    {
        synchronized (this) {
            return (mIdentityToActionsMap == null)? null : mIdentityToActionsMap.get(identity);
        }
    }


    /**
     * 0 means no beacon id: it is returned for a null identity, when no table exists, and for an
     * unknown identity.
     */
    int getBeaconIdByIdentity(BeaconIdentity identity)
    {
        if (identity == null) {
            return 0;
        }

        synchronized (this) {
            if (mIdentityToBeaconIdMap == null) {
                return 0;
            }

            Integer beaconId = mIdentityToBeaconIdMap.get(identity);
            return (beaconId == null)? 0 : beaconId;
        }
    }


    /**
     * False for a null UUID, and until a list containing at least one valid UUID has been
     * installed.
     */
    boolean isTargetUuid(UUID uuid)
    {
        boolean isTarget = false;

        if (uuid != null) {
            synchronized (this) {
                if (mUuidSet != null) {
                    isTarget = mUuidSet.contains(uuid);
                }
            }
        }

        return isTarget;
    }


    /**
     * 0 when no timestamp has been stored for the action, or after setActionList has pruned it.
     */
    long getActionTimestamp(int actionId)
    {
        synchronized (mActionIdToTimestampMap) {
            Long value = mActionIdToTimestampMap.get(actionId);
            return (value == null)? 0 : value;
        }
    }


    /**
     * Overwrites any earlier value. An id that is not in the current list is kept until the next
     * setActionList removes it.
     */
    void setActionTimestamp(int actionId, long timestamp)
    {
        synchronized (mActionIdToTimestampMap) {
            mActionIdToTimestampMap.put(actionId, timestamp);
        }
    }
}
