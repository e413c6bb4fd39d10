/*
 * Keeps an in-memory cache of sites keyed by site ID, plus one activity monitor per site, and
 * turns beacon messages into site entry, ranging and exit notifications. Beacon-manager messages
 * arrive in beaconHandler. Discovery codes create placeholder sites and ask the download manager
 * to fetch them. Ranging code 13 groups beacons by site, marks synced sites as entered and
 * forwards the groups. Region messages from the location client start or stop a watcher thread,
 * which exits sites whose beacons have not been ranged within a timeout. Results go out as Message
 * codes to the micro-location and visit-tracker handlers, which are supplied through the two
 * setters.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class BCSiteManager {

    private static final String TAG = "BCSiteManager";

    /**
     * This is the foreground exit timeout; in the background the watcher adds 30000 ms. A site is
     * therefore exited after more than 5 s, or more than 35 s, without ranged beacons.
     */
    public final static long BC_EXIT_SITE_NOT_RANGING_BEACONS_AFTER_MILLISECONDS = 5000;


    /**
     * These maps are concurrent because the watcher thread iterates them while handler code reads
     * and inserts entries.
     */
    private Map<String, BCSite> cachedSites;
    /**
     * Holds one monitor per site ID, created lazily by getSiteActivityMonitor the first time a
     * site is entered, exited or watched.
     */
    private Map<String, BCSiteActivityMonitor> siteMonitors;
    private BCBeaconManager beaconManager;
    private BCLocationManagerClient locationManagerClient;
    private Handler microLocationManagerHandler;
    private Handler beaconVisitTrackerHandler;
    /**
     * Being static, this single watcher thread is shared by every instance. It is set back to null
     * when region code 11 interrupts it.
     */
    private static Thread siteWatcherThread = null;


    public enum BCSiteCachingStatus {
        BC_SITE_CACHING_STATUS_UNKNOWN,
        BC_SITE_CACHING_STATUS_CACHED,
        BC_SITE_CACHING_STATUS_SYNCED;
    }

    /**
     * The watcher thread reads this loop flag. The volatile field and the synchronized accessors
     * make a stop issued from the handler visible to that thread.
     */
    private volatile boolean _running = false;

    private synchronized boolean isRunning() {
        return _running;
    }

    private synchronized void setRunning(boolean running) {
        this._running = running;
    }

    /**
     * Field initializers run before this body, so both handler fields are non-null here even
     * though they are declared further down. Registering them means messages can arrive as soon as
     * construction ends.
     */
    public BCSiteManager() {
        cachedSites = new ConcurrentHashMap<>();
        siteMonitors = new ConcurrentHashMap<>();

        beaconManager = BCInstanceProvider.getInstance().getSharedBeaconManager();
        beaconManager.setSiteManagerHandler(beaconHandler);

        locationManagerClient = BCInstanceProvider.getInstance().getSharedLocationManagerClient();
        locationManagerClient.setSiteManagerHandler(beaconRegionHandler);
    }

    public void setMicroLocationManagerHandler(Handler microLocationManagerHandler) {
        this.microLocationManagerHandler = microLocationManagerHandler;
    }

    public void setBeaconVisitTrackerHandler(Handler beaconVisitTrackerHandler) {
        this.beaconVisitTrackerHandler = beaconVisitTrackerHandler;
    }


    /**
     * Combines the sites within distanceFilter of the current location with the synced sites that
     * the monitors say the device is inside, then sorts them by location. Example: with no
     * location fix, the distance step is skipped and only inside, synced sites are returned.
     */
    public ImmutableSet<BCSite> getNearbySitesUsingDistanceFilter(double distanceFilter) {

        Location location = locationManagerClient.getLocation();
        ImmutableList<BCSite> allCachedSites = getAllCachedSites();
        ImmutableList.Builder<BCSite> locallyNearbySitesAccumulator = ImmutableList.builder();

        if (location != null && allCachedSites.size() > 0) {
            ImmutableList<BCSite> nearbySites = FilterAndSortUtils.filteredArrayUsingLocation(allCachedSites, location, distanceFilter);
            if (nearbySites.size() > 0) {
                locallyNearbySitesAccumulator.addAll(nearbySites);
            }
        }

        Iterator monitor = siteMonitors.values().iterator();
        while (monitor.hasNext()) {
            BCSiteActivityMonitor siteActivityMonitor = (BCSiteActivityMonitor) monitor.next();

            if (siteActivityMonitor.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                BCSite cachedSite = getCachedSiteWithSiteID(siteActivityMonitor.getSiteID());
                // Checking the builder's current contents skips a site that the distance step
                // already found, so it is not added twice.
                if (cachedSite != null && cachedSite.isSynced() && !locallyNearbySitesAccumulator.build().contains(cachedSite)) {
                    locallyNearbySitesAccumulator.add(cachedSite);
                }
            }
        }

        ImmutableList<BCSite> locallyNearbySites = FilterAndSortUtils.sortedArrayUsingLocation(locallyNearbySitesAccumulator.build(), location, true);
        // Building a set drops duplicates by BCSite.equals, and ImmutableSet keeps the sorted
        // insertion order.
        return ImmutableSet.<BCSite>builder().addAll(locallyNearbySites).build();
    }


    /**
     * Returns cached sites in the order of siteIDs and skips IDs that are not cached. An empty
     * input returns at once.
     */
    public ImmutableList<BCSite> getCachedSitesWithSiteIDs(List<String> siteIDs) {
        if (siteIDs.size() == 0) {
            return ImmutableList.of();
        }
        ImmutableList.Builder<BCSite> accumulator = ImmutableList.builder();
        for (String siteID : siteIDs) {
            BCSite site = getCachedSiteWithSiteID(siteID);
            if (site != null) {
                accumulator.add(site);
            }
        }
        return accumulator.build();
    }

    public synchronized void removeCachedSite(BCSite cachedSite) {
        if (cachedSites.containsKey(cachedSite.getSiteID())) {
            cachedSites.remove(cachedSite.getSiteID());
        }
    }

    public void cacheCategoriesInSiteWithSiteID(String siteID, List<BCCategory> categories) {
        BCSite cachedSite = getCachedSiteWithSiteID(siteID);
        if (cachedSite != null) {
            cachedSite.setCachedCategories(categories.toArray(new BCCategory[0]));
            cachedSite.setCachedCategoriesAt(new Date());
        }
    }


    /**
     * Gives the beacons to the shared beacon manager before looking up the site, so the beacons
     * are cached even when the site is not. A null list counts as zero beacons for the site.
     */
    public void cacheBeaconsInSiteWithSiteID(String siteID, List<BCBeacon> beacons) {
        BCBeaconManager beaconManager = BCInstanceProvider.getInstance().getSharedBeaconManager();
        beaconManager.cacheBeaconsFromArray(beacons);

        BCSite cachedSite = getCachedSiteWithSiteID(siteID);
        if (cachedSite != null) {
            cachedSite.setNumberOfBeaconsCached(beacons != null ? beacons.size() : 0);
            cachedSite.setCachedCategoriesAt(new Date());
        }
    }

    public ImmutableList<BCSite> getAllCachedSites() {
        ImmutableList<BCSite> cachedSites = (new ImmutableList.Builder<BCSite>()).addAll(this.cachedSites.values()).build();
        return cachedSites;
    }

    /**
     * Null or empty IDs return null without touching the map; ConcurrentHashMap would reject a
     * null key.
     */
    public synchronized BCSite getCachedSiteWithSiteID(String siteID) {
        if (!Strings.isNullOrEmpty(siteID)) {
            return cachedSites.get(siteID);
        }
        return null;
    }

    /**
     * Drops IDs that are not cached. A null or empty input gives an empty set.
     */
    public synchronized ImmutableSet<BCSite> getCachedSitesForSiteIDs(ImmutableSet<String> siteIDs) {
        if (siteIDs != null && siteIDs.size() > 0) {
            ImmutableSet.Builder<BCSite> collectedCachedSitesForSiteIDs = new ImmutableSet.Builder<>();
            for (String siteID : siteIDs) {
                BCSite cachedSiteWithSiteID = getCachedSiteWithSiteID(siteID);
                if (cachedSiteWithSiteID != null) {
                    collectedCachedSitesForSiteIDs.add(cachedSiteWithSiteID);
                }
            }
            return collectedCachedSitesForSiteIDs.build();
        }
        return ImmutableSet.of();
    }

    /**
     * Caches each site in turn. It then sends at most one message code 16 if any site was new, and
     * at most one code 21 if any existing site gained synced data. Nothing is sent when no
     * micro-location handler is set.
     */
    public void cacheSitesFromArray(List<BCSite> sites) {
        Preconditions.checkNotNull(sites);
        ArrayList<BCSite> newlyCachedSites = new ArrayList<>();
        ArrayList<BCSite> syncedSites = new ArrayList<>();
        for (BCSite site : sites) {
            BCSiteCachingStatus cachingStatus = cacheSite(site);

            if (cachingStatus == BCSiteCachingStatus.BC_SITE_CACHING_STATUS_CACHED) {
                newlyCachedSites.add(site);
            } else if (cachingStatus == BCSiteCachingStatus.BC_SITE_CACHING_STATUS_SYNCED) {
                // Reports the cached instance rather than the incoming one, because cacheSite
                // copied the API properties into the cached object.
                BCSite cachedSiteWithSiteID = getCachedSiteWithSiteID(site.getSiteID());
                syncedSites.add(cachedSiteWithSiteID);
            }
        }
        if (microLocationManagerHandler != null) {
            if (newlyCachedSites.size() > 0) {
                Message message = Message.obtain(microLocationManagerHandler, 16);
                message.sendToTarget();
            }
            if (syncedSites.size() > 0) {
                Message message = Message.obtain(microLocationManagerHandler, 21);
                message.sendToTarget();
            }
        }
    }


    /**
     * Returns CACHED when the ID was absent and the site was stored, SYNCED when an unsynced
     * cached site took properties from a synced one, and UNKNOWN otherwise. In every case it asks
     * the download manager to cache categories for the site.
     */
    private BCSiteCachingStatus cacheSite(BCSite site) {
        Preconditions.checkNotNull(site);
        String message = "Expected an object of type BCSite, got " + ((Object)site).getClass().getName();
        Preconditions.checkArgument(site instanceof BCSite, message);
        BCSite cachedSite = null;
        BCSiteCachingStatus cachingStatus = BCSiteCachingStatus.BC_SITE_CACHING_STATUS_UNKNOWN;
        if ((cachedSite = getCachedSiteWithSiteID(site.getSiteID())) == null) {
            this.cachedSites.put(site.getSiteID(), site);
            cachedSite = site;
            cachedSite.setCachedAt(new Date());
            cachingStatus = BCSiteCachingStatus.BC_SITE_CACHING_STATUS_CACHED;

            // The did-cache broadcast is skipped when the weak application context has been
            // cleared.
            Context context = BCInstanceProvider.getInstance().getSharedConfigurator().getWeakApplicationContext().get();
            if (context != null) {
                Intent intent = new Intent("com.valtenor.sdk.ACTION_DID_CACHE_SITE");
                intent.putExtra("ValteNorSDK_SITE", site);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        } else {
            // A cached site that is already synced is not overwritten, and an unsynced incoming
            // site changes nothing.
            if (!cachedSite.isSynced() && site.isSynced()) {
                cachedSite.copyApiPropertiesFromSite(site);
                cachingStatus = BCSiteCachingStatus.BC_SITE_CACHING_STATUS_SYNCED;
            }
        }
        BCInstanceProvider.getInstance().getSharedDownloadOperationManager().cacheCategoriesInSiteWithSiteID(cachedSite.getSiteID());
        return cachingStatus;
    }


    /**
     * Creates and stores a monitor on first use. Because the method is synchronized on the
     * manager, the watcher and the handler cannot create two monitors for one site.
     */
    private synchronized BCSiteActivityMonitor getSiteActivityMonitor(BCSite site) {
        BCSiteActivityMonitor siteActivityMonitor = null;
        if ((siteActivityMonitor = siteMonitors.get(site.getSiteID())) == null) {
            siteActivityMonitor = new BCSiteActivityMonitor(site.getSiteID());
            this.siteMonitors.put(site.getSiteID(), siteActivityMonitor);
        }
        return siteActivityMonitor;
    }

    /**
     * Only a site in the inside state is exited, so the watcher's repeated checks send the code 10
     * pair once per stay. The same bundle goes to both the visit tracker and the micro-location
     * handler.
     */
    private synchronized void exitSite(BCSite site) {
        BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitor(site);
        if (siteActivityMonitor.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
            siteActivityMonitor.exitedSite();
            Bundle bundle = new Bundle();
            bundle.putParcelable("ValteNorSDK_SITE", site);

            Message message = Message.obtain(beaconVisitTrackerHandler, 10);
            message.setData(bundle);
            message.sendToTarget();

            message = Message.obtain(microLocationManagerHandler, 10);
            message.setData(bundle);
            message.sendToTarget();
        }
    }


    // Exits sites whose beacons have not been ranged recently
    private Runnable siteWatcher = new Runnable() {
        @Override
        public void run() {
            // Checks every monitor once a second. A site counts as left when it is inside and its
            // last ranging is older than the timeout. Example: in the foreground, last ranged 6000
            // ms ago, 6000 > 5000, so it exits. In the background, 6000 > 35000 is false, so it
            // stays.
            while (isRunning() && !Thread.currentThread().isInterrupted()) {
                Iterator siteIDMonitors = siteMonitors.keySet().iterator();

                String siteID = null;
                while (siteIDMonitors.hasNext()) {
                    siteID = (String) siteIDMonitors.next();
                    BCSite cachedSite = getCachedSiteWithSiteID(siteID);
                    if (cachedSite != null) {
                        BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitor(cachedSite);
                        if (siteActivityMonitor.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                            if (ValteNorSDK.isInBackground()) {
                                Date now = new Date();
                                if (now.getTime() - siteActivityMonitor.getLastRangedBeaconsAt().getTime() > BC_EXIT_SITE_NOT_RANGING_BEACONS_AFTER_MILLISECONDS + 30000) {
                                    exitSite(cachedSite);
                                }
                            } else {
                                Date now = new Date();
                                if (now.getTime() - siteActivityMonitor.getLastRangedBeaconsAt().getTime() > BC_EXIT_SITE_NOT_RANGING_BEACONS_AFTER_MILLISECONDS) {
                                    exitSite(cachedSite);
                                }
                            }
                        }
                    }
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt from region code 11 usually lands during this sleep. Restoring
                    // the flag and breaking ends the thread instead of waiting for the next loop
                    // check.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    };


    /**
     * Handles beacon-manager messages. When mReference yields null the message is dropped, so no
     * work is done for a manager that is gone.
     */
    private final BCHandler<BCSiteManager> beaconHandler = new BCHandler<BCSiteManager>(this) {

        @Override
        public void handleMessage(Message msg) {

            final BCSiteManager siteManager = mReference.get();
            if (siteManager == null) {
                return;
            }

            Bundle data = msg.getData();

            switch (msg.what) {
                // Codes 17 and 22 share this branch. For each synced beacon with a real site ID,
                // the first beacon of each site either triggers a download of an unsynced cached
                // site, or creates a placeholder site named after the beacon and queues its
                // download.
                case 17:
                case 22: {
                    ArrayList<BCBeacon> beacons = data.getParcelableArrayList("ValteNorSDK_BEACONS");
                    ArrayList<BCSite> newSites = new ArrayList<>();
                    ArrayList<String> siteIDsSeen = new ArrayList<>();

                    for (BCBeacon beacon : beacons) {
                        if (!beacon.isSynced()) {
                            continue;
                        }

                        // siteIDsSeen stops later beacons of the same site from repeating the
                        // lookup. IDs equal to the empty UUID string are treated as having no
                        // site.
                        if (!Strings.isNullOrEmpty(beacon.getSiteID()) && !siteIDsSeen.contains(beacon.getSiteID()) && !ComparisonUtils.isEqualToEmptyUUIDString(beacon.getSiteID())) {
                            BCSite cachedSite = getCachedSiteWithSiteID(beacon.getSiteID());
                            if (cachedSite != null) {
                                if (!cachedSite.isSynced()) {
                                    BCInstanceProvider.getInstance().getSharedDownloadOperationManager().cacheSiteWithSiteID(cachedSite.getSiteID());
                                }
                            } else {
                                BCSite site = new BCSite();
                                site.setSiteID(beacon.getSiteID());
                                site.setName(beacon.getName());

                                BCSiteCachingStatus siteCachingStatus = cacheSite(site);
                                if (siteCachingStatus == BCSiteCachingStatus.BC_SITE_CACHING_STATUS_CACHED) {
                                    newSites.add(site);
                                    BCInstanceProvider.getInstance().getSharedDownloadOperationManager().cacheSiteWithSiteID(site.getSiteID());
                                }
                            }
                            siteIDsSeen.add(beacon.getSiteID());
                        }

                    }
                    // A single code 16 message covers all the placeholder sites created in this
                    // batch.
                    if (newSites.size() > 0 && microLocationManagerHandler != null) {
                        Message message = Message.obtain(microLocationManagerHandler, 16);
                        message.sendToTarget();
                    }

                }
                break;

                // Code 13 carries ranged beacons. They are grouped by site ID; then each cached,
                // synced site is marked entered if needed, its group is stored on its monitor, and
                // the group is sent to the visit tracker as code 13.
                case 13: {
                    ArrayList<BCBeacon> beacons = data.getParcelableArrayList("ValteNorSDK_BEACONS");

                    HashMap<String, ArrayList<BCBeacon>> rangedBeaconsBySiteID = new HashMap<>();

                    ImmutableList<BCBeacon> beaconsImmutableList = (new ImmutableList.Builder<BCBeacon>()).addAll(beacons).build();
                    if (beaconsImmutableList != null && beaconsImmutableList.size() != 0) {

                        Iterator beaconsIterator = beaconsImmutableList.iterator();
                        while (beaconsIterator.hasNext()) {
                            BCBeacon beacon = (BCBeacon) beaconsIterator.next();

                            if (Strings.isNullOrEmpty(beacon.getSiteID()) || ComparisonUtils.isEqualToEmptyUUIDString(beacon.getSiteID())) {
                                continue;
                            }

                            ArrayList<BCBeacon> rangedBeaconsForSiteID;
                            if ((rangedBeaconsForSiteID = rangedBeaconsBySiteID.get(beacon.getSiteID())) != null) {
                                rangedBeaconsForSiteID.add(beacon);
                            } else {
                                rangedBeaconsForSiteID = new ArrayList<>();
                                rangedBeaconsForSiteID.add(beacon);
                                rangedBeaconsBySiteID.put(beacon.getSiteID(), rangedBeaconsForSiteID);
                            }
                        }
                    }

                    if (rangedBeaconsBySiteID.size() > 0) {

                        ArrayList<BCSite> primedSitesToSync = new ArrayList<>();

                        // for every ranged site ID
                        Iterator siteIDKeysEnum = rangedBeaconsBySiteID.keySet().iterator();

                        while (siteIDKeysEnum.hasNext()) {
                            String siteID = (String) siteIDKeysEnum.next();

                            BCSite cachedSite = getCachedSiteWithSiteID(siteID);

                            // Unsynced or uncached sites are skipped here, so ranging alone never
                            // enters a placeholder site.
                            if (cachedSite != null && cachedSite.isSynced()) {
                                primedSitesToSync.add(cachedSite);

                                BCSiteActivityMonitor siteActivityMonitor = getSiteActivityMonitor(cachedSite);

                                // Code 9 goes out only on the transition into a site, not on every
                                // ranging report.
                                if (siteActivityMonitor.getSiteState() != BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                                    siteActivityMonitor.enteredSite();

                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("ValteNorSDK_SITE", cachedSite);
                                    Message message = Message.obtain(microLocationManagerHandler, 9);
                                    message.setData(bundle);
                                    message.sendToTarget();
                                }
                                ArrayList<BCBeacon> rangedBeaconsForSiteID = rangedBeaconsBySiteID.get(siteID);
                                // Refreshing the ranging time here is what keeps the watcher from
                                // exiting the site.
                                siteActivityMonitor.rangedBeacons(ImmutableList.<BCBeacon>builder().addAll(rangedBeaconsForSiteID).build());
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("ValteNorSDK_SITE", cachedSite);
                                bundle.putParcelableArrayList("ValteNorSDK_BEACONS", rangedBeaconsForSiteID);

                                Message message = Message.obtain(beaconVisitTrackerHandler, 13);
                                message.setData(bundle);
                                message.sendToTarget();
                            }
                        }

                        // The code 14 message bundles every ranged group, including groups for
                        // sites skipped above, together with the list of synced sites.
                        if (primedSitesToSync.size() > 0) {
                            Bundle bundle = new Bundle();
                            Bundle rangedBeaconsBySiteIDBundle = new Bundle();
                            Iterator keySetIterator = rangedBeaconsBySiteID.keySet().iterator();
                            String key = null;

                            while (keySetIterator.hasNext()) {
                                key = (String) keySetIterator.next();
                                rangedBeaconsBySiteIDBundle.putParcelableArrayList(key, rangedBeaconsBySiteID.get(key));
                            }

                            bundle.putBundle("ValteNorSDK_RANGED_BEACONS_FOR_SITE_ID", rangedBeaconsBySiteIDBundle);
                            bundle.putParcelableArrayList("ValteNorSDK_SITES", primedSitesToSync);
                            Message message = Message.obtain(microLocationManagerHandler, 14);
                            message.setData(bundle);
                            message.sendToTarget();
                        }
                    }
                }
                break;
            }
        }
    };


    /**
     * Handles region messages from the location client. Code 7 sets the running flag and starts a
     * watcher thread if none exists; code 11 clears the flag and interrupts the thread.
     */
    private final BCHandler<BCSiteManager> beaconRegionHandler = new BCHandler<BCSiteManager>(this) {

        @Override
        public void handleMessage(Message msg) {

            final BCSiteManager siteManager = mReference.get();
            if (siteManager == null) {
                return;
            }

            Bundle data = msg.getData();
            switch (msg.what) {

                case 7: {
                    data.getParcelable("ValteNorSDK_BEACON_REGION");

                    // The flag is set before the thread starts so the new thread's first loop
                    // check passes.
                    siteManager.setRunning(true);

                    if (siteWatcherThread == null) {
                        Log.d(TAG, "Started watching sites");
                        siteWatcherThread = new Thread(siteManager.siteWatcher, "SiteWatcherThread");
                        siteWatcherThread.start();
                    }
                }
                break;

                case 11: {
                    siteManager.setRunning(false);

                    // Clearing the flag before the interrupt means the loop also stops at its next
                    // check if the interrupt arrives outside the sleep.
                    if (siteWatcherThread != null) {
                        Log.d(TAG, "Stopped watching sites");
                        siteWatcherThread.interrupt();
                        siteWatcherThread = null;
                    }
                }
                break;
            }
        }
    };


}
