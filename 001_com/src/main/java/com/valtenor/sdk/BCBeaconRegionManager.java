/*
 * Keeps an in-memory map of beacon regions keyed by region identifier, restores it from shared
 * preferences when the SDK service starts, and refreshes it from a web service no sooner than a
 * stored next-attempt time. Fetched regions reach the map through applyResponse, which caches the
 * valid ones, drops API regions absent from the response, notifies the listener and persists both
 * the map and the next attempt time. shouldRefresh gates each fetch queued by refreshBeaconRegions
 * on config flags, app token verification, that attempt time and, once regions exist, Bluetooth
 * and location access. An array of proximity UUIDs is built lazily under cacheLock and rebuilt
 * after cacheBeaconRegion sets it to null.
 */
package com.valtenor.sdk;

import app.beacon.BeaconListUtils;
import app.beacon.BeaconListener;
import app.beacon.BleUtils;
import app.beacon.RegionBatch;
import app.beacon.ServiceLocator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BCBeaconRegionManager
{
    public enum BCBeaconRegionCachingStatus {
        /**
         * The beacon regions have not yet been cached, or the caching status is unknown.
         */
        BC_BEACON_REGION_CACHING_STATUS_UNKNOWN,

        /**
         * The beacon regions have been cached.
         */
        BC_BEACON_REGION_CACHING_STATUS_CACHED
    }

    /**
     * Comes from ServiceLocator and persists both the region map and the next attempt time, keyed
     * to the service context.
     */
    public BCSharedPreferencesManager preferences;
    /**
     * onDidStartService may swap in a new map instance, so code should read this field each time
     * rather than keep a reference to an old map.
     */
    public Map<String, BCBeaconRegion> beaconRegions;
    public BeaconListener listener;


    /**
     * A null value means a refresh may run at once; it is read and written through the
     * synchronized accessors below.
     */
    public Date nextAttemptAt;
    public final Object lock = new Object();
    public Object cacheLock = new Object();
    /**
     * Null means the array must be rebuilt on the next getCachedProximityUUIDs call.
     */
    public Object[] cachedProximityUUIDs = null;

    public BCBeaconRegionManager()
    {
        beaconRegions = new ConcurrentHashMap<>();
        preferences = ServiceLocator.getInstance().getSharedPreferencesManager();
    }

    /**
     * Of these callbacks, only onDidStartService has a body; it restores state, schedules the next
     * fetch and then tries a refresh.
     */
    public IValteNorSDKServiceCallback serviceCallback = new IValteNorSDKServiceCallback()
    {
        @Override
        public void onScanStart(String callbackName, long scanModes) {}

        @Override
        public void onScanResult(String scanResult) {}

        @Override
        public void onScanStop(String callbackName, long scanModes) {}

        @Override
        public void onDidFailWithError(BCError error) {}

        @Override
        public void onDidStartService()
        {
            BCLog.Log.d(BCBeaconRegionManager.class.getSimpleName(), "onDidStartService");
            // Without a service context, nothing is loaded and the current map is kept.
            if (ValteNorSDKService.getServiceContext() != null)
            {
                Date cachedNextAttemptDate = preferences.loadBeaconRegionCacheNextAttemptAt(ValteNorSDKService.getServiceContext());
                if (cachedNextAttemptDate != null)
                {
                    setNextAttemptAt(cachedNextAttemptDate);
                }

                Map<String, BCBeaconRegion> cachedBeaconRegions = preferences.loadBeaconRegionForRegionIdentifier(ValteNorSDKService.getServiceContext());

                // The map is replaced only when saved data is non-empty, so an empty store keeps
                // the regions already in memory; the null check below matters because
                // ConcurrentHashMap rejects null keys and values.
                if (cachedBeaconRegions.size() > 0) {
                    beaconRegions = new ConcurrentHashMap<>();
                    for (Map.Entry<String, BCBeaconRegion> entry : cachedBeaconRegions.entrySet())
                    {
                        if (entry != null && entry.getKey() != null && entry.getValue() != null)
                        {
                            beaconRegions.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }

            // The list filtered with false is treated as the API-managed regions; whichever comes
            // first in the map's iteration order sets the schedule.
            List<BCBeaconRegion> apiManagedBeaconRegions = BeaconListUtils.filterByAppManaged(new ArrayList<>(beaconRegions.values()), false);
            BCLog.Log.d(BCBeaconRegionManager.class.getSimpleName(), "apiManagedBeaconRegions: %d", apiManagedBeaconRegions.size());

            if(apiManagedBeaconRegions.size() > 0){
                // Next attempt is one day after the first API region was cached
                BCBeaconRegion region = apiManagedBeaconRegions.get(0);
                Date cachedAt = region.getCachedAt();
                if(cachedAt != null){
                    // 86400000 ms is 24 hours, e.g. cachedAt 10:00 gives a next attempt at 10:00
                    // the following day; this overrides the attempt time loaded from preferences
                    // above.
                    Date next = new Date(cachedAt.getTime()+86400000L);
                    setNextAttemptAt(next);
                }
            }
            else{

                // The default region added here has a fixed identifier and no cachedAt, and it is
                // not written to preferences at this point.
                if(ServiceLocator.getInstance().getConfig().isMonitorValteNorRegionOnStartup())
                {
                    BCBeaconRegion valtenor = new BCBeaconRegion();
                    valtenor.setIdentifier("com.valtenor.ValteNor");
                    valtenor.setProximityUUIDString("61687109-905F-4436-91F8-E602F514C96D");
                    valtenor.setNamespaceID("61687109E602F514C96D");
                    beaconRegions.put(valtenor.getIdentifier(),valtenor);
                }

            }

            // Runs after restoring state so shouldRefresh sees the loaded attempt time and region
            // count.
            refreshBeaconRegions();

            if (beaconRegions.size() > 0 && listener != null)
            {
                listener.onStart();
            }
        }

        @Override
        public void onDidStopService() {}
    };

    /**
     * Allows the class to register itself as a service and start listening for broadcasts
     */
    public void registerService()
    {
        // The class name is the registration key, so registering again uses the same name.
        ValteNorSDKService.registerValteNorSDKServiceCallback(BCBeaconRegionManager.class.getName(), serviceCallback);
    }

    public void setListener(BeaconListener listener)
    {
        this.listener = listener;
    }

    public void resetCache()
    {
        // Clearing the attempt time lets shouldRefresh pass its time check, so the refresh below
        // can fetch at once if the other conditions hold.
        setNextAttemptAt(null);
        if (ValteNorSDKService.getServiceContext() != null) {
            preferences.clearBeaconRegionCacheNextAttemptAt(ValteNorSDKService.getServiceContext());
        }

        refreshBeaconRegions();
    }

    public void refreshBeaconRegions()
    {
        if (!shouldRefresh()) return;

        // The attempt time is pushed back only after both the shouldRefresh check and the token
        // check pass; a blank token leaves the schedule unchanged.
        String appToken = ServiceLocator.getInstance().getConfig().getAppToken();
        if (BleUtils.isNullOrBlank(appToken)) return;

        //Push the next attempt back five minutes before fetching.
        setNextAttemptAt(new Date(System.currentTimeMillis() + 300000L));
        // The five-minute push-back (300000 ms) set just before this keeps repeated calls from
        // queueing more requests until it expires or a successful response sets a one-day delay.
        ServiceLocator.getInstance().getWebService().queueBeaconRegionsById(appToken);
    }

    /**
     * Each call may trigger a fetch; the returned list is a snapshot, so later map changes do not
     * affect it.
     */
    public List<BCBeaconRegion> getBeaconRegionList()
    {
        refreshBeaconRegions();
        return new ArrayList<>(beaconRegions.values());
    }

    //region BCBeaconRegionManager

    /**
     * Returns a unique set of all proximity UUIDs associated to all nearby Beacon regions
     * @return a unique selection of all Proximity UUIDs associated to nearby Beacon Region
     */
    public Set<String> getProximityUUIDs()
    {
        // Duplicate UUIDs collapse into one entry, and a region with no UUID adds a null element.
        Set<String> uuids = new HashSet<>();
        for (BCBeaconRegion beaconRegion : getBeaconRegionList()) {uuids.add(beaconRegion.getProximityUUIDString());}
        return uuids;
    }

    public Object[] getCachedProximityUUIDs()
    {
        // The array is shared between callers and reused until cacheBeaconRegion resets it, so
        // callers must not modify it.
        synchronized (cacheLock) {
            if (cachedProximityUUIDs == null) {
                Set<String> uuids = getProximityUUIDs();

                //The default ValteNor proximity UUID is always included
                uuids.add("61687109-905F-4436-91F8-E602F514C96D");

                cachedProximityUUIDs = uuids.toArray();
            }
            return cachedProximityUUIDs;
        }
    }


    /**
     * Lookup and removal use only the identifier, so any stored region with that identifier is
     * removed. With shouldPersist false, neither the listener nor the store is touched;
     * applyResponse relies on this and persists once at the end.
     */
    public void removeBeaconRegion(BCBeaconRegion beaconRegion, boolean shouldPersist)
    {
        if (!beaconRegions.containsKey(beaconRegion.getIdentifier())) return;

        beaconRegions.remove(beaconRegion.getIdentifier());

        if(shouldPersist)
        {
            // listener is notified only when one is registered.
            if (listener != null) listener.onStart();
            if (ValteNorSDKService.getServiceContext() != null) {
                preferences.storeBeaconRegionCacheNextAttemptAt(ValteNorSDKService.getServiceContext(), getNextAttemptAt());
                preferences.storeBeaconRegionForRegionIdentifier(ValteNorSDKService.getServiceContext(), beaconRegions);
            }
        }
    }
    public void cacheBeaconRegion(BCBeaconRegion beaconRegion, boolean shouldPersist)
    {
        if (beaconRegion == null)
        {
            BCLog.Log.d(BCBeaconRegionManager.class.getSimpleName(), "Beacon Region is null");
            return;
        }
        if (!(beaconRegion instanceof BCBeaconRegion))
        {
            BCLog.Log.d(BCBeaconRegionManager.class.getSimpleName(), "Expected an object of type BCBeaconRegion, got %s", beaconRegion.getClass().getName());
            return;
        }
        // A region without a valid proximity UUID is rejected even if it has a namespace ID.
        if(!BleUtils.isValidUuid(beaconRegion.getProximityUUIDString()))
        {
            BCLog.Log.d(BCBeaconRegionManager.class.getSimpleName(), "Beacon Region Not Valid");
            return;
        }
        if (BleUtils.isNullOrBlank(beaconRegion.getIdentifier()))
        {
            BCLog.Log.d(BCBeaconRegionManager.class.getSimpleName(), "Beacon Region Identifier Is Null");
            return;
        }

        BCLog.Log.d(BCBeaconRegionManager.class.getSimpleName(), "cacheBeaconRegion %s", beaconRegion.getIdentifier());

        // An existing region with the same identifier is replaced, and the passed object itself is
        // stamped with the current time.
        beaconRegions.put(beaconRegion.getIdentifier(), beaconRegion);
        beaconRegion.setCachedAt(new Date());

        // Setting the array to null under cacheLock forces getCachedProximityUUIDs to rebuild it,
        // so the new region's UUID is included.
        synchronized (cacheLock) {
            cachedProximityUUIDs = null;
        }

        if(shouldPersist)
        {
            if (listener != null) listener.onStart();
            if (ValteNorSDKService.getServiceContext() != null) {
                preferences.storeBeaconRegionCacheNextAttemptAt(ValteNorSDKService.getServiceContext(), getNextAttemptAt());
                preferences.storeBeaconRegionForRegionIdentifier(ValteNorSDKService.getServiceContext(), beaconRegions);
            }
        }
    }

    public void applyResponse(RegionBatch response)
    {
        // Any total other than 200 leaves the map and the schedule untouched, so the five-minute
        // push-back from refreshBeaconRegions still applies.
        if (response.getTotal() != 200)
        {
            return;
        }
        else
        {
            List<BCBeaconRegion> cachedBeaconRegions = new ArrayList<>();
            for (BCBeaconRegion beaconRegion : response.getRegions())
            {
                if(BleUtils.isValidUuid(beaconRegion.getProximityUUIDString()))
                {
                    cacheBeaconRegion(beaconRegion, false);
                    cachedBeaconRegions.add(beaconRegion);
                }

            }

            List<BCBeaconRegion> uncachedBeaconRegions = new ArrayList<>();
            // This iterates a snapshot copy, so removing entries from the map inside the loop is
            // allowed; the call may also trigger another refresh check.
            for(BCBeaconRegion beaconRegion : getBeaconRegionList())
            {
                // contains uses BCBeaconRegion.equals on the currently stored entry. A region
                // cached by an earlier fetch whose identifier is missing from this response keeps
                // its old entry, matches nothing in the list and is removed unless it is
                // app-managed.
                if(!cachedBeaconRegions.contains(beaconRegions.get(beaconRegion.getIdentifier())) && !beaconRegion.isAppManaged())
                {
                    removeBeaconRegion(beaconRegion, false);
                    uncachedBeaconRegions.add(beaconRegion);
                }
            }

            cachedBeaconRegions.size();
            uncachedBeaconRegions.size();

            if (cachedBeaconRegions.size() > 0 || uncachedBeaconRegions.size() > 0 )
            {
                if (listener != null)
                {
                    listener.onStart();
                }
            }

            // from successful attempt
            setNextAttemptAt(new Date(System.currentTimeMillis() + 86400000L));
            // Storing both values once here saves the whole batch in one write instead of one
            // write per region.
            if (ValteNorSDKService.getServiceContext() != null) {
                preferences.storeBeaconRegionCacheNextAttemptAt(ValteNorSDKService.getServiceContext(), getNextAttemptAt());
                preferences.storeBeaconRegionForRegionIdentifier(ValteNorSDKService.getServiceContext(),beaconRegions);
            }
        }
    }

    /**
     * The listener is not notified, and the cached UUID array is left as it is.
     */
    public void clearCachedBeaconRegions()
    {
        setNextAttemptAt(null);

        beaconRegions.clear();
        if (ValteNorSDKService.getServiceContext() != null) {
            preferences.clearBeaconRegionCacheNextAttemptAt(ValteNorSDKService.getServiceContext());
            preferences.clearBeaconRegionForRegionIdentifier(ValteNorSDKService.getServiceContext());
        }

        BCLog.Log.d(BCBeaconRegionManager.class.getSimpleName(), "clearCachedBeaconsRegions !!");
    }

    public final Date getNextAttemptAt()
    {
        // Locking gives consistent reads across the service callback and the threads that call
        // refresh.
        synchronized(lock) { return nextAttemptAt; }
    }

    public final void setNextAttemptAt(Date date)
    {
        synchronized(lock) { nextAttemptAt = date;}
    }

    public final boolean shouldRefresh()
    {
        // Checks run cheapest first: config flag, token verification, attempt time, then device
        // state.
        if (!ServiceLocator.getInstance().getConfig().isMonitorAllAvailableRegionsOnStartup()) return false;

        ValteNorSDK.BCAppTokenVerificationStatus status = ValteNorSDK.getAppTokenVerificationStatus();
        if (status != ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED) return false;

        long now = System.currentTimeMillis();
        boolean shouldUpdate = (getNextAttemptAt() == null || (getNextAttemptAt().getTime() < now));
        if (!shouldUpdate) return false;
        // With no regions yet, a fetch goes ahead even without Bluetooth or location; once regions
        // exist, both must be available.
        if (beaconRegions.size() == 0) return true;
        return (ValteNorSDK.isBluetoothEnabled() && ValteNorSDK.isLocationAuthorized(ValteNorSDKService.getServiceContext()));
    }

    //endregion
}
