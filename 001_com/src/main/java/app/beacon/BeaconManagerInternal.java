/*
 * Keeps an in-memory cache of BLE beacons found by scanning and keeps it in step with a web
 * service and a local store. Each advertisement enters through onBluetoothDeviceDiscovered. It is
 * matched against the cache through several identifier indexes that all point to one cache
 * identifier, and is then handed to syncBeacon, which picks an app-wide, site-wide or
 * single-beacon server query. Server answers come back through handleSyncResponse, which merges
 * beacons via cacheBeaconOptionally and persists app, site and per-beacon SyncTimestamps. Ranging
 * batches are split by partitionBeacons and sent to tagged listeners, and beacon commands go onto
 * a command queue. startDiscovery must run first, because several entry points do nothing while
 * discovery is off.
 */
package app.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Bundle;

import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeaconCommand;
import com.valtenor.sdk.BCBeaconCommandCallback;
import com.valtenor.sdk.BCBeaconInternal;
import com.valtenor.sdk.BCBeaconRegion;
import com.valtenor.sdk.BCBeaconRegionManager;
import com.valtenor.sdk.BCBeaconShutdownCommand;
import com.valtenor.sdk.BCBeaconUpdates;
import com.valtenor.sdk.BCEddystone;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCInternalDefinitions;
import com.valtenor.sdk.BCLog;
import com.valtenor.sdk.BCNetworkAccess;
import com.valtenor.sdk.BCNetworkAccessOwnerShip;
import com.valtenor.sdk.BCNetworkAccessRole;
import com.valtenor.sdk.BCOperation;
import com.valtenor.sdk.BCPredicate;
import com.valtenor.sdk.ValteNorSDKService;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers itself as a config listener so that the crowd-source flag follows config changes. All
 * state is kept in public fields that the ranging callback below shares.
 */
public class BeaconManagerInternal implements SdkConfig.ConfigListener {
    private static final String TAG = "BCBeaconManagerInternal";

    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms. Every constant here is computed in int arithmetic and
     * then widened to long. The largest, one week at 604,800,000 ms, stays below Integer.MAX_VALUE
     * (2,147,483,647), so none of them overflow.
     */
    private static final long ONE_DAY_IN_MILLIS = 60 * 60 * 24 * 1000;
    private static final long ONE_WEEK_IN_MILLIS = 60 * 60 * 24 * 7 * 1000;
    private static final long THREE_MINUTES_IN_MILLIS = 60 * 3  * 1000;
    private static final long FIVE_MINUTES_IN_MILLIS = 60 * 5 * 1000;
    /**
     * 60 * 60 * 24 * 3 * 1000 = 259,200,000 ms. updateSyncStatus uses it as the default expiry for
     * role-based access.
     */
    private static final long THREE_DAYS_IN_MILLIS = 60 * 60 * 24 * 3 * 1000;

    /**
     * Boxed flags that are read and written inside synchronized blocks by isActive/setActive and
     * isDiscovering/setDiscovering. active only gates region reconciliation in
     * rangingListener.onStart. discovering gates ranging results, advertisements, sync responses
     * and caching.
     */
    public volatile Boolean active = false;
    public volatile Boolean discovering = false;

    public BeaconRanger scanner;
    public BCBeaconRegionManager regionManager;

    /**
     * Main beacon cache, keyed by the upper-case random UUID that cacheBeaconOptionally assigns.
     * The five index maps below map an identifier (iBeacon key, Bluetooth address, Eddystone uid,
     * peripheral address, serial number) to that cache identifier, so a lookup by any identifier
     * takes two map reads.
     */
    public Map<String, BCBeaconInternal> cachedBeacons = new ConcurrentHashMap<>();
    public Map<String, String> iBeaconKeyIndex = new ConcurrentHashMap<>();
    public Map<String, String> bluetoothAddressIndex = new ConcurrentHashMap<>();
    public Map<String, String> eddystoneUidIndex = new ConcurrentHashMap<>();
    public Map<String, String> peripheralIdIndex = new ConcurrentHashMap<>();
    public Map<String, String> serialNumberIndex = new ConcurrentHashMap<>();
    /**
     * Keyed by region identifier. isMonitoredBeacon matches iBeacon and Eddystone beacons only
     * against these regions.
     */
    public Map<String, BCBeaconRegion> monitoredRegions = new ConcurrentHashMap<>();
    public Map<String, Date> lastDiscoveredAt = new ConcurrentHashMap<>();
    /**
     * Keyed by a tag the caller chooses. Every cache, ranging and sync event is sent to each
     * listener in this map.
     */
    public Map<String, BeaconListener> listeners = new ConcurrentHashMap<>();
    public BCBeaconRegion defaultRegion;
    /**
     * Gets every ranged batch last, in rangingListener.onBeaconsRanged, and receives the raw list
     * rather than the partitioned one.
     */
    public ExitMonitor beaconFilter;

    /**
     * Target of every server query made here: full or incremental app sync, site sync and nearby
     * lookups by a single identifier.
     */
    public LocationConfig cacheSyncer;
    /**
     * siteSyncStates is keyed by site id, beaconSyncStates by the key chosen in
     * getBeaconSyncState, and syncState holds the app-wide state. They are persisted in store
     * slots 1, 2 and 0 respectively and read back by loadCache.
     */
    public Map<String, SyncTimestamps> siteSyncStates = new ConcurrentHashMap<>();
    public Map<String, SyncTimestamps> beaconSyncStates = new ConcurrentHashMap<>();
    public SyncTimestamps syncState = new SyncTimestamps();
    public LocalStorageManager cacheStore;
    /**
     * Maps each proximity UUID string to true once an advertisement carrying it has been seen.
     */
    public Map<String, Boolean> proximityUuidSeen;
    /**
     * Maps peripheral address to advertisement type to string statistics (count, first-seen time,
     * last timestamp). addAdDataStats builds it.
     */
    public Map<String, Object> adDataStats;
    /**
     * Time of the last crowd-sourced settings push. triggerCrowdSourceUpdate waits at least three
     * minutes after it before pushing again.
     */
    public Date lastCrowdSourceAt;
    /**
     * Created only on API level 18 (Jelly Bean MR2) and later, so it stays null on older devices.
     */
    public BeaconCommandManager commandQueue;
    /**
     * Copy of the config's crowd-source flag. It is read at construction, on each startDiscovery
     * and on every onConfigChanged.
     */
    public boolean autoUpdateEnabled;

    /**
     * The rangingListener field initializer runs before this constructor body, so the listener
     * handed to BeaconRanger and to the region manager is already set. Every collaborator comes
     * from the ServiceLocator singleton.
     */
    public BeaconManagerInternal() {
        scanner = new BeaconRanger(this, rangingListener);
        cacheSyncer = ServiceLocator.getInstance().getWebService();
        regionManager = ServiceLocator.getInstance().getBeaconRegionManager();
        regionManager.setListener(rangingListener);

        beaconFilter = ServiceLocator.getInstance().getCommandRunner();
        proximityUuidSeen = new ConcurrentHashMap<>();
        adDataStats = new ConcurrentHashMap<>();
        listeners = new ConcurrentHashMap<>();
        autoUpdateEnabled = ServiceLocator.getInstance().getConfig().isCrowdSourceBeaconUpdates();
        ServiceLocator.getInstance().getConfig().addListener(this);

        // Android's BLE central API needs API level 18. Below that, commandQueue stays null, and
        // the command methods that test it return without calling back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            commandQueue = new BeaconCommandManager();
        }
    }

    /**
     * Checked by nearly every entry point, so that work arriving after stopDiscovery is dropped.
     */
    public boolean isDiscovering() {
        synchronized (discovering) {
            return discovering;
        }
    }

    /**
     * Shared callback for the scanner and the region manager. onStart reconciles monitored regions
     * with the region cache, and onBeaconsRanged sends ranging results out to listeners.
     */
    public BeaconListener rangingListener = new BeaconListener() {
        @Override
        public void onStart() {
            BCLog.Log.d(TAG,"onDidChangeBeaconRegionCache");
            // Only runs after activate(). It first drops monitored regions that are missing from
            // the manager's list, then puts every listed region back, which overwrites entries
            // that have the same identifier.
            if(isActive()) {
                List<BCBeaconRegion> regions = regionManager.getBeaconRegionList();

                stopMonitoringMissingRegions(regions);
                startMonitoringRegions(regions);
                // call onBeaconRegionsUpdated
                BeaconScanner service = ValteNorSDKService.getValteNorBLEScanner();
                if (service != null) {
                    service.onBeaconRegionsUpdated(regions);
                }
            }
        }

        @Override
        public void onBeaconsRanged(List<? extends BCBeacon> beacons) {
            BCLog.Log.d(TAG, "BCBeaconRanger ranged %d beacons", beacons.size());
            // While discovery is off the whole batch is ignored, including visit expiry and the
            // beaconFilter step below.
            if(!isDiscovering()) return;

            if(beacons != null && beacons.size() > 0) {
                // Result lists by index: 0 to onBeaconsRanged, 1 to onBeaconsUpdated, 2 to the
                // crowd-source step, and 3, 5, 4, 6 and 8 to the remaining callbacks. List 7
                // (identifier data) is sent to no listener here.
                List<List<BCBeaconInternal>> beaconLists = partitionBeacons(beacons);

                List<BCBeaconInternal> crowdSourceEligible = beaconLists.get(2);

                // Every listener receives all seven lists, including empty ones.
                for (BeaconListener listener : listeners.values()) {
                    listener.onBeaconsRanged(beaconLists.get(0));
                    listener.onBeaconsUpdated(beaconLists.get(1));
                    listener.onRangeChanged(beaconLists.get(3)); // NEWBORN
                    listener.onRegionEntered(beaconLists.get(5)); // EDDYSTONE
                    listener.onRegionExited(beaconLists.get(4)); // IBEACON
                    listener.onBeaconsLost(beaconLists.get(6)); // VALTENOR
                    listener.onMeasurementDerivedBeaconsFound(beaconLists.get(8)); // MEASURED
                }

                // Crowd-sourced settings pushes use only list 2, the beacons that permit role 3,
                // and run only when the config enables them.
                if(autoUpdateEnabled && crowdSourceEligible != null && crowdSourceEligible.size() > 0) {
                    triggerCrowdSourceUpdate(crowdSourceEligible);
                }
            }

            // Runs whether or not any beacons were ranged.
            if(ServiceLocator.getInstance().getConfig().isPostOnVisitBeginsEnabled()) {
                ServiceLocator.getInstance().getBleScanner().expireStaleVisits();
            }

            // Discovery is checked again because listener callbacks and the crowd-source step have
            // run in between and may have stopped it.
            if(!isDiscovering()) return;
            beaconFilter.processBeacons(beacons);
        }
    };

    /**
     * Fluent setter. While the store is null, loading, persisting and restoring from store all
     * become no-ops.
     */
    public BeaconManagerInternal setCacheStore(LocalStorageManager store) {
        cacheStore = store;
        return this;
    }

    /**
     * Blank tags are ignored. Reusing a tag replaces the listener stored earlier under it.
     */
    public void addListener(String tag, BeaconListener listener) {
        if(BleUtils.isNullOrBlank(tag)) return;

        listeners.put(tag, listener);
    }

    public void removeListener(String tag) {
        listeners.remove(tag);
    }

    /**
     * Does nothing if discovery is already on. The scanner starts only when Bluetooth is on.
     * loadCache must run before needsFullSync, because that check reads syncState. A full app sync
     * (updated-since null) is queued when the weekly condition holds.
     */
    public void startDiscovery() {
        if (isDiscovering()) return;

        BCLog.Log.less(TAG, "startDiscoveringBeacons");

        if (isBluetoothEnabled()) {
            scanner.start();
        }
        loadCache();
        setDiscovering(true);
        if (needsFullSync()) {
            cacheSyncer.queueBeaconsUpdatedSince(null);
        }

        autoUpdateEnabled = ServiceLocator.getInstance().getConfig().isCrowdSourceBeaconUpdates();
    }

    /**
     * Clears every index, sync state and statistics map, but keeps monitored regions and
     * listeners. Persisted sync states stay in the store and are reloaded by the next
     * startDiscovery. Listeners get onStop after everything is cleared.
     */
    public void stopDiscovery() {
        if(!isDiscovering()) return;

        setDiscovering(false);

        scanner.stop();
        cachedBeacons.clear();
        iBeaconKeyIndex.clear();
        bluetoothAddressIndex.clear();
        eddystoneUidIndex.clear();
        peripheralIdIndex.clear();
        serialNumberIndex.clear();
        siteSyncStates.clear();
        beaconSyncStates.clear();
        syncState = new SyncTimestamps();
        lastDiscoveredAt.clear();
        proximityUuidSeen.clear();
        adDataStats.clear();

        setDiscovering(false);

        BCLog.Log.less(TAG, "Stopped discovering beacons.");

        for (BeaconListener listener : listeners.values()) {
            listener.onStop();
        }
    }

    /**
     * BluetoothAdapter.getDefaultAdapter returns null on devices without Bluetooth. Both that case
     * and a disabled adapter count as not enabled.
     */
    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            return false;
        }

        if (!adapter.isEnabled()) {
            return false;
        }

        return true;
    }

    /**
     * Uses the lazily built default region from getDefaultRegion.
     */
    public void startMonitoringDefaultRegion() {
        startMonitoringRegion(getDefaultRegion());
    }

    public void stopMonitoringDefaultRegion() {
        stopMonitoringRegion(getDefaultRegion());
    }

    public void activate() {
        setActive(true);
    }

    public void deactivate() {
        setActive(false);
    }

    /**
     * Returns a snapshot copy, so callers can iterate over it while the cache changes.
     */
    public List<BCBeaconInternal> getAllBeacons() {
        return new ArrayList<>(cachedBeacons.values());
    }

    public BCBeaconInternal getBeaconByCacheId(String id) {
        if (BleUtils.isNullOrBlank(id)) return null;
        return (BCBeaconInternal)cachedBeacons.get(id);
    }

    /**
     * Two-step lookup through the address index. An index entry whose beacon is no longer in
     * cachedBeacons also yields null.
     */
    public BCBeaconInternal getBeaconByBluetoothAddress(String bluetoothAddress) {
        if (BleUtils.isNullOrBlank(bluetoothAddress)) return null;
        String cacheId = bluetoothAddressIndex.get(bluetoothAddress);
        if(cacheId != null) {
            return cachedBeacons.get(cacheId);
        }
        return null;
    }

    public BCBeaconInternal getBeaconByIBeaconKey(String key) {
        if (BleUtils.isNullOrBlank(key)) return null;
        String cacheId = iBeaconKeyIndex.get(key);
        if(cacheId != null) {
            return cachedBeacons.get(cacheId);
        }
        return null;
    }

    @Override
    public void onConfigChanged() {
        autoUpdateEnabled = ServiceLocator.getInstance().getConfig().isCrowdSourceBeaconUpdates();
    }

    /**
     * An Eddystone UID is 16 bytes (10-byte namespace plus 6-byte instance), which is 32 hex
     * characters. Any other length returns null without a map lookup.
     */
    public BCBeaconInternal getBeaconByEddystoneUid(String uid) {
        if (BleUtils.isNullOrBlank(uid) || uid.length() != 32) {
            return null;
        }
        String cacheId = eddystoneUidIndex.get(uid);
        if(cacheId != null) {
            return cachedBeacons.get(cacheId);
        }
        return null;
    }

    public BCBeaconInternal getBeaconBySerialNumber(String serialNumber) {
        if (BleUtils.isNullOrBlank(serialNumber)) return null;
        String cacheId = serialNumberIndex.get(serialNumber);
        if(cacheId != null) {
            return cachedBeacons.get(cacheId);
        }
        return null;
    }

    /**
     * Resolves any beacon object, including a fresh copy from a server response, to the instance
     * held in the cache, or to null.
     */
    public BCBeaconInternal findCachedBeacon(BCBeaconInternal beacon) {
        if (beacon == null) return null;

        BCBeaconInternal cachedBeacon = null;
        String cacheIdentifier = findCacheIdentifier(beacon);

        if(!BleUtils.isNullOrBlank(cacheIdentifier)) {
            cachedBeacon = cachedBeacons.get(cacheIdentifier);
        }

        return cachedBeacon;
    }

    /**
     * Tries the indexes in a fixed priority: Bluetooth address, iBeacon key, Eddystone uid, serial
     * number, peripheral address. The first hit wins. For example, a beacon whose address is not
     * indexed but whose iBeacon key is indexed resolves through the key, even if its serial number
     * is indexed to another entry.
     */
    public String findCacheIdentifier(BCBeaconInternal beacon) {
        if (beacon == null) return null;

        String beaconId = null;

        if (!BleUtils.isNullOrBlank(beacon.getBluetoothAddress())) {
            beaconId = bluetoothAddressIndex.get(beacon.getBluetoothAddress());
        }

        if (BleUtils.isNullOrBlank(beaconId) && !BleUtils.isNullOrBlank(beacon.getIBeaconKey())) {
            beaconId = iBeaconKeyIndex.get(beacon.getIBeaconKey());
        }

        if (BleUtils.isNullOrBlank(beaconId) && beacon.getEddystone() != null &&
                !BleUtils.isNullOrBlank(beacon.getEddystone().getUid())) {
            beaconId = eddystoneUidIndex.get(beacon.getEddystone().getUid());
        }

        if (BleUtils.isNullOrBlank(beaconId) && !BleUtils.isNullOrBlank(beacon.getSerialNumber())) {
            beaconId = serialNumberIndex.get(beacon.getSerialNumber());
        }

        if(BleUtils.isNullOrBlank(beaconId) && !BleUtils.isNullOrBlank(beacon.getPeripheralIdentifier())) {
            beaconId = peripheralIdIndex.get(beacon.getPeripheralIdentifier());
        }
        return beaconId;
    }

    /**
     * A null predicate means all cached beacons. In both cases the result is then narrowed by
     * filterByRoleId with role id 2.
     */
    public List<BCBeaconInternal> filterBeacons(BCPredicate<BCBeaconInternal> predicate) {
        List<BCBeaconInternal> beacons;

        if (predicate == null) {
            beacons = getAllBeacons();
        } else {
            beacons = BeaconListUtils.filter(getAllBeacons(), predicate);
        }

        beacons = BeaconListUtils.filterByRoleId(beacons, 2);

        return beacons;
    }

    /**
     * Deletes the beacon cache from memory and from cache store.
     */
    public void clearBeaconCache() {
        // Works on a snapshot, so removing while looping is allowed. Each beacon is deleted from
        // the store before it is removed from memory.
        for (BCBeaconInternal beacon: getAllBeacons()) {
            if (getCacheStore() != null) {
                getCacheStore().deleteBeacon(beacon);
            }
            removeFromCache(beacon);
        }

        // Then resets the app, site and beacon sync states in memory and in the store, and clears
        // the sites held in settings.
        resetCache();

        ServiceLocator.getInstance().getSettings().clearSites();
    }

    /**
     * The response's count value is handled as a status code. 200 merges the returned beacons.
     * 400, 401, 403, 404 and any value of 500 or more mark the targeted beacons unauthorized. Any
     * other value returns without changing anything. Responses that arrive while discovery is off
     * are dropped.
     */
    public void handleSyncResponse(BeaconUpdateInfo beaconUpdateInfo) {
        if (!isDiscovering()) {
            BCLog.Log.d(TAG,"beacon manager is not discovering beacons.1");
            return;
        }

        List<BCBeaconInternal> entered = new ArrayList<>();
        List<BCBeaconInternal> changed = new ArrayList<>();
        Date syncedAt = new Date();

        // On success, a dirty response first asks the scanner service to refresh app state; the
        // flag is then cleared so this happens once per response.
        if (beaconUpdateInfo.getCount() == 200) {
            if (beaconUpdateInfo.isDirty()) {
                requestServiceRefresh();
                beaconUpdateInfo.setDirty(false);
            }

            // Each returned beacon is merged with updateExisting true, so a cached copy takes its
            // API properties. CACHED means newly cached, CACHED_AND_SYNCED means new and synced,
            // and SYNCED is an update to an existing entry that is reported through the cached
            // instance.
            for (BCBeaconInternal b : beaconUpdateInfo.getBeacons()) {
                BCInternalDefinitions.BCCachingStatus result = cacheBeaconOptionally(b, true);
                if (result == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED) {
                    entered.add(b);
                } else if (result == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                    entered.add(b);
                    changed.add(b);
                } else if(result == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SYNCED) {
                    BCBeaconInternal beacon = findCachedBeacon(b);
                    if(beacon != null) {
                        changed.add(beacon);
                    }
                }

                // Records the post time per beacon. ready false means a later unsynced sighting is
                // not held back by syncBeacon's ready check.
                SyncTimestamps state = getBeaconSyncState(b);

                if (state != null) {
                    state.setLastPostTime(syncedAt);
                    state.setReady(false);
                }
            }

            if (getCacheStore() != null) {
                getCacheStore().saveCacheStates(beaconSyncStates, 2);
            }
        }else if(beaconUpdateInfo.getCount() == 400
                || beaconUpdateInfo.getCount() == 401
                || beaconUpdateInfo.getCount() == 403
                || beaconUpdateInfo.getCount() == 404
                || beaconUpdateInfo.getCount() >= 500) {
            // The failed request is identified either by an identifier type plus the value in
            // name, or by a site id in description. With neither, no beacon is marked, but the
            // beacon states are still saved.
            List<BCBeaconInternal> unauthorizedBeacons = new ArrayList<>();
            if(beaconUpdateInfo.getIdentifierType() != null) {
                BCBeaconInternal beacon = null;
                if(BCBeaconUpdates.BCBeaconIdentifierType.BLUETOOTH_ADDRESS == beaconUpdateInfo.getIdentifierType()) {
                    beacon = getBeaconByBluetoothAddress(beaconUpdateInfo.getName());

                }else if(BCBeaconUpdates.BCBeaconIdentifierType.IBEACON_KEY == beaconUpdateInfo.getIdentifierType()) {
                    beacon = getBeaconByIBeaconKey(beaconUpdateInfo.getName());

                }else if(BCBeaconUpdates.BCBeaconIdentifierType.EDDYSTONE_UID == beaconUpdateInfo.getIdentifierType()) {
                    beacon = getBeaconByEddystoneUid(beaconUpdateInfo.getName());

                }else if(BCBeaconUpdates.BCBeaconIdentifierType.SERIAL_NUMBER == beaconUpdateInfo.getIdentifierType()) {
                    beacon = getBeaconBySerialNumber(beaconUpdateInfo.getName());
                }

                if(beacon != null) {
                    unauthorizedBeacons.add(beacon);
                }

            }else if(!BleUtils.isNullOrBlank(beaconUpdateInfo.getDescription())) {
                List<BCBeaconInternal> siteIdBeacons = BeaconListUtils.filterBySiteId(getAllBeacons(), beaconUpdateInfo.getDescription());
                unauthorizedBeacons.addAll(siteIdBeacons);
            }

            // Marking a beacon unauthorized stamps syncedAt. Setting ready to true lets syncBeacon
            // hold back further queries for this beacon for one day.
            for (BCBeaconInternal b : unauthorizedBeacons) {
                setSyncStatus(b, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
                SyncTimestamps state = getBeaconSyncState(b);

                if (state != null) {
                    state.setLastPostTime(syncedAt);
                    state.setReady(true);
                }
            }

            if (getCacheStore() != null) {
                getCacheStore().saveCacheStates(beaconSyncStates, 2);
            }
            return;
        } else {
            return;
        }

        // Only the 200 path reaches this point. retry counts the cached beacons synced recently,
        // and map groups them by site id.
        int retry = 0;
        Map<String, List<BCBeaconInternal>> map = new HashMap<>();
        boolean siteOnly = !BleUtils.isNullOrBlank(beaconUpdateInfo.getDescription());
        List<BCBeaconInternal> updatedBeacons = new ArrayList<>();

        // A site-scoped response seeds its site with an empty list, so that site's state is
        // updated even when no cached beacon matches.
        if (siteOnly) {
            map.put(beaconUpdateInfo.getDescription(), updatedBeacons);
        }

        // Only a full response (updatedAt null), for the app or for a site, re-checks the cached
        // beacons. A beacon counts when it has ownership, belongs to the requested site if the
        // response is site-scoped, and, for app-wide responses, has an ownership role other than
        // 3.
        if (beaconUpdateInfo.getUpdatedAt() == null && (beaconUpdateInfo.isEnabled() || siteOnly)) {
            for (BCBeaconInternal b : getAllBeacons()) {
                BCNetworkAccess networkAccess = b.getNetworkAccess();
                if (networkAccess != null) {
                    BCNetworkAccessOwnerShip ownership = networkAccess.getOwnerShip();

                    if (ownership != null) {
                        int roleId = ownership.getId();
                        if ((!siteOnly || (beaconUpdateInfo.getDescription() == null || beaconUpdateInfo.getDescription().equals(b.getSiteID()))) &&
                                (!beaconUpdateInfo.isEnabled() || roleId != 3)) {
                            // Synced within the last 24 hours: counted, and grouped by site when
                            // it has one. Synced longer ago, or never: marked unauthorized, unless
                            // its status is null or already unauthorized.
                            if (b != null && b.getSyncedAt() != null && System.currentTimeMillis() - b.getSyncedAt().getTime() <= ONE_DAY_IN_MILLIS) {
                                ++retry;
                                if (b.getSiteID() != null) {
                                    List<BCBeaconInternal> bs = map.get(b.getSiteID());
                                    if (bs == null) {
                                        bs = new ArrayList<>();
                                        map.put(b.getSiteID(), bs);
                                    }
                                    bs.add(b);
                                }
                            } else {
                                if(b.getSyncStatus() != null && b.getSyncStatus() != BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) {
                                    setSyncStatus(b, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
                                }
                            }
                        }
                    }
                }
            }
        }

        boolean bulkUpdated = false;

        // App-level state is updated only for app-wide (enabled) responses. bulkUpdated records
        // whether anything changed that needs saving.
        if (beaconUpdateInfo.isEnabled()) {
            if (retry > 0) {
                syncState.setRetryCount(retry);
                bulkUpdated = true;
            }
            syncState.setLastPostTime(syncedAt);
            // The latest modified date among the returned beacons becomes the last refresh time. A
            // full response also stamps the last fetch time; an incremental one sets the same
            // refresh time a second time.
            Date latestModifiedDate = latestModifiedDate(beaconUpdateInfo.getBeacons());
            if (latestModifiedDate != null) {
                syncState.setLastRefreshTime(latestModifiedDate);
                bulkUpdated = true;
            }
            if (beaconUpdateInfo.getUpdatedAt() == null) {
                syncState.setLastFetchTime(syncedAt);
                bulkUpdated = true;
            } else {
                if (latestModifiedDate != null) {
                    syncState.setLastRefreshTime(latestModifiedDate);
                    bulkUpdated = true;
                }
            }

            // Saved in slot 0 under the app token, which is the key loadCache reads back.
            if (bulkUpdated && getCacheStore() != null) {
                Map<String, SyncTimestamps> cacheStates = new HashMap<>();
                cacheStates.put(ServiceLocator.getInstance().getConfig().getAppToken(), syncState);
                if(getCacheStore() != null) {
                    getCacheStore().saveCacheStates(cacheStates, 0);
                }
            }
        }

        boolean siteStatesUpdated = false;
        // For each site: retry count is the number of grouped beacons, post time is now, and
        // refresh time is the latest modified date among them. A full response also stamps fetch
        // time. Otherwise the refresh time is set to latestDate, even when it is null.
        for (Map.Entry<String, List<BCBeaconInternal>> entry : map.entrySet()) {
            String siteId = entry.getKey();
            List<BCBeaconInternal> bs = entry.getValue();
            SyncTimestamps state = getSiteSyncState(siteId);

            state.setRetryCount(bs.size());
            siteStatesUpdated = true;
            state.setLastPostTime(syncedAt);

            Date latestDate = latestModifiedDate(bs);
            BCLog.Log.d(TAG,"site: %s, latest modified at:%s", siteId, (latestDate == null)? "null":latestDate.toString());
            if (latestDate != null) {
                state.setLastRefreshTime(latestDate);
            }
            if (beaconUpdateInfo.getUpdatedAt() == null) {
                state.setLastFetchTime(syncedAt);
            } else {
                state.setLastRefreshTime(latestDate);
            }
        }

        // Site states are saved to slot 1 whenever at least one site was processed.
        if (siteStatesUpdated && getCacheStore() != null) {
            getCacheStore().saveCacheStates(siteSyncStates, 1);
        }

        // Listeners receive both lists even when they are empty.
        for (BeaconListener listener : listeners.values()) {
            listener.onBeaconsEntered(entered);
            listener.onBeaconsChanged(changed);
        }
    }

    /**
     * An app-level sync takes priority. The site check runs with the given string only when no app
     * sync was queued.
     */
    public void refreshBeacon(String serialNumber) {
        if (!BleUtils.isNullOrBlank(serialNumber)) {
            if (!requestSyncIfNeeded()) {
                refreshSiteIfNeeded(serialNumber);
            }
        }
    }

    /**
     * Removes the site's beacons from memory only; the store is left unchanged.
     */
    public void evictSite(String siteId) {
        if (!BleUtils.isNullOrBlank(siteId)) {
            List<BCBeaconInternal> beaconsAtSite = BeaconListUtils.filterBySiteId(getAllBeacons(), siteId);
            evictBeacons(beaconsAtSite);
        }
    }

    /**
     * Forwarded to the scanner with the caller's timestamp. Blank site ids are ignored.
     */
    public void startSiteScan(String siteId, long timestamp) {

        if(!BleUtils.isNullOrBlank(siteId)) {
            scanner.onScanStarted(siteId, timestamp);
        }
    }

    public void stopSiteScan(String siteId, long timestamp) {

        if(!BleUtils.isNullOrBlank(siteId)) {
            scanner.onScanStopped(siteId, timestamp);
        }
    }

    /**
     * Runs once per received advertisement. Finds or creates the cached beacon for it, updates
     * that beacon's advertisement state and RSSI, and then runs the sync decision for it.
     */
    public void onBluetoothDeviceDiscovered(BluetoothDevice device, Map<String, String> parsedAdData, int rssi, String scanUuid) {
        if (!isDiscovering()) {
            BCLog.Log.d(TAG,"beacon manager is not discovering beacons.2");
            return;
        }
        if(device == null) {
            BCLog.Log.d(TAG, "bluetooth device is null.");
            return;
        }

        String peripheralIdentifier = device.getAddress();
        BCBeaconInternal cachedBeacon = null;
        String bluetoothAddress = null;
        String eddystoneUid = null;
        String ibeaconKey = null;
        String urlString = null;
        String identifierData = null;
        String serialNumber = null;

        String proximityUDID = parsedAdData.get("BC_AD_DATA_PROXIMITY_UUID_STRING_KEY");
        String scanPeriphealId = device.getAddress();

        // Every non-blank proximity UUID is flagged as seen. Locking the map makes the check and
        // the put a single step across concurrent callers.
        synchronized (proximityUuidSeen) {
            boolean uuidNotNullorBlank = !BleUtils.isNullOrBlank(proximityUDID);
            if (uuidNotNullorBlank && (proximityUuidSeen.get(proximityUDID) == null || !proximityUuidSeen.get(proximityUDID))) {
                proximityUuidSeen.put(proximityUDID, true);
            }
        }

        // Statistics are merged into parsedAdData here, so the ad data stored on the beacon below
        // includes the count and timestamps.
        addAdDataStats(parsedAdData, scanPeriphealId);

        String type           = parsedAdData.get("BC_AD_DATA_TYPE_KEY");
        String proximityUuid  = parsedAdData.get("BC_AD_DATA_PROXIMITY_UUID_STRING_KEY");
        Integer currentNotifiedMajor = null;
        Integer currentNotifiedMinor = null;

        // A missing or non-numeric major or minor stays null. Integer.parseInt(null) also throws
        // NumberFormatException, so absent keys are caught here too. The iBeacon key is then built
        // from UUID, major and minor.
        try {
            currentNotifiedMajor  = Integer.parseInt(parsedAdData.get("BC_AD_DATA_MAJOR_KEY"));
        } catch (NumberFormatException e) {}

        try {
            currentNotifiedMinor  = Integer.parseInt(parsedAdData.get("BC_AD_DATA_MINOR_KEY"));
        } catch (NumberFormatException e) {}

        bluetoothAddress      = parsedAdData.get("BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY");
        eddystoneUid          = parsedAdData.get("BC_AD_DATA_EDDYSTONE_UID_STRING_KEY");
        urlString             = parsedAdData.get("BC_AD_DATA_EDDYSTONE_URL_STRING_KEY");
        identifierData        = parsedAdData.get("BC_AD_DATA_TYPE_VALTENOR_IDENTIFIER_KEY");
        ibeaconKey            = BeaconUtils.buildIdentifier(proximityUuid, currentNotifiedMajor, currentNotifiedMinor);

        Date now = new Date();

        // Lookup order for a known beacon here is Bluetooth address, Eddystone uid, iBeacon key,
        // then last peripheral address. This order differs from the one in findCacheIdentifier.
        if (!BleUtils.isNullOrBlank(bluetoothAddress)) {
            cachedBeacon = getBeaconByBluetoothAddress(bluetoothAddress);
        }

        if(cachedBeacon == null && !BleUtils.isNullOrBlank(eddystoneUid)) {
            cachedBeacon = getBeaconByEddystoneUid(eddystoneUid);
        }

        if(cachedBeacon == null && !BleUtils.isNullOrBlank(ibeaconKey)) {
            cachedBeacon = getBeaconByIBeaconKey(ibeaconKey);
        }

        // When matched only by peripheral address, the advertisement may carry an identifier the
        // cached beacon lacks. The else-if chain fills at most one field per advertisement, the
        // first that applies, and indexes it under the same cache id. For example, a beacon first
        // seen through iBeacon that now sends a Bluetooth address gets that address and an address
        // index entry.
        if (cachedBeacon == null && !BleUtils.isNullOrBlank(peripheralIdentifier)) {
            String cacheId = peripheralIdIndex.get(peripheralIdentifier);
            if (!BleUtils.isNullOrBlank(cacheId)) {
                cachedBeacon = getBeaconByCacheId(cacheId);
                if(cachedBeacon != null) {
                    if (!BleUtils.isNullOrBlank(bluetoothAddress) && BleUtils.isNullOrBlank(cachedBeacon.getBluetoothAddress())) {
                        cachedBeacon.setBluetoothAddress(bluetoothAddress);
                        bluetoothAddressIndex.put(bluetoothAddress, cacheId);

                    }else if (!BleUtils.isNullOrBlank(ibeaconKey) && BleUtils.isNullOrBlank(cachedBeacon.getIBeaconKey())) {
                        cachedBeacon.setProximityUUIDString(proximityUuid);
                        cachedBeacon.setMajor(currentNotifiedMajor);
                        cachedBeacon.setMinor(currentNotifiedMinor);
                        iBeaconKeyIndex.put(ibeaconKey, cacheId);

                    } else if(!BleUtils.isNullOrBlank(eddystoneUid) && cachedBeacon.getEddystone() != null &&
                            BleUtils.isNullOrBlank(cachedBeacon.getEddystone().getUid())) {
                        cachedBeacon.getEddystone().setUid(eddystoneUid);
                        eddystoneUidIndex.put(eddystoneUid, cacheId);
                    } else if(!BleUtils.isNullOrBlank(urlString) && cachedBeacon.getEddystone() != null) {
                        cachedBeacon.getEddystone().setURL(urlString);
                    } else if(!BleUtils.isNullOrBlank(identifierData) && BleUtils.isNullOrBlank(cachedBeacon.getIdentifierData())) {
                        cachedBeacon.setIdentifierData(identifierData);
                    }
                }
            }
        }

        if (cachedBeacon != null) {
            // Telemetry frames update the uptime field.
            if(type.equals("BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY")) {
                cachedBeacon.setUptime(parsedAdData.get("BC_AD_DATA_UPTIME_IN_SECONDS_KEY"));
            }
            cachedBeacon.setLastDiscoveredAt(now);

            // When the advertising address differs from the stored one, the stored sequence number
            // is dropped, the old address is removed from the index and the new one is indexed.
            // equalsIgnoreCase(null) is false, so a beacon with no stored peripheral address also
            // takes this path.
            if (!peripheralIdentifier.equalsIgnoreCase(cachedBeacon.getPeripheralIdentifier())) {
                cachedBeacon.removeSequenceNumberFromAdData();
                if(!BleUtils.isNullOrBlank(cachedBeacon.getPeripheralIdentifier())) {
                    peripheralIdIndex.remove(cachedBeacon.getPeripheralIdentifier());
                }
                if(!BleUtils.isNullOrBlank(peripheralIdentifier)) {
                    cachedBeacon.setPeripheralIdentifier(peripheralIdentifier);
                    peripheralIdIndex.put(peripheralIdentifier, cachedBeacon.getCacheIdentifier());
                }
            }

            cachedBeacon.setAdData(parsedAdData, type);
            cachedBeacon.setDevice(device);

            // The first sighting after caching, or after a restore without a first-discovered
            // time, fires onBeaconFound exactly once.
            if (cachedBeacon.getFirstDiscoveredAt() == null) {
                if (!BleUtils.isNullOrBlank(cachedBeacon.getBluetoothAddress())) {
                    BCLog.Log.d(TAG,"First discovered cached beacon with btAddress %s and RSSI %d", cachedBeacon.getBluetoothAddress(), rssi);
                }

                if (!BleUtils.isNullOrBlank(cachedBeacon.getIBeaconKey())) {
                    BCLog.Log.d(TAG,"First discovered cached beacon with iBeaconKey %s and RSSI %d", cachedBeacon.getIBeaconKey(), rssi);
                }

                cachedBeacon.setFirstDiscoveredAt(now);

                for (BeaconListener listener : listeners.values()) {
                    listener.onBeaconFound(cachedBeacon);
                }
            }

            // RSSI is recorded unless the API is in use and the beacon is unauthorized.
            if (!ServiceLocator.getInstance().getConfig().isUseApi() ||
                    cachedBeacon.getSyncStatus() != BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) {

                scanner.recordRssi(scanUuid, cachedBeacon.getCacheIdentifier(), rssi);
            }

        } else if (!BleUtils.isNullOrBlank(ibeaconKey)
                || !BleUtils.isNullOrBlank(bluetoothAddress)
                || !BleUtils.isNullOrBlank(eddystoneUid)
                || !BleUtils.isNullOrBlank(urlString)
                || !BleUtils.isNullOrBlank(identifierData)
                || !BleUtils.isNullOrBlank(serialNumber)) {

            // Unknown beacon with at least one identifier. The store is tried first by iBeacon
            // key, address, Eddystone uid and serial. A restore succeeds only for stored beacons
            // that have a beacon ID, and it marks them RESTORED.
            if (getCacheStore() != null) {
                if (!BleUtils.isNullOrBlank(ibeaconKey)) {
                    cachedBeacon = restoreByIBeaconKey(ibeaconKey);
                }

                if (cachedBeacon == null && !BleUtils.isNullOrBlank(bluetoothAddress)) {
                    cachedBeacon = restoreByBluetoothAddress(bluetoothAddress);
                }

                if (cachedBeacon == null && !BleUtils.isNullOrBlank(eddystoneUid)) {
                    cachedBeacon = restoreByEddystoneUid(eddystoneUid);
                }

                if (cachedBeacon == null && !BleUtils.isNullOrBlank(serialNumber)) {
                    cachedBeacon = restoreBySerialNumber(serialNumber);
                }
            }

            // Otherwise a new beacon is built from the advertisement. It always gets an empty
            // Eddystone object, so later Eddystone frames have something to fill.
            if(cachedBeacon == null) {
                cachedBeacon = new BCBeaconInternal();
                cachedBeacon.setProximityUUIDString(proximityUuid);
                cachedBeacon.setMajor(currentNotifiedMajor);
                cachedBeacon.setMinor(currentNotifiedMinor);
                cachedBeacon.setBluetoothAddress(bluetoothAddress);
                cachedBeacon.setEddystone(new BCEddystone());
                if(!BleUtils.isNullOrBlank(eddystoneUid)) {
                    cachedBeacon.getEddystone().setUid(eddystoneUid);
                }
                if(!BleUtils.isNullOrBlank(urlString)) {
                    cachedBeacon.getEddystone().setURL(urlString);
                }
                if(!BleUtils.isNullOrBlank(identifierData)) {
                    cachedBeacon.setIdentifierData(identifierData);
                }
                if(!BleUtils.isNullOrBlank(serialNumber)) {
                    cachedBeacon.setSerialNumber(serialNumber);
                }
            }

            cachedBeacon.setLastDiscoveredAt(now);
            cachedBeacon.setPeripheralIdentifier(peripheralIdentifier);
            cachedBeacon.setAdData(parsedAdData, type);
            cachedBeacon.setRSSI(rssi);
            cachedBeacon.setDevice(device);

            if (cachedBeacon.getFirstDiscoveredAt() == null) {
                cachedBeacon.setFirstDiscoveredAt(now);
            }

            // Beacons outside the monitored regions stop here: they are not cached, not announced
            // and not synced.
            if (!isMonitoredBeacon(cachedBeacon)) {
                return;
            }

            // cacheBeacon skips a beacon that has no iBeacon key, address, Eddystone uid or URL,
            // or serial, such as one with only identifier data. Its cache id then stays blank,
            // which is why the peripheral index update below is guarded.
            cacheBeacon(cachedBeacon);

            for (BeaconListener listener : listeners.values()) {
                listener.onBeaconFound(cachedBeacon);
            }

            // Indexed only after caching, because cacheBeacon is where the cache id is assigned.
            if (!BleUtils.isNullOrBlank(peripheralIdentifier) && !BleUtils.isNullOrBlank(cachedBeacon.getCacheIdentifier())) {
                peripheralIdIndex.put(peripheralIdentifier, cachedBeacon.getCacheIdentifier());
            }

            scanner.recordRssi(scanUuid, cachedBeacon.getCacheIdentifier(), rssi);
        }

        // Every found or newly cached beacon goes through syncBeacon on each advertisement;
        // syncBeacon's own checks limit how often it actually queries.
        if (cachedBeacon != null) {
            syncBeacon(cachedBeacon);
        }
    }

    /**
     * Starts the scanner only. Unlike startDiscovery, it does not load the cache or set the
     * discovering flag.
     */
    public void startRanging() {
        scanner.start();
    }

    public void stopRanging() {
        scanner.stop();
    }

    /**
     * Command sessions run only when the API is in use and a queue exists.
     */
    public void startCommandSession() {
        if(!ServiceLocator.getInstance().getConfig().isUseApi()) return;
        if(commandQueue != null) {
            commandQueue.start();
        }
    }

    public void stopCommandSession() {
        if(!ServiceLocator.getInstance().getConfig().isUseApi()) return;
        if(commandQueue != null) {
            commandQueue.stop();
        }
    }

    /**
     * The beacon must be a BCBeaconInternal, otherwise the cast throws ClassCastException.
     */
    public void updateSettings(BCBeacon beacon, BCBeaconCommandCallback callback) {
        applySettings((BCBeaconInternal) beacon, callback);
    }

    /**
     * A null version means "latest" in startFirmwareUpdate.
     */
    public void updateFirmware(BCBeacon beacon, BCBeaconCommandCallback callback) {
        startFirmwareUpdate(beacon, null, callback);
    }

    public void shutdownBeacon(BCBeacon beacon, BCBeaconCommandCallback callback) {
        sendShutdownCommand(beacon, callback);
    }

    /**
     * Picks the first supported transfer mode: AES-128 CMAC, then unencrypted, then legacy. An
     * unknown beacon reports code -1 and an unsupported one code 503, both through the callback
     * when one is given.
     */
    public void startFirmwareUpdate(BCBeacon b, String version, BCBeaconCommandCallback callback) {
        if(BleUtils.isNullOrBlank(version)) {
            version = "latest";
        }

        BCBeaconInternal beacon = findCachedBeacon((BCBeaconInternal)b);
        if(beacon == null) {
            if(callback != null) callback.onDidComplete(new BCError(-1, "beacon is null."));
            return;
        }
        BeaconFirmwareUpdateCommand command = null;

        if (beacon.supportsAES128CMACBLEFirmwareUpdate()) {
            command = new FirmwareEncryptedUpdateCommand(beacon, beacon.getPeripheralIdentifier());

        } else if (beacon.supportsUnencryptedBLEFirmwareUpdate()) {
            command = new BeaconFirmwareUpdate(beacon, beacon.getPeripheralIdentifier());

        } else if (beacon.supportsLegacyBLEFirmwareUpdate()) {
            command = new LegacyFirmwareUpdate(beacon, beacon.getPeripheralIdentifier());
        }

        if (command == null) {
            BCError error = new BCError(503, "Firmware update not supported. " + beacon.getSerialNumber());
            if (callback != null) {
                callback.onDidComplete(error);
            }
            return;
        }

        // The command carries both the version and the callback into the queue.
        command.setFirmwareVersion(version);
        command.setBeaconCommandCallback(callback);
        commandQueue.add(command);
    }

    /**
     * The beacon is resolved to its cached instance first, so the command uses the stored
     * peripheral address. Legacy update is chosen before AES-128 CMAC. Unencrypted update
     * qualifies only together with one-key support. Any other feature set is reported as an error
     * that includes the feature bitmask.
     */
    public void applySettings(BCBeaconInternal b, BCBeaconCommandCallback callback) {
        if(commandQueue == null) return;
        BCBeaconCommand beaconCommand = null;
        BCBeaconInternal beacon = findCachedBeacon(b);
        if(beacon == null) {
            if(callback != null) callback.onDidComplete(new BCError(-1, "beacon is null."));
            return;
        }

        if(beacon.supportsLegacyBLESettingsUpdate()) {
            beaconCommand = new LegacySettingsUpdateCommand(beacon, beacon.getPeripheralIdentifier());

        } else if(beacon.supportsAES128CMACBLESettingsUpdate() ||
                (beacon.supportsUnencryptedBLESettingsUpdate() && beacon.supportsOneKeyBLESettingsUpdate())) {
            beaconCommand = new SettingsUpdateCommand(beacon, beacon.getPeripheralIdentifier());

        } else {
            if(callback != null) {
                callback.onDidComplete(new BCError(-1, "feature flag (" + beacon.getFeatureBitMask() + ") is not allowed."));
            }
            return;
        }
        beaconCommand.setBeaconCommandCallback(callback);
        commandQueue.add(beaconCommand);
    }

    /**
     * Shutdown is only queued for beacons whose cached copy supports the button feature.
     */
    public void sendShutdownCommand(BCBeacon b, BCBeaconCommandCallback callback) {
        if(commandQueue == null) return;
        BCBeaconShutdownCommand beaconCommand = null;
        BCBeaconInternal beacon = findCachedBeacon((BCBeaconInternal) b);
        if(beacon == null) {
            if(callback != null) callback.onDidComplete(new BCError(-1, "beacon is null."));
            return;
        }

        if(beacon.supportsButton()) {
            beaconCommand = new BCBeaconShutdownCommand(beacon, beacon.getPeripheralIdentifier());
            beaconCommand.setBeaconCommandCallback(callback);
            commandQueue.add(beaconCommand);
        } else {
            if(callback != null) {
                callback.onDidComplete(new BCError(-1, "feature flag (" + beacon.getFeatureBitMask() + ") is not allowed."));
            }
            return;

        }
    }

    /**
     * Passes retry -1, which writeDataCommand turns into 5, and queues the command as not
     * immediate.
     */
    public void writeData(BCBeaconInternal beacon, List<ByteBuffer> requests, BCBeaconCommandCallback callback) {
        writeDataCommand(beacon, requests, -1, false, callback);
    }

    public void writeDataCommand(BCBeaconInternal beacon, List<ByteBuffer> requests, int retry, boolean isImmediate, BCBeaconCommandCallback callback) {
        if(commandQueue == null) return;

        BeaconDataRequestCommand beaconCommand = null;
        beacon = findCachedBeacon(beacon);
        if(beacon == null) {
            if(callback != null) callback.onDidComplete(new BCError(-1, "beacon is null"));
            return;
        }
        beaconCommand = new BeaconDataRequestCommand(beacon, beacon.getPeripheralIdentifier());
        beaconCommand.setBeaconCommandCallback(callback);
        beaconCommand.startRequest(requests);
        // Retry counts outside 0..5 become 5: -1 gives 5, 9 gives 5, 3 stays 3, 0 stays 0.
        if(retry < 0 || retry > 5) {
            retry = 5;
        }
        beaconCommand.setRetryCount(retry);
        beaconCommand.setImmediateCommand(isImmediate);

        commandQueue.add(beaconCommand);
    }

    /**
     * Unlike writeDataCommand, the given beacon is used as it is, not resolved through the cache.
     * The buffer is written starting at offset 0.
     */
    public void writeBuffer(BCBeaconInternal beacon, ByteBuffer writeRequest, BCBeaconCommandCallback callback) {
        if(commandQueue == null) return;
        if(beacon == null) {
            if(callback != null) callback.onDidComplete(new BCError(-1, "beacon is null"));
            return;
        }

        BufferWriteCommand beaconCommand = new BufferWriteCommand(beacon, beacon.getPeripheralIdentifier());
        beaconCommand.setBuffer(writeRequest);
        beaconCommand.setOffset(0);
        beaconCommand.setBeaconCommandCallback(callback);
        commandQueue.add(beaconCommand);
    }

    /**
     * Cancels the queue's work through cancel(); a null queue is ignored.
     */
    public void stopCommandQueue() {
        if(commandQueue == null) return;
        commandQueue.cancel();
    }

    /**
     * Delegates to clearQueue on the command manager; a null queue is ignored.
     */
    public void startCommandQueue() {
        if(commandQueue == null) return;
        commandQueue.clearQueue();
    }

    public final LocalStorageManager getCacheStore() {
        return cacheStore;
    }

    public final boolean isActive() {
        synchronized (active) {
            return active;
        }
    }

    public final void setActive(boolean active) {
        synchronized (this.active) {
            this.active = active;
        }
    }

    public final void setDiscovering(boolean discovering) {
        synchronized(this.discovering) {
            this.discovering = discovering;
        }
    }

    /**
     * Built once on first use with fixed identifiers, then reused by the default-region start and
     * stop methods.
     */
    public final BCBeaconRegion getDefaultRegion() {
        if (defaultRegion == null) {
            defaultRegion = new BCBeaconRegion("61687109-905F-4436-91F8-E602F514C96D", "com.valtenor.ValteNor");
            defaultRegion.setNamespaceID("61687109E602F514C96D");
        }
        return defaultRegion;
    }

    /**
     * Slot 0 holds app-level states keyed by app token, slot 1 site states and slot 2 beacon
     * states. The app state stays unchanged when the token has no entry. The site and beacon maps
     * are replaced wholesale by what the store returns.
     */
    public final void loadCache() {
        if(getCacheStore() == null) {
            return;
        }

        String tokenKey = ServiceLocator.getInstance().getConfig().getAppToken();
        Map<String, SyncTimestamps> states = getCacheStore().loadCacheStates(0);

        if (states.containsKey(tokenKey)) {
            syncState = states.get(tokenKey);
        }

        siteSyncStates = getCacheStore().loadCacheStates(1);
        beaconSyncStates = getCacheStore().loadCacheStates(2);
    }

    /**
     * Resets sync states in memory and in the store. Cached beacons are not touched.
     */
    public final void resetCache() {
        syncState = new SyncTimestamps();
        siteSyncStates.clear();
        beaconSyncStates.clear();
        if(getCacheStore() != null) {
            getCacheStore().clearCacheStates();
        }
    }

    /**
     * Acts only when the config asks for an app-state update after sync results, and only when the
     * scanner service exists.
     */
    public final void requestServiceRefresh() {
        if(!ServiceLocator.getInstance().getConfig().isUpdateAppStateWhenSyncResultReturns()) {
            return;
        }

        if(ValteNorSDKService.getValteNorBLEScanner() != null) {
            ValteNorSDKService.getValteNorBLEScanner().updateApplicationStateWithTimer(1);
        }
    }

    /**
     * A stored beacon without a beacon ID counts as not found. A hit is marked RESTORED;
     * setSyncStatus neither stamps syncedAt nor persists that status. The three restore methods
     * below follow the same rule.
     */
    public final BCBeaconInternal restoreByIBeaconKey(String iBeaconKey) {
        BCBeaconInternal beacon = getCacheStore().findBeaconByIBeaconKey(iBeaconKey);
        if(beacon != null && !BleUtils.isNullOrBlank(beacon.getBeaconID())) {
            setSyncStatus(beacon, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);
            return beacon;
        }
        return null;
    }

    public final BCBeaconInternal restoreByBluetoothAddress(String bluetoothAddress) {
        BCBeaconInternal beacon = getCacheStore().findBeaconByAddress(bluetoothAddress);
        if(beacon != null && !BleUtils.isNullOrBlank(beacon.getBeaconID())) {
            setSyncStatus(beacon, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);
            return beacon;
        }
        return null;
    }

    public final BCBeaconInternal restoreByEddystoneUid(String eddystoneUid) {
        BCBeaconInternal beacon = getCacheStore().findBeaconByEddystoneUid(eddystoneUid);
        if(beacon != null && !BleUtils.isNullOrBlank(beacon.getBeaconID())) {
            setSyncStatus(beacon, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);
            return beacon;
        }
        return null;
    }

    public final BCBeaconInternal restoreBySerialNumber(String serialNumber) {
        BCBeaconInternal beacon = getCacheStore().findBeaconBySerial(serialNumber);
        if(beacon != null && !BleUtils.isNullOrBlank(beacon.getBeaconID())) {
            setSyncStatus(beacon, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);
            return beacon;
        }
        return null;
    }

    /**
     * The first beacon seeds the result even when its modified date is null. A later beacon
     * replaces it when the result is null or its date is later. For example, dates [null, 5, 3]
     * give null, then 5, then keep 5. An empty or null list gives null.
     */
    public final Date latestModifiedDate(List<BCBeaconInternal> beacons) {
        Date latest = null;
        if (beacons != null && beacons.size() > 0) {
            for (BCBeaconInternal b : beacons) {
                if (latest == null || (b.getModifiedAt() != null && b.getModifiedAt().getTime() > latest.getTime())) {
                    latest = b.getModifiedAt();
                }
            }
        }
        return latest;
    }

    /**
     * Advertisements without a type are not counted. For each peripheral and type, the first frame
     * creates an entry with count 1 and a first-discovered time, and each later frame adds 1. For
     * example, the third frame of a type stores "3". An unparsable stored count restarts at 1. The
     * entry is copied into parsedAdData.
     */
    public final void addAdDataStats(Map<String, String> parsedAdData, String scanPeripheralUdid) {
        String dataType = parsedAdData.get("BC_AD_DATA_TYPE_KEY");
        synchronized(adDataStats) {
            if (BleUtils.isNullOrBlank(dataType)) return;
            Map<String, String> dataTypeStats;
            Map<String, Map<String, String>> peripheral = (Map<String, Map<String, String>>)adDataStats.get(scanPeripheralUdid);
            if (peripheral == null) {
                peripheral = new HashMap<>();
                adDataStats.put(scanPeripheralUdid, peripheral);
            }

            dataTypeStats = peripheral.get(dataType);
            String currentTime = String.valueOf(System.currentTimeMillis());
            int count = 1;

            if (dataTypeStats != null) {
                String countString = dataTypeStats.get("BC_AD_DATA_DISCOVERED_COUNT_KEY");
                try {
                    count = Integer.parseInt(countString) + 1;
                } catch (NumberFormatException e) {
                    BCLog.Log.d(TAG, "1: %s", e);
                }
            } else {
                dataTypeStats = new HashMap<>();
                peripheral.put(dataType, dataTypeStats);
                dataTypeStats.put("BC_AD_DATA_FIRST_DISCOVERED_AT_KEY", currentTime);
            }

            dataTypeStats.put("BC_AD_DATA_DISCOVERED_COUNT_KEY", String.valueOf(count));
            dataTypeStats.put("BC_AD_DATA_TIMESTAMP_NAME_KEY", currentTime);
            parsedAdData.putAll(dataTypeStats);
            return;
        }
    }

    /**
     * The beacon type selects the rule. Eddystone beacons match by namespace and iBeacons by the
     * default matcher, against the monitored regions. The Eddystone test runs first, so a beacon
     * that is both uses the namespace rule. The third type checked is accepted without regions:
     * always when the API is in use, otherwise when a local token is configured. Any other beacon
     * is rejected.
     */
    public final boolean isMonitoredBeacon(BCBeaconInternal beacon) {
        if(beacon == null) return false;

        if (monitoredRegions == null) {
            BCLog.Log.d(TAG,"mMonitoredRegions is null");
            return false;
        }

        BeaconUtils.BeaconMatcher matcher;
        SdkConfig config = ServiceLocator.getInstance().getConfig();

        if(beacon.isEddystone()) {
            matcher = BeaconUtils.eddystoneNamespaceMatcher;
        }else if(beacon.isIBeacon()) {
            matcher = BeaconUtils.defaultMatcher;
        }else if(beacon.isValteNor()) {
            if (config.isUseApi()) {
                return true;
            } else {
                return config.isLocalToken();
            }
        }else{
            return false;
        }

        boolean found = false;

        for(BCBeaconRegion region :  monitoredRegions.values()) {
            if(matcher.matches(beacon, region)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Key priority is beacon ID, Bluetooth address, Eddystone uid, then iBeacon key; with none of
     * these it returns null. A missing state is created and stored. A beacon that later gains an
     * ID gets a new, fresh state under that ID.
     */
    public final SyncTimestamps getBeaconSyncState(BCBeaconInternal beacon) {
        if (beacon == null) {
            return null;
        }

        String beaconId;

        if(!BleUtils.isNullOrBlank(beacon.getBeaconID())) {
            beaconId = beacon.getBeaconID();
        } else if(!BleUtils.isNullOrBlank(beacon.getBluetoothAddress())) {
            beaconId = beacon.getBluetoothAddress();
        } else if(beacon.getEddystone() != null && !BleUtils.isNullOrBlank(beacon.getEddystone().getUid())){
            beaconId = beacon.getEddystone().getUid();
        } else if(!BleUtils.isNullOrBlank(beacon.getIBeaconKey())) {
            beaconId = beacon.getIBeaconKey();
        } else {
            return null;
        }

        SyncTimestamps  state = beaconSyncStates.get(beaconId);
        if (state == null) {
            state = new SyncTimestamps();
            beaconSyncStates.put(beaconId, state);
        }
        return state;
    }

    /**
     * Blank site ids give null. A missing state is created and stored, so a non-blank id always
     * yields a state.
     */
    public final SyncTimestamps getSiteSyncState(String siteId) {
        if (BleUtils.isNullOrBlank(siteId)) {
            return null;
        }
        SyncTimestamps state = siteSyncStates.get(siteId);
        if (state == null) {
            state = new SyncTimestamps();
            siteSyncStates.put(siteId, state);
        }
        return state;
    }

    /**
     * Same result as needsCacheRefresh.
     */
    public final boolean shouldRefreshCache() {
        return needsCacheRefresh();
    }

    public final boolean isBeaconSyncAllowed() {
        return ServiceLocator.getInstance().getConfig().isCacheAllBeaconsForApp();
    }

    /**
     * True when app-wide caching is allowed and the app's fetch time is stale by one day.
     */
    public boolean needsDailySync() {
        return isBeaconSyncAllowed() && syncState.isFetchStale(ONE_DAY_IN_MILLIS);
    }

    /**
     * The daily condition, plus a post time that is stale by the config's refresh interval.
     */
    public boolean needsCacheRefresh() {
        long refreshAppInternal = ServiceLocator.getInstance().getConfig().getCacheRefreshTimeIntervalMillis();
        return needsDailySync() && syncState.isPostStale(refreshAppInternal);
    }

    public final boolean isSiteSyncAllowed() {
        return ServiceLocator.getInstance().getConfig().isCacheAllBeaconsForSite();
    }

    /**
     * Site caching must be allowed, and the site must have either no state or a fetch time stale
     * by one day.
     */
    public boolean needsSiteSync(String siteId) {
        SyncTimestamps state = siteSyncStates.get(siteId);
        return isSiteSyncAllowed() && (state == null || state.isFetchStale(ONE_DAY_IN_MILLIS));
    }

    /**
     * A site with no state always needs a full sync. Otherwise site sync must be allowed and the
     * fetch time must also be stale by a week.
     */
    public final boolean needsFullSiteSync(String siteId) {
        SyncTimestamps state = siteSyncStates.get(siteId);
        boolean shouldFullSync = state == null;
        if (!shouldFullSync) {
            shouldFullSync = needsSiteSync(siteId) && state != null && state.isFetchStale(ONE_WEEK_IN_MILLIS);
        }

        return shouldFullSync;
    }

    /**
     * A site with no state, or one last posted over five minutes (300,000 ms) ago, counts as
     * stale.
     */
    public boolean isSiteStale(String siteId) {
        SyncTimestamps state = siteSyncStates.get(siteId);
        return state == null || state.isPostStale(FIVE_MINUTES_IN_MILLIS);
    }

    /**
     * With no state, a refresh is needed. Otherwise the post time must be stale by both five
     * minutes and the config interval, so the longer of the two applies. For example, with a
     * 60-minute interval and a post 10 minutes ago, no refresh is needed.
     */
    public final boolean needsSiteRefresh(String siteId) {
        long checkSiteInterval = ServiceLocator.getInstance().getConfig().getCacheRefreshTimeIntervalMillis();
        SyncTimestamps state = siteSyncStates.get(siteId);

        boolean refresh = state == null;
        if (!refresh) {
            refresh = isSiteStale(siteId);
            refresh = refresh && state != null && state.isPostStale(checkSiteInterval);
        }
        return refresh;
    }

    /**
     * The daily condition, plus an app fetch time stale by a week.
     */
    public boolean needsFullSync() {
        return needsDailySync() && syncState.isFetchStale(ONE_WEEK_IN_MILLIS);
    }

    /**
     * Queues an incremental app sync starting from the last refresh time.
     */
    public void refreshCacheIfNeeded() {
        if (shouldRefreshCache()) {
            cacheSyncer.queueBeaconsUpdatedSince(syncState.getLastRefreshTime());
        }
    }

    public Date getLastSyncPostTime() {
        return syncState.getLastPostTime();
    }

    public final void syncBeacon(BCBeaconInternal beacon) {
        if (beacon == null) {
            return;
        }

        // An unauthorized beacon marked within the last day is not queried again.
        if(beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED && beacon.getSyncedAt() != null) {

            if (System.currentTimeMillis() - beacon.getSyncedAt().getTime() <= ONE_DAY_IN_MILLIS) {
                return;
            }
        }

        SyncTimestamps state = getBeaconSyncState(beacon);

        // An unsynced beacon whose state is ready and was posted within a day is also held back;
        // handleSyncResponse sets ready after failed requests.
        if (beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED && state != null) {

            if (state.isReady() && !state.isPostStale(ONE_DAY_IN_MILLIS)) {
                return;
            }
        }

        // Status is re-evaluated before any query. The query levels are then tried in order, app,
        // site, then single beacon, and each runs only if the previous one queued nothing.
        updateSyncStatus(beacon);

        if(requestSyncIfNeeded()) {
            return;
        }

        if(refreshSiteIfNeeded(beacon.getSiteID())) {
            return;
        }

        if(trySyncBeacon(beacon)) {
            return;
        }

        // Nothing was queued, so only the check time is stamped.
        if(state != null) {
            state.setLastCheckTime(new Date());
        }
    }

    /**
     * There are three triggers. A beacon that is neither synced nor unauthorized. A synced or
     * restored beacon older than the refresh interval that app-wide and site-wide caching do not
     * cover. A beacon unauthorized for more than one day.
     */
    public final boolean trySyncBeacon(BCBeaconInternal beacon) {
        long cacheRefreshInterval = ServiceLocator.getInstance().getConfig().getCacheRefreshTimeIntervalMillis();
        boolean isNotSynced = !beacon.isSyncedOrRestored() && beacon.getSyncStatus() != BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED;
        boolean isStale = beacon.isSyncedOrRestored() && !ServiceLocator.getInstance().getConfig().isCacheAllBeaconsForApp() &&
                (BleUtils.isNullOrBlank(beacon.getSiteID()) || !ServiceLocator.getInstance().getConfig().isCacheAllBeaconsForSite()) &&
                beacon.getSyncedAt() != null && System.currentTimeMillis() - beacon.getSyncedAt().getTime() > cacheRefreshInterval;
        boolean isExpired = beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED &&
                beacon.getSyncedAt() != null && System.currentTimeMillis() - beacon.getSyncedAt().getTime() > ONE_DAY_IN_MILLIS;
        boolean isNearbyEnabled = ServiceLocator.getInstance().getConfig().isDiscoverBeaconsNearby();

        // With nearby discovery off, an unsynced beacon cannot be looked up, so it is marked
        // unauthorized. That stamps syncedAt and starts the one-day hold in syncBeacon.
        if (isNotSynced && !isNearbyEnabled) {

            setSyncStatus(beacon, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
            return false;
        }

        String ibeaconKey      = beacon.getIBeaconKey();
        String bluetoothAddress= beacon.getBluetoothAddress();
        String eddystoneUid   = null;
        if(beacon.getEddystone() != null && !BleUtils.isNullOrBlank(beacon.getEddystone().getUid())) {
            eddystoneUid = beacon.getEddystone().getUid();
        }
        String serialNumber   = beacon.getSerialNumber();

        // Lookup key priority is address, iBeacon key, Eddystone uid, then serial. Only the
        // address and key branches return true. The uid and serial branches queue the query but go
        // on to return false, so syncBeacon also stamps the check time. Exceptions while queueing
        // are logged, and the branch still counts as queued.
        if (isNotSynced || isStale || isExpired) {
            if (isNearbyEnabled) {
                // find by bluetooth address
                if(!BleUtils.isNullOrBlank(bluetoothAddress)) {
                    try {
                        cacheSyncer.queueNearbyBeaconByAddress(bluetoothAddress);
                    } catch (Exception e) {
                        BCLog.Log.d(TAG, e.toString());
                    }
                    return true;

                // find by iBeacon key
                } else if(!BleUtils.isNullOrBlank(ibeaconKey)) {
                    try {
                        cacheSyncer.queueNearbyBeaconByIbeaconKey(ibeaconKey);
                    } catch (Exception e) {
                        BCLog.Log.d(TAG, e.toString());
                    }
                    return true;

                // find by eddystone uid
                } else if(!BleUtils.isNullOrBlank(eddystoneUid)) {
                    try {
                        cacheSyncer.queueNearbyBeaconByEddystoneUid(eddystoneUid);
                    } catch (Exception e) {
                        BCLog.Log.d(TAG, e.toString());
                    }

                    // find by serial number
                } else if(!BleUtils.isNullOrBlank(serialNumber)) {
                    try {
                        cacheSyncer.queueNearbyBeaconBySerialNumber(serialNumber);
                    } catch (Exception e) {
                        BCLog.Log.d(TAG, e.toString());
                    }
                }
            }
        }

        return false;
    }

    /**
     * Requires a non-blank site id and site-wide caching. An incremental refresh since the last
     * refresh time is tried before a full sync. With no site state, needsSiteRefresh is already
     * true, so the query goes out with updatedSince null.
     */
    public final boolean refreshSiteIfNeeded(String siteId) {
        if(BleUtils.isNullOrBlank(siteId)) {
            return false;
        }

        if (!ServiceLocator.getInstance().getConfig().isCacheAllBeaconsForSite()) {
            return false;
        }

        if (needsSiteRefresh(siteId)) {
            try {
                SyncTimestamps state = siteSyncStates.get(siteId);
                Date updatedSince   = state == null ? null : state.getLastRefreshTime();
                cacheSyncer.queueBeaconsInSite(siteId, updatedSince);
            } catch (Exception e) {
                BCLog.Log.d(TAG, e.toString());
            }
            return true;
        }

        if (needsFullSiteSync(siteId)) {
            try {
               cacheSyncer.queueBeaconsInSite(siteId, null);
            } catch (Exception e) {
                BCLog.Log.d(TAG, e.toString());
            }
            return true;
        }

        return false;
    }

    /**
     * The incremental refresh is checked before the full sync, so when both conditions hold, the
     * incremental query is the one queued.
     */
    public final boolean requestSyncIfNeeded() {

        if (!isBeaconSyncAllowed()) {
            return false;
        }

        if (shouldRefreshCache()) {
            BCLog.Log.d(TAG,"cache refresh for app...");
            cacheSyncer.queueBeaconsUpdatedSince(syncState.getLastRefreshTime());
            return true;
        }

        if (needsFullSync()) {
            BCLog.Log.d(TAG,"cache full sync for app...");
            cacheSyncer.queueBeaconsUpdatedSince(null);
            return true;
        }

        return false;
    }

    /**
     * Only beacons in the synced, access-synced or restored state are re-evaluated. Without
     * network access they fall back to NOT_SYNCED. The ownership role id then decides what happens
     * next.
     */
    public final void updateSyncStatus(BCBeaconInternal beacon) {
        boolean isSynced = beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED ||
                        beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED ||
                        beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED;

        if (isSynced) {
            BCNetworkAccess access = beacon.getNetworkAccess();

            if (access == null && beacon.getSyncStatus() != BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) {
                BCLog.Log.d(TAG, "updateBeacon(beacon, BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED)");
                setSyncStatus(beacon, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED);
                return;
            }

            if(access == null) {
                return;
            }

            int roleId = access.getOwnerShip().getId();

            switch (roleId) {
                // Role 3 expires three days after syncedAt and is otherwise left as it is.
                case 3:
                    if(beacon.getSyncedAt() != null && System.currentTimeMillis() - beacon.getSyncedAt().getTime() > THREE_DAYS_IN_MILLIS) {
                        setSyncStatus(beacon, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_EXPIRED);
                    }
                    return;

                case 2:

                    // Example: 3600 s gives 3,600,000 ms, and 0 falls back to 259,200,000 ms. The
                    // long literal makes the product long, so large second counts do not overflow.
                    long maxSecondsBeforeRevalidation = access.getMaxSecondsBeforeRevalidation() * 1000l;
                    if(maxSecondsBeforeRevalidation <= 0) {
                        maxSecondsBeforeRevalidation = THREE_DAYS_IN_MILLIS;
                    }

                    Date endsAt = access.getEndsAt();
                    // An access window that has already ended expires the beacon even if it was
                    // synced recently.
                    if(endsAt != null && System.currentTimeMillis() - endsAt.getTime() > 0) {
                        setSyncStatus(beacon, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_EXPIRED);

                    } else if(System.currentTimeMillis() - beacon.getSyncedAt().getTime() > maxSecondsBeforeRevalidation) {
                        setSyncStatus(beacon, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_EXPIRED);
                    }
                    return;

                // Role 0 continues below: never synced gives NOT_SYNCED, otherwise unauthorized.
                // Other roles are left unchanged.
                case 0:
                    break;

                default:
                    return;

            }

            if(beacon.getSyncedAt() == null) {
                if(beacon.getSyncStatus() != BCBeacon.BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED) {
                    setSyncStatus(beacon, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED);
                }

            } else if(beacon.getSyncStatus() != BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) {
                setSyncStatus(beacon, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
            }
        }
    }

    /**
     * syncedAt is stamped only for synced, access-synced and unauthorized. The store copy is
     * replaced only on a move into unauthorized from any other status, and only for a beacon with
     * a serial number.
     */
    public final void setSyncStatus(BCBeaconInternal beacon, BCBeacon.BCSyncStatus status) {
        if (beacon == null) return;

        boolean changed = beacon.getSyncStatus() != BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED &&
                                status == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED;

        beacon.setSyncStatus(status);
        if (status == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED || status == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED ||
                status == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) {
            beacon.setSyncedAt(new Date());
        }

        if (changed && beacon.getSerialNumber() != null && getCacheStore() != null) {
            getCacheStore().replaceBeacon(beacon, beacon.getCacheIdentifier());
        }
    }

    /**
     * Without updateExisting, an already cached beacon takes the given beacon's properties only
     * when the incoming status is SYNCED.
     */
    public final BCInternalDefinitions.BCCachingStatus cacheBeacon(BCBeaconInternal beacon) {
        return cacheBeaconOptionally(beacon, false);
    }

    /**
     * Inserts a beacon into the cached beacons and the iBeacon key, Bluetooth address, Eddystone uid and
     * serial number indexes if it wasn't already cached.
     * @param beacon to be cached
     * @param updateExisting whether an already cached beacon takes the given beacon's API properties
     * @return BCCachingStatus describing the result of the operation (enum BCCachingStatus)
     */
    public final BCInternalDefinitions.BCCachingStatus cacheBeaconOptionally(BCBeaconInternal beacon, boolean updateExisting) {
        // don't attempt to cache if we don't have the necessary properties to index the beacon
        BCInternalDefinitions.BCCachingStatus result = BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SKIPPED;
        // Nothing is cached while discovery is off.
        if (!isDiscovering()) {
            return result;
        }
        // A peripheral address alone is not enough to index a beacon.
        if (beacon == null || (BleUtils.isNullOrBlank(beacon.getIBeaconKey()) && BleUtils.isNullOrBlank(beacon.getBluetoothAddress())
                && (beacon.getEddystone() == null || (BleUtils.isNullOrBlank(beacon.getEddystone().getUid())
                && BleUtils.isNullOrBlank(beacon.getEddystone().getURL())))
                && BleUtils.isNullOrBlank(beacon.getSerialNumber()))) {
            return result;
        }

        // beacon, if already cached
        BCBeaconInternal cachedBeacon = findCachedBeacon(beacon);

        // cache the beacon if it is not already there
        if (cachedBeacon == null) {
            // The given object itself becomes the cached instance. Its id is a random UUID
            // upper-cased with Locale.US, so the id does not depend on the device locale.
            beacon.setCacheIdentifier(UUID.randomUUID().toString().toUpperCase(Locale.US));
            cachedBeacons.put(beacon.getCacheIdentifier(), beacon);
            beacon.setCachedAt(new Date());

            cachedBeacon = beacon;
            result = (beacon.getSyncStatus()== BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED) ?
                    BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED : BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED;

            // we have a synced beacon from the service, but also need to index it
        } else if (updateExisting || beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
            BCLog.Log.d(TAG,"synced beacon");
            cachedBeacon.copyApiPropertiesFromBeacon(beacon);
            result = beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED ?
                    BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SYNCED : BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED;
        }

        String cacheIdentifier = cachedBeacon.getCacheIdentifier();

        // Removes the incoming serial from the index and points the cached beacon's serial at this
        // cache id, so the serial resolves here afterwards.
        if(!BleUtils.isNullOrBlank(beacon.getSerialNumber())) {
            serialNumberIndex.remove(beacon.getSerialNumber());
        }

        if(!BleUtils.isNullOrBlank(cachedBeacon.getSerialNumber())) {
            serialNumberIndex.put(cachedBeacon.getSerialNumber(), cacheIdentifier);
        }

        // The cached instance takes the incoming status. This may stamp syncedAt and may persist a
        // move into unauthorized.
        setSyncStatus(cachedBeacon, beacon.getSyncStatus());

        // we have successfully cached or updated our beacon
        if (result != BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SKIPPED && !BleUtils.isNullOrBlank(cacheIdentifier)) {

            // Every identifier of the cached beacon is indexed again; existing entries for the
            // same identifier are overwritten.
            if (!BleUtils.isNullOrBlank(cachedBeacon.getBluetoothAddress())) {
                bluetoothAddressIndex.put(cachedBeacon.getBluetoothAddress(), cacheIdentifier);
                BCLog.Log.d(TAG,"cached beacon for bluetooth address");
            }

            if (!BleUtils.isNullOrBlank(cachedBeacon.getIBeaconKey())) {
                iBeaconKeyIndex.put(cachedBeacon.getIBeaconKey(), cacheIdentifier);
                BCLog.Log.d(TAG,"cached beacon for IBeacon key");
            }

            if (cachedBeacon.getEddystone() != null && !BleUtils.isNullOrBlank(cachedBeacon.getEddystone().getUid())) {
                eddystoneUidIndex.put(cachedBeacon.getEddystone().getUid(), cacheIdentifier);
                BCLog.Log.d(TAG,"cached beacon for eddystone uid key");
            }

            if (!BleUtils.isNullOrBlank(cachedBeacon.getSerialNumber())) {
                serialNumberIndex.put(cachedBeacon.getSerialNumber(), cacheIdentifier);
                BCLog.Log.d(TAG,"cached beacon for Serial Number");
            }

            // The store copy is replaced only when server-synced data came in.
            if ((result == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SYNCED ||
                    result == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) && getCacheStore() != null) {
                getCacheStore().replaceBeacon(cachedBeacon, cacheIdentifier);
            }

            // onBeaconsEntered receives the incoming object and onBeaconsChanged the cached one.
            // CACHED_AND_SYNCED fires both events.
            for (BeaconListener listener : listeners.values()) {
                if (result == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED ||
                        result == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {

                    listener.onBeaconsEntered(Arrays.asList(beacon));
                }

                if (result == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SYNCED ||
                        result == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {

                    listener.onBeaconsChanged(Arrays.asList(cachedBeacon));
                }
            }
        }
        return result;
    }

    /**
     * Each identifier present on the passed beacon removes its own index entry and the cached
     * beacon that entry pointed to. Nothing is removed from the store.
     */
    public final void removeFromCache(BCBeaconInternal beacon) {
        if(beacon == null) return;

        String key = beacon.getIBeaconKey();
        if(!BleUtils.isNullOrBlank(key)) {
            String cacheId = iBeaconKeyIndex.get(key);
            if(cacheId != null) {
                iBeaconKeyIndex.remove(key);
                cachedBeacons.remove(cacheId);
            }
        }

        key = beacon.getBluetoothAddress();
        if(!BleUtils.isNullOrBlank(key)) {
            String cacheId = bluetoothAddressIndex.get(key);
            if(cacheId != null) {
                bluetoothAddressIndex.remove(key);
                cachedBeacons.remove(cacheId);
            }
        }

        if(beacon.getEddystone() != null && !BleUtils.isNullOrBlank(beacon.getEddystone().getUid())) {
            key = beacon.getEddystone().getUid();
            String cacheId = eddystoneUidIndex.get(key);
            if(cacheId != null) {
                eddystoneUidIndex.remove(key);
                cachedBeacons.remove(cacheId);
            }
        }

        key = beacon.getPeripheralIdentifier();
        if(!BleUtils.isNullOrBlank(key)) {
            String cacheId = peripheralIdIndex.get(key);
            if (cacheId != null) {
                peripheralIdIndex.remove(key);
                cachedBeacons.remove(cacheId);
            }
        }

        key = beacon.getSerialNumber();
        if(!BleUtils.isNullOrBlank(key)) {
            String cacheId = serialNumberIndex.get(key);
            if(cacheId != null) {
                serialNumberIndex.remove(key);
                cachedBeacons.remove(cacheId);
            }
        }
    }

    /**
     * In-memory only; a null or empty list does nothing.
     */
    public final void evictBeacons(List<BCBeaconInternal> beacons) {
        if (beacons != null && beacons.size() > 0) {
            for (BCBeaconInternal b : beacons) {
                removeFromCache(b);
            }
        }
    }

    public final void startMonitoringRegions(List<BCBeaconRegion> regions) {
        if (regions != null && regions.size() > 0) {
            for (BCBeaconRegion region : regions) {
                startMonitoringRegion(region);
            }
        }
    }

    /**
     * The region must not be null. Entries are keyed by identifier, so a region with the same
     * identifier replaces the earlier one. The identifier goes to the log as a one-element varargs
     * array.
     */
    public final void startMonitoringRegion(BCBeaconRegion region) {
        monitoredRegions.put(region.getIdentifier(), region);
        Object[] strings = new Object[1];
        strings[0] = region.getIdentifier();
        BCLog.Log.d(TAG,"STARTED MONITORING beacon region with identifier %s", strings);
    }

    public final void stopMonitoringRegion(BCBeaconRegion region) {
        monitoredRegions.remove(region.getIdentifier());
        Object[] strings = new Object[1];
        strings[0] = region.getIdentifier();
        BCLog.Log.d(TAG,"STOPPED MONITORING beacon region with identifier %s", strings);
    }

    /**
     * Regions missing from the new list are collected first and removed after the loop. Nothing
     * happens when no regions are monitored.
     */
    public final void stopMonitoringMissingRegions(List<BCBeaconRegion> regions) {
        if(monitoredRegions != null && monitoredRegions.size() != 0) {
            List<BCBeaconRegion> pendingRemoved = new ArrayList<>();

            for(BCBeaconRegion r : monitoredRegions.values()) {
                List<BCBeaconRegion> list = BeaconListUtils.filterByIdentifier(regions, r.getIdentifier());

                if(list.size() == 0) {
                    pendingRemoved.add(r);
                }
            }

            if(pendingRemoved.size() > 0) {
                for(BCBeaconRegion r : pendingRemoved) {
                    stopMonitoringRegion(r);
                }
            }
        }
    }

    /**
     * beaconId is used as a Bluetooth address for the object lookup. Success reports code 0
     * "finished", failure passes the service error on, and an exception while starting reports -1
     * with its message. callback must not be null, because every outcome calls it.
     * onOperationResult is ignored.
     */
    public void resetBeacon(String beaconId, BCBeaconCommandCallback callback) {

        try {
            GetObjectsOperation.forBluetoothAddress(beaconId).execute(new OperationCallback() {
                @Override
                public void onOperationResult(BCOperation operation, Bundle result) {}

                @Override
                public void onOperationSuccess(BCOperation operation, Bundle result) {
                    callback.onDidComplete(new BCError(0, "finished"));
                }

                @Override
                public void onOperationFailed(BCOperation operation, BCError error) {
                    callback.onDidComplete(error);
                }
            });
        }catch (Exception e) {
            e.printStackTrace();
            callback.onDidComplete(new BCError(-1, e.getMessage()));
        }
    }

    /**
     * Skipped while a command is running, and within three minutes (180,000 ms) of the last push.
     * A candidate needs a cached copy whose status is set and is neither unauthorized nor expired,
     * and an RSSI above -80: -85 is skipped, -70 is considered. The first candidate with a pending
     * crowd-sourced version gets applySettings without a callback, and the loop stops, so each
     * call pushes at most once.
     */
    public final void triggerCrowdSourceUpdate(List<BCBeaconInternal> crowdSourceBeacons) {

        if(commandQueue.hasCurrentCommand()) {
            return;
        }

        Date now = new Date();
        if(lastCrowdSourceAt != null && now.getTime() - lastCrowdSourceAt.getTime() < THREE_MINUTES_IN_MILLIS) {
            return;
        }

        for(BCBeaconInternal beacon : crowdSourceBeacons) {
            BCBeaconInternal localBeacon = findCachedBeacon(beacon);
            if(localBeacon == null || localBeacon.getSyncStatus() == null) {
                continue;
            }

            if(localBeacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED ||
                    localBeacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_EXPIRED ||
                    beacon.getRSSI() == null || beacon.getRSSI() <= -80 ) {
                continue;
            }

            if(localBeacon.shouldUpdateVersionCrowdSourced(true)) {

                applySettings(beacon, null);
                lastCrowdSourceAt = now;
                Object[] strings = new Object[2];
                strings[0] = localBeacon.getSerialNumber();
                strings[1] = localBeacon.getPendingVersion();
                BCLog.Log.d(TAG, "crowd_source_update:%s, ver:%s", strings);
                break;
            }
        }
    }

    /**
     * Partition beacons into several lists according to status.
     * Index 1 holds beacons with role 1, index 2 those with role 3, index 3 newborn beacons,
     * 4 iBeacons, 5 Eddystones, 6 ValteNor beacons, 7 beacons with identifier data and
     * 8 beacons with measurements; index 0 holds every beacon of the lists 4 to 7 and those with role 2.
     * @return the partitioned lists.
     */
    public final List<List<BCBeaconInternal>> partitionBeacons(List<? extends BCBeacon> rawList) {
        // Nine lists are always returned, empty or not, so callers can index 0 to 8 directly.
        List<List<BCBeaconInternal>> partitionedBeacons = new ArrayList<>();

        boolean isUseApi = ServiceLocator.getInstance().getConfig().isUseApi();
        for (int i = 0; i < 9; i++) {
            partitionedBeacons.add(new ArrayList<BCBeaconInternal>());
        }

        for (BCBeacon b : rawList) {
            BCBeaconInternal beacon = (BCBeaconInternal)b;
            BCNetworkAccess access = beacon.getNetworkAccess();
            boolean isSyncedOrRestored = beacon.isSyncedOrRestored();

            // When the API is in use, beacons that are not synced or restored are left out of
            // every list.
            if(isUseApi && !isSyncedOrRestored) {
                continue;
            }

            // Beacons of this type always go to list 6 and list 0, and to list 8 when they report
            // measurement types.
            if (beacon.isValteNor()) {
                if (!partitionedBeacons.get(6).contains(beacon)) {
                    partitionedBeacons.get(6).add(beacon);
                }

                if (!partitionedBeacons.get(0).contains(beacon)) {
                    partitionedBeacons.get(0).add(beacon);
                }

                if (beacon.getAvailableMeasurementTypes().size() > 0) {
                    if (!partitionedBeacons.get(8).contains(beacon)) {
                        partitionedBeacons.get(8).add(beacon);
                    }
                }
            }

            // Permitted roles are read only for synced or restored beacons. Role 2 only adds to
            // list 0, role 1 goes to list 1 and role 3 to list 2.
            if (isSyncedOrRestored && access != null && access.getPermittedRoles() != null) {
                BCNetworkAccessRole permittedRoles[] = access.getPermittedRoles();
                for (BCNetworkAccessRole role : permittedRoles) {

                    if (role.getId() == 2) {

                      if (!partitionedBeacons.get(0).contains(beacon)) {
                            partitionedBeacons.get(0).add(beacon);
                        }

                    } else if (role.getId() == 1) {
                        partitionedBeacons.get(1).add(beacon);

                    } else if (role.getId() == 3) {
                        partitionedBeacons.get(2).add(beacon);
                    }
                }
            }

            // The contains checks keep a beacon in list 0, 3, 6 or 8 only once, even when several
            // checks add it.
            if (beacon.isNewBorn() && !partitionedBeacons.get(3).contains(beacon)) {
                partitionedBeacons.get(3).add(beacon);
            }

            if (beacon.isIBeacon()) {
                partitionedBeacons.get(4).add(beacon);

                if (!partitionedBeacons.get(0).contains(beacon)) {
                    partitionedBeacons.get(0).add(beacon);
                }
            }

            if (beacon.isEddystone()) {
                partitionedBeacons.get(5).add(beacon);

                if (!partitionedBeacons.get(0).contains(beacon)) {
                    partitionedBeacons.get(0).add(beacon);
                }

                // Eddystone beacons with measurement types also go to list 8, next to those added
                // in list 6's branch.
                if (beacon.getAvailableMeasurementTypes().size() > 0) {
                    if (!partitionedBeacons.get(8).contains(beacon)) {
                        partitionedBeacons.get(8).add(beacon);
                    }
                }
            }

            if(!BleUtils.isNullOrBlank(beacon.getIdentifierData())) {
                partitionedBeacons.get(7).add(beacon);

                if (!partitionedBeacons.get(0).contains(beacon)) {
                    partitionedBeacons.get(0).add(beacon);
                }
            }
        }

        return partitionedBeacons;
    }
}
