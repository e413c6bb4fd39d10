/*
 * Turns ranging results into beacon visits keyed by serial number. Each batch from the beacon
 * manager is used only while tracking is on. It starts visits for new beacons with a known
 * proximity, updates the closest distance and proximity of known ones, and stamps lastRangedAt.
 * Visits end only when the expiry notifier reports their serials; they are then stamped, queued
 * through the upload manager and dropped from the map. On service start, visits are reloaded from
 * storage and pending ended ones are queued again, and begun, resumed and ended visits also go to
 * the beacon event handler.
 */
package com.valtenor.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class VisitTracker {
    /**
     * False until setTracking(true) is called; ranging batches are ignored while it is false.
     */
    private volatile Boolean tracking;
    /**
     * Cached foreground flag, changed only by refreshAppInForeground.
     */
    private volatile Boolean appInForeground;
    private IdentityProvider sessionInfo;
    private UploadOperationManager visitStore;
    private LocationClient locationProvider;
    /**
     * Visits keyed by serial number, shared by the ranging, expiry and restore paths.
     */
    private Map<String, BCBeaconVisit> visitsBySerial;
    private SiteListener listener;
    private BCBeaconManager beaconManager;
    private BeaconEventHandler visitEventHandler;

    private boolean isTracking() {
        synchronized (tracking) {
            return tracking;
        }
    }

    public void setTracking(boolean tracking) {
        synchronized (this.tracking) {
            this.tracking = tracking;
        }
    }

    /**
     * Compares the scanner's background flag with the cached value. On a switch to foreground it
     * posts a pass over visits since the start of the previous month to the main thread. With no
     * scanner it returns the cached value unchanged.
     */
    private boolean refreshAppInForeground() {
        synchronized (appInForeground) {
            BaseScanner sdkScanner = ValteNorSDKService.getValteNorBLEScanner();
            if (sdkScanner!=null) {
                boolean mAppIsInForeground = !sdkScanner.isBackground();
                if (mAppIsInForeground!= appInForeground) {
                    appInForeground = mAppIsInForeground;
                    if (appInForeground) {
                        BCLog.Log.d("BCVisitTracker", "mIsAppInForeground " + appInForeground);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                visitEventHandler.handleVisitsSince(DateUtils.getStartOfPreviousMonth());
                            }
                        });
                    }
                }
            }
            return appInForeground;
        }
    }

    public VisitTracker() {
        tracking = false;
        visitsBySerial = new ConcurrentHashMap<>();
        sessionInfo = ServiceLocator.getInstance().getIdentityProvider();
        visitStore = ServiceLocator.getInstance().getUploadOperationManager();
        locationProvider = ServiceLocator.getInstance().getLocationClient();
        visitEventHandler = ServiceLocator.getInstance().getBeaconEventHandler();
        appInForeground = false;
        // Listener fields are initialised before this body runs, so they are non-null when
        // registered here.
        ValteNorSDKService.registerValteNorSDKServiceCallback(getClass().getName(), serviceCallback);
        beaconManager = ServiceLocator.getInstance().getBeaconManager();
        beaconManager.setMonitorListener(rangingListener);

        // Runs one pass over visits since the start of the previous month at construction.
        visitEventHandler.handleVisitsSince(DateUtils.getStartOfPreviousMonth());
        ServiceLocator.getInstance().getExpiryNotifier().addListener(getClass().getName(), expiryListener);
    }

    public void setListener(SiteListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the batch keyed by serial, leaving out beacons without a serial, for
     * updateRangedVisits. A serial seen twice in one batch starts only one visit: the first
     * occurrence puts it in the map and the second updates it.
     */
    private Map<String, BCBeacon> processBeacons(List<BCBeacon> beacons) {
        Date now = new Date();
        Map<String, BCBeacon> beaconsBySerial = new HashMap<>();
        List<BCBeaconVisit> beginningVisits = new ArrayList<>();
        List<String> serials = new ArrayList<>();
        // Examine all beacons seen in most recent ranging.
        for (BCBeacon b : beacons) {
            BCBeacon.BCProximity beaconProximity = b.getProximity();
            BCBeaconVisit rangedVisit = visitsBySerial.get(b.getSerialNumber());

            if (rangedVisit != null) {
                // Detected an already-started visit: update the properties.
                if (!rangedVisit.isCurrentlyVisiting()) {
                    // A known visit not marked current is resumed and passed to handleVisit again.
                    rangedVisit.setIsCurrentlyVisiting(true);
                    visitEventHandler.handleVisit(rangedVisit);
                    BCLog.Log.d("BCVisitTracker", "did resume beacon visit " + rangedVisit.getSerialNumber());
                }

                rangedVisit.setVerificationStatusID(b.getVerificationStatus().getValue());
                if (b.getBeaconMode() != null) {
                    rangedVisit.setBeaconModeID(b.getBeaconMode().getBeaconModeID());
                }
                // Update closest distance seen
                if (b.getAccuracy() > -0.5 && (rangedVisit.getCDist() == null || b.getAccuracy() < rangedVisit.getCDist())) {
                    // Reached only when accuracy is above -0.5 and below the stored closest value,
                    // or none is stored. The smallest value wins, together with its time and RSSI.
                    rangedVisit.setCDist(b.getAccuracy());
                    rangedVisit.setDeviceWasClosestAt(now);
                    rangedVisit.setRSSIWhenDeviceWasClosest(b.getRSSI());
                }
                // Update closest proximity seen
                if (beaconProximity.getVaue() < rangedVisit.getCProx().getVaue() && beaconProximity != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
                    rangedVisit.setEnteredCProxAt(now);
                    rangedVisit.setExitedCProxAt(null);
                    rangedVisit.setCProx(beaconProximity);
                    rangedVisit.setRSSIWhenCProxEntered(b.getRSSI());

                } else if (rangedVisit.getExitedCProxAt() == null && (beaconProximity.getVaue() > rangedVisit.getCProx().getVaue() || beaconProximity == BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN)) {
                    // We've exited the last closest proximity
                    rangedVisit.setExitedCProxAt(now);
                    // The exit is recorded once, because exitedCProxAt stays set until a closer
                    // proximity clears it.
                    rangedVisit.setRSSIWhenCProxExited(b.getRSSI());
                }

            } else if (beaconProximity != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN && b.getSerialNumber() !=null) {
                // New visits need both a known proximity and a serial. A beacon with unknown
                // proximity and no visit is skipped.
                BCBeaconVisit newVisit = startVisit(b);
                beginningVisits.add(newVisit);
                serials.add(b.getSerialNumber());
                BCLog.Log.d("BCVisitTracker", "did begin beacon visit " + newVisit.getSerialNumber());
            }

            if (b.getSerialNumber() !=null) {
                beaconsBySerial.put(b.getSerialNumber(), b);
            }
        }

        if (beginningVisits.size() > 0) {
            visitEventHandler.handleVisits(beginningVisits);
        }
        // Called on every batch with the serials of visits begun in it, even when that list is
        // empty.
        if (listener!=null) {
            listener.onSitesRemoved(serials);
        }

        return beaconsBySerial;
    }

    private void updateRangedVisits(Map<String, BCBeacon> beaconsBySerial) {
        // Update the lastRangedAt date for all visits that had their beacons ranged.
        // We will reuse the lastDiscoveredAt property from the BCBeacon.
        for (BCBeaconVisit visit : visitsBySerial.values()) {
            // Only current visits whose beacon is in this batch are touched. lastRangedAt is the
            // beacon's own discovery time, not now.
            if (visit.isCurrentlyVisiting()) {
                BCBeacon b = beaconsBySerial.get(visit.getSerialNumber());
                if (b != null) {
                    visit.setLastRangedAt(b.getLastDiscoveredAt());
                    visit.setEndedInBackground(!refreshAppInForeground());
                }
            }
        }
    }

    private BCBeaconVisit startVisit(BCBeacon b) {
        Date now = new Date();
        // Ad data values may be absent. The battery level is parsed only when non-blank and must
        // then be an integer, or parseInt throws.
        String bcAdvertisedVersion = b.getStringFromValteNorAdDataForKey("BC_VALTENOR_AD_DATA_VERSION_KEY");
        String bcAdvertisedFirmwareVersion = b.getStringFromValteNorAdDataForKey("BC_VALTENOR_AD_DATA_FIRMWARE_VERSION_KEY");
        String bcAdvertisedBatteryLevel = b.getStringFromValteNorAdDataForKey("BC_VALTENOR_AD_DATA_BATTERY_LEVEL_KEY");
        BCBeaconVisit v = new BCBeaconVisit();
        v.setBeaconVisitID(UUID.randomUUID().toString());
        v.setProximityUUIDString(b.getProximityUUIDString());
        v.setBluetoothAddress(b.getBluetoothAddress());
        v.setMajor(b.getMajor());
        v.setMinor(b.getMinor());
        v.setVersion(bcAdvertisedVersion);
        v.setSerialNumber(b.getSerialNumber());
        v.setSDKVersion("1.13.9-b");
        v.setFirmwareVersion(bcAdvertisedFirmwareVersion);
        if (!Strings.isBlank(bcAdvertisedBatteryLevel)) {
            v.setBatteryLevel(Integer.parseInt(bcAdvertisedBatteryLevel));
        }
        v.setSiteID(b.getSiteID());
        v.setLocation(locationProvider.getLocation());
        v.setDeviceUUID(sessionInfo.getDeviceId());
        v.setSessionUUID(sessionInfo.getRandomId());
        v.setBeganAt(now);
        v.setRSSIWhenVisitBegan(b.getRSSI());
        v.setRSSIWhenVisitEnded(null);
        v.setCProx(b.getProximity());
        v.setEnteredCProxAt(now);
        v.setRSSIWhenCProxEntered(b.getRSSI());
        v.setExitedCProxAt(null);
        v.setRSSIWhenCProxExited(null);
        v.setDeviceWasClosestAt(now);
        v.setCDist(b.getAccuracy());
        v.setRSSIWhenDeviceWasClosest(b.getRSSI());
        v.setLastRangedAt(b.getLastDiscoveredAt());
        v.setEndedAt(null);
        // Can also trigger the foreground-transition work in refreshAppInForeground if the app has
        // just come to the front.
        v.setBeganInBackground(!refreshAppInForeground());
        if (b.getBeaconMode() != null) {
            v.setBeaconModeID(b.getBeaconMode().getBeaconModeID());
        }
        v.setIsCurrentlyVisiting(true);
        // Replaces any earlier visit stored under the same serial.
        visitsBySerial.put(v.getSerialNumber(), v);
        return v;
    }

    private void endVisits(List<BCBeaconVisit> visits) {
        for (BCBeaconVisit v : visits) {
            // Each visit gets the same end stamps. The whole list then goes to handleVisits once,
            // even when it is empty.
            v.setIsCurrentlyVisiting(false);
            v.setEndedAt(new Date());
            v.setEndedInBackground(!refreshAppInForeground());
            BCLog.Log.d("BCVisitTracker", "ended beacon visit " + v.getSerialNumber());
            visitStore.addVisit(v);
        }
        visitEventHandler.handleVisits(visits);
    }

    private void restoreVisits() {
        String queryExpr = "endedAt is null or (lastRangedAt > ? and endedAt is not null) order by lastRangedAt asc";
        // The threshold is 40 s before now, in epoch ms. At 100000 it is 60000, so a visit that
        // has ended but was ranged at 70000 is restored.
        Long thresholdDate = new Date().getTime() - 40 * 1000, longSelection = thresholdDate;

        // Rows come oldest-ranged first, so when several share a serial the most recently ranged
        // one is left in the map.
        List<BCBeaconVisit> restoredVisits = BCBeaconVisit.getStoredVisitsForSelection(queryExpr, new String[] {longSelection.toString()});
        for (BCBeaconVisit visit: restoredVisits) {
            if (visit.getSerialNumber()!=null) {
                if (visit.getEndedAt() != null) {
                    // Ended visits that were ranged recently are treated as still in progress.
                    visit.setIsCurrentlyVisiting(true);
                }

                visitsBySerial.put(visit.getSerialNumber(), visit);
            }
        }
    }

    private void postPendingVisits() {
        // Ended visits that were never ranged, or that ended after their last post, are queued
        // again.
        String queryExpr = "(endedAt is not null and lastRangedAt is null) or endedAt > lastPostedAt";
        List<BCBeaconVisit> pendingVisits = BCBeaconVisit.getStoredVisitsForSelection(queryExpr, null);
        for (BCBeaconVisit visit: pendingVisits) {
            if (visit.getSerialNumber()!=null) {
                visitStore.addVisit(visit);
            }
        }
    }

    private BeaconsReceivedListener rangingListener = new BeaconsReceivedListener() {
        @Override
        public void onBeaconsReceived(List<BCBeacon> beacons) {
            if (!isTracking()) {
                return;
            }

            // Visits begun in processBeacons already carry lastRangedAt. updateRangedVisits then
            // refreshes the resumed and continuing ones.
            Map<String, BCBeacon> beaconsBySerial = processBeacons(beacons);
            updateRangedVisits(beaconsBySerial);
        }
    };

    private StringsListener expiryListener = new StringsListener() {
        @Override
        public void onStringsReceived(List<String> expiredSiteIds) {
            // The strings are looked up as serial numbers in visitsBySerial; strings with no
            // matching visit are ignored.
            expireVisits(expiredSiteIds);
        }
    };

    private void expireVisits(List<String> serialNumbers) {
        List<BCBeaconVisit> endingVisits = new ArrayList<>();
        List<String> serialsToRemove = new ArrayList<>();

        // Visits that are found but already ended are removed without being ended again. Only
        // current ones go through endVisits.
        synchronized (visitsBySerial) {
            for (String s: serialNumbers) {
                BCBeaconVisit v = visitsBySerial.get(s);
                if (v != null) {
                    if (v.isCurrentlyVisiting()) {
                        endingVisits.add(v);
                    }
                    serialsToRemove.add(s);
                }
            }

            endVisits(endingVisits);
            for (String s: serialsToRemove) {
                visitsBySerial.remove(s);
                BCLog.Log.d("BCVisitTracker", "did expire beacon visit " + s);
            }
        }

        // The listener is told outside the lock, and only about the strings that matched a visit.
        if (listener!=null) {
            listener.onSiteIdsRemoved(serialsToRemove);
        }
    }

    private IValteNorSDKServiceCallback serviceCallback = new IValteNorSDKServiceCallback() {

        @Override
        public void onDidStartService() {
            BCLog.Log.d("BCVisitTracker", "onDidStartService");
            // Restore runs before re-posting; both read stored visits.
            restoreVisits();
            postPendingVisits();
        }

        // This tracker ignores the remaining service events.
        @Override public void onDidStopService() {}
        @Override public void onDidEnterBackground() {}
        @Override public void onDidEnterForeground() {}
        @Override public void onDidEnterASite() {}
        @Override public void onDidExitAllSites() {}
        @Override public void onScanStart(String scanID, long timestamp) {}
        @Override public void onScanStop(String scanID, long timestamp) {}
        @Override public void onScanResult(String scanResult) {}
        @Override public void onDidFailWithError(BCError error) {}
    };
}
