/*
 * Tracks which sites the device is near, inside or ranging beacons in, and reports these to
 * registered callbacks. A public start method registers a callback and, once the SDK service has a
 * context, gets the site manager, visit tracker and location client from the ServiceLocator and
 * attaches one shared listener to them. That listener's events flow through per-site activity
 * monitors, which hold each site's inside/outside state and last ranged beacons. The monitors then
 * feed enter/exit notices, nearby-site lists, ranging results and rebuilt micro locations back to
 * the callbacks. Callback maps are weak and are locked on the map object itself; monitors are
 * created lazily by site ID.
 */
package com.valtenor.sdk;

import app.beacon.BeaconListUtils;
import app.beacon.BleUtils;
import app.beacon.LocationClient;
import app.beacon.ServiceLocator;
import app.beacon.SiteListener;
import app.beacon.SiteManager;
import app.beacon.VisitTracker;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Use this class to monitor site activity and receive updates of your micro location
 * through a {@link com.valtenor.sdk.BCMicroLocationManagerCallback}.
 */
@Deprecated
public class BCMicroLocationManager
{
    /**
     * Default radius for nearby sites, 3218.69 meters (roughly 3.2 km); getSitesNear receives it
     * through mDistanceFilter unless setDistanceFilter replaces it.
     */
    public static final double BC_DEFAULT_NEARBY_SITES_DISTANCE_FILTER_IN_METERS = 3218.69;

    public static final String TAG = "BCMicroLocationManager";

    /**
     * When true, updateMicroLocation sends an update only if microLocationsAreDifferent reports a
     * change; when false, every recomputed micro location is sent.
     */
    public volatile Boolean mUpdatingMicroLocationOnlyOnProximityChanges = false;
    /**
     * Set true once startUpdatingMicroLocation has wired up the listeners and false again by
     * stopUpdatingMicroLocation; it keeps a second start from fetching and attaching the services
     * again.
     */
    public volatile Boolean mIsUpdatingMicroLocation = false;

    /**
     * The last micro location sent to any callback; updateMicroLocation compares new results
     * against it and then replaces it.
     */
    public BCMicroLocation mMicroLocation;
    /**
     * Holds a single site whose ranging was asked for before the service started; a later request
     * made before the start overwrites it, and onDidStartService clears it.
     */
    public BCSite mSiteToRange;

    /**
     * These three stay null until startUpdatingMicroLocation runs; until then, the getters and
     * queries that test for null return false, null, NOT_DETERMINED or empty sets.
     */
    public LocationClient mLocationManagerClient;
    public SiteManager mSiteManagerInternal;
    public VisitTracker mVisitTracker;

    public double mDistanceFilter = BC_DEFAULT_NEARBY_SITES_DISTANCE_FILTER_IN_METERS;

    /**
     * Used as a weak set, with each callback mapped to itself. Callbacks get nearby-site, ranging
     * and visit events from it. A callback kept only here can be garbage collected and silently
     * drop out, so callers must hold their own reference.
     */
    public WeakHashMap<BCMicroLocationManagerCallback, BCMicroLocationManagerCallback> mMicroLocationManagerCallbacks = new WeakHashMap<BCMicroLocationManagerCallback, BCMicroLocationManagerCallback>();
    /**
     * Callbacks that asked for micro location updates, mapped to their enabled flag; only these
     * receive enter/exit and micro location events unless the site itself is monitored.
     */
    public WeakHashMap<BCMicroLocationManagerCallback, Boolean> mUpdatingMicroLocationEnabled = new WeakHashMap<BCMicroLocationManagerCallback, Boolean>();
    /**
     * Monitors keyed by site ID, with the empty string keying beacons that have no site. This
     * class only adds entries; getSiteActivityMonitorForSiteID creates them on first lookup.
     */
    public Map<String, BCSiteActivityMonitor> mSiteActivityMonitorForSiteID = new ConcurrentHashMap<String, BCSiteActivityMonitor>();

    /**
     * The nearby set from the last comparison; fireDidUpdateNearbySitesIfNeeded replaces it with
     * the set returned by getSitesNear.
     */
    public Set<BCSite> mLastNearbySites = Collections.synchronizedSet(new HashSet<BCSite>());


    //region Singleton init
    public static class SingletonHolder
    {
        /**
         * The holder class is first loaded when getInstance runs, so the shared instance is
         * created on first use.
         */
        public static final BCMicroLocationManager INSTANCE = new BCMicroLocationManager();
    }

    /**
     * Obtain an access to the shared instance of this object.
     */
    public static BCMicroLocationManager getInstance()
    {
        return SingletonHolder.INSTANCE;
    }
    /**
     * Create a new instance of BCMicroLocationManager.
     */
    public static BCMicroLocationManager newInstance()
    {
        // Returns a separate manager with its own callback maps and monitors, apart from the
        // shared instance.
        return new BCMicroLocationManager();
    }

    public BCMicroLocationManager()
    {

    }
    //endregion

    public static String stringForSiteState(BCSite.BCSiteState siteState)
    {
        // The state must be non-null, since a switch on a null enum throws NullPointerException.
        switch (siteState)
        {
            case BC_SITE_STATE_INSIDE: return "Inside";
            case BC_SITE_STATE_OUTSIDE: return "Outside";
            default: return "Unknown";
        }
    }


    //region Private

    /**
     * Start updating your micro location.
     */
    private void startUpdatingMicroLocation()
    {
        // The services are fetched and the listener attached only on the first start; later starts
        // skip to the notifications below.
        if (!isUpdatingMicroLocation())
        {
            BCLog.Log.d(TAG, "start updating micro location");

            // The getter names differ from the types they return: getSettings returns the
            // SiteManager, getBleScanner the VisitTracker and getSyncManager the LocationClient.
            mSiteManagerInternal = ServiceLocator.getInstance().getSettings();
            mSiteManagerInternal.addListener(this, mMicroLocationManagerCallback);

            mVisitTracker = ServiceLocator.getInstance().getBleScanner();
            mVisitTracker.addListener(this, mMicroLocationManagerCallback);

            mLocationManagerClient = ServiceLocator.getInstance().getSyncManager();
            mLocationManagerClient.setListener(mMicroLocationManagerCallback);

            setIsUpdatingMicroLocation(true);
        }

        // Forced so that a callback added while updates are already running still gets the current
        // nearby sites and the replayed site states, even when nothing has changed.
        fireDidUpdateNearbySitesIfNeeded(true);
        requestStateForAllCachedSites();
    }

    /**
     * Start ranging beacons in site.
     *
     * @param site site
     */
    private void startRangingBeaconsInSite(BCSite site)
    {
        // Creates the monitor if needed, then starts ranging only if it is not already ranging, so
        // repeated calls don't restart it.
        BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSite(site);
        if (!siteActivityMonitor.isRangingBeacons())
            siteActivityMonitor.startRangingBeacons();
    }

    /**
     * The site must be non-null because its ID is read directly.
     */
    private BCSiteActivityMonitor getSiteActivityMonitorForSite(BCSite site)
    {
        return getSiteActivityMonitorForSiteID(site.getSiteID());
    }

    /**
     * Returns the activity monitor for the site ID, creating it if needed.
     */
    private BCSiteActivityMonitor getSiteActivityMonitorForSiteID(String siteID)
    {
        // Because lookups create missing monitors, any query by site ID, including the
        // empty-string lookups in updateMicroLocation, leaves a monitor in the map and makes that
        // ID show up in getMonitoredSites and getRangedSites.
        BCSiteActivityMonitor siteActivityMonitor = mSiteActivityMonitorForSiteID.get(siteID);
        if (siteActivityMonitor == null)
        {
            siteActivityMonitor = new BCSiteActivityMonitor(siteID);
            mSiteActivityMonitorForSiteID.put(siteID, siteActivityMonitor);
        }

        return siteActivityMonitor;
    }

    private List<BCSiteActivityMonitor> getSiteActivityMonitorsWithSiteState(BCSite.BCSiteState siteState)
    {
        // Filters a snapshot list of the monitors, so the concurrent map can change while the
        // caller goes through the result.
        return BeaconListUtils.filterBySiteState(new ArrayList<BCSiteActivityMonitor>(mSiteActivityMonitorForSiteID.values()), siteState);
    }

    /**
     * Notify the callbacks when the set of nearby sites has changed.
     */
    private void fireDidUpdateNearbySitesIfNeeded()
    {
        // Unforced variant used by listener events and setDistanceFilter, so callbacks hear only
        // real changes.
        fireDidUpdateNearbySitesIfNeeded(false);
    }

    /**
     * Notify the callbacks when the set of nearby sites has changed, or always when forced.
     *
     * @param force notify even if the nearby sites are unchanged
     */
    private void fireDidUpdateNearbySitesIfNeeded(boolean force)
    {
        // Does nothing before startUpdatingMicroLocation has set the site manager.
        if (mSiteManagerInternal == null)
            return;

        Set<BCSite> newNearbySites = mSiteManagerInternal.getSitesNear(mDistanceFilter);

        // Example: if the last set was {A, B} and getSitesNear now returns {A, B}, nothing fires
        // unless forced; if it returns {A}, the set is stored and callbacks receive [A].
        boolean sitesChanged = !BleUtils.hasSameElements(mLastNearbySites, newNearbySites);
        if (sitesChanged || force)
        {
            mLastNearbySites = newNearbySites;

            List<BCSite> nearbySites = new ArrayList<BCSite>(newNearbySites);
            // An empty result is still stored as the last set, but no callback is told about it.
            if (nearbySites.size() > 0)
            {
                // WeakHashMap is not thread-safe, so every pass over the callbacks locks the map
                // itself, as the register and unregister methods also do.
                synchronized(mMicroLocationManagerCallbacks)
                {
                    for (Iterator<BCMicroLocationManagerCallback> callbackItr = mMicroLocationManagerCallbacks.keySet().iterator(); callbackItr.hasNext();)
                    {
                        BCMicroLocationManagerCallback microLocationManagerCallback = callbackItr.next();
                        if (microLocationManagerCallback != null)
                            microLocationManagerCallback.onDidUpdateNearbySites(nearbySites);
                        else
                            callbackItr.remove();
                    }
                }
            }
        }
    }

    /**
     * Re-send the current state of all cached sites to the callbacks.
     */
    public void requestStateForAllCachedSites()
    {
        if (this.mSiteManagerInternal == null)
            return;

        // Replays each cached site through the notifying overloads of enteredSite and exitedSite,
        // which leave the monitor's state untouched. Sites whose state is neither inside nor
        // outside are skipped.
        for (BCSite site : mSiteManagerInternal.getCachedSites())
        {
            BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSite(site);
            try
            {
                if (siteActivityMonitor.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE)
                {
                    enteredSite(siteActivityMonitor, site);
                }
                else if (siteActivityMonitor.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_OUTSIDE)
                {
                    exitedSite(siteActivityMonitor, site);
                }
            }
            catch (Exception e)
            {
                // A failure for one site is logged and the loop goes on with the rest.
                BCLog.Log.d(TAG, e.toString());
            }
        }
        // Runs once after all cached sites have been replayed, including when there are none.
        ValteNorSDKService.refreshApplicationState();
    }

    /**
     * The one listener attached to all three services. Site list changes recompute nearby sites,
     * single enter/exit events change monitor state, ranging results update monitors and micro
     * locations, region events become visit notices, and location changes rebuild the micro
     * location.
     */
    public SiteListener mMicroLocationManagerCallback = new SiteListener()
    {
        @Override
        public void onSiteStateChanged(BCSite.BCSiteState state, BCSite site)
        {
        }

        @Override
        public void onSitesExited(List<BCSiteInternal> sites)
        {
            BCLog.Log.d(TAG, "Did cache %d sites", sites.size());
            // Both bulk site events only recompute the nearby set, and callbacks hear of it only
            // if that set changed.
            fireDidUpdateNearbySitesIfNeeded();
        }

        @Override
        public void onSitesEntered(List<BCSiteInternal> sites)
        {
            BCLog.Log.d(TAG, "Did sync  %d sites", sites.size());
            fireDidUpdateNearbySitesIfNeeded();
        }

        @Override
        public void onSiteEntered(BCSiteInternal site)
        {
            BCLog.Log.d(TAG, "Did ENTER site %s:%s", site.getName(), site.getSiteID());
            // Goes through the state-changing overload, so an enter for a site already inside is
            // ignored.
            enteredSite(site);
        }

        @Override
        public void onSiteExited(BCSiteInternal site)
        {
            BCLog.Log.d(TAG, "Did EXIT site %s:%s", site.getName(), site.getSiteID());
            exitedSite(site);
        }

        @Override
        public void onBeaconsRanged(List<BCSiteInternal> insideSites, Map<String, List<BCBeaconInternal>> siteIDsForBeacons)
        {
            BCLog.Log.d(TAG, "ranged %d beacons for %d sites", siteIDsForBeacons.size(), insideSites.size());

            // Stays true when no beacons without a site ID were ranged; the default monitor is then cleared.
            boolean defaultSiteBeacons = true;
            // Example: keys {"S1": [b1 NEAR], null: [b2]} store [b1] in S1's monitor and [b2] in
            // the "" monitor, mark S1 entered because b1's proximity is known, and leave
            // defaultSiteBeacons false so the "" monitor keeps b2.
            for (Map.Entry<String, List<BCBeaconInternal>> entry : siteIDsForBeacons.entrySet()) {
                String valteNorSiteID = entry.getKey();

                // A null or blank key marks beacons without a site ID. They are stored in the
                // monitor whose key is the empty string.
                if (BleUtils.isNullOrBlank(valteNorSiteID)) {
                    defaultSiteBeacons = false;
                    valteNorSiteID = "";
                }

                BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSiteID(valteNorSiteID);
                List<BCBeaconInternal> rangedBeacons = entry.getValue();
                siteActivityMonitor.setRangedBeacons(rangedBeacons);

                // An empty beacon list leaves this true, so a site is treated as entered only when
                // at least one ranged beacon has a known proximity.
                boolean allProximityUnknown = true;
                for (BCBeaconInternal internalBeacon : rangedBeacons) {
                    if (internalBeacon.getProximity() != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
                        allProximityUnknown = false;
                        break;
                    }
                }

                if (!allProximityUnknown) {
                    // For the "" key or an unknown ID this lookup can return null, which
                    // enteredSite ignores.
                    final BCSite siteInternal = mSiteManagerInternal.getSite(valteNorSiteID);
                    BCMicroLocationManager.this.enteredSite(siteInternal);
                }

                // Ranging results reach callbacks only for a monitor that is ranging and whose ID
                // matches one of the inside sites; each callback gets its own copy of the beacon
                // list.
                if (siteActivityMonitor.isRangingBeacons()) {
                    for (final BCSite site: insideSites) {
                        if (site.getSiteID().equals(valteNorSiteID)) {

                            synchronized(mMicroLocationManagerCallbacks) {
                                for (Iterator<BCMicroLocationManagerCallback> callbackItr = mMicroLocationManagerCallbacks.keySet().iterator(); callbackItr.hasNext();) {
                                    BCMicroLocationManagerCallback microLocationManagerCallback = callbackItr.next();
                                    if (microLocationManagerCallback != null)
                                        microLocationManagerCallback.onDidRangeBeaconsForSiteID(site, new ArrayList<BCBeacon>(rangedBeacons));
                                    else
                                        callbackItr.remove();
                                }
                            }
                        }
                    }
                }
            }

            if (defaultSiteBeacons) {
                BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSiteID("");
                if (siteActivityMonitor != null) {
                    siteActivityMonitor.setRangedBeacons(new ArrayList<BCBeaconInternal>());
                }
            }

            // Runs after every monitor has taken its new beacons, so the rebuilt micro location
            // reflects the whole ranging pass.
            updateMicroLocation();
        }

        @Override
        public void onRegionsEntered(List<String> uuids)
        {
            // Visit begin is sent only for a non-empty list.
            if (uuids != null && uuids.size() >= 1) {
                synchronized(mMicroLocationManagerCallbacks) {
                    for (Iterator<BCMicroLocationManagerCallback> callbackItr = mMicroLocationManagerCallbacks.keySet().iterator(); callbackItr.hasNext();) {
                        BCMicroLocationManagerCallback microLocationManagerCallback = callbackItr.next();
                        if (microLocationManagerCallback != null)
                            microLocationManagerCallback.didBeginVisitForBeaconsWithSerialNumbers(uuids);
                        else
                            callbackItr.remove();
                    }
                }
            }
        }

        @Override
        public void onRegionsExited(List<String> uuids)
        {
            // Unlike the begin case, visit end is forwarded without checking the list, including
            // when it is null or empty.
            synchronized(mMicroLocationManagerCallbacks) {
                for (Iterator<BCMicroLocationManagerCallback> callbackItr = mMicroLocationManagerCallbacks.keySet().iterator(); callbackItr.hasNext();) {
                    BCMicroLocationManagerCallback microLocationManagerCallback = callbackItr.next();
                    if (microLocationManagerCallback != null)
                        microLocationManagerCallback.didEndVisitForBeaconsWithSerialNumbers(uuids);
                    else
                        callbackItr.remove();
                }
            }
        }

        @Override
        public void onLocationUpdated(Location location)
        {
            // Each location change rebuilds the micro location so that it picks up the new last
            // location.
            updateMicroLocation();
        }
    };

    /**
     * Entered site.
     *
     * @param site site
     */
    private void enteredSite(BCSite site)
    {
        // Ranging can pass a null site for unknown IDs; that case is ignored here.
        if (site == null) {
            return;
        }
        BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSite(site);
        // Only an outside or unknown state moves to inside, so repeated ranging of the same site
        // produces one enter notice, not one per pass.
        if(siteActivityMonitor.getSiteState() != BCSite.BCSiteState.BC_SITE_STATE_INSIDE)
        {
            siteActivityMonitor.enteredSite();
            try
            {
                enteredSite(siteActivityMonitor, site);
            }
            catch(Exception e)
            {
                // An exception thrown from a callback is logged here; the monitor has already
                // changed state, so it is not rolled back.
                BCLog.Log.d(TAG, e.toString());
            }
        }
    }

    /**
     * Exited site.
     *
     * @param site site
     */
    private void exitedSite(BCSite site)
    {
        // Unlike enteredSite, this overload has no null guard, so the site must be non-null.
        BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSite(site);
        // Only an inside site can be exited; an exit for a site that is already outside does
        // nothing.
        if(siteActivityMonitor.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE)
        {
            siteActivityMonitor.exitedSite();
            try
            {
                exitedSite(siteActivityMonitor, site);
            }
            catch(Exception e)
            {
                BCLog.Log.d(TAG, e.toString());
            }
        }
    }

    /**
     * Notify the callbacks that the site was entered.
     */
    private void enteredSite(BCSiteActivityMonitor siteActivityMonitor, BCSite site) throws Exception
    {
        // Shared by the state change path and the cached-site replay; the exception it may throw
        // is caught and logged by both callers.
        synchronized(mUpdatingMicroLocationEnabled)
        {
            for (Iterator<Map.Entry<BCMicroLocationManagerCallback,Boolean>> iter = mUpdatingMicroLocationEnabled.entrySet().iterator(); iter.hasNext();) {
                Map.Entry<BCMicroLocationManagerCallback,Boolean> entry = iter.next();
                BCMicroLocationManagerCallback microLocationManagerCallback = entry.getKey();
                Boolean enabled = entry.getValue();

                // A callback is notified if the site is explicitly monitored or if the callback
                // enabled micro location updates; each gets its own copy of the site.
                if (siteActivityMonitor.isMonitoringSite() || (microLocationManagerCallback != null && enabled)) {
                    microLocationManagerCallback.onDidEnterSite(site.copy());
                    // Recomputed once per notified callback, so with two enabled callbacks an
                    // enter triggers two micro location passes.
                    updateMicroLocation();
                } else if (microLocationManagerCallback == null) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Notify the callbacks that the site was exited.
     */
    private void exitedSite(BCSiteActivityMonitor siteActivityMonitor, BCSite site) throws Exception
    {
        synchronized(mUpdatingMicroLocationEnabled)
        {
            for (Iterator<Map.Entry<BCMicroLocationManagerCallback,Boolean>> iter = mUpdatingMicroLocationEnabled.entrySet().iterator(); iter.hasNext();) {
                Map.Entry<BCMicroLocationManagerCallback,Boolean> entry = iter.next();
                BCMicroLocationManagerCallback microLocationManagerCallback = entry.getKey();
                Boolean enabled = entry.getValue();

                // Same rule as the enter path: a monitored site or an enabled callback gets the
                // exit notice.
                if (siteActivityMonitor.isMonitoringSite() || (microLocationManagerCallback != null && enabled)) {
                    microLocationManagerCallback.onDidExitSite(site.copy());
                    updateMicroLocation();
                } else if (microLocationManagerCallback == null) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Updating the micro location.
     */
    private void updateMicroLocation()
    {
        // The lock is held for the whole pass; enteredSite and exitedSite call in while already
        // holding it, which Java's reentrant monitors allow.
        synchronized(mUpdatingMicroLocationEnabled) {
            WeakHashMap<BCMicroLocationManagerCallback,Boolean> mUpdatingMicroLocationEnabledCopy = new WeakHashMap<BCMicroLocationManagerCallback, Boolean>(mUpdatingMicroLocationEnabled);
            // Read once before the loop; the comment below covers how each callback in the pass
            // compares against it.
            BCMicroLocation previousMicroLocation = mMicroLocation;
            for (Iterator<Map.Entry<BCMicroLocationManagerCallback,Boolean>> iter = mUpdatingMicroLocationEnabledCopy.entrySet().iterator(); iter.hasNext();) {
                Map.Entry<BCMicroLocationManagerCallback,Boolean> entry = iter.next();
                BCMicroLocationManagerCallback microLocationManagerCallback = entry.getKey();
                Boolean enabled = entry.getValue();

                // A micro location is rebuilt for each enabled callback from the monitors that are
                // currently inside.
                if (microLocationManagerCallback != null && enabled) {
                    List<BCSite> sites = new ArrayList<BCSite>();
                    Map<String, List<BCBeaconInternal>> beaconsForSiteID = new HashMap<String, List<BCBeaconInternal>>();

                    for (BCSiteActivityMonitor siteActivityMonitor : getSiteActivityMonitorsWithSiteState(BCSite.BCSiteState.BC_SITE_STATE_INSIDE))
                    {
                        // Monitors whose ID the site manager no longer resolves, or any monitor
                        // before the manager is set, add nothing.
                        if (mSiteManagerInternal == null)
                            continue;
                        BCSite site = mSiteManagerInternal.getSite(siteActivityMonitor.getSiteID());
                        if (site == null)
                            continue;

                        sites.add(site.copy());
                        // Beacons are attached only when the monitor holds a non-empty list, so a
                        // site can appear with no entry in the beacon map.
                        if (siteActivityMonitor.getLastRangedBeacons() != null && siteActivityMonitor.getLastRangedBeacons().size() > 0)
                            beaconsForSiteID.put(site.getSiteID(), siteActivityMonitor.getLastRangedBeacons());
                    }

                    // Beacons without a site are always reported under the "" key whenever that
                    // monitor holds any. This lookup creates the "" monitor on first use.
                    BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSiteID("");
                    if (siteActivityMonitor != null && siteActivityMonitor.getLastRangedBeacons().size() > 0) {
                        beaconsForSiteID.put("", siteActivityMonitor.getLastRangedBeacons());
                    }

                    BCMicroLocation microLocation = new BCMicroLocation();
                    microLocation.setSites(sites);
                    microLocation.setBeaconsForSiteID(beaconsForSiteID);
                    microLocation.setTimestamp(new Date());
                    if (mLocationManagerClient != null)
                        microLocation.setLocation(mLocationManagerClient.getLastLocation());

                    List<BCMicroLocation> microLocations = new ArrayList<BCMicroLocation>();
                    // The first update sends a one-element list, which microLocationsAreDifferent
                    // treats as different, so the first micro location is always sent.
                    if (previousMicroLocation == null)
                    {
                        microLocations.add(microLocation);
                    }
                    else
                    {
                        microLocations.add(previousMicroLocation);
                        microLocations.add(microLocation);
                    }

                    // Example: with the option off, every pass notifies; with it on, a pass in
                    // which the same sites hold the same beacons at the same proximities sends
                    // nothing and keeps the stored location.
                    if (microLocationsAreDifferent(microLocations) || !isUpdatingMicroLocationOnlyOnProximityChanges())
                    {
                        microLocationManagerCallback.onDidUpdateMicroLocation(microLocations);

                        // The stored micro location is shared by all callbacks. Every callback in
                        // this pass compares against the one stored before the pass began.
                        mMicroLocation = microLocation;
                    }
                } else if (microLocationManagerCallback == null) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Are micro locations different.
     *
     * @param microLocations the previous and the current micro location
     * @return whether the sites or the proximities of their beacons differ
     */
    private boolean microLocationsAreDifferent(List<BCMicroLocation> microLocations)
    {
        boolean returnValue = false;

        // A null or empty list counts as no change.
        if(microLocations == null || microLocations.size() == 0)
            return false;

        // Cannot compare if there is only one.
        if (microLocations.size() == 1)
            return true;

        // The list passed in is [previous, current], so element 0 is the previous micro location
        // and the last element is the current one, whatever the variable names say.
        BCMicroLocation newMicroLocation = microLocations.get(0);
        BCMicroLocation oldMicroLocation = microLocations.get(microLocations.size() - 1);

        // Get nearby sites.
        List<BCSite> newNearbySites = newMicroLocation.getSites();
        List<BCSite> oldNearbySites = oldMicroLocation.getSites();

        // Sites are compared first by null-ness and count; two empty lists count as unchanged.
        if (newNearbySites == null && oldNearbySites == null)
            return false;
        if (newNearbySites == null && oldNearbySites != null)
            return true;
        if (newNearbySites != null && oldNearbySites == null)
            return true;
        if (newNearbySites.size() != oldNearbySites.size())
            return true;

        if (newNearbySites.size() == 0 && oldNearbySites.size() == 0)
            return false;

        // Match each site and compare the proximities of its beacons.
        for (BCSite newNearbySite : oldNearbySites)
        {
            // Get old nearby site.
            BCSite oldNearbySite = null;
            for (BCSite testNearbySite : newNearbySites)
            {
                if (testNearbySite.getSiteID().equals(newNearbySite.getSiteID()))
                {
                    oldNearbySite = testNearbySite;
                    break;
                }
            }

            // If cannot find then return YES.
            if (oldNearbySite == null)
                return true;

            // Get beacons for site and compare.
            List<BCBeacon> oldBeaconsForSite = newMicroLocation.getBeaconsForSiteID().get(oldNearbySite.getSiteID());
            List<BCBeacon> newBeaconsForSite = oldMicroLocation.getBeaconsForSiteID().get(newNearbySite.getSiteID());

            if (oldBeaconsForSite == null && newBeaconsForSite == null)
                continue;
            if (oldBeaconsForSite == null && newBeaconsForSite != null)
                return true;
            if (oldBeaconsForSite != null && newBeaconsForSite == null)
                return true;

            // Is beacon count not the same return YES.
            if (oldBeaconsForSite.size() != newBeaconsForSite.size())
                return true;

            // Are any matching beacons at a different proximity.
            if (newNearbySites.size() != 0 || oldNearbySites.size() != 0)
            {
                // Each current beacon is matched by beacon ID in the previous list. Example:
                // previous [b1 NEAR] and current [b1 FAR] differ by proximity, while previous [b1]
                // and current [b2] differ because b2 has no match.
                for (BCBeacon oldBeaconForSite : newBeaconsForSite)
                {
                    BCBeacon newBeaconForSite = null;
                    for (BCBeacon testBeaconForSite : oldBeaconsForSite)
                    {
                        if (testBeaconForSite.getBeaconID().equals(oldBeaconForSite.getBeaconID()))
                        {
                            newBeaconForSite = testBeaconForSite;
                            break;
                        }
                    }

                    // Can't compare when there is no beacon.
                    if (newBeaconForSite == null)
                        return true;

                    if (oldBeaconForSite.getProximity() != newBeaconForSite.getProximity())
                        return true;
                }
            }
        }

        return returnValue;
    }

    //endregion

    //region Properties

    /**
     * Using option <code>updateMicroLocationOnlyOnProximityChanges</code> only updates will be
     * fired if the user's proximity to any nearby sites changes.
     */
    public boolean isUpdatingMicroLocationOnlyOnProximityChanges()
    {
        // The getter and setter lock on the Boolean the field holds at that moment.
        synchronized(mUpdatingMicroLocationOnlyOnProximityChanges)
        {
            return mUpdatingMicroLocationOnlyOnProximityChanges;
        }
    }

    /**
     * Using option <code>updateMicroLocationOnlyOnProximityChanges</code> only updates will be
     * fired if the user's proximity to any nearby sites changes.
     *
     * @param updatingMicroLocationOnlyOnProximityChanges whether to update only on proximity changes
     */
    public void setIsUpdatingMicroLocationOnlyOnProximityChanges(boolean updatingMicroLocationOnlyOnProximityChanges)
    {
        synchronized(mUpdatingMicroLocationOnlyOnProximityChanges)
        {
            mUpdatingMicroLocationOnlyOnProximityChanges = updatingMicroLocationOnlyOnProximityChanges;
        }
    }

    /**
     * Check if micro location manager is already updating the user micro location.
     *
     * @return <code>true</code> if micro location manager is currently tracking the micro location.
     * <br /><code>false</code> otherwise.
     */
    public boolean isUpdatingMicroLocation()
    {
        synchronized (mIsUpdatingMicroLocation)
        {
            return mIsUpdatingMicroLocation;
        }
    }

    /**
     * Set whether the micro location manager is updating the user micro location.
     *
     * @param updatingMicroLocation whether the micro location is being updated
     */
    public void setIsUpdatingMicroLocation(boolean updatingMicroLocation)
    {
        synchronized (mIsUpdatingMicroLocation)
        {
            mIsUpdatingMicroLocation = updatingMicroLocation;
        }
    }

    /**
     * The most recent micro location obtained from the ValteNor SDK.
     */
    public BCMicroLocation getMicroLocation()
    {
        return mMicroLocation;
    }

    /**
     * Check if location services usage is authorized.
     *
     * @return <code>false</code> if the location client is not available.
     */
    public boolean isLocationServicesEnabled()
    {
        // Stays false until startUpdatingMicroLocation has set the location client;
        // isMicroLocationUpdatingAvailable gives the same answer from the same call.
        if (mLocationManagerClient != null)
        {
            return mLocationManagerClient.isAuthorized();
        }
        return false;
    }

    /**
     * Check authorization status for location services.
     *
     * @return Authorization status.
     */
    public BCLocationManager.BCAuthorizationStatus getAuthorizationStatus()
    {
        if (mLocationManagerClient != null)
        {
            return mLocationManagerClient.getAuthorizationStatus();
        }
        // Returned before the location client is set.
        return BCLocationManager.BCAuthorizationStatus.NOT_DETERMINED;
    }

    /**
     * Is micro location updating available.
     *
     * @return <code>false</code> if the location client is not available.
     */
    public boolean isMicroLocationUpdatingAvailable()
    {
        if (mLocationManagerClient != null)
        {
            return mLocationManagerClient.isAuthorized();
        }
        return false;
    }

    /**
     * A device location if successfully found.
     *
     * @return A location object of the user.
     */
    public Location getLocation()
    {
        if (mLocationManagerClient != null)
        {
            // Returns the client's last known location and does no fresh lookup; it is null before
            // updates start.
            return mLocationManagerClient.getLastLocation();
        }
        return null;
    }

    /**
     * Set current distance filter for interested site in meters.
     *
     * @param distanceFilter distance filter
     */
    public void setDistanceFilter(double distanceFilter)
    {
        // Example: shrinking the radius from 3218.69 to 500 meters drops farther sites, and
        // callbacks get the smaller list if it is non-empty. Before updates start, the new radius
        // is only stored.
        this.mDistanceFilter = distanceFilter;
        fireDidUpdateNearbySitesIfNeeded();
    }

    /**
     * Start updating your micro location.
     *
     * @param callback The {@link com.valtenor.sdk.BCMicroLocationManagerCallback} that will be notified.
     */
    public void startUpdatingMicroLocation(BCMicroLocationManagerCallback callback)
    {
        BCLog.Log.d(TAG, "startUpdatingMicroLocation");

        synchronized(mMicroLocationManagerCallbacks) {
            // The callback is added both as a general listener and as enabled for micro location
            // updates, so it receives enter/exit and micro location events for every site.
            mMicroLocationManagerCallbacks.put(callback, callback);
        }

        synchronized(mUpdatingMicroLocationEnabled) {
            mUpdatingMicroLocationEnabled.put(callback, true);
        }

        // Without a service context the start is deferred. The service callback is registered
        // under this class's name and starts updates in onDidStartService.
        if (ValteNorSDKService.getServiceContext() == null)
        {
            BCLog.Log.d(TAG, "waiting for valtenor sdk service to start");
            ValteNorSDKService.registerValteNorSDKServiceCallback(BCMicroLocationManager.class.getName(), mValteNorSDKServiceCallback);
        }
        else
        {
            // If updates are already running, this call only resends the nearby sites and replays
            // cached site states to the callbacks.
            startUpdatingMicroLocation();
        }
    }

    /**
     * Stop updating your micro location.
     *
     * @param callback The {@link com.valtenor.sdk.BCMicroLocationManagerCallback} that was registered.
     */
    public void stopUpdatingMicroLocation(BCMicroLocationManagerCallback callback)
    {
        // Also drops any pending deferred start, including one queued by
        // startRangingBeaconsInSite.
        ValteNorSDKService.unregisterValteNorSDKServiceCallback(BCMicroLocationManager.class.getName());
        synchronized(mMicroLocationManagerCallbacks) {
            mMicroLocationManagerCallbacks.remove(callback);
        }

        synchronized(mUpdatingMicroLocationEnabled) {
            mUpdatingMicroLocationEnabled.remove(callback);
        }

        // The listeners come off the site manager and visit tracker even while other callbacks
        // stay registered.
        if (mSiteManagerInternal != null)
        {
            mSiteManagerInternal.removeListener(this);
        }

        if (mVisitTracker != null)
        {
            mVisitTracker.removeListener(this);
        }

        if (isUpdatingMicroLocation())
        {
            BCLog.Log.d(TAG, "stop updating micro location");

            // Clearing the flag lets a later startUpdatingMicroLocation fetch the services and
            // attach the listener again.
            setIsUpdatingMicroLocation(false);
        }
    }

    /**
     * Start monitoring for site.
     *
     * @param site site
     */
    public void startMonitoringSite(BCSite site)
    {
        if (site == null) {
            return;
        }
        // Creates the monitor if needed. Once monitoring, enter and exit notices for this site go
        // to every callback in the enabled map, whatever its flag.
        BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSite(site);
        if (!siteActivityMonitor.isMonitoringSite())
            siteActivityMonitor.startMonitoringSite();
    }

    /**
     * Stop monitoring for site.
     *
     * @param site site
     */
    public void stopMonitoringSite(BCSite site)
    {
        if (site == null) {
            return;
        }
        // Creates a monitor even for a site never monitored before, adding its ID to the key set.
        BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSite(site);
        if (siteActivityMonitor.isMonitoringSite())
        {
            siteActivityMonitor.stopMonitoringSite();
        }
    }

    /**
     * Stop monitoring for all sites.
     */
    public void stopMonitoringAllSites()
    {
        // Covers every site with a monitor, including ones that were only ranged or queried, and
        // stopMonitoringSite skips those not being monitored.
        for (BCSite site: getMonitoredSites()) {
            stopMonitoringSite(site);
        }
    }

    /**
     * Start ranging beacons in site.
     *
     * @param site site
     * @param callback The {@link com.valtenor.sdk.BCMicroLocationManagerCallback} that will be notified.
     */
    public void startRangingBeaconsInSite(BCSite site, BCMicroLocationManagerCallback callback)
    {
        if (site == null) {
            return;
        }

        synchronized(mMicroLocationManagerCallbacks) {
            // Registered only as a general listener, not as enabled, so this callback gets ranging
            // results but enter/exit and micro location events only for monitored sites.
            mMicroLocationManagerCallbacks.put(callback, callback);
        }

        if (ValteNorSDKService.getServiceContext() == null)
        {
            BCLog.Log.d(TAG, "waiting for valtenor sdk service to start");
            // Only one pending site is kept; asking to range a second site before the service
            // starts replaces the first.
            this.mSiteToRange = site;
            ValteNorSDKService.registerValteNorSDKServiceCallback(BCMicroLocationManager.class.getName(), mValteNorSDKServiceCallback);
        }
        else
        {
            BCLog.Log.d(TAG, "startRangingBeaconsInSite");
            startRangingBeaconsInSite(site);
        }
    }

    /**
     * Stop ranging beacons in site.
     *
     * @param site site
     * @param callback The {@link com.valtenor.sdk.BCMicroLocationManagerCallback} that was registered.
     */
    public void stopRangingBeaconsInSite(BCSite site, BCMicroLocationManagerCallback callback)
    {
        if (site == null) {
            return;
        }
        // Also cancels a deferred start queued by startUpdatingMicroLocation, since both use the
        // same registration key.
        ValteNorSDKService.unregisterValteNorSDKServiceCallback(BCMicroLocationManager.class.getName());
        BCLog.Log.d(TAG, "stopRangingBeaconsInSite");

        synchronized(mMicroLocationManagerCallbacks) {
            mMicroLocationManagerCallbacks.remove(callback);
        }

        // Monitors are keyed by site, not by callback, so stopping here stops ranging for every
        // callback using this site.
        BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSite(site);
        if (siteActivityMonitor.isRangingBeacons())
        {
            siteActivityMonitor.stopRangingBeacons();
        }
    }

    /**
     * The sites within the distance filter of your device's current location.
     *
     * @return nearby sites
     */
    public Set<BCSite> getNearbySites()
    {
        if (mSiteManagerInternal == null)
            return new HashSet<BCSite>();

        // Asks the site manager again for each call, unlike mLastNearbySites, which holds only the
        // last set that was compared.
        return mSiteManagerInternal.getSitesNear(mDistanceFilter);
    }

    /**
     * The sites that have an activity monitor.
     *
     * @return monitored sites
     */
    public Set<BCSite> getMonitoredSites()
    {
        if (mSiteManagerInternal == null)
            return new HashSet<BCSite>();

        // Every monitor key counts, whether or not that site is being monitored, so the result
        // matches getRangedSites.
        Set<String> siteIDs = mSiteActivityMonitorForSiteID.keySet();
        if (siteIDs == null || siteIDs.size() <= 0)
            return new HashSet<BCSite>();

        Set<BCSite> sites = mSiteManagerInternal.getSitesById(siteIDs);
        if (sites == null || sites.size() <= 0)
            return new HashSet<BCSite>();

        return sites;
    }

    /**
     * Check if site is currently being monitored by SDK.
     *
     * @param site site
     */
    public boolean isMonitoringSite(BCSite site)
    {
        // The site must be non-null, and the lookup creates a monitor if there was none.
        BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSite(site);
        return siteActivityMonitor.isMonitoringSite();
    }

    /**
     * The sites that have an activity monitor.
     *
     * @return ranged sites
     */
    public Set<BCSite> getRangedSites()
    {
        if (mSiteManagerInternal == null)
            return new HashSet<BCSite>();

        // As in getMonitoredSites, this returns sites for all monitor keys and does not check
        // whether each monitor is ranging.
        Set<String> siteIDs = mSiteActivityMonitorForSiteID.keySet();
        if (siteIDs == null || siteIDs.size() <= 0)
            return new HashSet<BCSite>();

        Set<BCSite> sites = mSiteManagerInternal.getSitesById(siteIDs);
        if (sites == null || sites.size() <= 0)
            return new HashSet<BCSite>();

        return sites;
    }

    //endregion

    public final IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback()
    {
        @Override
        public void onDidStartService()
        {
            BCLog.Log.d(TAG, "onDidStartService");
            // A pending ranging request is started first. Micro location updates are then started
            // only if a callback requested them.
            if (mSiteToRange != null)
            {
                // Ranging starts before updates so that the pending site's monitor is ranging when
                // the first events arrive; clearing the field keeps a later start from ranging it
                // again.
                startRangingBeaconsInSite(mSiteToRange);
                mSiteToRange = null;
                boolean updatesRequested;
                synchronized(mUpdatingMicroLocationEnabled) {
                    // The enabled map is locked here because callbacks may be added or removed on
                    // other threads.
                    updatesRequested = !mUpdatingMicroLocationEnabled.isEmpty();
                }
                if (updatesRequested)
                    startUpdatingMicroLocation();
            }
            else
            {
                // With no pending ranging request, the service start was deferred by
                // startUpdatingMicroLocation, so updates start now.
                startUpdatingMicroLocation();
            }
        }

        @Override
        public void onDidStopService()
        {

        }

        @Override
        public void onScanStart(String lock, long id)
        {

        }

        @Override
        public void onScanStop(String lock, long id)
        {

        }

        @Override
        public void onScanResult(String lock)
        {

        }

        @Override
        public void onDidFailWithError(BCError error)
        {

        }
    };
}
