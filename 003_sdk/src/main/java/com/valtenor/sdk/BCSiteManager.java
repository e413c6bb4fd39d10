/*
 * Keeps an in-memory cache of sites keyed by site ID and fills it from beacon events. It tracks
 * whether the device is inside each site through per-site activity monitors and the serial numbers
 * of the beacons ranged for each site. Beacon add and remove events go through handleBeaconUpdates
 * into cacheSite and syncSite. Ranging cycles go through onBeaconsUpdated, which records serial
 * numbers, detects entries and reports ranged beacons. Lost-beacon notifications go through
 * handleExitedSites, which detects exits. Two cache timestamps are shared between the in-memory
 * fields and SharedPreferences, and they decide whether syncSite asks the streamer for one site or
 * for every site modified since the last refresh.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Its state is shared across listener callbacks and public getters through three concurrent maps
 * and two timestamps, each guarded by its own lock object.
 */
class BCSiteManager
{
    /**
     * Taken once from the ServiceLocator in the constructor; only getNearbySites reads it.
     */
    private LocationClient locationProvider;
    /**
     * Maps site ID to the live cached BCSite, meaning the same instance that getSite returns and
     * that cacheSite updates in place.
     */
    private Map<String,BCSite> sites;
    /**
     * One monitor per site ID, created the first time a cached site is ranged. Entries are added
     * but never removed here, and onCleared leaves them in place.
     */
    private Map<String,BCSiteActivityMonitor> siteMonitors;
    /**
     * Maps site ID (a null ID is stored as "") to the serial numbers ranged for that site. The
     * inner HashSets are plain sets, so every read and write of them happens inside synchronized
     * (serialNumbersBySite).
     */
    private Map<String, Set<String>> serialNumbersBySite;
	/**
	 * Each listener is a single slot: a later setter call replaces the earlier listener, and a
	 * null slot silently skips its callbacks.
	 */
	private SiteListListener siteEventListener;

    private SiteListener siteCacheListener;
    private SiteBeaconsListener rangingListener;

    /**
     * A null value means never refreshed or cleared by clearCache. It is stored in preferences as
     * 0.
     */
    private volatile Date lastCacheRefreshAt;
    public Date getLastCacheRefreshAt() {
        synchronized (cacheTimestampLock) {
            return lastCacheRefreshAt;
        }
    }
    private void setLastCacheRefreshAt(Date value) {
        synchronized (cacheTimestampLock) {
            lastCacheRefreshAt = value;
        }
    }
    /**
     * A null refresh time writes 0 to both keys, which loadCacheTimestamps reads back as null. A
     * non-null refresh time with a null modified time leaves the stored modified value as it was.
     * Without a service context nothing is written, so the stored values can lag behind the
     * fields.
     */
    private void saveCacheTimestamps(Date lastCacheRefreshAt, Date latestModifiedSitesAt) {
        Context context = ValteNorSDKService.getServiceContext();
        if (context == null) return;

        final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (lastCacheRefreshAt == null)
        {
            editor.putLong("BC_LAST_CACHE_REFRESH_AT_FOR_ALL_SITES_FOR_APP", 0);
            editor.putLong("BC_LATEST_MODIFIED_SITES_AT_FOR_ALL_SITES_FOR_APP", 0);
        }
        else
        {
            editor.putLong("BC_LAST_CACHE_REFRESH_AT_FOR_ALL_SITES_FOR_APP", lastCacheRefreshAt.getTime());

            if (latestModifiedSitesAt != null)
                editor.putLong("BC_LATEST_MODIFIED_SITES_AT_FOR_ALL_SITES_FOR_APP", latestModifiedSitesAt.getTime());
        }
        // commit() writes synchronously and blocks the calling callback thread until the
        // preferences are saved.
        editor.commit();
    }
    /**
     * Restores both fields from preferences and maps a stored 0 back to null. For example, after
     * clearCache stored 0, hasCacheRefreshed is false unless the settings say the cache is
     * preloaded.
     */
    private void loadCacheTimestamps() {
        Context context = ValteNorSDKService.getServiceContext();
        if (context == null) return;
        
        final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        long cacheRefreshTime = prefs.getLong("BC_LAST_CACHE_REFRESH_AT_FOR_ALL_SITES_FOR_APP", 0);
        setLastCacheRefreshAt(cacheRefreshTime == 0 ? null : new Date(cacheRefreshTime));

        long latestModifiedTime = prefs.getLong("BC_LATEST_MODIFIED_SITES_AT_FOR_ALL_SITES_FOR_APP", 0);
        setLatestModifiedSitesAt(latestModifiedTime == 0 ? null : new Date(latestModifiedTime));
    }
    /**
     * Field initializers run before the constructor body, so this lock already exists when the
     * constructor reaches loadCacheTimestamps through registerSiteListeners.
     */
    private final Object cacheTimestampLock = new Object();

    /**
     * The newest modifiedAt seen among cached sites at the last refresh. syncSite passes it to
     * requestSitesModifiedSince so that only newer changes are fetched.
     */
    private volatile Date latestModifiedSitesAt;
    public Date getLatestModifiedSitesAt() {
        synchronized (modifiedTimestampLock) {
            return latestModifiedSitesAt;
        }
    }
    private void setLatestModifiedSitesAt(Date value) {
        synchronized (modifiedTimestampLock) {
            latestModifiedSitesAt = value;
        }
    }
    private final Object modifiedTimestampLock = new Object();

	/**
	 * The maps are ConcurrentHashMaps, so loops over values() in getNearbySites and getSiteCopies
	 * do not throw ConcurrentModificationException when beacon callbacks change entries at the
	 * same time.
	 */
	public BCSiteManager()
	{
        locationProvider = ServiceLocator.getInstance().getLocationClient();
        sites = new ConcurrentHashMap<String, BCSite>();
        siteMonitors = new ConcurrentHashMap<String, BCSiteActivityMonitor>();
        serialNumbersBySite = new ConcurrentHashMap<String, Set<String>>();

        // The serviceCallback field is initialized before this body runs, so it is non-null here.
        // Its onDidStartService performs the deferred registerSiteListeners call.
        if (ValteNorSDKService.getServiceContext() == null) {
            // wait for service context
            ValteNorSDKService.registerValteNorSDKServiceCallback(getClass().getName(), serviceCallback);
        }
        else {
            registerSiteListeners();
        }
	}
    /**
     * The lost-beacons listener is keyed by this class's name, which is the same key that
     * onCleared uses to remove it. Timestamps are loaded here because a service context exists at
     * this point.
     */
    private void registerSiteListeners() {
        ServiceLocator.getInstance().getBeaconManager().addBeaconListener(beaconEventListener);
        ServiceLocator.getInstance().getLostBeaconsNotifier().addListener(getClass().getName(), siteIdsListener);
        loadCacheTimestamps();
    }

    public void setSiteEventListener(SiteListListener listener) {
        siteEventListener = listener;
    }
    public void setSiteCacheListener(SiteListener listener) {
        siteCacheListener = listener;
    }
    public void setRangingListener(SiteBeaconsListener listener) {
        rangingListener = listener;
    }

    /**
     * Returns the union of cached sites within maxDistance of the last known location and synced
     * sites whose monitor reports INSIDE. A null location or an empty cache skips the distance
     * part, so only monitored sites remain.
     */
    public Set<BCSite> getNearbySites(double maxDistance) {
        Location location = locationProvider.getLastLocation();
        List<BCSite> sites = getSiteCopies();

        List<BCSite> nearbySites = new ArrayList<BCSite>();
        if (location != null && sites.size() > 0) {
            List<BCSite> gpsSites = SiteDistanceUtil.sitesWithinDistance(sites, location, maxDistance);
            if (gpsSites.size() > 0) nearbySites.addAll(gpsSites);
        }

        for (BCSiteActivityMonitor siteMonitor : siteMonitors.values()) {
            if (siteMonitor.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                BCSite site = getSite(siteMonitor.getSiteID());
                // The distance list holds copies, while getSite returns cached instances; contains
                // keeps a site from being added twice when both sources yield it.
                if (site != null && site.isSynced() && !nearbySites.contains(site)) {
                    nearbySites.add(site);
                }
            }
        }
        List<BCSite> sortedSites = SiteDistanceUtil.sortByDistance(nearbySites, location, true);
        // The sorted list ends up in a HashSet, whose iteration order is not defined by the sort.
        return new HashSet<BCSite>(sortedSites);
    }

    /**
     * Builds one copy() per cached site in the map's unspecified iteration order. Callers iterate
     * these copies rather than the live map values.
     */
    public List<BCSite> getSiteCopies() {
        List<BCSite> siteCopies = new ArrayList<BCSite>();
        for (BCSite site : sites.values()) {
            siteCopies.add(site.copy());
        }
        return siteCopies;
    }
	/**
	 * A null or empty ID returns null without a lookup. ConcurrentHashMap.get(null) would throw
	 * NullPointerException.
	 */
	public BCSite getSite(String siteID)
	{
        if (!StringUtil.isNullOrEmpty(siteID)) {
		    return sites.get(siteID);
        }
        return null;
	}
	/**
	 * IDs that are not cached are skipped. A null or empty input yields a new empty set rather
	 * than null.
	 */
	public Set<BCSite> getSites(Set<String> siteIDs)
	{
        if (siteIDs != null && siteIDs.size() > 0)
        {
            Set<BCSite> sites = new HashSet<BCSite>();
            for (String siteID : siteIDs) {
                BCSite site = getSite(siteID);
                if (site != null) sites.add(site);
            }
            return sites;
        }
        return new HashSet<BCSite>();
	}

    /**
     * Acts only when the ID is cached. A site with a null ID makes the map lookup throw
     * NullPointerException. Removing any site also resets both cache timestamps through
     * clearCache, so the next syncSite sees an expired cache.
     */
    public void removeSite(BCSite site) {
        if (sites.get(site.getSiteID()) != null) {
            sites.remove(site.getSiteID());
            clearCache();
            if (ValteNorSDKService.getServiceContext() != null) {
                Intent intent = new Intent("com.valtenor.sdk.ACTION_DID_REMOVE_CACHED_SITE");
                intent.putExtra("ValteNorSDK_SITE_ID", site.getSiteID());
                ValteNorSDKService.getServiceContext().sendBroadcast(intent);
            }
        }
    }

	/**
	 * A site that is unknown or never synced counts as stale. Example: with a 3600000 ms interval,
	 * a site synced 3700000 ms ago is stale, while one synced exactly 3600000 ms ago is not,
	 * because the comparison is strictly greater.
	 */
	public boolean isSiteStale(String siteID)
	{
        BCSite site = sites.get(siteID);
        if (site == null || site.getSyncedAt() == null) return true;

        long now = new Date().getTime();
        return now - site.getSyncedAt().getTime() > ServiceLocator.getInstance().getSettings().getCacheRefreshIntervalMillis();
    }

    /**
     * A preloaded cache counts as refreshed even with no stored refresh time, so syncSite then
     * takes its cache-expiry branch.
     */
    public boolean hasCacheRefreshed() {
        return getLastCacheRefreshAt() != null || ServiceLocator.getInstance().getSettings().isCachePreloaded();
    }
    /**
     * Uses the same strict comparison as isSiteStale but applies it to the whole-cache refresh
     * time. A null refresh time counts as expired.
     */
    public boolean isCacheExpired() {
        if (getLastCacheRefreshAt() == null) return true;

        long now = new Date().getTime();
        return now - getLastCacheRefreshAt().getTime() > ServiceLocator.getInstance().getSettings().getCacheRefreshIntervalMillis();
    }

    /**
     * SKIPPED: already cached and the incoming site is not synced. CACHED: new and not synced.
     * SYNCED: already cached and updated from a synced site. CACHED_AND_SYNCED: new and already
     * synced.
     */
    static public enum BCSiteCachingStatus {
        BC_SITE_CACHING_STATUS_SKIPPED,
        BC_SITE_CACHING_STATUS_CACHED,
        BC_SITE_CACHING_STATUS_SYNCED,
        BC_SITE_CACHING_STATUS_CACHED_AND_SYNCED
    }
    /*
     * ensures that if this is a full BCSite instance with details, then it is cached in the BCSiteManager
     */
    public BCSiteCachingStatus  cacheSite(BCSite site) throws Exception {
        // A null site is rejected with a checked exception, which callers in this class catch and
        // log.
        if (site == null) throw new Exception("Expected BCSite is null");
        if (!(site instanceof BCSite)) throw new Exception("Expected an object of type BCSite, got " + site.getClass().getName());

        BCSiteCachingStatus status = BCSiteCachingStatus.BC_SITE_CACHING_STATUS_SKIPPED;
        BCSite siteInCache = getSite(site.getSiteID());

        if (siteInCache == null)
        {
            // The passed instance itself becomes the cache entry and gets its cachedAt set. Later
            // changes the caller makes to that object are therefore visible through getSite.
            siteInCache = site;
            sites.put(site.getSiteID(), siteInCache);
            siteInCache.setCachedAt(new Date());

            status = BCSiteCachingStatus.BC_SITE_CACHING_STATUS_CACHED;
            if (siteInCache.isSynced()) status = BCSiteCachingStatus.BC_SITE_CACHING_STATUS_CACHED_AND_SYNCED;

            if (ValteNorSDKService.getServiceContext() != null) {
                Intent intent = new Intent("com.valtenor.sdk.ACTION_DID_CACHE_SITE");
                intent.putExtra("ValteNorSDK_SITE", site);
                ValteNorSDKService.getServiceContext().sendBroadcast(intent);
            }
        }
        else if (site.isSynced()) {
            // The existing cached instance stays in the map and takes the API properties, so
            // references already returned by getSite see the update.
            siteInCache.copyApiPropertiesFromSite(site);
            status = BCSiteCachingStatus.BC_SITE_CACHING_STATUS_SYNCED;
        }

        //
        // send site sync callbacks
        //
        if (status != BCSiteCachingStatus.BC_SITE_CACHING_STATUS_SKIPPED)
        {
            // Every callback here receives a one-element list holding the cached instance, not
            // necessarily the object that was passed in.
            if (siteCacheListener != null)
            {
                if (status == BCSiteCachingStatus.BC_SITE_CACHING_STATUS_CACHED || status == BCSiteCachingStatus.BC_SITE_CACHING_STATUS_CACHED_AND_SYNCED) {
                    siteCacheListener.onSitesFound(Arrays.asList(siteInCache));
                }
                if (status == BCSiteCachingStatus.BC_SITE_CACHING_STATUS_SYNCED || status == BCSiteCachingStatus.BC_SITE_CACHING_STATUS_CACHED_AND_SYNCED) {
                    siteCacheListener.onSitesLost(Arrays.asList(siteInCache));
                }
            }
            if (siteEventListener != null) {
                if (status == BCSiteCachingStatus.BC_SITE_CACHING_STATUS_SYNCED || status == BCSiteCachingStatus.BC_SITE_CACHING_STATUS_CACHED_AND_SYNCED) {
                    siteEventListener.onSitesAdded(Arrays.asList(siteInCache));
                }
                if (status == BCSiteCachingStatus.BC_SITE_CACHING_STATUS_CACHED || status == BCSiteCachingStatus.BC_SITE_CACHING_STATUS_CACHED_AND_SYNCED) {
                    siteEventListener.onSitesUpdated(Arrays.asList(siteInCache));
                }
            }
        }
        return status;
    }
    /*
     * used in batching, similar to cacheSite()
     */
    public void cacheSites(List<BCSite> sites, boolean refreshCacheTimestamps) throws Exception {
        // An exception from cacheSite for one element ends the loop. Later sites are not cached,
        // and neither the timestamp update nor the batch callbacks happen.
        if (sites == null) throw new Exception("Expected List<BCSite> is null");
        List<BCSite> sitesCached = new ArrayList<BCSite>();
        List<BCSite> sitesSynced = new ArrayList<BCSite>();
        for (BCSite site : sites) {
            BCSiteCachingStatus status = cacheSite(site);
            if (status == BCSiteCachingStatus.BC_SITE_CACHING_STATUS_CACHED || status == BCSiteCachingStatus.BC_SITE_CACHING_STATUS_CACHED_AND_SYNCED) {
                // For newly cached sites the passed object is the cached one. For SYNCED the
                // cached instance differs, so the synced list looks it up by ID.
                sitesCached.add(site);
            }
            if (status == BCSiteCachingStatus.BC_SITE_CACHING_STATUS_SYNCED || status == BCSiteCachingStatus.BC_SITE_CACHING_STATUS_CACHED_AND_SYNCED) {
                sitesSynced.add(getSite(site.getSiteID()));
            }
        }
        // Callers pass true for a full refresh result, which moves latestModifiedSitesAt forward
        // and stamps the refresh time.
        if (refreshCacheTimestamps) {
            updateCacheTimestamps();
        }
        if (siteCacheListener != null) {
            if (sitesCached.size() > 0) siteCacheListener.onSitesFound(sitesCached);
            if (sitesSynced.size() > 0)siteCacheListener.onSitesLost(sitesSynced);
        }
        if (siteEventListener != null) {
            if (sitesSynced.size() > 0) {
                siteEventListener.onSitesAdded(sitesSynced);
            }
            if (sitesCached.size() > 0) {
                siteEventListener.onSitesUpdated(sitesCached);
            }
        }
    }
	// requests the site's details, or a cache refresh when the cache has expired
	private void syncSite(String siteID)
	{
        // refresh the site cache if possible
        if (hasCacheRefreshed()) {
            // Once a refresh has happened, an expired cache triggers one modified-since request in
            // place of a per-site request. A fresh cache with caching disabled requests nothing.
            // If no refresh has ever happened, a stale site is requested individually.
            if (isCacheExpired()) {
                // refresh the cache
                ServiceLocator.getInstance().getStreamer().requestSitesModifiedSince(getLatestModifiedSitesAt());
                return;
            }
            else if (!ServiceLocator.getInstance().getSettings().isCacheEnabled()) {
                // otherwise, we must only sync site details when cache is enabled
                return;
            }
        }
        // A site synced within the refresh interval is not requested again, which limits requests
        // from repeated beacon events.
        if (isSiteStale(siteID)) {
            try {
                ServiceLocator.getInstance().getStreamer().requestSite(siteID);
            } catch (Exception e) {
                // The failure is only logged, so the beacon or ranging callback that called
                // syncSite carries on with its other sites.
                BCLog.Log.e("BCSiteManager", e.toString());
            }
        }
    }

    /**
     * Only beacons whose sync status is SYNCED or RESTORED and whose site ID is non-blank are
     * used. Each site ID is handled at most once per call. Listener callbacks are batched after
     * the loop.
     */
    private void handleBeaconUpdates(List<BCBeacon> beacons) {
        List<String> processedSiteIds = new ArrayList<String>();
        List<BCSite> updatedSites = new ArrayList<BCSite>();
        List<BCSite> removedSites = new ArrayList<BCSite>();
        for (BCBeacon beacon : beacons) {
            if (beacon.getSyncStatus() == BCBeaconUpdates.BCSyncStatus.BC_SYNC_STATUS_SYNCED || beacon.getSyncStatus() == BCBeaconUpdates.BCSyncStatus.BC_SYNC_STATUS_RESTORED) {
                if (!StringUtil.isNullOrEmpty(beacon.getSiteID()) && !processedSiteIds.contains(beacon.getSiteID()) && !StringUtil.isBlank(beacon.getSiteID())) {

                    BCSite site = getSite(beacon.getSiteID());
                    // A site that is cached but not yet synced gets a detail request. A site that
                    // is already synced needs nothing.
                    if (site != null) {
                        // refresh site details
                        if (!site.isSynced()) {
                            syncSite(site.getSiteID());
                        }
                    }
                    else {
                        site = loadSite(beacon.getSiteID());
                        // When no stored site is found, a placeholder holding only the ID and the
                        // beacon's site name is cached, and details are fetched later.
                        if (site == null) {
                            // create the site with the most basic info
                            site = new BCSite();
                            site.setSiteID(beacon.getSiteID());
                            site.setName(beacon.getSiteName());
                        }
                        else {
                            removedSites.add(site);
                        }
                        try {
                            BCSiteCachingStatus cachingResult = cacheSite(site);
                            // Only a CACHED result leads to a follow-up syncSite and the batched
                            // found/updated callbacks.
                            if (cachingResult == BCSiteCachingStatus.BC_SITE_CACHING_STATUS_CACHED) {
                                updatedSites.add(site);
                                syncSite(site.getSiteID());
                            }
                        } catch (Exception e) {
                            BCLog.Log.e("BCSiteManager", e.toString());
                        }
                    }

                    // The ID is marked processed even if caching threw, so other beacons of that
                    // site in the same batch do not retry it.
                    processedSiteIds.add(beacon.getSiteID());
                }
            }
        }
        if (updatedSites.size() > 0) {
            if (siteCacheListener != null) siteCacheListener.onSitesFound(updatedSites);
            if (siteEventListener != null) siteEventListener.onSitesUpdated(updatedSites);
        }
        if (removedSites.size() > 0) {
            if (siteEventListener != null) siteEventListener.onSitesRemoved(removedSites);
        }
    }

    private BCSite loadSite(String siteID) {
        return null;
    }

    /**
     * The get-then-put keeps one monitor per site ID across ranging cycles, so enter state
     * persists between cycles.
     */
    private BCSiteActivityMonitor getOrCreateMonitor(BCSite site) {
        BCSiteActivityMonitor siteMonitor = siteMonitors.get(site.getSiteID());
        if (siteMonitor == null) {
            siteMonitor = new BCSiteActivityMonitor(site.getSiteID());
            siteMonitors.put(site.getSiteID(), siteMonitor);
        }
        return siteMonitor;
    }

    /**
     * Maps a null ID to "" to match the keys produced by groupBeaconsBySite. The caller must hold
     * the serialNumbersBySite lock because the set it returns is a plain HashSet.
     */
    private Set<String> getOrCreateSerialNumbers(String siteID) {
        if (siteID == null) siteID = "";
        Set<String> serialNumbers = serialNumbersBySite.get(siteID);
        if (serialNumbers == null) {
            serialNumbers = new HashSet<String>();
            serialNumbersBySite.put(siteID, serialNumbers);
        }
        return serialNumbers;
    }

    /**
     * Serial numbers only accumulate here. handleExitedSites is the place that removes them.
     */
    private void addSerialNumbers(String siteID, List<BCBeacon> rangedBeacons) {
        synchronized (serialNumbersBySite) {
            Set<String> serialNumbers = getOrCreateSerialNumbers(siteID);
            for (BCBeacon beacon : rangedBeacons) {
                serialNumbers.add(beacon.getSerialNumber());
            }
        }
    }

    /**
     * Example: beacons A(s1), B(null), C(s1) give {s1:[A,C], "":[B]}, keeping input order within
     * each group. A null or empty input gives an empty map.
     */
    private Map<String, List<BCBeacon>> groupBeaconsBySite(List<BCBeacon> beacons) {

        Map<String, List<BCBeacon>> groupedList = new HashMap<String, List<BCBeacon>>();

        if (beacons == null || beacons.size() <= 0) {
            return groupedList;
        }
        List<BCBeacon> groupOfBeacons = null;
        for (BCBeacon beacon : beacons) {
            String siteToLookFor = beacon.getSiteID();
            if(siteToLookFor == null) {
                siteToLookFor = "";
            }
            groupOfBeacons = groupedList.get(siteToLookFor);

            if(groupOfBeacons != null) {
                groupOfBeacons.add(beacon);
            } else {
                List<BCBeacon> newList = new ArrayList<BCBeacon>();
                newList.add(beacon);
                groupedList.put(siteToLookFor,newList);
            }
        }

        return groupedList;
    }

    /**
     * The monitor is marked exited before the service and the listeners are told, so
     * getNearbySites no longer counts the site by the time listeners react.
     */
    private void handleSiteExit(BCSiteActivityMonitor siteMonitor, BCSite site) {
        BCLog.Log.d("BCSiteManager", "Did EXIT site " + site.getName() + ":" + site.getSiteID());
        siteMonitor.exitedSite();
        ValteNorSDKService.didExitSite();
        if (siteCacheListener != null) siteCacheListener.onSiteExited(site);
        if (siteEventListener != null) siteEventListener.onSiteRemoved(site);
    }

    /**
     * The modified time only moves forward. Example: stored 1000 and sites modified at 900 and
     * 1100 give 1100. If no site has modifiedAt and none was stored, it stays null and the stored
     * value is not overwritten. The refresh time is always set to now.
     */
    private void updateCacheTimestamps() {

        Date latestModifiedTime = getLatestModifiedSitesAt();
        for (BCSite site : getSiteCopies())
        {
            if (site.getModifiedAt() != null && (latestModifiedTime == null || (site.getModifiedAt().getTime() - latestModifiedTime.getTime()) > 0)) {
                latestModifiedTime = site.getModifiedAt();
            }
        }

        if (latestModifiedTime != null) {
            setLatestModifiedSitesAt(latestModifiedTime);
        }

        Date refreshTime = new Date();
        setLastCacheRefreshAt(refreshTime);
        saveCacheTimestamps(refreshTime, latestModifiedTime);
    }
    /**
     * Resets both timestamps in memory and in preferences, so isCacheExpired returns true and
     * hasCacheRefreshed depends only on preloading.
     */
    private void clearCache() {
        setLastCacheRefreshAt(null);
        setLatestModifiedSitesAt(null);
        saveCacheTimestamps(null, null);
    }
	/**
	 * The received strings are treated as serial numbers of lost beacons. Example: site s1 is
	 * INSIDE with {A,B}; losing [A] leaves {B} and it stays inside; losing [B] next empties the
	 * set and triggers the exit.
	 */
	private void handleExitedSites(List<String> serialNumbers) {

        // Iterates a snapshot of the monitor IDs, which also fixes which sites this pass examines.
        Set<String> siteIds = new HashSet<String>(siteMonitors.keySet());
        synchronized (serialNumbersBySite) {
            for (String siteID : siteIds) {
                BCSiteActivityMonitor siteMonitor = siteMonitors.get(siteID);
                // Only sites currently INSIDE can exit. Sets belonging to other sites are left
                // untouched.
                if (siteMonitor.getSiteState() == null || siteMonitor.getSiteState() != BCSite.BCSiteState.BC_SITE_STATE_INSIDE) continue;

                BCSite site = getSite(siteID);
                if (site != null) {
                    Set<String> serialNumbersForSite = serialNumbersBySite.get(siteID);
                    Set<String> serialNumbersLost = new HashSet<String>();
                    for (String serialNumber : serialNumbersForSite) {
                        if (serialNumbers.contains(serialNumber)) {
                            serialNumbersLost.add(serialNumber);
                        }
                    }
                    serialNumbersForSite.removeAll(serialNumbersLost);
                    if (serialNumbersForSite.isEmpty()) {
                        handleSiteExit(siteMonitor, site);
                    }
                }
            }
        }
    }
	/**
	 * Add and remove events are routed the same way, so handleBeaconUpdates decides what to do
	 * from each beacon's sync status.
	 */
	private BeaconListener beaconEventListener = new BeaconListener() {
        @Override
        public void onBeaconAdded(BCBeacon beacon) {
            handleBeaconUpdates(Arrays.asList(beacon));
        }
        @Override
        public void onBeaconsAdded(List<BCBeacon> beacons) {
            handleBeaconUpdates(beacons);
        }
        @Override
        public void onBeaconRemoved(BCBeacon beacon) {
            handleBeaconUpdates(Arrays.asList(beacon));
        }
        @Override
        public void onBeaconsRemoved(List<BCBeacon> beacons) {
            handleBeaconUpdates(beacons);
        }
        @Override
        public void onCleared() {
            // Empties the site cache and resets the timestamps, then unregisters the lost-beacons
            // listener so exits are no longer processed. The beacon listener stays registered, and
            // the monitors and serial sets are not cleared.
            sites.clear();
            clearCache();
            ServiceLocator.getInstance().getLostBeaconsNotifier().removeListener(BCSiteManager.this.getClass().getName());
        }
        @Override
        public void onBeaconsUpdated(List<BCBeacon> beacons)
        {

            // Runs once per ranging cycle, and the beacons list is the whole cycle's result.
            BCLog.Log.d("BCSiteManager", "ranged " + beacons.size() + " beacons");
            Map<String, List<BCBeacon>> beaconsGroupedBySiteId = groupBeaconsBySite(beacons);
            List<BCSite> rangedSites = new ArrayList<BCSite>();
            if (beaconsGroupedBySiteId.size() > 0) {

                for (String siteID : beaconsGroupedBySiteId.keySet())
                {
                    List<BCBeacon> rangedBeacons = beaconsGroupedBySiteId.get(siteID);

                    // update serial numbers
                    addSerialNumbers(siteID, rangedBeacons);

                    // Serial numbers were recorded before this lookup, so they are kept even for
                    // sites not cached yet. Such sites get no monitor, no entry and no sync.
                    BCSite site = getSite(siteID);
                    if (site == null) continue;
                    rangedSites.add(site);

                    BCSiteActivityMonitor siteMonitor = getOrCreateMonitor(site);
                    // Entry requires that the site is not already INSIDE. Example: a site whose
                    // two ranged beacons both have UNKNOWN proximity is not entered, but it still
                    // gets its ranged beacons and a syncSite call.
                    if (siteMonitor.getSiteState() == null || siteMonitor.getSiteState() != BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                        // check for unknown beacons
                        boolean unknownBeaconsOnly = true;
                        // Entry needs at least one beacon with a known proximity among this site's
                        // beacons in this ranging cycle.
                        for (BCBeacon beacon : rangedBeacons) {
                            if (beacon.getProximity() != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
                                unknownBeaconsOnly = false;
                                break;
                            }
                        }
                        if (!unknownBeaconsOnly)
                        {
                            BCLog.Log.d("BCSiteManager", "Did ENTER site " + site.getName() + ":" + site.getSiteID());

                            siteMonitor.enteredSite();
                            ValteNorSDKService.didEnterSite();
                            if (siteCacheListener != null) siteCacheListener.onSiteEntered(site);
                            if (siteEventListener != null) siteEventListener.onSiteAdded(site);
                        }
                    }
                    // Set for every ranged cached site, whether or not an entry happened this
                    // cycle.
                    siteMonitor.setRangedBeacons(rangedBeacons);
                    if (rangingListener != null) rangingListener.onSiteBeaconsFound(site, rangedBeacons);

                    // refresh site details
                    syncSite(siteID);
                }
            }
            // clear ranged beacons for sites not included in this ranging cycle
            for (BCSiteActivityMonitor siteMonitor : siteMonitors.values()) {
                // Sites missing from this cycle get an empty beacon list. Exits are not triggered
                // here; only the lost-beacons path triggers them.
                if (beaconsGroupedBySiteId.get(siteMonitor.getSiteID()) == null) {
                    siteMonitor.setRangedBeacons(new ArrayList<BCBeacon>());
                }
            }
            // The site list holds only cached sites, but the map passed along includes uncached
            // IDs and the "" group.
            if (beaconsGroupedBySiteId.size() > 0 && siteCacheListener != null) {
                siteCacheListener.onSitesWithBeacons(rangedSites, beaconsGroupedBySiteId);
            }
        }
    };
    /**
     * Receives the lost-beacon strings from the notifier under the key registered in
     * registerSiteListeners.
     */
    private StringsListener siteIdsListener = new StringsListener() {
        @Override
        public void onStringsReceived(List<String> strings) {
            handleExitedSites(strings);
        }
    };

    /**
     * Only onDidStartService acts: it performs the listener registration that the constructor
     * deferred while no service context existed.
     */
    private IValteNorSDKServiceCallback serviceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onDidStartService() {
            BCLog.Log.d("BCSiteManager", "onDidStartService");
            registerSiteListeners();
        }
        @Override
        public void onDidStopService() { }
        @Override
        public void onDidEnterBackground() { }
        @Override
        public void onDidEnterForeground() { }
        @Override
        public void onDidEnterASite() { }
        @Override
        public void onDidExitAllSites() { }
        @Override
        public void onScanStart(String scanID, long timestamp) { }
        @Override
        public void onScanStop(String scanID, long timestamp) { }
        @Override
        public void onScanResult(String scanResult) { }
        @Override
        public void onDidFailWithError(BCError error) { }
    };
}
