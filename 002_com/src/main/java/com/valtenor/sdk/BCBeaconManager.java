/*
 * Keeps an in-memory cache of beacons keyed by composite key, with a second index from Bluetooth
 * address to composite key, and reports cache changes to the site manager handler as Android
 * messages. Ranged beacons arrive as message 13 on beaconManagerHandler, which the constructor
 * registers with the shared location manager client. Unknown ranged beacons are cached and start a
 * download of nearby beacons, while known ones get fresh ranging values. Downloaded beacon lists
 * enter through cacheBeaconsFromArray, which reports new and newly synced beacons in one message
 * each. A local broadcast for a cached site starts a download of that site's beacons when none of
 * them are cached yet.
 */
package com.valtenor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class BCBeaconManager {

    /**
     * Target of every cache notification: 17 for newly cached beacons, 22 for beacons that became
     * synced, and 13 for refreshed ranging values. It must be set through setSiteManagerHandler
     * before any of these is sent, since sendToTarget needs a target handler.
     */
    private Handler siteManagerHandler;
    /**
     * Beacons keyed by composite key. The first instance stored for a key stays the cached object;
     * later data is only copied into it or updates its ranging values.
     */
    private Map<String, BCBeacon> cachedBeacons;
    /**
     * Maps a Bluetooth address to the composite key of the first beacon seen with it. Later
     * beacons with the same address never replace the entry.
     */
    private Map<String, String> compositeKeysByBluetoothAddress;
    private BCLocationManagerClient locationManagerClient;

    /**
     * Outcome of cacheBeacon: SKIPPED for null, keyless or unchanged beacons, CACHED for a new
     * key, and SYNCED when synced API data was copied into an unsynced cached beacon.
     */
    public enum BCBeaconCachingStatus {
        BC_BEACON_CACHING_STATUS_SKIPPED,
        BC_BEACON_CACHING_STATUS_CACHED,
        BC_BEACON_CACHING_STATUS_SYNCED
    }

    public BCBeaconManager() {
        // Site message handler; the instance is not kept
        new BCHandler<BCBeaconManager>(this) {
            @Override
            public void handleMessage(Message message) {
                BCBeaconManager ref = mReference.get();
                if (ref != null) {
                    Bundle data = message.getData();
                    switch (message.what) {
                        case 15: {
                            data.getParcelable("ValteNorSDK_SITE");
                            break;
                        }
                    }
                }
            }
        };

        this.cachedBeacons = new ConcurrentHashMap<>();
        this.compositeKeysByBluetoothAddress = new ConcurrentHashMap<>();

        this.locationManagerClient = BCInstanceProvider.getInstance().getSharedLocationManagerClient();
        // beaconManagerHandler and cacheSiteReceiver are field initializers, which Java runs
        // before this constructor body, so both are already set when handed over here.
        this.locationManagerClient.setBeaconManagerHandler(this.beaconManagerHandler);

        BCInstanceProvider.getInstance().getSharedDownloadOperationManager();

        Context appContext = (Context) BCInstanceProvider.getInstance().getSharedConfigurator().getWeakApplicationContext().get();
        // Without a live application context the site broadcast receiver is not registered, so
        // cached sites then never trigger beacon downloads from here.
        if (appContext != null) {
            LocalBroadcastManager localBroadcastManager
                    = LocalBroadcastManager.getInstance(appContext);
            localBroadcastManager.registerReceiver(this.cacheSiteReceiver,
                    new IntentFilter("com.valtenor.sdk.ACTION_DID_CACHE_SITE"));
        }
    }

    public void setSiteManagerHandler(Handler value) {
        this.siteManagerHandler = value;
    }

    /**
     * Caches each beacon in order, then sends at most two messages: one listing the newly cached
     * beacons and one listing the cached instances that just received synced data. A null or empty
     * list sends nothing. For example, a batch with one new key, one key cached unsynced that now
     * arrives synced, and one already synced key yields two messages with one beacon each.
     */
    public void cacheBeaconsFromArray(List<BCBeacon> beacons) {
        if (beacons == null || beacons.size() <= 0) {
            return;
        }

        List<BCBeacon> cachedBeacons = new ArrayList<BCBeacon>();
        List<BCBeacon> syncedBeacons = new ArrayList<BCBeacon>();

        for (BCBeacon beacon : beacons) {
            // cacheBeacon posts nothing; the changes are reported below, once per batch.
            BCBeaconCachingStatus result = cacheBeacon(beacon);

            if (result == BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_CACHED) {
                cachedBeacons.add(beacon);
            } else if (result == BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_SYNCED) {
                // The cached instance is reported, not the incoming one, because the synced
                // properties were copied into it.
                syncedBeacons.add(getCachedBeaconWithCompositeKey(beacon.getCompositeKey()));
            }
        }

        if (cachedBeacons.size() > 0) {
            Bundle data = new Bundle();
            // The cast holds because both lists were created as ArrayList.
            data.putParcelableArrayList("ValteNorSDK_BEACONS", (ArrayList<BCBeacon>) cachedBeacons);
            Message callbackMessage = Message.obtain(this.siteManagerHandler, 17);
            callbackMessage.setData(data);
            callbackMessage.sendToTarget();
        }

        if (syncedBeacons.size() > 0) {
            Bundle data = new Bundle();
            data.putParcelableArrayList("ValteNorSDK_BEACONS", (ArrayList<BCBeacon>) syncedBeacons);
            Message callbackMessage = Message.obtain(this.siteManagerHandler, 22);
            callbackMessage.setData(data);
            callbackMessage.sendToTarget();
        }
    }

    /**
     * Snapshot of the cache at call time; beacons cached later do not appear in the returned list.
     */
    public ImmutableList<BCBeacon> getAllCachedBeacons() {
        return ImmutableList.<BCBeacon>builder().addAll(this.cachedBeacons.values()).build();
    }

    /**
     * Resolves through the address index and returns null for an unknown address. The address must
     * not be null, because ConcurrentHashMap rejects null keys.
     */
    public BCBeacon getCachedBeaconForBluetoothAddress(String bluetoothAddress) {
        String compositeKey = this.compositeKeysByBluetoothAddress.get(bluetoothAddress);
        BCBeacon beacon = null;

        if (!Strings.isNullOrEmpty(compositeKey)) {
            beacon = this.cachedBeacons.get(compositeKey);
        }

        return beacon;
    }

    /**
     * Returns null for a null or empty key, so callers can pass a beacon's key without checking it
     * first.
     */
    public BCBeacon getCachedBeaconWithCompositeKey(String compositeKey) {
        BCBeacon beacon = null;

        if (!Strings.isNullOrEmpty(compositeKey)) {
            beacon = this.cachedBeacons.get(compositeKey);
        }

        return beacon;
    }

    /**
     * Builds the key from the UUID, major and minor with BCBeacon's static helper and looks it up.
     * Returns null when that key is empty or not cached.
     */
    public BCBeacon getCachedBeaconForProximityUUIDString(
            String proximityUUIDString, int major, int minor
    ) {
        String compositeKey = BCBeacon.getCompositeKeyForProximityUUIDString(
                proximityUUIDString, major, minor
        );
        BCBeacon beacon = null;

        if (!Strings.isNullOrEmpty(compositeKey)) {
            beacon = this.cachedBeacons.get(compositeKey);
        }

        return beacon;
    }

    /**
     * Stores a new beacon, or merges synced API data into an unsynced cached one, and returns
     * which of these happened. A cached beacon that is already synced, or an incoming one that is
     * not synced, is left unchanged and yields SKIPPED. The address index is still updated for
     * skipped beacons; only null or keyless beacons bypass it.
     */
    private BCBeaconCachingStatus cacheBeacon(BCBeacon beacon) {
        BCBeaconCachingStatus result = BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_SKIPPED;

        if (beacon == null || Strings.isNullOrEmpty(beacon.getCompositeKey())) {
            return result;
        }

        // Cache beacon if not already cached
        BCBeacon cachedBeacon = this.cachedBeacons.get(beacon.getCompositeKey());
        if (cachedBeacon == null) {
            this.cachedBeacons.put(beacon.getCompositeKey(), beacon);
            cachedBeacon = beacon;
            // The timestamp is set only when a key is first cached, so merges keep the original
            // cache time.
            cachedBeacon.setCachedAt(new Date());
            result = BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_CACHED;
        } else if (!cachedBeacon.isSynced() && beacon.isSynced()) {
            // Update existing beacon with the synced API properties
            cachedBeacon.copyApiPropertiesFromBeacon(beacon);
            result = BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_SYNCED;
        }

        // index beacon for bluetooth address
        if (!Strings.isNullOrEmpty(beacon.getBluetoothAddress())) {
            String beaconCompositeKey = this.compositeKeysByBluetoothAddress.get(beacon.getBluetoothAddress());
            if (Strings.isNullOrEmpty(beaconCompositeKey)) {
                this.compositeKeysByBluetoothAddress.put(beacon.getBluetoothAddress(), beacon.getCompositeKey());
            }
        }

        return result;
    }

    // BroadcastReceiver that listens for intents to cache sites
    // and then downloads the beacons that belong to a site as soon
    // as it is cached, unless beacons of that site are already cached.
    private BroadcastReceiver cacheSiteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BCSite site = intent.getParcelableExtra("ValteNorSDK_SITE");
            // Intents without a site are ignored.
            if (site == null) {
                return;
            }

            ImmutableList<BCBeacon> cachedBeacons = getAllCachedBeacons();
            ImmutableList<BCBeacon> cachedBeaconsForSite = FilterAndSortUtils.filteredArrayUsingSiteID(cachedBeacons, site.getSiteID());
            // A null result and an empty result both count as no beacons for the site. A single
            // cached beacon with that site ID is enough to suppress the download.
            if (cachedBeaconsForSite == null || cachedBeaconsForSite.size() <= 0) {
                BCInstanceProvider.getInstance().getSharedDownloadOperationManager()
                        .cacheBeaconsInSiteWithSiteID(site.getSiteID());
            }
        }
    };

    // Receive Beacon Manager Handler Callbacks
    private final BCHandler<BCBeaconManager> beaconManagerHandler
            = new BCHandler<BCBeaconManager>(this) {
        @Override
        public void handleMessage(Message message) {
            BCBeaconManager ref = mReference.get();
            // If the manager has already been released, the message is dropped.
            if (ref != null) {
                Bundle data = message.getData();
                switch (message.what) {

                    // Message 13 carries ranged beacons under "ValteNorSDK_BEACONS".
                    case 13: {
                        // The list must be present: addAll of a null list throws, and
                        // ImmutableList also rejects null elements.
                        ArrayList<BCBeacon> beaconsArrayList = data.getParcelableArrayList("ValteNorSDK_BEACONS");

                        ImmutableList<BCBeacon> beacons
                                = ImmutableList.<BCBeacon>builder().addAll(beaconsArrayList).build();
                        List<BCBeacon> beaconsToUpdateForDelegate = new ArrayList<BCBeacon>();
                        List<BCBeacon> beaconsToCacheForDelegate = new ArrayList<BCBeacon>();

                        for (BCBeacon beacon : beacons) {
                            BCBeacon cachedBeacon = ref.getCachedBeaconWithCompositeKey(beacon.getCompositeKey());
                            // A beacon with an empty composite key finds no cached entry here and
                            // is then skipped by cacheBeacon, so it is neither reported nor
                            // downloaded.
                            if (cachedBeacon == null) {
                                // A separate BCBeacon built from the ranged one is cached, so the
                                // ranged instance itself is never placed in the cache.
                                BCBeacon beaconCopy = new BCBeacon(beacon);
                                BCBeaconCachingStatus status = cacheBeacon(beaconCopy);
                                if (status == BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_CACHED) {
                                    beaconsToCacheForDelegate.add(beaconCopy);
                                    BCInstanceProvider.getInstance().getSharedDownloadOperationManager()
                                            .cacheBeaconsNearbyBeaconWithCompositeKey(beaconCopy.getCompositeKey());
                                }
                            } else {
                                // Only ranging values are refreshed on the cached instance; the
                                // rest of its data is kept.
                                cachedBeacon.setAccuracy(beacon.getAccuracy());
                                cachedBeacon.setProximity(beacon.getProximity());
                                cachedBeacon.setRSSI(beacon.getRSSI());

                                // Synced beacons are reported as updates. Unsynced ones request a
                                // nearby download again on every ranging pass for as long as they
                                // stay unsynced.
                                if (cachedBeacon.isSynced()) {
                                    beaconsToUpdateForDelegate.add(cachedBeacon);
                                } else {
                                    BCInstanceProvider.getInstance().getSharedDownloadOperationManager()
                                            .cacheBeaconsNearbyBeaconWithCompositeKey(cachedBeacon.getCompositeKey());
                                }
                            }
                        }

                        // Notify Delegates
                        if (beaconsToCacheForDelegate.size() > 0) {
                            Bundle cacheBeaconNotificationData = new Bundle();
                            cacheBeaconNotificationData.putParcelableArrayList("ValteNorSDK_BEACONS", (ArrayList<BCBeacon>) beaconsToCacheForDelegate);
                            // Newly ranged beacons use 17, the same number as
                            // cacheBeaconsFromArray, so the site manager handles both sources
                            // alike.
                            Message callbackMessage = Message.obtain(ref.siteManagerHandler, 17);
                            callbackMessage.setData(cacheBeaconNotificationData);
                            callbackMessage.sendToTarget();
                        }

                        if (beaconsToUpdateForDelegate.size() > 0) {
                            Bundle updateBeaconNotificationData = new Bundle();
                            updateBeaconNotificationData.putParcelableArrayList("ValteNorSDK_BEACONS", (ArrayList<BCBeacon>) beaconsToUpdateForDelegate);
                            // Updates reuse 13, the number of the incoming ranging message, but
                            // are sent to the site manager handler.
                            Message callbackMessage = Message.obtain(ref.siteManagerHandler, 13);
                            callbackMessage.setData(updateBeaconNotificationData);
                            callbackMessage.sendToTarget();
                        }

                        break;
                    }

                }
            }
        }
    };
}
