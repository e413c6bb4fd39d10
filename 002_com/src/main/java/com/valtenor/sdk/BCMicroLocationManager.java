/*
 * Tracks which sites the device is inside and which beacons it ranges there, turning messages from
 * the shared site manager into per-site monitor state and outward notifications. The site manager
 * is given this class's handler, which receives enter, exit, ranged-beacon and site-refresh
 * messages; each one updates a BCSiteActivityMonitor that is looked up, or created, by site ID.
 * Changes go out twice: as Messages to application handlers registered through ValteNorService,
 * and as local broadcasts while an application context can still be reached. The enter, exit and
 * ranging paths end by rebuilding a snapshot of inside sites and their beacons, kept only while
 * updating is switched on and only when it differs from the previous snapshot. A distance filter
 * decides which cached sites count as nearby, and a change in that set is also broadcast.
 */
package com.valtenor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BCMicroLocationManager {

    private BCSiteManager siteManager;
    private BCLocationManagerClient locationManagerClient;
    /**
     * Last nearby set published to listeners; updateNearbySites compares each fresh result against
     * it to decide whether to notify.
     */
    private Set<BCSite> nearbySites;
    /**
     * Radius in meters handed to the site manager when it computes nearby sites.
     */
    private double distanceFilter;
    /**
     * One monitor per site ID, created on demand by monitorFor and never removed here. Its keys
     * are also what getMonitoredSites and getRangedSites report.
     */
    private Map<String, BCSiteActivityMonitor> monitorsBySiteID;
    /**
     * Most recent snapshot that differed from the one before it. Cleared on stop, so the first
     * snapshot after a restart is always kept.
     */
    private BCMicroLocation lastMicroLocation;
    /**
     * Written only inside the synchronized start and stop methods; read through isUpdating to gate
     * notifications and snapshot rebuilding.
     */
    private volatile boolean running;
    /**
     * Bound to this instance and handed to the site manager in the constructor, so site events
     * reach this manager as Messages keyed by msg.what.
     */
    private final BCHandler<BCMicroLocationManager> handler = new BCHandler<BCMicroLocationManager>(this) {
        @Override
        public void handleMessage(Message msg) {
            BCMicroLocationManager microLocationManager = mReference.get();
            // With no manager left to update, the message is dropped.
            if (microLocationManager == null)
                return;
            switch (msg.what) {
                case 9: {
                    Bundle bundle = msg.getData();
                    BCSite site = bundle.getParcelable("ValteNorSDK_SITE");
                    Log.d("BCMicroLocationManager", "Did ENTER site " + site.getName() + ":" + site.getSiteID());
                    // The state check means a repeated enter message for a site already inside
                    // neither re-enters the monitor nor notifies again.
                    BCSiteActivityMonitor monitor = microLocationManager.monitorFor(site);
                    if (monitor.getSiteState() != BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                        monitor.enteredSite();
                        microLocationManager.notifyEnteredSite(monitor, site);
                    }
                    break;
                }
                case 10: {
                    Bundle bundle = msg.getData();
                    BCSite site = bundle.getParcelable("ValteNorSDK_SITE");
                    Log.d("BCMicroLocationManager", "Did EXIT site " + site.getName() + ":" + site.getSiteID());
                    microLocationManager.exitedSite(site);
                    break;
                }
                case 14: {
                    Bundle bundle = msg.getData();
                    // The sites come as a list, and their beacons come in a nested bundle that
                    // holds one beacon list under each site ID.
                    ArrayList<BCSite> sites = bundle.getParcelableArrayList("ValteNorSDK_SITES");
                    Bundle rangeBeaconsBySiteID = bundle.getBundle("ValteNorSDK_RANGED_BEACONS_FOR_SITE_ID");
                    Map<String, ArrayList<BCBeacon>> beaconsBySiteID = new HashMap<String, ArrayList<BCBeacon>>();
                    for (String siteID : rangeBeaconsBySiteID.keySet()) {
                        ArrayList<BCBeacon> beacons = rangeBeaconsBySiteID.getParcelableArrayList(siteID);
                        beaconsBySiteID.put(siteID, beacons);
                    }
                    // For each site, the ranged beacons are stored, a not-yet-inside site is
                    // treated as entered, and the beacons are then published.
                    for (BCSite site : sites) {
                        BCSiteActivityMonitor monitor = microLocationManager.monitorFor(site);
                        ArrayList<BCBeacon> beacons = beaconsBySiteID.get(site.getSiteID());
                        // Guava copies the parcelled list into an immutable one, so the monitor
                        // keeps its own snapshot of this ranging pass.
                        ImmutableList<BCBeacon> beaconsToCopy = new ImmutableList.Builder<BCBeacon>().addAll(beacons).build();
                        monitor.rangedBeacons(beaconsToCopy);
                        // Ranging beacons in a site that is not yet inside counts as entering it.
                        // The enter notification therefore goes out before the ranging
                        // notification for the same site.
                        if (monitor.getSiteState() != BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                            monitor = microLocationManager.monitorFor(site);
                            if (monitor.getSiteState() != BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                                monitor.enteredSite();
                                microLocationManager.notifyEnteredSite(monitor, site);
                            }
                        }
                        //notify observers the beacons are being ranged
                        Bundle b = new Bundle();
                        b.putParcelable("ValteNorSDK_SITE", site);
                        b.putParcelableArrayList("ValteNorSDK_BEACONS", beacons);
                        microLocationManager.sendToApplicationHandlers(b, 14);

                        Context weakContext = BCInstanceProvider.getInstance().getSharedConfigurator().getWeakApplicationContext().get();
                        if (weakContext != null) {
                            Intent intent = new Intent("com.valtenor.sdk.ACTION_DID_RANGE_BEACONS_FOR_SITE_ID");
                            intent.putExtra("ValteNorSDK_SITE", site);
                            intent.putParcelableArrayListExtra("ValteNorSDK_BEACONS", beacons);
                            LocalBroadcastManager.getInstance(weakContext).sendBroadcast(intent);
                        }
                    }
                    // The snapshot is rebuilt once, after every site in the message has been
                    // processed, rather than once per site.
                    microLocationManager.updateMicroLocation();
                    break;
                }
                case 16: {
                    Log.d("BCMicroLocationManager", "Did cache sites");
                    // Not forced, so listeners hear about it only when the filtered nearby set has
                    // actually changed.
                    microLocationManager.refreshNearbySites();
                    break;
                }
                case 21: {
                    Log.d("BCMicroLocationManager", "Did sync sites");
                    // Handled the same way as message 16: recompute nearby sites and notify only
                    // on change.
                    microLocationManager.refreshNearbySites();
                    break;
                }
            }
        }
    };

    /**
     * Takes its collaborators from BCInstanceProvider. nearbySites starts empty, so the first real
     * non-empty result always compares as different.
     */
    private BCMicroLocationManager() {
        this.running = false;
        this.distanceFilter = 3218.69;
        this.locationManagerClient = BCInstanceProvider.getInstance().getSharedLocationManagerClient();
        this.monitorsBySiteID = new ConcurrentHashMap<String, BCSiteActivityMonitor>();
        this.nearbySites = new ImmutableSet.Builder().build();
        this.siteManager = BCInstanceProvider.getInstance().getSharedSiteManager();
        // Done last, after the fields that the handler's callbacks read have been set.
        this.siteManager.setMicroLocationManagerHandler(handler);
    }

    //region - lifecycle
    private static class Holder {
        static final BCMicroLocationManager instance =
                new BCMicroLocationManager();
    }

    public static BCMicroLocationManager getInstance() {
        return Holder.instance;
    }

    /**
     * Returns a separate manager with its own monitor map and running flag. Its constructor also
     * registers its own handler with the shared site manager.
     */
    public static BCMicroLocationManager newInstance() {
        return new BCMicroLocationManager();
    }

    //endregion

    //region - application handlers
    // clients can register an application handler that is notified of events within the micro location manager.

    public void setApplicationHandler(Context context, Handler handler) {
        // Handlers are stored by ValteNorService under their context. sendToApplicationHandlers
        // delivers only to handlers whose context is an Activity.
        ValteNorService.addApplicationHandler(context, handler);
    }

    public void removeApplicationHandler(Context context) {
        ValteNorService.removeApplicationHandler(context);
    }
    //endregion

    //region - updating site state
    private synchronized boolean isUpdating() {
        return running;
    }
    //endregion

    //region - properties

    public boolean locationServicesEnabled() {
        return locationManagerClient.locationServicesEnabled();
    }

    public BCLocationManager.BCAuthorizationStatus getAuthorizationStatus() {
        return locationManagerClient.getAuthorizationStatus();
    }

    public boolean isSiteMonitoringAvailable() {
        return locationManagerClient.isBeaconRegionMonitoringAvailable();
    }

    public boolean isBeaconRangingAvailable() {
        return locationManagerClient.isBeaconRangingAvailable();
    }

    /**
     * True only when all four checks pass. The && chain stops at the first one that fails.
     */
    public boolean isMicroLocationUpdatingAvailable() {
        if (locationServicesEnabled() && isSiteMonitoringAvailable() && isBeaconRangingAvailable() &&
                locationManagerClient.getAuthorizationStatus() == BCLocationManager.BCAuthorizationStatus.AUTHORIZED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null state throws NullPointerException from the enum switch. The trailing return covers
     * any state the cases don't list.
     */
    public static String stringForSiteState(BCSite.BCSiteState siteState) {
        switch (siteState) {
            case BC_SITE_STATE_UNKNOWN:
                return "Unknown";
            case BC_SITE_STATE_OUTSIDE:
                return "Outside";
            case BC_SITE_STATE_INSIDE:
                return "Inside";
        }
        return "Unknown";
    }

    /**
     * The nearby set is recomputed at once, and listeners are told only if the new radius changes
     * it.
     */
    public void setDistanceFilter(double meters) {
        this.distanceFilter = meters;
        this.refreshNearbySites();
    }

    //endregion

    //region - public
    /***************************************************************************************************************************************************/
    // region public
    /***************************************************************************************************************************************************/

    public synchronized void startUpdatingMicroLocation() {
        // Calling this again while running does nothing. Each start clears the session identifier
        // and forces a nearby-sites notification even if the set is unchanged. It then replays
        // enter notifications for cached sites already inside, which now pass notifyEnteredSite's
        // gate because running is already true.
        if (!isUpdating()) {
            Log.d("BCMicroLocationManager", "start updating micro location");
            BCInstanceProvider.getInstance().getSharedIdentityProvider().clearSessionIdentifier();
            this.running = true;
            this.updateNearbySites(true);
            ImmutableList<BCSite> sites = this.siteManager.getAllCachedSites();
            for (BCSite site : sites) {
                BCSiteActivityMonitor monitor = monitorFor(site);
                if (monitor.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                    notifyEnteredSite(monitor, site);
                }
            }
        }
    }

    /**
     * Dropping the last snapshot makes the next updateMicroLocation after a restart keep its
     * result unconditionally.
     */
    public synchronized void stopUpdatingMicroLocation() {
        if (isUpdating()) {
            Log.d("BCMicroLocationManager", "stop updating micro location");
            this.running = false;
            this.lastMicroLocation = null;
        }
    }

    public Set<BCSite> getNearbySites() {
        // Queries the site manager on each call instead of returning the cached nearbySites field.
        return this.siteManager.getNearbySitesUsingDistanceFilter(this.distanceFilter);
    }
    // endregion

    //region - monitoring sites
    public Set<BCSite> getMonitoredSites() {
        // Takes the IDs of every monitor created so far and looks them up in the site cache.
        // Returns an empty set when there are no IDs or the lookup gives null or nothing.
        ImmutableSet<String> monitoredSiteIDs = new ImmutableSet.Builder<String>().addAll(monitorsBySiteID.keySet()).build();
        if (monitoredSiteIDs == null || monitoredSiteIDs.size() <= 0) {
            return ImmutableSet.of();
        }
        Set<BCSite> sites = this.siteManager.getCachedSitesForSiteIDs(monitoredSiteIDs);
        if (sites == null || sites.size() <= 0) {
            return ImmutableSet.of();
        }
        return sites;
    }

    public void startMonitoringSite(BCSite site) {
        // A null site is ignored. Otherwise monitorFor creates a monitor if the site had none, and
        // monitoring starts only if it is not already on.
        if (site == null) {
            return;
        }
        BCSiteActivityMonitor monitor = monitorFor(site);
        if (!monitor.isMonitoringSite()) {
            monitor.startMonitoringSite();
        }
    }

    public void stopMonitoringSite(BCSite site) {
        if (site == null) {
            return;
        }
        BCSiteActivityMonitor monitor = monitorFor(site);
        if (monitor.isMonitoringSite()) {
            monitor.stopMonitoringSite();
        }
    }

    public void stopMonitoringAllSites() {
        Set<BCSite> siteSet = this.getMonitoredSites();
        for (BCSite site : siteSet) {
            this.stopMonitoringSite(site);
        }
    }

    public boolean isMonitoringSite(BCSite site) {
        // The site must be non-null, because monitorFor reads its ID.
        BCSiteActivityMonitor monitor = monitorFor(site);
        return monitor.isMonitoringSite();
    }

    //endregion

    //region - ranging sites
    public Set<BCSite> getRangedSites() {
        // Built the same way as getMonitoredSites, from all monitor IDs resolved through the site
        // cache.
        ImmutableSet<String> rangedSiteIDs = new ImmutableSet.Builder<String>().addAll(monitorsBySiteID.keySet()).build();
        if (rangedSiteIDs == null || rangedSiteIDs.size() <= 0) {
            return ImmutableSet.of();
        }
        ImmutableSet<BCSite> sites = this.siteManager.getCachedSitesForSiteIDs(rangedSiteIDs);
        if (sites == null || sites.size() <= 0) {
            return ImmutableSet.of();
        }
        return sites;
    }

    public void startRangingBeaconsInSite(BCSite site) {
        if (site == null) {
            return;
        }
        BCSiteActivityMonitor monitor = monitorFor(site);
        // Ranging starts only if it is not already on, so repeated calls don't start it twice.
        if (!monitor.isRangingBeacons()) {
            monitor.startRangingBeacons();
        }
    }

    public void stopRangingBeaconsInSite(BCSite site) {
        if (site == null) {
            return;
        }
        BCSiteActivityMonitor monitor = monitorFor(site);
        if (monitor.isRangingBeacons()) {
            monitor.stopRangingBeacons();
        }
    }

    //endregion

    //endregion

    //region - internal
    /***************************************************************************************************************************************************/
    // region - internal
    /***************************************************************************************************************************************************/

    private BCSiteActivityMonitor monitorFor(BCSite site) {
        // Keyed by site ID, so two BCSite objects with the same ID share one monitor and one
        // state.
        BCSiteActivityMonitor monitor = monitorsBySiteID.get(site.getSiteID());
        if (monitor == null) {
            Log.d("BCMicroLocationManager", "sam for " + site.getSiteID() + " not found.");
            monitor = new BCSiteActivityMonitor(site.getSiteID());
            monitorsBySiteID.put(site.getSiteID(), monitor);
        }
        return monitor;
    }
    //endregion

    //region - nearby sites for distance filter
    private synchronized void refreshNearbySites() {
        // Synchronized like updateNearbySites, so a handler-driven refresh and a distance-filter
        // change cannot interleave their compare-and-store.
        this.updateNearbySites(false);
    }

    private synchronized void updateNearbySites(boolean forceNotification) {
        // The filtered set is stored and announced when it differs from the last one, or when
        // forced. An empty set is still stored but not announced; for example, a forced update
        // with no nearby sites notifies nobody.
        ImmutableSet<BCSite> nearbySitesWithFilter = this.siteManager.getNearbySitesUsingDistanceFilter(this.distanceFilter);
        if (!ComparisonUtils.collectionsAreEqual(this.nearbySites, nearbySitesWithFilter) || forceNotification) {
            this.nearbySites = nearbySitesWithFilter;
            ArrayList<BCSite> notificationList = new ArrayList<BCSite>();
            // Copied into an ArrayList because Bundle and Intent parcelable-list extras take an
            // ArrayList.
            notificationList.addAll(nearbySitesWithFilter.asList());
            if (notificationList.size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("ValteNorSDK_SITES", notificationList);
                this.sendToApplicationHandlers(bundle, 31);

                Context weakContext = BCInstanceProvider.getInstance().getSharedConfigurator().getWeakApplicationContext().get();
                if (weakContext != null) {
                    Intent intent = new Intent("com.valtenor.sdk.ACTION_DID_UPDATE_NEARBY_SITES");
                    intent.putParcelableArrayListExtra("ValteNorSDK_SITES", notificationList);
                    LocalBroadcastManager.getInstance(weakContext).sendBroadcast(intent);
                }
            }
        }
    }
    //endregion

    //region - comparing micro locations
    public void exitedSite(BCSite site) {
        // Acts only on a site currently inside, so an exit for a site that is outside or unknown
        // is ignored. Notifications require the site to be monitored or updating to be on, but the
        // snapshot rebuild runs either way and returns early on its own when not updating.
        BCSiteActivityMonitor monitor = monitorFor(site);
        if (monitor.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
            monitor.exitedSite();
            if (monitor.isMonitoringSite() || this.isUpdating()) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("ValteNorSDK_SITE", site);
                this.sendToApplicationHandlers(bundle, 10);

                Context weakContext = BCInstanceProvider.getInstance().getSharedConfigurator().getWeakApplicationContext().get();
                if (weakContext != null) {
                    Intent intent = new Intent("com.valtenor.sdk.ACTION_DID_EXIT_SITE");
                    intent.putExtra("ValteNorSDK_SITE", site);
                    LocalBroadcastManager.getInstance(weakContext).sendBroadcast(intent);
                }
            }
            this.updateMicroLocation();
        }
    }

    /**
     * Compares only the first and last snapshots. An empty or null list means no change, and a
     * single snapshot always counts as a change. Example: [A, B] where A has site S with beacon X
     * near and B has S with X far gives true.
     */
    public boolean microLocationsAreDifferent(ImmutableList<BCMicroLocation> locations) {
        if (locations == null) {
            return false;
        }
        if (locations.size() == 0) {
            return false;
        }
        if (locations.size() == 1) {
            return true;
        }

        BCMicroLocation fromLocation = locations.get(0);
        BCMicroLocation toLocation = locations.get(locations.size() - 1);
        List<BCSite> fromSites = fromLocation.getSites();
        List<BCSite> toSites = toLocation.getSites();

        // Null site lists count as equal to each other and as different from any non-null list.
        if (fromSites == null && toSites == null) {
            return false;
        }
        if (fromSites == null && toSites != null) {
            return true;
        }
        if (fromSites != null && toSites == null) {
            return true;
        }

        // Different site counts mean a change. With equal counts, both lists empty means no
        // change.
        if (fromSites.size() != toSites.size()) {
            return true;
        }
        if (fromSites.size() == 0 && toSites.size() == 0) {
            return false;
        }

        // Each target site is matched to a source site by ID. Since the counts are equal, finding
        // every ID means the same sites are present unless IDs repeat.
        for (BCSite toSite : toSites) {
            BCSite matchingFromSite = null;
            for (BCSite fromSite : fromSites) {
                if (fromSite.getSiteID().equals(toSite.getSiteID())) {
                    matchingFromSite = fromSite;
                }
            }
            if (matchingFromSite == null) {
                return true;
            }
            // Beacons are compared per site ID. A site with no beacon entry in either snapshot is
            // skipped as unchanged.
            List<BCBeacon> fromBeacons = fromLocation.getBeaconsForSiteID().get(matchingFromSite.getSiteID());
            List<BCBeacon> toBeacons = toLocation.getBeaconsForSiteID().get(toSite.getSiteID());

            if (fromBeacons == null && toBeacons == null) {
                continue;
            }
            if (fromBeacons == null && toBeacons != null) {
                return true;
            }
            if (fromBeacons != null && toBeacons == null) {
                return true;
            }
            if (fromBeacons.size() != toBeacons.size()) {
                return true;
            }
            if (fromSites.size() == 0 && toSites.size() == 0) {
                continue;
            }

            // Each target beacon must match a source beacon by ID and have the same proximity. A
            // new beacon or a proximity change counts as a change.
            for (BCBeacon toBeacon : toBeacons) {
                BCBeacon matchingFromBeacon = null;
                for (BCBeacon fromBeacon : fromBeacons) {
                    if (fromBeacon.getBeaconID().equals(toBeacon.getBeaconID())) {
                        matchingFromBeacon = fromBeacon;
                    }
                }
                if (matchingFromBeacon == null) {
                    return true;
                }
                if (toBeacon.getProximity() != matchingFromBeacon.getProximity()) {
                    return true;
                }
            }
        }

        // Reached only when the sites, the beacons per site and the proximities all match.
        return false;
    }

    public void updateMicroLocation() {
        // Snapshots are built only while updating is on.
        if (this.isUpdating() == false) {
            return;
        }
        ImmutableList.Builder<BCSite> insideSitesBuilder = new ImmutableList.Builder<BCSite>();
        Map<String, List<BCBeacon>> beaconsBySiteID = new HashMap<String, List<BCBeacon>>();
        ImmutableList.Builder<BCSiteActivityMonitor> allSAMBuilder = new ImmutableList.Builder<BCSiteActivityMonitor>();
        ImmutableList<BCSiteActivityMonitor> allSAM = allSAMBuilder.addAll(monitorsBySiteID.values()).build();
        BCSite.BCSiteState state = BCSite.BCSiteState.BC_SITE_STATE_INSIDE;
        // Only monitors in the inside state contribute sites and beacons to the snapshot.
        ImmutableList<BCSiteActivityMonitor> activeSAM = FilterAndSortUtils.filteredArrayUsingSiteState(allSAM, state);
        for (BCSiteActivityMonitor sam : activeSAM) {
            BCSite site = this.siteManager.getCachedSiteWithSiteID(sam.getSiteID());
            // Monitors whose site is missing from the cache are left out of the snapshot's sites.
            if (site != null) {
                insideSitesBuilder.add(site);
                // Only non-empty beacon lists get an entry, so a site without ranged beacons has
                // no key. That matches the null-versus-null case that microLocationsAreDifferent
                // skips.
                if (sam.getLastRangedBeacons() != null && sam.getLastRangedBeacons().size() > 0) {
                    beaconsBySiteID.put(site.getSiteID(), sam.getLastRangedBeacons());
                }
            }
        }

        // Based on the count of inside monitors, which includes those whose site was not found in
        // the cache.
        ValteNorSDK.setIsInASite(activeSAM.size() > 0);

        BCMicroLocation microLocation = new BCMicroLocation();
        microLocation.setTimestamp(new Date());
        microLocation.setSites(insideSitesBuilder.build());
        microLocation.setBeaconsForSiteID(beaconsBySiteID);

        List<BCMicroLocation> newMicroLocations = new ArrayList<BCMicroLocation>();
        // With no previous snapshot, the list has one element and always counts as different, so
        // it is stored.
        if (this.lastMicroLocation == null) {
            newMicroLocations.add(microLocation);
        } else {
            newMicroLocations.add(this.lastMicroLocation);
            newMicroLocations.add(microLocation);
        }

        ImmutableList<BCMicroLocation> microLocations = new ImmutableList.Builder<BCMicroLocation>().addAll(newMicroLocations).build();
        // Stored only on a difference, so lastMicroLocation keeps the timestamp of the moment the
        // change was first seen.
        if (this.microLocationsAreDifferent(microLocations)) {
            this.lastMicroLocation = microLocation;
        }
    }

    //endregion

    //region - entering site
    private void notifyEnteredSite(BCSiteActivityMonitor monitor, BCSite site) {
        // Listeners hear about an entry only for monitored sites or while updating is on. The
        // snapshot is rebuilt only in that case too.
        if (monitor.isMonitoringSite() || this.isUpdating()) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("ValteNorSDK_SITE", site);
            this.sendToApplicationHandlers(bundle, 9);

            Context weakContext = BCInstanceProvider.getInstance().getSharedConfigurator().getWeakApplicationContext().get();
            if (weakContext != null) {
                Intent intent = new Intent("com.valtenor.sdk.ACTION_DID_ENTER_SITE");
                intent.putExtra("ValteNorSDK_SITE", site);
                LocalBroadcastManager.getInstance(weakContext).sendBroadcast(intent);
            }

            this.updateMicroLocation();
        }
    }
    //endregion

    //region - application handlers
    // delivers to live activity handlers and drops those whose activity is destroyed
    private static void sendToApplicationHandlers(Bundle bundle, int messageArg) {
        // Walks the registry through its own iterator so destroyed activities can be removed
        // during the loop. Entries whose context is not an Activity are kept but get no message,
        // and every message shares the same Bundle.
        Map<Context, Handler> contextHandlerMap = ValteNorService.getApplicationHandlers();
        Iterator<Map.Entry<Context, Handler>> iterator = contextHandlerMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Context, Handler> entry = iterator.next();
            if (entry != null) {
                Context context = entry.getKey();
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (activity.isDestroyed() != true) {
                        Handler handler = entry.getValue();
                        // Message.obtain sets the target handler and uses messageArg as msg.what,
                        // so sendToTarget delivers it to that handler.
                        Message msg = Message.obtain(handler, messageArg);
                        msg.setData(bundle);
                        msg.sendToTarget();
                    } else {
                        iterator.remove();
                    }
                }
            }
        }
    }
    //endregion
}
