/*
 * Keeps an in-memory cache of sites keyed by site ID, one activity monitor per ranged site, and
 * the serial numbers of beacons seen for each site, and turns beacon events into site enter,
 * range, sync and exit notifications. The constructor registers three callbacks: one with the
 * beacon cache for ranging, one with the command runner for beacons that exited, and one that
 * waits for the SDK service to start. Beacons carrying a site ID are attached to cached sites, or
 * to sites restored from local storage or built as placeholders and then cached through cacheSite.
 * Sync requests are queued with the web service by comparing the last full sync and each site's
 * syncedAt with the configured refresh interval, and sync results come back through
 * cacheSitesFromSyncResult, which saves synced sites and moves the sync times forward. Listener
 * notifications copy the weak listener map's values while holding the map's own lock, then call
 * the listeners outside it.
 */
package app.beacon;

import android.content.Intent;
import android.location.Location;

import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconApi;
import com.valtenor.sdk.BCBeaconInternal;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCInternalDefinitions;
import com.valtenor.sdk.BCLog;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.BCSiteActivityMonitor;
import com.valtenor.sdk.BCSiteApi;
import com.valtenor.sdk.BCSiteInternal;
import com.valtenor.sdk.BCSiteSyncResult;
import com.valtenor.sdk.ValteNorSDKService;
import com.valtenor.sdk.IValteNorSDKServiceCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class SiteManager
{
    /**
     * Set to the current time by updateLastSyncTimes and cleared by resetSyncTimes. Null means no
     * full sync is recorded, which makes isSyncExpired return true. Read and written through the
     * getter and setter under lastFullSyncLock.
     */
    public volatile Date lastFullSync;
    
    public final Object lastFullSyncLock = new Object();
    
    /**
     * Newest modifiedAt seen among cached sites when the last full sync was recorded.
     * maybeSyncSite passes it to queueSitesUpdatedSince to ask only for sites changed after it.
     */
    public volatile Date lastModifiedSync;
    
    public final Object lastModifiedSyncLock = new Object();
    
    /**
     * Held weakly, so this manager does not keep the storage object reachable. getStorage yields
     * null when setStorage was never called or the referent has been collected.
     */
    public WeakReference<LocalStorageManager> storage;
    
    /**
     * Taken from the sync manager at construction and used only by getSitesNear to read the last
     * known location.
     */
    public LocationClient locationProvider;
    
    /**
     * Live site objects keyed by site ID. getSite returns these instances directly, while
     * getCachedSites returns a new list built from copyInternal.
     */
    public Map<String, BCSiteInternal> cachedSites;
    
    /**
     * One monitor per site ID, created lazily by getOrCreateMonitor the first time a cached site
     * is ranged. It holds the inside or outside state and the most recent ranged beacons.
     */
    public Map<String, BCSiteActivityMonitor> siteMonitors;
    
    /**
     * Keyed weakly by owner, so an entry disappears once its owner is no longer reachable. Every
     * read and write synchronizes on this map, because a WeakHashMap is not thread-safe.
     */
    public WeakHashMap<Object, SiteListener> listeners;
    
    public RangeListener rangeListener;
    
    /**
     * Single listener that, besides enter and exit events, receives sync notifications from
     * cacheSite, processBeacons and cacheSitesFromSyncResult.
     */
    public SiteListListener syncListener;
    
    public BeaconListener beaconCallback;
    
    public BeaconListCallback siteChangeCallback;
    
    public IValteNorSDKServiceCallback serviceCallback;
    
    /**
     * Site ID to the serials ranged for that site, with a null site ID stored under the empty key.
     * addSerials fills these sets and pruneSerials empties them. The inner sets are plain HashSets
     * and are changed only while holding the lock on this map.
     */
    public Map<String, Set<String>> beaconSerials = new ConcurrentHashMap<String, Set<String>>();
    
    /**
     * The three maps are created after the callbacks are built but before the callbacks are
     * registered with the beacon cache and the command runner, so an event arriving after
     * registration finds them in place.
     */
    public SiteManager() {
        beaconCallback = new BeaconListener() {
            @Override
            public void onStop() {
                SiteManager.this.cachedSites.clear();
                SiteManager.this.resetSyncTimes();
                ServiceLocator.getInstance().getCommandRunner().removeListener(SiteManager.this.getClass().getName());
            }
            
            @Override
            public void onBeaconsEntered(final List<? extends BCBeacon> entered) {
                // Entered and changed beacons take the same path: processBeacons attaches each one
                // to its site and caches sites not yet known.
                if (entered != null && entered.size() > 0) {
                    SiteManager.this.processBeacons((List<BCBeaconInternal>)entered);
                }
            }
            
            @Override
            public void onBeaconsChanged(final List<? extends BCBeacon> changed) {
                if (changed != null && changed.size() > 0) {
                    SiteManager.this.processBeacons((List<BCBeaconInternal>)changed);
                }
            }
            
            @Override
            public void onBeaconsLost(final List<? extends BCBeacon> ranged) {
                Object[] args = new Object[1];
                args[0] = ranged.size();
                BCLog.Log.d("BCSiteManagerInternal", "ranged %d beacons", args);
                if (ranged != null && ranged.size() > 0) {
                    // Beacons without a site ID are grouped under the empty key. The loop below
                    // treats each group as the set of beacons currently ranged for that site.
                    final Map<String, List<BCBeaconInternal>> beaconsBySite = (Map<String, List<BCBeaconInternal>>)SiteManager.this.groupBeaconsBySite((List<? extends BCBeacon>)ranged);
                    final List<BCSite> sites = new ArrayList<BCSite>();
                    if (beaconsBySite.size() > 0) {
                        for (final Map.Entry<String, List<BCBeaconInternal>> kv : beaconsBySite.entrySet()) {
                            String siteID = kv.getKey();
                            List<BCBeaconInternal> siteRanged = kv.getValue();
                            // Serials are recorded before the cache lookup, so a site that is not
                            // cached yet still collects serials that pruneSerials will check
                            // later.
                            SiteManager.this.addSerials(siteID, siteRanged);
                            BCSiteInternal site = SiteManager.this.getSite(siteID);
                            // A site missing from the cache is not entered, not passed to the
                            // range listener and not synced from here, although its group still
                            // reaches onBeaconsRanged below.
                            if (site == null) {
                                continue;
                            }
                            sites.add(site);
                            BCSiteActivityMonitor monitor = SiteManager.this.getOrCreateMonitor(site);
                            // Entry fires once per transition.
                            if (monitor.getSiteState() != BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                                // the site is entered only once any of its ranged beacons has a known proximity
                                boolean sitesNotKnown = true;
                                // Example: a site ranged with one beacon of UNKNOWN proximity and
                                // one NEAR hits NEAR, breaks and enters. With only UNKNOWN beacons
                                // the site stays outside, but its ranged beacons are still stored
                                // below.
                                for (final BCBeaconInternal beacon : siteRanged) {
                                    if (beacon.getProximity() != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
                                        sitesNotKnown = false;
                                        break;
                                    }
                                }
                                if (!sitesNotKnown) {
                                    BCLog.Log.d("BCSiteManagerInternal", "Did ENTER site " + site.getName() + ":" + ((BCSiteApi)site).getSiteID());
                                    // The monitor moves to inside before any listener runs, so a
                                    // later callback for the same site skips this whole block
                                    // until onSiteExit resets the state.
                                    monitor.enteredSite();
                                    ValteNorSDKService.didEnterSite();
                                    List<SiteListener> listeners;
                                    // The copy is taken under the map's lock and the listeners run
                                    // outside it, so a listener may add or remove listeners
                                    // without disturbing the iteration.
                                    Map<Object, SiteListener> map = (Map<Object, SiteListener>)SiteManager.this.listeners;
                                    synchronized (map) {
                                        listeners = new ArrayList<SiteListener>((Collection<? extends SiteListener>)SiteManager.this.listeners.values());
                                    }
                                    for (final SiteListener listener : listeners) {
                                        if (listener == null) {
                                            continue;
                                        }
                                        listener.onSiteEntered(site);
                                    }
                                    if (SiteManager.this.syncListener != null) {
                                        SiteManager.this.syncListener.onSiteEntered(site);
                                    }
                                }
                            }
                            // Each callback replaces the ranged beacons, whether or not the site
                            // was entered just now.
                            monitor.setRangedBeacons(siteRanged);
                            if (SiteManager.this.rangeListener != null) {
                                SiteManager.this.rangeListener.onSiteRanged(site, siteRanged);
                            }
                            // Each cached site that is ranged gets a sync check, and maybeSyncSite
                            // decides whether a web request is queued.
                            SiteManager.this.maybeSyncSite((BCSite)site);
                        }
                    }
                    // Monitors of sites absent from this batch get an empty ranged list. Their
                    // inside state is kept, since leaving a site happens only through
                    // pruneSerials.
                    for (BCSiteActivityMonitor monitor : SiteManager.this.siteMonitors.values()) {
                        String siteID = monitor.getSiteID();
                        if (beaconsBySite.get(siteID) == null) {
                            monitor.setRangedBeacons(new ArrayList<BCBeaconInternal>());
                        }
                    }
                    if (beaconsBySite.size() > 0) {
                        List<SiteListener> listeners;
                        Map<Object, SiteListener> map = (Map<Object, SiteListener>)SiteManager.this.listeners;
                        synchronized (map) {
                            listeners = new ArrayList<SiteListener>((Collection<? extends SiteListener>)SiteManager.this.listeners.values());
                        }
                        for (final SiteListener listener : listeners) {
                            if (listener == null) {
                                continue;
                            }
                            // One call per listener with every cached site ranged in this batch
                            // and the full grouping, including groups whose site is not cached.
                            listener.onBeaconsRanged((List)sites, (Map<String, List<BCBeaconInternal>>)beaconsBySite);
                        }
                    }
                }
            }
        };
        // Registered with the command runner. It reports that it is not scanning and reacts only
        // to exits, turning them into serial removals.
        siteChangeCallback = new BeaconListCallback() {
            @Override
            public boolean isScanning() {
                return false;
            }
            
            @Override
            public void onBeaconsExited(final List<BCBeacon> beacons) {
                List<String> serialNumbers = new ArrayList<String>();
                // Beacons without a serial number are dropped, since pruning matches on serials.
                for (final BCBeacon beacon : beacons) {
                    if (beacon.getSerialNumber() != null) {
                        serialNumbers.add(beacon.getSerialNumber());
                    }
                }
                SiteManager.this.pruneSerials(serialNumbers);
            }
            
            @Override
            public void onBeaconsEntered(final List<BCBeacon> beacons) {
            }
        };
        // Of the service events, only the start is handled; it runs onStart.
        serviceCallback = new IValteNorSDKServiceCallback() {
            @Override
            public void onDidStartService() {
                BCLog.Log.d("BCSiteManagerInternal", "onDidStartService");
                SiteManager.this.onStart();
            }
            
            @Override
            public void onDidFailWithError(final BCError error) {
            }
            
            @Override
            public void onDidStopService() {
            }
            
            @Override
            public void onScanStop(final String message, final long duration) {
            }
            
            @Override
            public void onScanStart(final String message, final long duration) {
            }
            
            @Override
            public void onScanResult(final String result) {
            }
        };
        cachedSites = new ConcurrentHashMap<String, BCSiteInternal>();
        siteMonitors = new ConcurrentHashMap<String, BCSiteActivityMonitor>();
        listeners = new WeakHashMap<Object, SiteListener>();
        // Depends on the ServiceLocator already providing the sync manager, beacon cache and
        // command runner when this constructor runs.
        locationProvider = ServiceLocator.getInstance().getSyncManager();
        ServiceLocator.getInstance().getBeaconCache().addListener(SiteManager.class.getName(), beaconCallback);
        ServiceLocator.getInstance().getCommandRunner().addListener(SiteManager.class.getName(), siteChangeCallback);
        // Without a service context, onStart is put off until the service reports it has started;
        // otherwise it runs right away.
        if (ValteNorSDKService.getServiceContext() == null) {
            ValteNorSDKService.registerValteNorSDKServiceCallback(SiteManager.class.getName(), serviceCallback);
        } else {
            this.onStart();
        }
    }
    
    public final void onStart() {
    }
    
    /**
     * With sync data and an expired full sync, one app-wide update request is queued and nothing
     * else. With sync data and a fresh full sync, per-site requests happen only when the config
     * caches all beacons for a site. Without sync data, the per-site check below always runs.
     * Example: interval 3600000 ms and last full sync 7200000 ms ago gives expired, so
     * queueSitesUpdatedSince is called.
     */
    public final void maybeSyncSite(final BCSite site) {
        if (site == null) {
            return;
        }
        if (this.hasSyncData()) {
            if (!this.isSyncExpired()) {
                if (!ServiceLocator.getInstance().getConfig().isCacheAllBeaconsForSite()) {
                    return;
                }
            }
            else {
                // When hasSyncData is true only because of the app-wide caching flag, lastFullSync
                // is null, isSyncExpired is true, and this may pass a null last-modified time.
                ServiceLocator.getInstance().getWebService().queueSitesUpdatedSince(this.getLastModifiedSync());
                return;
            }
        }
        if (this.needsSiteSync(site.getSiteID())) {
            // A failure to queue is logged and not rethrown, so beacon processing in the callers
            // continues.
            try {
                ServiceLocator.getInstance().getWebService().queueSiteById(site.getSiteID());
            }
            catch (Exception e) {
                BCLog.Log.e("BCSiteManagerInternal", e.toString());
            }
        }
    }
    
    /**
     * Only beacons whose sync status is SYNCED or RESTORED and that carry a site ID are used. Each
     * one is attached to its cached site, or to a site restored from storage, or to a placeholder
     * built from the beacon's site ID and name, which is then cached.
     */
    public final void processBeacons(final List<BCBeaconInternal> beacons) {
        List<String> confirmedIDs = new ArrayList<String>();
        final List<BCSite> matchedSites = new ArrayList<BCSite>();
        final List<BCSite> restored = new ArrayList<BCSite>();
        for (final BCBeaconInternal beacon : beacons) {
            BCBeaconInternal inner = beacon;
            if ((inner.getSyncStatus() != BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED && inner.getSyncStatus() != BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED) || BleUtils.isNullOrBlank(inner.getSiteID())) {
                continue;
            }
            BCSiteInternal site = this.getSite(inner.getSiteID());
            if (site != null) {
                // The beacon is re-pointed when it has no site or points at a site with another
                // ID, so it always ends up referring to the live cached instance.
                if (inner.getSite() == null || !inner.getSite().getSiteID().equals(((BCSiteApi)site).getSiteID())) {
                    inner.setSite(site);
                }
                // confirmedIDs limits the sync check to one per site per call. Example: beacons A,
                // B and C of unsynced site S: A calls maybeSyncSite, while B and C find S already
                // in the list and skip it.
                if (!confirmedIDs.contains(inner.getSiteID()) && site.getSyncStatus() != BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
                    this.maybeSyncSite((BCSite)site);
                }
            }
            else {
                // A restored site comes back with status RESTORED and no new syncedAt, so
                // needsSiteSync still reports it as due unless storage kept a recent syncedAt.
                site = this.restoreSite(inner.getSiteID());
                if (site == null) {
                    site = new BCSiteInternal();
                    ((BCSiteApi)site).setSiteID(inner.getSiteID());
                    site.setName(inner.getSiteName());
                }
                else {
                    restored.add(site);
                }
                try {
                    // A new placeholder or restored site yields CACHED, or CACHED_AND_SYNCED if it
                    // was already SYNCED. A thrown exception is logged so the rest of the batch is
                    // still processed.
                    BCInternalDefinitions.BCCachingStatus status = this.cacheSite(site);
                    if (status == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED || status == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                        matchedSites.add(site);
                        this.maybeSyncSite((BCSite)site);
                        // The beacon is attached only after its site is in the cache.
                        inner.setSite(site);
                    }
                }
                catch (Exception e) {
                    BCLog.Log.e("BCSiteManagerInternal", e.toString());
                }
            }
            // Added even when caching threw, so a later beacon of the same site in this batch
            // retries restore and caching but skips the sync check.
            confirmedIDs.add(inner.getSiteID());
        }
        // Newly cached sites go to every listener's onSitesExited as one batch, on top of the
        // per-site call made inside cacheSite.
        if (matchedSites.size() > 0) {
            List<SiteListener> listeners;
            WeakHashMap<Object, SiteListener> map = this.listeners;
            synchronized (map) {
                listeners = new ArrayList<SiteListener>(this.listeners.values());
            }
            for (final SiteListener listener : listeners) {
                if (listener == null) {
                    continue;
                }
                listener.onSitesExited((List)matchedSites);
            }
        }
        // Sites restored from storage during this call are reported to the sync listener as
        // entered.
        if (restored.size() > 0) {
            SiteListListener listener = this.syncListener;
            if (listener != null) {
                listener.onSitesEntered((List)restored);
            }
        }
    }
    
    /**
     * The fields are volatile and each one also has its own lock object, so the full and modified
     * times can be read or set from different threads without sharing one lock.
     */
    public Date getLastFullSync() {
        Date lastFullSync = null;
        synchronized (this.lastFullSyncLock) {
            lastFullSync = this.lastFullSync;
        }
        return lastFullSync;
    }
    
    public Date getLastModifiedSync() {
        Date lastModifiedSync = null;
        synchronized (this.lastModifiedSyncLock) {
            lastModifiedSync = this.lastModifiedSync;
        }
        return lastModifiedSync;
    }
    
    public final void setLastFullSync(final Date lastFullSync) {
        synchronized (this.lastFullSyncLock) {
            this.lastFullSync = lastFullSync;
        }
    }
    
    public final void setLastModifiedSync(final Date lastModifiedSync) {
        synchronized (this.lastModifiedSyncLock) {
            this.lastModifiedSync = lastModifiedSync;
        }
    }
    
    /**
     * Returns this so it can be chained after construction.
     */
    public SiteManager setStorage(final LocalStorageManager storage) {
        this.storage = new WeakReference<LocalStorageManager>(storage);
        return this;
    }
    
    public void setSyncListener(final SiteListListener syncListener) {
        this.syncListener = syncListener;
    }
    
    /**
     * Registering the same owner again replaces its earlier listener.
     */
    public void addListener(final Object owner, final SiteListener listener) {
        Map<Object, SiteListener> listeners = this.listeners;
        synchronized (listeners) {
            this.listeners.put(owner, listener);
        }
    }
    
    public void removeListener(final Object owner) {
        Map<Object, SiteListener> listeners = this.listeners;
        synchronized (listeners) {
            this.listeners.remove(owner);
        }
    }
    
    public void setRangeListener(final RangeListener listener) {
        this.rangeListener = listener;
    }
    
    /**
     * Cached sites within the given distance of the last known location are taken first; with no
     * location, or an empty cache, this step adds nothing. Sites whose monitor is inside are then
     * added if they are synced or restored and not in the list yet. The result is built from the
     * distance sort.
     */
    public Set<BCSite> getSitesNear(final double distance) {
        final Location location = this.locationProvider.getLastLocation();
        List<BCSiteInternal> sites = this.getCachedSites();
        List<BCSiteInternal> tmp = new ArrayList<BCSiteInternal>();
        if (location != null && sites.size() > 0) {
            List<BCSiteInternal> nearby = BeaconListUtils.filterByDistance(sites, location, distance);
            if (nearby.size() > 0) {
                tmp.addAll(nearby);
            }
        }
        // sites we are currently inside are included even when out of range
        for (final BCSiteActivityMonitor monitor : this.siteMonitors.values()) {
            if (monitor.getSiteState() != BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                continue;
            }
            BCSiteInternal site = this.getSite(monitor.getSiteID());
            if (site == null) {
                continue;
            }
            if (!site.isSyncedOrRestored() || tmp.contains(site)) {
                continue;
            }
            tmp.add(site);
        }
        return new HashSet<BCSite>(BeaconListUtils.sortByDistance((List<BCSiteInternal>)tmp, location, true));
    }
    
    public List<BCSiteInternal> getCachedSites() {
        List<BCSiteInternal> copies = new ArrayList<BCSiteInternal>();
        for (BCSiteInternal site : this.cachedSites.values()) {
            // The returned list is new, so adding or removing entries does not change the cache.
            copies.add(site.copyInternal());
        }
        return copies;
    }
    
    /**
     * Storage deletion is skipped when no storage is set, but the in-memory cache and both sync
     * times are always cleared.
     */
    public void clearSites() {
        List<BCSiteInternal> sites = this.getCachedSites();
        if (this.getStorage() != null) {
            for (BCSiteInternal site : sites) {
                this.getStorage().deleteSite(site);
            }
            this.getStorage().deleteCacheStates(3);
        }
        this.cachedSites.clear();
        this.resetSyncTimes();
    }
    
    /**
     * Null or blank IDs return null without touching the map, since a ConcurrentHashMap throws
     * NullPointerException on a null key.
     */
    public BCSiteInternal getSite(final String siteID) {
        if (!BleUtils.isNullOrBlank(siteID)) {
            return this.cachedSites.get(siteID);
        }
        return null;
    }
    
    /**
     * IDs not found in the cache are skipped, and a null or empty set yields a new empty set.
     */
    public Set<BCSite> getSitesById(final Set<String> ids) {
        if (ids != null && ids.size() > 0) {
            Set<BCSite> sites = new HashSet<BCSite>();
            for (String siteID : ids) {
                BCSiteInternal site = this.getSite(siteID);
                if (site != null) {
                    sites.add(site);
                }
            }
            return sites;
        }
        return new HashSet<BCSite>();
    }
    
    /**
     * Acts only when the ID is cached. Clearing the sync times makes later maybeSyncSite calls use
     * the no-sync-data path until another full sync is recorded.
     */
    public void removeSite(final BCSiteInternal site) {
        if (this.cachedSites.get(((BCSiteApi)site).getSiteID()) != null) {
            this.cachedSites.remove(((BCSiteApi)site).getSiteID());
            this.resetSyncTimes();
            if (ValteNorSDKService.getServiceContext() != null) {
                // The action string gets the app's package name appended, and the broadcast is
                // sent only when a service context exists.
                Intent intent = new Intent(String.format(Locale.US, "%s_%s", "com.valtenor.sdk.ACTION_DID_REMOVE_CACHED_SITE", ValteNorSDKService.getServiceContext().getPackageName()));
                intent.putExtra("ValteNorSDK_SITE_ID", ((BCSiteApi)site).getSiteID());
                ValteNorSDKService.getServiceContext().sendBroadcast(intent);
            }
        }
    }
    
    /**
     * Returns false only for a cached site with a syncedAt no older than the refresh interval.
     * Example: interval 600000 ms, synced 300000 ms ago gives false, while an unknown site or a
     * null syncedAt gives true.
     */
    public boolean needsSiteSync(final String siteID) {
        BCSiteInternal site = this.getSite(siteID);
        if (site != null && site.getSyncedAt() != null && System.currentTimeMillis() - site.getSyncedAt().getTime() <= ServiceLocator.getInstance().getConfig().getCacheRefreshTimeIntervalMillis()) {
            return false;
        }
        return true;
    }
    
    /**
     * True after a recorded full sync, or always when the config caches all beacons for the app.
     */
    public boolean hasSyncData() {
        return this.getLastFullSync() != null || ServiceLocator.getInstance().getConfig().isCacheAllBeaconsForApp();
    }
    
    /**
     * A missing full sync counts as expired. The check uses strict greater-than, so an age exactly
     * equal to the interval is still fresh, which matches needsSiteSync's less-or-equal.
     */
    public boolean isSyncExpired() {
        return this.getLastFullSync() == null || System.currentTimeMillis() - this.getLastFullSync().getTime() > ServiceLocator.getInstance().getConfig().getCacheRefreshTimeIntervalMillis();
    }
    
    public BCInternalDefinitions.BCCachingStatus cacheSite(final BCSiteInternal site) throws Exception {
        return this.cacheSite(site, false);
    }
    
    /**
     * Not cached: the given object is stored and becomes the cached instance, and a broadcast is
     * sent. Cached, and either forced or the incoming site is SYNCED: its API properties are
     * copied into the cached instance. Otherwise the result is SKIPPED. Example: cached site
     * RESTORED, incoming SYNCED gives SYNCED, and the site is saved, entered for listeners and
     * passed to the sync listener.
     */
    public BCInternalDefinitions.BCCachingStatus cacheSite(final BCSiteInternal site, final boolean force) throws Exception {
        if (site == null) {
            throw new Exception("Expected BCSiteInternal is null");
        }
        if (!(site instanceof BCSiteInternal)) {
            throw new Exception("Expected an object of type BCSiteInternal, got " + site.getClass().getName());
        }
        BCInternalDefinitions.BCCachingStatus status = BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SKIPPED;
        BCSiteInternal savedSite = this.getSite(((BCSiteApi)site).getSiteID());
        // An incoming site that is not SYNCED never overwrites a cached one unless force is set.
        boolean siteNeeds = savedSite == null || (force || site.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
        if (siteNeeds) {
            if (savedSite == null) {
                this.cachedSites.put(((BCSiteApi)site).getSiteID(), site);
                savedSite = site;
                site.setCachedAt(new Date());
                if (site.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
                    status = BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED;
                }
                else {
                    status = BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED;
                }
                if (ValteNorSDKService.getServiceContext() != null) {
                    Intent intent = new Intent(String.format(Locale.US, "%s_%s", "com.valtenor.sdk.ACTION_DID_CACHE_SITE", ValteNorSDKService.getServiceContext().getPackageName()));
                    intent.putExtra("ValteNorSDK_SITE", site);
                    ValteNorSDKService.getServiceContext().sendBroadcast(intent);
                }
            }
            else {
                savedSite.copyApiPropertiesFromSite(site);
                if (site.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
                    status = BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SYNCED;
                }
                else {
                    status = BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED;
                }
                // Beacons listed by the incoming site are pointed at the incoming object passed
                // in.
                for (final BCBeacon beacon : site.getCachedBeacons()) {
                    BCBeaconInternal beaconInternal = (BCBeaconInternal)beacon;
                    beaconInternal.setSite(site);
                }
            }
        }
        // Runs for SKIPPED too, so the cached instance always takes the incoming sync status, and
        // a SYNCED status also stamps a new syncedAt.
        this.setSyncStatus(savedSite, site.getSyncStatus());
        if (status != BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SKIPPED) {
            if (status == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SYNCED || status == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                // Only the two synced results are saved to storage; a plain CACHED site lives only
                // in memory.
                this.getStorage().saveSite(savedSite);
            }
            List<SiteListener> listeners;
            WeakHashMap<Object, SiteListener> map = this.listeners;
            synchronized (map) {
                listeners = new ArrayList<SiteListener>(this.listeners.values());
            }
            for (final SiteListener listener : listeners) {
                if (listener == null) {
                    continue;
                }
                // For each listener, CACHED gives onSitesExited only, SYNCED gives onSitesEntered
                // only, and CACHED_AND_SYNCED gives both, exited first.
                if (status == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED || status == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                    listener.onSitesExited(Arrays.asList(savedSite));
                }
                if (status != BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SYNCED) {
                    if (status != BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                        continue;
                    }
                }
                listener.onSitesEntered(Arrays.asList(savedSite));
            }
            // The sync listener is told only about synced results.
            if (this.syncListener != null && (status == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SYNCED || status == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED)) {
                this.syncListener.onSitesExited(Arrays.asList(savedSite));
            }
        }
        return status;
    }
    
    /**
     * Results are ignored while the beacon cache is not discovering. A failed result may mark the
     * site UNAUTHORIZED, and a 200 result caches every returned site and then notifies in batches.
     */
    public void cacheSitesFromSyncResult(final BCSiteSyncResult syncResult) {
        final List<BCSite> cached = new ArrayList<BCSite>();
        final List<BCSite> synced = new ArrayList<BCSite>();
        if (!ServiceLocator.getInstance().getBeaconCache().isDiscovering()) {
            BCLog.Log.d("BCSiteManagerInternal", "cacheSitesFromSyncResult when isDiscoveringBeacons() returns false.");
            return;
        }
        Object[] args = new Object[3];
        args[0] = syncResult.getHttpStatusCode();
        args[1] = syncResult.getSites().size();
        args[2] = syncResult.getSiteID();
        BCLog.Log.d("BCSiteManagerInternal", String.format("Sync result %d with %d sites for siteID: %s", args));
        if (syncResult.getHttpStatusCode() != 200) {
            // Codes 400, 401, 403 and 404, and any code of 500 or above, mark an existing site
            // UNAUTHORIZED, which also stamps syncedAt and so holds off a new per-site request for
            // one interval. Other non-200 codes, such as 302 or 429, change nothing.
            if (syncResult.getHttpStatusCode() == 400 || syncResult.getHttpStatusCode() == 401 || syncResult.getHttpStatusCode() == 403 || syncResult.getHttpStatusCode() == 404 || syncResult.getHttpStatusCode() >= 500) {
                BCSiteInternal existingSite = this.getSite(syncResult.getSiteID());
                if (existingSite != null) {
                    this.setSyncStatus(existingSite, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
                }
            }
            return;
        }
        // A site whose caching throws is logged and skipped, so the rest of the result is still
        // cached.
        for (final BCSiteInternal site : syncResult.getSites()) {
            try {
                BCInternalDefinitions.BCCachingStatus status = this.cacheSite(site);
                if (status == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED || status == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                    cached.add(site);
                }
                if (status != BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SYNCED) {
                    if (status != BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                        continue;
                    }
                }
                // The list gets the cached instance: for CACHED_AND_SYNCED that is the incoming
                // object, and for SYNCED it is the existing one that was updated.
                synced.add((BCSite)this.getSite(site.getSiteID()));
            }
            catch (Exception e) {
                BCLog.Log.e("BCSiteManagerInternal", e.toString());
            }
        }
        // Only a result that holds the latest data for the whole app moves the sync times forward;
        // per-site results leave hasSyncData and isSyncExpired as they were.
        if (syncResult.isIncludingLatestForApp()) {
            this.updateLastSyncTimes();
        }
        // These batch calls come after the per-site calls that cacheSite already made for each
        // site.
        List<SiteListener> listeners;
        WeakHashMap<Object, SiteListener> map = this.listeners;
        synchronized (map) {
            listeners = new ArrayList<SiteListener>(this.listeners.values());
        }
        for (final SiteListener listener : listeners) {
            if (listener == null) {
                continue;
            }
            if (cached.size() > 0) {
                listener.onSitesExited((List)cached);
            }
            if (synced.size() <= 0) {
                continue;
            }
            listener.onSitesEntered((List)synced);
        }
        if (this.syncListener != null && synced.size() > 0) {
            this.syncListener.onSitesExited((List)synced);
        }
    }
    
    /**
     * A site without a monitor, meaning it was never ranged, is reported as UNKNOWN. The site must
     * not be null.
     */
    public void notifySiteState(final BCSite site) {
        BCSiteActivityMonitor monitor = this.siteMonitors.get(site.getSiteID());
        BCSite.BCSiteState state = BCSite.BCSiteState.BC_SITE_STATE_UNKNOWN;
        if (monitor != null) {
            state = monitor.getSiteState();
        }
        List<SiteListener> listeners;
        WeakHashMap<Object, SiteListener> map = this.listeners;
        synchronized (map) {
            listeners = new ArrayList<SiteListener>(this.listeners.values());
        }
        for (final SiteListener listener : listeners) {
            if (listener == null) {
                continue;
            }
            listener.onSiteStateChanged(state, site);
        }
    }
    
    /**
     * Returns null when no storage is set, the ID is not stored, or the stored site has no ID. A
     * found site is marked RESTORED.
     */
    public final BCSiteInternal restoreSite(final String siteID) {
        BCSiteInternal site = null;
        if (this.getStorage() != null) {
            site = this.getStorage().findSiteById(siteID);
            if (site != null && ((BCSiteApi)site).getSiteID() != null) {
                this.setSyncStatus(site, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);
                return site;
            }
        }
        return null;
    }
    
    /**
     * needsSave is worked out before the status is overwritten, because the old status is gone
     * once setSyncStatus runs.
     */
    public final void setSyncStatus(final BCSiteInternal site, final BCBeacon.BCSyncStatus status) {
        // a restored site that turns out unauthorized is saved again
        boolean needsSave = site.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED && status == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED;
        site.setSyncStatus(status);
        // UNAUTHORIZED stamps syncedAt like SYNCED does, so needsSiteSync treats both as recent
        // for one refresh interval.
        if (status == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED || status == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) {
            site.setSyncedAt(new Date());
        }
        if (needsSave) {
            this.getStorage().saveSite(site);
        }
    }
    
    public final LocalStorageManager getStorage() {
        return (this.storage != null) ? this.storage.get() : null;
    }
    
    /**
     * The monitor is keyed by site ID and keeps its state across ranging callbacks until the site
     * is removed from the map.
     */
    public final BCSiteActivityMonitor getOrCreateMonitor(final BCSiteInternal site) {
        BCSiteActivityMonitor monitor = this.siteMonitors.get(((BCSiteApi)site).getSiteID());
        if (monitor == null) {
            monitor = new BCSiteActivityMonitor(((BCSiteApi)site).getSiteID());
            this.siteMonitors.put(((BCSiteApi)site).getSiteID(), monitor);
        }
        return monitor;
    }
    
    /**
     * A null site ID is mapped to the empty key, the same key groupBeaconsBySite uses. Even a
     * lookup creates and stores an empty set. addSerials calls this while holding the lock on
     * beaconSerials.
     */
    public final Set<String> getSerialNumbers(final String siteID) {
        String siteKey = siteID;
        if (siteKey == null) {
            siteKey = "";
        }
        Set<String> serials = this.beaconSerials.get(siteKey);
        if (serials == null) {
            serials = new HashSet<String>();
            this.beaconSerials.put(siteKey, serials);
        }
        return serials;
    }
    
    public final void addSerials(final String siteID, final List<BCBeaconInternal> beacons) {
        synchronized (this.beaconSerials) {
            Set<String> serials = this.getSerialNumbers(siteID);
            for (BCBeaconInternal beacon : beacons) {
                serials.add(beacon.getSerialNumber());
            }
        }
    }
    
    /**
     * Beacons keep their input order within each site. Example: b1 of S1, b2 with no site, b3 of
     * S1 gives S1 mapped to b1 and b3, and the empty key mapped to b2. A null or empty input gives
     * an empty map.
     */
    public final Map<String, List<BCBeaconInternal>> groupBeaconsBySite(final List<? extends BCBeacon> beacons) {
        Map<String, List<BCBeaconInternal>> beaconDict = new HashMap<String, List<BCBeaconInternal>>();
        if (beacons == null || beacons.size() <= 0) {
            return beaconDict;
        }
        for (final BCBeacon beacon : beacons) {
            BCBeaconInternal inner = (BCBeaconInternal)beacon;
            String siteID = ((BCBeaconApi)inner).getSiteID();
            if (siteID == null) {
                siteID = "";
            }
            List<BCBeaconInternal> dicBeacons = beaconDict.get(siteID);
            if (dicBeacons != null) {
                dicBeacons.add(inner);
            }
            else {
                dicBeacons = new ArrayList<BCBeaconInternal>();
                dicBeacons.add(inner);
                beaconDict.put(siteID, dicBeacons);
            }
        }
        return beaconDict;
    }
    
    /**
     * The monitor is marked exited before any listener runs, so pruneSerials and the ranging
     * callback see the site as outside from then on.
     */
    public final void onSiteExit(final BCSiteActivityMonitor monitor, final BCSiteInternal site) {
        Object[] args = new Object[2];
        args[0] = site.getName();
        args[1] = ((BCSiteApi)site).getSiteID();
        BCLog.Log.d("BCSiteManagerInternal", "Did EXIT site %s:%s", args);
        monitor.exitedSite();
        ValteNorSDKService.didExitSite();
        List<SiteListener> listeners;
        Map<Object, SiteListener> map = (Map<Object, SiteListener>)this.listeners;
        synchronized (map) {
            listeners = new ArrayList<SiteListener>((Collection<? extends SiteListener>)this.listeners.values());
        }
        for (final SiteListener listener : listeners) {
            if (listener == null) {
                continue;
            }
            listener.onSiteExited(site);
        }
        if (this.syncListener != null) {
            this.syncListener.onSiteExited(site);
        }
    }
    
    /**
     * Takes the largest modifiedAt among cached sites, starting from the stored value, so it never
     * moves backward. Example: stored 1000, sites modified at 900 and 1100 gives 1100. The full
     * sync time is always set to now.
     */
    public final void updateLastSyncTimes() {
        Date date = this.getLastModifiedSync();
        for (BCSiteInternal site : this.getCachedSites()) {
            BCSiteInternal inner = site;
            if (inner.getModifiedAt() != null) {
                if (date != null) {
                    // A site modified at or before the current maximum is skipped, so only a
                    // strictly newer modifiedAt replaces it.
                    if (inner.getModifiedAt().getTime() - date.getTime() <= 0L) {
                        continue;
                    }
                }
                date = inner.getModifiedAt();
            }
        }
        if (date != null) {
            this.setLastModifiedSync(date);
        }
        this.setLastFullSync(new Date());
    }
    
    /**
     * Clearing both times makes hasSyncData depend only on the config and makes isSyncExpired
     * return true.
     */
    public final void resetSyncTimes() {
        this.setLastFullSync(null);
        this.setLastModifiedSync(null);
    }
    
    // drops the given serials from sites we are inside and exits a site once none of its serials remain
    public final void pruneSerials(final List<String> serialNumbers) {
        // Monitor keys are copied first, so monitors added meanwhile do not disturb the loop.
        // Example: inside site S with serials A and B. Exiting A leaves B and S stays inside;
        // exiting B later empties the set and calls onSiteExit. Listener callbacks from onSiteExit
        // run while the lock on beaconSerials is held.
        Set<String> siteIDs = new HashSet<String>(this.siteMonitors.keySet());
        synchronized (this.beaconSerials) {
            for (final String siteID : siteIDs) {
                BCSiteActivityMonitor monitor = this.siteMonitors.get(siteID);
                // Sites that are not inside are left alone, so their serials stay recorded.
                if (monitor.getSiteState() != BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                    continue;
                }
                BCSiteInternal site = this.getSite(siteID);
                if (site == null) {
                    continue;
                }
                Set<String> serials = this.beaconSerials.get(siteID);
                HashSet<String> removed = new HashSet<String>();
                for (final String serial : serials) {
                    String inner = serial;
                    if (!serialNumbers.contains(inner)) {
                        continue;
                    }
                    removed.add(inner);
                }
                // Matches are collected first and removed afterwards, because removing from a
                // HashSet while iterating over it throws ConcurrentModificationException.
                serials.removeAll(removed);
                if (serials.isEmpty()) {
                    this.onSiteExit(monitor, site);
                }
            }
        }
    }
}
