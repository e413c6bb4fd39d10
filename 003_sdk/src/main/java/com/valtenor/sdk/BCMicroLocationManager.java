package com.valtenor.sdk;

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
 * The micro location manager disseminates location-based events such as site entries, site exits, ranged beacons and micro location updates.
 */

public class BCMicroLocationManager
{
    protected static final String TAG = "BCMicroLocationManager";

    //Constants
    private static final double BC_DEFAULT_NEARBY_SITES_DISTANCE_FILTER_IN_METERS = 3218.69;

    //Singleton
    private static class SingletonHolder
    {
        /**
         * The holder class is loaded only on the first getInstance() call, so the shared instance
         * is created lazily, and class initialisation makes it thread safe without locking.
         */
        static final BCMicroLocationManager instance = new BCMicroLocationManager();
    }

    /**
     * Get the default, singleton based instance.
     * @return a singleton BCMicroLocationManager.
     */
    public static BCMicroLocationManager getInstance()
    {
        return SingletonHolder.instance;
    }

    /**
     * Use to get a new instance of the @ref{BCMicroLocationManager}.
     * @return a new instance of the BCMicroLocationManager.
     */
    public static BCMicroLocationManager newInstance()
    {
        // Each instance keeps its own callbacks, monitors and last micro location, separate from
        // the singleton's.
        return new BCMicroLocationManager();
    }

    //Delegates
    private WeakHashMap<BCMicroLocationManagerCallback, BCMicroLocationManagerCallback> mMicroLocationManagerCallbacks;

    //Members & properties
    private BCSite mSiteToRange;
    private BCMicroLocation mMicroLocation;
    private Set<BCSite> mLastNearbySites;

    /**
     * Keyed by site ID. The empty string key holds beacons ranged without a site.
     */
    private Map<String, BCSiteActivityMonitor> mSiteActivityMonitorForSiteID;

    private double mDistanceFilter;
    private volatile Boolean mUpdatingMicroLocationOnlyOnProximityChanges;
    private volatile Boolean mIsUpdatingMicroLocation;
    /**
     * Per-callback flag saying whether micro location updates are enabled. Entries are added by
     * startUpdatingMicroLocation and removed by stopUpdatingMicroLocation.
     */
    private WeakHashMap<BCMicroLocationManagerCallback, Boolean> mUpdatingMicroLocationEnabled;

    private LocationClient mLocationManagerClient;
    private BCSiteManager mSiteManager;
    private VisitTracker mVisitTracker;

    public boolean isUpdatingMicroLocationOnlyOnProximityChanges() { synchronized(mUpdatingMicroLocationOnlyOnProximityChanges) { return mUpdatingMicroLocationOnlyOnProximityChanges; }}
    /**
     * When true, the onDidUpdateMicroLocation callback is only fired if the sites or the beacon proximities differ from the last reported micro location.
     * The onDidUpdateNearbySites callback is not affected.
     * Default is false.
     */
    public void setIsUpdatingMicroLocationOnlyOnProximityChanges(boolean cUpdatingMicroLocationOnlyOnProximityChanges) { synchronized(mUpdatingMicroLocationOnlyOnProximityChanges) { mUpdatingMicroLocationOnlyOnProximityChanges = cUpdatingMicroLocationOnlyOnProximityChanges; } }

    public boolean isUpdatingMicroLocation() { synchronized(mIsUpdatingMicroLocation) { return mIsUpdatingMicroLocation; } }
    public void setIsUpdatingMicroLocation(boolean cIsUpdatingMicroLocation) { synchronized(mIsUpdatingMicroLocation) { mIsUpdatingMicroLocation = cIsUpdatingMicroLocation; } }

    /**
     * The last microlocation sent to the onDidUpdateMicroLocation callback.
     * @return the last reported microlocation.
     */
    public BCMicroLocation getMicroLocation() { return mMicroLocation; }

    private BCMicroLocationManager()
    {
        //Defaults
        mUpdatingMicroLocationOnlyOnProximityChanges = false;
        mIsUpdatingMicroLocation = false;

        mDistanceFilter = BC_DEFAULT_NEARBY_SITES_DISTANCE_FILTER_IN_METERS;

        mMicroLocationManagerCallbacks = new WeakHashMap<>();
        mUpdatingMicroLocationEnabled = new WeakHashMap<>();
        // Concurrent because monitors are created from both the public API and the site listener
        // callbacks.
        mSiteActivityMonitorForSiteID = new ConcurrentHashMap<>();
        mLastNearbySites = Collections.synchronizedSet(new HashSet<BCSite>());
    }

    public static String stringForSiteState(final BCSite.BCSiteState cSiteState)
    {
        switch(cSiteState)
        {
            case BC_SITE_STATE_INSIDE: return "Inside";
            case BC_SITE_STATE_OUTSIDE: return "Outside";
            default: return "Unknown";
        }
    }

    /**
     * Whether location services are enabled.
     * @return true if location services are enabled, false if they are not or the location client is not set up yet.
     */
    public boolean isLocationServicesEnabled()
    {
        boolean locationServicesEnabled = false;
        if(mLocationManagerClient != null)
        {
            locationServicesEnabled = mLocationManagerClient.isAvailable();
        }
        return locationServicesEnabled;
    }

    /**
     * This method returns the authorization status of your application with regards to location services.
     * @return the authorization status, NOT_DETERMINED if the location client is not set up yet.
     */
    public BCLocationManager.BCAuthorizationStatus getAuthorizationStatus()
    {
        BCLocationManager.BCAuthorizationStatus status = BCLocationManager.BCAuthorizationStatus.NOT_DETERMINED;
        if(mLocationManagerClient != null)
        {
            status = LocationClient.getAuthorizationStatus();
        }
        return status;
    }

    /**
     * The last known location.
     * @return the last location, or null if the location client is not set up yet.
     */
    public Location getLocation()
    {
        Location location = null;
        if(mLocationManagerClient != null)
        {
            location = mLocationManagerClient.getLastLocation();
        }
        return location;
    }

    /**
     * The distance in meters used to determine which sites are nearby. Default is 3218.69 meters.
     * @param cDistanceFilter the distance to use as a filter to determine what sites are nearby.
     */
    public void setDistanceFilter(final double cDistanceFilter)
    {
        mDistanceFilter = cDistanceFilter;
        // Fires onDidUpdateNearbySites only when the new filter changes the set of nearby sites.
        fireDidUpdateNearbySitesIfNeeded();
    }

    /**
     * Registers the callback and starts updating microlocations. If the service has not started yet, updating starts once it has.
     * @param cMicroLocationManagerCallback the callback to notify of events.
     */
    public void startUpdatingMicroLocation(final BCMicroLocationManagerCallback cMicroLocationManagerCallback)
    {
        BCLog.Log.d(TAG, "startUpdatingMicroLocation");

        //Add to the list of callbacks
        synchronized(mMicroLocationManagerCallbacks)
        {
            // The callback is its own value, so this map works as a weakly held set.
            mMicroLocationManagerCallbacks.put(cMicroLocationManagerCallback, cMicroLocationManagerCallback);
        }

        synchronized(mUpdatingMicroLocationEnabled)
        {
            mUpdatingMicroLocationEnabled.put(cMicroLocationManagerCallback, true);
        }

        //The service has not started. Register for a callback to do the work...
        if(ValteNorSDKService.getServiceContext() == null)
        {
            BCLog.Log.d(TAG, "waiting for valtenor sdk service to start");
            // The registration key is the class name. Every pending start call shares one slot,
            // and the service start then runs the work.
            ValteNorSDKService.registerValteNorSDKServiceCallback(getClass().getName(), mValteNorSDKServiceCallback);
            return;
        }

        // The service is already running, so start at once.
        startUpdatingMicroLocation();
    }

    /**
     * Halt the updating of microlocations for the callback.
     */
    public void stopUpdatingMicroLocation(final BCMicroLocationManagerCallback cMicroLocationManagerCallback)
    {
        // Cancels any pending start registration, including one made for ranging, because the key
        // is shared.
        ValteNorSDKService.unregisterValteNorSDKServiceCallback(getClass().getName());

        //Remove the callback from the list
        synchronized(mMicroLocationManagerCallbacks)
        {
            mMicroLocationManagerCallbacks.remove(cMicroLocationManagerCallback);
        }

        synchronized(mUpdatingMicroLocationEnabled)
        {
            mUpdatingMicroLocationEnabled.remove(cMicroLocationManagerCallback);
        }

        // Clears the shared flag even if other callbacks are still registered. The next
        // startUpdatingMicroLocation call then sets up the site, visit and location clients again.
        if(isUpdatingMicroLocation())
        {
            BCLog.Log.d(TAG, "stop updating micro location");
            setIsUpdatingMicroLocation(false);
        }
    }

    /**
     * Request to start monitoring a site.
     * @param cSite the site to monitor.
     */
    public void startMonitoringSite(final BCSite cSite)
    {
        if(cSite == null)
        {
            return;
        }

        //Get/make the site
        BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSite(cSite);

        //Start monitoring the site
        if(!siteActivityMonitor.isMonitoringSite())
        {
            // Nothing is done if the site is already monitored, so repeated calls are harmless.
            siteActivityMonitor.startMonitoringSite();
        }
    }

    /**
     * Request to stop monitoring a site.
     * @param cSite the site to stop monitoring.
     */
    public void stopMonitoringSite(final BCSite cSite)
    {
        if(cSite == null)
        {
            return;
        }

        //Get/make the site
        BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSite(cSite);

        //Stop monitoring the site
        if(siteActivityMonitor.isMonitoringSite())
        {
            siteActivityMonitor.stopMonitoringSite();
        }
    }

    /**
     * Request to stop monitoring all monitored sites.
     */
    public void stopMonitoringAllSites()
    {
        // Takes a separate set from the site manager so stopping sites does not change the set
        // being iterated.
        final Set<BCSite> currentSites = getMonitoredSites();

        for(BCSite s : currentSites)
        {
            stopMonitoringSite(s);
        }
    }

    /**
     * Request to start ranging for beacons in a site. Beacons will be reported over the 'onDidRangeBeaconsForSiteID' callback.
     * @param cSite the site to range beacons for.
     * @param cMicroLocationManagerCallback the callback to notify of events.
     */
    public void startRangingBeaconsInSite(final BCSite cSite, final BCMicroLocationManagerCallback cMicroLocationManagerCallback)
    {
        if(cSite == null)
        {
            return;
        }

        //Add to the list of callbacks
        synchronized(mMicroLocationManagerCallbacks)
        {
            mMicroLocationManagerCallbacks.put(cMicroLocationManagerCallback, cMicroLocationManagerCallback);
        }

        //The service has not started. Register for a callback to do the work...
        if(ValteNorSDKService.getServiceContext() == null)
        {
            BCLog.Log.d(TAG, "waiting for valtenor sdk service to start");
            // Only one pending site is kept; a second call before the service starts replaces the
            // first.
            mSiteToRange = cSite;
            ValteNorSDKService.registerValteNorSDKServiceCallback(getClass().getName(), mValteNorSDKServiceCallback);
            return;
        }

        BCLog.Log.d(TAG, "startRangingBeaconsInSite");
        startRangingBeaconsInSite(cSite);
    }

    /**
     * Request to stop ranging for beacons in a site.
     * @param cSite the site to stop ranging beacons for.
     * @param cMicroLocationManagerCallback the callback to remove.
     */
    public void stopRangingBeaconsInSite(final BCSite cSite, final BCMicroLocationManagerCallback cMicroLocationManagerCallback)
    {
        if(cSite == null)
        {
            return;
        }

        // Also drops a pending startUpdatingMicroLocation registration, because it uses the same
        // key.
        ValteNorSDKService.unregisterValteNorSDKServiceCallback(getClass().getName());

        BCLog.Log.d(TAG, "stopRangingBeaconsInSite");

        //Remove the callback from the list
        synchronized(mMicroLocationManagerCallbacks)
        {
            mMicroLocationManagerCallbacks.remove(cMicroLocationManagerCallback);
        }

        //Get/make the site
        BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSite(cSite);

        //Stop ranging beacons in the site
        if(siteActivityMonitor.isRangingBeacons())
        {
            siteActivityMonitor.stopRangingBeacons();
        }
    }

    /**
     * The nearby sites within the distance filter.
     * @return A Set<BCSite> of nearby sites, empty if the site manager is not set up yet.
     */
    public Set<BCSite> getNearbySites()
    {
        if(mSiteManager == null)
        {
            return new HashSet<>();
        }else
        {
            return mSiteManager.getNearbySites(mDistanceFilter);
        }
    }

    /**
     * The sites that have an activity monitor.
     * @return A Set<BCSite> of the sites, an empty Set<BCSite> instance if there are none.
     */
    public Set<BCSite> getMonitoredSites()
    {
        if(mSiteManager == null)
        {
            return new HashSet<>();
        }else
        {
            // This is a live view of the monitor map's keys, and every site ever looked up has a
            // monitor. The result therefore includes sites that are not actively monitored.
            Set<String> siteIDs = mSiteActivityMonitorForSiteID.keySet();

            if(siteIDs != null && siteIDs.size() > 0)
            {
                Set<BCSite> sites = mSiteManager.getSites(siteIDs);
                if(sites != null && sites.size() > 0)
                {
                    return sites;
                }else
                {
                    return new HashSet<>();
                }
            }else
            {
                return new HashSet<>();
            }
        }
    }

    /**
     * Returns true if a site is being monitored and false if it is not.
     * @param cSite the site to check if it is being monitored.
     * @return true if the site is being monitored, false otherwise.
     */
    public boolean isMonitoringSite(final BCSite cSite)
    {
        // Creates a monitor for the site if none exists yet.
        BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSite(cSite);
        return siteActivityMonitor.isMonitoringSite();
    }

    /**
     * The sites that have an activity monitor.
     * @return A Set<BCSite> of the sites, an empty Set<BCSite> instance if there are none.
     */
    public Set<BCSite> getRangedSites()
    {
        // Uses the same rule as getMonitoredSites and returns every site that has a monitor,
        // whether or not it is ranging.
        if(mSiteManager == null)
        {
            return new HashSet<>();
        }else
        {
            Set<String> siteIDs = mSiteActivityMonitorForSiteID.keySet();

            if(siteIDs != null && siteIDs.size() > 0)
            {
                Set<BCSite> sites = mSiteManager.getSites(siteIDs);
                if(sites != null && sites.size() > 0)
                {
                    return sites;
                }else
                {
                    return new HashSet<>();
                }
            }else
            {
                return new HashSet<>();
            }
        }
    }

    /**
     * Reports the nearby sites and the state of all cached sites again.
     */
    public void requestStateForSites()
    {
        // Forced, so the nearby sites are reported even when they have not changed since the last
        // report.
        fireDidUpdateNearbySitesIfNeeded(true);
        requestStateForAllCachedSites();
    }
    
    /**
     * Clients are wired up only on the first start. Every call still forces a nearby-sites report
     * and replays the enter or exit state, so a newly added callback gets the current picture.
     */
    private void startUpdatingMicroLocation()
    {
        if(!isUpdatingMicroLocation())
        {
            BCLog.Log.d(TAG, "start updating micro location");

            //Setup the site manager
            mSiteManager = ServiceLocator.getInstance().getSiteManager();
            // One listener object receives site cache, visit and location events.
            mSiteManager.setSiteCacheListener(mMicroLocationManagerCallback);

            //Setup the visit manager
            mVisitTracker = ServiceLocator.getInstance().getVisitTracker();
            mVisitTracker.setListener(mMicroLocationManagerCallback);

            //Setup the location manager
            mLocationManagerClient = ServiceLocator.getInstance().getLocationClient();
            mLocationManagerClient.setListener(mMicroLocationManagerCallback);

            //Mark as updating
            setIsUpdatingMicroLocation(true);
        }

        fireDidUpdateNearbySitesIfNeeded(true);
        requestStateForAllCachedSites();
    }

    private void startRangingBeaconsInSite(final BCSite cSite)
    {
        //Get/Make the site
        BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitorForSite(cSite);

        if(!siteActivityMonitor.isRangingBeacons())
        {
            siteActivityMonitor.startRangingBeacons();
        }
    }

    private BCSiteActivityMonitor getSiteActivityMonitorForSite(final BCSite cSite)
    {
        // cSite must not be null; its site ID is used as the map key.
        return getSiteActivityMonitorForSiteID(cSite.getSiteID());
    }

    private BCSiteActivityMonitor getSiteActivityMonitorForSiteID(final String cSiteID)
    {
        // Creates a monitor on the first lookup of an ID. Every lookup path therefore adds an
        // entry, and the method never returns null.
        BCSiteActivityMonitor siteActivityMonitor = mSiteActivityMonitorForSiteID.get(cSiteID);
        if(siteActivityMonitor == null)
        {
            //Make a new site
            siteActivityMonitor = new BCSiteActivityMonitor(cSiteID);

            //Keep track of it now
            mSiteActivityMonitorForSiteID.put(cSiteID, siteActivityMonitor);
        }
        return siteActivityMonitor;
    }

    private List<BCSiteActivityMonitor> getSiteActivityMonitorsWithSiteState(final BCSite.BCSiteState cSiteState)
    {
        //Convert
        List<BCSiteActivityMonitor> siteActivityMonitors = new ArrayList<>(mSiteActivityMonitorForSiteID.values());

        //Return the filtered list
        List<BCSiteActivityMonitor> filteredSites = ListFilters.filterBySiteState(siteActivityMonitors, cSiteState);

        return filteredSites;
    }

    private void fireDidUpdateNearbySitesIfNeeded()
    {
        fireDidUpdateNearbySitesIfNeeded(false);
    }

    private void fireDidUpdateNearbySitesIfNeeded(final boolean cForce)
    {
        if(mSiteManager == null)
        {
            return;
        }

        Set<BCSite> nearbySites = mSiteManager.getNearbySites(mDistanceFilter);
        // Compares the last reported set with the new one by their elements, so the same sites
        // returned as a new set count as unchanged.
        boolean nearbySitesHaveChanged = !Strings.sameElements(mLastNearbySites, nearbySites);

        if(nearbySitesHaveChanged || cForce)
        {
            //The nearby sites changed or an update is forced. Notify the delegates...
            mLastNearbySites = nearbySites;

            // Callbacks get a list separate from the set kept for the next comparison.
            List<BCSite> nearbySiteCopies = new ArrayList<>(nearbySites);

            //Only report if we have nearby sites...
            if(nearbySiteCopies.size() > 0 )
            {
                synchronized(mMicroLocationManagerCallbacks)
                {
                    Iterator<BCMicroLocationManagerCallback> iterator = mMicroLocationManagerCallbacks.keySet().iterator();

                    while(iterator.hasNext())
                    {
                        BCMicroLocationManagerCallback microLocationManagerCallback = iterator.next();

                        if(microLocationManagerCallback != null)
                        {
                            microLocationManagerCallback.onDidUpdateNearbySites(nearbySiteCopies);
                        }else
                        {
                            // A null key is dropped from the callback map when it is met.
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    private void requestStateForAllCachedSites()
    {
        if(mSiteManager == null)
        {
            return;
        }

        // Replays enter or exit for every cached site from its monitor's current state. Sites
        // whose state is neither inside nor outside are skipped.
        Set<BCSite> sites = mSiteManager.getSiteCopies();
        for(BCSite s : sites)
        {
            // This lookup creates monitors for every cached site, which then appear in
            // getMonitoredSites and getRangedSites.
            BCSiteActivityMonitor sam = getSiteActivityMonitorForSite(s);
            try
            {
                if(sam.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE)
                {
                    enteredSite(sam, s);
                }else if(sam.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_OUTSIDE)
                {
                    exitedSite(sam, s);
                }
            }catch(Exception ex)
            {
                BCLog.Log.d(TAG, ex.toString());
            }
        }

        ValteNorSDKService.refreshApplicationState();
    }

    private void enteredSite(final BCSite cSite)
    {
        if(cSite == null)
        {
            return;
        }

        BCSiteActivityMonitor sam = getSiteActivityMonitorForSite(cSite);

        // Fires only on a change into the inside state; repeated enters for a site already inside
        // do nothing.
        if(sam.getSiteState() != BCSite.BCSiteState.BC_SITE_STATE_INSIDE)
        {
            //Enter state
            sam.enteredSite();

            try
            {
                enteredSite(sam, cSite);
            }catch(Exception ex)
            {
                BCLog.Log.d(TAG, ex.toString());
            }
        }
    }

    private void exitedSite(final BCSite cSite)
    {
        BCSiteActivityMonitor sam = getSiteActivityMonitorForSite(cSite);

        // Fires only when leaving the inside state; an exit for a site not inside does nothing.
        if(sam.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE)
        {
            //Exit state
            sam.exitedSite();

            try
            {
                exitedSite(sam, cSite);
            }catch(Exception ex)
            {
                BCLog.Log.d(TAG, ex.toString());
            }
        }
    }

    /**
     * A callback is notified if the site is monitored or if its micro location updates are
     * enabled. Each notification is followed by a full micro location update, so n notified
     * callbacks cause n updates.
     */
    private void enteredSite(final BCSiteActivityMonitor cSiteActivityMonitor, final BCSite cSite) throws Exception
    {

        synchronized(mUpdatingMicroLocationEnabled)
        {
            Iterator<Map.Entry<BCMicroLocationManagerCallback, Boolean>> iterator = mUpdatingMicroLocationEnabled.entrySet().iterator();

            while(iterator.hasNext())
            {
                Map.Entry<BCMicroLocationManagerCallback, Boolean> entry = iterator.next();

                BCMicroLocationManagerCallback microLocationManagerCallback = entry.getKey();
                boolean microLocationUpdatesEnabled = entry.getValue();

                if(cSiteActivityMonitor.isMonitoringSite() || (microLocationManagerCallback != null && microLocationUpdatesEnabled))
                {
                    //Notify delegates
                    microLocationManagerCallback.onDidEnterSite(cSite.copy());
                    // Runs while this method holds the mUpdatingMicroLocationEnabled lock. Java
                    // monitors are reentrant, so the nested synchronized block in
                    // updateMicroLocation does not block.
                    updateMicroLocation();
                }else if(microLocationManagerCallback == null)
                {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Mirrors the enter notification: the same condition decides who hears the exit, and each one
     * is followed by a micro location update.
     */
    private void exitedSite(final BCSiteActivityMonitor cSiteActivityMonitor, final BCSite cSite) throws Exception
    {
        synchronized(mUpdatingMicroLocationEnabled)
        {
            Iterator<Map.Entry<BCMicroLocationManagerCallback, Boolean>> iterator = mUpdatingMicroLocationEnabled.entrySet().iterator();

            while(iterator.hasNext())
            {
                Map.Entry<BCMicroLocationManagerCallback, Boolean> entry = iterator.next();

                BCMicroLocationManagerCallback microLocationManagerCallback = entry.getKey();
                boolean microLocationUpdatesEnabled = entry.getValue();

                if(cSiteActivityMonitor.isMonitoringSite() || (microLocationManagerCallback != null && microLocationUpdatesEnabled))
                {
                    //Notify delegates
                    microLocationManagerCallback.onDidExitSite(cSite.copy());
                    updateMicroLocation();
                }else if(microLocationManagerCallback == null)
                {
                    iterator.remove();
                }
            }
        }
    }

    private void updateMicroLocation()
    {
        synchronized(mUpdatingMicroLocationEnabled)
        {
            // Iterates over a copy. The removal below affects only the copy and leaves
            // mUpdatingMicroLocationEnabled unchanged.
            WeakHashMap<BCMicroLocationManagerCallback, Boolean> updatingMicroLocationEnabledCopy = new WeakHashMap<>(mUpdatingMicroLocationEnabled);

            Iterator<Map.Entry<BCMicroLocationManagerCallback, Boolean>> iterator = updatingMicroLocationEnabledCopy.entrySet().iterator();

            // Every callback in this pass compares against the same previous micro location.
            final BCMicroLocation previousMicroLocation = mMicroLocation;

            while(iterator.hasNext())
            {
                Map.Entry<BCMicroLocationManagerCallback, Boolean> entry = iterator.next();

                BCMicroLocationManagerCallback microLocationManagerCallback = entry.getKey();
                boolean microLocationUpdatesEnabled = entry.getValue();

                if(microLocationManagerCallback == null || !microLocationUpdatesEnabled)
                {
                    if(microLocationManagerCallback == null)
                    {
                        iterator.remove();
                    }
                }else
                {
                    // A new micro location is built for each enabled callback. It holds the sites
                    // currently inside and their last ranged beacons, keyed by site ID.
                    List<BCSite> sites = new ArrayList<BCSite>();
                    Map<String, List<BCBeacon>> beacons = new HashMap<String, List<BCBeacon>>();

                    //Get the monitors of the sites currently inside
                    List<BCSiteActivityMonitor> sams = getSiteActivityMonitorsWithSiteState(BCSite.BCSiteState.BC_SITE_STATE_INSIDE);

                    for(BCSiteActivityMonitor sam : sams)
                    {
                        BCSite site = null;
                        if(mSiteManager != null)
                        {
                            site = mSiteManager.getSite(sam.getSiteID());
                        }

                        if(site != null)
                        {
                            sites.add(site.copy());
                            // Sites with no ranged beacons have no beacon entry rather than an
                            // empty list. microLocationsAreDifferent treats that as "no beacons".
                            if(sam.getLastRangedBeacons() != null && sam.getLastRangedBeacons().size() > 0)
                            {
                                beacons.put(site.getSiteID(), sam.getLastRangedBeacons());
                            }
                        }
                    }

                    // The empty-ID monitor holds beacons ranged without a site. This lookup
                    // creates it if needed, so it is never null here.
                    BCSiteActivityMonitor siteActivityMonitorForNoSite = getSiteActivityMonitorForSiteID("");

                    if(siteActivityMonitorForNoSite != null && siteActivityMonitorForNoSite.getLastRangedBeacons().size() > 0)
                    {
                        beacons.put("", siteActivityMonitorForNoSite.getLastRangedBeacons());
                    }

                    BCMicroLocation microLocation = new BCMicroLocation();
                    microLocation.setSites(sites);
                    microLocation.setBeaconsForSiteID(beacons);
                    microLocation.setTimestamp(new Date());
                    
                    if(mLocationManagerClient != null)
                    {
                        microLocation.setLocation(mLocationManagerClient.getLastLocation());
                    }

                    List<BCMicroLocation> microLocationsToReport = new ArrayList<BCMicroLocation>();

                    // The list holds [new] on the first report, and [previous, new] after that.
                    // Callbacks receive both so they can compare.
                    if(previousMicroLocation == null)
                    {
                        //No previous micro location, add new one to report
                        microLocationsToReport.add(microLocation);
                    }else
                    {
                        //Previous micro location used to compare against
                        microLocationsToReport.add(previousMicroLocation);
                        microLocationsToReport.add(microLocation);
                    }

                    // With proximity-only mode off, every update is reported. With it on, an
                    // update is reported only when microLocationsAreDifferent finds a change.
                    boolean report = microLocationsAreDifferent(microLocationsToReport) || !isUpdatingMicroLocationOnlyOnProximityChanges();

                    if(report)
                    {
                        microLocationManagerCallback.onDidUpdateMicroLocation(microLocationsToReport);

                        //Keep track of it now
                        mMicroLocation = microLocation;
                    }
                }
            }
        }
    }

    /**
     * Compares the first and last entries of the list, and returns true for a single entry. Sites
     * are matched by site ID. Within each site, beacons are matched by beacon ID and compared on
     * count and proximity. Beacons stored under the empty site ID are never compared. For example,
     * site A with beacon b1 NEAR followed by site A with b1 FAR gives true. The same beacons with
     * the same proximities give false, even if timestamps or coordinates differ.
     */
    private boolean microLocationsAreDifferent(final List<BCMicroLocation> cMicroLocations)
    {
        if(cMicroLocations == null || cMicroLocations.size() == 0)
        {
            return false;
        }

        if(cMicroLocations.size() == 1)
        {
            return true;
        }

        BCMicroLocation location1 = cMicroLocations.get(0);
        BCMicroLocation location2 = cMicroLocations.get(cMicroLocations.size() - 1);

        List<BCSite> sites1 = location1.getSites();
        List<BCSite> sites2 = location2.getSites();

        if(sites1 == null && sites2 == null)
        {
            return false;
        }else if(sites1 == null && sites2 != null)
        {
            return true;
        }else if(sites1 != null && sites2 == null)
        {
            return true;
        }else if(sites1.size() != sites2.size()) //Addition
        {
            return true;
        }else if(sites1.size() == 0 && sites2.size() == 0)
        {
            return false;
        }else //Same number of sites
        {
            // Now loop through each site looking for differences in beacon values
            for(BCSite s1 : sites2)
            {
                BCSite s2 = null;

                for(BCSite siteCopy : sites1)
                {
                    if(siteCopy.getSiteID().equals(s1.getSiteID()))
                    {
                        s2 = siteCopy;
                        break;
                    }
                }

                if(s2 == null)
                {
                    return true;
                }{

                    // Beacon lists are looked up by site ID in each location's own map, since both
                    // sides share the same ID.
                    List<BCBeacon> beaconsForSite1 = location1.getBeaconsForSiteID().get(s2.getSiteID());
                    List<BCBeacon> beaconsForSite2 = location2.getBeaconsForSiteID().get(s1.getSiteID());

                    if(beaconsForSite1 == null && beaconsForSite2 == null)
                    {
                        //No beacons in both places, no difference
                        continue;
                    }else if(beaconsForSite1 == null && beaconsForSite2 != null)
                    {
                        //Previous location has no beacons when new location does, is difference
                        return true;
                    }else if(beaconsForSite1 != null && beaconsForSite2 == null)
                    {
                        //Previous location has beacons when new one doesn't, is different
                        return true;
                    }else if(beaconsForSite1.size() != beaconsForSite2.size())
                    {
                        //Number of beacons are different, is difference
                        return true;
                    }else if(sites1.size() == 0 && sites2.size() == 0)
                    {
                        //No sites in both places, no difference
                        continue;
                    }else
                    {
                        for(BCBeacon b1 : beaconsForSite2)
                        {
                            BCBeacon b2 = null;

                            //Loop through beacons for a match...
                            for(BCBeacon beaconCopy : beaconsForSite1)
                            {
                                // The loop does not stop at a match, so if two beacons share an ID
                                // the last one is used.
                                if(beaconCopy.getBeaconID().equals(b1.getBeaconID()))
                                {
                                    b2 = beaconCopy;
                                }
                            }

                            if(b2 == null)
                            {
                                //Beacon missing, are different
                                return true;
                            }else if(b1.getProximity() != b2.getProximity())
                            {
                                //New proximity, is different
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    private SiteListener mMicroLocationManagerCallback = new SiteListener()
    {
        //Caching
        /*
         * The sites were cached.
         */
        @Override
        public void onSitesFound(List<BCSite> sites)
        {
            // Cache changes can add or remove nearby sites, so the nearby set is checked again.
            BCLog.Log.d(TAG, "Did cache " + String.valueOf(sites.size()) + " sites");
            fireDidUpdateNearbySitesIfNeeded();
        }

        /*
         * The sites were synced.
         */
        @Override
        public void onSitesLost(List<BCSite> sites)
        {
            BCLog.Log.d(TAG, "Did sync " + String.valueOf(sites.size()) + " sites");
            fireDidUpdateNearbySitesIfNeeded();
        }

        //Visits
        /*
         * A site was entered.
         * @param site The site entered.
         */
        @Override
        public void onSiteEntered(BCSite site)
        {
            BCLog.Log.d(TAG, "Did ENTER site " + site.getName() + ":" + site.getSiteID());
            enteredSite(site);
        }

        /*
         * A site was exited.
         * @param site The site exited.
         */
        @Override
        public void onSiteExited(BCSite site)
        {
            BCLog.Log.d(TAG, "Did EXIT site " + site.getName() + ":" + site.getSiteID());
            exitedSite(site);
        }

        //Beacons
        /*
         * Beacons were ranged.
         * @param sites the sites the beacons were ranged for.
         * @param beacons the ranged beacons by site id.
         */
        @Override
        public void onSitesWithBeacons(List<BCSite> sites, java.util.Map<String, List<BCBeacon>> beacons)
        {
            BCLog.Log.d(TAG, "ranged " + beacons.size() + " beacons for " + sites.size() + " sites");

            // Stays true unless a batch has a blank site ID key. In that case the empty-ID monitor
            // keeps its beacons; otherwise it is cleared after the loop.
            boolean allBeaconsUnknown = true;

            for(String siteID : beacons.keySet())
            {
                if(Strings.isBlank(siteID))
                {
                    //Beacons without a site were ranged, keep them
                    allBeaconsUnknown = false;
                }

                // Creates a monitor for every ranged site ID, including the blank one.
                BCSiteActivityMonitor sam = getSiteActivityMonitorForSiteID(siteID);
                List<BCBeacon> foundBeacons = beacons.get(siteID);

                // Replaces the monitor's last ranged beacons, which updateMicroLocation reads.
                sam.setRangedBeacons(foundBeacons);

                //The site is unknown until a beacon with a known proximity is found
                boolean siteIsUnknown = true;

                // An empty beacon list, or one where every beacon's proximity is unknown, does not
                // enter the site.
                for(BCBeacon b : foundBeacons)
                {
                    if(b.getProximity() != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN)
                    {
                        siteIsUnknown = false;
                        break;
                    }
                }

                // At least one beacon has a known proximity. The site is entered, which fires
                // callbacks only if it was not already inside.
                if(!siteIsUnknown)
                {
                    //Enter the site as beacons were detected for it.
                    enteredSite(mSiteManager.getSite(siteID));
                }

                //Notify delegates if ranging beacons in this site...
                if(sam.isRangingBeacons())
                {
                    // Ranging callbacks are sent only for sites listed in this batch whose ID
                    // matches the beacon key.
                    for(BCSite s : sites)
                    {
                        if(s.getSiteID().equals(siteID))
                        {
                            synchronized(mMicroLocationManagerCallbacks)
                            {
                                Iterator<BCMicroLocationManagerCallback> iterator = mMicroLocationManagerCallbacks.keySet().iterator();

                                while(iterator.hasNext())
                                {
                                    BCMicroLocationManagerCallback microLocationManagerCallback = iterator.next();

                                    if(microLocationManagerCallback != null)
                                    {
                                        microLocationManagerCallback.onDidRangeBeaconsForSiteID(s, foundBeacons);
                                    }else
                                    {
                                        iterator.remove();
                                    }
                                }
                            }
                        }
                    }
                }
            }

            //Clear the previous site-less beacons
            if(allBeaconsUnknown)
            {
                // No site-less beacons came in this batch, so earlier ones are dropped and do not
                // linger in later micro locations.
                BCSiteActivityMonitor sam = getSiteActivityMonitorForSiteID("");

                if(sam != null)
                {
                    sam.setRangedBeacons(new ArrayList<BCBeacon>());
                }
            }
            // Runs once per batch, after all monitors are updated, so the micro location reflects
            // the whole batch.
            updateMicroLocation();
        }

        //VISITS

        /*
         * A visit began for the beacons with the given serial numbers.
         * @param sites the serial numbers.
         */
        @Override
        public void onSitesRemoved(List<String> sites)
        {
            // Forwarded to every registered callback as didBeginVisitForBeaconsWithSerialNumbers,
            // with the list unchanged.
            synchronized(mMicroLocationManagerCallbacks)
            {
                Iterator<BCMicroLocationManagerCallback> iterator = mMicroLocationManagerCallbacks.keySet().iterator();

                while(iterator.hasNext())
                {
                    BCMicroLocationManagerCallback microLocationManagerCallback = iterator.next();

                    if(microLocationManagerCallback != null)
                    {
                        microLocationManagerCallback.didBeginVisitForBeaconsWithSerialNumbers(sites);
                    }else
                    {
                        iterator.remove();
                    }
                }
            }
        }

        /*
         * A visit ended for the beacons with the given serial numbers.
         * @param sites the serial numbers.
         */
        @Override
        public void onSiteIdsRemoved(List<String> sites)
        {
            // Forwarded to every registered callback as didEndVisitForBeaconsWithSerialNumbers,
            // with the list unchanged.
            synchronized(mMicroLocationManagerCallbacks)
            {
                Iterator<BCMicroLocationManagerCallback> iterator = mMicroLocationManagerCallbacks.keySet().iterator();

                while(iterator.hasNext())
                {
                    BCMicroLocationManagerCallback microLocationManagerCallback = iterator.next();

                    if(microLocationManagerCallback != null)
                    {
                        microLocationManagerCallback.didEndVisitForBeaconsWithSerialNumbers(sites);
                    }else
                    {
                        iterator.remove();
                    }
                }
            }
        }

        //LOCATION

        /*
         * Did update location.
         * @param location the location.
         */
        @Override
        public void onLocationUpdate(Location location)
        {
            // A location change alone is reported only when proximity-only mode is off, because
            // the comparison ignores location.
            updateMicroLocation();
        }
    };

    private final IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback()
    {
        @Override
        public void onDidStartService()
        {
            BCLog.Log.d(TAG, "onDidStartService");

            // A pending site to range is started and then cleared, so a later start does not range
            // it again. Micro location updates start too if any callback requested them.
            boolean rangingRequested = mSiteToRange != null;
            if(rangingRequested)
            {
                startRangingBeaconsInSite(mSiteToRange);
                mSiteToRange = null;
            }

            boolean updatesRequested;
            synchronized(mUpdatingMicroLocationEnabled)
            {
                updatesRequested = !mUpdatingMicroLocationEnabled.isEmpty();
            }

            if(!rangingRequested || updatesRequested)
            {
                startUpdatingMicroLocation();
            }
        }

        @Override
        public void onDidStopService(){}

        @Override
        public void onDidEnterBackground() { }

        @Override
        public void onDidEnterForeground()
        {
            // Coming back to the foreground replays the nearby sites and the enter or exit state
            // of every cached site.
            requestStateForSites();
        }

        @Override
        public void onDidEnterASite()
        {
        }

        @Override
        public void onDidExitAllSites()
        {
        }

        @Override
        public void onScanStart(final String cScanID, final long cTimestamp)
        {
        }

        @Override
        public void onScanStop(final String cScanID, final long cTimestamp)
        {
        }

        @Override
        public void onScanResult(final String cScanResult)
        {
        }

        @Override
        public void onDidFailWithError(final BCError cError)
        {
        }
    };
}
