/*
 * Keeps an in-memory beacon cache whose primary map is keyed by a generated upper-case UUID
 * string, with two side indexes from Bluetooth address and from iBeacon key to that same key, and
 * tracks when the whole cache and each site were last refreshed. Advertisements enter through
 * onBeaconDiscovered, which finds or creates the cached beacon, queues sync requests on the beacon
 * sync API and reports synced beacons back to the scanner. Results of those requests return
 * through onBeaconsCached, which merges each beacon with cacheBeacon and then updates the refresh
 * timestamps. Ranged beacons arrive through rangingCallback, which rechecks site expiry and passes
 * the list to the event, range and monitor listeners and, when crowd-sourcing is on, to
 * notifyCrowdSourceUpdate. Regions reported through that callback are added to the monitored set
 * only while scanning is enabled.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.valtenor.sdk.BCBeaconUpdates.BCSyncStatus;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * @exclude
 */
class BCBeaconManager {

    /**
     * Read by rangingCallback: regions reported by the region manager are monitored only while
     * this is true.
     */
    private volatile Boolean enabled = false;
    /**
     * Guards startDiscoveringBeacons and stopDiscoveringBeacons, so each does its work only when
     * the state actually changes.
     */
    private volatile Boolean discovering = false;
    /**
     * Read once in the constructor from the configurator, so a later configuration change does not
     * switch crowd-sourced updates on or off for this instance.
     */
    private boolean syncEnabled;
    private BCBeaconRegion defaultRegion;
    private BCBeaconRegionManager regionManager;
    private BeaconSyncApi beaconSyncApi;
    private BeaconEventHandler eventHandler;
    private BeaconCache cacheListener;
    private BeaconScanner beaconScanner;
    /**
     * Stays null below API 18, and every command method checks for that and returns early.
     */
    private CommandQueue commandQueue;

    // listeners
    private BeaconEventListener beaconListener;
    private BeaconRangeListener rangeListener;
    private MonitorListener monitorListener;

    /**
     * Primary store, keyed by the random UUID string that cacheBeacon creates; the two maps below
     * point an iBeacon key or a Bluetooth address at that same key, so a beacon reachable by both
     * identifiers has a single entry here.
     */
    private Map<String, BCBeacon> beaconsByUuid;
    private Map<String, String> uuidByIBeaconKey;
    private Map<String, String> uuidByBluetoothAddress;
    private Map<BCBeaconRegion, RegionState> monitoredRegions;
    /**
     * Newest modifiedAt seen among synced beacons of each site, passed to queueBeaconsInSite when
     * that site's cache has expired.
     */
    private Map<String, Date> siteModifiedAt;
    /**
     * When each site was last refreshed, compared against the configured refresh interval in
     * isSiteCacheExpired.
     */
    private Map<String, Date> siteRefreshedAt;
    private Map<String, Date> siteLastSeenAt;
    private Map<String, BCBeacon> rangedBeacons;
    /**
     * Time the last crowd-sourced update command was queued, used by notifyCrowdSourceUpdate to
     * throttle.
     */
    private Date lastCrowdSourceAt;

    /**
     * Result of cacheBeacon: SKIPPED changes nothing, CACHED adds a new unsynced entry, SYNCED
     * merges synced data into an existing entry, and CACHED_AND_SYNCED adds a new entry that is
     * already synced.
     */
    public enum BCBeaconCachingStatus {
        BC_BEACON_CACHING_STATUS_SKIPPED,
        BC_BEACON_CACHING_STATUS_CACHED,
        BC_BEACON_CACHING_STATUS_SYNCED,
        BC_BEACON_CACHING_STATUS_CACHED_AND_SYNCED
    }

    /**
     * Fetched lazily; while the service context is null this returns null and is retried on every
     * call, so callers check for null before use.
     */
    private BeaconCache getCacheListener() {
        if (cacheListener == null && ValteNorSDKService.getServiceContext() != null) {
            cacheListener = BCDataManager.getInstance().getBeaconCache();
        }
        return cacheListener;
    }

    private boolean isEnabled() {
        synchronized (enabled) {
            return enabled;
        }
    }

    private void setEnabled(boolean value) {
        synchronized (enabled) {
            enabled = value;
        }
    }

    private boolean isDiscovering() {
        synchronized (discovering) {
            return discovering;
        }
    }

    private void setDiscovering(boolean value) {
        synchronized (discovering) {
            discovering = value;
        }
    }

    /**
     * The lock is static and so shared by every instance, while the guarded date is per instance.
     */
    private static final ReentrantReadWriteLock cacheRefreshLock = new ReentrantReadWriteLock();
    private static final Lock cacheRefreshReadLock = cacheRefreshLock.readLock(), cacheRefreshWriteLock = cacheRefreshLock.writeLock();
    private volatile Date lastCacheRefreshAt;

    /**
     * Null means the cache was never refreshed or was reset, which isCacheExpired treats as
     * expired.
     */
    public Date getLastCacheRefreshAt() {
        cacheRefreshReadLock.lock();
        try {
            return lastCacheRefreshAt;
        } finally {
            cacheRefreshReadLock.unlock();
        }
    }

    private void setLastCacheRefreshAt(Date value) {
        cacheRefreshWriteLock.lock();
        try {
            lastCacheRefreshAt = value;
        } finally {
            cacheRefreshWriteLock.unlock();
        }
    }

    /**
     * Both times are stored as epoch milliseconds in the preferences file named after the app
     * package; a null date is stored as 0, which restoreLastCacheRefresh reads back as null.
     * commit writes synchronously on the calling thread.
     */
    private void saveLastCacheRefresh(Date cacheRefreshDate, Date latestModifiedDate) {
        Context ctx = ValteNorSDKService.getServiceContext();
        if (ctx == null) {
            BCLog.Log.d("BCBeaconManager", "saveLastCacheRefreshForAllBeaconsForApp ctx is null");
            return;
        }
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        long time = (cacheRefreshDate == null) ? 0 : cacheRefreshDate.getTime();
        editor.putLong("BC_LAST_CACHE_REFRESH_AT_FOR_ALL_BEACONS_FOR_APP", time);
        time = (latestModifiedDate == null) ? 0 : latestModifiedDate.getTime();
        editor.putLong("BC_LATEST_MODIFIED_BEACON_AT_FOR_ALL_BEACONS_FOR_APP", time);
        editor.commit();
    }

    /**
     * Called from the constructor only when caching all beacons for the app is configured, so
     * persisted times outlive the process.
     */
    private void restoreLastCacheRefresh() {
        Date cacheRefreshDate = null;
        Context ctx = ValteNorSDKService.getServiceContext();
        if (ctx == null) {
            BCLog.Log.d("BCBeaconManager", "restoreLastCacheRefreshForAllBeaconsForApp ctx is null");
            return;
        }
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        long time = prefs.getLong("BC_LAST_CACHE_REFRESH_AT_FOR_ALL_BEACONS_FOR_APP", 0);
        // A stored 0 means either never written or cleared by resetCacheTimestamps, and both cases
        // leave the date null.
        if (time != 0) {
            cacheRefreshDate = new Date(time);
            BCLog.Log.d("BCBeaconManager", "restoreLastCacheRefreshForAllBeaconsForApp date:" + cacheRefreshDate.toString());
        }
        setLastCacheRefreshAt(cacheRefreshDate);
        Date latestModifiedDate = null;
        time = prefs.getLong("BC_LATEST_MODIFIED_BEACON_AT_FOR_ALL_BEACONS_FOR_APP", 0);
        if (time != 0) {
            latestModifiedDate = new Date(time);
        }
        setLatestModifiedAt(latestModifiedDate);
    }

    private static final ReentrantReadWriteLock latestModifiedLock = new ReentrantReadWriteLock();
    private static final Lock latestModifiedReadLock = latestModifiedLock.readLock(), latestModifiedWriteLock = latestModifiedLock.writeLock();
    /**
     * Newest modifiedAt among synced beacons at the last full refresh, passed to queueAllBeacons.
     */
    private volatile Date latestModifiedAt;

    public Date getLatestModifiedAt() {
        latestModifiedReadLock.lock();
        try {
            return latestModifiedAt;
        } finally {
            latestModifiedReadLock.unlock();
        }
    }

    private void setLatestModifiedAt(Date value) {
        latestModifiedWriteLock.lock();
        try {
            latestModifiedAt = value;
        } finally {
            latestModifiedWriteLock.unlock();
        }
    }

    /**
     * Built once and then reused, so stopMonitoringDefaultRegion removes the same instance that
     * startMonitoringDefaultRegion added to the map.
     */
    private BCBeaconRegion getDefaultRegion() {
        if (defaultRegion == null) {
            defaultRegion = new BCBeaconRegion("61687109-905F-4436-91F8-E602F514C96D",
                    "com.valteNor.beaconRegion1");
            defaultRegion.setNotifyOnEntry(true);
            defaultRegion.setNotifyOnExit(true);
        }
        return defaultRegion;
    }

    /**
     * Default constructor for BCBeaconManager.
     */
    public BCBeaconManager() {
        enabled = false;
        discovering = false;
        // rangingCallback is a field initializer, which runs before the constructor body, so it is
        // already set when handed to the scanner here.
        beaconScanner = new BeaconScanner(this, rangingCallback);
        beaconsByUuid = new ConcurrentHashMap<>();
        uuidByIBeaconKey = new ConcurrentHashMap<>();
        uuidByBluetoothAddress = new ConcurrentHashMap<>();
        monitoredRegions = new ConcurrentHashMap<>();
        siteModifiedAt = new ConcurrentHashMap<>();
        siteRefreshedAt = new ConcurrentHashMap<>();
        siteLastSeenAt = new ConcurrentHashMap<>();
        rangedBeacons = new ConcurrentHashMap<>();
        beaconSyncApi = BCDataManager.getInstance().getBeaconSyncApi();
        regionManager = BCDataManager.getInstance().getBeaconRegionManager();
        // The region manager reports found regions and ranged beacons to the same callback the
        // scanner uses.
        regionManager.setListener(rangingCallback);
        eventHandler = BCDataManager.getInstance().getExitMonitor();
        syncEnabled = BCDataManager.getInstance().getConfigurator().isCrowdSourceBeaconUpdates();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            commandQueue = new CommandQueue();
        }
        // Restores the persisted refresh times only when app-wide caching is on, matching the
        // condition under which updateCacheTimestamps persists them.
        if (BCDataManager.getInstance().getConfigurator().isCacheAllBeaconsForApp()) {
            restoreLastCacheRefresh();
        }
    }

    private void clearRangedBeacons() {
        synchronized (rangedBeacons) {
            rangedBeacons.clear();
            BCLog.Log.d("BCBeaconManager", "rangedbeacons - cleard");
        }
    }

    /**
     * Sets the beacon listener.

     * @param listener Object for beacon listener
     */
    public void setBeaconListener(BeaconEventListener listener) {
        this.beaconListener = listener;
    }

    public void setRangeListener(BeaconRangeListener listener) {
        this.rangeListener = listener;
    }

    public void setMonitorListener(MonitorListener listener) {
        this.monitorListener = listener;
    }

    /**
     * Starts scanning for beacons.
     */
    public void startDiscoveringBeacons() {
        // discovering is set even when Bluetooth is off and the scanner was not started, so a
        // repeat call does nothing until stopDiscoveringBeacons has run.
        if (!isDiscovering()) {
            BCLog.Log.d("BCBeaconManager", "startDiscoveringBeacons");
            if (isBluetoothEnabled()) {
                beaconScanner.start();
            }
            setDiscovering(true);
            // A full refresh is requested only when app-wide caching is on and the cache has
            // expired, passing the newest known modification time.
            if (isCacheEnabled() && isCacheExpired()) {
                beaconSyncApi.queueAllBeacons(getLatestModifiedAt());
            }
        }
    }

    /**
     * Stops scanning for beacons.
     */
    public void stopDiscoveringBeacons() {
        // Clears every in-memory index and resets the persisted refresh times to 0, so the next
        // start sees an expired cache and requests a full refresh.
        if (isDiscovering()) {
            beaconScanner.stop();
            beaconsByUuid.clear();
            uuidByIBeaconKey.clear();
            uuidByBluetoothAddress.clear();
            resetCacheTimestamps();
            siteRefreshedAt.clear();
            siteModifiedAt.clear();
            clearRangedBeacons();
            siteLastSeenAt.clear();
            setDiscovering(false);
            BCLog.Log.d("BCBeaconManager", "Stopped discovering beacons.");
            // Fired after the maps are empty, so a listener reading getAllBeacons here gets an
            // empty list.
            if (beaconListener != null) {
                beaconListener.onCleared();
            }
        }
    }

    /**
     * Checked whether Bluetooth is enabled on particular device
     */
    public boolean isBluetoothEnabled() {
        // getDefaultAdapter returns null on a device without Bluetooth, which counts as disabled.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        } else {
            return adapter.isEnabled();
        }
    }

    public void startMonitoringDefaultRegion() {
        startMonitoringRegion(getDefaultRegion());
    }

    public void stopMonitoringDefaultRegion() {
        stopMonitoringRegion(getDefaultRegion());
    }

    /**
     *  Enables monitoring of the beacon regions reported by the region manager.
     */
    public void enableScanning() {
        // Only sets the flag read by rangingCallback; it does not start the scanner.
        setEnabled(true);
    }

    /**
    *  Disables monitoring of the beacon regions reported by the region manager.
     */
    public void disableScanning() {
        setEnabled(false);
    }

    /**
    *  Returns the list of all BCBeacon objects currently cached in the BCBeaconManager.
     * @return list of beacons
     */
    public List<BCBeacon> getAllBeacons() {
        // A snapshot copy, so callers such as evictAllBeacons can remove entries while iterating
        // it.
        return new ArrayList<>(beaconsByUuid.values());
    }

    /**
     * Search for a beacon with the given beaconID.

    * @param beaconId beaconId to find
     * @return BCBeacon object
     */
    public BCBeacon getBeaconById(String beaconId) {
        return beaconsByUuid.get(beaconId);
    }

    /**
     * Search for a beacon with the given Bluetooth address.

     * @param bluetoothAddress The Bluetooth address of the beacon to find.
     * @return The first beacon to match the given filter.
     */
    public BCBeacon getBeaconByBluetoothAddress(String bluetoothAddress) {
        // Resolved in two steps, address to cache key and cache key to beacon; a blank address
        // returns null without touching the maps.
        if (Strings.isBlank(bluetoothAddress)) {
            return null;
        }
        String cacheKey = uuidByBluetoothAddress.get(bluetoothAddress);
        return cacheKey != null ? beaconsByUuid.get(cacheKey) : null;
    }

    /**
     * Search for a beacon with the given IBeaconKey.

     * @param iBeaconKey The IBeaconKey of the beacon to find.

     * @return The first beacon to match the given filter.
     */
    public BCBeacon getBeaconByIBeaconKey(String iBeaconKey) {
        if (Strings.isBlank(iBeaconKey)) {
            return null;
        }
        String cacheKey = uuidByIBeaconKey.get(iBeaconKey);
        return cacheKey != null ? beaconsByUuid.get(cacheKey) : null;
    }

    /**
     * Tries the Bluetooth address first and falls back to the iBeacon key. For example, a beacon
     * whose address is unknown to the cache but whose key is indexed is still found through the
     * key.
     */
    public BCBeacon findCachedBeacon(BCBeacon beacon) {
        BCBeacon cachedBeacon = null;
        if (beacon == null) return cachedBeacon;
        if (!Strings.isBlank(beacon.getBluetoothAddress())) {
            cachedBeacon = getBeaconByBluetoothAddress(beacon.getBluetoothAddress());
        }
        if (cachedBeacon == null && !Strings.isBlank(beacon.getIBeaconKey())) {
            cachedBeacon = getBeaconByIBeaconKey(beacon.getIBeaconKey());
        }
        return cachedBeacon;
    }

    /**
     * Same lookup order as findCachedBeacon, but returns the UUID cache key rather than the
     * beacon.
     */
    public String findCacheKey(BCBeacon beacon) {
        String cacheKey = null;
        if (beacon == null) return cacheKey;
        if (!Strings.isBlank(beacon.getBluetoothAddress())) {
            cacheKey = uuidByBluetoothAddress.get(beacon.getBluetoothAddress());
        }
        if (Strings.isBlank(cacheKey) && !Strings.isBlank(beacon.getIBeaconKey())) {
            cacheKey = uuidByIBeaconKey.get(beacon.getIBeaconKey());
        }
        return cacheKey;
    }

    public Date getSiteModifiedAt(String siteID) {
        return siteModifiedAt.get(siteID);
    }

    /**
     * Expired when the elapsed time is strictly greater than the configured interval. With an
     * interval of 60000 ms, a site refreshed 90000 ms ago is expired, one refreshed exactly 60000
     * ms ago is not, and a site never refreshed always is.
     */
    public boolean isSiteCacheExpired(String siteID) {
        Date refreshedAt = siteRefreshedAt.get(siteID);
        if (refreshedAt == null) return true;
        Date now = new Date();
        return now.getTime() - refreshedAt.getTime() >
                BCDataManager.getInstance().getConfigurator().getCacheRefreshTimeIntervalInMillis();
    }

    /**
     * Same rule as isSiteCacheExpired, applied to the app-wide refresh time.
     */
    public boolean isCacheExpired() {
        if (getLastCacheRefreshAt() == null) return true;
        Date now = new Date();
        return now.getTime() - getLastCacheRefreshAt().getTime() >
                BCDataManager.getInstance().getConfigurator().getCacheRefreshTimeIntervalInMillis();
    }

    /**
     * Removes each beacon from the persisted cache, when one is available, and then from the
     * in-memory maps, iterating a snapshot so removal does not disturb the loop.
     */
    public void evictAllBeacons() {
        for (BCBeacon beacon : getAllBeacons()) {
            if (getCacheListener() != null) {
                getCacheListener().removeBeacon(beacon);
            }
            removeCachedBeacon(beacon);
        }
    }

    /**
     * Entry point for sync results; a null list is ignored and changes no timestamps.
     */
    public void onBeaconsCached(List<BCBeacon> beaconsCached, String siteID, boolean markAllRefreshed) {
        if (beaconsCached == null) return;
        List<BCBeacon> added = new ArrayList<>();
        List<BCBeacon> removed = new ArrayList<>();
        for (BCBeacon beaconNew : beaconsCached) {
            // cacheBeacon already fires the per-beacon listener callbacks; the batch callbacks
            // below fire once after the loop.
            BCBeaconCachingStatus status = cacheBeacon(beaconNew);
            if (status == BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_CACHED ||
                    status == BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_CACHED_AND_SYNCED) {
                added.add(beaconNew);
            }
            if (status == BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_SYNCED ||
                    status == BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_CACHED_AND_SYNCED) {
                // This lookup runs after cacheBeacon has written the indexes, so it returns the
                // entry now stored for these identifiers: the merged existing object for SYNCED,
                // or the new beacon itself for CACHED_AND_SYNCED.
                BCBeacon beaconOld = getBeaconByBluetoothAddress(beaconNew.getBluetoothAddress());
                if (beaconOld == null) {
                    beaconOld = getBeaconByIBeaconKey(beaconNew.getIBeaconKey());
                }
                if (beaconOld != null) {
                    removed.add(beaconOld);
                }
            }
        }
        // A full refresh updates and persists the app-wide times; otherwise only the named site's
        // times change, and with a null siteID no timestamp is updated.
        if (markAllRefreshed) {
            updateCacheTimestamps();
        } else if (siteID != null) {
            updateSiteTimestamps(siteID);
        }
        if (beaconListener != null) {
            if (added.size() > 0) {
                beaconListener.onBeaconsAdded(added);
            }
            if (removed.size() > 0) {
                beaconListener.onBeaconsRemoved(removed);
            }
        }
    }

    /**
     * Passes only the site id, so checkCacheExpiry takes its site branch unless app-wide caching
     * handles the request first.
     */
    public void refreshSite(String siteID) {
        if (Strings.isBlank(siteID)) return;
        checkCacheExpiry(siteID, null, null);
    }

    public void evictSiteBeacons(String siteID) {
        if (Strings.isBlank(siteID)) return;
        // Unlike evictAllBeacons, this removes the site's beacons from the in-memory maps only and
        // leaves the persisted cache untouched.
        removeCachedBeacons(BeaconFilter.filterBySiteId(getAllBeacons(), siteID));
    }

    public void startRangingSite(String siteID, long scanID) {
        if (Strings.isBlank(siteID)) return;
        beaconScanner.onScanStarted(siteID, scanID);
    }

    public void stopRangingSite(String siteID, long scanID) {
        if (Strings.isBlank(siteID)) return;
        beaconScanner.onScanStopped(siteID, scanID);
    }

    /**
     * Major and minor are parsed with Integer.parseInt, so a non-numeric value throws
     * NumberFormatException out of this method before anything is cached.
     */
    public void onBeaconDiscovered(String peripheralId, Map<String, String> adData, int rssi, String scanID) {
        String proximityUUIDString = null;
        Integer major = null;
        Integer minor = null;
        String btAddress = null;
        // Any type other than the iBeacon type is read with the ValteNor keys. Only that branch
        // supplies a Bluetooth address, so iBeacon advertisements are matched by iBeacon key
        // alone.
        String iBeaconKey, adDataType = adData.get("BC_AD_DATA_TYPE_KEY");
        if (adDataType != null && adDataType.equalsIgnoreCase("BC_AD_DATA_TYPE_APPLE_IBEACON_KEY")) {
            proximityUUIDString = adData.get("BC_APPLE_IBEACON_AD_DATA_PROXIMITY_UUID_STRING_KEY");
            String x = adData.get("BC_APPLE_IBEACON_AD_DATA_MAJOR_KEY");
            if (x != null) {
                major = Integer.parseInt(x);
            }
            x = adData.get("BC_APPLE_IBEACON_AD_DATA_MINOR_KEY");
            if (x != null) {
                minor = Integer.parseInt(x);
            }
        } else {
            proximityUUIDString = adData.get("BC_VALTENOR_AD_DATA_PROXIMITY_UUID_STRING_KEY");
            String x = adData.get("BC_VALTENOR_AD_DATA_MAJOR_KEY");
            if (x != null) {
                major = Integer.parseInt(x);
            }
            x = adData.get("BC_VALTENOR_AD_DATA_MINOR_KEY");
            if (x != null) {
                minor = Integer.parseInt(x);
            }
            btAddress = adData.get("BC_VALTENOR_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY");
        }
        iBeaconKey = BeaconKeyBuilder.buildIBeaconKey(proximityUUIDString, major, minor);
        Date date = new Date();
        BCBeacon beacon = null;
        // Bluetooth address is tried before iBeacon key, matching findCachedBeacon.
        if (!Strings.isBlank(btAddress)) {
            beacon = getBeaconByBluetoothAddress(btAddress);
        }
        if (beacon == null && !Strings.isBlank(iBeaconKey)) {
            beacon = getBeaconByIBeaconKey(iBeaconKey);
        }
        if (beacon != null) {
            // already cached
            beacon.setLastDiscoveredAt(date);
            beacon.setPeripheralIdentifier(peripheralId);
            beacon.setAdData(adData, adDataType);
            if (beacon.getFirstDiscoveredAt() == null) {
                if (!Strings.isBlank(beacon.getBluetoothAddress())) {
                    BCLog.Log.d("BCBeaconManager", "First discovered cached beacon with btAddress " + beacon.getBluetoothAddress() + " and RSSI " + String.valueOf(rssi));
                }
                if (!Strings.isBlank(beacon.getIBeaconKey())) {
                    BCLog.Log.d("BCBeaconManager", "First discovered cached beacon with iBeaconKey " + beacon.getIBeaconKey() + " and RSSI " + String.valueOf(rssi));
                }
                beacon.setFirstDiscoveredAt(date);
            }
            // A cached beacon that is not yet synced, or was restored from storage, has a sync
            // request queued on every discovery, by address when it has one and otherwise by
            // iBeacon key; failures are logged and do not stop the method.
            if (beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED ||
                    beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_RESTORED) {
                if (!Strings.isBlank(beacon.getBluetoothAddress())) {
                    try {
                        beaconSyncApi.queueNearbyBeaconByBluetoothAddress(beacon.getBluetoothAddress());
                    } catch (Exception ex) {
                        BCLog.Log.e("BCBeaconManager", ex.toString());
                    }
                }  else if (!Strings.isBlank(beacon.getIBeaconKey())) {
                    try {
                        beaconSyncApi.queueNearbyBeaconByIBeaconKey(beacon.getIBeaconKey());
                    } catch (Exception ex) {
                        BCLog.Log.e("BCBeaconManager", ex.toString());
                    }
                }
            }
        } else if (!Strings.isBlank(iBeaconKey) || !Strings.isBlank(btAddress)) {
            // not in memory - look for a persisted copy of the beacon
            BCBeacon cacheBeacon = null;
            if (getCacheListener() != null) {
                if (!Strings.isBlank(iBeaconKey)) {
                    cacheBeacon = getCacheListener().getBeaconByIBeaconKey(iBeaconKey);
                }
                if (cacheBeacon == null && !Strings.isBlank(btAddress)) {
                    cacheBeacon = getCacheListener().getBeaconByBluetoothAddress(btAddress);
                }
            }
            // A persisted copy is reused so its sync status and stored properties carry over; the
            // advertised identity and discovery fields are then written over it.
            BCBeacon newBeacon = cacheBeacon != null ? cacheBeacon: new BCBeacon();
            newBeacon.setProximityUUIDString(proximityUUIDString);
            newBeacon.setMajor(major);
            newBeacon.setMinor(minor);
            newBeacon.setBluetoothAddress(btAddress);
            newBeacon.setLastDiscoveredAt(date);
            newBeacon.setPeripheralIdentifier(peripheralId);
            newBeacon.setAdData(adData, adDataType);
            if (newBeacon.getFirstDiscoveredAt() == null) {
                newBeacon.setFirstDiscoveredAt(date);
            }
            // Stores the beacon under a new cache key when it is not indexed yet; checkCacheExpiry
            // may then queue a full refresh or a nearby lookup before the direct nearby request
            // below.
            cacheBeacon(newBeacon);
            beacon = newBeacon;
            checkCacheExpiry(null, newBeacon.getBluetoothAddress(), newBeacon.getIBeaconKey());
            // if bluetooth address available
            if (!Strings.isBlank(newBeacon.getBluetoothAddress())) {
                try {
                    beaconSyncApi.queueNearbyBeaconByBluetoothAddress(newBeacon.getBluetoothAddress());
                    BCLog.Log.d("BCBeaconManager", "First discovered cached beacon with btAddress " + newBeacon.getBluetoothAddress() + " and RSSI " + String.valueOf(rssi));
                } catch (Exception ex) {
                    BCLog.Log.e("BCBeaconManager", ex.toString());
                }
            } else if (!Strings.isBlank(newBeacon.getIBeaconKey())) {
                try {
                    beaconSyncApi.queueNearbyBeaconByIBeaconKey(newBeacon.getIBeaconKey());
                    BCLog.Log.d("BCBeaconManager", "First discovered cached beacon with iBeaconKey " + newBeacon.getIBeaconKey() + " and RSSI " + String.valueOf(rssi));
                } catch (Exception ex) {
                    BCLog.Log.e("BCBeaconManager", ex.toString());
                }
            }
        }

        // Only synced or restored beacons are reported to the scanner, with their cache key and
        // RSSI; a freshly created beacon qualifies only if its persisted copy carried one of those
        // statuses.
        if (beacon != null && (beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED ||
                beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_RESTORED)) {
            String cacheKey = findCacheKey(beacon);
            beaconScanner.onBeaconSeen(scanID, cacheKey, rssi);
        }
    }

    /**
     * Starts the scanner directly, without the discovering flag or the Bluetooth check used by
     * startDiscoveringBeacons.
     */
    public void startBackgroundScan() {
        beaconScanner.start();
    }

    public void stopBackgroundScan() {
        beaconScanner.stop();
    }

    /**
     * Controls the command queue, not the beacon scanner; below API 18 this does nothing.
     */
    public void startScanning() {
        if (commandQueue != null) {
            commandQueue.start();
        }
    }

    public void stopScanning() {
        if (commandQueue != null) {
            commandQueue.stop();
        }
    }

    /**
     * Reports -1 for a null beacon and -2 when no update is needed; when the command queue is
     * absent it returns without calling the callback.
     */
    public void requestBeaconUpdate(BCBeacon beacon, BCBeaconCommandCallback callback) {
        if (commandQueue == null) return;
        if (beacon == null) {
            if (callback != null) {
                callback.onDidComplete(new BCError(-1,
                        "beacon is null."));
            }
            return;
        }
        if (!beacon.shouldUpdateVersionCrowdSourced(false)) {
            if (callback != null) {
                callback.onDidComplete(new BCError(-2,
                        "no need to update this beacon."));
            }
            return;
        }
        BCBeaconCommand cmd = new BeaconUpdateCommand(beacon, beacon.getPeripheralIdentifier());
        cmd.setCallback(callback);
        commandQueue.enqueueCommand(cmd);
    }

    public void sendBeaconMessage(BCBeacon beacon, List<ByteBuffer> requestData, BCBeaconCommandCallback callback) {
        if (commandQueue == null) return;
        if (beacon == null) {
            if (callback != null) {
                callback.onDidComplete(new BCError(-1,
                        "beacon is null"));
            }
            return;
        }

        // The command is addressed by the beacon's peripheral identifier, which onBeaconDiscovered
        // sets on each discovery, and is retried up to five times.
        BeaconDataCommand cmd = new BeaconDataCommand(beacon, beacon.getPeripheralIdentifier());
        cmd.setCallback(callback);
        cmd.setRequestData(requestData);
        cmd.setRetryLimit(5);
        commandQueue.enqueueCommand(cmd);
    }

    public void cancelPendingCommands() {
        if (commandQueue == null) return;
        commandQueue.requestCancel();
    }

    private boolean isCacheEnabled() {
        return BCDataManager.getInstance().getConfigurator().isCacheAllBeaconsForApp();
    }

    /**
     * With app-wide caching on, an expired cache queues a full refresh and returns, and an
     * unexpired one returns unless nearby discovery is on. For example, with caching off and an
     * expired site id, only queueBeaconsInSite runs.
     */
    private void checkCacheExpiry(String siteID, String beaconBTAddress, String beaconIBeaconKey) {
        if (isCacheEnabled()) {
            if (isCacheExpired()) {
                BCLog.Log.d("BCBeaconManager", "hasBeaconsCacheExpiredForApp");
                beaconSyncApi.queueAllBeacons(getLatestModifiedAt());
                return;
            } else if (!BCDataManager.getInstance().getConfigurator().isDiscoverBeaconsNearby()) {
                return;
            }
        }
        // A site id takes priority over the beacon identifiers, and the address over the iBeacon
        // key; the two nearby branches also require nearby discovery to be configured.
        if (!Strings.isBlank(siteID)) {
            if (isSiteCacheExpired(siteID)) {
                try{
                    BCLog.Log.d("BCBeaconManager", "hasBeaconsCacheExpiredForSiteID " + siteID);
                    beaconSyncApi.queueBeaconsInSite(siteID, getSiteModifiedAt(siteID));
                } catch (Exception ex) {
                    BCLog.Log.e("BCBeaconManager", ex.toString());
                }
            }
        } else if (!Strings.isBlank(beaconBTAddress) &&
                BCDataManager.getInstance().getConfigurator().isDiscoverBeaconsNearby()) {
            try {
                beaconSyncApi.queueNearbyBeaconByBluetoothAddress(beaconBTAddress);
            } catch (Exception ex) {
                BCLog.Log.e("BCBeaconManager", ex.toString());
            }
        } else if (!Strings.isBlank(beaconIBeaconKey) &&
                BCDataManager.getInstance().getConfigurator().isDiscoverBeaconsNearby()) {
            try {
                beaconSyncApi.queueNearbyBeaconByIBeaconKey(beaconIBeaconKey);
            } catch (Exception ex) {
                BCLog.Log.e("BCBeaconManager", ex.toString());
            }
        }
    }

    /**
     * Adds a beacon under a new cache key or merges synced data into the existing entry, refreshes
     * both indexes, persists synced entries and fires per-beacon listener callbacks.
     */
    private BCBeaconCachingStatus cacheBeacon(BCBeacon beacon) {
        BCBeaconCachingStatus status = BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_SKIPPED;
        // At least one identifier is needed, since the indexes are the only way back to an entry.
        if (beacon == null || (Strings.isBlank(beacon.getIBeaconKey()) && Strings.isBlank(beacon.getBluetoothAddress()))) {
            return status;
        }
        BCBeacon cachedBeacon = null;
        String cacheKey = null;
        cachedBeacon = findCachedBeacon(beacon);
        if (cachedBeacon == null) {
            // A new random UUID, upper-cased with Locale.US so the key does not depend on the
            // device locale.
            cacheKey = UUID.randomUUID().toString().toUpperCase(Locale.US);
            beaconsByUuid.put(cacheKey, beacon);
            cachedBeacon = beacon;
            cachedBeacon.setCachedAt(new Date());
            if (cachedBeacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
                status = BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_CACHED_AND_SYNCED;
            } else {
                status = BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_CACHED;
            }
        } else {
            // For an existing entry only synced incoming data changes anything; otherwise the
            // status stays SKIPPED and the indexes are left as they were.
            if (beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
                BCLog.Log.d("BCBeaconManager", "synced beacon");
                cachedBeacon.copyApiPropertiesFromBeacon(beacon);
                // The key is found through the cached object's own identifiers, which the merge
                // above may have just updated.
                cacheKey = findCacheKey(cachedBeacon);
                status = BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_SYNCED;
            }
        }

        // Both identifiers of the incoming beacon are pointed at the key, so a synced beacon
        // carrying an identifier the cached one lacked becomes reachable through it as well.
        if (status != BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_SKIPPED && !Strings.isBlank(cacheKey)) {
            if (!Strings.isBlank(beacon.getBluetoothAddress())) {
                uuidByBluetoothAddress.put(beacon.getBluetoothAddress(), cacheKey);
                BCLog.Log.d("BCBeaconManager", "cached beacon for bluetooth address");
            }

            if (!Strings.isBlank(beacon.getIBeaconKey())) {
                uuidByIBeaconKey.put(beacon.getIBeaconKey(), cacheKey);
                BCLog.Log.d("BCBeaconManager", "cached beacon for IBeacon key");
            }

            // Only synced entries are written to the persisted cache, stored under the same key as
            // in memory.
            if ((status == BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_SYNCED ||
                    status == BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_CACHED_AND_SYNCED) &&
                    getCacheListener() != null) {
                getCacheListener().replaceBeacon(cachedBeacon, cacheKey);
            }

            // For CACHED_AND_SYNCED both callbacks fire, added with the incoming beacon and
            // removed with the stored object, which are the same instance in that case.
            if (beaconListener != null) {
                if (status == BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_CACHED ||
                        status == BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_CACHED_AND_SYNCED) {
                    beaconListener.onBeaconAdded(beacon);
                }
                if (status == BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_SYNCED ||
                        status == BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_CACHED_AND_SYNCED) {
                    beaconListener.onBeaconRemoved(cachedBeacon);
                }
            }
        }
        return status;
    }

    /**
     * Removes through both indexes; when both identifiers point to the same key, the second
     * removal from beaconsByUuid finds nothing.
     */
    private void removeCachedBeacon(BCBeacon beacon) {
        if (beacon == null) return;
        String cacheKey;
        String iBeaconKey = beacon.getIBeaconKey();
        if (!Strings.isBlank(iBeaconKey)) {
            cacheKey = uuidByIBeaconKey.get(iBeaconKey);
            if (cacheKey != null) {
                uuidByIBeaconKey.remove(iBeaconKey);
                beaconsByUuid.remove(cacheKey);
            }
        }
        String bluetoothAddress = beacon.getBluetoothAddress();
        if (!Strings.isBlank(bluetoothAddress)) {
            cacheKey = uuidByBluetoothAddress.get(bluetoothAddress);
            if (cacheKey != null) {
                uuidByBluetoothAddress.remove(bluetoothAddress);
                beaconsByUuid.remove(cacheKey);
            }
        }
    }

    /**
     * Expects every synced beacon to have a non-null modifiedAt. For example, synced beacons in
     * site A modified at 10:00 and 10:05 set siteModifiedAt for A to 10:05, and the app-wide value
     * becomes the later of that and the stored value.
     */
    private void updateCacheTimestamps() {
        Date now = new Date();
        Date latestModifiedDate = null;
        Date newLatestModifiedDate = getLatestModifiedAt();
        for (BCBeacon beacon : BeaconFilter.filterBySynced(getAllBeacons(), true)) {
            if (!Strings.isBlank(beacon.getSiteID())) {
                latestModifiedDate = siteModifiedAt.get(beacon.getSiteID());
                if (latestModifiedDate == null ||
                        beacon.getModifiedAt().getTime() - latestModifiedDate.getTime() > 0) {
                    siteModifiedAt.put(beacon.getSiteID(), beacon.getModifiedAt());
                }
                siteRefreshedAt.put(beacon.getSiteID(), now);
            }
            if (newLatestModifiedDate == null ||
                    beacon.getModifiedAt().getTime() - newLatestModifiedDate.getTime() > 0) {
                newLatestModifiedDate = beacon.getModifiedAt();
            }
        }
        // Updated in memory and persisted together, so a restart restores the same pair.
        setLastCacheRefreshAt(now);
        setLatestModifiedAt(newLatestModifiedDate);
        saveLastCacheRefresh(now, newLatestModifiedDate);
    }

    /**
     * Starts from null rather than the stored site value, so a site with no synced beacons keeps
     * its old modifiedAt while its refresh time is still set to now.
     */
    private void updateSiteTimestamps(String siteID) {
        Date latestModifiedDate = null;
        for (BCBeacon beacon : BeaconFilter.filterBySynced(BeaconFilter.filterBySiteId(getAllBeacons(), siteID), true)) {
            if (latestModifiedDate == null ||
                    beacon.getModifiedAt().getTime() - latestModifiedDate.getTime() > 0) {
                latestModifiedDate = beacon.getModifiedAt();
            }
        }
        if (latestModifiedDate != null) {
            siteModifiedAt.put(siteID, latestModifiedDate);
        }
        siteRefreshedAt.put(siteID, new Date());
    }

    /**
     * Writes zeros to the preferences, so a later restore also reads both times as null.
     */
    private void resetCacheTimestamps() {
        setLastCacheRefreshAt(null);
        setLatestModifiedAt(null);
        saveLastCacheRefresh(null, null);
    }

    private void removeCachedBeacons(List<BCBeacon> beacons) {
        if (beacons == null || beacons.size() <= 0) return;
        for (BCBeacon beacon : beacons) {
            removeCachedBeacon(beacon);
        }
    }

    /**
     * Re-monitoring a region replaces its entry with a fresh RegionState, discarding any state
     * recorded for it.
     */
    private void startMonitoringRegion(BCBeaconRegion region) {
        if (monitoredRegions.containsKey(region)) {
            monitoredRegions.remove(region);
        }
        RegionState state = new RegionState(null, false);
        monitoredRegions.put(region, state);
        BCLog.Log.d("BCBeaconManager", "STARTED MONITORING beacon region with identifier " + region.getIdentifier());
    }

    private void stopMonitoringRegion(BCBeaconRegion region) {
        monitoredRegions.remove(region);
    }

    /**
     * Picks a constructor by which values are present; a region with a minor but no major is
     * copied with only its UUID and identifier. Every copy has entry, exit and on-display
     * notifications enabled.
     */
    private BCBeaconRegion copyRegionWithNotifications(BCBeaconRegion regionToCopy) {
        BCBeaconRegion region = null;
        if (regionToCopy.getMajor() != null && regionToCopy.getMinor() != null) {
            region = new BCBeaconRegion(regionToCopy.getProximityUUIDString(),
                    regionToCopy.getMajor(), regionToCopy.getMinor(), regionToCopy.getIdentifier());
        } else if (regionToCopy.getMajor() != null) {
            region = new BCBeaconRegion(regionToCopy.getProximityUUIDString(),
                    regionToCopy.getMajor(), regionToCopy.getIdentifier());
        } else {
            region = new BCBeaconRegion(regionToCopy.getProximityUUIDString(), regionToCopy.getIdentifier());
        }
        region.setNotifyOnEntry(true);
        region.setNotifyOnExit(true);
        region.setNotifyEntryStateOnDisplay(true);
        return region;
    }

    /**
     * Shared by the scanner and the region manager, so ranged beacons from both take this same
     * path.
     */
    private BeaconRegionListener rangingCallback = new BeaconRegionListener() {
        @Override
        public void onRegionFound(BCBeaconRegion region) {
            // Regions reported while scanning is disabled are dropped, not queued for later.
            if (isEnabled()) {
                BCBeaconRegion regionWithOptions = copyRegionWithNotifications(region);
                startMonitoringRegion(regionWithOptions);
            }
        }

        @Override
        public void onRegionsFound(List<BCBeaconRegion> regions) {
            if (isEnabled()) {
                for (BCBeaconRegion region : regions) {
                    BCBeaconRegion regionWithOptions = copyRegionWithNotifications(region);
                    startMonitoringRegion(regionWithOptions);
                }
            }
        }

        @Override
        public void onBeaconsRanged(List<BCBeacon> beaconsRanged) {
            BCLog.Log.d("BCBeaconManager", "ranged " + beaconsRanged.size() + " beacons");
            if (beaconsRanged != null && !beaconsRanged.isEmpty()) {
                // Expiry is checked once per synced beacon that has a site, so several beacons in
                // one site cause repeated checks, each of which sees the same refresh time.
                for (BCBeacon beacon : BeaconFilter.filterBySynced(beaconsRanged, true)) {
                    if (!Strings.isBlank(beacon.getSiteID())) {
                        checkCacheExpiry(beacon.getSiteID(), null, null);
                    }
                }
                if (beaconListener != null) {
                    beaconListener.onBeaconsUpdated(beaconsRanged);
                }
                if (rangeListener != null) {
                    rangeListener.onBeaconsFound(beaconsRanged);
                }
                if (monitorListener != null) {
                    monitorListener.onBeaconsReceived(beaconsRanged);
                }
                if (syncEnabled) {
                    notifyCrowdSourceUpdate(beaconsRanged);
                }
            }
            // Runs even for an empty list, so the event handler is updated on every ranging
            // result.
            eventHandler.updateBeacons(beaconsRanged);
        }
    };

    /**
     * Queues at most one update command per call, and only while no command is running and the
     * throttle window has passed.
     */
    private void notifyCrowdSourceUpdate(List<BCBeacon> beacons) {
        if (commandQueue.hasCurrentCommand()) {
            return;
        }
        Date now = new Date();
        // at most one crowd-sourced update every three minutes
        if (lastCrowdSourceAt != null && now.getTime() - lastCrowdSourceAt.getTime() < 180000L) {
            return;
        }
        for (BCBeacon beacon : beacons) {
            BCBeacon cachedBeacon = findCachedBeacon(beacon);
            // A beacon qualifies only if it is cached with a sync status other than NOT_SYNCED or
            // WILL_NOT_SYNC and its reported RSSI is non-zero and above -80; for example, -75
            // qualifies and -85 does not.
            if (cachedBeacon != null && cachedBeacon.getSyncStatus() != null &&
                    cachedBeacon.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED &&
                    cachedBeacon.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_WILL_NOT_SYNC &&
                    beacon.getRSSI() != null && beacon.getRSSI() != 0 &&
                    beacon.getRSSI() > -80 && cachedBeacon.shouldUpdateVersionCrowdSourced(true)) {
                BeaconUpdateCommand cmd = new BeaconUpdateCommand(cachedBeacon, cachedBeacon.getPeripheralIdentifier());
                commandQueue.enqueueCommand(cmd);
                lastCrowdSourceAt = now;
                BCLog.Log.d("BCBeaconManager", "crowd_source_update:" + cachedBeacon.getSerialNumber() +
                        ", ver:" + cachedBeacon.getPendingVersion());
                // Stops after the first qualifying beacon, so the rest of the list waits for a
                // later ranging result.
                break;
            }
        }
    }
}
