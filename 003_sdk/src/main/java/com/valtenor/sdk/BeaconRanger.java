/*
 * Keeps RSSI samples per scan and, on a background thread, reports about once a second which
 * beacons the chosen scan has seen. The scan callbacks onScanStarted, onScanStopped and
 * onBeaconSeen fill scanStates, keyed by scan ID, and rotate three IDs: current, previous and
 * last. The ranging thread reads those IDs to pick a scan, looks each sampled beacon up through
 * the manager, and passes distance-annotated copies to the listener sorted by accuracy. scanStates
 * is guarded by its own monitor and each scan ID by its own lock. Reports start only after start,
 * and stop ends the loop.
 */
package com.valtenor.sdk;

import android.os.Build;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * tracks detected beacons and their advertised data
 * <p>
 * includes smoothing to reduce spikes in RSSI values
 * uses periodic background task to notify listener
 * compatible with Android API < 18, but only runs code on devices 4.3+
 */
class BeaconRanger {

    /**
     * BeaconRanger uses BCBeaconManager.getBeaconById(String uuid)
     */
    private BCBeaconManager beaconManager;

    /**
     * Static, so one ranging thread is shared by every BeaconRanger instance, and start creates it
     * only when none exists.
     */
    private static Thread rangerThread;
    private BeaconRegionListener listener;

    /**
     * mapping that holds smoothed rssi value for each scan
     */
    private Map<String, MetricSet> scanStates;

    private Object scanIdLock = new Object();
    /**
     * ID of the scan in progress. onScanStarted sets it and onScanStopped clears it to null.
     */
    private volatile String currentScanId;

    private String getCurrentScanId() {
        synchronized (scanIdLock) {
            return currentScanId;
        }
    }

    private void setCurrentScanId(String value) {
        synchronized (scanIdLock) {
            currentScanId = value;
        }
    }

    private Object previousScanLock = new Object();
    /**
     * ID of the most recently stopped scan. onScanStarted links a new scan to it, and the ranging
     * loop can fall back to it between scans.
     */
    private volatile String previousScanId;

    private String getPreviousScanId() {
        synchronized (previousScanLock) {
            return previousScanId;
        }
    }

    private void setPreviousScanId(String value) {
        synchronized (previousScanLock) {
            previousScanId = value;
        }
    }

    private Object lastScanLock = new Object();
    /**
     * Scan pinned by the ranging loop while no scan is running, so later ticks keep reporting it.
     * onScanStarted clears it.
     */
    private volatile String lastScanId;

    private String getLastScanId() {
        synchronized (lastScanLock) {
            return lastScanId;
        }
    }

    private void setLastScanId(String value) {
        synchronized (lastScanLock) {
            lastScanId = value;
        }
    }

    /**
     * Loop flag checked on every tick of rangingTask. stop clears it so the thread exits at its
     * next check.
     */
    private volatile Boolean running;

    private boolean isRunning() {
        synchronized (running) {
            return running;
        }
    }

    private void setRunning(boolean value) {
        synchronized (running) {
            running = value;
        }
    }

    public BeaconRanger(BCBeaconManager beaconManager, BeaconRegionListener listener) {
        this.listener = listener;
        this.running = false;

        this.beaconManager = beaconManager;
        scanStates = new HashMap<String, MetricSet>();
    }

    /**
     * starts listener callback loop
     */
    public void start() {
        // Below API 18 start does nothing, so no reports are ever sent.
        if (Build.VERSION.SDK_INT < 18) return;

        if (!isRunning()) {
            setRunning(true);
            if (rangerThread == null) {
                rangerThread = new Thread(rangingTask, "mBeaconRangerThread");
                rangerThread.setPriority(Thread.MIN_PRIORITY);
                rangerThread.start();
            }
        }
    }

    /**
     * terminates listener callback loop
     */
    public void stop() {
        if (isRunning()) {
            setRunning(false);
            if (rangerThread != null) {
                // The interrupt wakes the thread from its sleep, and the thread then returns from
                // its InterruptedException handler.
                rangerThread.interrupt();
                rangerThread = null;
            }
        }
    }

    /**
     * stores scan ID so this smoothed RSSI values can be looked up for this scan
     *
     * @param scanID      unique ID for scanID
     * @param dateMillis  millis for dateStarted
     */
    public void onScanStarted(String scanID, long dateMillis) {
        BCLog.Log.d("BCBeaconRanger", "didStartScanning for scanID " + scanID);

        if (Strings.isBlank(scanID)) {
            return;
        }

        // Clearing lastScanId lets the ranging loop follow the new scan instead of a scan pinned
        // earlier.
        setCurrentScanId(scanID);
        setLastScanId(null);

        synchronized (scanStates) {
            MetricSet metricSet = scanStates.get(scanID);
            if (metricSet == null) {
                String previousScanId = getPreviousScanId();
                metricSet = new MetricSet(scanID, previousScanId, new Date(dateMillis));
                // The new scan is linked to the last stopped scan. If that scan started within
                // 60,000 ms (1 * 60 * 1000) of this one, its set is merged into the new set. If it
                // started longer ago, every stored set is discarded; for example, a start at
                // 130,000 ms after one at 60,000 ms clears the map. A missing previous set or
                // start date leaves the new set unmerged.
                if (!Strings.isBlank(previousScanId)) {
                    MetricSet previousMetricSet = scanStates.get(previousScanId);
                    if (previousMetricSet == null || previousMetricSet.getStartDate() == null) ;
                    else if (dateMillis - previousMetricSet.getStartDate().getTime() > 1 * 60 * 1000) {
                        scanStates.clear();
                    } else {
                        metricSet.merge(previousMetricSet);
                    }
                }
                // A scan ID that is already present is left untouched, so a repeated start keeps
                // its samples.
                scanStates.put(scanID, metricSet);
            }
        }
    }

    public void onScanStopped(String scanID, long dateMillis) {

        if (Strings.isBlank(scanID)) {
            return;
        }

        synchronized (scanStates) {
            MetricSet metricSet = scanStates.get(scanID);
            if (metricSet != null) {
                metricSet.setEndDate(new Date(dateMillis));
            }

            // The stopped scan becomes the previous one so the next onScanStarted links to it, and
            // no scan counts as current until then.
            setPreviousScanId(scanID);
            setCurrentScanId(null);

            metricSet = scanStates.get(scanID);
            // Trims the map only while it holds more than five sets. Starting from the stopped
            // scan, the loop follows getCategory values as scanStates keys. It removes the first
            // set whose category is blank or absent from the map, which is the oldest reachable
            // set. At most one set goes per stop, so a map of seven keeps six.
            while (metricSet != null && scanStates.size() > 5) {
                if (Strings.isBlank(metricSet.getCategory())) {
                    scanStates.remove(metricSet.getName());
                    break;
                } else if (scanStates.get(metricSet.getCategory()) == null) {
                    scanStates.remove(metricSet.getName());
                    break;
                }

                metricSet = scanStates.get(metricSet.getCategory());
            }
        }
    }

    public void onBeaconSeen(String scanID, String beaconID, int signalStrength) {
        if (Strings.isBlank(scanID))
            return;

        synchronized (scanStates) {
            MetricSet metricSet = scanStates.get(scanID);
            // A sample for an unknown scan ID means no start was recorded. The previous scan is
            // closed and this one opened at the current time before the sample is added, and both
            // calls re-enter the scanStates monitor this thread already holds.
            if (metricSet == null) {
                onScanStopped(getPreviousScanId(), new Date().getTime());
                onScanStarted(scanID, new Date().getTime());
                metricSet = scanStates.get(scanID);
            }
            metricSet.addSample(beaconID, signalStrength);
        }
    }

    /**
     * periodically reports the beacons ranged in the current scan
     */
    private Runnable rangingTask = new Runnable() {
        @Override
        public void run() {
            // Each tick builds a fresh list, so a beacon appears only if the chosen scan holds an
            // entry for it on that tick.
            while (isRunning() && !Thread.currentThread().isInterrupted()) {

                // record the current time
                long currentTime = new Date().getTime();
                List<BCBeacon> rangedBeacons = new ArrayList<BCBeacon>();
                String currentScan = getCurrentScanId();
                // With no scan running, the loop keeps reporting the scan it pinned earlier.
                if (Strings.isBlank(currentScan)) {
                    currentScan = getLastScanId();
                }

                // If nothing is pinned yet, the last stopped scan is pinned into lastScanId and
                // reported until the next onScanStarted clears it.
                if (Strings.isBlank(currentScan)
                        && Strings.isBlank(getLastScanId())
                        && !Strings.isBlank(getPreviousScanId())) {
                    currentScan = getPreviousScanId();
                    setLastScanId(currentScan);
                    BCLog.Log.d("BCBeaconRanger", "Using previous scan " + currentScan);
                }

                BCLog.Log.d("BCBeaconRanger", "app state is background?" +
                        ValteNorSDKService.getValteNorBLEScanner().isAppInBackground() +
                        ",screenoff:" + ValteNorSDKService.getValteNorBLEScanner().isScreenOff());

                if (!Strings.isBlank(currentScan)) {
                    MetricSet currentMetricSet;
                    BCLog.Log.d("BCBeaconRanger", "scanning " + currentScan);
                    // Holding scanStates for the whole pass stops the scan callbacks from changing
                    // the sets while entries are iterated.
                    synchronized (scanStates) {
                        currentMetricSet = scanStates.get(currentScan);
                        if (currentMetricSet != null) {
                            for (String beaconId : currentMetricSet.getEntries().keySet()) {
                                RssiAverager sample = currentMetricSet.getEntries().get(beaconId);
                                // Entries whose ID the manager cannot resolve are skipped.
                                BCBeacon bcBeacon = beaconManager.getBeaconById(beaconId);
                                if (bcBeacon != null) {
                                    bcBeacon.setLastRangedAt(new Date());
                                    if (bcBeacon.getFirstRangedAt() == null) {
                                        bcBeacon.setFirstRangedAt(new Date());
                                    }
                                    // The ranging timestamps are set on the manager's beacon.
                                    // RSSI, accuracy and proximity are written only to the copy,
                                    // which is what the listener receives.
                                    BCBeacon copyBeacon = bcBeacon.copy();
                                    // A negative smoothed RSSI means usable samples exist.
                                    // Accuracy comes from that RSSI and the 1 m measured power,
                                    // read from the BC advertisement data or, if that is absent,
                                    // from the Apple advertisement data.
                                    if (sample.getSmoothedRssi() < 0) {
                                        copyBeacon.setRSSI(sample.getSmoothedRssi());
                                        Integer measuredPowerAt1M = bcBeacon.getMeasuredPowerAt1MeterFromBCAdData();
                                        if (measuredPowerAt1M == null) {
                                            measuredPowerAt1M = bcBeacon.getMeasuredPowerAt1MeterFromAppleAdData();
                                        }
                                        copyBeacon.setAccuracy(BCBeaconAdTypeResolver.calculateAccuracy(copyBeacon.getRSSI(), measuredPowerAt1M));
                                        copyBeacon.setProximity(BCBeaconAdTypeResolver.calculateProximity(copyBeacon.getAccuracy()));
                                        rangedBeacons.add(copyBeacon);
                                    } else if (!Strings.isBlank(currentMetricSet.getCategory())) {
                                        MetricSet previousMetricSet = scanStates.get(currentMetricSet.getCategory());
                                        int attempts = 0;
                                        while (previousMetricSet != null && !Strings.isBlank(previousMetricSet.getCategory()) && attempts < 3) {
                                            RssiAverager previousSample = previousMetricSet.getEntries().get(beaconId);
                                            if (previousSample != null && previousSample.getAverage() >= 0) {
                                                previousMetricSet = scanStates.get(previousMetricSet.getCategory());
                                                attempts++;
                                            } else {
                                                copyBeacon.setRSSI(0);
                                                copyBeacon.setAccuracy(-1.0);
                                                copyBeacon.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN);
                                                rangedBeacons.add(copyBeacon);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                BCLog.Log.d("BCBeaconRanger", "ranged " + rangedBeacons.size() + " beacons");
                // invoke callback with array of in-range beacons
                listener.onBeaconsRanged(ListFilters.sortBeaconsByAccuracy(rangedBeacons, true));

                try {
                    // Sleep for 1000ms minus the time it took to process the beacons.
                    long interval = 1000 - (new Date().getTime() - currentTime);
                    if (interval > 0) {
                        Thread.sleep(interval);
                    }
                } catch (InterruptedException e) {
                    // stop
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    };

}
